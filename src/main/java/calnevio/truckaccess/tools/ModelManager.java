/*
 * Keeps the per-type model files (Planning, Etape, Marchandise, Ordre, Adr) that arrive through a
 * batch update, and picks the one whose conditions fit a given Etape. createUpdateRequest sends
 * the stored model list and hands the reply to applyModelData. That method writes model and config
 * files under filesDir/models/<type key>/, deletes files no longer listed, and stores the list
 * without file contents under MODEL_DATA_JSON. Readers then use listModels and findModelFile to
 * choose a file, openModelFile to read it with a fallback to bundled assets, and loadModelConfig
 * to parse its config into a RuleConfig, cached per type until clearCache. Each type's default
 * file name is kept in preferences under the type's key.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.service.BatchUpdater.BatchItem;
import calnevio.truckaccess.service.BatchUpdater.RequestParams;
import calnevio.truckaccess.service.BatchUpdater.ResponseValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelManager {

	/**
	 * Each constant's key is at once its preference key, its folder name under models/ and its key
	 * in the downloaded JSON; the keys equal the MODELE_* constants of PreferenceStore.
	 */
	public enum ModelType {
		Planning ("MODELE_PLANNING"),
		Etape ("MODELE_ETAPE"),
		Marchandise ("MODELE_MARCHANDISE"),
		Ordre ("MODELE_ORDRE"),
		Adr ("MODELE_ADR");


		private final String key;

		private ModelType(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}

		/**
		 * Matches the keys without regard to case; a null or unknown key throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static ModelType fromKey(String key) {
			if (key != null) {
				for (ModelType t : ModelType.values()) {
					if (key.equalsIgnoreCase(t.toString())) {
						return t;
					}
				}
			}
			throw new IllegalArgumentException("No constant with text " + key + " found");
		}
	}

	/**
	 * Raw config JSON text per type, filled by loadModelConfig and emptied only by clearCache;
	 * every hit builds a new RuleConfig from it.
	 */
	private static HashMap<ModelType, String> modelCache = new HashMap<ModelType, String>();

	public static String getModelPath(Context context, ModelType type) {
		// getSetting gives "" for a missing key, so a missing setting and an empty one both come
		// back as null.
		String modelPath = PreferenceStore.getSetting(context, PreferenceStore.STRING, type.toString());
		if (modelPath != null && modelPath.equals("")) {
			return null;
		} else {
			return modelPath;
		}
	}

	public static RuleConfig loadModelConfig(Context context, ModelType type) {
		// return the cached config if this type was already loaded
		if (modelCache.containsKey(type)) {
			try {
				// Cached text that does not parse gives null here, not an empty RuleConfig.
				return new RuleConfig(modelCache.get(type));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		String configFileName = null;
		String xmlFileName = null;
		if (!type.toString().equals(ModelType.Planning.toString()) && !type.toString().equals(ModelType.Marchandise.toString())
				&& !type.toString().equals(ModelType.Adr.toString()) && !type.toString().equals(ModelType.Ordre.toString())) {
			xmlFileName = getModelPath(context, type);
		} else {
			// test if default config available
			String modelFileName = getModelFilePath(context, type, type.toString() + ".config");
			File file = new File(modelFileName);

			if (!file.exists()) {
				xmlFileName = getModelPath(context, type);
			} else {
				configFileName = modelFileName;
			}
		}

		if((xmlFileName != null && !xmlFileName.equals("")) || (configFileName != null && !configFileName.equals(""))) {
			try {

				if (configFileName == null || configFileName.equals("")) {
					configFileName = getModelFilePath(context, type, xmlFileName + ".config");
				}

				// getModelFilePath returns null when the name would resolve outside the type's
				// folder.
				if (configFileName == null) {
					throw new FileNotFoundException(xmlFileName + ".config");
				}

				File file = new File(configFileName);
				FileInputStream fstream = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

				String line;
				StringBuilder strData = new StringBuilder();
				while ((line = br.readLine()) != null) {
					strData.append(line);
				}
				br.close();
				fstream.close();

				String jsonData = strData.toString();
				modelCache.put(type, jsonData);
				
				return new RuleConfig(jsonData);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}

		return new RuleConfig();
	}

	/**
	 * Gives the list as last stored, or "" when there is none; it goes back to the server as
	 * oldData.
	 */
	private String getStoredModelData() {
		return PreferenceStore.getSetting(TruckAccessMobileApplication
				.getAppContext(), PreferenceStore.STRING, PreferenceStore.MODEL_DATA_JSON);
	}

	/**
	 * Does nothing when data equals the stored list. Otherwise the incoming list is parsed with
	 * file writing on and the stored list with it off. Every stored entry whose file name is
	 * absent from the incoming list then has its file deleted, matching by file alone through
	 * ModelEntry.equals. Writing runs before deleting, so a file name present in both lists is
	 * rewritten, not removed.
	 */
	private void applyModelData(String data) {
		try {
			JSONObject jsonData = new JSONObject(data);

			Context context = TruckAccessMobileApplication
					.getAppContext();

			String oldJsonString = PreferenceStore.getSetting(context, PreferenceStore.STRING, PreferenceStore.MODEL_DATA_JSON);

			if (oldJsonString == null || !oldJsonString.equals(data)) {

				// update data only if different

				ArrayList<ModelEntry> remoteModels = parseModels(context, data, true);
				ArrayList<ModelEntry> localModels = parseModels(context, oldJsonString, false);
				ArrayList<ModelEntry> toBeDeleted = subtractModels(localModels, remoteModels);
				
				for (ModelEntry entry : toBeDeleted) {
					deleteModelFile(context, entry);
				}

				// strip file contents before storing the model list
				Iterator<String> iter = jsonData.keys();
				while (iter.hasNext()) {
					String modelName = iter.next();

					JSONArray modelList = readModelList(jsonData, modelName);

					for (int i = 0; i < modelList.length(); ++i) {
						JSONObject item = modelList.getJSONObject(i);

						if (item.has("data")) {
							item.remove("data");
						}

						if (item.has("config")) {
							JSONObject config = item.getJSONObject("config");
							if (config.has("data")) {
								config.remove("data");
							}
						}
					}
				}

				String storeData = jsonData.toString();
				// Also marks the models as loaded and sends
				// calnevio.truckaccess.BROADCAST_CONFIG_CHANGED on the local broadcast manager, so
				// receivers learn that the list changed.
				if(!"".equals(storeData)){
					// save in preferences
					PreferenceStore.putSetting(context, PreferenceStore.STRING, PreferenceStore.MODEL_DATA_JSON, storeData);
					PreferenceStore.putSetting(TruckAccessMobileApplication
							.getAppContext(), PreferenceStore.BOOLEAN, PreferenceStore.MODEL_LOADED_AFTER_AUTHENTIFICATION, "true");
					LocalBroadcastManager.getInstance(TruckAccessMobileApplication
							.getAppContext()).sendBroadcast(new Intent("calnevio.truckaccess.BROADCAST_CONFIG_CHANGED"));
				}

				Log.v("MODELS", "down");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the default model file name for a type, read back by getModelPath and so by
	 * openModel.
	 */
	public static void storeModelPath(Context context, ModelType type, String filePath) {
		PreferenceStore.putSetting(context, PreferenceStore.STRING, type.toString(), filePath);
	}

	public static String findModelFile(Context context, ModelType t, Etape etape) {
		return findModelFile(context, t, etape, null);
	}
	
	/**
	 * Returns the file of the first listed model whose every condition holds, or null. A condition
	 * with values compares the field's value against the values array, or against a whole-string
	 * regex when type is regex. That value comes from marchandise for fields starting with MARCH
	 * when one is given, and from etape otherwise. A condition without values only counts for
	 * isMassified, isMassifiedDetail and isVoyage, which compare an Etape property with value
	 * (default true). A model with no conditions matches at once.
	 */
	public static String findModelFile(Context context, ModelType t, Etape etape, Merchandise marchandise) {
		ArrayList<ModelEntry> models = listModels(context, t);

		for (ModelEntry entry : models) {
			JSONArray arr = entry.getConditions();
			int len = arr.length();
			int successRuleCount = 0;

			for (int i = 0; i < len; ++i) {
				try {
					JSONObject rule = arr.getJSONObject(i);
					if (rule.has("field")) {
						String field = rule.getString("field");
						if (rule.has("values")) {
							String value;
							if (field.startsWith("MARCH") && marchandise != null) {
								value = marchandise.resolve(field);
							} else {
								value = etape.resolve(field);
							}
							
							// An unresolved or empty value leaves the condition uncounted, so this
							// model cannot match.
							if (value == null || value.isEmpty()) {
								continue;
							}
							if (!rule.has("type") || ! rule.getString("type").equals("regex")) {
								JSONArray jsonValuesArr = rule.getJSONArray("values");
								boolean isInValueArray = false;
									String comparator = "";
	
									if (rule.has("comparator")) {
										comparator = rule.getString("comparator");
									}
	
									for (int j = 0; j < jsonValuesArr.length(); ++j) {
										if (value.equals(jsonValuesArr.getString(j))) {
											isInValueArray = true;
											break;
										}
									}
									
									// Membership passes, and comparator "!=" inverts it. Example:
									// with values ["A","B"] and comparator "!=", value "C" is not
									// a member, so the rule passes; value "A" fails.
									if (isInValueArray && !comparator.equals("!=") || (!isInValueArray && comparator.equals("!="))) {
										successRuleCount++;
									}
								} else {
									String regEx = rule.getString("values");
									// Pattern.matches needs the whole value to match; here values
									// holds a pattern string, not an array.
									if(Pattern.matches(regEx, value))
										successRuleCount++;
								}

				
						} else {
							if (field.equals("isMassified")) {
								boolean ruleVal = true;
								if (rule.has("value") && ! rule.getBoolean("value")) {
									ruleVal = false;
								}

								if (etape.hasSubEtapes() == ruleVal) {
									successRuleCount++;
								}
							}
							else if (field.equals("isMassifiedDetail")) {
								boolean ruleVal = true;
								if (rule.has("value") && ! rule.getBoolean("value")) {
									ruleVal = false;
								}

								if (etape.isChildEtape() == ruleVal) {
									successRuleCount++;
								}
							}
							else if (field.equals("isVoyage")) {
								boolean ruleVal = true;
								if (rule.has("value") && ! rule.getBoolean("value")) {
									ruleVal = false;
								}

								if (etape.isFlagged() == ruleVal) {
									successRuleCount++;
								}
							}
						}
					}
				} catch (JSONException e) {
					// A malformed rule is logged and left uncounted, which fails the model.
					e.printStackTrace();
				}
			}

			// A condition lacking a field, or using a flag field other than the three above
			// without values, is never counted, so it stops the model from matching.
			if (successRuleCount == len) { 	// si toutes les conditions sont vérifiées
				return entry.getFile();
			} else {
				continue;
			}
		}

		return null;
	}

	public static InputStream openModel(Context context, ModelType modelName) {
		// Opens the type's stored default file, or the bundled asset when none is stored or it
		// cannot be opened.
		return openModelFile(context, modelName, getModelPath(context, modelName));
	}

	public static InputStream openModelFile(Context context, ModelType modelName, String modelFile) {
		// A missing or unreadable downloaded file throws FileNotFoundException, an IOException, so
		// control falls through to the assets. The caller owns and must close the returned stream;
		// it is null when the asset cannot be opened either or the type has no asset.
		InputStream modelStream = null;

		// Check downloaded model files
		try {
			if (modelFile != null) {
				String modelPath = getModelFilePath(context, modelName, modelFile);
				if (modelPath != null) {
					modelStream = new FileInputStream(modelPath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Check pre-loaded storage
		if (modelStream == null) {
			try {
				if (modelName == ModelType.Planning) {
					modelStream = context.getAssets().open("itemetapedyn.xml");
				} else if (modelName == ModelType.Etape) {
					modelStream = context.getAssets().open("detail_etape.xml");
				} else if (modelName == ModelType.Marchandise) {
					modelStream = context.getAssets().open("item_marchandise.xml");
				} else if (modelName == ModelType.Ordre) {
					// Ordre falls back to the same asset as Etape.
					modelStream = context.getAssets().open("detail_etape.xml");
				} else if (modelName == ModelType.Adr) {
					modelStream = context.getAssets().open("item_adr.xml");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return modelStream;
	}
	
	public static void writeModelFile(Context context, ModelType modelName, String filename, String content) {
		// Nothing is written when the name resolves outside the type's folder, and write errors
		// are only logged.
		String modelPath = getModelFilePath(context, modelName, filename);
		if (modelPath == null) {
			return;
		}
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(modelPath));

			bw.write(content);
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeModelConfig(Context context, ModelType modelName, String filename, String content) {
		String modelPath = getModelFilePath(context, modelName, filename);
		if (modelPath == null) {
			return;
		}
		writeTextFile(modelPath + ".config", content);
	}
	
	public static void writeTextFile(String filePath, String content) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));

			bw.write(content);
			bw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds filesDir/models/<type key>/<modelFile>, creating the folder if missing on every call,
	 * lookups included. Returns null for a null type, when canonical paths fail, or when the
	 * result is not strictly inside the folder. For example, "../other/x.xml" resolves to
	 * models/other/x.xml and "" resolves to the folder itself, so both give null.
	 */
	private static String getModelFilePath(Context context, ModelType modelName, String modelFile) {
		if (modelName == null) {
			return null;
		} else {
			File root = context.getFilesDir();
			File modelRoot = new File(root.toString() + "/models/" + modelName + "/");
			if (!modelRoot.exists()) {
				modelRoot.mkdirs();
			}

			String modelFilePath = modelRoot.toString() + "/" + modelFile;
			try {
				String rootPath = modelRoot.getCanonicalPath();
				String targetPath = new File(modelFilePath).getCanonicalPath();
				if (!targetPath.startsWith(rootPath + File.separator)) {
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return modelFilePath;
		}
	}
	
	private static void deleteModelFile(Context context, ModelEntry model) {
		// model.type is the key taken from the JSON, and an unknown key makes fromKey throw.
		String uri = getModelFilePath(context, ModelType.fromKey(model.type), model.file);
		
		if (uri != null) {
			File f = new File(uri);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * Planning, Marchandise, Adr and Ordre may come as {"models": [...], "config": ...} or as a bare
	 * array. Etape is always an array.
	 */
	private static boolean isNewModelFormat(String name) {
		return name.equals(ModelType.Planning.toString()) ||
				name.equals(ModelType.Marchandise.toString()) ||
				name.equals(ModelType.Adr.toString()) ||
				name.equals(ModelType.Ordre.toString());
	}

	private static JSONArray readModelList(JSONObject jsonData, String name) throws JSONException {
		// The object form yields its models array; any other value must be an array, or
		// JSONException is thrown.
		if (isNewModelFormat(name) && jsonData.get(name) instanceof JSONObject) {
			return jsonData.getJSONObject(name).getJSONArray("models");
		}
		return jsonData.getJSONArray(name);
	}

	/**
	 * Planning, Marchandise, Adr and Ordre are read as {"models": [...]} or as an array, while Etape
	 * is read as an array. Gives an empty list when nothing is stored, and a partial list on a
	 * parse error.
	 */
	public static ArrayList<ModelEntry> listModels(Context context, ModelType modelName) {
		ArrayList<ModelEntry> models = new ArrayList<ModelEntry>();
		JSONObject jsonData;
		// Reads the list stored by applyModelData, so its entries carry no file contents.
		String modelData = PreferenceStore.getSetting(context, PreferenceStore.STRING, PreferenceStore.MODEL_DATA_JSON);

		if (modelData != null && !modelData.equals("")) {
			try {
				jsonData = new JSONObject(modelData);

				if (jsonData.has(modelName.toString())) {
					String name = modelName.toString();
					JSONArray modelList = readModelList(jsonData, name);

					for (int i = 0; i < modelList.length(); i++) {
						JSONObject item = modelList.getJSONObject(i);

						JSONArray conditions;
						if (item.has("conditions")) {
							conditions = item.getJSONArray("conditions");
						} else {
							conditions = new JSONArray();
						}

						ModelEntry model = new ModelEntry(name, item.getString("name"), item.getString("file"), item.getInt("time"), conditions);
						models.add(model);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return models;
	}

	private static ArrayList<ModelEntry> parseModels(Context context, String modelData, boolean writeFiles) {
		ArrayList<ModelEntry> models = new ArrayList<ModelEntry>();
		JSONObject jsonData;

		if (modelData != null && !modelData.equals("")) {
			try {
				jsonData = new JSONObject(modelData);

				Iterator<String> keysIter =  jsonData.keys();
				while (keysIter.hasNext()) {
					String key = keysIter.next();
					boolean newModelFormat = isNewModelFormat(key);
					JSONArray modelList = readModelList(jsonData, key);

					for (int i = 0; i < modelList.length(); i++) {
						JSONObject item = modelList.getJSONObject(i);

						// Get conditions
						JSONArray conditions;
						if (item.has("conditions")) {
							conditions = item.getJSONArray("conditions");
						} else {
							conditions = new JSONArray();
						}

						ModelEntry model = new ModelEntry(key, item.getString("name"), item.getString("file"), item.getInt("time"), conditions);
						models.add(model);

						if (writeFiles) {
							// Save model to storage
							String modelPath = getModelPath(context, ModelType.fromKey(model.getType()));
							// Example: with default a.xml and incoming [b.xml, c.xml], b.xml is
							// stored at i == 0, and c.xml leaves it alone because a default now
							// exists.
							if (modelPath == null || (i == 0 && (modelPath.equals("") || ! model.getFile().equals(modelPath)))) {
								storeModelPath(context, ModelType.fromKey(model.getType()), model.getFile());
							}

							if (item.has("data")) {
								String modelFileContent = item.getString("data");
								writeModelFile(context, ModelType.fromKey(model.getType()), model.getFile(), modelFileContent);
							}

							// The object form's shared config takes precedence, so per-item
							// configs are not written for that key.
							if (newModelFormat && jsonData.get(key) instanceof JSONObject && jsonData.getJSONObject(key).has("config")) {
								String modelConfigContent = jsonData.getJSONObject(key).getString("config");
								writeTextFile(getModelFilePath(context, ModelType.fromKey(key), key + ".config"), modelConfigContent);
							} else if (item.has("config")) {
								JSONObject modelConfig = item.getJSONObject("config");

								if (modelConfig.has("data")) {
									String modelConfigContent = modelConfig.getString("data");
									writeModelConfig(context, ModelType.fromKey(model.getType()), model.getFile(), modelConfigContent);
								}
							}
						}
					}
				}

			} catch (JSONException e) {
				// A parse error returns the entries gathered so far; in applyModelData, stored
				// entries whose files were not reached then count as absent and are deleted.
				e.printStackTrace();
			}
		}

		return models;
	}

	private static ArrayList<ModelEntry> subtractModels(ArrayList<ModelEntry> source, ArrayList<ModelEntry> values) {
		// Keeps each entry of source that has no equal in values, where equality compares file
		// names only; cost grows with the size of source times values.
		ArrayList<ModelEntry> result = new ArrayList<ModelEntry>();
		
		for (ModelEntry e : source) {
			if (!values.contains(e)) {
				result.add(e);
			}
		}
		
		return result;
	}

	/**
	 * One listed model: its type key, name, file name, time and conditions array, which is empty
	 * when the item had none.
	 */
	public static class ModelEntry {
		private String type;
		private String name;
		private String file;
		private int time;
		private JSONArray conditions;

		public ModelEntry(String type, String name, String file, int time, JSONArray conditions) {
			this.type = type;
			this.name = name;
			this.file = file;
			this.time = time;
			this.conditions = conditions;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getFile() {
			return file;
		}

		public JSONArray getConditions() {
			return conditions;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + time;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModelEntry other = (ModelEntry) obj;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			return true;
		}
	}

	private static void deleteRecursively(File fileOrDirectory) {
		// Children are deleted before their directory because only an empty directory can be
		// deleted; a path that does not exist just fails to delete.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		fileOrDirectory.delete();
	}
	
	/**
	 * Removes every downloaded file, the stored list and the default paths, since putSetting with
	 * null removes a key. modelCache is left as it is, so clearCache must be called separately.
	 */
	public static void clearModels() {
		Context ctx = TruckAccessMobileApplication
				.getAppContext();
		File root = ctx.getFilesDir();
		File modelRoot = new File(root.toString() + "/models");

		deleteRecursively(modelRoot);

		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODEL_DATA_JSON, null);
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODELE_PLANNING, null);
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODELE_ETAPE, null);
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODELE_ORDRE, null);
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODELE_MARCHANDISE, null);
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, PreferenceStore.MODELE_ADR, null);
	}
	
	/**
	 * An instance method because applyModelData is one. The item, named GET_MODEL_UPDATE, sends
	 * the stored list as oldData and applies only a reply that is not empty.
	 */
	public BatchItem createUpdateRequest() {
		return new BatchItem() {

			@Override
			public void applyResult(ResponseValue resp) {
				String data = resp.getValue();
				if(data != null && !"".equals(data))
					applyModelData(data);
				else
					Log.v("updateModels()","Data modèles vide");
			}

			@Override
			public RequestParams getPayload() {
				return new RequestParams().put("oldData", getStoredModelData());
			}

			@Override
			public String getName() {
				return "GET_MODEL_UPDATE";
			}
		};
	}
	
	public static void clearCache() {
		// Needed once new configs arrive, since loadModelConfig otherwise keeps returning a type's
		// cached text.
		modelCache.clear();
	}
}

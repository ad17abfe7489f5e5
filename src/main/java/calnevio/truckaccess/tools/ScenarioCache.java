/*
 * Keeps scenario definitions both on the device and in memory. createUpdateRequest builds a batch
 * request that sends the saved map of scenario names to modtimes. Its reply goes to
 * storeServerUpdate, which writes or deletes files in the scenarii folder under the files
 * directory and updates that map in preferences. Readers use isScenarioAvailable, loadScenario and
 * getScenarioData, which load files lazily into two in-memory maps: one of raw JSON and one of
 * Questionnaire objects. Each server update empties both maps, and each file access first checks
 * that the resolved path stays inside the scenarii folder.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioCache
{
	private static ScenarioCache instance;
	/**
	 * Préfèrez l'utilisation de la méthode getInstance() pour avoir accès à la seule
	 * instance de cette classe.
	 * 
	 * @see getInstance().
	 */
	private ScenarioCache() {
		
	}
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static ScenarioCache getInstance(){
		if (null == instance) { // Premier appel
			instance = new ScenarioCache();
		}
		return instance;
	}
	/**
	 * Maps a scenario name to its parsed JSON. loadScenario and cacheScenario fill it.
	 */
	private HashMap<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();
	/**
	 * Maps a scenario name to the Questionnaire built from that JSON. getScenarioData fills it.
	 */
	private HashMap<String, Questionnaire> scenarioCache = new HashMap<String, Questionnaire>();
	

	private void clearCaches()
	{
		// Replacing both maps drops every entry, so the next lookups read the files again.
		jsonCache = new HashMap<String, JSONObject>();
		scenarioCache = new HashMap<String, Questionnaire>();
	}
	/*
	 * Adds a key in preferences
	 */
	private void putScenarioEntry(Context context, String key, String modtime)
	{
		// The SCENARIO_DATA preference holds a JSON object that maps each stored scenario name to
		// its modtime, for example {"A":"t1"}. A missing or empty value starts a new object.
		String strConfig = PreferenceStore.getSetting(context, PreferenceStore.STRING, "SCENARIO_DATA");
		JSONObject config;
		try
		{
			if(strConfig == null || strConfig.isEmpty())
			{
				config = new JSONObject();
			}
			else 
			{
				config = new JSONObject(strConfig);
			}
			if(config.has(key))
				config.remove(key);
			// The old entry is removed first. A null modtime leaves it removed, which is how
			// deleteScenarioFile drops a name from the map.
			if(modtime != null)
				config.put(key, modtime);
			PreferenceStore.putSetting(context, PreferenceStore.STRING, "SCENARIO_DATA", config.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	private void writeScenarioFile(Context context, String key, String modtime, String data)
	{
		String config = getScenarioFilePath(context, key);
		// A key is rejected when the resulting path leaves the scenarii folder, for example a key
		// of "../x".
		if(!isScenarioPath(context, config))
		{
			Log.e("JSON", "Invalid scenario name : "+key);
			return;
		}
		try {
			BufferedWriter fileWriter = new BufferedWriter(new FileWriter(config));
			fileWriter.write(data);
			fileWriter.close();
			// The preference entry changes only after the file is written and closed. An
			// IOException leaves the previous entry as it was.
			putScenarioEntry(context, key, modtime);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	private void deleteScenarioFile(Context context, String key)
	{
		String configPath = getScenarioFilePath(context, key);
		if(!isScenarioPath(context, configPath))
		{
			Log.e("JSON", "Invalid scenario name : "+key);
			return;
		}
		File scenarioFile = new File(configPath);

		if (scenarioFile.exists()) 
			scenarioFile.delete();
		
		putScenarioEntry(context, key, null);
	}
	private void storeServerUpdate(String response)
	{
		Context context = TruckAccessMobileApplication.getAppContext();
		JSONObject o;
		try
		{
			// The response is a JSON object keyed by scenario name. Each value carries a result:
			// NEW comes with modtime and data, and NO_DATA deletes the stored file.
			o = new JSONObject(response);
			JSONArray names = o.names();
			if(names != null)
			{
				for(int i = 0; i < names.length(); i++)
				{
					String key = names.getString(i);
					JSONObject item = o.getJSONObject(key);
					if(item.has("result"))
					{
						String result = item.getString("result");
						if("NEW".equals(result)) 
						{
							String modtime = item.getString("modtime");
							String data;
							// A string data value is stored as is. A JSON object is stored as its
							// text, and JSON null is stored as an empty file.
							Object objdata = item.get("data");
							if(objdata instanceof String)
							{
								data = (String) objdata;
							}
							else 
							{
								if(item.has("data") && !item.isNull("data"))
									data = item.getJSONObject("data").toString();
								else
									data ="";
							}
							writeScenarioFile(context, key, modtime, data);
							// Each NEW or NO_DATA entry sets the loaded flag and sends one local
							// config-changed broadcast.
							PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(),
									PreferenceStore.BOOLEAN, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", "true");
							android.support.v4.content.LocalBroadcastManager.getInstance(TruckAccessMobileApplication.getAppContext()).sendBroadcast(
									new Intent("calnevio.truckaccess.BROADCAST_CONFIG_CHANGED"));
						}
						else if("NO_DATA".equals(result))
						{
							deleteScenarioFile(context, key);
							PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(),
									PreferenceStore.BOOLEAN, "SCENARIO_LOADED_AFTER_AUTHENTIFICATION", "true");
							android.support.v4.content.LocalBroadcastManager.getInstance(TruckAccessMobileApplication.getAppContext()).sendBroadcast(
									new Intent("calnevio.truckaccess.BROADCAST_CONFIG_CHANGED"));
						}
						else 
						{
							Log.e("JSON", "Invalid result : "+result);
						}
					}
				}
			}
		
		}
		catch (JSONException e)
		{
			// A JSONException stops processing of the remaining entries. Entries already handled
			// keep their written or deleted files.
			e.printStackTrace();
		}
		// This runs whether or not parsing succeeded, so both in-memory maps are empty after every
		// update.
		clearCaches();
	}

	private String readSavedData()
	{
		return PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "SCENARIO_DATA");
	}
	
	private String getScenarioFilePath(Context context, String key)
	{
		File filesDir = context.getFilesDir();
		// Creates the scenarii directory if it is missing. The key is appended unchecked; callers
		// then test the result with isScenarioPath.
		File configDir = new File(filesDir.toString()+"/scenarii/");
		if(!configDir.exists())
			configDir.mkdirs();
		
		return configDir.toString()+"/"+key;
	}

	private boolean isScenarioPath(Context context, String path)
	{
		try {
			// Canonical paths resolve ".." segments. The trailing separator stops a sibling folder
			// such as scenariiX from passing the prefix test.
			String base = new File(context.getFilesDir(), "scenarii").getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isScenarioAvailable(Context context, String name)
	{
		// A null or empty name is never available. An in-memory entry counts even when no file
		// exists, as after cacheScenario.
		if(name == null || name.equals("")) return false; 
		if(jsonCache.containsKey(name)) return true;

		String configPath = getScenarioFilePath(context, name);
		if(!isScenarioPath(context, configPath)) return false;
		File scenarioFile = new File(configPath);

		return scenarioFile.exists();
	}
	public void cacheScenario(String key, JSONObject questionnaire)
	{
		// Registers JSON that isScenarioAvailable and loadScenario then report without any file.
		jsonCache.put(key, questionnaire);
	}
	
	public JSONObject loadScenario(Context context, String name)
	{
		try {
			// Returns the cached object when there is one. Otherwise it reads and parses the file,
			// then caches the result. Any failure, including a missing file, returns null and
			// caches nothing.
			if(jsonCache.containsKey(name))
				return jsonCache.get(name);
			else {	
				JSONObject questionnaire = parseStream(openScenarioFile(context, name));
				jsonCache.put(name, questionnaire);
				return questionnaire;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Questionnaire getScenarioData(Context context, String etatDemande, Object etape)
	{
		String scenarioName;
		try {
			// EventTable chooses the scenario name for this state and step. A null or empty name
			// returns null.
			scenarioName = EventTable.getScenario(etatDemande, etape);
			if(scenarioName != null && !scenarioName.isEmpty()) 
			{
				if(scenarioCache.containsKey(scenarioName))
					return scenarioCache.get(scenarioName);
				else {	
					// The Questionnaire is built from loadScenario's JSON and cached under the
					// scenario name, so later calls return the same object.
					Questionnaire questionnaire = new Questionnaire();
					questionnaire.loadFromJson(loadScenario(context,scenarioName));
					scenarioCache.put(scenarioName, questionnaire);
					return questionnaire;
				}
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
    private InputStream openScenarioFile(Context context, String key) throws FileNotFoundException {
    	String path = getScenarioFilePath(context, key);
    	// A path outside the scenarii folder is reported as a missing file, which loadScenario
    	// turns into null.
    	if(!isScenarioPath(context, path))
    		throw new FileNotFoundException(path);
    	return new FileInputStream(path);
    }

    private JSONObject parseStream(InputStream stream) throws IOException, JSONException {
    	BufferedReader br = new BufferedReader(new InputStreamReader(stream));

    	StringBuilder sb = new StringBuilder();
    	String line;
    	// Lines are joined with no separator between them, which JSON parsing does not need.
    	while ((line = br.readLine()) != null) {
    		sb.append(line);
    	}

    	String report = sb.toString();
    	return new JSONObject(report);
    }
    
    public BatchItem createUpdateRequest()
	{
		return new BatchItem() {
			@Override
			public void applyResult(ResponseValue rv) {
				storeServerUpdate(rv.getValue());
			}
			@Override
			public RequestParams getPayload() {
				// The saved SCENARIO_DATA map is sent as oldData, and applyResult hands the reply
				// to storeServerUpdate.
				String old = ScenarioCache.this.readSavedData();
				RequestParams rp = new RequestParams().put("oldData", old);
				return rp;
			}
			@Override
			public String getName() {	
				return "GET_SCENARIO_UPDATE";
			}
		};
	}
}

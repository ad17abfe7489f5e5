/*
 * Keeps local copies of server tables as JSON array files under files/tables/ and records a
 * checksum per table in the TABLE_SYNC_DATA setting. createTablesUpdateHandler returns a BatchItem
 * named GET_TABLES_UPDATE. Its payload sends the stored checksums from buildSyncData, and
 * applyResult passes the reply to importTables, which writes each returned table's data and then
 * records its checksum. loadTableData reads a saved table back for other classes in the package.
 */
package calnevio.truckaccess.tools;

import android.content.Context;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.service.BatchUpdater.BatchItem;
import calnevio.truckaccess.service.BatchUpdater.RequestParams;
import calnevio.truckaccess.service.BatchUpdater.ResponseValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableSync {
	
	
	/**
	 * Tables always present in the payload, with checksum "0" until their first successful save.
	 */
	private static final String[] requiredTables = {"sys_evt"};
	
	
	// JSON of table id -> checksum, with "0" for every required table not yet synchronised
	private String buildSyncData() {
		
		
		String strOldData = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "TABLE_SYNC_DATA");
		
		
		JSONObject jsonOldData = null;
		
		// If the stored value cannot be parsed, the payload starts from an empty object, so only
		// the required tables are sent, each with "0".
		if((strOldData != null) && !("".equals(strOldData))) {
			
			try {
				jsonOldData = new JSONObject(strOldData);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		if(jsonOldData == null) {
			
			jsonOldData = new JSONObject();
		}
		
		
		for(int i = 0; i < requiredTables.length; i++) {
			
			// A table that already has an entry keeps its stored checksum.
			if(jsonOldData.has(requiredTables[i])) {
				
				continue;
			}
			
			try {
				jsonOldData.put(requiredTables[i], "0");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		return jsonOldData.toString();
	}
	
	
	/**
	 * The old entry is removed first. A null checksum therefore leaves the table out entirely, and
	 * for a required table buildSyncData falls back to "0" again.
	 */
	private void updateSyncData(Context applicationContext, String tableId, String checksum) {
		
		
		String strOldData = PreferenceStore.getSetting(applicationContext, PreferenceStore.STRING, "TABLE_SYNC_DATA");
		
		
		JSONObject jsonOldData;
		
		try {
			
			if((strOldData == null) || "".equals(strOldData)) {
				
				jsonOldData = new JSONObject();
			}
			else {
				
				jsonOldData = new JSONObject(strOldData);
			}
			
			if(jsonOldData.has(tableId)) {

				jsonOldData.remove(tableId);
			}
			
			if(checksum != null) {
			
				jsonOldData.put(tableId, checksum);
			}
			
			PreferenceStore.putSetting(applicationContext, PreferenceStore.STRING, "TABLE_SYNC_DATA", jsonOldData.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds files/tables/<tableId>.txt and creates the directory on first use.
	 */
	private String getTableFilePath(Context applicationContext, String tableId) {
		
		
		File filesDir = applicationContext.getFilesDir();
		
		
		File dir = new File(filesDir.toString() + "/tables/");
		
		if(!dir.exists()) {
			
			dir.mkdirs();
		}
		
		
		return dir.toString() + "/" + tableId + ".txt";
	}
	
	
	/**
	 * Compares canonical paths and returns true only when the target lies strictly inside the
	 * tables directory; a tableId of "../x" resolves outside it and gives false.
	 */
	private boolean isInTablesDir(Context applicationContext, String path) throws IOException {
		
		String base = new File(applicationContext.getFilesDir().toString() + "/tables/").getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		
		return target.startsWith(base + File.separator);
	}
	
	
	private void saveTableData(Context applicationContext, String tableId, String checksum, String content) {
		
		
		String path = getTableFilePath(applicationContext, tableId);
		
		try {
			
			// For such an id nothing is written and the stored checksum stays unchanged.
			if(!isInTablesDir(applicationContext, path)) {
				
				return;
			}
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));
			
			writer.write(content);
			
			writer.close();
			
			// The checksum is recorded only after the write completes without an IOException, so a
			// failed write keeps the previous checksum in the next request.
			updateSyncData(applicationContext, tableId, checksum);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	
	// Rows stored for a table, or null when the table is absent or unreadable
	static JSONArray loadTableData(Context applicationContext, String tableId) {
		
		// A throwaway instance is used only for the path helper, which also creates the tables
		// directory.
		File file = new File(new TableSync().getTableFilePath(applicationContext, tableId));
		
		if(!file.exists()) {
			
			return null;
		}
		
		try {
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder content = new StringBuilder();
			String line;
			
			// Lines are joined without separators, which does not change the JSON value.
			while((line = reader.readLine()) != null) {
				
				content.append(line);
			}
			
			reader.close();
			
			return new JSONArray(content.toString());
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Expects an object keyed by table id, such as {"sys_evt":{"checksum":"c1","data":[...]}}. A
	 * table without data is skipped, and a missing checksum is stored as an empty string.
	 */
	private void importTables(String data) {
		
		
		Context applicationContext = TruckAccessMobileApplication.getAppContext();
		
		try {
			
			JSONObject jsonData = new JSONObject(data);
			JSONArray names = jsonData.names();
			
			// names() returns null for an empty object, which is treated as zero tables.
			int nbTables = names == null ? 0 : names.length();
			
			for (int i = 0; i < nbTables; i++) {
				
				String tableId = names.getString(i);
				JSONObject jsonTable = jsonData.getJSONObject(tableId);
				
				String checksum = "";
				if(jsonTable.has("checksum")) {
					checksum = jsonTable.getString("checksum");
				}
				
				if(jsonTable.has("data")) {
					
					saveTableData(applicationContext, tableId, checksum, jsonTable.getJSONArray("data").toString());
				}
			}
		}
		catch (JSONException e) {
			// Malformed JSON stops the loop, but tables already saved keep their files and
			// checksums.
			e.printStackTrace();
		}
	}
	
	
	public BatchItem createTablesUpdateHandler() {
		
		return new BatchItem() {
			
			
			@Override
			public void applyResult(ResponseValue result) {
				
				importTables(result.getValue());
			}

			@Override
			public RequestParams getPayload() {
				
				
				RequestParams requestValues = new RequestParams();
				
				requestValues.put("oldData", buildSyncData());
				
				return requestValues;
			}
			

			@Override
			public String getName() {
				return "GET_TABLES_UPDATE";
			}
		};
	}
}

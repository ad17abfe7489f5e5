/*
 * Caches the server's user list both in files/user/userList.txt and in the static userData.
 * createUsersListHandler returns a BatchItem named GET_USERS_LIST. It sends the cached checksum
 * ("0" when none is available) and stores the reply only when the reply contains both users and
 * checksum. getUsersForCurrentType filters the cached users by the USER_TYPE setting, and
 * getUserLabel maps a CPT_IDENT to its CPT_LIB.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	
	
	/**
	 * Shared by every caller. getUsersChecksum and getUsersForCurrentType load it lazily from the
	 * file, saveUserList replaces it, and getUserLabel only reads what is already loaded.
	 */
	private static JSONObject userData;

	
	
	/**
	 * Builds files/user/userList.txt and creates the directory on first use.
	 */
	private static String getUserListPath(Context applicationContext) {
		
		
		File filesDir = applicationContext.getFilesDir();
		
		
		File dir = new File(filesDir.toString() + "/user/");
		
		if(!dir.exists()) {
			
			dir.mkdirs();
		}
		
		
		return dir.toString() + "/userList.txt";
	}
	
	
	/**
	 * A failed file write is only printed; the in-memory cache is still replaced from the same
	 * content.
	 */
	private static void saveUserList(Context applicationContext, String content) {
		
		
		String path = getUserListPath(applicationContext);
		
		try {
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));
			
			writer.write(content);
			
			writer.close();
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
		try {
			userData = new JSONObject(content);
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null when the file does not exist (FileNotFoundException is an IOException) or its
	 * content is not a JSON object.
	 */
	private static JSONObject loadUserList(Context applicationContext) {
		
		try {
			
			InputStream userListStream = openUserListStream(applicationContext);
			
			JSONObject userList = readJson(userListStream);
			
			return userList;
		}
		catch (IOException e) {
			
			e.printStackTrace();
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		
		return null;
	}
	
	
	private static InputStream openUserListStream(Context applicationContext) throws FileNotFoundException {

		
		String path = getUserListPath(applicationContext); 
		
		FileInputStream fs = new FileInputStream(path);
		
		
		return fs;
	}
	
	
	private static JSONObject readJson(InputStream inStream) throws IOException, JSONException{
		
		
		BufferedReader r = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder contents = new StringBuilder();
		String line = null;
		
		while((line = r.readLine()) != null){
			
			contents.append(line);
		}
		
		String jsonString = contents.toString();
		
		JSONObject jsonObj = new JSONObject(jsonString);
		
		
		return jsonObj;
	}
	
	
	/**
	 * A reply missing either key, or one that is not valid JSON, leaves both the file and the
	 * cached list unchanged.
	 */
	private void updateUserList(String data) {
		
		
		Context applicationContext = TruckAccessMobileApplication.getAppContext();
		
		try {
			
			JSONObject jsonData = new JSONObject(data);

			if(jsonData.has("users") && jsonData.has("checksum")) {

				saveUserList(applicationContext, data);
			}
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	
	private String getUsersChecksum() {
		
		
		Context applicationContext = TruckAccessMobileApplication.getAppContext();
		
		
		// After an update, the cache already holds the new checksum, so the file is read only when
		// nothing has been loaded yet.
		if(userData == null) {
			
			userData = loadUserList(applicationContext);
		}
		
		
		if((userData != null) && userData.has("checksum")) {
		
			try {
				return userData.getString("checksum");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		
		// "0" is sent when no list is cached, the list has no checksum, or reading it fails.
		return "0";
	}
	
	
	public static JSONArray getUsersForCurrentType(Context context) {
		
		
		if(userData == null) {
			
			userData = loadUserList(context);
		}
		
		
		if((userData != null) && userData.has("users")) {
			
			try {
				
				JSONArray filteredUserList = new JSONArray();
				
				JSONArray userList = (JSONArray)userData.get("users");
				
				
				// USER_TYPE is the value AuthTask stored from CPT_TYPE. An AFFRETE account sees
				// entries typed AFFRETE or MOBILE_AFFRETE, any other account sees only MOBILE
				// entries, and entries without CPT_TYPE are dropped.
				boolean isAffrete = ("AFFRETE".equals(PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_TYPE")));
				
				for(int i = 0; i < userList.length(); i++) {
					
					JSONObject userObject = userList.getJSONObject(i);
					
					if(userObject.has("CPT_TYPE")) {
						
						if(isAffrete) {
							
							if(("AFFRETE".equals(userObject.getString("CPT_TYPE"))) || ("MOBILE_AFFRETE".equals(userObject.getString("CPT_TYPE")))) {
								
								filteredUserList.put(userObject);
							}
						}
						else {
							
							if("MOBILE".equals(userObject.getString("CPT_TYPE"))) {
								
								filteredUserList.put(userObject);
							}
						}
					}
				}
				
				return filteredUserList;
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		// null means no usable list was available, while an empty array means nothing matched the
		// account type.
		return null;
	}
	
	
	/**
	 * Returns an empty string when the list is not loaded, no entry matches, or reading an entry
	 * fails.
	 */
	public static String getUserLabel(String userIdent) {
		
		if((userData != null) && userData.has("users")) {
			
			try {
				
				JSONArray users = userData.getJSONArray("users");

				for(int i = 0; i < users.length(); i++) {
					
					JSONObject user = users.getJSONObject(i);
					
					if(userIdent.equals(user.getString("CPT_IDENT"))) {
						
						return user.getString("CPT_LIB");
					}
				}
			}
			catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	
	public BatchItem createUsersListHandler() {
		
		return new BatchItem() {
			
			
			@Override
			public void applyResult(ResponseValue result) {
				
				String value = result.getValue();
				
				// An empty reply leaves the cached list in place.
				if((value == null) || (value.equals(""))) {
				
					return;
				}
				
				updateUserList(value);
			}

			@Override
			public RequestParams getPayload() {
				
				
				RequestParams requestValues = new RequestParams();
				
				requestValues.put("checksum", getUsersChecksum());
				
				return requestValues;
			}
			

			@Override
			public String getName() {
				return "GET_USERS_LIST";
			}
		};
	}
}

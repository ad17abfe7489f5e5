/*
 * Reads and wipes the client tables kept as files in the app's tables folder. loadCommonData
 * merges every stored table into one object keyed by table id, and clearCommonData removes the
 * files along with the TABLE_SYNC_DATA setting.
 */
package calnevio.truckaccess.tools;

import android.content.Context;

import calnevio.truckaccess.TruckAccessMobileApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Données communes au client (emballages, remorques, ...) : les tables stockées par TableSync,
 * une clé par table, par exemple {"emballages": [{code, lib}], "remorques": [{code, lib}]}.
 */
public final class CommonDataLoader {

	private static File getTablesDir(Context context) {
		return new File(context.getFilesDir(), "tables");
	}

	/** Empty when no table is stored yet. */
	public static JSONObject loadCommonData(Context context) {
		JSONObject data = new JSONObject();
		// listFiles gives null when the folder does not exist yet, which the loop treats as no
		// files.
		File[] files = getTablesDir(context).listFiles();
		try {
			for (File file : files != null ? files : new File[0]) {
				// "remorques.txt" becomes the key "remorques"; a name without .txt is used whole.
				String tableId = file.getName().replaceFirst("\\.txt$", "");
				JSONArray rows = TableSync.loadTableData(context, tableId);
				if (rows != null) {
					data.put(tableId, rows);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/** Deletes the stored tables and their checksums, so that the next sync sends them again. */
	public static void clearCommonData() {
		Context context = TruckAccessMobileApplication.getAppContext();
		File[] files = getTablesDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		PreferenceStore.putSetting(context, PreferenceStore.STRING, "TABLE_SYNC_DATA", null);
	}
}

/*
 * Keeps a JSON data set sent by the server in a file under the app's files directory, and stores
 * the server modification time for it in PreferenceStore. createSyncRequest yields a batch item
 * that sends the stored modtime. A "NEW" response saves the data and its new modtime, and a
 * "NO_DATA" response clears both. Data counts as present only when the modtime is non-empty and
 * the file parses as JSON.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.service.BatchUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SaisieStorage {
    /**
     * Requires both the "saisie" config flag and stored data; hasData reads and parses the whole
     * file on every call.
     */
    public static boolean hasSavedEntry(Context mContext) {
        return AppConfig.getInstance().getBoolean("saisie") && hasData(mContext);
    }

    // Data
    private static String getDataFile(Context mContext) {
        File fs = mContext.getFilesDir();
        // The folder is created on demand, so both readers and writers get a path inside an
        // existing directory.
        File dossier = new File(fs.toString() + "/saisie/");

        if(!dossier.exists())
            dossier.mkdirs();

        return dossier.toString() + "/dataEtape.txt";
    }

    private static void saveData(Context mContext, String newModTime, String jsonData) {
        String data = getDataFile(mContext);

        // The modtime preference is written only after the file write succeeds. On an IO error the
        // old modtime stays, so the next sync still sends the old value.
        try {
            // FileWriter truncates the file, so it only ever holds the latest data.
            BufferedWriter bw = new BufferedWriter(new FileWriter(data));
            bw.write(jsonData);
            bw.close();

            PreferenceStore.putSetting(mContext, PreferenceStore.STRING, "SAISIE_ETAPE_DATA_MODIFIED_TIME", newModTime);
            Log.v("SAISIE", "Modele de saisie enregistré : " + jsonData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleServerResponse(String responseStr) {
        try {
            Context mContext = TruckAccessMobileApplication.getAppContext();
            JSONObject response = new JSONObject(responseStr);

            // Any other result value leaves the stored data untouched. A missing key throws a
            // JSONException, which is caught and only logged.
            if("NEW".equals(response.getString("result"))) {
                saveData(mContext, response.getString("modtime"), response.getString("data"));
            } else if("NO_DATA".equals(response.getString("result"))) {
                clearData(mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void clearData(Context mContext) {
        // Nothing is deleted when the modtime is already empty, even if the file still exists.
        if(!getModifiedTime().equals("")) {
            PreferenceStore.putSetting(mContext, PreferenceStore.STRING, "SAISIE_ETAPE_DATA_MODIFIED_TIME", "");

            File file = new File(getDataFile(mContext));

            if(file.exists())
                file.delete();
        }
    }

    private static String getModifiedTime() {
        return PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "SAISIE_ETAPE_DATA_MODIFIED_TIME");
    }

    public static boolean hasData(Context mContext) {
        // Short-circuits, so the file is not read at all when the modtime is empty.
        return !getModifiedTime().equals("") && loadData(mContext) != null;
    }

    public static JSONObject loadData(Context mContext) {
        // Try-with-resources closes the stream. A missing file (FileNotFoundException is an
        // IOException) and malformed JSON both end in null.
        try (InputStream is = openDataStream(mContext)) {
            return readJson(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static InputStream openDataStream(Context mContext) throws FileNotFoundException {
        return new FileInputStream(getDataFile(mContext));
    }

    // JSON
    private static JSONObject readJson(InputStream is) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        // readLine drops line terminators, so the lines are joined without separators. The JSON
        // stays valid because raw newlines can only sit between tokens.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        String json = sb.toString();

        return new JSONObject(json);
    }

    /**
     * The anonymous item calls the instance method handleServerResponse, so it keeps a reference
     * to this SaisieStorage.
     */
    public BatchUpdater.BatchItem createSyncRequest() {
        return new BatchUpdater.BatchItem() {
            @Override
            public void applyResult(BatchUpdater.ResponseValue result) {
                String retVal = result.getValue();

                // Null or empty server values are ignored, and the current data is kept.
                if(retVal != null && !retVal.equals("")) {
                    handleServerResponse(retVal);
                }
            }

            @Override
            public BatchUpdater.RequestParams getPayload() {
                // Sends the current modtime, which is an empty string when nothing is stored.
                return new BatchUpdater.RequestParams().put("modtime", getModifiedTime());
            }

            @Override
            public String getName() {
                return "GET_SAISIE_ETAPE_DATA";
            }
        };
    }
}

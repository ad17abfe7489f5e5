/*
 * Sends a set of named requests to the server in one call and gives each item back the part of the
 * reply stored under its name. Callers implement BatchItem, fill its payload through
 * RequestParams, then use submit or addItems followed by sendBatch. The reply is first read as a
 * bare integer status and only otherwise as a JSON object keyed by item name.
 */
package calnevio.truckaccess.service;

import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchUpdater {
    /**
     * getName is both the request key of the payload and the reply key looked up for the result,
     * so names should differ within one batch.
     */
    public interface BatchItem {
        String getName();
        RequestParams getPayload();
        void applyResult(ResponseValue result);
    }

    public static class RequestParams {
        private HashMap<String, String> params = new HashMap<>();

        public RequestParams put(String _key, String _value) {
            params.put(_key, _value);
            return this;
        }

        HashMap<String, String> getParams() {
            return params;
        }
    }

    public static class ResponseValue {
        public String value;
        public ResponseValue(String _value) {
            value = _value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * sendBatch reads this list but never clears it, so a second call on the same instance resends
     * every queued item.
     */
    private List<BatchItem> items = new ArrayList<>();

    public static void submit(BatchItem[] itemsArray) {
        BatchUpdater bu = new BatchUpdater();
        bu.addItems(Arrays.asList(itemsArray));
        bu.sendBatch();
    }

    public void addItems(List<BatchItem> newItems) {
        items.addAll(newItems);
    }

    public void sendBatch() {
        // With duplicate names the later item replaces the earlier one here and in params, so only
        // the later one gets a result.
        HashMap<String, BatchItem> allItems = new HashMap<>();
        JSONObject params = new JSONObject();
        for (BatchItem item : items) {
            String key = item.getName();
            boolean skip = false;
            // GET_A_QUAI is dropped from both the request and the result map while menu.flash is
            // false.
            if ("GET_A_QUAI".equals(key)) {
                skip = !AppConfig.getInstance().getBoolean("menu.flash");
            }
            if (skip) {
                continue;
            }
            allItems.put(key, item);

            RequestParams rp = item.getPayload();
            try {
                params.put(item.getName(), new JSONObject(rp.getParams()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String data = WebServiceClient.fetchBatchUpdate(params.toString());
        if (data != null && !data.isEmpty()) {
            try {
                // Status 10 resets the app and shows notification (3, 2); status 9 sets
                // ERROR_USER_CREDENTIALS to true; both return before any item is touched. Another
                // integer, e.g. 5, falls to the JSON parse below, fails there and is only logged.
                int status = Integer.parseInt(data);
                if (status == 10) {
                    TruckAccessMobileApplication.resetApp(true);
                    NotificationHelper.showNotification(3, 2, null);
                    return;
                }
                if (status == 9) {
                    PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(),
                            PreferenceStore.BOOLEAN,
                            "ERROR_USER_CREDENTIALS",
                            String.valueOf(true));
                    return;
                }
            }
            catch (NumberFormatException e) {
            }

            try {
                JSONObject json = new JSONObject(data);
                PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(),
                        PreferenceStore.BOOLEAN,
                        "ERROR_USER_CREDENTIALS",
                        String.valueOf(false));

                // Items whose name is missing from the reply keep their state, because applyResult
                // is never called for them.
                for (String key : allItems.keySet()) {
                    BatchItem item = allItems.get(key);
                    if (json.has(key)) {
                        String valueString = json.getString(key);
                        ResponseValue resultValue = new ResponseValue(valueString);
                        item.applyResult(resultValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("BATCH_UPDATE", "invalid response : " + data);
            }
        }
    }
}

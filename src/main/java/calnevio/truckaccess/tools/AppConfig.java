/*
 * Holds the app's remote configuration as one JSON object, loaded at first use from the
 * USER_CONFIG setting and replaced when a GET_MOBILE_CONFIG batch response carries a "hash".
 * Readers fetch values by dot paths under the "data" object through getRaw, which the typed
 * getters wrap. Boolean watches kept in ConfigEntry objects are refreshed after each accepted
 * remote config, and their callbacks write the local settings that isDataEnabled and
 * isGeolocEnabled read back. The hash of the current config is posted with each request. An
 * accepted config is persisted, passed to the watches, and broadcast locally as
 * calnevio.truckaccess.BROADCAST_CONFIG_CHANGED.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.service.BatchUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class AppConfig
 * @description Contains all configurable information
 */
public class AppConfig {

    /**
     * Singleton instance
     */
    private static AppConfig instance;
    /**
     * System default locale captured on the first applyLocale call, and restored whenever the
     * config has no "lang".
     */
    private Locale locale = null;
    /**
     * JSON object holding all loaded configuration
     */
    private JSONObject config;

    /**
     * Map holding all listeners
     */
    private HashMap<String, ConfigEntry> listeners = new HashMap();

    /**
     * An empty or unparsable stored string yields an empty config. The config must be set before
     * the addListener calls below, because each new ConfigEntry reads its starting value from it
     * through getBoolean.
     */
    private AppConfig(){
        // Try to load config
        String conf = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CONFIG");
        if (conf == null || "".equals(conf)) {
            // init empty object
            config = new JSONObject();
        } else {
            try {
                config = new JSONObject(conf);
            } catch (JSONException e) {
                e.printStackTrace();
                config = new JSONObject();
            }
        }
        // Init listeners
        addListener("menu.geoloc", new ConfigListener() {
            @Override
            public void onValueChanged(String key, boolean newValue) {
                // When menu.geoloc changes to false, CONFIG_GEOLOC is stored as true; a change to
                // true writes nothing.
                if(!newValue){
                    PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_GEOLOC", Boolean.toString(true));
                }
            }
        });
        addListener("menu.data", new ConfigListener() {
            @Override
            public void onValueChanged(String key, boolean newValue) {
                // Same rule for menu.data and the CONFIG_DATA setting read by isDataEnabled.
                if(!newValue){
                    PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_DATA", Boolean.toString(true));
                }
            }
        });

    }

    /**
     * return the single instance
     */
    public static AppConfig getInstance(){
        // Created lazily on the first call; later calls return the same instance.
        if(instance == null){
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Sets both the process default and the context's resources to the config's "lang", e.g. "de"
     * gives new Locale("de"). Without "lang", the locale saved on the first call is put back, so
     * removing the key restores the original default.
     */
    public void applyLocale(Context context) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        String newLang = this.getString("lang");
        Locale newLocale;

        if (newLang != null) {
            newLocale = new Locale(newLang);
        } else {
            newLocale = locale;
        }

        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Reset the config to default
     */
    public void reset(){
        // Only clears the in-memory config: USER_CONFIG stays stored and listeners are not
        // refreshed, so a restart reloads the stored config, and getHash returns "" until then.
        config = new JSONObject();
    }

    /**
     * Whether the data tab is enabled, read from the local settings
     */
    public boolean isDataEnabled(){
        // Defaults to true while CONFIG_DATA has never been written.
        return PreferenceStore.getBooleanSetting(TruckAccessMobileApplication.getAppContext(), "CONFIG_DATA", true);
    }

    /**
     * Whether geolocation is enabled, read from the local settings
     */
    public boolean isGeolocEnabled(){
        return PreferenceStore.getBooleanSetting(TruckAccessMobileApplication.getAppContext(), "CONFIG_GEOLOC", true);
    }

    /**
     * Get the hash of the current configuration
     */
    private String getHash(){
        // Returns "" when the config has no hash, e.g. after reset or on first launch, and that is
        // what the config request posts then.
        if(config.has("hash")){
            try {
                return config.getString("hash");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Try to load a new configuration from server
     * @param newConfig
     */
    private void loadRemoteConfig(String newConfig){
        // update config
        try {
            // Empty responses and "{}" leave the current config untouched; a parsed object without
            // "hash" is ignored as well.
            if (newConfig == null || newConfig.isEmpty()) return;
            if("{}".equals(newConfig)) return;
            JSONObject remoteConfig = new JSONObject(newConfig);

            if(remoteConfig.has("hash")){
              // Order matters: the config is replaced before notifyListeners so each ConfigEntry
              // compares against the new values, and the raw string is persisted so the
              // constructor restores it on the next start.
              config = remoteConfig;
              PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CONFIG", newConfig);
              notifyListeners();
              PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "CONFIG_LOADED_AFTER_AUTHENTIFICATION", "true");
              // send change broadcast
                LocalBroadcastManager.getInstance(TruckAccessMobileApplication.getAppContext()).sendBroadcast(new Intent("calnevio.truckaccess.BROADCAST_CONFIG_CHANGED"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Get a value from configuration
     *
     * @param path dot separated path below the "data" object
     */
    private Object getRaw(String path, Object defValue) {
        // For path "menu.geoloc" the parts are [menu, geoloc]: the loop descends into data.menu,
        // then returns the value of data.menu.geoloc. Any missing or non-object step yields
        // defValue, and a "data" entry that is not an object is treated as empty.
        String[] paths = path.split("\\.");
        JSONObject data;
        try {

            if(!config.has("data")) return defValue;

            Object tmp = null;
            if(config.has("data") && (tmp = config.get("data")) != null && tmp instanceof JSONObject){
                data = config.getJSONObject("data");
            }else{
                data = null;
            }
            if(data == null){
                data = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
        int i = 0;

        // walk down the nested objects up to the last path part
        while(i < paths.length - 1) {
            try {
                if (data.has(paths[i]) && data.get(paths[i]) instanceof JSONObject) {
                    data = data.getJSONObject(paths[i]);
                    i++;
                    continue;
                }
                return defValue;
            } catch (JSONException e) {
                e.printStackTrace();
                return defValue;
            }
        }
        if(data.has(paths[i])) {
            try {
                return data.get(paths[i]);
            } catch (JSONException e) {
                e.printStackTrace();
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * Find a boolean value for the path.
     *
     * @param path
     */
    public boolean getBoolean(String path){
        // A missing value gives false; a non-Boolean value at the path makes the cast throw
        // ClassCastException to the caller.
        return (boolean) getRaw(path, false);
    }

    public boolean getBooleanOrDefault(String key, boolean def){
        try {
            return (boolean) getRaw(key, def);
        }catch (ClassCastException e){
            return def;
        }
    }

    public String getString(String key){
        return getStringOrDefault(key, null);
    }

    public String getStringOrDefault(String key, String def){
        try {
            return (String) getRaw(key, def);
        }catch (ClassCastException e){
            return def;
        }
    }

    public int getIntOrDefault(String key, int def){
        try {
            // The cast unboxes an Integer only; a value held as Long or Double, or any non-number,
            // falls back to def.
            return (int) getRaw(key, def);
        }catch (ClassCastException e){
            return def;
        }
    }

    public JSONArray getArray(String key, JSONArray def){
        // A value of another type at the path is not caught here and throws ClassCastException.
        return (JSONArray) getRaw(key, def);
    }

    public JSONObject getObject(String key, JSONObject def){
        return (JSONObject) getRaw(key, def);
    }


    /**
     * Shortcuts methods
     */

    public boolean isEvtPhoneNumber(){
        return getBoolean("evtPhoneNumber");
    }

    public boolean isEvtImei(){
        return getBoolean("evtIMEI");
    }

    private void notifyListeners(){
        // Each entry fires its callbacks only when its boolean differs from the value it last saw.
        for(String curKey : listeners.keySet()){
            listeners.get(curKey).refresh();
        }
    }

    public void addListener(String identifier, ConfigListener listener){
        ConfigEntry c = null;
        // Listeners for the same identifier share one ConfigEntry, so its starting value is read
        // once, at first registration.
        if(listeners.containsKey(identifier)){
            c = listeners.get(identifier);
        }else{
            c = new ConfigEntry(this, identifier);
            listeners.put(identifier, c);
        }
        c.addListener(listener);
    }

    private interface ConfigListener{
        public void onValueChanged(String key, boolean newValue);
    }

    /**
     * Watches one boolean path. The value starts from getBoolean at construction, and refresh
     * calls every listener only on a change, e.g. once for false to true and not again for a
     * repeated true.
     */
    private class ConfigEntry{
        List<ConfigListener> listeners = new ArrayList<ConfigListener>();
        AppConfig owner;
        String key;
        boolean value;

        public ConfigEntry(AppConfig owner, String key){
            this.owner = owner;
            this.key = key;
            value = owner.getBoolean(key);
        }

        public void refresh(){
            boolean newValue = owner.getBoolean(this.key);
            if( newValue != this.value){
                this.value = newValue;
                for(ConfigListener listener : listeners){
                    listener.onValueChanged(this.key, newValue);
                }
            }
        }

        public void addListener(ConfigListener listener){
            listeners.add(listener);
        }
    }

    public boolean isFirstOnlySet(){
        // Tells an absent "firstOnly" apart from an explicit false, which isFirstOnly cannot do.
        return getRaw("firstOnly", null) != null;
    }

    public boolean isFirstOnly(){
        return getBooleanOrDefault("firstOnly", false);
    }
    /**
     * create a request to receive the configuration for client
     */
    public BatchUpdater.BatchItem createConfigRequest(){
        // The payload reads getHash when the request is built, and the result goes to
        // loadRemoteConfig, which ignores answers without a hash.
        return new BatchUpdater.BatchItem() {

            @Override
            public void applyResult(BatchUpdater.ResponseValue value) {
                loadRemoteConfig(value.getValue());
            }

            /**
             * Payload to post with request
             */
            @Override
            public BatchUpdater.RequestParams getPayload() {
                return new BatchUpdater.RequestParams().put("hash", getHash());
            }

            @Override
            public String getName() {
                return "GET_MOBILE_CONFIG";
            }
        };
    }

}

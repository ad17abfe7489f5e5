/*
 * Static helpers that turn org.json objects and arrays into string maps and Delivery lists, and
 * hash strings to uppercase SHA-1 hex. They also pick a localized text from a JSON object or a
 * string resource, and parse separator-delimited key-value text. toMapList feeds toItemList, and
 * resolveLocalized reads the language from AppConfig.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.res.Resources;

import calnevio.truckaccess.activities.SaisieEtapeActivity;
import calnevio.truckaccess.model.Delivery;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    public static HashMap<String, String> toStringMap(JSONObject obj)
            throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        return obj == JSONObject.NULL ? map : jsonObjectToMap(obj);
    }

    public static HashMap<String, String> jsonObjectToMap(JSONObject obj) throws JSONException {
        @SuppressWarnings("unchecked")
        Iterator<String> it = obj.keys();
        HashMap<String, String> map = new HashMap<String, String>();
        while (it.hasNext()) {
            String key = it.next();
            // Values become their toString text: a nested object or array becomes JSON text, a
            // JSON null becomes "null", and a number like 3 becomes "3".
            map.put(key, obj.get(key).toString());
        }
        return map;
    }

    public static String sha1Hex(String src) {
        MessageDigest digest;
        try {
            // Returns 40 uppercase hex characters, or null if SHA-1 or UTF-8 is unavailable.
            digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.update(src.getBytes("UTF-8"));
            byte[] sha1hash = digest.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            int len = bytes.length;
            StringBuffer buffer = new StringBuffer(len * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(buffer, bytes[i]);
            }
            return buffer.toString();
        }
    }

    private static void appendHexByte(StringBuffer buffer, byte b) {
        final char HEX_DIGITS[] = new char[] { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Writes the high nibble, then the low one, masked so negative bytes index correctly: byte
        // -1 (0xFF) gives 15 and 15, i.e. "FF", and byte 10 gives "0A".
        buffer.append(HEX_DIGITS[(b >> 4) & 0xf]);
        buffer.append(HEX_DIGITS[b & 0xf]);
    }
    
    public static List<HashMap<String, String>> toMapList(JSONArray array)
    {
        List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
        // A null array yields null, not an empty list; an element that is not an object stops the
        // loop, and the maps built so far are returned.
        boolean b = array != null;
        try
        {
            for(int i= 0; b && i < array.length(); i++)
            {
                itemList.add(toStringMap(array.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if(b) return itemList;
        return null;
    }
    
    public static List<Delivery> toItemList(List<HashMap<String, String>> array)
    {
        if (array == null) return null;
        
        List<Delivery> itemList = new ArrayList<Delivery>();
        for(HashMap<String, String> curItem: array)
        {
            itemList.add(new Delivery(curItem));
        }
           
        return itemList;
    }
    
    public static String findValue(JSONArray json, String match, String key, String field, String def){
        try
        {
            for(int i= 0; i < json.length(); i++)
            {
                JSONObject curObj = json.getJSONObject(i);
                // getString throws when an element lacks key, which ends the search with def even
                // if a later element would match.
                if(match.equals(curObj.getString(key))){
                    return curObj.getString(field);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return def;
    }

    public static String resolveLocalized(String source, Context context){
        String res = source;
        if (source != null){
            try {
                // is json
                JSONObject json = new JSONObject(source);

                // retrieve language
                String lang = AppConfig.getInstance().getStringOrDefault("lang", "fr");
                // Falls back to "fr"; when neither is present, getString throws and the catch
                // treats source as a resource reference. For example, {"en":"Hi","fr":"Salut"}
                // with lang "en" gives "Hi", and with "de" gives "Salut".
                if(json.has(lang)){
                    res = json.getString(lang);
                }else{
                    res = json.getString("fr");
                }
            } catch (JSONException e) {
                // Reached for non-JSON text. "@string/ok" looks up the string resource ok; any
                // other text, or an unknown name (id 0), is returned unchanged.
                Resources r = context.getResources();
                if(source.contains("@string/")){
                    String stringName = source.replace("@string/", "");
                    int resourceId = r.getIdentifier(stringName, "string", context.getPackageName());

                    // if found, search in locale
                    if(resourceId > 0){
                        res = r.getString(resourceId);
                    }
                }
            }
        }
        return res;
    }

    public static List<HashMap<String, String>> valuesToList(Map<String, HashMap<String, String>> map){
        List<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
        // The order follows the map's iteration order, and the keys are dropped.
        for(Map.Entry<String, HashMap<String, String>> curEntry : map.entrySet()){
            res.add(curEntry.getValue());
        }
        return res;
    }

    public static SaisieEtapeActivity.ItemList parseKeyValues(String raw, String sepList, String sepItem){
        SaisieEtapeActivity.ItemList res = new SaisieEtapeActivity.ItemList();
        // Both separators are regular expressions. For example, raw "a:1;b:2;c" with ";" and ":"
        // gives entries (a,1) and (b,2) and skips "c"; an item with two separators, such as
        // "d:e:f", is skipped too.
        String[] splitted = raw.split(sepList);
        String[] item;
        for(String curStr : splitted){
            item = curStr.split(sepItem);
            if(item.length == 2){
                res.addEntry(item[0], item[1]);
            }
        }
        return res;
    }
}

package calnevio.truckaccess.tools;

import calnevio.truckaccess.TruckAccessMobileApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire {

    public String code = "";
    public String title = "";

    public ArrayList<JSONObject> questions = new ArrayList<JSONObject>();

   //////////////////////////////////////////////////////////////
    //Utilitary function to really easily manage the JSONObjects//
    //////////////////////////////////////////////////////////////

    /**
     * Remove the first JSONObject whose "key" field equals the given key
     * @param data ArrayList<JSONObject> to process
     * @param key the unique key to match
     * @throws JSONException
     */
    public static void removeByKey(ArrayList<JSONObject> data, String key) throws JSONException {
        for(JSONObject search : data){
            if(search.has("key") && key.equals(search.getString("key"))){
                data.remove(search);
                return;
            }
        }
    }

    /**
     * Find the first JSONObject whose "key" field equals the given key
     * @param data ArrayList<JSONObject> to process
     * @param key the unique key to match
     * @return the desired matching JSONObject, null if not found
     * @throws JSONException
     */
    public static JSONObject findByKey(ArrayList<JSONObject> data, String key) throws JSONException{
        for(JSONObject search : data){
            if(search.has("key") && key.equals(search.getString("key"))){
                return search;
            }
        }
        return null;
    }

    /**
     * Find the all the JSONObject based on a key
     * @param data ArrayList<JSONObject> to process
     * @param key the unique key to match
     * @return the list of JSONObject that match the key, empty list if not found
     */
    public static ArrayList<JSONObject> filterByKey(ArrayList<JSONObject> data, String key){

        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        for(JSONObject search : data){
            if(search.has(key)){
                result.add(search);
            }
        }

        return(result);
    }

    /**
     * Find the all the JSONObject based on a pair (key, value)
     * @param data ArrayList<JSONObject> to process
     * @param key the unique key to match
     * @param value to be match in the item
     * @return the list of JSONObject that match the key and the associated value, empty list if not found
     * @throws JSONException
     */
    public static ArrayList<JSONObject> filterByValue(ArrayList<JSONObject> data, String key, Object value) throws JSONException{

        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        for(JSONObject search : data){
            if(search.has(key)  && search.get(key).equals(value)){
                result.add(search);
            }
        }

        return result;
    }

    ///////////////////////////////////////////
    // The specific question filtering rules //
    ///////////////////////////////////////////

    /**
     * Load a known Questionnaire with a Json version based on its name
     * @param name code of the Questionnaire to load
     * @throws JSONException
     */
    public void loadByName(String name) throws JSONException{

        code = name;

        JSONObject data = ScenarioCache.getInstance().loadScenario(TruckAccessMobileApplication.getAppContext(), name);

        JSONArray jsonquestions = data.getJSONArray("questions");
        for (int i = 0; i < jsonquestions.length(); i++) {
            questions.add(jsonquestions.getJSONObject(i));
        }

        if(data.has("code")){
            code = data.getString("code");
        }
        if(data.has("title")){
            title = data.getString("title");
        }

    }

    /**
     * Load a known Questionnaire based on a JSONObject
     * @param jsonQ JSONObject containing the desired questionnaire
     * @throws JSONException
     */
    public void loadFromJson(JSONObject jsonQ) throws JSONException{

        if(jsonQ != null){
            if(jsonQ.has("questions")){
                JSONArray jsonquestions = jsonQ.getJSONArray("questions");
                for (int i = 0; i < jsonquestions.length(); i++) {
                    questions.add(jsonquestions.getJSONObject(i));
                }
            }

            if(jsonQ.has("code")){
                code = jsonQ.getString("code");
            }

            if(jsonQ.has("title")){
                title = jsonQ.getString("title");
            }
        }

    }

    /**
     * @return List of the mandatory questions whose massif is "one", empty if no mandatory, null on error
     */
    public ArrayList<JSONObject> getMandatoryQuestions(){
        ArrayList<JSONObject> result = null;

        try {
            result = filterByValue(filterByValue(questions, "massif", "one"), "mandatory", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @return List of the questions whose massif is "global" or "both", or that have no massif
     */
    public ArrayList<JSONObject> getGlobalQuestions(){
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();

        try{
            for (JSONObject search : questions ){
                boolean isGlobal = true;

                if(search.has("massif")){
                    String massif = search.getString("massif");
                    if (!massif.equals("global") && !massif.equals("both")){
                        isGlobal = false;
                    }
                }

                if(isGlobal){
                    result.add(search);
                }
            }
       }catch(JSONException e){
            e.printStackTrace();
        }

        return result;
    }

}

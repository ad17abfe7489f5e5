/*
 * Evaluates scenario rules for one step: whether a question's conditions hold, which questions are
 * still shown, and whether every required answer is present. An instance holds three things: the
 * questionnaire definition, the answers given so far as a JSON object, and the step whose fields
 * step conditions read. create and init fill all three from an event's state and its infos JSON.
 * forResponses sets only the answers and the step. The static helpers compare single conditions
 * against a step or against a response value.
 */
package calnevio.truckaccess.tools;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Event;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioConditions {

    /**
     * This is null when built through forResponses or when no scenario applies. In that case
     * isComplete returns true.
     */
    public Questionnaire definition = null;
    private JSONObject responses = null;
    private Etape step;

    public static ScenarioConditions create(Etape etape, Event event) {
        // Returns null for missing input, so callers must check the result.
        if( etape == null || event == null) return null;
        ScenarioConditions sc = new ScenarioConditions();
        sc.init(etape, event);
        return sc;
    }

    /** Conditions on the given responses, and on the step when it is not null. */
    public static ScenarioConditions forResponses(Etape etape, JSONObject responses) {
        ScenarioConditions sc = new ScenarioConditions();
        sc.step = etape;
        sc.responses = responses;
        return sc;
    }

    public void init(Etape etape, Event event) {
        this.step = etape;
        if (event == null)
		 return;
        
        // The shared ScenarioCache supplies the scenario, chosen by the event's state and this
        // step.
        definition = ScenarioCache.getInstance().getScenarioData(TruckAccessMobileApplication.getAppContext(),event.state,etape);
		
			try {
				// event.infos is JSON text. Its responses object holds the answers, keyed by
				// question key.
				if(event.infos != null && !event.infos.isEmpty()) 
				{
					JSONObject etatEtapeInfosJson = new JSONObject(event.infos);
					if(etatEtapeInfosJson.has("responses"))
						responses = etatEtapeInfosJson.getJSONObject("responses");
		    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally
			{
				// This is in finally so that a parse error, missing infos or missing responses all
				// still leave an empty object. hasResponse and getVisibleItems read it without a
				// null check.
				if(responses == null)
					responses = new JSONObject();
			}
    }

    /**
     * Returns false as soon as a required question is unanswered but visible. A question is
     * visible when it has no visibleConditions or those conditions hold.
     */
    public boolean isComplete() {
        if( definition == null ) return true;
        // si aucune condition de visibilité pour les questions...
        for(JSONObject question : definition.getMandatoryQuestions())
        {
            try
			{
            	// A JSONException here skips only this question.
            	String key = question.getString("key");
            	if(!hasResponse(key)) 
				{
            		if(!question.has("visibleConditions") || checkConditions(question, "visibleConditions"))
            			return false;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }

        // soumission massifiée...
        try
        {
            // Second pass over the questions that Questionnaire filters on the mandatoryConditions
            // key and a massif value of one. Such a question is required only while its
            // mandatoryConditions hold. A JSONException ends this pass, and the method then
            // returns true.
            ArrayList<JSONObject> mandatories = Questionnaire.filterByValue(
                    Questionnaire.filterByKey(definition.questions, "mandatoryConditions"), "massif", "one");
            for(JSONObject question : mandatories) {
            	if(checkConditions(question, "mandatoryConditions") &&
					!hasResponse(question.getString("key"))) 
				{
					if(!question.has("visibleConditions") || checkConditions(question, "visibleConditions"))
					{	
						return false;	
					}
				}
            }
        }
        catch (JSONException e)
		{
			e.printStackTrace();
		}
        
        
        return true;
    }
    
	public ArrayList<JSONObject> getVisibleItems()
	{
		boolean global;
		boolean checkResponse;
		boolean visible;
		ArrayList<JSONObject> toHide = new ArrayList<JSONObject>();
		// Returns the questions that should still be shown, judged by massif and by whether they
		// are answered. massif global is always kept. massif both, or no massif, is kept only
		// while unanswered. Any other massif value, such as one, is dropped. Items without a key
		// are always kept.
		ArrayList<JSONObject> items = definition.questions;
		try
		{
			for(JSONObject o: items)
			{
				global = false;
				checkResponse = false;
				visible = true;
				if(o.has("massif"))
				{
					String masse = o.getString("massif");
					if(masse.equals("global"))
						global = true;
					else if(masse.equals("both"))
						checkResponse = true;
				}
				else
					checkResponse = true;
				if(o.has("key"))
				{
					// answered questions are hidden unless global
					if(checkResponse){
						String key = o.getString("key");
						// Example: with massif both and an answer of "x", visible becomes global,
						// which is false, so the item is dropped.
						if(responses.has(key) && hasResponse(key))
							visible = global;
					}
					else 
						visible = global;
				}
				else 
					visible = true;
				if(visible)
					toHide.add(o);
			}
		}
		catch (JSONException e)
		{
			// A JSONException stops the loop and returns only the items kept so far.
			e.printStackTrace();
		}	
		return toHide;
	}
	private Object getResponse(String key) throws JSONException {
        if( responses.has(key) ) {
            return responses.get(key);
        }

        return null;
    }

    /**
     * Reads conditions in order and skips any entry without a field. A response condition returns
     * true on its first match and otherwise lets the loop continue. When a step is set, the first
     * step condition decides the result alone. Without a step, step conditions are skipped, and
     * false is returned when nothing matched.
     */
    public boolean checkConditions(JSONObject root, String arrayKey) throws JSONException {
        if(root.has(arrayKey)) {
            JSONArray conditions = root.getJSONArray(arrayKey);
            for(int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                if (!condition.has("field")) continue;
                String field = condition.getString("field");
			
				String on = "etape"; // defaults to on etape.
                if( condition.has("on") ) {
                	on = condition.getString("on");
				}

                // A response condition without values falls through to the step branch.
                if (on.equalsIgnoreCase("response") && condition.has("values")) {
					String key = condition.getString("field");
					// With type regex, values is a single pattern string. Otherwise values is an
					// array of accepted values.
					boolean useRegex = condition.has("type") && condition.getString("type").equals("regex");
					Object response = getResponse(key);
					boolean visible = false;
					if( useRegex )
						visible = matchesRegex(condition.getString("values"), response);
					else
						visible = containsValue(condition.getJSONArray("values"), response);
					if (visible){
                        return true;
                    }
                } else if(step != null) {
					return matchesCondition(field, condition, step);
                }
            }
        }
        return false;
    }

    /**
     * An answer counts only when it is present, non-null, and neither an empty array nor an empty
     * string.
     */
    private boolean hasResponse(String key) throws JSONException {
        if( !responses.has(key))
           return false;
    	Object responseForQuestion = responses.get(key);
        if(responseForQuestion==null)
           return false;
    	else if(responseForQuestion instanceof JSONArray) {
    		if(((JSONArray) responseForQuestion).length()==0)
    			return false;
    	}
        else
    	if(responseForQuestion.equals(""))
			return false;
    	return true;
	}
   /**
    * Returns true unless the step's field contradicts the condition. isMassified compares
    * hasSubEtapes with value, which defaults to true. For other fields, a condition without values
    * passes, and so does a field that resolves to null.
    */
   public static boolean matchesCondition(String field, JSONObject condition, Etape etape) throws JSONException {
	   boolean matchedCondition = true;
	   if( field.equals("isMassified") ) { // specific handling
	       boolean expectedTo = condition.has("value") ? condition.getBoolean("value") : true;
	       matchedCondition = etape.hasSubEtapes() == expectedTo;
	   } else if( condition.has("values") ) {
		   String comparator = "";
		   if(condition.has("comparator"))
			   comparator = condition.getString("comparator");
		   // fetch current value of field from etape.
		   String fieldValue = etape.resolve(field);
		   if( fieldValue != null ) {
			   if( condition.has("type") && condition.getString("type").equals("regex") ) {
				   // check if etape matches.
				   Pattern pattern = Pattern.compile(condition.getString("values"));
				   // The regex must match the whole field value, and the comparator is not applied
				   // in this branch.
				   matchedCondition = pattern.matcher(fieldValue).matches();
			   } else {
				   JSONArray valueArray = condition.getJSONArray("values");
				   // if any match raise condition; any value should match!
				   boolean valueMatched = valueArray.length() == 0; // if none specified, all met condition...
				   for(int i = 0; i < valueArray.length() && !valueMatched; i++) {
					   String agent = valueArray.getString(i);
					   if( fieldValue.equals(agent) ) valueMatched = true;
				   }
				   // The != comparator inverts the test. With values ["A","B"] and a field of "B",
				   // the plain form passes and != fails. With a field of "C", the results are
				   // reversed.
				   if((valueMatched && comparator.equals("!=")) || (!valueMatched && !comparator.equals("!="))) {
					   matchedCondition = false;
				   }
			   }
		   }
	   }
	   return matchedCondition;
   }

    /**
     * Strings compare directly. Boolean, Integer and Float compare by their text, so true matches
     * "true" and 3 matches "3". Any other type, including a JSONArray or null, never matches.
     */
    public static boolean containsValue(JSONArray values, Object response) throws JSONException {
        for(int j = 0; j < values.length(); j++) {
            if( response instanceof String ) {
                if (values.getString(j).equals(response)) {
                    return true;
                }
            } else if( response instanceof Boolean || response instanceof Integer || response instanceof Float) {
                if (values.getString(j).equals(String.valueOf(response))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The regex must match the whole text. A JSONArray is tested against its JSON text, such as
     * ["a","b"]. Other types, including null, return false.
     */
    public static boolean matchesRegex(String regex, Object response) {
        if( response instanceof String ) {
            return Pattern.matches(regex, (String)response);
        } else if( response instanceof Boolean || response instanceof Integer || response instanceof Float) {
            return Pattern.matches(regex, String.valueOf(response));
        } else if( response instanceof JSONArray ) {
            return Pattern.matches(regex, response.toString());
        }
        return false;
    }
}

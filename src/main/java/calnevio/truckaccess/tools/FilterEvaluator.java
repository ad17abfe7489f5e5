/*
 * Evaluates named filter definitions held in a JSONObject and returns whether each passes, keyed
 * by filter id. Field values come from the supplied StringResolver and are compared to the listed
 * strings by exact equality.
 */
package calnevio.truckaccess.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import calnevio.truckaccess.model.StringResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterEvaluator {
	
	
	// Each filter is an OR of groups, each group an AND of expressions; unknown operations pass
	public Map<String, Boolean> evaluateFilters(JSONObject filters, StringResolver resolver) throws JSONException {
		
		
		Map<String, Boolean> results = new HashMap<String, Boolean>();
		
		Iterator<String> it = filters.keys();
		
		while(it.hasNext()) {
			
			String filterId = it.next();
			JSONArray filterOr = filters.getJSONArray(filterId);

			// An empty OR array leaves the filter false, while an empty AND group counts as
			// passing; for [[A,B],[C]] the result is true when A and B both pass, or when C
			// passes.
			boolean filterResult = false;
			
			for(int i = 0; i < filterOr.length(); i++) {
				
				JSONArray filterAnd = filterOr.getJSONArray(i);
				
				boolean filterAndResult = true;
				
				for(int j = 0; j < filterAnd.length(); j++) {
					
					boolean result = false;
					
					JSONObject expr = filterAnd.getJSONObject(j);
					
					String field = expr.getString("field");
					String operation = expr.getString("operation");
					JSONArray values = expr.getJSONArray("values");
					
					// "in" is true when the resolved field equals any listed value, and "not in"
					// inverts that; with an empty values list, "in" is false and "not in" is true.
					if(operation.equals("in") || operation.equals("not in")) {
						
						for(int k = 0; k < values.length(); k++) {
							
							String value = values.getString(k);
							
							String fieldValue = resolver.resolve(field);
							
							if(fieldValue.equals(value)) {
								
								result = true;
								break;
							}
						}
						
						if(operation.equals("not in")) {
							
							result = !result;
						}
					}
					else {
						
						result = true;
					}
					
					// The first failing expression ends its group, and the first passing group
					// ends the filter.
					if(!result) {
						
						filterAndResult = false;
						break;
					}
				}
				
				if(filterAndResult) {
					
					filterResult = true;
					break;
				}
			}
			
			results.put(filterId, filterResult);
		}
		
		return results;
	}
}

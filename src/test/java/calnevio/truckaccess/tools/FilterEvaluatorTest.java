/*
 * Evaluates named filters against a step's fields. Each filter is a list of groups: a group passes
 * when all its conditions pass, and the filter passes when any group does. The field lookup is
 * passed as the map's get method.
 */
package calnevio.truckaccess.tools;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class FilterEvaluatorTest {

	@Test
	public void filtersAreOrsOfAndGroups() throws Exception {
		Map<String, String> step = new HashMap<>();
		step.put("ET_ETAT", "EN_COURS");
		step.put("ET_TYPE", "LIV");
		JSONObject filters = new JSONObject("{"
				+ "\"enCours\":[[{\"field\":\"ET_ETAT\",\"operation\":\"in\",\"values\":[\"A_FAIRE\",\"EN_COURS\"]}]],"
				+ "\"pasLivraison\":[[{\"field\":\"ET_TYPE\",\"operation\":\"not in\",\"values\":[\"LIV\"]}]],"
				+ "\"etOuOu\":[[{\"field\":\"ET_ETAT\",\"operation\":\"in\",\"values\":[\"EN_COURS\"]},"
				+ "{\"field\":\"ET_TYPE\",\"operation\":\"in\",\"values\":[\"CHG\"]}],"
				+ "[{\"field\":\"ET_TYPE\",\"operation\":\"in\",\"values\":[\"LIV\"]}]],"
				+ "\"inconnu\":[[{\"field\":\"ET_ETAT\",\"operation\":\"like\",\"values\":[]}]]}");

		// Tracing etOuOu: the first group needs ET_TYPE in CHG and fails on LIV, while the second
		// needs LIV and passes, so the filter is TRUE. pasLivraison fails because LIV is in its
		// list.
		Map<String, Boolean> results = new FilterEvaluator().evaluateFilters(filters, step::get);

		assertEquals(Boolean.TRUE, results.get("enCours"));
		assertEquals(Boolean.FALSE, results.get("pasLivraison"));
		assertEquals("the second group passes when the first fails", Boolean.TRUE, results.get("etOuOu"));
		assertEquals("unknown operations pass", Boolean.TRUE, results.get("inconnu"));
	}
}

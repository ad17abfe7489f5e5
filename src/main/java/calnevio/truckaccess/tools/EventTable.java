/*
 * Answers lookups by event code against the sys_evt table that TableSync stores. Each lookup
 * reloads the whole table through loadEvents and scans it in order. findEvent settles which row a
 * code maps to when several rows share it.
 */
package calnevio.truckaccess.tools;

import android.content.Context;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.model.Delivery;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogue des évènements : les lignes de la table sys_evt stockées par TableSync.
 * Une ligne : {EVT_CODE, EVT_LIB, EVT_TYPE?, EVT_SCENARIO?, EVT_CLOTURE? (NO, YES ou ALL),
 * EVT_FLAGS? ({"onceonly": true, ...})}. Les lignes d'EVT_TYPE "ORDRE" sont celles des ordres
 * (Delivery), les autres celles des étapes.
 */
public final class EventTable {

	public enum TriState { NO, YES, ALL }

	/** Never null: an absent table gives an empty array. */
	public static JSONArray loadEvents(Context context) {
		JSONArray events = TableSync.loadTableData(context, "sys_evt");
		return events != null ? events : new JSONArray();
	}

	// First row with this code; with a record, the rows of its kind (ORDRE for a Delivery) or
	// without EVT_TYPE come first
	private static JSONObject findEvent(String code, Object record) {
		JSONArray events = loadEvents(TruckAccessMobileApplication.getAppContext());
		JSONObject found = null;
		for (int i = 0; i < events.length(); i++) {
			JSONObject row = events.optJSONObject(i);
			// Rows that are not objects are skipped, and a null code matches nothing, so the
			// lookup returns null.
			if (row == null || code == null || !code.equals(row.optString("EVT_CODE"))) {
				continue;
			}
			String type = row.optString("EVT_TYPE", null);
			// A row wins at once when no record is given, when it has no EVT_TYPE, or when it is
			// ORDRE exactly if the record is a Delivery. For a step with rows A of type ORDRE then
			// A of another type, the first row is kept as fallback and the second is returned.
			// With only the ORDRE row, that row is returned.
			if (record == null || type == null || "ORDRE".equals(type) == (record instanceof Delivery)) {
				return row;
			}
			if (found == null) {
				found = row;
			}
		}
		return found;
	}

	/** The code itself when it is not in the catalogue. */
	public static String getEventLabel(String code) {
		JSONObject row = findEvent(code, null);
		return row != null ? row.optString("EVT_LIB", code) : code;
	}

	public static boolean getEventFlag(String code, String flag, boolean def) {
		JSONObject row = findEvent(code, null);
		JSONObject flags = row != null ? row.optJSONObject("EVT_FLAGS") : null;
		return flags != null ? flags.optBoolean(flag, def) : def;
	}

	public static TriState getEventClosure(String code) {
		JSONObject row = findEvent(code, null);
		String closure = row != null ? row.optString("EVT_CLOTURE") : "";
		// A missing row or a missing EVT_CLOTURE gives "" and so NO, as does any value other than
		// YES or ALL.
		return "YES".equals(closure) ? TriState.YES : "ALL".equals(closure) ? TriState.ALL : TriState.NO;
	}

	/** Scenario name of the event for this step or order, or null. */
	public static String getScenario(String code, Object stepOrDelivery) {
		JSONObject row = findEvent(code, stepOrDelivery);
		return row != null ? row.optString("EVT_SCENARIO", null) : null;
	}

	/** Code of the first event carrying this flag, or null. */
	public static String findEventWithFlag(String flag) {
		JSONArray events = loadEvents(TruckAccessMobileApplication.getAppContext());
		for (int i = 0; i < events.length(); i++) {
			JSONObject row = events.optJSONObject(i);
			JSONObject flags = row != null ? row.optJSONObject("EVT_FLAGS") : null;
			// Rows are checked in table order, so with two flagged events the earlier one is
			// returned.
			if (flags != null && flags.optBoolean(flag, false)) {
				return row.optString("EVT_CODE", null);
			}
		}
		return null;
	}
}

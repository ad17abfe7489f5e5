/*
 * Builds an anomaly report as JSON and sends it from a new thread on every call, so the caller
 * never waits on the network. One shared instance is created lazily under the class lock.
 */
package calnevio.truckaccess.service;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envoie au serveur les rapports d'anomalie (SEND_MOBILE_LOG). L'envoi se fait sur un thread à
 * part : les appelants (ouverture de la base) peuvent être sur le thread principal.
 */
public final class ServiceLogger {

	private static ServiceLogger instance;

	public static synchronized ServiceLogger getInstance() {
		if (instance == null) {
			instance = new ServiceLogger();
		}
		return instance;
	}

	/** Le rapport part en JSON : {"title": ..., "details": [...]}. */
	public void report(String title, String[] details) {
		final JSONObject data = new JSONObject();
		try {
			data.put("title", title);
			JSONArray lines = new JSONArray();
			for (String detail : details) {
				lines.put(detail);
			}
			data.put("details", lines);
		} catch (JSONException e) {
			// If a put fails, the report is still sent, holding only the fields added before the
			// failure.
			Log.e("SERVICE_LOGGER", "report : " + e.getMessage());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebServiceClient.sendMobileLog(data.toString());
			}
		}, "ServiceLogger").start();
	}
}

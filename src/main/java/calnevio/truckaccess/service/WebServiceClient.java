/*
 * Wraps every exchange between the app and its configured server: one private POST routine sends
 * form-encoded actions with client and user credentials and returns the raw text reply, and the
 * public methods build on it to log in, fetch orders, steps, tours and other data, and upload
 * local changes. Uploads are two-phase: addSendSession serialises unsent rows into a JSON string,
 * splits it into numbered packets stored locally under a session header, and syncPendingHeaders
 * later sends that header and its packets and moves the header from NO to PENDING to YES. Replies
 * are read by convention: "" means the request was skipped (data disabled, no network, no server
 * URL) and "ERROR" means it was attempted and failed. A reachability result and the HTTPS-or-HTTP
 * choice are kept between calls, in static fields and preferences.
 */
package calnevio.truckaccess.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Delivery;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.JsonUtils;
import calnevio.truckaccess.tools.PreferenceStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; most public methods read the stored client and user credentials from
 * PreferenceStore themselves, so callers pass only the values specific to one request.
 */
public final class WebServiceClient {

	/**
	 * Called by downloadBytesWithProgress with a fraction from 0 to 1 rather than a percentage, or
	 * with -1 once when the server gives no content length.
	 */
	public interface ProgressListener {
		void onProgress( float percentProgress );
	}

	/**
	 * Result of the last server probe in isNetworkAvailable; starting at true means callers within
	 * the first 2000 ms are never blocked by a failed probe that hasn't run.
	 */
	static private boolean serverReachable = true; // optimistic :)
	/**
	 * Time in ms of the last probe; starting at 0 makes the first isNetworkAvailable call always
	 * probe, since the elapsed time is far above 2000.
	 */
	static private long lastReachabilityCheck = 0;
	
    /**
     * Builds a trust manager that accepts any certificate chain and a hostname verifier that
     * accepts any host, and sets both as process-wide defaults for HttpsURLConnection; any failure
     * while building them is swallowed and the defaults stay unchanged.
     */
    static private void installTrustAllCertificates() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    
                    @Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    
                    @Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                } 
            };
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            // A null key manager means no client certificate is offered; the SecureRandom seeds
            // the TLS session.
            sc.init(null, trustAllCerts, new SecureRandom());
            // Applies to every HttpsURLConnection opened afterwards in the process, not only those
            // created by this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier allHostsValid = new HostnameVerifier() {
               @Override
			   public boolean verify(String hostnam, SSLSession session) {
            	   return true;
               }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid); // Add HostnameVerifier
        } catch (Exception e) {
        }
    }


    /**
     * Every request and download goes through here, so the timeout and streaming settings below
     * apply to all of them; setDoOutput(true) is what lets sendRequestLogged write a request body.
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
    	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true); 
        // A value of 0 asks for the default chunk length, so the body is streamed without knowing
        // its size beforehand.
        connection.setChunkedStreamingMode(0);
        // Only connecting is bounded; no read timeout is set, so a server that accepts the
        // connection but answers slowly keeps the caller waiting.
        connection.setConnectTimeout(500); // milliseconds
        // The Connection header is only added on API levels above 13, so each request closes its
        // socket instead of keeping it for reuse.
        if (Build.VERSION.SDK_INT > 13) {
    	    connection.setRequestProperty("Connection", "close");
        }
        return connection;
    }

    /**
     * Same as sendRequestLogged with stack traces printed on failure; every caller except
     * sendMobileLog goes through this.
     */
    private static String sendRequest(String action, String subAction, String[][] parameters, String rawData) {
        return sendRequestLogged(action, subAction, parameters, rawData, false);
    }

    /**
     * Returns "" when the request is skipped (data disabled, network unavailable, empty SRV_URL),
     * "ERROR" on a non-200 status or any exception, and otherwise the response body with line
     * breaks removed; silent only stops stack traces, the Log.e line is always written.
     */
    private static String sendRequestLogged(String action, String subAction, String[][] parameters, String rawData, boolean silent) {
        try {
            HttpURLConnection connection = null;
            String srv = PreferenceStore.getSetting(null, PreferenceStore.STRING, "SRV_URL");

            // serveur du reseau local : on accepte tous les certificats
            if (srv.contains("192.168")) {
                // Installed as a global default on each call whose URL matches, so it stays in
                // effect for every later HTTPS request to any host.
                installTrustAllCertificates();
            }
            // IDENT_USER is let through even when data is disabled, so a user can still log in;
            // every other action is blocked by the check below.
            boolean probablyIdentLogin = action != null && action.equals("IDENT_USER");

            // Returning "" instead of "ERROR" lets callers tell a deliberately skipped request
            // from a failed one.
            if (!AppConfig.getInstance().isDataEnabled() && !probablyIdentLogin) {
            	return "";
            }
            // May block the caller for up to about a second while the server is probed, unless a
            // result younger than 2000 ms is cached.
            if (!isNetworkAvailable()) {
            	return "";
            }
            try {
                if (srv==null || "".equals(srv)) {
                    return "";
                }
                OutputStreamWriter writer = null;
                if (srv.startsWith("https://")) {
                    // on tente en https (si active), sinon on envoie en http
                    boolean useHttps = PreferenceStore.getBooleanSetting(null, "USING_HTTPS", true);
                    if (useHttps) {
                        try {
                            connection = openConnection(srv);
                            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                        } catch (NoRouteToHostException noRouteToHostEx) {
                            // No route to the host makes HTTP pointless too, so it is rethrown to
                            // the outer IOException handler, which returns "ERROR" without trying
                            // HTTP.
                            throw noRouteToHostEx;
                        } catch (IOException ioEx) {
                            // on retente en http
                        }
                    }
                    // Reached when HTTPS is switched off in preferences or the HTTPS connection
                    // could not be opened just now.
                    if (!useHttps || writer == null) {
                        // on repasse en https toutes les 10 requetes envoyees en http
                        int ignoreCounter = Integer.parseInt(PreferenceStore.getSetting(null, PreferenceStore.INT, "IGNORE_HTTPS_COUNT")) + 1;
                        if (ignoreCounter >= 10) {
                            PreferenceStore.putSetting(null, PreferenceStore.BOOLEAN, "USING_HTTPS", String.valueOf(true));
                            ignoreCounter = 0;
                        }
                        // The counter is saved on every fallback, including ones where HTTPS was
                        // tried first and failed.
                        PreferenceStore.putSetting(null, PreferenceStore.INT, "IGNORE_HTTPS_COUNT", "" + ignoreCounter);
                        try {
                            // Same server and path; only the scheme changes.
                            connection = openConnection(srv.replace("https://", "http://"));
                            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                        } catch (NoRouteToHostException noRouteToHostEx) {
                            throw noRouteToHostEx;
                        } catch (IOException ioEx) {
                            // writer reste null, l'envoi ci-dessous echouera
                        }
                        // https a echoue mais http passe : on desactive https
                        if (useHttps && writer != null) {
                            // From now on requests go straight to HTTP until the counter above
                            // reaches 10 and turns HTTPS back on.
                            PreferenceStore.putSetting(null, PreferenceStore.BOOLEAN, "USING_HTTPS", String.valueOf(false));
                        }
                    }
                } else {
                    connection = openConnection(srv);
                    writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                }

                // The body is a form-style query string: action, optional subAction, each
                // parameter pair in order, then data.
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("action", action);
                if (subAction != null && !subAction.equals("")) {
                    builder.appendQueryParameter("subAction", subAction);
                }
                // Each inner array must have at least two entries, name then value; a shorter one
                // throws and the request returns "ERROR".
                for (int i = 0; i < parameters.length; i++) {
                    builder.appendQueryParameter(parameters[i][0], parameters[i][1]);
                }
                if (rawData!="") {
                    // rawData is percent-encoded here and then encoded again by getEncodedQuery,
                    // so the server receives it encoded twice; the data values given as ordinary
                    // parameters are encoded only once.
                    builder.appendQueryParameter("data", URLEncoder.encode(rawData, "UTF-8")); // Encode rawData
                }
                Uri uri = builder.build();
                // The encoded query has no leading '?', e.g. "action=GET_USER&idClient=...", which
                // is the form written as the POST body.
                String query = uri.getEncodedQuery();
                BufferedWriter bufferedWriter = new BufferedWriter(writer);
                bufferedWriter.write(query);
                bufferedWriter.flush();

                String responseData = "";

                // Reading the status code completes sending the request and waits for the server's
                // reply.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader rowReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String rowData = null;
                    // readLine strips line breaks, so a reply of "1\n2" comes back as "12";
                    // callers parse the joined text.
                    while ((rowData = rowReader.readLine()) != null) {
                        sb.append(rowData);
                    }
                    responseData = sb.toString();
                    rowReader.close();
                } else {
                    // Any status other than 200, including redirects, is reported as "ERROR" and
                    // the body is not read.
                    responseData = "ERROR";
                }
                return responseData;
            } catch (IOException e) {
                Log.e("WEBLINK", "postHttp IOException : " + e.getMessage());
                if ( !silent )
                	e.printStackTrace();
                // Both exception paths return the same "ERROR" value, so callers can't tell a
                // timeout from a malformed reply.
                return "ERROR";
            } catch (Exception e) {
                Log.e("WEBLINK", "postHttp Exception : " + e.getMessage());
                if ( !silent )
                	e.printStackTrace();
                return "ERROR";
            } finally {
                if (connection != null) {
                    // Runs after every return in the inner try, so no connection is left open
                    // whatever the outcome.
                    connection.disconnect();
                }
            }
        } catch(Throwable e) {
        	throw e;
        }
    }

    /**
     * Each array element is expected as {name: {field: value, ...}}; the inner object becomes a
     * field map keyed "name-unique", where unique is that record's baseKeyField value or a
     * zero-padded sequence number. The TreeMap returns records sorted by that string key.
     */
    public static SortedMap<String, HashMap<String, String>> parseRecordsByKey(JSONArray jArr, String baseKeyField) {
    	SortedMap<String, HashMap<String, String>> records = new TreeMap<String, HashMap<String, String>>();
        try {
            JSONObject jsonData = null;
            JSONObject jsonRawData = null;
            JSONArray recordFields = null;
            JSONArray rawRecords = jArr;
            String currentKey = null;
            HashMap<String, String> map = null;
            int k = 0;
            for (int i = 0; i < rawRecords.length(); i++) {
                jsonData = rawRecords.getJSONObject(i);
                // Only the first name that names() returns is used; any other top-level names in
                // the same element are ignored.
                currentKey = jsonData.names().getString(0);
                jsonRawData = jsonData.getJSONObject(currentKey);
                recordFields = jsonRawData.names();
                map = new HashMap<String, String>();
                for (int j = 0; j < recordFields.length(); j++) {
                    String job = recordFields.getString(j);
                    // ET_ETAT_FOR_MOBILE is dropped from every record, so it never appears in the
                    // returned maps.
                    if (!job.equals("ET_ETAT_FOR_MOBILE")) {
                        try {
                            // If getString throws, getInt is tried; if both throw, the field is
                            // left out of the map rather than failing the record.
                            map.put(job, jsonRawData.getString(job));
                        } catch(Exception e) {
                            try {
                                map.put(job, String.valueOf(jsonRawData.getInt(job)));
                            } catch(Exception e2) {
                            }
                        }
                    }
                }
                // k counts records from 1 and is used only for the padded fallback key.
                k++;
                String uniqueKeyField = "";
                try {
                    if (!"".equals(baseKeyField) && map.containsKey(baseKeyField)) {
                        uniqueKeyField = map.get(baseKeyField);
                    }
                } catch(Exception e) {
                }
                if ("".equals(uniqueKeyField)) {
                    // For k = 7 the string is "000000000000" plus "7", 13 characters, and the last
                    // 10 give "0000000007", so the key sorts numerically within the TreeMap up to
                    // ten digits.
                    uniqueKeyField = "000000000000" + String.valueOf(k);
                    uniqueKeyField = uniqueKeyField.substring(uniqueKeyField.length() - 10);
                    // Records that produce the same key overwrite each other, so with a non-empty
                    // baseKeyField two records sharing a value keep only the later one.
                    records.put(currentKey + "-" + uniqueKeyField, map);
                } else {
                    records.put(currentKey + "-" + uniqueKeyField, map);
                }
            }
        } catch(Exception e) {
        }
        // Any exception ends parsing, so the map holds the records read before the failure; with a
        // null array it is empty.
        return records;
    }

    /**
     * Returns null when the reply is not a JSON array, which covers "" (request skipped) and
     * "ERROR"; an empty base key gives every record a sequence-number key.
     */
    public static SortedMap<String, HashMap<String, String>> getUserRecords(String identLogin, String identPwd) {
        SortedMap<String, HashMap<String, String>> records = null;
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        try {
            JSONArray array = new JSONArray(sendRequest("GET_USER", null, new String[][]{ { "idClient", clientId }, { "pwdClient", clientPwd }, { "idUser", identLogin}, { "pwdUser",  identPwd }}, ""));
            records = parseRecordsByKey(array, "");
        } catch (JSONException e) {
        }
        return records;
    }

    /**
     * Same as getUserRecords but with the four credentials given by the caller instead of the
     * stored ones.
     */
    public static SortedMap<String, HashMap<String, String>> getUserRecordsByCredentials(String idClient, String pwdClient, String idUser, String pwdUser) {
        SortedMap<String, HashMap<String, String>> records = null;
        try {
            JSONArray array = new JSONArray(sendRequest("GET_USER", null, new String[][]{ { "idClient", idClient}, { "pwdClient", pwdClient}, { "idUser", idUser}, { "pwdUser", pwdUser}}, ""));
            records = parseRecordsByKey(array, "");
        } catch (JSONException e) {
        }
        return records;
    }

    /**
     * Returns the raw reply, "" when skipped or "ERROR" on failure; interpreting the value is up
     * to the caller.
     */
    public static String identifyClient(String identClientLogin, String identClientPwd) {
        String identifyStatus = "";
        try {
        	identifyStatus = WebServiceClient.sendRequest("IDENT_CLIENT", "", new String[][]{ { "idClient", identClientLogin}, { "pwdClient", identClientPwd}}, "");
        } catch (Exception e) {
        }
        return identifyStatus;
    }

    /**
     * Drives the upload of stored sessions of one type: each header not yet YES is sent if still
     * NO, its remaining packets are sent, and the server's completeness answer decides whether the
     * header becomes YES. Every exception is swallowed, so a failure on one header silently ends
     * the run for the remaining headers.
     */
    public static void syncPendingHeaders(String headerType, LocalDbManager localDbAdapter) {
        try {
            SortedMap<String, HashMap<String, String>> headerRecords = new TreeMap<String, HashMap<String, String>>();
            // Picks headers of this type whose session number is non-empty and whose state is NO
            // or PENDING (anything other than YES).
            headerRecords = localDbAdapter.queryTable(2,
                            "table_synchro_header",
                            "SYNC_HEAD_SESSION_NUMBER",
                            new String[][]{
                                    {"SYNC_HEAD_SESSION_NUMBER"},
                                    {"SYNC_HEAD_TYPE"},
                                    {"SYNC_HEAD_SESSION_NBPAQ"},
                                    {"SYNC_HEAD_SESSION_SIZE"},
                                    {"SYNC_HEAD_CHECKED"}
                            },
                            "SYNC_HEAD_CHECKED != 'YES' AND SYNC_HEAD_TYPE = '" + headerType + "' AND SYNC_HEAD_SESSION_NUMBER != ''");
            for (Map.Entry<String, HashMap<String, String>> entry : headerRecords.entrySet()) {
                HashMap<String, String> headerRecord = entry.getValue();
                String sessionNumber = headerRecord.get("SYNC_HEAD_SESSION_NUMBER");
                // Starts at 1 so a header already PENDING skips the header send and goes straight
                // to sending its packets.
                int sendHeaderStatus = 1;
                // Only headers still NO are sent; the server's integer reply is interpreted as the
                // log messages below state.
                if( "NO".equals( headerRecord.get( "SYNC_HEAD_CHECKED" ) ) ) {
                    sendHeaderStatus = sendHeader(headerRecord, localDbAdapter);
                    switch(sendHeaderStatus) {
                    case 0:
                        Log.v("WEBLINK", "Aucun traitement du serveur.");
                        break;
                    case 1:
                        Log.v("WEBLINK", "En-tête existe déja !");
                        // PENDING records that the server already knows the header, so later runs
                        // don't send it again.
                        markHeaderPending(sessionNumber, localDbAdapter);
                        break;
                    case 2:
                        Log.v("WEBLINK", "En-tête ajouté.");
                        markHeaderPending(sessionNumber, localDbAdapter);
                        break;
                    case 3:
                        Log.v("WEBLINK", "Erreur lors de l'ajout de l'en-tête !");
                        break;
                    }
                }
                // Packets are only sent once the server holds the header; codes 0, 3 and unparsed
                // replies leave the header NO for the next run.
                if (sendHeaderStatus == 1 || sendHeaderStatus == 2) {
                    // The value is the number of unchecked packets found when sendDetails started,
                    // not the number accepted; 0 means none were left to send.
                    int sendDetailsRetour = sendDetails(sessionNumber, localDbAdapter);
                    // -1 means no usable reply (skipped, "ERROR" or not a number), and the header
                    // is left as it is.
                    int isComplete = isHeaderComplete(sessionNumber);
                    if (isComplete != -1) {
                        switch(isComplete) {
                        case 4:
                            // 4 means complete on the server: the header is marked YES and is no
                            // longer selected by the query above.
                            markHeaderChecked(sessionNumber, localDbAdapter);
                            break;
                        case 5:
                            // With 5 and no packets left locally, the session can't be completed
                            // by resending, so repairSession marks all its local rows YES.
                            if (sendDetailsRetour == 0) {
                                Log.v("WEBLINK", "Header/detail non complet sur le serveur.");
                                repairSession(sessionNumber, localDbAdapter);
                            }
                            break;
                        default:
                            // Any other answer with nothing left to send also closes the header,
                            // and the start of the first packet is logged for tracing.
                            if (sendDetailsRetour == 0) {
                                Log.v("WEBLINK", "Header forcé à checked car retour = [" + isComplete + "] et tous les details ont été envoyés : " + sessionNumber);
                                markHeaderChecked(sessionNumber, localDbAdapter);
                                traceFirstDetail(sessionNumber, localDbAdapter);
                            } else {
                                Log.v("WEBLINK", "Header is complete : retour non traité : " + isComplete);
                            }
                            break;
                        }
                    }
                }
            }
            // Clears the map once all headers are handled; it is not reached when an exception
            // ends the loop early.
            headerRecords.clear();
        } catch (Exception e) {
        }
    }

    /**
     * False straight away when Android reports no active connected or connecting network;
     * otherwise a TCP connect to the server host on port 80 decides, and that result is cached for
     * 2000 ms.
     */
    public static boolean isNetworkAvailable() {
    	
    	// on ne check pas si on n'a pas de reseau
    	Context ctx = TruckAccessMobileApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // This early return doesn't touch the cache, so the probe runs again as soon as a network
        // appears.
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) 
        	return false;
    	
    	// on ne reteste que si le temps depasse
    	if ( serverReachable ) {
    		// Both a positive and a negative result are reused for 2000 ms; e.g. a probe that
    		// failed at t = 0 makes calls at t = 1500 return false without probing.
    		if ( System.currentTimeMillis() - lastReachabilityCheck < 2000 )
    			return true;
    	} else {
    		if ( System.currentTimeMillis() - lastReachabilityCheck < 2000 )
    			return false;
    	}
    	
        // An array so the Runnable can write its result to a final local variable.
        final boolean [] reachable = new boolean[] { false };
        
        // le test de connexion au serveur se fait dans un autre thread
        Runnable r = new Runnable() {
            @Override
			public void run() {
            	// The settings are read on the probe thread, with the application context, each
            	// time a probe runs.
            	String srv = PreferenceStore.getSetting(ctx, PreferenceStore.STRING, "SRV_URL");
            	String host;
            	try {
					// Only the host name is taken; the port and scheme in SRV_URL are ignored, and
					// the probe always uses port 80.
					host = (new URL(srv)).getHost();
	            	String ip = InetAddress.getByName(host).getHostAddress();
                    Socket socket = new Socket();
                    // The 1000 ms limit covers the connect only; the name lookup just above has no
                    // limit of its own.
                    socket.connect(new InetSocketAddress(ip, 80), 1000);
                    socket.close();
                    reachable[0] = true;
				} catch (Exception e) {
				}
            }
        };

        // The socket work runs on a separate thread, so calling this from the UI thread does not
        // raise NetworkOnMainThreadException; join still makes the caller wait for the result.
        Thread t = new Thread(r);
        t.start();
        try {
        	// If the wait is interrupted, reachable[0] may still be false, and that false is
        	// cached as if the server were down.
        	t.join();
        } catch (InterruptedException inter) {
        }
        
        // Written after the join, so the cache is only updated once the probe thread has finished.
        serverReachable = reachable[0];
        lastReachabilityCheck = System.currentTimeMillis();
        return serverReachable;
    }

    /**
     * Posts the header fields of one stored session and returns the server's integer answer, or 0
     * when the reply was skipped or not a number.
     */
    public static int sendHeader(HashMap<String, String> headerRecord, LocalDbManager localDbAdapter) {
        Log.v("WEBLINK", "Envoi en-tête session [" + headerRecord.get("SYNC_HEAD_TYPE") 
                                                   + "] n°" + headerRecord.get("SYNC_HEAD_SESSION_NUMBER") + " ..." );
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
        String sendResult = WebServiceClient.sendRequest(
                                    "MAJ_FROM_MOBILE",
                                    "HEADER",
                                    new String[][] {
                                        { "idClient", clientId },
                                        { "pwdClient", clientPwd },
                                        { "idUser", identLogin },
                                        { "pwdUser", identPwd },
                                        { "idSession", headerRecord.get("SYNC_HEAD_SESSION_NUMBER")},
                                        { "sessionType", headerRecord.get("SYNC_HEAD_TYPE")},
                                        { "nbPaq", headerRecord.get("SYNC_HEAD_SESSION_NBPAQ")},
                                        { "tailleTotale", headerRecord.get("SYNC_HEAD_SESSION_SIZE")}
                                    },
                                    "");
        int sendHeaderRetour = 0;
        // A skipped request ("") keeps 0, which syncPendingHeaders treats as no action by the
        // server.
        if (sendResult != "") {
            try {
                // "ERROR" and any non-numeric reply fail to parse and also give 0.
                sendHeaderRetour = Integer.valueOf(sendResult);
            } catch(Exception e) {
            }
        }
        return sendHeaderRetour;
    }

    /**
     * Asks the server whether a session is complete; returns its integer answer, or -1 when the
     * request was skipped or the reply was not a number.
     */
    public static int isHeaderComplete(String sessionNumber) {
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
                
        String isHeaderResult = WebServiceClient.sendRequest(
                                    "MAJ_FROM_MOBILE",
                                    "IS_HEADER_COMPLETE",
                                    new String[][] {
                                        { "idClient", clientId },
                                        { "pwdClient", clientPwd },
                                        { "idUser", identLogin },
                                        { "pwdUser", identPwd },
                                        { "idSession", sessionNumber}
                                    },
                                    "");
        // -1 stays when the reply was "" or could not be parsed, e.g. "ERROR".
        int retour = -1;
        try {
            if (isHeaderResult != "") {
                retour = Integer.valueOf(isHeaderResult);
            }
        } catch(Exception e) {
        }
        // 4 is the normal complete answer; every other result is logged with the raw reply for
        // diagnosis.
        if (retour != 4) {
            Log.v("IS_HEADER_COMPLETE", "Valeur retour : \"" + isHeaderResult + "\"  -> " + retour);
        }
        return retour;
    }

    /**
     * Marks a session's stored packets and its header as YES without sending anything, so it stops
     * being retried; only called by syncPendingHeaders when the server reports 5 and no packets
     * are left to send.
     */
    public static void repairSession(String numSession, LocalDbManager localDbAdapter) {
        SortedMap<String, HashMap<String,String>> headers = localDbAdapter.queryTable(2,
                        "table_synchro_header",
                        "SYNC_HEAD_SESSION_NUMBER",
                        new String[][]{
                                {"SYNC_HEAD_SESSION_NUMBER"},
                                {"SYNC_HEAD_TYPE"},
                                {"SYNC_HEAD_SESSION_NBPAQ"},
                                {"SYNC_HEAD_SESSION_SIZE"},
                                {"SYNC_HEAD_CHECKED"}
                        },
                        "SYNC_HEAD_SESSION_NUMBER = '"+numSession + "' ");

        HashMap<String,String> header = null;
        // Session numbers should be unique; if several rows match, only the one with the smallest
        // key is used.
        if (headers.size() > 0) {
            header = headers.get(headers.firstKey());
        }
        if (header == null) {
            Log.v("SYNC", "Erreur de requetage du header");
            return;
        }
        // All packets of the session are loaded, checked or not, so the log below shows the full
        // count against NBPAQ.
        SortedMap<String, HashMap<String,String>> details = localDbAdapter.queryTable(2,
                        "table_synchro_detail",
                        "ID",
                        new String[][]{
                                {"ID"},
                                {"SYNC_DET_SESSION_NUMBER"},
                                {"SYNC_DET_NUM_PAQ"},
                                {"SYNC_DET_DATA"},
                                {"SYNC_DET_CHECKED"}
                        },
                        "SYNC_DET_SESSION_NUMBER = '"+numSession+"' ORDER BY SYNC_DET_NUM_PAQ");
        int k = 0;
        int detailsSize = details.size();
        Log.v("SYNC", "Réparation de header/detail ( NB_PACK : " + header.get("SYNC_HEAD_SESSION_NBPAQ")
                + " - En base " + detailsSize + " paquets) Header checked : "+header.get("SYNC_HEAD_CHECKED"));
        for (Map.Entry<String, HashMap<String, String>> entry : details.entrySet()) {
            k++;
            HashMap<String, String> detail = entry.getValue();
            String isDetailChecked = detail.get("SYNC_DET_CHECKED");
            Log.v("SYNC", "Detail : "+k+" / "+detailsSize+ " - Checked : "+isDetailChecked);
            // Marks only packets not already YES; nothing is checked against the server.
            if (!"YES".equals(isDetailChecked)) {
                markDetailChecked(detail.get("ID"), localDbAdapter);
            }
        }
        // The header is marked YES even when the session has no stored packets.
        markHeaderChecked(numSession, localDbAdapter);
        Log.v("SYNC", "Header et details passés à checked.");
        details.clear();
    }

    /**
     * YES is the final state: the header is no longer picked up by syncPendingHeaders.
     */
    public static void markHeaderChecked(String sessionNumber, LocalDbManager localDbAdapter) {
        localDbAdapter.updateRows(2,
                            "table_synchro_header",
                            new String[]{"SYNC_HEAD_CHECKED"},
                            new String[]{"YES"},
                            "SYNC_HEAD_SESSION_NUMBER = ?",
                            new String[]{sessionNumber});
    }

    /**
     * PENDING means the header is on the server but its completion is not yet confirmed.
     */
    public static void markHeaderPending(String sessionNumber, LocalDbManager localDbAdapter) {
        localDbAdapter.updateRows(2,
                "table_synchro_header",
                new String[]{"SYNC_HEAD_CHECKED"},
                new String[]{"PENDING"},
                "SYNC_HEAD_SESSION_NUMBER = ?",
                new String[]{sessionNumber});
    }

    /**
     * Logs the lowest-numbered packet of a session for tracing when a header is closed without the
     * server's complete answer.
     */
    private static void traceFirstDetail(String sessionNumber, LocalDbManager localDbAdapter) {
        SortedMap<String, HashMap<String,String>> details = localDbAdapter.queryTable(2,
                        "table_synchro_detail",
                        "ID",
                        new String[][]{
                                {"ID"},
                                {"SYNC_DET_SESSION_NUMBER"},
                                {"SYNC_DET_NUM_PAQ"},
                                {"SYNC_DET_DATA"}
                        },
                        "SYNC_DET_SESSION_NUMBER = '"+sessionNumber+"' ORDER BY SYNC_DET_NUM_PAQ limit 1");
        for (Map.Entry<String, HashMap<String, String>> entry : details.entrySet()) {
            HashMap<String, String> detail = entry.getValue();
            String firstDetailValue = detail.get("SYNC_DET_DATA");
            if (firstDetailValue != null) {
                // Caps the log line; a 5000-character packet is logged as its first 1000
                // characters followed by "...".
                if (firstDetailValue.length() > 1000) {
                    firstDetailValue = firstDetailValue.substring(0, 1000) + "...";
                }
                Log.v("WEBLINK", "Trace 1er detail ["+sessionNumber+"] : "+firstDetailValue);
            }
        }
    }

    /**
     * Posts each unchecked packet of a session in packet order with a CRC32 of its text, and marks
     * packets YES when the server says they are stored or already present. Returns how many
     * packets were pending at the start, whatever their outcome.
     */
    public static int sendDetails(String sessionNumber, LocalDbManager localDbAdapter) {
        SortedMap<String, HashMap<String,String>> details = new TreeMap<String, HashMap<String,String>>();
        details = localDbAdapter.queryTable(2,
                        "table_synchro_detail",
                        "ID",
                        new String[][]{
                                {"ID"},
                                {"SYNC_DET_SESSION_NUMBER"},
                                {"SYNC_DET_NUM_PAQ"},
                                {"SYNC_DET_DATA"}
                        },
                        "SYNC_DET_SESSION_NUMBER = '"+sessionNumber+"' "
                        + "AND SYNC_DET_CHECKED = 'NO' ORDER BY SYNC_DET_NUM_PAQ");
        // This count is the return value; syncPendingHeaders only treats 0 as nothing left to
        // send.
        int detailsSize = details.size();
        CRC32 crc32 = new CRC32(); 
        if (detailsSize == 0) {
            Log.v("WEBLINK", "Plus aucun détail deisponible pour ce header ...");
            detailsSize = 0;
        } else {
            Log.v("WEBLINK", "Envoi détails paquet(s) ("+detailsSize+" paquets)...");
            int k = 0;
            int nonTraites = 0;
            int dejaTraites = 0;
            int smthWasSentOk = 0;
            int erreursNapa = 0;
            int nbErreurReseau = 0;
            Log.v("WEBLINK", "...");
            for (Map.Entry<String, HashMap<String, String>> entry : details.entrySet()) {
                k++;
                // Reset for each packet so the checksum covers that packet alone.
                crc32.reset();
                HashMap<String, String> hashMap = entry.getValue();
                // Credentials are read again for every packet, so a change while the loop runs
                // applies to the following packets.
                String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
                String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
                String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
                String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");

                String detailData = hashMap.get("SYNC_DET_DATA");
                // getBytes uses the platform default charset, which is UTF-8 on Android, so the
                // server must compute the checksum over the same encoding.
                crc32.update(detailData.getBytes());
                String retour = "";
                // getValue gives the unsigned 32-bit checksum as a long, sent in decimal, from 0
                // to 4294967295.
                String crc = ""+crc32.getValue();
                // The packet text goes in the data field, which sendRequestLogged encodes twice.
                retour = WebServiceClient.sendRequest("MAJ_FROM_MOBILE",
                                                    "DETAIL",
                                                    new String[][] {
                                                        { "idClient", clientId },
                                                        { "pwdClient", clientPwd },
                                                        { "idUser", identLogin },
                                                        { "pwdUser", identPwd },
                                                        { "idSession", hashMap.get("SYNC_DET_SESSION_NUMBER")},
                                                        { "numPaq", hashMap.get("SYNC_DET_NUM_PAQ")},
                                                        { "crc", crc}
                                                    },
                                                    detailData);
                // 0 is kept for "" and for replies that are not numbers, such as "ERROR".
                int sendDetailRequest = 0;
                if (retour != "") {
                    try {
                        sendDetailRequest = Integer.valueOf(retour);
                    } catch(Exception e) {
                    }
                }
                // Outcomes are counted only for the progress log; the method's return value
                // doesn't depend on them.
                switch(sendDetailRequest) {
                case 0:
                    nonTraites++;
                    break;
                case 1:
                    // Replies 1 and 2 both mark the packet YES so it is not sent again.
                    markDetailChecked(hashMap.get("ID"), localDbAdapter);
                    dejaTraites++;
                    break;
                case 2:
                    markDetailChecked(hashMap.get("ID"), localDbAdapter);
                    smthWasSentOk++;
                    break;
                case 3:
                    // A packet rejected with 3 stays NO and is sent again on the next run; its
                    // columns are logged.
                    erreursNapa++;
                    logDetailInsertError(hashMap, localDbAdapter);
                    break;
                default:
                    // Any other number is counted as a network error and the packet stays NO.
                    nbErreurReseau++;
                    break;
                }
                Log.v("WEBLINK", "Envoi détails : " + k + " / " + detailsSize + " (numPaq : " + hashMap.get("SYNC_DET_NUM_PAQ") + ") "
                                 + "(Non traité(s) : " + nonTraites 
                                 + " Dejà\u00a0 traité(s) : " + dejaTraites 
                                 + " Transmis : "+smthWasSentOk
                                 + " En erreur : " + erreursNapa 
                                 + "  Erreur reseau : " + nbErreurReseau + ") "
                                 + "(Taille : "+detailData.length()+" crc32:" + crc + ")");
                
                // courte pause entre deux envois de details
                try {
            		// Waits 10 ms before the next packet, so each packet adds at least that much
            		// to the run.
            		Thread.sleep(10);
            	} catch ( InterruptedException e ) {
            		e.printStackTrace();
            	}
            }
        }
        details.clear();
        // For example, with 3 pending packets this returns 3 even if all of them failed.
        return detailsSize;
    }

    /**
     * Logs every column of the rejected packet, including the full packet text in SYNC_DET_DATA.
     */
    private static void logDetailInsertError(HashMap<String,String> hashMap,LocalDbManager localDbAdapter) {
        Log.e("WEB_INSERTION_ERROR", "Impossible d'insérer le détail");
        try	{
            for(Map.Entry<String, String> entry : hashMap.entrySet()) {
                Log.v("DETAIL", "Key = "+entry.getKey()+", Value = "+entry.getValue());
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Marks one packet by its ID; it is then excluded from sendDetails' query.
     */
    public static void markDetailChecked(String id, LocalDbManager localDbAdapter) {
        localDbAdapter.updateRows(2,
                "table_synchro_detail",
                new String[]{"SYNC_DET_CHECKED"},
                new String[]{"YES"},
                "ID = ?",
                new String[]{id});
    }

    /**
     * Sends IDENT_USER with the stored client credentials and the given user; this action is
     * allowed through even when data is disabled.
     */
    public static String identifyUser(String userName, String pwd) {
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identifyStatus = "";
        try {
        	identifyStatus = WebServiceClient.sendRequest("IDENT_USER", "", new String[][]{ { "idClient", clientId }, { "pwdClient", clientPwd }, { "idUser", userName }, { "pwdUser", pwd}}, "");
        } catch (Exception e) {
        }
        return identifyStatus;
    }

    /**
     * Same as identifyUser but with client credentials supplied by the caller instead of the
     * stored ones.
     */
    public static String identifyUserWithCredentials(String clientId, String clientPwd, String userName, String pwd) {
        String identifyStatus = "";
        try {
        	identifyStatus = WebServiceClient.sendRequest("IDENT_USER", "", new String[][]{ { "idClient", clientId }, { "pwdClient", clientPwd }, { "idUser", userName }, { "pwdUser", pwd}}, "");
        } catch (Exception e) {
        }
        return identifyStatus;
    }

    /**
     * Turns the unsent rows of one table into a JSON array string and stores it as a chunked
     * upload session; for table_photo each row becomes its own session with the image attached as
     * Base64. Always returns "", so callers can't see whether storing succeeded.
     */
    public static String addSendSession(String tableName, LocalDbManager localDbAdapter) {
        SortedMap<String, HashMap<String, String>> data = new TreeMap<String, HashMap<String, String>>();
        // The keys of this map are used later as ID values when the rows are marked as sent.
        data = localDbAdapter.getUnsentRecords(tableName);
        // Remembers photo paths already read in this call, so a file referenced by several rows is
        // attached only to the first one.
        HashMap<String, String> sentPhotos = new HashMap<String, String>();
        try {
            JSONArray array1 = new JSONArray();
            for (Map.Entry<String, HashMap<String, String>> entry : data.entrySet()) {
                try {
                    HashMap<String, String> unEnreg = entry.getValue();
                    JSONObject obj = new JSONObject();
                    String photoPath = "";
                    for (String field : unEnreg.keySet()) {
                        try {
                        	obj.put(field, unEnreg.get(field));
                        	// For photo rows, PH_CHEMIN holds the file path read below.
                        	if("PH_CHEMIN".equals(field)) {
                        		photoPath = unEnreg.get(field);
                        	}
                        } catch(Exception e) {
                            Log.e("WEBLINK", "addSendSession field : unEnreg.keySet() Exception : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // A row whose file is missing or was already attached is still sent, just
                    // without PH_BYTE.
                    if("table_photo".equals(tableName) && !sentPhotos.containsKey(photoPath)) {
                    	File file = new File(photoPath);
                    	if(file.exists()) {
                    		// The file length is cast to int, so the whole file is held in memory
                    		// at once.
                    		byte[] content = new byte[(int) file.length()];
                        	FileInputStream f;
                        	BufferedInputStream bfis;                    	
    						try {							
    							f = new FileInputStream(file);
    							bfis = new BufferedInputStream(f);
    			                bfis.read(content,0,content.length);
    			                bfis.close();
    			                // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP
    			                // leaves out line breaks, so the value is a single line.
    			                String bytes = Base64.encodeToString(content, Base64.URL_SAFE | Base64.NO_WRAP);
    			                obj.put("PH_BYTE", bytes);
    			                sentPhotos.put(photoPath, "sent");
    						} catch (FileNotFoundException fnfe) {
    							 Log.e("WEBLINK", "addSendSession FileNotFoundException : " + fnfe.getMessage());
    		                     fnfe.printStackTrace();
    						} catch (IOException ioe) {
    							Log.e("WEBLINK", "addSendSession IOException : " + ioe.getMessage());
    		                    ioe.printStackTrace();
    						}
                    	}
                    }
                    // The row object is added even when reading the photo failed.
                    array1.put(obj);
                } catch(Exception e) {
                    Log.e("WEBLINK", "addSendSession for each unLot Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Each photo row is wrapped in its own one-element array and stored as a separate
            // session, which keeps large images apart.
            if(tableName.equals("table_photo")) {
        		for(int i=0; i < array1.length(); i++) {
        			JSONObject unObj = array1.getJSONObject(i);
                    JSONArray array2 = new JSONArray();
                    array2.put(unObj);
                    // The whole data map is passed on every call, so each call marks all the
                    // table's fetched rows as sent, not only the row in this session.
                    storeSessionChunks(localDbAdapter, tableName, data, array2.toString());
        		}
        	} else {
        		// Every other table goes into one session; with no unsent rows the string is "[]".
        		storeSessionChunks(localDbAdapter, tableName, data, array1.toString());
    		}
        } catch(Exception e) {
            Log.e("WEBLINK", "addSendSession global Exception : " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Splits the JSON string into packets of TAILLE_PAQUET characters (50000 by default), records
	 * a session header with the packet count and total length, stores each packet, then marks the
	 * source rows of the known tables as sent. If the header can't be created, nothing is stored
	 * or marked.
	 */
	private static void storeSessionChunks(LocalDbManager localDbAdapter, String tableName, SortedMap<String, HashMap<String, String>> data, String unLot) {
		String numSession;
		int taillePaquet;
	    try {
	        // The size is stored as a string setting; a missing or non-numeric value falls back to
	        // 50000 in the catch below.
	        taillePaquet = Integer.valueOf(PreferenceStore.getSetting(null, PreferenceStore.STRING, "TAILLE_PAQUET"));
	        // Zero or a negative value would never advance the split loop, so it is replaced by
	        // the default.
	        if (taillePaquet <= 0){
	        	taillePaquet = 50*1000;
	        }
	    } catch(Exception e) {
	        Log.e("WEBLINK", "addSendSession exception taillPaquet : "+e.getMessage());
	        taillePaquet = 50*1000;
	    }
	    int maxIndex = 0;
	    int nbPacks = 0;
	    // Computes ceil(length / size): for 120000 characters and size 50000 the loop ends at
	    // 150000 with 3 packs; an empty string gives 0.
	    while (maxIndex < unLot.length()) {
	        maxIndex += taillePaquet;
	        nbPacks++;
	    }
	    if ((unLot.length() - maxIndex) > 0) {
	        nbPacks++;
	    }
	    // The returned session number is "" when the header could not be created; the packets
	    // below are stored under this number.
	    numSession = localDbAdapter.addSessionHeader("MOBILE", tableName, nbPacks, unLot.length());
	    // Only logs the rows in this case; the checks below decide whether anything is stored.
	    if((unLot.equals("") || "".equals(numSession)) && data != null && data.size() > 0) {
	        Log.e("WEBLINK", "addSendSession data.size > 0 mais JSON vide ou numSession vide");
	        for (Map.Entry<String, HashMap<String, String>> entryTmp : data.entrySet()) {
	        	HashMap<String,String> tmp = entryTmp.getValue();
	            for(String field : tmp.keySet()) {
	                try {
	                    Log.e("WEBLINK", "addSendSession data.size > 0 mais JSON vide ou numSession vide field = valeur : " + field + " = "+tmp.get(field));
	                } catch(Exception e) {
	                	e.printStackTrace();
	                } 
	            } 
	        } 
	    } 
	    // Without a session number, no packets are stored and no rows are marked, so the same rows
	    // are picked up again next time.
	    if (!"".equals(numSession)) {
	        int k = 0;
	        int index = 0;
	        while(index < unLot.length()) {
	            k++;
	            // With 120000 characters and size 50000 the packets are 0 to 50000, 50000 to
	            // 100000 and 100000 to 120000, numbered 1, 2 and 3.
	            int upBound = index + taillePaquet;
	            String chunk;
	            if (upBound > unLot.length()) {
	                chunk = "" + unLot.substring(index);
	            } else {
	                chunk = "" + unLot.substring(index, upBound);
	            }
	            index = upBound;
	            // Packet numbers start at 1 and follow text order; sendDetails sends them in this
	            // order.
	            localDbAdapter.addSessionDetail(numSession, k, chunk);
	        } 
	        // Rows are marked as sent as soon as they are stored locally, before any upload; from
	        // then on delivery depends on the session tables.
	        for (Map.Entry<String, HashMap<String, String>> entry : data.entrySet()) {
	            String key = entry.getKey();
	            // Each known table has its own flag column; rows of any other table are never
	            // marked and will be fetched again.
	            if ("table_evt".equals(tableName)) {
	                localDbAdapter.updateRows(2,
	                                        tableName,
	                                        new String[]{"EVT_ETAT_FOR_WEB_CHECKED" },
	                                        new String[]{"YES"},
	                                        "ID = ?",
	                                        new String[]{key});
	            } else if ("table_cb".equals(tableName)) {
	                localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"CB_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            } else if ("table_photo".equals(tableName)) {
	                localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"PH_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            } else if ("table_etapes".equals(tableName)) {
	            	localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"ET_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            } else if ("table_marchandises".equals(tableName)) {
	            	localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"MARCH_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            } else if ("table_positions".equals(tableName)) {
	            	localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"POS_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            } else if ("table_messages".equals(tableName)) {
	            	localDbAdapter.updateRows(2,
	                        tableName,
	                        new String[]{"MES_ETAT_FOR_WEB_CHECKED" },
	                        new String[]{"YES"},
	                        "ID = ?",
	                        new String[]{key});
	            }
	        } 
	    } else {
	        // Nothing was stored in this case; the log is the only trace of the failure.
	        Log.e("WEBLINK", "addSendSession numSession vide");
	    }
	}

    /**
     * Returns the raw reply for a reference: "" when skipped, "ERROR" on failure, otherwise JSON
     * text.
     */
    public static String fetchStepsJson(String waybillRef) {
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String response = "";
        try {
        	response = sendRequest("GET_ETAPES_FROM_REF", "", new String[][]{ { "idClient", clientId }, { "pwdClient", clientPwd }, { "ref", waybillRef}}, "");
        } catch (Exception e) {
        }
        return response;
    }

    /** This is wrapper around {@link #fetchStepsJson(String)} that gives the caller access to results in a working memory representation. */
    public static ArrayList<Etape> getSteps(String waybillRef) {
    	// Returns null on "ERROR" and also on "" or malformed JSON, since those fail to parse
    	// below.
    	String response = WebServiceClient.fetchStepsJson(waybillRef);
    	// null rather than an empty result when the request failed
    	if (response.equals("ERROR"))
    		return null;
    	// Steps keep the order of the "etapes" array.
    	ArrayList<Etape> result = new ArrayList<Etape>();
    	try {
    		JSONObject jobj = new JSONObject(response);
    		JSONArray etapesJson = jobj.getJSONArray("etapes");
    		
    		for (int i=0, n=etapesJson.length(); i<n; i++) {
    			JSONObject etapeJson = etapesJson.getJSONObject(i);
    			
    			// "champs" holds the step's main fields and "champsLibres" its free fields; a step
    			// without either throws and the whole result becomes null.
    			JSONObject fieldsJson = etapeJson.getJSONObject("champs");
    			JSONObject usersJson = etapeJson.getJSONObject("champsLibres");
    			
    			HashMap<String,String> fields = JsonUtils.toStringMap(fieldsJson);
    			Etape step = new Etape(fields);

    			// Free fields are stored as secondary values beside the main fields.
    			Iterator<String> it = usersJson.keys();
    			while (it.hasNext()) {
    				String key = it.next();
    				String value = usersJson.getString(key);
    				step.putSecondaryValue(key, value);
    			}
    			
    			// Steps fetched from the server are marked read-only.
    			step.setReadOnly(true);
    			result.add(step);
    		}
    		
    		// Goods are linked after every step is built, so a goods entry can refer to any step
    		// in the reply.
    		JSONArray marchsJson = jobj.getJSONArray("marchandises");
    		for (int i=0, n=marchsJson.length(); i<n; i++) {
    			JSONObject marchJson = marchsJson.getJSONObject(i);
    			HashMap <String,String> attribut = JsonUtils.toStringMap(marchJson);
                Merchandise merchandise = new Merchandise(attribut);
                String stepRef = attribut.get("MARCH_ET_ID_COMMANDE");
    			for (Etape step: result) {
    				// Linked by order id: a goods entry is added to every step with the same
    				// ET_ID_COMMANDE, possibly several or none.
    				if (stepRef.equals(step.resolve("ET_ID_COMMANDE")))
    					step.massifMarchandises.add(merchandise);
    			}
    		}
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		// Any JSON error throws away the steps parsed so far and returns null.
    		result = null;
    	}
    	return result;
    }
    
    /** Takes configuration mode as parameter. */
    public static String fetchOrdersJson(String mode) {
        // Sends the given mode with the stored credentials and returns the raw reply, "" or
        // "ERROR" as for every request.
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
        String response = "";
        try {
            response = WebServiceClient.sendRequest(
                    "GET_COMMANDES_FROM_BANETTE", "", new String[][] { 
                            { "idClient", clientId }, 
                            { "pwdClient", clientPwd },
                            {"idUser", identLogin},
                            {"pwdUser", identPwd},
                            {"mode",mode}
                    }, 
                    "");
        } catch(Exception e) {
        }
        return response;
    }

    /** Takes configuration mode as parameter. */
    public static List<Delivery> getOrders(String mode) {
    	// Same conventions as getSteps: null for "ERROR", "" or malformed JSON, otherwise one
    	// Delivery per element of "commandes".
    	String response = WebServiceClient.fetchOrdersJson( mode );
        // null rather than an empty result when the request failed
        if (response.equals("ERROR"))
    		return null;
    	List<Delivery> result = new ArrayList<Delivery>();
    	try {
    		// Throws JSONException for "", so a skipped request also gives null.
    		JSONObject jobj = new JSONObject(response); 
            JSONArray commandesJson = jobj.getJSONArray("commandes"); 

            for(int i = 0; i < commandesJson.length(); i++)
            {
                JSONObject commandeJson = commandesJson.getJSONObject(i);
                
                HashMap <String,String> attribut = JsonUtils.toStringMap(commandeJson);
                
                // Every field of the order object is turned into a string entry of the map given
                // to Delivery.
                Delivery entry = new Delivery(attribut);

                result.add(entry);
            }
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    		// A single malformed order makes the whole list null.
    		result = null;
    	}
    	return result;
    }

    /** Takes etape ref as parameter. */
    public static String fetchPlanningJson(String ref)
    {
        // Sends the reference with the stored credentials and returns the raw reply, "" when
        // skipped or "ERROR" on failure.
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
        String response = "";
        try
        {
            response = WebServiceClient.sendRequest("PLANIF_ETAPE_FROM_REF", "", 
                                                    new String[][] { 
                                                        { "idClient", clientId }, 
                                                        { "pwdClient", clientPwd },
                                                        { "idUser", identLogin },
                                                        { "pwdUser", identPwd },
                                                        { "ref", ref }
                                                    },
                                                    "");
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Passes requestUrl as an ordinary parameter named data, so it is encoded once, unlike rawData
     * in sendRequestLogged.
     */
    public static String fetchBatchUpdate(String requestUrl)
    {
        String clientId = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_PWD");
        // The configured language is sent, "fr" when none is set.
        String lang = AppConfig.getInstance().getStringOrDefault("lang", "fr");
        
        String response = "";
        try {
            // rawData is "", so the data parameter in the array is the only data field sent.
            response = WebServiceClient.sendRequest("GET_BATCH_UPDATE", "", 
                                                    new String[][] {
                                                        { "idClient", clientId }, 
                                                        { "pwdClient", clientPwd },
                                                        { "idUser", identLogin },
                                                        { "pwdUser", identPwd },
                                                        { "lang", lang },
                                                        { "data", requestUrl }
                                                    },
                                                    "");
        } catch (Exception e) {
        }
        return response;
    }
    
    /** Sends a log to the server. When no client id is set, the phone number and IMEI
      * are sent to identify the device.
      * */
    @SuppressLint("HardwareIds")
    public static String sendMobileLog(String data)
    {
    	// Uses the silent form of the request, so a failed log upload writes a Log.e line but no
    	// stack trace.
    	Context context = TruckAccessMobileApplication.getAppContext();
        String clientId = PreferenceStore.getSetting(context, PreferenceStore.STRING, "CLIENT_ID");
        String clientPwd = PreferenceStore.getSetting(context, PreferenceStore.STRING, "CLIENT_PWD");
        String identLogin = PreferenceStore.getSetting(context, PreferenceStore.STRING, "USER_ID");
        String identPwd = PreferenceStore.getSetting(context, PreferenceStore.STRING, "USER_PWD");

        String myPhoneNumber = "";
        String myIMEI = "";
        // Phone number and device id are read only when no client id is stored; otherwise both are
        // sent as "".
        if ((clientId==null) || clientId.isEmpty())
        {
            TelephonyManager tMgr = (TelephonyManager) TruckAccessMobileApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE both values stay "".
            if (ActivityCompat.checkSelfPermission(TruckAccessMobileApplication.getAppContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                myPhoneNumber = tMgr.getLine1Number();
                myIMEI = tMgr.getDeviceId();
            }
        }
        
        String response = "";
        try {
            // Runs through the same data-enabled and network checks as every other action, so a
            // log sent offline returns "" and is not kept.
            response = WebServiceClient.sendRequestLogged("SEND_MOBILE_LOG", "", 
                                                    new String[][] {
                                                        { "idClient", clientId }, 
                                                        { "pwdClient", clientPwd },
                                                        { "idUser", identLogin },
                                                        { "pwdUser", identPwd },
                                                        { "phoneNumber", myPhoneNumber },
                                                        { "imei", myIMEI },
                                                        { "data", data }
                                                    },
                                                    "",
                                                    /*silent=*/true);
        } catch( Exception e ) {
        }
        return response;
    }
    /**
     * Same as fetchTours without a driver code.
     */
    public static JSONObject getTours(String str) {
        return WebServiceClient.fetchTours(str, (String)null);
    }

    /**
     * Get the tours of the day, optionally for one driver code
     *
     * @return JSON object
     */
    public static JSONObject fetchTours(String str, String code) {
        // Returns the reply parsed as a JSON object, or null when it can't be parsed, which
        // includes "" and "ERROR".
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            // The chauffeurCode parameter is sent only when a code is given; with null the request
            // carries only the mode.
            response= code!=null
                      ?WebServiceClient.sendRequest("GET_TOURNEES_JOUR","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"mode",str},{"chauffeurCode",code}},"")
                      :WebServiceClient.sendRequest("GET_TOURNEES_JOUR","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"mode",str}},"");
        } catch(Exception e) {
        }

        try {
            // Throws JSONException for "" or "ERROR", which leads to the null return below.
            return new JSONObject(response);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get the masternaut vehicle temperature
     */
    public static String getMasternautTemperature(String immat) {
        // Sends the registration with the stored credentials and returns the raw reply, "" or
        // "ERROR" as usual.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            response= WebServiceClient.sendRequest("GET_MASTERNAUT_TEMPERATURE","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"immat",immat}},"");
        } catch(Exception e) {
        }

        return response;
    }

    /**
     * Get vehicle odometer from Masternaut
     */
    public static String getMasternautKm(String immat) {
        // Same request pattern for the odometer reading: the raw reply is returned without
        // parsing.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            response= WebServiceClient.sendRequest("GET_MASTERNAUT_KM","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"immat",immat}},"");
        } catch(Exception e) {
        }

        return response;
    }

    /**
     * Get vehicle details from Transics
     */
    public static String getTransicsVehicle(String etMoteur) {
        // Sends the given value as etMoteur and returns the raw reply without parsing.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            response= WebServiceClient.sendRequest("GET_TRANSICS_VEHICLE","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"etMoteur",etMoteur}},"");
        } catch(Exception e) {
        }

        return response;
    }

    /**
     * Send DeviceId to the server
     * @param deviceId to be send to the server
     */
    public static void sendDeviceId(String deviceId) {
        // The reply is discarded, so the caller can't tell whether the server received the id.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");

        try {
            WebServiceClient.sendRequest("SEND_DEVICE_ID","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"deviceId",deviceId}},"");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get barcode information
     *
     * @return JSON object
     */
    public static JSONObject getBarcodeInfo(String barcode, String etIdCommande, String site) {
        // Returns the reply as a JSON object, or null when it is "", "ERROR" or malformed.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            response= WebServiceClient.sendRequest("GET_BARCODE_INFO","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"site",site},{"barcode",barcode},{"etIdCommande",etIdCommande}},"");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            return new JSONObject(response);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get orders for the dock scanning
     *
     * @param filter sent as action code
     */
    public static JSONObject getOtsForFlashage(String filter, String site) {
        // filter is sent as actionCode; returns null when the reply can't be parsed as a JSON
        // object.
        String clientId = PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_ID");
        String clientPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"CLIENT_PWD");
        String userId= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_ID");
        String userPwd= PreferenceStore.getSetting(null,PreferenceStore.STRING,"USER_PWD");
        String response = "";

        try {
            response= WebServiceClient.sendRequest("GET_OTS_FOR_FLASHAGE_QUAI","",new String[][]{{"idClient",clientId},{"pwdClient",clientPwd},{"idUser",userId},{"pwdUser",userPwd},{"actionCode",filter},{"site",site}},"");
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            return new JSONObject(response);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads without progress reporting; null on a non-200 status or an I/O error.
     */
    public static byte[] downloadBytes( String location )
    {
    	return downloadBytesWithProgress(location,null);
    }
    /**
     * Fetches the URL through openConnection and keeps the whole body in memory; the listener, if
     * given, is told the start state, each step of progress and completion.
     */
    public static byte[] downloadBytesWithProgress( String location, ProgressListener listener )
    {
    	try 
    	{
            HttpURLConnection urlConnection = openConnection(location);
            // getContentLength is -1 when the server sends no length, and then only the start and
            // end events are reported.
            int totalSize = urlConnection.getContentLength(); // int might be too small, take care
            if( listener != null )
            	// -1 when the size is unknown
	            listener.onProgress( totalSize == -1 ? -1 : 0 );
            // A non-200 status returns null without reading the body or reporting completion.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream inputStream = urlConnection.getInputStream();
                int bytesRead;
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; 4096-byte reads
                // keep progress updates frequent.
                while ((bytesRead = inputStream.read(buffer)) > 0) 
                {  
                    out.write(buffer, 0, bytesRead);
                    // Progress is bytes so far over the total: after 4096 of 16384 bytes the
                    // listener gets 0.25.
                    if( listener != null  &&  totalSize != -1 )
	                    listener.onProgress( (float)out.size() / totalSize );
                }
                // Completion is always reported as 1, even when the size was unknown.
                if( listener != null )
	                listener.onProgress(1);
            	
                return out.toByteArray();
            }
        }
        catch (IOException e1) 
        {
        	e1.printStackTrace();
        }
        // Reached on a non-200 status or after an IOException; callers can't tell the two apart.
        return null;
    }
    
    
    
}

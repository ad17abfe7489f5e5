/*
 * Stand-in for the back-office server that the app reaches at the setting SRV_URL (by default
 * http://localhost/index.php). Every action is a form-encoded POST to that address (action,
 * subAction, the parameters, data); reports, help and documents are fetched from the same host by
 * URL. It serves a JSON data file (see sample-data.json), checks the client and user credentials
 * against it, keeps the rows that the app uploads and remembers what it has handed to each user.
 *
 * Data file conventions: keys that start with a lower-case letter (id, pwd, disabled, banette,
 * suppr, modes, site, actions, to) are the server's own bookkeeping and are never sent; the
 * upper-case keys are the app's fields. The text {{TODAY}} is replaced by today's dd/MM/yyyy, and
 * http://localhost/ by this server's own address.
 *
 * Run: java -cp <class path with org.json> server.TruckAccessServer <data file> [port, default 80]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TruckAccessServer implements HttpHandler {

	/** An upload session (MAJ_FROM_MOBILE): the rows of one table, sent in numbered packets. */
	private static class Session {
		String table;
		long size;
		String[] parts;

		boolean complete() {
			for (String part : parts) {
				if (part == null) return false;
			}
			return true;
		}
	}

	private final JSONObject data;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, List<JSONObject>> uploads = new LinkedHashMap<>();
	private final Map<String, byte[]> photos = new LinkedHashMap<>();
	private final List<Map<String, String>> logs = new ArrayList<>();
	private final List<String> deviceIds = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	/** Per user (client/user): record key -> the version of the row handed over. */
	private final Map<String, Map<String, String>> delivered = new HashMap<>();

	public static void main(String[] args) throws Exception {
		TruckAccessServer server = start(new File(args[0]), "0.0.0.0", args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("Listening on port " + server.port());
	}

	/** Serves dataFile on host:port (host "0.0.0.0" for every address of this machine). */
	public static TruckAccessServer start(File dataFile, String host, int port) throws IOException, JSONException {
		String text = new String(Files.readAllBytes(dataFile.toPath()), UTF_8)
				.replace("{{TODAY}}", new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
				.replace("http://localhost/", "http://" + ("0.0.0.0".equals(host) ? "localhost" : host) + "/");
		return new TruckAccessServer(new JSONObject(text), new InetSocketAddress(host, port));
	}

	private TruckAccessServer(JSONObject data, InetSocketAddress address) throws IOException {
		this.data = data;
		http = HttpServer.create(address, 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The loaded data, live: a test may change it between requests (lock on the server). */
	public synchronized JSONObject data() {
		return data;
	}

	/** Rows received for a table (table_evt, table_photo, ...), in arrival order. */
	public synchronized List<JSONObject> uploaded(String table) {
		return new ArrayList<>(uploads.getOrDefault(table, Collections.<JSONObject>emptyList()));
	}

	/** Photo bytes received, by the PH_CHEMIN of their row. */
	public synchronized Map<String, byte[]> photos() {
		return new LinkedHashMap<>(photos);
	}

	/** Parameters of each SEND_MOBILE_LOG, passwords left out. */
	public synchronized List<Map<String, String>> logs() {
		return new ArrayList<>(logs);
	}

	public synchronized List<String> deviceIds() {
		return new ArrayList<>(deviceIds);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(body, UTF_8), p);
			boolean action = p.containsKey("action");
			byte[] out;
			synchronized (this) {
				out = action ? answer(p).getBytes(UTF_8) : file(ex.getRequestURI().getPath(), p);
			}
			// one exchange per connection, as the app asks: a client that kept it would meet a closed socket
			ex.getResponseHeaders().set("Connection", "close");
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", action ? "text/plain; charset=UTF-8" : "application/octet-stream");
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
		}
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	private String answer(Map<String, String> p) throws JSONException {
		String action = p.get("action");
		if ("SEND_MOBILE_LOG".equals(action)) {
			p.remove("pwdClient");
			p.remove("pwdUser");
			logs.add(p);
			return "";
		}
		JSONObject client = find(rows(data, "clients"), "id", p.get("idClient"));
		if (client != null && !client.optString("pwd").equals(p.get("pwdClient"))) client = null;
		if ("IDENT_CLIENT".equals(action)) return client != null ? "6" : "7";
		if ("GET_ETAPES_FROM_REF".equals(action)) return client != null ? stepsFromRef(p.get("ref")) : "7";

		JSONObject user = client == null ? null : find(rows(client, "users"), "id", p.get("idUser"));
		if (user != null && !user.optString("pwd").equals(p.get("pwdUser"))) user = null;
		String failure = user == null ? "9" : user.optBoolean("disabled") ? "10" : null;
		if (failure != null) return "MAJ_FROM_MOBILE".equals(action) ? "0" : failure;

		String corresp = user.optString("CPT_CORRESP");
		Map<String, String> done = delivered.computeIfAbsent(client.optString("id") + "/" + user.optString("id"), k -> new HashMap<>());
		switch (action) {
			case "IDENT_USER":
				// a sign-in starts from an empty base: everything is handed over again, and its upload
				// sessions (numbered by date and row) may reuse the numbers of an earlier base
				done.clear();
				String base = client.optString("id") + "/";
				sessions.keySet().removeIf(k -> k.startsWith(base));
				return "8";
			case "GET_USER":
				// a sign-in starts the device's copy afresh: planning, messages and documents are served again
				done.clear();
				return new JSONArray().put(new JSONObject().put("CPT", profile(user))).toString();
			case "SEND_DEVICE_ID":
				deviceIds.add(p.get("deviceId"));
				return "1";
			case "MAJ_FROM_MOBILE":
				return upload(client.optString("id") + "/" + p.get("idSession"), p);
			case "GET_BATCH_UPDATE":
				JSONObject request = parse(p.get("data")), reply = new JSONObject();
				for (String item : keys(request)) {
					JSONObject in = request.optJSONObject(item);
					String value = batchItem(item, in != null ? in : new JSONObject(), client, user, done);
					if (value != null) reply.put(item, value);
				}
				return reply.toString();
			case "GET_COMMANDES_FROM_BANETTE":
				JSONArray orders = new JSONArray();
				Set<String> seen = new HashSet<>();
				for (JSONObject step : rows(data, "etapes")) {
					if (step.optString("banette").equals(p.get("mode")) && seen.add(step.optString("ET_ID_COMMANDE"))) orders.put(pub(step));
				}
				return new JSONObject().put("commandes", orders).toString();
			case "PLANIF_ETAPE_FROM_REF":
				int planned = 0;
				for (JSONObject step : rows(data, "etapes")) {
					if (step.has("banette") && step.optString("ET_REF_COMMANDE").equals(p.get("ref"))) {
						step.remove("banette");
						step.put("ET_CHAUFFEUR", corresp).put("ET_CHAUFFEUR_NOM", user.optString("CPT_LIB"))
								.put("ET_DATEHEURE_MOD", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						planned++;
					}
				}
				return new JSONObject().put("result", planned).toString();
			case "GET_TOURNEES_JOUR":
				return tours(p.getOrDefault("mode", ""), p.get("chauffeurCode"));
			case "GET_BARCODE_INFO":
				return barcodeInfo(p.getOrDefault("site", ""), p.getOrDefault("barcode", ""), p.getOrDefault("etIdCommande", ""));
			case "GET_OTS_FOR_FLASHAGE_QUAI":
				JSONArray ots = new JSONArray();
				for (JSONObject ot : rows(data, "quai")) {
					if (atSite(ot, p.get("site")) && contains(ot.optJSONArray("actions"), p.get("actionCode"))) ots.put(pub(ot));
				}
				return new JSONObject().put("etapes", ots).toString();
			case "GET_MASTERNAUT_TEMPERATURE":
				return vehicle(p.get("immat"), "temperature");
			case "GET_MASTERNAUT_KM":
				return vehicle(p.get("immat"), "km");
			case "GET_TRANSICS_VEHICLE":
				return vehicle(p.get("etMoteur"), "transics");
			default:
				return "ERROR";
		}
	}

	// ---- upload sessions: HEADER 1 known / 2 added / 3 refused; DETAIL 0 unknown session / 1 known / 2 stored / 3 refused

	private String upload(String id, Map<String, String> p) throws JSONException {
		Session s = sessions.get(id);
		switch (p.getOrDefault("subAction", "")) {
			case "HEADER":
				if (s != null) return "1";
				s = new Session();
				try {
					s.table = p.get("sessionType");
					s.size = Long.parseLong(p.get("tailleTotale"));
					s.parts = new String[Integer.parseInt(p.get("nbPaq"))];
				} catch (RuntimeException e) {
					return "3";
				}
				if (s.table == null || s.table.isEmpty() || s.parts.length == 0 || p.getOrDefault("idSession", "").isEmpty()) return "3";
				sessions.put(id, s);
				return "2";
			case "DETAIL":
				if (s == null) return "0";
				int n;
				String chunk;
				try {
					n = Integer.parseInt(p.get("numPaq"));
					chunk = dec(p.get("data"));
				} catch (RuntimeException e) {
					return "3";
				}
				if (n < 1 || n > s.parts.length) return "3";
				if (s.parts[n - 1] != null) return "1";
				CRC32 crc = new CRC32();
				crc.update(chunk.getBytes(UTF_8));
				if (!String.valueOf(crc.getValue()).equals(p.get("crc"))) return "3";
				s.parts[n - 1] = chunk;
				if (s.complete()) store(s);
				return "2";
			case "IS_HEADER_COMPLETE":
				return s != null && s.complete() ? "4" : "5";
			default:
				return "0";
		}
	}

	private void store(Session s) {
		String rows = String.join("", s.parts);
		if (rows.length() != s.size) System.err.println(s.table + ": " + rows.length() + " characters received, " + s.size + " announced");
		List<JSONObject> table = uploads.computeIfAbsent(s.table, k -> new ArrayList<>());
		try {
			JSONArray array = new JSONArray(rows);
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				table.add(row);
				if (row.has("PH_BYTE")) photos.put(row.optString("PH_CHEMIN"), Base64.getUrlDecoder().decode(row.getString("PH_BYTE")));
			}
		} catch (JSONException | IllegalArgumentException e) {
			System.err.println(s.table + ": unreadable rows: " + e);
		}
	}

	// ---- batch items: a value only where the app's copy differs from the server's

	private String batchItem(String item, JSONObject in, JSONObject client, JSONObject user, Map<String, String> done) throws JSONException {
		switch (item) {
			case "GET_MOBILE_CONFIG":
				JSONObject config = data.optJSONObject("config");
				String hash = md5(String.valueOf(config).getBytes(UTF_8));
				return config == null || hash.equals(in.optString("hash")) ? "" : new JSONObject().put("hash", hash).put("data", config).toString();
			case "GET_SCENARIO_UPDATE":
				JSONObject all = data.optJSONObject("scenarios"), old = parse(in.optString("oldData")), out = new JSONObject();
				for (String name : keys(all)) {
					JSONObject scenario = all.getJSONObject(name);
					if (!scenario.optString("modtime").equals(old.optString(name, null))) {
						out.put(name, new JSONObject().put("result", "NEW").put("modtime", scenario.optString("modtime")).put("data", scenario.get("data")));
					}
				}
				for (String name : keys(old)) {
					if (all == null || !all.has(name)) out.put(name, new JSONObject().put("result", "NO_DATA"));
				}
				return out.length() > 0 ? out.toString() : null;
			case "GET_MODEL_UPDATE":
				JSONObject models = data.optJSONObject("models");
				return models == null || signature(models).equals(signature(parse(in.optString("oldData")))) ? null : models.toString();
			case "GET_MOBILE_LOGO":
				JSONObject logo = data.optJSONObject("logo");
				String oldMd5 = in.optString("oldMd5");
				if (logo == null) return oldMd5.isEmpty() ? null : new JSONObject().put("result", "NO_LOGO").toString();
				String logoMd5 = md5(Base64.getDecoder().decode(logo.getString("data")));
				// the app reads the checksum under the key "" (LogoManager)
				return logoMd5.equals(oldMd5) ? null : new JSONObject().put("result", "NEW").put("", logoMd5)
						.put("name", logo.getString("name")).put("data", logo.getString("data")).toString();
			case "GET_TABLES_UPDATE":
				JSONObject tables = data.optJSONObject("tables"), sums = parse(in.optString("oldData")), changed = new JSONObject();
				for (String table : keys(tables)) {
					JSONArray rows = tables.getJSONArray(table);
					String sum = md5(rows.toString().getBytes(UTF_8));
					if (!sum.equals(sums.optString(table))) changed.put(table, new JSONObject().put("checksum", sum).put("data", rows));
				}
				return changed.length() > 0 ? changed.toString() : null;
			case "GET_USERS_LIST":
				JSONArray users = new JSONArray();
				for (JSONObject u : rows(client, "users")) {
					if (!u.optBoolean("disabled")) users.put(profile(u));
				}
				String checksum = md5(users.toString().getBytes(UTF_8));
				return checksum.equals(in.optString("checksum")) ? null : new JSONObject().put("checksum", checksum).put("users", users).toString();
			case "GET_SAISIE_ETAPE_DATA":
				JSONObject entry = data.optJSONObject("saisie");
				String modtime = in.optString("modtime");
				if (entry == null) return modtime.isEmpty() ? null : new JSONObject().put("result", "NO_DATA").toString();
				return entry.optString("modtime").equals(modtime) ? null : new JSONObject().put("result", "NEW")
						.put("modtime", entry.optString("modtime")).put("data", entry.get("data").toString()).toString();
			case "GET_PLANNING_UPDATE":
				return planning(user.optString("CPT_CORRESP"), done);
			case "GET_A_QUAI":
				return planning("A_QUAI", done);
			case "GET_MESSAGES_UPDATE":
				JSONArray messages = new JSONArray();
				for (JSONObject m : rows(data, "messages")) {
					String to = m.optString("to", "*");
					if ((to.equals("*") || to.equals(user.optString("id")) || to.equals(user.optString("CPT_CORRESP")))
							&& done.put("MES:" + m.optString("MES_ID_WEB"), "1") == null) {
						messages.put(new JSONObject().put("MES", pub(m)));
					}
				}
				return messages.length() > 0 ? messages.toString() : null;
			case "GET_DOCUMENTS_UPDATE":
				Set<String> mine = new HashSet<>();
				for (JSONObject step : rows(data, "etapes")) {
					if (step.optString("ET_CHAUFFEUR").equals(user.optString("CPT_CORRESP"))) {
						mine.add(step.optString("ET_ID_WEB"));
						mine.add(step.optString("ET_ID_COMMANDE"));
					}
				}
				JSONArray docs = new JSONArray();
				for (JSONObject d : rows(data, "documents")) {
					if (mine.contains(d.optString("ET_ID")) || mine.contains(d.optString("DOC_ET_ID_COMMANDE"))) {
						offer(docs, done, "DOCUMENTS", "DOC:" + d.optString("ID"), "DOC_ETAT_FOR_MOBILE", null, d);
					}
				}
				return docs.length() > 0 ? docs.toString() : null;
			default:
				return null;
		}
	}

	/** Steps of one driver (or of the dock, "A_QUAI") with the goods, free fields and barcodes of their orders. */
	private String planning(String driver, Map<String, String> done) throws JSONException {
		JSONArray out = new JSONArray();
		Set<String> orders = new HashSet<>();
		for (JSONObject step : rows(data, "etapes")) {
			if (!driver.isEmpty() && driver.equals(step.optString("ET_CHAUFFEUR"))) {
				offer(out, done, null, "ET:" + step.optString("ET_ID_WEB"), null, null, step);
				orders.add(step.optString("ET_ID_COMMANDE"));
			}
		}
		for (JSONObject m : rows(data, "marchandises")) {
			if (orders.contains(m.optString("MARCH_ET_ID_COMMANDE"))) {
				offer(out, done, "MARCH", "MARCH:" + m.optString("MARCH_ID_ORIG"), "MARCH_ETAT_FOR_MOBILE", "MARCH_OLDVALUES", m);
			}
		}
		for (JSONObject c : rows(data, "champsLibres")) {
			if (orders.contains(c.optString("CHLIB_CLE_RAT"))) {
				offer(out, done, "CHLIB", "CHLIB:" + c.optString("CHLIB_CLE_RAT") + "/" + c.optString("CHLIB_CHAMP"), "CHLIB_ETAT_FOR_MOBILE", null, c);
			}
		}
		for (JSONObject cb : rows(data, "cbs")) {
			if (orders.contains(cb.optString("CB_ET_ID_COMMANDE"))) offer(out, done, "CB", "CB:" + cb.optString("ID"), "CB_ETAT_FOR_MOBILE", null, cb);
		}
		return out.length() > 0 ? out.toString() : null;
	}

	/**
	 * Adds the record of a row unless the user already has this very version: NEW the first time,
	 * MOD when it changed (with the old values of the changed fields under oldField), SUPPR once
	 * for a row marked "suppr". The kind is the record's key, or goes in stateField.
	 */
	private static void offer(JSONArray out, Map<String, String> done, String recordKey, String key, String stateField, String oldField, JSONObject row) throws JSONException {
		JSONObject fields = pub(row);
		String now = row.optBoolean("suppr") ? "SUPPR" : fields.toString(), was = done.get(key);
		if (now.equals(was) || (was == null && now.equals("SUPPR"))) return;
		String kind = now.equals("SUPPR") ? "SUPPR" : was == null ? "NEW" : "MOD";
		if (kind.equals("MOD") && oldField != null) {
			JSONObject before = parse(was), changed = new JSONObject();
			for (String field : keys(before)) {
				if (!before.optString(field).equals(fields.optString(field))) changed.put(field, before.get(field));
			}
			fields.put(oldField, changed.toString());
		}
		if (stateField != null) fields.put(stateField, kind);
		out.put(new JSONObject().put(recordKey != null ? recordKey : kind, fields));
		done.put(key, now);
	}

	/** Model types, files and times: the app stores the list without the file contents. */
	private static String signature(JSONObject models) {
		StringBuilder sb = new StringBuilder();
		List<String> types = keys(models);
		Collections.sort(types);
		for (String type : types) {
			Object value = models.opt(type);
			JSONArray list = value instanceof JSONObject ? ((JSONObject) value).optJSONArray("models") : value instanceof JSONArray ? (JSONArray) value : null;
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject m = list.optJSONObject(i);
				if (m != null) sb.append(type).append(':').append(m.optString("file")).append(':').append(m.optString("time")).append(';');
			}
		}
		return sb.toString();
	}

	// ---- lookups

	private String stepsFromRef(String ref) throws JSONException {
		JSONArray steps = new JSONArray(), goods = new JSONArray();
		Set<String> orders = new HashSet<>();
		for (JSONObject step : rows(data, "etapes")) {
			if (ref != null && !ref.isEmpty() && (ref.equals(step.optString("ET_REF_COMMANDE")) || ref.equals(step.optString("ET_NUM_COMMANDE"))
					|| ref.equals(step.optString("ET_ID_COMMANDE")))) {
				String order = step.optString("ET_ID_COMMANDE");
				orders.add(order);
				JSONObject free = new JSONObject();
				for (JSONObject c : rows(data, "champsLibres")) {
					if (order.equals(c.optString("CHLIB_CLE_RAT"))) free.put(c.optString("CHLIB_CHAMP"), c.optString("CHLIB_VAL"));
				}
				steps.put(new JSONObject().put("champs", pub(step)).put("champsLibres", free));
			}
		}
		for (JSONObject m : rows(data, "marchandises")) {
			if (orders.contains(m.optString("MARCH_ET_ID_COMMANDE"))) goods.put(pub(m));
		}
		return new JSONObject().put("etapes", steps).put("marchandises", goods).toString();
	}

	/** Tours of a screen mode; "<mode>_TRAJET" looks one trajet up by the code, other modes filter on the driver. */
	private String tours(String mode, String code) throws JSONException {
		boolean trajet = mode.endsWith("_TRAJET");
		String base = trajet ? mode.substring(0, mode.length() - "_TRAJET".length()) : mode;
		JSONArray tours = new JSONArray(), evts = new JSONArray(), cbs = new JSONArray();
		Set<String> steps = new HashSet<>(), orders = new HashSet<>();
		for (JSONObject t : rows(data, "tournees")) {
			if (contains(t.optJSONArray("modes"), base) && (code == null || code.equals(t.optString(trajet ? "ET_ID_TRAJET" : "ET_CHAUFFEUR")))) {
				tours.put(pub(t));
				steps.add(t.optString("ET_ID_WEB"));
				orders.add(t.optString("ET_ID_COMMANDE"));
			}
		}
		// the web's events and barcodes, then those the app has sent, so that they survive its refresh
		for (JSONObject e : concat(rows(data, "evts"), uploads.get("table_evt"))) {
			if (steps.contains(e.optString("ET_ID"))) evts.put(pub(e));
		}
		for (JSONObject cb : concat(rows(data, "cbs"), uploads.get("table_cb"))) {
			if (steps.contains(cb.optString("ET_ID")) || orders.contains(cb.optString("CB_ET_ID_COMMANDE"))) cbs.put(pub(cb));
		}
		JSONObject resources = data.optJSONObject("ressources");
		return new JSONObject().put("tournees", tours).put("evts", evts).put("cbs", cbs)
				.put("ressources", resources != null ? resources : new JSONObject()).toString();
	}

	/** Dock steps of the order that a handling-unit barcode belongs to, and the unit's last scans, newest first. */
	private String barcodeInfo(String site, String barcode, String order) throws JSONException {
		JSONObject barcodes = data.optJSONObject("barcodes");
		if (barcodes == null) data.put("barcodes", barcodes = new JSONObject());
		if (!order.isEmpty() && !barcode.isEmpty()) barcodes.put(barcode, order);
		String owner = barcodes.optString(barcode, "");
		JSONArray steps = new JSONArray(), evts = new JSONArray();
		for (JSONObject ot : rows(data, "quai")) {
			if (!owner.isEmpty() && owner.equals(ot.optString("ET_ID_COMMANDE")) && atSite(ot, site)) steps.put(pub(ot));
		}
		List<JSONObject> events = concat(rows(data, "evts"), uploads.get("table_evt"));
		Collections.reverse(events);
		for (JSONObject e : events) {
			if (!barcode.isEmpty() && barcode.equals(e.optString("EVT_CLE_RAT_CHAR"))) {
				JSONObject scans = parse(e.optString("EVT_INFOS")).optJSONObject("responses");
				JSONObject scan = scans != null && scans.optJSONObject("KEY_LST_CB") != null ? scans.optJSONObject("KEY_LST_CB").optJSONObject(barcode) : null;
				if (scan == null) continue;
				String code = e.optString("EVT_ETAT");
				evts.put(new JSONObject().put("EVT_ETAT", code).put("EVT_ETAT_LIB", label(code)).put("FLASH_JSON", scan.toString()));
			}
		}
		return new JSONObject().put("etapes", steps).put("evts", evts).toString();
	}

	private String label(String code) {
		JSONObject tables = data.optJSONObject("tables");
		JSONObject event = find(tables != null ? rows(tables, "sys_evt") : Collections.<JSONObject>emptyList(), "EVT_CODE", code);
		return event != null ? event.optString("EVT_LIB", code) : code;
	}

	private String vehicle(String key, String field) {
		JSONObject vehicles = data.optJSONObject("vehicles");
		JSONObject v = vehicles != null && key != null ? vehicles.optJSONObject(key) : null;
		return v != null ? v.optString(field) : "";
	}

	// ---- downloads: documents, help and reports held in "files" (text, or "base64:..." for bytes)

	private byte[] file(String path, Map<String, String> p) {
		JSONObject files = data.optJSONObject("files");
		if (files == null) return null;
		if (p.containsKey("report")) {
			// a report link names the base, user and password by their SHA-1 (DetailEtape)
			if (!reportAllowed(p.get("a"), p.get("b"), p.get("c"))) return null;
			path = path + "/" + p.get("report");
		}
		String key = files.has(path) ? path : null;
		for (String k : keys(files)) {
			// otherwise the longest folder ("/mobile/aide/") that holds the path
			if (!path.equals(key) && k.endsWith("/") && path.startsWith(k) && (key == null || k.length() > key.length())) key = k;
		}
		if (key == null) return null;
		String value = files.optString(key);
		return value.startsWith("base64:") ? Base64.getDecoder().decode(value.substring(7)) : value.getBytes(UTF_8);
	}

	private boolean reportAllowed(String base, String id, String pwd) {
		for (JSONObject client : rows(data, "clients")) {
			for (JSONObject u : rows(client, "users")) {
				if (!u.optBoolean("disabled") && sha1(u.optString("CPT_BDD")).equalsIgnoreCase(String.valueOf(base))
						&& sha1(u.optString("id")).equalsIgnoreCase(String.valueOf(id)) && sha1(u.optString("pwd")).equalsIgnoreCase(String.valueOf(pwd))) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- helpers

	/** The user as the app knows it: its upper-case fields and CPT_IDENT. */
	private static JSONObject profile(JSONObject user) throws JSONException {
		return pub(user).put("CPT_IDENT", user.optString("id"));
	}

	/** A copy without the server's lower-case bookkeeping keys. */
	private static JSONObject pub(JSONObject row) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String key : keys(row)) {
			if (!key.isEmpty() && Character.isUpperCase(key.charAt(0))) copy.put(key, row.get(key));
		}
		return copy;
	}

	private static boolean atSite(JSONObject row, String site) {
		return site == null || site.isEmpty() || !row.has("site") || site.equals(row.optString("site"));
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optString(i).equals(value)) return true;
		}
		return false;
	}

	private static JSONObject find(List<JSONObject> rows, String field, String value) {
		for (JSONObject row : rows) {
			if (value != null && value.equals(row.optString(field))) return row;
		}
		return null;
	}

	private static List<JSONObject> rows(JSONObject parent, String name) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = parent.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
		}
		return list;
	}

	private static List<JSONObject> concat(List<JSONObject> a, List<JSONObject> b) {
		List<JSONObject> all = new ArrayList<>(a);
		if (b != null) all.addAll(b);
		return all;
	}

	private static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<>();
		for (Iterator<String> it = o != null ? o.keys() : Collections.<String>emptyIterator(); it.hasNext(); ) {
			list.add(it.next());
		}
		return list;
	}

	/** The object that s holds, or an empty one (absent, "null" or not an object). */
	private static JSONObject parse(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException | RuntimeException e) {
			return new JSONObject();
		}
	}

	private static String md5(byte[] bytes) {
		return digest("MD5", bytes);
	}

	private static String sha1(String s) {
		return digest("SHA-1", s.getBytes(UTF_8));
	}

	private static String digest(String algorithm, byte[] bytes) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(bytes);
			return String.format("%0" + (d.length * 2) + "x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Wraps the app's single SQLite database. It applies planning, message and document batches
 * received from the server, records local events, photos, barcodes and positions, and rebuilds
 * Etape object trees for the screens. Rows carry *_ETAT_FOR_WEB_CHECKED flags, where 'NO' means
 * still to be sent and 'YES' means sent or received from the server. They also carry
 * *_ETAT_FROM_WEB states (NEW, MOD, SUPPR) that the loaders filter on. Most reads go through
 * queryTable or raw SQL followed by cursorToMap, which turns a cursor into sorted maps of column
 * name to string. All methods share one SQLiteDatabase field, and most public entry points call
 * ensureOpen first so that a handle missing earlier is reopened before use.
 */
package calnevio.truckaccess.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Event;
import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.MessageDocument;
import calnevio.truckaccess.model.Photo;
import calnevio.truckaccess.model.ScannedItem;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton data access object built on DaoBase, whose getDatabase supplies the handle that every
 * method here reads and writes through.
 */
public final class LocalDbManager extends DaoBase {

	/**
	 * Created lazily by getHelper. Every caller shares this one instance and therefore one
	 * database field and one transaction state.
	 */
	private static LocalDbManager instance;

	/**
	 * Field initializers run after DaoBase's constructor returns, so getDatabase is called once
	 * the base class is set up. The value may be null, which isAvailable reports and ensureOpen
	 * retries.
	 */
	private SQLiteDatabase database = getDatabase();

	/**
	 * Private so instances only come from getHelper. A null handle is only logged here and does
	 * not stop construction.
	 */
	private LocalDbManager(Context context) {
		super(context);

		if (database == null) {
			Log.e("DB", "theDb null après open()");
		}
	}

	/**
	 * Uses the application context on first call, so services and activities can reach the
	 * database without passing a Context of their own.
	 */
	public static LocalDbManager getHelper() {
		if (instance == null) {
			instance = new LocalDbManager(TruckAccessMobileApplication.getAppContext());
		}
		return instance;
	}

	/**
	 * Only checks that a handle exists. getAppState relies on this before it reads the APP_STATE
	 * setting.
	 */
	public boolean isAvailable() {
		return database != null;
	}

	public boolean isReadOnly() {
		return database != null && database.isReadOnly();
	}

	public boolean isLockedByCurrentThread() {
		return database != null && database.isDbLockedByCurrentThread();
	}

	public boolean isIntegrityOk() {
		return database != null && database.isDatabaseIntegrityOk();
	}

	/**
	 * Calls getDatabase again only when the field is null; an existing handle is reused as it is.
	 * Exceptions are logged and swallowed, so the caller carries on with whatever the field holds
	 * afterwards.
	 */
	private void ensureOpen() {
		try {
			if (database == null) {
				Log.e("DB", "Check : DB null");

				database = getDatabase();

				if (database == null) {
					Log.e("DB", "Check : theDb null après open() : Vérifier s'il y a un lock");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("DB", "CheckDb : " + e.getMessage());
		}
	}

	/**
	 * Quotes a value as an SQL string literal for the WHERE clauses built by concatenation.
	 * String.valueOf turns null into the text "null" before quoting, so a null argument matches
	 * that literal text and not SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Deletes the header and detail rows of every synchro session whose header has
	 * SYNC_HEAD_CHECKED = 'YES'. Each session runs in its own non-exclusive transaction, so a
	 * failure on one session rolls back only that session and the loop moves on to the next.
	 */
	public void purgeSynchro() {

		SortedMap<String, HashMap<String, String>> eltsLus;
		String noSession;

		try {
			ensureOpen();

			// Lecture du bloc déjà vérifié
			eltsLus = new TreeMap();
			// The map is keyed by session number, which is the value both deletes below need. If
			// queryTable fails and returns null, the entrySet call throws and the outer catch ends
			// the purge.
			eltsLus = queryTable(2, "table_synchro_header", "SYNC_HEAD_SESSION_NUMBER", new String[][] { { "SYNC_HEAD_SESSION_NUMBER" } }, "SYNC_HEAD_CHECKED = 'YES'");

			// Pour chaque bloc vérifié
			for (Map.Entry<String, HashMap<String, String>> entry : eltsLus.entrySet()) {
				try {
					noSession = entry.getKey();

					Log.v("TRANSACTION", "Debut purgeSynchro : beginTransactionNonExclusive");
					// Details are deleted first and the header second, inside one transaction, so
					// a session cannot be left with only one of the two parts removed.
					database.beginTransactionNonExclusive();

					database.delete("table_synchro_detail", "SYNC_DET_SESSION_NUMBER = ?", new String[] { noSession });
					database.delete("table_synchro_header", "SYNC_HEAD_SESSION_NUMBER = ?", new String[] { noSession });

					database.setTransactionSuccessful();
					Log.v("TRANSACTION", "Fin purgeSynchro : setTransactionSuccessful");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Always runs. If setTransactionSuccessful was not reached, it rolls back this
					// session's two deletes.
					database.endTransaction();
					Log.v("TRANSACTION", "Fin purgeSynchro : endTransaction");
				}
			}
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "purgeSynchro global Exception : " + e.getMessage());
		}
	}

	/**
	 * Returns true when the named table holds at least one row whose sync flag is 'NO'. Each
	 * supported table has its own flag column, so the table name selects the WHERE clause. An
	 * unknown table name leaves the empty map and yields false, and so do a failed query (null
	 * result) and any exception.
	 */
	public boolean hasUnsentRecords(String table) {

		boolean ok = true;
		SortedMap<String, HashMap<String, String>> eltsTrouves = null;

		ensureOpen();

		try {
			eltsTrouves = new TreeMap();

			if ("table_evt".equals(table)) {
				// LIMIT 1 is carried inside the where text, so at most one pending row is fetched
				// for this yes/no check.
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "EVT_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_cb".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "CB_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_photo".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "PH_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_etapes".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "ET_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_marchandises".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "MARCH_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_positions".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "POS_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}
			else if ("table_messages".equals(table)) {
				eltsTrouves = queryTable(2, table, "ID", new String[][] { { "ID" } }, "MES_ETAT_FOR_WEB_CHECKED = 'NO' LIMIT 1");
			}

			if (eltsTrouves == null) {
				return false;
			}
			else if (eltsTrouves.size() <= 0) {
				return false;
			}
			else {
				// The map is only needed for its size, so it is cleared before true is returned.
				eltsTrouves.clear();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}

		return ok;
	}

	/**
	 * Inserts a synchro header with SYNC_HEAD_CHECKED 'NO', derives the session number from the
	 * new row id, and writes that number back onto the same row. The number has the form
	 * yyyyMMddHHmmss_USERID_CORRESP_NNNNNN. On any exception the empty string is returned, so
	 * callers must treat "" as meaning no session.
	 */
	public String addSessionHeader(String sender, String type, int nbPaquet, int taille) {

		String noSession;
		String sId;
		String paddedKey;
		SimpleDateFormat format;
		long pkey;

		noSession = "";

		try {
			ensureOpen();

			// The insert must come first because the session number embeds the generated key. The
			// number column is filled by the update at the end.
			pkey = insertRow(2, "table_synchro_header", new String[] { "SYNC_HEAD_FROM", "SYNC_HEAD_TYPE", "SYNC_HEAD_SESSION_NBPAQ", "SYNC_HEAD_SESSION_SIZE",
					"SYNC_HEAD_CHECKED" }, new String[] { sender, type, String.valueOf(nbPaquet), String.valueOf(taille), "NO" });

			format = new SimpleDateFormat("yyyyMMddHHmmss");
			sId = format.format(new Date());
			// Prefixing six zeros and keeping the last six characters pads the key. For pkey 42
			// this gives "00000042" and then "000042". A key above 999999 keeps only its last six
			// digits, so 1234567 gives "234567".
			paddedKey = "000000" + String.valueOf(pkey);
			sId += "_" + PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID") + "_" + PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_CORRESP");
			sId += "_" + paddedKey.substring(paddedKey.length() - 6);

			noSession = sId;

			updateRows(2, "table_synchro_header", new String[] { "SYNC_HEAD_SESSION_NUMBER" }, new String[] { sId }, "ID = ?", new String[] { String.valueOf(pkey) });
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "addSessionHeader Exception :" + e.getMessage());

		}

		return noSession;
	}

	/**
	 * Stores one numbered packet of a session's payload with SYNC_DET_CHECKED 'NO'. purgeSynchro
	 * deletes these rows by session number once the header is marked checked. Returns the row id,
	 * or -1 from insertRow.
	 */
	public long addSessionDetail(String noSession, int noPaquet, String data) {

		ensureOpen();

		return insertRow(2, "table_synchro_detail", new String[] { "SYNC_DET_SESSION_NUMBER", "SYNC_DET_NUM_PAQ", "SYNC_DET_DATA", "SYNC_DET_CHECKED" }, new String[] {
				noSession, String.valueOf(noPaquet), data, "NO" });
	}

	/**
	 * Uses the same table-to-flag mapping as hasUnsentRecords but returns the full pending rows,
	 * keyed by ID, with each table's DbSchema column list. An unknown table yields an empty map
	 * and a failed query yields null.
	 */
	public SortedMap<String, HashMap<String, String>> getUnsentRecords(String table) {

		SortedMap<String, HashMap<String, String>> eltsTrouves;

		ensureOpen();

		eltsTrouves = new TreeMap();

		if ("table_evt".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.EVT_COLUMNS, "EVT_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_cb".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.CB_COLUMNS, "CB_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_photo".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.PHOTO_COLUMNS, "PH_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_etapes".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.ETAPES_COLUMNS, "ET_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_marchandises".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.MARCHANDISES_COLUMNS, "MARCH_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_positions".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.POSITIONS_COLUMNS, "POS_ETAT_FOR_WEB_CHECKED = 'NO'");
		}
		else if ("table_messages".equals(table)) {
			eltsTrouves = queryTable(3, table, "ID", DbSchema.MESSAGES_COLUMNS, "MES_ETAT_FOR_WEB_CHECKED = 'NO'");
		}

		return eltsTrouves;
	}

	/**
	 * Runs the SELECT that DbSchema.buildSelectSql builds from the column spec and the raw where
	 * text, then maps the rows with cursorToMap keyed by nomcol. noDb is only passed through to
	 * buildSelectSql. Returns null when building, running or mapping throws.
	 */
	public SortedMap<String, HashMap<String, String>> queryTable(int noDb, String table, String nomcol, String[][] colonnes, String whereArgs) {

		SortedMap<String, HashMap<String, String>> elts = null;

		ensureOpen();

		try {
			String sql = DbSchema.buildSelectSql(noDb, table, colonnes, whereArgs);
			Cursor c = database.rawQuery(sql, null);
			// Rows that share the same nomcol value overwrite each other in the map, so nomcol
			// should be unique within the query's result.
			elts = cursorToMap(c, nomcol, "");
			c.close();
		}
		catch (Exception e) {
			Log.e("BDD", "Erreur selectLocData : " + e.getMessage());
			e.printStackTrace();
		}

		return elts;
	}

	/**
	 * Returns 0 when no database handle exists. Otherwise it starts from 3 and replaces that with
	 * the APP_STATE setting parsed as an integer. A non-numeric setting throws inside the try, and
	 * the 3 is kept. savePosition only records positions when this returns 1.
	 */
	public int getAppState() {

		int app_state = 0;

		if (isAvailable()) {
			String sState = PreferenceStore.getSetting(null, PreferenceStore.STRING, "APP_STATE");
			app_state = 3;

			try {
				if (sState != "") {
					app_state = Integer.valueOf(sState);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return app_state;
	}

	/**
	 * Pairs cols[i] with arg2[i] for every index of cols, so arg2 must be at least as long as
	 * cols. Every value is stored as a string. Returns the new row id, or -1 when the insert fails
	 * or throws.
	 */
	public long insertRow(int noDb, String table, String[] cols, String[] arg2) {
		long pkey = -1;

		ensureOpen();

		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < cols.length; i++) {
				values.put(cols[i], arg2[i]);
			}
			pkey = database.insert(table, null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return pkey;
	}

	// Parcours de la liste de maj étape

	public int processPlanningUpdate(SortedMap<String, HashMap<String, String>> records, String mode) {

		// Applies one planning batch from the server inside a single non-exclusive transaction.
		// Each record key selects the kind of row. Keys containing MARCH-, CHLIB-, DOCUMENTS- or
		// CB- update merchandise, free fields, documents or barcodes. Any other key is a planning
		// étape whose prefix (NEW-, MOD-, FORCE- or SUPPR-) gives the web state. Returns nb, the
		// count of free field, document, barcode and étape rows written; merchandise writes are
		// not counted.
		String mClé;
		HashMap<String, String> mData;
		ContentValues values;
		String[] args;
		int nb;
		String condition;
		boolean maj;
		boolean ins;
		// checkVersion is shared by the whole batch. It starts at 1 and drops to 0 as soon as any
		// record is inserted or deleted. That turns off old-value tracking for later free fields
		// and makes the final notification unconditional.
		int checkVersion;
		boolean evtAdded = false;
		boolean stored = false;
		// colModifs collects the names of étape columns whose value changed, and listeChlibModifs
		// collects changed free-field names. Both feed the notification filter after the loop.
		HashMap<String, String> colModifs;
		List<String> listeChlibModifs = new ArrayList();

		ensureOpen();

		nb = 0;
		checkVersion = 1;

		if (records == null) {
			return nb;
		}

		try {
			colModifs = new HashMap();

			Log.v("TRANSACTION", "Debut traiterMajPlanning : beginTransactionNonExclusive");
			// Everything below, including the addEvent inserts, shares this transaction. An
			// exception that escapes the per-row try blocks reaches the outer catch before
			// setTransactionSuccessful, so the whole batch rolls back and nb and evtAdded are
			// reset.
			database.beginTransactionNonExclusive();

			// Pour chaque ligne reçue
			for (Map.Entry<String, HashMap<String, String>> entry : records.entrySet()) {

				// The branches below test the key with contains, not startsWith, so the order of
				// the tests decides the kind for a key that could match more than one prefix.
				mClé = entry.getKey();
				mData = entry.getValue();

				// Si marchandise...
				if (mClé.contains("MARCH-")) {
					// Construction des valeurs selon les colonnes retournées
					values = new ContentValues();

					String lEtat = mData.get("MARCH_ETAT_FOR_MOBILE");
					// A missing or empty state from the server is treated as NEW.
					if ("".equals(lEtat) || lEtat == null) {
						lEtat = "NEW";
					}
					values.put("MARCH_ETAT_FROM_WEB", lEtat);
					values.put("MARCH_ETAT_FROM_WEB_CHECKED", "NO");
					// An incoming column is copied only when DbSchema.MARCHANDISES_COLUMNS lists
					// it (name at index 1) with "YES" at index 5. Every other key in the record is
					// ignored.
					for (Map.Entry<String, String> entry1 : mData.entrySet()) {
						String mColName = entry1.getKey();
						for (int i = 0; i < DbSchema.MARCHANDISES_COLUMNS.length; i++) {
							if (DbSchema.MARCHANDISES_COLUMNS[i][1].equals(mColName)) {
								if (DbSchema.MARCHANDISES_COLUMNS[i][5].equals("YES")) {
									values.put(mColName, entry1.getValue());
									break;
								}
							}
						}
					}

					String mCondition;

					String mMarchIdOrig = mData.get("MARCH_ID_ORIG");

					args = new String[] { mMarchIdOrig };
					condition = "MARCH_ID_ORIG = " + sqlLiteral(mMarchIdOrig);

					String[][] colonnes = {
					{ "MARCH_ID_ORIG" },
					{ "MARCH_ETAT_FROM_WEB" },
					{ "MARCH_OLDVALUES" } };

					maj = false;
					ins = false;
					Map<String, HashMap<String, String>> mDataMarch = new TreeMap();
					// The result is keyed by MARCH_ID_ORIG, so containsKey below tells whether
					// this merchandise already exists locally.
					mDataMarch = queryTable(2, "table_marchandises", "MARCH_ID_ORIG", colonnes, condition);

					// Si on a trouvé une marchandise avec cet id
					if (mDataMarch.containsKey(mMarchIdOrig)) {
						// For MOD the row is rewritten only when the incoming MARCH_OLDVALUES
						// differs from the stored one. Identical text means this change was
						// already applied.
						if ("MOD".equals(lEtat)) {
							mCondition = mData.get("MARCH_OLDVALUES");

							if (mCondition.equals(mDataMarch.get(mMarchIdOrig).get("MARCH_OLDVALUES"))) {
								maj = false;
							}
							else {
								maj = true;
							}

							// Si cette marchandise a été supprimée
						}
						else if ("SUPPR".equals(lEtat)) {
							// A SUPPR is written only once. When the local row already carries
							// SUPPR, nothing is written.
							String lEtatSuppr = "SUPPR";
							if (!lEtatSuppr.equals(mDataMarch.get(mMarchIdOrig).get("MARCH_ETAT_FROM_WEB"))) {
								maj = true;
							}
						}

						// On insère si c'est une nouvelle marchandise
					}
					else if (("NEW".equals(lEtat)) || ("MOD".equals(lEtat))) {
						// An unknown merchandise is inserted for NEW or MOD. An unknown SUPPR is
						// dropped.
						ins = true;
					}

					if ((maj) || (ins)) {

						long res = -1L;
						try {
							if (maj) {
								res = database.update("table_marchandises", values, "MARCH_ID_ORIG = ?", args);
							}
							else if (ins) {
								res = database.insert("table_marchandises", null, values);
							}
							// A failed write is only logged. Merchandise rows never increase nb,
							// so they alone never trigger the counter bump or the notification.
							if (res == -1L) {
								Log.d("BDD", "Impossible d'insérer la marchandise : " + mMarchIdOrig);
							}
						}
						catch (Exception e) {
							Log.v("THEMAJ", "Erreur : " + e.getMessage());
						}
					}

				}
				else if (mClé.contains("CHLIB-")) {
					// Free fields are matched on the pair CHLIB_CLE_RAT and CHLIB_CHAMP. args
					// binds the same pair, in the same order, for the update below.
					values = new ContentValues();

					String lEtat = mData.get("CHLIB_ETAT_FOR_MOBILE");
					if ("".equals(lEtat) || lEtat == null) {
						lEtat = "NEW";
					}
					values.put("CHLIB_ETAT_FROM_WEB", lEtat);
					values.put("CHLIB_ETAT_FROM_WEB_CHECKED", "NO");
					for (Map.Entry<String, String> entry1 : mData.entrySet()) {
						String mColName = entry1.getKey();
						for (int i = 0; i < DbSchema.CHAMPS_LIBRES_COLUMNS.length; i++) {
							if (DbSchema.CHAMPS_LIBRES_COLUMNS[i][1].equals(mColName)) {
								if (DbSchema.CHAMPS_LIBRES_COLUMNS[i][5].equals("YES")) {
									values.put(mColName, entry1.getValue());
									break;
								}
							}
						}
					}

					String mCleRat = mData.get("CHLIB_CLE_RAT");
					String mChampRat = mData.get("CHLIB_CHAMP");

					args = new String[] { mCleRat, mChampRat };
					condition = "CHLIB_CLE_RAT = " + sqlLiteral(mCleRat) + " AND CHLIB_CHAMP = " + sqlLiteral(mChampRat);

					String[][] colonnes = {
					{ "ID" },
					{ "CHLIB_ETAT_FROM_WEB" },
					{ "CHLIB_OLDVALUES" },
					{ "CHLIB_CHAMP" },
					{ "CHLIB_VAL" } };

					maj = false;
					ins = false;
					Map<String, HashMap<String, String>> mDataChlib = new TreeMap();
					// The condition already restricts the query to this CHLIB_CLE_RAT, so keying
					// the result by CHLIB_CHAMP alone is enough to find the pair.
					mDataChlib = queryTable(2, "table_champs_libres", "CHLIB_CHAMP", colonnes, condition);

					// Lien web/mobile via CHLIB_CLE_RAT et CHLIB_CHAMP
					if ((mDataChlib.containsKey(mChampRat) == true)) {
						if ("MOD".equals(lEtat)) {
							maj = true;
							// While checkVersion is still 1, the previous CHLIB_VAL is kept. If
							// the value really changes, the field name joins listeChlibModifs and
							// CHLIB_OLDVALUES becomes {"CHLIB_VAL": old}. If it is unchanged, any
							// incoming CHLIB_OLDVALUES is removed so the stored one stays.
							if (checkVersion != 0) {
								try {
									String chlibValOld = (String) ((HashMap) mDataChlib.get(mChampRat)).get("CHLIB_VAL");
									String chlibVal = mData.get("CHLIB_VAL");

									// si valeur modifiée uniquement
									if (!chlibValOld.equals(chlibVal)) {
										if (!listeChlibModifs.contains(mData.get("CHLIB_CHAMP"))) {
											listeChlibModifs.add(mData.get("CHLIB_CHAMP"));
										}

										JSONObject json = new JSONObject();
										json.put("CHLIB_VAL", chlibValOld);
										values.put("CHLIB_OLDVALUES", json.toString());
									}
									else {
										values.remove("CHLIB_OLDVALUES");
									}
								}
								catch (JSONException ignored) {
								}
							}
						}
						else if ("SUPPR".equals(lEtat)) {
							// A deletion is written as an update carrying the SUPPR state, and it
							// turns off change tracking for the rest of the batch.
							maj = true;
							checkVersion = 0;
						}
						else {
							// A known pair that arrives with NEW, or any state other than MOD or
							// SUPPR, is inserted again rather than updated.
							ins = true;
						}

					}
					else if (("NEW".equals(lEtat)) || ("MOD".equals(lEtat))) {
						// Inserting an unknown pair also turns off change tracking, so the batch's
						// notification no longer depends on watched fields.
						ins = true;
						checkVersion = 0;
					}

					if ((maj) || (ins)) {

						long res = -1L;
						try {
							if (maj) {
								res = database.update("table_champs_libres", values, "CHLIB_CLE_RAT = ? AND CHLIB_CHAMP = ?", args);
							}
							else if (ins) {
								res = database.insert("table_champs_libres", null, values);
							}
							// Every successful free-field write counts toward nb, unlike
							// merchandise.
							if (res != -1L) {
								nb++;
							}
							else {
								Log.d("BDD", "Impossible d'insérer le champ libre");
							}
						}
						catch (Exception e) {
							Log.v("THEMAJ", "Erreur : " + e.getMessage());
						}
					}
				}
				else if (mClé.contains("DOCUMENTS-")) {

					// Documents arrive with the server's ID. The loop renames it to DOC_ID_WEB so
					// that it lands in that column and the local ID is left to SQLite.
					values = new ContentValues();

					String lEtat = mData.get("DOC_ETAT_FOR_MOBILE");
					if ("".equals(lEtat) || lEtat == null) {
						lEtat = "NEW";
					}
					values.put("DOC_ETAT_FROM_WEB", lEtat);
					for (Map.Entry<String, String> entry1 : mData.entrySet()) {
						String mColName = entry1.getKey();
						if (mColName.equals("ID")) {
							mColName = "DOC_ID_WEB";
						}
						for (int i = 0; i < DbSchema.DOCS_COLUMNS.length; i++) {
							if (DbSchema.DOCS_COLUMNS[i][1].equals(mColName)) {
								if (DbSchema.DOCS_COLUMNS[i][5].equals("YES")) {
									values.put(mColName, entry1.getValue());
									break;
								}
							}
						}
					}

					String mIdWeb = mData.get("ID");
					args = new String[] { mData.get("ID") };
					condition = "DOC_ID_WEB = " + sqlLiteral(mIdWeb);

					String[][] colonnes = {
					{ "DOC_ID_WEB" }
					};

					maj = false;
					ins = false;
					Map<String, HashMap<String, String>> mDataDoc = new TreeMap();
					mDataDoc = queryTable(2, "table_docs", "DOC_ID_WEB", colonnes, condition);

					// An existing document is updated for MOD or SUPPR and left alone for NEW. An
					// unknown one is inserted for NEW or MOD.
					if (mDataDoc.containsKey(mIdWeb) == true) {
						if (("MOD".equals(lEtat)) || ("SUPPR".equals(lEtat))) {
							maj = true;
						}

					}
					else if (("NEW".equals(lEtat)) || ("MOD".equals(lEtat))) {
						ins = true;
					}

					if ((maj) || (ins)) {

						long res = -1L;
						try {
							if (maj) {
								res = database.update("table_docs", values, "DOC_ID_WEB = ?", args);
							}
							else if (ins) {
								res = database.insert("table_docs", null, values);
							}
							if (res != -1L) {
								nb++;
							}
							else {
								Log.d("BDD", "Impossible d'insérer le document");
							}
						}
						catch (Exception e) {
							Log.v("THEMAJ", "Erreur : " + e.getMessage());
						}
					}
				}
				else if (mClé.contains("CB-")) {
					// Construction des valeurs selon les colonnes retournées
					values = new ContentValues();
					String lEtat = mData.get("CB_ETAT_FOR_MOBILE");
					if ("".equals(lEtat) || lEtat == null) {
						lEtat = "NEW";
					}
					values.put("CB_ETAT_FROM_WEB", lEtat);
					// Barcodes received from the server are marked YES. getUnsentRecords selects
					// CB_ETAT_FOR_WEB_CHECKED = 'NO', so these rows are never sent back.
					values.put("CB_ETAT_FOR_WEB_CHECKED", "YES");
					for (Map.Entry<String, String> entry1 : mData.entrySet()) {
						String mColName = entry1.getKey();
						if (mColName.equals("ID")) {
							mColName = "CB_ID_WEB";
						}
						for (int i = 0; i < DbSchema.CB_COLUMNS.length; i++) {
							if (DbSchema.CB_COLUMNS[i][1].equals(mColName)) {
								if (DbSchema.CB_COLUMNS[i][5].equals("YES")) {
									values.put(mColName, entry1.getValue());
									break;
								}
							}
						}
					}

					String mIdWeb = mData.get("ID");
					args = new String[] { mData.get("ID") };
					condition = "CB_ID_WEB = " + sqlLiteral(mIdWeb);

					String[][] colonnes = {
					{ "CB_ID_WEB" }
					};

					maj = false;
					ins = false;
					Map<String, HashMap<String, String>> mDataCb = new TreeMap();
					mDataCb = queryTable(2, "table_cb", "CB_ID_WEB", colonnes, condition);

					if (mDataCb.containsKey(mIdWeb) == true) {
						if (("MOD".equals(lEtat)) || ("SUPPR".equals(lEtat))) {
							maj = true;
						}

					}
					else if (("NEW".equals(lEtat)) || ("MOD".equals(lEtat))) {
						ins = true;
					}

					if ((maj) || (ins)) {

						long res = -1L;
						try {
							if (maj) {
								res = database.update("table_cb", values, "CB_ID_WEB = ?", args);
							}
							else if (ins) {
								res = database.insert("table_cb", null, values);
							}
							if (res != -1L) {
								nb++;
							}
							else {
								Log.d("BDD", "Impossible d'insérer le cb");
							}
						}
						catch (Exception e) {
							Log.v("THEMAJ", "Erreur : " + e.getMessage());
						}
					}
				}
				else {
					String lEtat = "";
					// Mode FORCE : ne pas tenir compte de l'état local de l'étape
					boolean tempSuppr = false;

					// For NEW- and MOD- keys the state is the first three characters of the key,
					// so those keys must start with the prefix. FORCE- is stored as NEW and
					// bypasses the local checks below. Unrecognised keys are logged and skipped.
					if ((mClé.contains("NEW-")) || (mClé.contains("MOD-"))) {
						lEtat = mClé.substring(0, 3);
					}
					else if (mClé.contains("FORCE-")) {
						lEtat = "NEW";
						tempSuppr = true;
					}
					else if (mClé.contains("SUPPR-")) {
						lEtat = "SUPPR";
					}
					else {
						Log.v("traiterMajPlanning", "Mode etape non reconnu");
					}

					if (!"".equals(lEtat)) {
						HashMap<String, String> mDataEtape = entry.getValue();
						values = new ContentValues();
						String mIdWeb = mDataEtape.get("ET_ID_WEB");
						args = new String[] { mIdWeb };
						// Both CHECKED flags are reset to 'NO' so that the written row is marked
						// as not yet checked. They are removed again below when a MOD turns out to
						// change no column.
						values.put("ET_ETAT_FROM_WEB", lEtat);
						values.put("ET_ETAT_FROM_WEB_CHECKED", "NO");
						values.put("ET_ETAT_PLANNING_CHECKED", "NO");

						values.put("ET_DATEHEURE_MOD", mDataEtape.get("ET_DATEHEURE_MOD"));

						condition = "ET_ID_WEB = " + sqlLiteral(mIdWeb);

						Map<String, HashMap<String, String>> mDataMajEtape = new TreeMap();
						mDataMajEtape = queryTable(2, "table_etapes", "ET_ID_WEB", DbSchema.getColumnNames(DbSchema.ETAPES_COLUMNS), condition);

						maj = false;
						ins = false;
						int supprTemp = 0;
						// For an existing étape that is not forced, supprTemp is set in two cases:
						// the stored ET_ETAT is "4", or the stored web state is SUPPR and
						// ET_CHAUFFEUR is not A_QUAI. Such a row is not rewritten, but an event is
						// still added below.
						if ((mDataMajEtape != null) && (mDataMajEtape.containsKey(mIdWeb) == true)) {
							if (!tempSuppr) {
								if ((mDataMajEtape.get(mIdWeb).get("ET_ETAT") != null) && (!"".equals(mDataMajEtape.get(mIdWeb).get("ET_ETAT")))
										&& ("4".equals(mDataMajEtape.get(mIdWeb).get("ET_ETAT")))) {
									supprTemp = 1;
								}
								if ((mDataMajEtape.get(mIdWeb).get("ET_ETAT_FROM_WEB") != null) && (!"".equals(mDataMajEtape.get(mIdWeb).get("ET_ETAT_FROM_WEB")))
										&& ("SUPPR".equals(mDataMajEtape.get(mIdWeb).get("ET_ETAT_FROM_WEB")))
										&& (!"A_QUAI".equals(mDataMajEtape.get(mIdWeb).get("ET_CHAUFFEUR")))) {
									supprTemp = 1;
								}

							}
							maj = true;
						}

						boolean suppr = "SUPPR".equals(lEtat);

						// Incoming columns flagged YES in DbSchema.ETAPES_COLUMNS overwrite the
						// values. ET_OLDVALUES is then removed because it is computed locally and
						// never taken from the server.
						if (supprTemp != 1) {
							for (Map.Entry<String, String> entry1 : mData.entrySet()) {
								String mColName = entry1.getKey();
								for (int i = 0; i < DbSchema.ETAPES_COLUMNS.length; i++) {
									if (DbSchema.ETAPES_COLUMNS[i][1].equals(mColName)) {
										if (DbSchema.ETAPES_COLUMNS[i][5].equals("YES")) {
											values.put(mColName, entry1.getValue());
											break;
										}
									}
								}
							}

							values.remove("ET_OLDVALUES");

							if (!suppr) {
								// An existing étape becomes MOD. Every stored column except the
								// state and old-value columns is compared with the incoming value.
								// Differing stored values go into ET_OLDVALUES as JSON and their
								// names into colModifs. For example, stored ET_DATE A and incoming
								// B give {"ET_DATE":"A"}. If nothing differs, the two CHECKED
								// flags are dropped and the stored ones are kept.
								if (maj) {
									lEtat = "MOD";
									values.put("ET_ETAT_FROM_WEB", lEtat);
									HashMap<String, String> eltsOnBase = new HashMap();
									eltsOnBase = (HashMap) mDataMajEtape.get(mIdWeb);

									HashMap<String, String> eltsPourJson = new HashMap();

									Set<String> clés = eltsOnBase.keySet();

									for (String key : clés) {

										if ((key.equals("ET_OLDVALUES")) || (key.equals("ET_ETAT_FROM_WEB_CHECKED")) || (key.equals("ET_ETAT")) || (key.equals("ET_ETAT_FROM_WEB")) || (key.equals("ET_ETAT_PLANNING_CHECKED"))) {
											continue;
										}

										String val1 = eltsOnBase.get(key);

										// val1 is the stored value. Only columns that also arrived
										// in this record are compared.
										if ((values.containsKey(key)) && (!val1.equals(values.getAsString(key)))) {
											eltsPourJson.put(key, val1);
											colModifs.put(key, key);
										}

									}

									if (eltsPourJson.size() > 0) {
										JSONObject json = new JSONObject(eltsPourJson);
										values.put("ET_OLDVALUES", json.toString());
									}
									else {
										values.remove("ET_ETAT_PLANNING_CHECKED");
										values.remove("ET_ETAT_FROM_WEB_CHECKED");
									}

								}
								else {
									// A new étape turns off change tracking, so the notification
									// is shown whatever changed in the batch.
									lEtat = "NEW";
									values.put("ET_ETAT_FROM_WEB", lEtat);
									checkVersion = 0;
								}

								try {
									ins = false;
									// A MOD is written as an update. If no row matched (res2 < 1),
									// ins becomes true and the next block inserts the same values,
									// so a row that has disappeared is recreated.
									if (("MOD".equals(lEtat)) || (ins)) {
										ins = false;

										int res2 = database.update("table_etapes", values, "ET_ID_WEB = ?", args);

										ins = res2 < 1;
										if (!ins) {
											nb++;
										}
									}

									if (("NEW".equals(lEtat)) || (ins)) {
										if (database.insert("table_etapes", null, values) != -1L) {
											nb++;
										}
										else {
											Log.d("BDD", "Impossible d'insérer l'étape : " + mIdWeb);
										}
									}
								}
								catch (Exception e) {
									Log.v("THEMAJ", "Erreur : " + e.getMessage());
								}
							}
							else if (maj) {
								// A SUPPR of an existing étape writes the SUPPR state and flags
								// without the server's columns. A SUPPR for an unknown étape
								// writes nothing but still adds the event below.
								try {
									int results = database.update("table_etapes", values, "ET_ID_WEB = ?", args);
									if (results > 0) {
										nb++;
									}
									checkVersion = 0;
								}
								catch (Exception e) {
									Log.v("THEMAJ", "Erreur : " + e.getMessage());
								}
							}
						}

						// Every recognised étape record adds a status "0" event stamped with the
						// current local date (dd/MM/yyyy) and time. Its EVT_INFOS JSON holds
						// ET_DATEHEURE_MOD, plus "mod": true when a status "0" event already
						// existed for the étape and "suppr": true for deletions.
						String mType = "0";
						String mReq = "select * from table_evt where ET_ID = ? and EVT_ETAT = ?";
						Cursor c = database.rawQuery(mReq, new String[] { String.valueOf(mIdWeb), mType });
						int mNbEvt = c.getCount();
						c.close();

						Boolean hasEvt = Boolean.valueOf(false);
						if (mNbEvt > 0) {
							hasEvt = Boolean.valueOf(true);
						}
						String mDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis()));
						String mHeure = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));

						JSONObject json = new JSONObject();
						json.put("ET_DATEHEURE_MOD", values.getAsString("ET_DATEHEURE_MOD"));
						if (hasEvt.booleanValue() == true) {
							json.put("mod", Boolean.valueOf(true));
						}
						if (suppr) {
							json.put("suppr", Boolean.valueOf(true));
						}
						// addEvent writes through the same handle while the transaction is open,
						// so these events are committed or rolled back together with the étape
						// writes.
						addEvent(mIdWeb, mType, mDate, mHeure, false, json.toString(), null);
						evtAdded = true;
						values.clear();
					}
				}
			}
			// The batch is committed at this point. stored records this, so an exception raised
			// later by the notification code no longer resets nb or evtAdded, and endTransaction
			// in the finally block commits.
			database.setTransactionSuccessful();
			stored = true;
			Log.v("TRANSACTION", "Fin traiterMajPlanning : setTransactionSuccessful");

			// Skipped entirely in GET_A_QUAI mode or when nothing was counted. Otherwise
			// LAST_SERVICE_MAJ is increased by one, with an empty setting treated as 0.
			if (!"GET_A_QUAI".equals(mode) && nb > 0) {
				String mLastServiceSQL = PreferenceStore.getSetting(null, PreferenceStore.INT, "LAST_SERVICE_MAJ");
				int mLastService;
				if (!"".equals(mLastServiceSQL)) {
					mLastService = Integer.valueOf(mLastServiceSQL).intValue();
				}
				else {
					mLastService = 0;
				}
				mLastService++;
				PreferenceStore.putSetting(null, PreferenceStore.INT, "LAST_SERVICE_MAJ", String.valueOf(mLastService));

				// Sans nouveauté, on ne notifie que si un champ surveillé a changé
				boolean mShow = true;
				// With checkVersion still 1, meaning the batch held only modifications, the
				// notification needs a watched field. It is shown if colModifs holds a name from
				// the mobileFieldsToCheck.ET list, or if a changed free field is in
				// mobileFieldsToCheck.CHLIB. A missing or empty list counts as watching
				// everything. Example: colModifs {ET_DATE}, an ET list without ET_DATE and no
				// free-field change give no notification.
				if (checkVersion != 0) {
					AppConfig appConf = AppConfig.getInstance();
					mShow = false;
					if (colModifs.size() > 0) {
						JSONArray listeChamps = appConf.getArray("mobileFieldsToCheck.ET", null);
						if ((listeChamps != null) && (listeChamps.length() > 0)) {
							for (int index = 0; index < listeChamps.length(); index++) {
								String champs = listeChamps.getString(index);
								if (colModifs.containsKey(champs)) {
									mShow = true;
									break;
								}
							}
						}
						else {
							mShow = true;
						}
					}
					if ((mShow == false) && (listeChlibModifs.size() > 0)) {
						JSONArray listeChamps = appConf.getArray("mobileFieldsToCheck.CHLIB", null);
						if ((listeChamps != null) && (listeChamps.length() > 0)) {
							for (int index = 0; index < listeChamps.length(); index++) {
								String champs = listeChamps.getString(index);
								if (listeChlibModifs.contains(champs)) {
									mShow = true;
									break;
								}
							}
						}
						else {
							mShow = true;
						}
					}
				}
				if (mShow) {
					NotificationHelper.showNotification(1);
				}
			}
		}
		catch (Exception e) {
			Log.e("THEMAJ", "Erreur : " + e.getMessage());
			if (!stored) {
				nb = 0;
				evtAdded = false;
			}
		}
		finally {
			// Always ends the transaction. It commits when setTransactionSuccessful was reached
			// and rolls back otherwise.
			database.endTransaction();
			Log.v("TRANSACTION", "Fin traiterMajPlanning : endTransaction");
		}

		// These service calls run only after the transaction is closed, so the resynchronisation
		// works on committed events.
		if (evtAdded) {
			TruckAccessService.resetDatabase();
			TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(6));
			TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(3));
		}

		return nb;
	}

	/**
	 * Inserts every received message in one transaction with MES_ETAT_FOR_WEB_CHECKED 'YES', so
	 * the messages are not pushed back to the server, and MES_ETAT_FROM_WEB_CHECKED 'NO'. No
	 * duplicate check is made, so a message received twice is inserted twice. Returns the number
	 * of successful inserts.
	 */
	public int processMessageUpdates(SortedMap<String, HashMap<String, String>> records) {

		String mClé;
		HashMap<String, String> mData;
		ContentValues values;
		int nb;

		ensureOpen();

		nb = 0;

		if (records == null) {
			return nb;
		}

		try {
			Log.v("TRANSACTION", "Debut traiterMajMessages : beginTransactionNonExclusive");
			database.beginTransactionNonExclusive();

			// Pour chaque ligne reçue
			for (Map.Entry<String, HashMap<String, String>> entry : records.entrySet()) {
				mClé = entry.getKey();
				mData = entry.getValue();

				// Construction des valeurs selon les colonnes retournées
				values = new ContentValues();

				// On indique qu'il ne faut pas push ces messages
				// au serveur, ils viennent de là.

				values.put("MES_ETAT_FROM_WEB_CHECKED", "NO");

				values.put("MES_ETAT_FOR_WEB_CHECKED", "YES");

				for (Map.Entry<String, String> entry1 : mData.entrySet()) {
					String mColName = entry1.getKey();
					for (int i = 0; i < DbSchema.MESSAGES_COLUMNS.length; i++) {
						if (DbSchema.MESSAGES_COLUMNS[i][1].equals(mColName)) {
							if (DbSchema.MESSAGES_COLUMNS[i][5].equals("YES")) {
								values.put(mColName, entry1.getValue());
								break;
							}
						}
					}
				}
				long res = database.insert("table_messages", null, values);
				if (res != -1L) {
					nb++;
				}

				values.clear();
			}
			database.setTransactionSuccessful();
			Log.v("TRANSACTION", "Fin traiterMajMessages : setTransactionSuccessful");

		}
		catch (Exception e) {
			Log.v("THEMAJ", "Erreur : " + e.getMessage());
		}
		finally {
			database.endTransaction();
			Log.v("TRANSACTION", "Fin traiterMajMessages : endTransaction");
			// The notification and the broadcast run after endTransaction and are decided by nb
			// alone.
			if (nb > 0) {
				NotificationHelper.showNotification(2);
				Context context = TruckAccessMobileApplication.getAppContext();
				// Receivers registered for this action through LocalBroadcastManager are told that
				// new messages were stored.
				Intent notifyIntent = new Intent("calnevio.truckaccess.BROADCAST_NEW_MESSAGE");
				LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
			}
		}

		return nb;
	}

	// Parcours de la liste de maj documents

	public int processDocumentUpdates(SortedMap<String, HashMap<String, String>> records) {

		// Upserts documents from the server in one transaction and returns how many rows were
		// written. Unlike the DOCUMENTS- branch of processPlanningUpdate, any existing document is
		// updated whatever its incoming state. An unknown one is inserted only for NEW or MOD.
		String condition;
		int nb;

		ensureOpen();

		nb = 0;

		if (records == null) {
			return nb;
		}

		try {
			Log.v("TRANSACTION", "Debut traiterMajMessages : beginTransactionNonExclusive");
			database.beginTransactionNonExclusive();

			for (Map.Entry<String, HashMap<String, String>> entry : records.entrySet()) {
				HashMap<String, String> mData = entry.getValue();

				// Construction des valeurs selon les colonnes retournées
				ContentValues values = new ContentValues();
				for (Map.Entry<String, String> entry1 : mData.entrySet()) {
					String mColName = entry1.getKey();
					if (mColName.equals("ID")) {
						mColName = "DOC_ID_WEB";
					}
					for (int i = 0; i < DbSchema.DOCS_COLUMNS.length; i++) {
						if (DbSchema.DOCS_COLUMNS[i][1].equals(mColName)) {
							if (DbSchema.DOCS_COLUMNS[i][5].equals("YES")) {
								values.put(mColName, entry1.getValue());
								break;
							}
						}
					}
				}
				String lEtat = mData.get("DOC_ETAT_FOR_MOBILE");
				if ("".equals(lEtat) || lEtat == null) {
					lEtat = "NEW";
				}
				// Put after the column loop, so the computed state (NEW by default) overrides any
				// DOC_ETAT_FROM_WEB copied from the record.
				values.put("DOC_ETAT_FROM_WEB", lEtat);
				String mDocIdWeb = mData.get("ID");
				String[] args = new String[] { mData.get("ID") };
				condition = "DOC_ID_WEB = " + sqlLiteral(mDocIdWeb);
				String[][] colonnes = {
				{ "DOC_ID_WEB" }
				};
				boolean maj = false, ins = false;
				Map<String, HashMap<String, String>> mDataDoc = new TreeMap();
				mDataDoc = queryTable(2, "table_docs", "DOC_ID_WEB", colonnes, condition);
				if (mDataDoc.containsKey(mDocIdWeb) == true) {
					maj = true;
				}
				else if ("NEW".equals(lEtat) || "MOD".equals(lEtat)) {
					ins = true;
				}
				if (maj || ins) {
					long res = -1;
					try {
						if (maj) {
							res = database.update("table_docs", values, "DOC_ID_WEB = ?", args);
						}
						else if (ins) {
							res = database.insert("table_docs", null, values);
						}
						if (res != -1) {
							nb++;
						}
						else {
							Log.d("BDD", "Impossible d'insérer le document");
						}
					}
					catch (Exception e) {
						Log.v("THEMAJ", "Erreur : " + e.getMessage());
					}
				}
				values.clear();
			}
			database.setTransactionSuccessful();
			Log.v("TRANSACTION", "Fin traiterMajDocuments : setTransactionSuccessful");
		}
		catch (Exception e) {
			Log.v("THEMAJ", "Erreur : " + e.getMessage());
		}
		finally {
			database.endTransaction();
			Log.v("TRANSACTION", "Fin traiterMajDocuments : endTransaction");
		}

		return nb;
	}

	/**
	 * Builds ContentValues that pair cols[i] with arg2[i], then updates the rows matching
	 * whereCols, with whereArgs bound to its ? placeholders. Returns the number of rows changed,
	 * or 0 when none match or anything throws.
	 */
	public int updateRows(int noDb, String table, String[] cols, String[] arg2, String whereCols, String[] whereArgs) {
		int res = 0;

		ensureOpen();

		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < cols.length; i++) {
				values.put(cols[i], arg2[i]);
			}

			res = database.update(table, values, whereCols, whereArgs);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Deletes the rows matching whereGlobal, with colonnes bound to its placeholders. Returns the
	 * number of rows deleted, or 0 after logging any exception.
	 */
	public int deleteRows(String table, String whereGlobal, String[] colonnes) {

		ensureOpen();

		try {
			return database.delete(table, whereGlobal, colonnes);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads every row of the cursor into a TreeMap of column name to string value. With clé, the
	 * map key is that column's value, plus "-" and the clé2 value when clé2 is given. Without clé,
	 * rows are keyed by their 1-based position padded to ten digits. Rows with equal keys
	 * overwrite each other, and the last one read wins. The cursor is read to its end but not
	 * closed.
	 */
	public static SortedMap<String, HashMap<String, String>> cursorToMap(Cursor c, String clé, String clé2) {
		SortedMap<String, HashMap<String, String>> res;
		HashMap<String, String> row;

		res = new TreeMap();

		int colCount = c.getColumnCount();
		String cols[] = c.getColumnNames();

		boolean ok = true;
		int keyIndex = -1;
		int key2Index = -1;
		boolean hasKey = (clé != null) && (!"".equals(clé));
		boolean hasKey2 = (clé2 != null) && (!"".equals(clé2));

		for (int i = 0; i < colCount; i++) {
			// Column names are trimmed both for the key lookup and for use as row keys.
			cols[i] = cols[i].trim();

			if ((hasKey) && (clé.equals(cols[i]))) {
				keyIndex = i;
			}
			if ((hasKey2) && (clé2.equals(cols[i]))) {
				key2Index = i;
			}
		}

		try {
			int index = 0;
			while (c.moveToNext()) {
				index++;
				row = new HashMap();

				String colVal;

				String colKey = "";
				String colKey2 = "";

				for (int ii = 0; ii < colCount; ii++) {
					try {
						// A value that getString cannot read is retried as an int. If that fails
						// too, the column is left out of this row only, because ok is reset after
						// each column.
						colVal = c.getString(ii);
					}
					catch (Exception e) {
						try {
							colVal = String.valueOf(c.getInt(ii));
							if (!"".equals(colVal)) {
								colVal = colVal.trim();
							}
						}
						catch (Exception e2) {
							Log.v("BDD", "Erreur map put : " + e.getMessage());
							colVal = null;
							ok = false;
						}
					}
					if (ok) {
						row.put(cols[ii], colVal);

						if ((hasKey) && (ii == keyIndex)) {
							// Clé numérique alignée à droite pour le tri
							if (c.getType(ii) == 1) {
								// Integer-typed key columns (Cursor.FIELD_TYPE_INTEGER is 1) are
								// right-aligned to ten characters so that string order matches
								// numeric order. Padded, 7 becomes "         7" and sorts before "
								// 12"; unpadded, "7" would sort after "12".
								colKey = String.format(Locale.ENGLISH, "%10s", colVal);
							}
							else {
								colKey = colVal;
							}
						}
						if ((hasKey2) && (ii == key2Index)) {
							// With clé ET_ID and clé2 ID, a row with ET_ID E5 and ID 9 gets the
							// key "E5-9". Callers split such keys on "-" and compare the first
							// part, which assumes the clé values contain no dash.
							colKey2 = "-" + colVal.trim();
						}
					}
					ok = true;
				}
				if (hasKey) {
					res.put(colKey + colKey2, row);
				}
				else {
					// Example: the third row gives "000000000000" + "3", cut to its last ten
					// characters, "0000000003".
					String valFinal = "000000000000" + String.valueOf(index);
					valFinal = valFinal.substring(valFinal.length() - 10);
					res.put(valFinal, row);
				}
			}
		}
		catch (Exception e) {
			Log.v("BDD", "Erreur cursortomap : " + e.getMessage());
		}
		return res;
	}

	/**
	 * Groups cursor rows into lists keyed by the raw string value of column clé, keeping cursor
	 * order inside each list. Keys are not padded, so numeric keys sort as text. The cursor is not
	 * closed here.
	 */
	public static TreeMap<String, ArrayList<HashMap<String, String>>> cursorToGroupedMap(Cursor c, String clé) {
		TreeMap<String, ArrayList<HashMap<String, String>>> res;
		HashMap<String, String> row;

		res = new TreeMap();

		int colCount = c.getColumnCount();
		String cols[] = c.getColumnNames();

		boolean ok;
		int keyIndex = -1;
		boolean hasKey = (clé != null) && (!"".equals(clé));

		for (int i = 0; i < colCount; i++) {
			cols[i] = cols[i].trim();

			if ((hasKey) && (clé.equals(cols[i]))) {
				keyIndex = i;
			}
		}

		try {
			while (c.moveToNext()) {
				int ii = 0;
				ok = true;
				row = new HashMap();

				String colVal;

				String colKey = "";

				for (ii = 0; ii < colCount; ii++) {
					try {
						colVal = c.getString(ii);
						ok = true;
					}
					catch (Exception e) {
						try {
							colVal = String.valueOf(c.getInt(ii));
							if (!"".equals(colVal)) {
								colVal = colVal.trim();
							}
							ok = true;
						}
						catch (Exception e2) {
							Log.v("BDD", "Erreur map put : " + e.getMessage());
							colVal = null;
							ok = false;
						}
					}
					if (ok) {
						row.put(cols[ii], colVal);

						if ((hasKey) && (ii == keyIndex)) {
							colKey = colVal;
						}
					}
				}

				// Rows whose key value is null are dropped, and so are all rows when clé is null
				// or empty.
				if ((!hasKey) || (colKey == null)) {} else if (res.containsKey(colKey)) {
					((ArrayList) res.get(colKey)).add(row);
				}
				else {
					ArrayList<HashMap<String, String>> rows = new ArrayList();
					rows.add(row);
					res.put(colKey, rows);
				}
			}
		}
		catch (Exception e)
		{
			Log.v("BDD", "Erreur cursortomap : " + e.getMessage());
		}
		return res;
	}

	/**
	 * Runs any SQL text and returns one JSONObject per row, mapping column name to string, with
	 * SQL NULL written as "". It does not call ensureOpen. On failure it returns the rows gathered
	 * so far.
	 */
	public JSONArray rawQueryToJson(String query) {
		JSONArray rows = new JSONArray();

		JSONObject vals;

		try {
			Cursor cursor = database.rawQuery(query, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int totalColumn = cursor.getColumnCount();
				vals = new JSONObject();
				for (int i = 0; i < totalColumn; i++) {
					if (cursor.getColumnName(i) != null) {
						try {
							if (cursor.getString(i) != null) {
								vals.put(cursor.getColumnName(i), cursor.getString(i));
							}
							else {
								vals.put(cursor.getColumnName(i), "");
							}
						}
						catch (Exception ignored) {}
					}
				}
				rows.put(vals);
				cursor.moveToNext();
			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return rows;
	}

	/**
	 * Returns the first planned étape of the current correspondent that is not SUPPR and has no
	 * non-TEMP event with EVT_ETAT 4, or null if there is none. With allInfos it also gathers the
	 * étapes that share its ET_GRP_MASSIF as sub-étapes and fills each one with events, photos,
	 * barcodes, merchandise and free fields. An exception in a later stage returns the étape with
	 * whatever had been attached so far.
	 */
	public Etape loadNextEtape(boolean allInfos) {

		ensureOpen();

		Etape etape = null;
		String affretSql;

		try {
			affretSql = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

			// CHAMP_TRI rebuilds a dd/MM/yyyy ET_DATE into a sortable prefix. substr(7) gives the
			// year; substr(4,5) gives the month, the slash and the first two year digits;
			// substr(1,2) gives the day. So DD/MM/YYYY becomes YYYY + MM/YY + DD. The planning
			// order is appended, or ET_GRP_MASSIF when the order is empty or null. Dates of any
			// other length contribute an empty prefix.
			String query = "SELECT table_etapes.*, " + "(CASE WHEN length(ET_DATE) = 10 THEN substr(ET_DATE, 7) || substr(ET_DATE, 4, 5) || substr(ET_DATE, 1, 2) ELSE '' END) "
					+ "|| (CASE WHEN (CASE WHEN ET_ORDRE_PLANIF = '' THEN NULL ELSE ET_ORDRE_PLANIF END) IS NULL THEN ET_GRP_MASSIF ELSE ET_ORDRE_PLANIF END) " + "AS CHAMP_TRI FROM table_etapes "
					+ "LEFT JOIN table_evt ON ET_ID = ET_ID_WEB AND EVT_ETAT = 4 AND  EVT_ETAT_FOR_WEB_CHECKED != 'TEMP' " + "WHERE ET_CHAUFFEUR = '" + affretSql + "' "
					+ "AND ET_ETAT_FROM_WEB <> 'SUPPR' AND table_evt.ID IS NULL ORDER BY CHAMP_TRI ASC LIMIT 1";

			Cursor c = database.rawQuery(query, null);

			SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", "");

			c.close();

			if (elts.size() <= 0) {
				return etape;
			}

			// The LIMIT 1 query returns at most one row, so firstKey is that row.
			etape = new Etape(elts.get(elts.firstKey()));

			if (!allInfos) {
				return etape;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return etape;
		}

		// Etape – Massifs
		try {
			String mGroupage = etape.resolve("ET_GRP_MASSIF");
			String mRequest;
			if ((mGroupage != null) && (!mGroupage.equals(""))) {
				// Group members must be at ET_ETAT 3 or below. The group is expanded only when
				// more than one row matches, and members whose SUPPR was already checked (YES) are
				// left out.
				mRequest = "select * from table_etapes where ET_CHAUFFEUR = '" + affretSql + "' AND ET_ETAT<=3 AND ET_ETAT_FROM_WEB <> 'SUPPR' AND ET_GRP_MASSIF = "
						+ DatabaseUtils.sqlEscapeString(mGroupage);
				Cursor c = database.rawQuery(mRequest, null);

				SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ORDRE", "ID");

				c.close();

				if (elts.size() > 1) {
					for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
						HashMap<String, String> itEtape = (HashMap) entry.getValue();

						String affrete_from_web_temp = itEtape.get("ET_ETAT_FROM_WEB");
						String affrete_checked_temp = itEtape.get("ET_ETAT_FROM_WEB_CHECKED");

						// Equivalent to keeping the row unless its state is SUPPR and its checked
						// flag is YES.
						if ((("SUPPR".equals(affrete_from_web_temp)) && (!"YES".equals(affrete_checked_temp))) || (!"SUPPR".equals(affrete_from_web_temp))) {

							etape.addSubEtape(new Etape(itEtape));
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return etape;
		}
		// Etape – Evts

		try {
			int i = 0;
			int mCount = etape.countSubEtapes();
			// Loops over the sub-étapes added above. For each one, the related tables are queried
			// again.
			while (i < mCount) {
				Etape itEtape = etape.getSubEtape(i);

				String mEtape = itEtape.resolve("ET_ID_WEB");
				String mEtapeCommande = itEtape.resolve("ET_ID_COMMANDE");
				String mEtapeOrigine = itEtape.resolve("ET_ID_ORIG");
				String mEtapeType = itEtape.resolve("ET_TYPE");
				String mEtapeSousType = itEtape.resolve("ET_SOUS_TYPE");
				String mEtapeTrajet = itEtape.resolve("ET_ID_TRAJET");

				String mRequest = "select * from table_evt where ET_ID = '" + mEtape + "' ";
				Cursor c = database.rawQuery(mRequest, null);

				// Keys are ET_ID-ID, so the loop below keeps rows whose key part before the first
				// dash equals the étape's ET_ID_WEB.
				SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ID", "ID");

				c.close();

				// etape – photo
				mRequest = "select * from table_photo where ET_ID = '" + mEtape + "'";
				c = database.rawQuery(mRequest, null);

				SortedMap<String, HashMap<String, String>> elts2 = cursorToMap(c, "ET_ID", "ID");

				c.close();

				// etape – cb
				mRequest = "select * from table_cb where CB_ETAT_FOR_WEB != 'SUPPR' AND ET_ID IS NOT NULL AND ET_ID != '' AND CB_DATEHEURE != '0000-00-00 00:00:00'";
				c = database.rawQuery(mRequest, null);

				TreeMap<String, ArrayList<HashMap<String, String>>> elts3 = cursorToGroupedMap(c, "ET_ID");

				c.close();

				// etape - cb qui ne correspondent à aucune étape (commande)
				mRequest = "select * from table_cb where CB_ETAT_FROM_WEB != 'SUPPR' AND (ET_ID IS NULL OR ET_ID = '') AND CB_DATEHEURE = '0000-00-00 00:00:00'";
				c = database.rawQuery(mRequest, null);

				TreeMap<String, ArrayList<HashMap<String, String>>> elts3bis = cursorToGroupedMap(c, "CB_ET_ID_COMMANDE");

				c.close();

				// etape – marchandise
				mRequest = "select * from table_marchandises where MARCH_ET_ID_COMMANDE = '" + mEtapeCommande + "'";
				c = database.rawQuery(mRequest, null);
				SortedMap<String, HashMap<String, String>> elts4 = cursorToMap(c, "MARCH_ET_ID_COMMANDE", "ID");
				c.close();

				// récupération des champs libres
				mRequest = "select * from table_champs_libres where CHLIB_CLE_RAT = '" + mEtapeCommande + "'";
				c = database.rawQuery(mRequest, null);
				SortedMap<String, HashMap<String, String>> elts5 = cursorToMap(c, "CHLIB_CLE_RAT", "CHLIB_CHAMP");
				c.close();

				for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
					String clé = entry.getKey();
					String[] valClés = clé.split("-");
					HashMap<String, String> data;
					Event evt;
					if (valClés.length > 0) {
						String valClé1 = valClés[0];
						data = (HashMap) entry.getValue();
						if (valClé1.equals(mEtape)) {
							evt = new Event(Integer.valueOf(data.get("ID")).intValue(), data.get("ET_ID"), data.get("EVT_ETAT"),
									data.get("EVT_DATE"), data.get("EVT_HEURE"), data.get("EVT_MARCH_ID_ORIG"), data.get("EVT_INFOS"),
									"TEMP".equals(data.get("EVT_ETAT_FOR_WEB_CHECKED")));

							itEtape.groups.add(evt);
						}
					}
				}

				for (Map.Entry<String, HashMap<String, String>> entry : elts2.entrySet()) {
					String clé = entry.getKey();
					String[] valClés = clé.split("-");

					if (valClés.length > 0) {
						String valClé1 = valClés[0];
						HashMap<String, String> data = entry.getValue();
						if (valClé1.equals(mEtape)) {
							Photo photo = new Photo(Integer.valueOf(data.get("ID")).intValue(), data.get("ET_ID"), data.get("PH_ET_ID_COMMANDE"),
									data.get("PH_CHEMIN"));

							itEtape.links.add(photo);
						}
					}
				}

				if (elts3.containsKey(mEtape)) {
					for (HashMap<String, String> item : elts3.get(mEtape)) {
						ScannedItem cb = new ScannedItem(Integer.valueOf(item.get("ID")), item.get("ET_ID"), item.get("CB_ET_ID_COMMANDE"),
								item.get("CB_CB"), item.get("CB_DATEHEURE"), Boolean.valueOf(false));
						itEtape.bilans.add(cb);
					}
				}

				if (elts3bis.containsKey(mEtapeCommande)) {
					for (HashMap<String, String> item : elts3bis.get(mEtapeCommande)) {
						ScannedItem cb = new ScannedItem(Integer.valueOf(item.get("ID")), null, item.get("CB_ET_ID_COMMANDE"), item.get("CB_CB"),
								item.get("CB_DATEHEURE"), Boolean.valueOf(true));
						itEtape.bilans.add(cb);
					}
				}

				// The commande's merchandise is sorted into candidate groups. The étape's ET_TYPE
				// and ET_SOUS_TYPE then choose which group becomes massifMarchandises.
				HashMap<String, ArrayList<Merchandise>> groupes = new HashMap();

				groupes.put("CHARG_DIRECT", new ArrayList());
				groupes.put("CHARG_COMMANDE", new ArrayList());

				groupes.put("LIVR_DIRECT", new ArrayList());
				groupes.put("LIVR_COMMANDE", new ArrayList());

				groupes.put("CHARG_QUAI_FOR_CHARG", new ArrayList());
				groupes.put("CHARG_QUAI_FOR_LIVR", new ArrayList());

				groupes.put("LIVR_QUAI_FOR_CHARG", new ArrayList());
				groupes.put("LIVR_QUAI_FOR_LIVR", new ArrayList());

				groupes.put("AUTRES", new ArrayList());

				for (Map.Entry<String, HashMap<String, String>> entry : elts4.entrySet()) {
					String clé = entry.getKey();
					String[] valClés = clé.split("-");

					if (valClés.length > 0) {
						String valClé1 = valClés[0];
						HashMap<String, String> data = entry.getValue();
						if (valClé1.equals(mEtapeCommande)) {
							String lEtat = data.get("MARCH_ETAT_FROM_WEB");
							String lEtatChecked = data.get("MARCH_ETAT_FROM_WEB_CHECKED");

							// A row is kept unless it is deleted and already acknowledged. A SUPPR
							// row still shows while its MARCH_ETAT_FROM_WEB_CHECKED is NO.
							if ((!"SUPPR".equals(lEtat)) || ("NO".equals(lEtatChecked))) {

								String mEtapeCommandeOrigine = data.get("MARCH_ET_ID_ORIG");
								String mMarchType = data.get("MARCH_TYPE");
								String mMarchChampLibreCount = data.get("MARCH_LIBRE01");

								if ("C".equals(mMarchType)) {
									((ArrayList) groupes.get("CHARG_COMMANDE")).add(new Merchandise(data));
									if ((mEtapeOrigine != null) && (mEtapeOrigine.equals(mEtapeCommandeOrigine))) {
										((ArrayList) groupes.get("CHARG_DIRECT")).add(new Merchandise(data));
									}
									if ((mMarchChampLibreCount != null) && (mEtapeTrajet != null)) {
										// MARCH_LIBRE01 and ET_ID_TRAJET are compared as strings,
										// so "10" sorts before "9". With "2" against trajet "3", n
										// < 0: a C item joins both CHARG quai groups, while an L
										// item joins neither L quai group. With equal values, C
										// goes only to CHARG_QUAI_FOR_LIVR and L only to
										// LIVR_QUAI_FOR_CHARG.
										int n = mMarchChampLibreCount.compareTo(mEtapeTrajet);
										if (n < 0) {
											((ArrayList) groupes.get("CHARG_QUAI_FOR_CHARG")).add(new Merchandise(data));
										}
										if (n <= 0) {
											((ArrayList) groupes.get("CHARG_QUAI_FOR_LIVR")).add(new Merchandise(data));
										}
									}

								}
								else if ("L".equals(mMarchType)) {
									((ArrayList) groupes.get("LIVR_COMMANDE")).add(new Merchandise(data));
									if ((mEtapeOrigine != null) && (mEtapeOrigine.equals(mEtapeCommandeOrigine))) {
										((ArrayList) groupes.get("LIVR_DIRECT")).add(new Merchandise(data));
									}
									if ((mMarchChampLibreCount != null) && (mEtapeTrajet != null)) {
										int n = mMarchChampLibreCount.compareTo(mEtapeTrajet);
										if (n >= 0) {
											((ArrayList) groupes.get("LIVR_QUAI_FOR_CHARG")).add(new Merchandise(data));
										}
										if (n > 0) {
											((ArrayList) groupes.get("LIVR_QUAI_FOR_LIVR")).add(new Merchandise(data));
										}
									}

								}
								else {
									((ArrayList) groupes.get("AUTRES")).add(new Merchandise(data));
								}
							}

						}

					}

				}

				// Selection: C/T takes CHARG_DIRECT, else LIVR_COMMANDE. C/Q takes
				// CHARG_QUAI_FOR_CHARG, else LIVR_QUAI_FOR_CHARG. L/T takes LIVR_DIRECT, else
				// CHARG_COMMANDE. L/Q takes CHARG_QUAI_FOR_LIVR, else LIVR_QUAI_FOR_LIVR. Any list
				// still empty falls back to AUTRES.
				if ("C".equals(mEtapeType)) {
					if ("T".equals(mEtapeSousType)) {
						itEtape.massifMarchandises.addAll((Collection) groupes.get("CHARG_DIRECT"));
						if (itEtape.massifMarchandises.isEmpty()) {
							itEtape.massifMarchandises.addAll((Collection) groupes.get("LIVR_COMMANDE"));
						}
					}
					else if ("Q".equals(mEtapeSousType)) {
						itEtape.massifMarchandises.addAll((Collection) groupes.get("CHARG_QUAI_FOR_CHARG"));
						if (itEtape.massifMarchandises.isEmpty()) {
							itEtape.massifMarchandises.addAll((Collection) groupes.get("LIVR_QUAI_FOR_CHARG"));
						}
					}
				}
				else if ("L".equals(mEtapeType)) {
					if ("T".equals(mEtapeSousType)) {
						itEtape.massifMarchandises.addAll((Collection) groupes.get("LIVR_DIRECT"));
						if (itEtape.massifMarchandises.isEmpty()) {
							itEtape.massifMarchandises.addAll((Collection) groupes.get("CHARG_COMMANDE"));
						}
					}
					else if ("Q".equals(mEtapeSousType)) {
						itEtape.massifMarchandises.addAll((Collection) groupes.get("CHARG_QUAI_FOR_LIVR"));
						if (itEtape.massifMarchandises.isEmpty()) {
							itEtape.massifMarchandises.addAll((Collection) groupes.get("LIVR_QUAI_FOR_LIVR"));
						}
					}
				}

				if (itEtape.massifMarchandises.isEmpty()) {
					itEtape.massifMarchandises.addAll((Collection) groupes.get("AUTRES"));
				}

				// The order comes from Merchandise's natural ordering, so the list must hold items
				// that compare with each other.
				Collections.sort(itEtape.massifMarchandises);

				for (Map.Entry<String, HashMap<String, String>> entry : elts5.entrySet()) {
					String clé = entry.getKey();
					String[] valClés = clé.split("-");
					HashMap<String, String> data;
					if (valClés.length > 0) {
						String valClé1 = valClés[0];
						data = (HashMap) entry.getValue();
						if (valClé1.equals(mEtapeCommande)) {
							String lEtat = data.get("CHLIB_ETAT_FROM_WEB");
							if (!"SUPPR".equals(lEtat)) {
								// Free fields not marked SUPPR are attached under their
								// CHLIB_CHAMP name.
								itEtape.putSecondaryValue(data.get("CHLIB_CHAMP"), data.get("CHLIB_VAL"));
							}
						}
					}
				}
				i++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return etape;
	}

	/**
	 * Builds the planning list. It loads the matching étapes in ET_ORDRE_PLANIF order, loads
	 * events, photos, barcodes, merchandise and free fields once in bulk and attaches them by key,
	 * then folds étapes that share a massif group (and optionally a voyage) under one head.
	 * acceptMassif false hides étapes that have an EVT_ETAT 4 event. selectedFilter keeps only the
	 * given IDs and turns off massif folding. planningVoyageFilter keeps one voyage and turns off
	 * voyage grouping.
	 */
	public List<Etape> loadEtapes(boolean allInfos, boolean acceptMassif, ArrayList<Etape> selectedFilter, String planningVoyageFilter) {

		ensureOpen();

		String grpVoyStrConfig = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_TYPE");
		boolean grpVoyConfig;
		// USER_TYPE selects the config flag for voyage grouping. Any other user type turns it off.
		switch (grpVoyStrConfig) {
			case "MOBILE":
				grpVoyConfig = AppConfig.getInstance().getBoolean("planning.groupVoyagesMobile");
				break;
			case "AFFRETE":
				grpVoyConfig = AppConfig.getInstance().getBoolean("planning.groupVoyagesAffrete");
				break;
			case "MOBILE_AFFRETE":
				grpVoyConfig = AppConfig.getInstance().getBoolean("planning.groupVoyagesMobileAffrete");
				break;
			default:
				grpVoyConfig = false;
		}

		// On annule le groupement quand on affiche un voyage particulier

		if (planningVoyageFilter != null) {
			grpVoyConfig = false;
		}

		// récupération des variables
		String affretSql = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_CORRESP");
		boolean modeAffrete = "AFFRETE".equals(grpVoyStrConfig);

		List<Etape> finalArray = new ArrayList();

		// Groupage des massifs
		HashMap<String, Etape> groupage = new HashMap();

		Calendar cal = Calendar.getInstance();

		cal.getTimeInMillis();

		try
		{
			cal.getTimeInMillis();

			String mRequest = "SELECT table_etapes.* FROM table_etapes";

			if (!acceptMassif) {
				mRequest += " LEFT JOIN table_evt ON ET_ID = ET_ID_WEB AND EVT_ETAT = 4";
			}

			// An AFFRETE user sees every étape. Other users see only étapes whose ET_CHAUFFEUR is
			// their correspondent.
			if (modeAffrete) {
				mRequest += " WHERE 1";
			}
			else {
				mRequest += " WHERE ET_CHAUFFEUR = '" + affretSql + "'";
			}

			if (!acceptMassif) {
				mRequest += " AND table_evt.ID IS NULL";
			}

			if (selectedFilter != null) {
				// Example: two selected étapes with IDs 3 and 8 append " AND ID IN ('3','8')".
				mRequest += " AND ID IN (";
				int k = 0;
				for (Etape elt : selectedFilter) {
					if (k == 0) {
						k = 1;
					}
					else {
						mRequest += ",";
					}
					mRequest += "'" + elt.resolve("ID") + "'";
				}
				mRequest += ")";

			}

			if (planningVoyageFilter != null) {
				mRequest += " AND table_etapes.ET_ID_VOYAGE = '" + planningVoyageFilter + "'";
			}

			cal.getTimeInMillis();

			Cursor c = database.rawQuery(mRequest, null);

			// Keyed ET_ORDRE_PLANIF-ID, so integer planning orders are padded and the loop below
			// visits étapes in planning order, with ties broken by the ID text.
			SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ORDRE_PLANIF", "ID");

			c.close();
			cal.getTimeInMillis();
			// Each related table is read once and grouped in memory, instead of being queried per
			// étape. Any exception here or below is logged, and whatever finalArray holds is
			// returned.
			String evtQuery = "select * from table_evt where EVT_MARCH_ID_ORIG IS NULL and ET_ID IS NOT NULL ";

			c = database.rawQuery(evtQuery, null);
			TreeMap<String, ArrayList<HashMap<String, String>>> elts3 = cursorToGroupedMap(c, "ET_ID");

			c.close();

			// evt liés à un massif
			evtQuery = "select * from table_evt where EVT_MARCH_ID_ORIG IS NULL and ET_ID IS  NULL and EVT_TABLE_RAT = 'ETAPE_MASSIF' ";
			c = database.rawQuery(evtQuery, null);
			TreeMap<String, ArrayList<HashMap<String, String>>> elts8 = cursorToGroupedMap(c, "EVT_CLE_RAT_CHAR");

			c.close();

			// évts reliés à une marchandise
			evtQuery = "select * from table_evt where EVT_MARCH_ID_ORIG IS NOT NULL";
			c = database.rawQuery(evtQuery, null);
			TreeMap<String, ArrayList<HashMap<String, String>>> elts6 = cursorToGroupedMap(c, "EVT_MARCH_ID_ORIG");

			c.close();

			// Etape – Photo
			String photoQuery = "select * from table_photo";
			c = database.rawQuery(photoQuery, null);
			TreeMap<String, ArrayList<HashMap<String, String>>> elts7 = cursorToGroupedMap(c, "ET_ID");

			c.close();

			// cb liés seulement à une commande (pas à une étape)
			String sqlCb = "select * from table_cb where CB_ETAT_FROM_WEB != 'SUPPR' AND (ET_ID IS NULL OR ET_ID = '') AND CB_DATEHEURE = '0000-00-00 00:00:00'";
			c = database.rawQuery(sqlCb, null);

			TreeMap<String, ArrayList<HashMap<String, String>>> elts9 = cursorToGroupedMap(c, "CB_ET_ID_COMMANDE");

			c.close();

			// cb liés à une étape
			sqlCb = "select * from table_cb where CB_ETAT_FOR_WEB != 'SUPPR' AND ET_ID IS NOT NULL AND ET_ID != '' AND CB_DATEHEURE != '0000-00-00 00:00:00'";
			c = database.rawQuery(sqlCb, null);

			TreeMap<String, ArrayList<HashMap<String, String>>> elts10 = cursorToGroupedMap(c, "ET_ID");

			c.close();

			// chargement des marchandises

			String sqlMarchandises = "select * from table_marchandises where MARCH_ETAT_FROM_WEB != 'SUPPR' AND MARCH_ET_ID_COMMANDE > '0'";

			c = database.rawQuery(sqlMarchandises, null);

			TreeMap<String, ArrayList<HashMap<String, String>>> elts11 = cursorToGroupedMap(c, "MARCH_ET_ID_COMMANDE");

			c.close();

			// récupération des champs libres
			String sql = "select * from table_champs_libres";
			c = database.rawQuery(sql, null);
			TreeMap<String, ArrayList<HashMap<String, String>>> elts12 = cursorToGroupedMap(c, "CHLIB_CLE_RAT");

			c.close();

			cal.getTimeInMillis();

			for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
				HashMap<String, String> hashMapEtape = (HashMap) entry.getValue();

				String lEtat = hashMapEtape.get("ET_ETAT_FROM_WEB");
				String lId = hashMapEtape.get("ET_ID_WEB");
				String mEtapeCommande = hashMapEtape.get("ET_ID_COMMANDE");
				String mEtapeOrigine = hashMapEtape.get("ET_ID_ORIG");
				String mEtapeType = hashMapEtape.get("ET_TYPE");
				String mEtapeSousType = hashMapEtape.get("ET_SOUS_TYPE");
				String lEtatChecked = hashMapEtape.get("ET_ETAT_FROM_WEB_CHECKED");
				String mEtapeTrajet = hashMapEtape.get("ET_ID_TRAJET");

				// Étapes whose SUPPR was already acknowledged (YES) are skipped. A SUPPR étape
				// that is still shown advances its checked flag on each load, NO to ONCE and then
				// ONCE to TWICE, and the new value is written back to table_etapes.
				if ((("SUPPR".equals(lEtat)) && (!"YES".equals(lEtatChecked))) || (!"SUPPR".equals(lEtat)))
				{

					String lEtatChecked2 = "";

					if (("SUPPR".equals(lEtat)) && ("NO".equals(lEtatChecked))) {
						lEtatChecked2 = "ONCE";
					}
					else if (("SUPPR".equals(lEtat)) && ("ONCE".equals(lEtatChecked))) {
						lEtatChecked2 = "TWICE";
					}

					if (!"".equals(lEtatChecked2)) {
						hashMapEtape.remove("ET_ETAT_FROM_WEB_CHECKED");
						hashMapEtape.put("ET_ETAT_FROM_WEB_CHECKED", lEtatChecked2);

						updateRows(2, "table_etapes", new String[] { "ET_ETAT_FROM_WEB_CHECKED" }, new String[] { lEtatChecked2 }, "ID = ?", new String[] { hashMapEtape.get("ID") });
					}

					if ((!"SUPPR".equals(lEtat)) || (!"YES".equals(lEtatChecked2)))
					{

						Etape etapeTemp = new Etape(hashMapEtape);

						if (elts3.containsKey(lId)) {
							for (HashMap<String, String> item : elts3.get(lId)) {
								Event evt = new Event(Integer.valueOf(item.get("ID")).intValue(), item.get("ET_ID"), item.get("EVT_ETAT"),
										item.get("EVT_DATE"), item.get("EVT_HEURE"), item.get("EVT_MARCH_ID_ORIG"), item.get("EVT_INFOS"),
										"TEMP".equals(item.get("EVT_ETAT_FOR_WEB_CHECKED")));
								etapeTemp.groups.add(evt);
							}
							// Each group is removed once attached, so it goes to at most one étape
							// even when two rows share an ET_ID_WEB.
							elts3.remove(lId);
						}
						if (elts7.containsKey(lId)) {
							for (HashMap<String, String> item : elts7.get(lId)) {
								Photo photo = new Photo(Integer.valueOf(item.get("ID")).intValue(), item.get("ET_ID"), item.get("PH_ET_ID_COMMANDE"),
										item.get("PH_CHEMIN"));
								etapeTemp.links.add(photo);
							}
							elts7.remove(lId);
						}

						if (elts10.containsKey(lId)) {
							for (HashMap<String, String> item : elts10.get(lId)) {
								ScannedItem cb = new ScannedItem(Integer.valueOf(item.get("ID")), item.get("ET_ID"), item.get("CB_ET_ID_COMMANDE"),
										item.get("CB_CB"), item.get("CB_DATEHEURE"), Boolean.valueOf(false));
								etapeTemp.bilans.add(cb);
							}
							elts10.remove(lId);
						}

						// Commande-only barcodes are not removed after use, so every étape of the
						// same commande receives them.
						if (elts9.containsKey(mEtapeCommande)) {
							for (HashMap<String, String> item : elts9.get(mEtapeCommande)) {
								ScannedItem cb = new ScannedItem(Integer.valueOf(item.get("ID")), null, item.get("CB_ET_ID_COMMANDE"), item.get("CB_CB"),
										item.get("CB_DATEHEURE"), Boolean.valueOf(true));
								etapeTemp.bilans.add(cb);
							}
						}

						HashMap<String, ArrayList<Merchandise>> groupes = new HashMap();

						groupes.put("CHARG_DIRECT", new ArrayList());
						groupes.put("CHARG_COMMANDE", new ArrayList());

						groupes.put("LIVR_DIRECT", new ArrayList());
						groupes.put("LIVR_COMMANDE", new ArrayList());

						groupes.put("CHARG_QUAI_FOR_CHARG", new ArrayList());
						groupes.put("CHARG_QUAI_FOR_LIVR", new ArrayList());

						groupes.put("LIVR_QUAI_FOR_CHARG", new ArrayList());
						groupes.put("LIVR_QUAI_FOR_LIVR", new ArrayList());

						groupes.put("AUTRES", new ArrayList());
						cal.getTimeInMillis();
						if (elts11.containsKey(mEtapeCommande)) {
							for (HashMap<String, String> data : elts11.get(mEtapeCommande)) {
								String mEtatMarchandiseLocal = data.get("MARCH_ETAT_FROM_WEB");
								String mEtatMarchandiseLocalChecked = data.get("MARCH_ETAT_FROM_WEB_CHECKED");
								String mMarchChampLibreCount = data.get("MARCH_LIBRE01");
								if ((!"SUPPR".equals(mEtatMarchandiseLocal)) || ("NO".equals(mEtatMarchandiseLocalChecked))) {
									String mEtapeCommandeOrigine = data.get("MARCH_ET_ID_ORIG");
									String mMarchType = data.get("MARCH_TYPE");
									if ("C".equals(mMarchType)) {
										((ArrayList) groupes.get("CHARG_COMMANDE")).add(new Merchandise(data));

										if ((mEtapeOrigine != null) && (mEtapeOrigine.equals(mEtapeCommandeOrigine))) {
											((ArrayList) groupes.get("CHARG_DIRECT")).add(new Merchandise(data));
										}
										if ((mMarchChampLibreCount != null) && (mEtapeTrajet != null)) {
											int n = mMarchChampLibreCount.compareTo(mEtapeTrajet);
											if (n < 0) {
												((ArrayList) groupes.get("CHARG_QUAI_FOR_CHARG")).add(new Merchandise(data));
											}
											if (n <= 0) {
												((ArrayList) groupes.get("CHARG_QUAI_FOR_LIVR")).add(new Merchandise(data));
											}
										}

									}
									else if ("L".equals(mMarchType)) {
										((ArrayList) groupes.get("LIVR_COMMANDE")).add(new Merchandise(data));
										if ((mEtapeOrigine != null) && (mEtapeOrigine.equals(mEtapeCommandeOrigine))) {
											((ArrayList) groupes.get("LIVR_DIRECT")).add(new Merchandise(data));
										}

										if ((mMarchChampLibreCount != null) && (mEtapeTrajet != null)) {
											int n = mMarchChampLibreCount.compareTo(mEtapeTrajet);
											if (n >= 0) {
												((ArrayList) groupes.get("LIVR_QUAI_FOR_CHARG")).add(new Merchandise(data));
											}
											if (n > 0) {
												((ArrayList) groupes.get("LIVR_QUAI_FOR_LIVR")).add(new Merchandise(data));
											}
										}

									}
									else {
										((ArrayList) groupes.get("AUTRES")).add(new Merchandise(data));
									}
									// Merchandise events are attached only when their ET_ID is
									// this étape, so an event is not copied onto other étapes of
									// the same commande.
									if (elts6.containsKey(data.get("MARCH_ID_ORIG"))) {
										for (HashMap<String, String> item : elts6.get(data.get("MARCH_ID_ORIG"))) {
											if (lId.equals(item.get("ET_ID"))) {
												Event evt = new Event(Integer.valueOf(item.get("ID")).intValue(), lId, item.get("EVT_ETAT"),
														item.get("EVT_DATE"), item.get("EVT_HEURE"), item.get("EVT_MARCH_ID_ORIG"), item.get("EVT_INFOS"),
														"TEMP".equals(item.get("EVT_ETAT_FOR_WEB_CHECKED")));
												etapeTemp.groups.add(evt);
											}
										}
									}
								}
							}
						}
						cal.getTimeInMillis();

						if ("C".equals(mEtapeType)) {
							if ("T".equals(mEtapeSousType)) {
								etapeTemp.massifMarchandises.addAll((Collection) groupes.get("CHARG_DIRECT"));
								if (etapeTemp.massifMarchandises.isEmpty()) {
									etapeTemp.massifMarchandises.addAll((Collection) groupes.get("LIVR_COMMANDE"));
								}
							}
							else if ("Q".equals(mEtapeSousType)) {
								etapeTemp.massifMarchandises.addAll((Collection) groupes.get("CHARG_QUAI_FOR_CHARG"));
								if (etapeTemp.massifMarchandises.isEmpty()) {
									etapeTemp.massifMarchandises.addAll((Collection) groupes.get("LIVR_QUAI_FOR_CHARG"));
								}
							}
						}
						else if ("L".equals(mEtapeType)) {
							if ("T".equals(mEtapeSousType)) {
								etapeTemp.massifMarchandises.addAll((Collection) groupes.get("LIVR_DIRECT"));
								if (etapeTemp.massifMarchandises.isEmpty()) {
									etapeTemp.massifMarchandises.addAll((Collection) groupes.get("CHARG_COMMANDE"));
								}
							}
							else if ("Q".equals(mEtapeSousType)) {
								etapeTemp.massifMarchandises.addAll((Collection) groupes.get("CHARG_QUAI_FOR_LIVR"));
								if (etapeTemp.massifMarchandises.isEmpty()) {
									etapeTemp.massifMarchandises.addAll((Collection) groupes.get("LIVR_QUAI_FOR_LIVR"));
								}
							}
						}

						if (etapeTemp.massifMarchandises.isEmpty()) {
							etapeTemp.massifMarchandises.addAll((Collection) groupes.get("AUTRES"));
						}

						Collections.sort(etapeTemp.massifMarchandises);

						if (elts12.containsKey(mEtapeCommande)) {
							for (HashMap<String, String> item : elts12.get(mEtapeCommande)) {
								String lEtat2 = item.get("CHLIB_ETAT_FROM_WEB");
								if (!"SUPPR".equals(lEtat2)) {
									etapeTemp.putSecondaryValue(item.get("CHLIB_CHAMP"), item.get("CHLIB_VAL"));
								}
							}
						}

						String lSuppr = "OK";
						if ("SUPPR".equals(lEtat)) {
							lSuppr = "SUPPR";
						}

						// A getState above 3 marks the étape CLOSED. Open members, closed members
						// and deleted members of one massif group therefore form separate groups.
						String statusPrise = "ALIVE";
						if (etapeTemp.getState() > 3) {
							statusPrise = "CLOSED";
						}

						// Example: group G1, not deleted and open, gives "G1OKALIVE". ET_ID_VOYAGE
						// is appended when voyage grouping is on.
						String mGrouping = etapeTemp.resolve("ET_GRP_MASSIF") + lSuppr + statusPrise;

						if (grpVoyConfig) {
							mGrouping = mGrouping + etapeTemp.resolve("ET_ID_VOYAGE");
						}

						// Étapes without a massif group, and every étape when a selection filter
						// is given, are listed on their own.
						if ((etapeTemp.resolve("ET_GRP_MASSIF").equals("")) || (selectedFilter != null)) {
							finalArray.add(etapeTemp);
						}
						else if (groupage.containsKey(mGrouping)) {
							Etape masqGroup = groupage.get(mGrouping);

							// The first étape of a group stays in finalArray as the head. When the
							// second arrives, a copy of the head is added as its first sub-étape,
							// so the head lists every member, itself included.
							if (masqGroup.hasSubEtapes()) {
								masqGroup.addSubEtape(etapeTemp);
							}
							else {
								masqGroup.addSubEtape(masqGroup.copy());
								masqGroup.addSubEtape(etapeTemp);
							}
						}
						else {
							groupage.put(mGrouping, etapeTemp);
							finalArray.add(etapeTemp);
						}

					}

				}

			}

			// Massif events, stored with EVT_TABLE_RAT ETAPE_MASSIF and the group in
			// EVT_CLE_RAT_CHAR, are attached only to heads that actually have sub-étapes, and each
			// group's events only once.
			for (Etape dm : groupage.values()) {
				if (dm.hasSubEtapes()) {
					String stringGroupage = dm.resolve("ET_GRP_MASSIF");
					if (elts8.containsKey(stringGroupage)) {
						for (HashMap<String, String> item : elts8.get(stringGroupage)) {
							Event evt = new Event(Integer.valueOf(item.get("ID")).intValue(), null, item.get("EVT_ETAT"), item.get("EVT_DATE"),
									item.get("EVT_HEURE"), item.get("EVT_MARCH_ID_ORIG"), item.get("EVT_INFOS"),
									"TEMP".equals(item.get("EVT_ETAT_FOR_WEB_CHECKED")));
							dm.groups.add(evt);
						}
						elts8.remove(stringGroupage);
					}
				}
			}

			// Voyage grouping wraps each entry in a flagged copy of its first sub-étape. An entry
			// without a voyage code gets its own wrapper. Later entries of a known voyage are
			// added to that voyage's wrapper, which already holds the first entry.
			if (grpVoyConfig) {
				HashMap<String, Etape> groupageVoyage = new HashMap();
				List<Etape> finalArrayGrouped = new ArrayList();

				for (Etape mRes : finalArray) {
					String voyageCode = mRes.resolve("ET_ID_VOYAGE");
					if (voyageCode.equals("")) {
						Etape mVGroup = mRes.getSubEtape(0).copy();
						mVGroup.setFlagged(true);
						mVGroup.addSubEtape(mRes);
						finalArrayGrouped.add(mVGroup);
					}
					else if (groupageVoyage.containsKey(voyageCode)) {
						Etape masqGroup = groupageVoyage.get(voyageCode);
						if (masqGroup.hasSubEtapes()) {
							masqGroup.addSubEtape(mRes);
						}
						else {
							masqGroup.addSubEtape(masqGroup.copy());
							masqGroup.addSubEtape(mRes);
						}
					}
					else {
						Etape mVGroup = mRes.getSubEtape(0).copy();
						mVGroup.setFlagged(true);
						mVGroup.addSubEtape(mRes);
						groupageVoyage.put(voyageCode, mVGroup);
						finalArrayGrouped.add(mVGroup);
					}
				}
				finalArray = finalArrayGrouped;
			}
		}
		catch (Exception e) {
			Log.v("PB", "Pb get etapes ???");
		}

		cal.getTimeInMillis();

		return finalArray;
	}

	/**
	 * Returns the ET_ID_WEB of étapes that belong to any of the given commandes, have no EVT_ETAT
	 * 4 event and are not in massif group groupKey. Example: commandes C1 and C2 give the list
	 * text 'C1','C2', and an empty list gives ''.
	 */
	public List<String> findEtapeIdsForCommandes(List<String> commandes, String groupKey) {
		ensureOpen();

		List<String> etapes = new ArrayList();

		String listStr = "'" + TextUtils.join("','", commandes) + "'";

		String sql = "SELECT ET_ID_WEB FROM table_etapes LEFT JOIN table_evt ON ET_ID = ET_ID_WEB AND EVT_ETAT = 4 WHERE ET_ID_COMMANDE IN (" + listStr + ") AND table_evt.ID IS NULL AND ET_GRP_MASSIF != "
				+ DatabaseUtils.sqlEscapeString(groupKey);

		Cursor c = database.rawQuery(sql, null);

		while (c.moveToNext()) {
			etapes.add(c.getString(0));
		}
		c.close();

		return etapes;
	}

	/**
	 * Returns true when at least one non-deleted étape is assigned to A_QUAI.
	 */
	public boolean hasQuaiEtapes() {
		ensureOpen();

		String mRequest = "select ID from table_etapes where  ET_CHAUFFEUR = 'A_QUAI' AND ET_ETAT_FROM_WEB != 'SUPPR' limit 1";
		Cursor c = database.rawQuery(mRequest, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ORDRE", "ID");

		c.close();

		return elts.size() > 0;
	}

	/**
	 * Looks up the non-deleted A_QUAI étape whose ET_ID_ORIG equals the scanned value and returns
	 * it with its events, photos, barcodes, merchandise, free fields and merchandise totals.
	 * Returns null for AFFRETE users, when nothing matches, or when the lookup fails before any
	 * match is built. Each match replaces the previous one, so with several matches the last in
	 * ET_ORDRE-ID key order is returned.
	 */
	public Etape findFlashageEtape(String flashage) {
		ensureOpen();

		Etape etape = null;

		String affretSql = PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_CORRESP");
		boolean modeAffrete = "AFFRETE".equals(PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_TYPE"));

		if (!modeAffrete) {
			try {
				String query = "select * from table_etapes where ET_ID_ORIG = ? AND ET_CHAUFFEUR = 'A_QUAI' AND ET_ETAT_FROM_WEB != 'SUPPR'";

				Cursor c = database.rawQuery(query, new String[] { flashage });
				SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ORDRE", "ID");

				c.close();

				// etape – evt
				query = "select * from table_evt";

				c = database.rawQuery(query, null);
				SortedMap<String, HashMap<String, String>> elts2 = cursorToMap(c, "ET_ID", "ID");

				c.close();

				// etape – photo
				query = "select * from table_photo";

				c = database.rawQuery(query, null);
				SortedMap<String, HashMap<String, String>> elts3 = cursorToMap(c, "ET_ID", "ID");

				c.close();

				// etape – cb
				query = "select * from table_cb";

				c = database.rawQuery(query, null);
				SortedMap<String, HashMap<String, String>> elts4 = cursorToMap(c, "ET_ID", "ID");

				c.close();

				// etape – marchandise
				query = "select * from table_marchandises where MARCH_ETAT_FROM_WEB != 'SUPPR'";

				c = database.rawQuery(query, null);
				SortedMap<String, HashMap<String, String>> elts5 = cursorToMap(c, "MARCH_ET_ID_COMMANDE", "ID");

				c.close();

				// récupération des champs libres
				String sql = "select * from table_champs_libres";
				c = database.rawQuery(sql, null);
				SortedMap<String, HashMap<String, String>> elts6 = cursorToMap(c, "CHLIB_CLE_RAT", "CHLIB_CHAMP");

				c.close();

				for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
					HashMap<String, String> data = (HashMap) entry.getValue();
					String lEtat = data.get("ET_ETAT_FROM_WEB");
					String lId = data.get("ET_ID_WEB");
					// mEtapeOrigine here holds ET_ID_COMMANDE, and merchandise and free fields are
					// matched on it.
					String mEtapeOrigine = data.get("ET_ID_COMMANDE");
					String lEtatChecked = data.get("ET_ETAT_FROM_WEB_CHECKED");

					// The scanned text is stored on the row as FLASHAGE_STRING before the Etape is
					// built from it.
					data.put("FLASHAGE_STRING", flashage);

					Etape mapEtape = new Etape(data);

					for (Map.Entry<String, HashMap<String, String>> entry2 : elts2.entrySet()) {
						String clé2 = entry2.getKey();
						String[] valClés2 = clé2.split("-");

						if (valClés2.length > 0) {
							String valClé1_2 = valClés2[0];
							HashMap<String, String> data2 = (HashMap) entry2.getValue();
							if (valClé1_2.equals(lId)) {
								Event e1 = new Event(Integer.valueOf(data2.get("ID")).intValue(), data2.get("ET_ID"), data2.get("EVT_ETAT"),
										data2.get("EVT_DATE"), data2.get("EVT_HEURE"), data2.get("EVT_MARCH_ID_ORIG"), data2.get("EVT_INFOS"),
										"TEMP".equals(data2.get("EVT_ETAT_FOR_WEB_CHECKED")));

								mapEtape.groups.add(e1);
							}
						}

					}

					for (Map.Entry<String, HashMap<String, String>> entry2 : elts3.entrySet()) {
						String clé2 = entry2.getKey();
						String[] valClés2 = clé2.split("-");

						if (valClés2.length > 0) {
							String valClé1_2 = valClés2[0];
							HashMap<String, String> data2 = (HashMap) entry2.getValue();
							if (valClé1_2.equals(lId)) {
								Photo photo = new Photo(Integer.valueOf(data2.get("ID")).intValue(), data2.get("ET_ID"), data2.get("PH_ET_ID_COMMANDE"),
										data2.get("PH_CHEMIN"));
								mapEtape.links.add(photo);
							}
						}

					}

					for (Map.Entry<String, HashMap<String, String>> entry2 : elts4.entrySet()) {
						String clé2 = entry2.getKey();
						String[] valClés2 = clé2.split("-");

						if (valClés2.length > 0) {
							String valClé1_2 = valClés2[0];
							HashMap<String, String> data2 = (HashMap) entry2.getValue();
							if (valClé1_2.equals(lId)) {
								String mEtatEtapeLocal = data2.get("CB_ETAT_FOR_WEB");
								if (!"SUPPR".equals(mEtatEtapeLocal)) {
									ScannedItem mItem = new ScannedItem(Integer.valueOf(data2.get("ID")), data2.get("ET_ID"), data2.get("CB_ET_ID_COMMANDE"),
											data2.get("CB_CB"), data2.get("CB_DATEHEURE"), Boolean.valueOf(false));

									mapEtape.bilans.add(mItem);
								}
							}
						}

					}

					float lPds = 0.0F;
					float lPal = 0.0F;
					float lMpl = 0.0F;
					for (Map.Entry<String, HashMap<String, String>> entry2 : elts5.entrySet()) {
						String clé2 = entry2.getKey();
						String[] valClés2 = clé2.split("-");

						if (valClés2.length > 0) {
							String valClé1_2 = valClés2[0];
							HashMap<String, String> data2 = entry2.getValue();
							if (valClé1_2.equals(mEtapeOrigine)) {
								String mEtatMarchandiseLocal = data2.get("MARCH_ETAT_FROM_WEB");
								String mEtatMarchandiseLocalChecked = data2.get("MARCH_ETAT_FROM_WEB_CHECKED");
								if ((!"SUPPR".equals(mEtatMarchandiseLocal)) || ("NO".equals(mEtatMarchandiseLocalChecked))) {
									// Totals are summed as floats from MARCH_PAL, MARCH_MPL and
									// MARCH_KG, so rows with 1.5 and 2 pallets give ET_PAL "3.5".
									// A missing or non-numeric value throws, which ends the lookup
									// in the catch below.
									lPal += Float.valueOf(data2.get("MARCH_PAL")).floatValue();
									lMpl += Float.valueOf(data2.get("MARCH_MPL")).floatValue();
									lPds += Float.valueOf(data2.get("MARCH_KG")).floatValue();

									mapEtape.massifMarchandises.add(new Merchandise(data2));
								}
							}
						}
					}

					for (Map.Entry<String, HashMap<String, String>> entry3 : elts6.entrySet()) {
						String clé3 = entry3.getKey();
						String[] valClés3 = clé3.split("-");

						if (valClés3.length > 0) {
							String valClé1_3 = valClés3[0];
							HashMap<String, String> data3 = (HashMap) entry3.getValue();
							if (valClé1_3.equals(mEtapeOrigine)) {
								String lEtat3 = data3.get("CHLIB_ETAT_FROM_WEB");
								if (!"SUPPR".equals(lEtat3)) {
									mapEtape.putSecondaryValue(data3.get("CHLIB_CHAMP"), data3.get("CHLIB_VAL"));
								}
							}
						}

					}

					mapEtape.putValue("ET_PAL", String.valueOf(lPal));
					mapEtape.putValue("ET_MPL", String.valueOf(lMpl));
					mapEtape.putValue("ET_POIDS", String.valueOf(lPds));

					etape = mapEtape;
				}
			}
			catch (Exception e) {
				Log.v("PB", "Pb getEtape from flashage ");
			}
		}
		return etape;
	}

	/**
	 * Inserts one row using every map entry as a column and its value. Returns the new id, or -1
	 * when the insert fails.
	 */
	public long insertRecord(String tableName, HashMap<String, String> map) {
		long res = -1;

		ensureOpen();

		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String champ = entry.getKey();
			String valeur = entry.getValue();

			values.put(champ, valeur);
		}

		res = database.insert(tableName, null, values);

		return res;
	}

	/**
	 * Drops and recreates every table and index listed in DbSchema.TABLES, so all local rows are
	 * lost. It then writes every default from DbSchema.PARAMETERS to the preferences. An exception
	 * stops the loop partway and is only logged.
	 */
	public void reinitBase() {

		try {
			int i = 0;

			ensureOpen();

			while (i < DbSchema.TABLES.length) {
				// In each TABLES entry, [0][0][0] is the table name, [1] holds the column
				// definitions passed to createTableSql, and [2] holds the index definitions.
				database.execSQL(DbSchema.dropTableSql(DbSchema.TABLES[i][0][0][0]));
				database.execSQL(DbSchema.createTableSql(DbSchema.TABLES[i][0][0][0], DbSchema.TABLES[i][1]));

				for (int ii = 0; ii < DbSchema.TABLES[i][2].length; ii++) {
					database.execSQL(DbSchema.dropIndexSql(DbSchema.TABLES[i][2][ii]));
					database.execSQL(DbSchema.createIndexSql(DbSchema.TABLES[i][2][ii]));
				}
				i++;
			}

			for (int ii = 0; ii < DbSchema.PARAMETERS.length; ii++) {
				// Each PARAMETERS row holds the setting type as a number, then the key, then the
				// default value.
				PreferenceStore.putSetting(null, Integer.valueOf(DbSchema.PARAMETERS[ii][0]).intValue(), DbSchema.PARAMETERS[ii][1], DbSchema.PARAMETERS[ii][2]);
			}

		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "reinitBase Exception : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no étape belongs to the current user. For AFFRETE users, étapes with an
	 * empty ET_CHAUFFEUR or one that starts with the correspondent code also count. In LIKE 'X_%'
	 * the underscore requires one more character, so with code AB the values AB1 and ABC match,
	 * and AB matches only through the equality test. Any failure returns false.
	 */
	public boolean hasNoEtapes(Context c) {

		boolean vide = false;

		ensureOpen();

		try {
			String lSQL;
			boolean modeAffrete = "AFFRETE".equals(PreferenceStore.getSetting(c, PreferenceStore.STRING, "USER_TYPE"));
			String affretSql = PreferenceStore.getSetting(c, PreferenceStore.STRING, "USER_CORRESP");

			SortedMap<String, HashMap<String, String>> mDataBdd = new TreeMap();

			lSQL = "ET_CHAUFFEUR = '" + affretSql + "'";

			if (modeAffrete) {
				lSQL += " OR ET_CHAUFFEUR = ''";
				lSQL += " OR ET_CHAUFFEUR like '" + affretSql + "_%' ";
			}

			mDataBdd = queryTable(2, "table_etapes", "ID", new String[][] { { "ID" } }, lSQL);

			if (mDataBdd.size() < 1) {
				vide = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return vide;
	}

	/**
	 * Sets one column on the rows where matchField equals matchValue. matchField is placed into
	 * the SQL as given, while matchValue is bound.
	 */
	public int updateField(String table, String field, String matchField, String matchValue, String value) {
		ensureOpen();
		return updateRows(2, table, new String[] { field }, new String[] { value }, matchField + " = ?", new String[] { matchValue });
	}

	public int setEtapePlanningChecked(String idEtape, String val) {
		ensureOpen();
		return updateRows(2, "table_etapes", new String[] { "ET_ETAT_PLANNING_CHECKED" }, new String[] { val }, "ID = ?", new String[] { idEtape });
	}

	/**
	 * Overload without the massif link, with temp false.
	 */
	public long addEvent(String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig, String voyageId) {
		return addEvent(idEtape, status, date, heure, changeStatus, infos, marchIdOrig, voyageId, null, false);
	}

	public long addEvent(String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig) {
		return addEvent(idEtape, status, date, heure, changeStatus, infos, marchIdOrig, null, null, false);
	}

	/**
	 * Optionally sets the étape's ET_ETAT to status, inserts the event, then derives EVT_ID_ORIG
	 * from the new row id and writes it back. date must be dd/MM/yyyy and heure HH:mm:ss. The id
	 * is yyyyMMdd + HHmmss + "_" + row id + "_" + étape + "_" + status + "_" + correspondent, so
	 * row 57 of étape E9 with status 3 ends in "_57_E9_3_" and the correspondent. Returns the row
	 * id.
	 */
	public long addEvent(String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig, String voyageId, String clérat, boolean temp) {
		ensureOpen();

		if (changeStatus) {
			updateRows(2, "table_etapes", new String[] { "ET_ETAT" }, new String[] { status }, "ET_ID_WEB = ?", new String[] { idEtape });
		}

		ArrayList<String> cols = new ArrayList();
		ArrayList<String> vals = new ArrayList();

		buildEvtValues(idEtape, status, date, heure, changeStatus, infos, marchIdOrig, voyageId, clérat, temp, cols, vals);

		long res = insertRow(2, "table_evt", cols.toArray(new String[cols.size()]), vals.toArray(new String[vals.size()]));

		String corresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

		// The row id is part of EVT_ID_ORIG, so the insert must happen before this value can be
		// built.
		String mIdOrig = date.substring(6) + date.substring(3, 5) + date.substring(0, 2) + heure.replace(":", "") + "_" + res + "_" + idEtape + "_" + status + "_" + corresp;

		updateRows(2, "table_evt", new String[] { "EVT_ID_ORIG" }, new String[] { mIdOrig }, "ID = ?", new String[] { "" + res });

		return res;
	}

	/**
	 * Rewrites every column built by buildEvtValues on the event with this id. It does not touch
	 * table_etapes or EVT_ID_ORIG, and it resets the sync flag to NO or TEMP.
	 */
	public void updateEvent(long id, String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig, String voyageId, String clérat,
			boolean temp) {
		ArrayList<String> cols = new ArrayList();
		ArrayList<String> vals = new ArrayList();

		buildEvtValues(idEtape, status, date, heure, changeStatus, infos, marchIdOrig, voyageId, clérat, temp, cols, vals);

		updateRows(2, "table_evt", cols.toArray(new String[cols.size()]), vals.toArray(new String[vals.size()]), "ID = ?", new String[] { "" + id });
	}

	/**
	 * Appends the event's columns and values to the caller's two lists in matching order. State,
	 * date, time and correspondent are always added. ET_ID, the ETAPE_MASSIF link, infos,
	 * merchandise and voyage are added only when non-null, and the sync flag comes last.
	 * changeStatus is accepted but not used here.
	 */
	public void buildEvtValues(String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig, String voyageId, String cléRat,
			boolean temp, ArrayList<String> cols, ArrayList<String> vals) {
		String corresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

		List<String> listCols = new ArrayList(Arrays.asList(new String[] { "EVT_ETAT", "EVT_DATE", "EVT_HEURE", "EVT_CORRESP" }));

		List<String> listVals = new ArrayList(Arrays.asList(new String[] { status, date, heure, corresp }));

		cols.addAll(listCols);
		vals.addAll(listVals);

		if (idEtape != null) {
			cols.add("ET_ID");
			vals.add(idEtape);
		}

		// A cléRat links the event to a massif group. loadEtapes reads such events back through
		// EVT_TABLE_RAT ETAPE_MASSIF and EVT_CLE_RAT_CHAR.
		if (cléRat != null) {
			cols.add("EVT_CLE_RAT_CHAR");
			vals.add(cléRat);
			cols.add("EVT_TABLE_RAT");
			vals.add("ETAPE_MASSIF");
		}

		if (infos != null) {
			cols.add("EVT_INFOS");
			vals.add(infos);
		}

		if (marchIdOrig != null) {
			cols.add("EVT_MARCH_ID_ORIG");
			vals.add(marchIdOrig);
		}

		if (voyageId != null) {
			cols.add("EVT_ID_VOYAGE");
			vals.add(voyageId);
		}

		// NO queues the event for sending. TEMP events are left out of loadNextEtape's closing
		// join and are flagged as temporary when Event objects are built.
		if (temp) {
			cols.add("EVT_ETAT_FOR_WEB_CHECKED");
			vals.add("TEMP");
		}
		else {
			cols.add("EVT_ETAT_FOR_WEB_CHECKED");
			vals.add("NO");
		}
	}

	/**
	 * Does the same as addEvent but without the massif link or the TEMP option. ET_ID is always
	 * written, even when null, and EVT_ID_ORIG is built in the same way.
	 */
	public long addEvtRecord(String idEtape, String status, String date, String heure, boolean changeStatus, String infos, String marchIdOrig, String voyageId) {
		ensureOpen();

		if (changeStatus) {
			updateRows(2, "table_etapes", new String[] { "ET_ETAT" }, new String[] { status }, "ET_ID_WEB = ?", new String[] { idEtape });
		}

		String corresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

		List<String> listCols = new ArrayList(Arrays.asList(new String[] { "ET_ID", "EVT_ETAT", "EVT_DATE", "EVT_HEURE", "EVT_CORRESP", "EVT_ETAT_FOR_WEB_CHECKED" }));

		List<String> listVals = new ArrayList(Arrays.asList(new String[] { idEtape, status, date, heure, corresp, "NO" }));

		if (infos != null) {
			listCols.add("EVT_INFOS");
			listVals.add(infos);
		}

		if (marchIdOrig != null) {
			listCols.add("EVT_MARCH_ID_ORIG");
			listVals.add(marchIdOrig);
		}

		if (voyageId != null) {
			listCols.add("EVT_ID_VOYAGE");
			listVals.add(voyageId);
		}

		String[] cols = listCols.toArray(new String[listCols.size()]);
		String[] vals = listVals.toArray(new String[listVals.size()]);

		long res = insertRow(2, "table_evt", cols, vals);

		String mIdOrig = date.substring(6) + date.substring(3, 5) + date.substring(0, 2) + heure.replace(":", "") + "_" + res + "_" + idEtape + "_" + status + "_" + corresp;

		updateRows(2, "table_evt", new String[] { "EVT_ID_ORIG" }, new String[] { mIdOrig }, "ID = ?", new String[] { "" + res });

		return res;
	}

	/**
	 * Stores an event received from the server with its own EVT_ID_ORIG and the flag YES, so it is
	 * not sent back. EVT_CORRESP comes from the local USER_CORRESP, not from the map.
	 */
	public long insertEvtFromMap(HashMap<String, String> map) {
		List<String> listCols = new ArrayList(Arrays.asList(new String[] { "EVT_ID_ORIG", "ET_ID", "EVT_ID_VOYAGE", "EVT_ETAT", "EVT_DATE", "EVT_HEURE", "EVT_CORRESP", "EVT_INFOS",
				"EVT_ETAT_FOR_WEB_CHECKED" }));

		String corresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

		List<String> listVals = new ArrayList(Arrays.asList(new String[] { map.get("EVT_ID_ORIG"), map.get("ET_ID"), map.get("EVT_ID_VOYAGE"),
				map.get("EVT_ETAT"), map.get("EVT_DATE"), map.get("EVT_HEURE"), corresp, map.get("EVT_INFOS"), "YES" }));
		String[] cols = listCols.toArray(new String[listCols.size()]);
		String[] vals = listVals.toArray(new String[listVals.size()]);

		long res = insertRow(2, "table_evt", cols, vals);

		return res;
	}

	/**
	 * Stores a barcode received from the server as already synced (YES), with both states set to
	 * NEW. Missing map keys are stored as null.
	 */
	public long insertCbFromMap(HashMap<String, String> map) {
		List<String> listCols = new ArrayList(Arrays.asList(new String[] { "ET_ID", "CB_ET_ID_COMMANDE", "CB_CB", "CB_DATEHEURE", "CB_FROM", "CB_ETAT_FOR_WEB_CHECKED", "CB_ETAT_FOR_WEB",
				"CB_ETAT_FROM_WEB", "CB_ID_WEB" }));

		List<String> listVals = new ArrayList(Arrays.asList(new String[] { map.get("ET_ID"), map.get("CB_ET_ID_COMMANDE"), map.get("CB_CB"), map.get("CB_DATEHEURE"),
				map.get("CB_FROM"), "YES", "NEW", "NEW", map.get("CB_ID_WEB") }));
		String[] cols = listCols.toArray(new String[listCols.size()]);
		String[] vals = listVals.toArray(new String[listVals.size()]);

		long res = insertRow(2, "table_cb", cols, vals);

		return res;
	}

	public long addPhoto(String idEtape, String commande, String chemin, String type, String mInfos) {
		return insertRow(2, "table_photo", new String[] { "ET_ID", "PH_ET_ID_COMMANDE", "PH_CHEMIN", "PH_TYPE", "PH_INFOS" }, new String[] { idEtape, commande, chemin, type, mInfos });
	}

	/**
	 * Lets the caller choose the initial PH_ETAT_FOR_WEB_CHECKED, so a photo can be held back
	 * until commitPendingPhotos queues it.
	 */
	public long addPhotoWithState(String idEtape, String commande, String chemin, String type, String mInfos, String mEtat) {
		return insertRow(2, "table_photo", new String[] { "ET_ID", "PH_ET_ID_COMMANDE", "PH_CHEMIN", "PH_TYPE", "PH_INFOS", "PH_ETAT_FOR_WEB_CHECKED" }, new String[] { idEtape, commande,
				chemin, type, mInfos, mEtat });
	}

	/**
	 * Switches every photo of the étape and commande whose flag is not YES to NO, which queues it
	 * for sending. Rows whose flag is SQL NULL do not satisfy != and stay as they are. Returns the
	 * number of rows changed.
	 */
	public long commitPendingPhotos(String idEtape, String commande) {
		return updateRows(2, "table_photo", new String[] { "PH_ETAT_FOR_WEB_CHECKED" }, new String[] { "NO" }, "ET_ID = ? AND PH_ET_ID_COMMANDE = ? AND PH_ETAT_FOR_WEB_CHECKED != ?",
				new String[] { idEtape, commande, "YES" });
	}

	/**
	 * Removes only the row. The image file on disk is not touched here.
	 */
	public long deletePhoto(int id) {
		return deleteRows("table_photo", "ID = ?", new String[] { String.valueOf(id) });
	}

	public long addCb(String idEtape, String commande, String cb, String dateheure) {
		return insertRow(2, "table_cb", new String[] { "ET_ID", "CB_ET_ID_COMMANDE", "CB_CB", "CB_DATEHEURE" }, new String[] { idEtape, commande, cb, dateheure });
	}

	/**
	 * Soft delete: the row stays with state SUPPR and flag NO so that the deletion is sent. The
	 * étape loaders skip SUPPR barcodes.
	 */
	public long markCbDeleted(int id) {
		return updateRows(2, "table_cb", new String[] { "CB_ETAT_FOR_WEB", "CB_ETAT_FOR_WEB_CHECKED" }, new String[] { "SUPPR", "NO" }, "ID = ?", new String[] { String.valueOf(id) });
	}

	public long updateEtapeChauffeur(String idEtape, String chauffeur, String nomChauffeur) {
		return updateRows(2, "table_etapes", new String[] { "ET_CHAUFFEUR", "ET_CHAUFFEUR_NOM" }, new String[] { chauffeur, nomChauffeur }, "ET_ID_WEB = ?", new String[] { idEtape });
	}

	/**
	 * Stores a location fix only when getAppState returns 1, and only if no row already holds the
	 * same values in every column except the sync flag. The WHERE clause quotes each value, for
	 * example POS_TYPE = 'MOBILE' AND POS_CLE = '<user>'. A failed lookup (null) stores nothing.
	 */
	public void savePosition(Location position) {
		if (getAppState() != 1) {
			return;
		}

		String mOwner = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_ID");

		String[] cols = { "POS_ETAT_FOR_WEB_CHECKED", "POS_TYPE", "POS_CLE", "POS_DATE_HEURE", "POS_LAT", "POS_LONG", "POS_ALT", "POS_DIRECTION", "POS_SOURCE", "POS_SPEED", "POS_PRECISION",
				"POS_MEMO01", "POS_MEMO02" };
		String[] vals = { "NO",
		"MOBILE",
		mOwner,
		String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(position.getTime()))),
		String.valueOf(position.getLatitude()),
		String.valueOf(position.getLongitude()),
		String.valueOf(position.getAltitude()),
		String.valueOf(position.getBearing()),
		position.getProvider(),
		String.valueOf(position.getSpeed()),
		String.valueOf(position.getAccuracy()), "", "" };

		StringBuilder condition = new StringBuilder();
		boolean first = true;

		// Starts at index 1 so that POS_ETAT_FOR_WEB_CHECKED is ignored. A fix already sent (YES)
		// therefore still counts as existing.
		for (int i = 1; i < cols.length; i++) {
			if (!first) {
				condition.append(" AND ");
			}
			else {
				first = false;
			}
			condition.append(cols[i]).append(" = '").append(vals[i]).append("'");
		}

		condition.append(" LIMIT 1");

		SortedMap<String, HashMap<String, String>> existing = queryTable(2, "table_positions", "ID", new String[][] {
		{ "ID" } }, condition.toString());

		if (existing == null) {
			return;
		}
		else if (existing.isEmpty()) {
			long id = insertRow(2, "table_positions", cols, vals);

			if (id == -1L) {
				Log.e("GPS", "Error while inserting position");
			}
			else {
				Log.v("GPS", "Position inserted, id = " + id);
			}

		}
		else {
			String existingId = existing.firstKey();
			Log.v("GPS", "Position already exists, id = " + existingId);
		}
	}

	/**
	 * Returns the messages that match a raw SQL condition, which is appended after WHERE and may
	 * carry ORDER BY and LIMIT. The rows are re-sorted by cursorToMap's ID key, so the returned
	 * order follows that key and not the query's ORDER BY. A missing or non-numeric MES_ID_WEB
	 * becomes 0.
	 */
	public List<MessageDocument> getMessages(String condition) {
		ensureOpen();

		List<MessageDocument> messages = new ArrayList();

		Cursor c = database.rawQuery("select * from table_messages where " + condition, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();
		for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
			HashMap<String, String> data = (HashMap) entry.getValue();

			int idWeb = 0;
			try {
				idWeb = Integer.valueOf(data.get("MES_ID_WEB")).intValue();
			}
			catch (Exception ignored) {}

			MessageDocument message = new MessageDocument(Integer.valueOf(data.get("ID")).intValue(), idWeb, data.get("MES_EMETTEUR"), data.get("MES_DATEHEURE"),
					data.get("MES_TEXT"), data.get("MES_IMAGE"), data.get("MES_TYPE"), data.get("MES_DOC_URL_LOCAL"));

			messages.add(message);
		}

		return messages;
	}

	/**
	 * Selects the 50 rows with the highest ID among MES and DOC messages.
	 */
	public List<MessageDocument> getRecentMessages() {
		return getMessages("MES_TYPE = 'MES' OR MES_TYPE = 'DOC' ORDER BY ID DESC LIMIT 50");
	}

	public List<Document2> getDocuments() {
		return getDocuments(false);
	}

	public List<Document2> getDocuments(boolean withSuppr) {
		return getDocumentsForEtape((Etape) null, withSuppr);
	}

	public List<Document2> getDocumentsForEtape(Etape etape) {
		return getDocumentsForEtape(etape, false);
	}

	/**
	 * Without an étape, returns all documents, leaving out SUPPR ones unless withSuppr is set.
	 * With an étape, it keeps documents attached to table_etapes whose DOC_CHAMP_RAT names an
	 * étape column and whose DOC_CLE_RAT equals the étape's value for that column.
	 */
	public List<Document2> getDocumentsForEtape(Etape etape, boolean withSuppr) {
		ensureOpen();

		StringBuilder sql = new StringBuilder();
		StringBuilder where = new StringBuilder();

		if (!withSuppr) {
			where.append("DOC_ETAT_FROM_WEB != 'SUPPR'");
		}

		ArrayList<String> args = new ArrayList();

		if (etape != null) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("DOC_TABLE_RAT = 'table_etapes' AND ");

			where.append("(");
			boolean ok = false;
			// Adds one OR term per column of DbSchema.ETAPES_COLUMNS, each binding the étape's
			// value, so placeholders and args stay in the same order. With columns ID and
			// ET_ID_WEB this gives ((DOC_CHAMP_RAT = 'ID' AND DOC_CLE_RAT = ?) OR (DOC_CHAMP_RAT =
			// 'ET_ID_WEB' AND DOC_CLE_RAT = ?)).
			for (String[] col : DbSchema.ETAPES_COLUMNS) {
				if (!ok) {
					ok = true;
				}
				else {
					where.append(" OR ");
				}

				where.append("(");
				where.append("DOC_CHAMP_RAT").append(" = '").append(col[1]).append("'");
				where.append(" AND ");
				where.append("DOC_CLE_RAT").append(" = ?");
				where.append(")");
				args.add(etape.resolve(col[1]));
			}
			where.append(")");
		}

		if (!where.toString().isEmpty()) {
			sql.append("SELECT * FROM table_docs WHERE ").append(where);
		}
		else {
			sql.append("SELECT * FROM table_docs");
		}

		Cursor c = database.rawQuery(sql.toString(), args.toArray(new String[0]));

		List<Document2> documents = new ArrayList();

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();

		SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
			HashMap<String, String> data = (HashMap) entry.getValue();

			// An unparsable DOC_DATEHEURE_LAST_USEFUL leaves lastVisit null rather than dropping
			// the document.
			Date lastVisit = null;
			try {
				String mString = data.get("DOC_DATEHEURE_LAST_USEFUL");
				if (mString != null) {
					lastVisit = inFormat.parse(mString);
				}
			}
			catch (ParseException e) {
				e.printStackTrace();
			}

			Document2 document = new Document2(Integer.valueOf(data.get("ID")).intValue(), data.get("ET_ID"), data.get("DOC_ETAT_FROM_WEB"),
					data.get("DOC_ET_ID_COMMANDE"), data.get("DOC_DATE"), data.get("DOC_HEURE"), data.get("DOC_FILE_NOM"), data.get("DOC_TYPE"),
					data.get("DOC_TABLE_RAT"), data.get("DOC_CHAMP_RAT"), data.get("DOC_CLE_RAT"), data.get("DOC_URL"), data.get("DOC_URL_LOCAL"),
					lastVisit);

			documents.add(document);
		}

		return documents;
	}

	/**
	 * Deletes positions already sent (YES) whose timestamp is before yesterday's date. Calendar
	 * field 6 is DAY_OF_YEAR, so the cutoff is one day back, formatted as yyyy-MM-dd.
	 */
	public void purgeOldPositions()
	{
		try
		{
			ensureOpen();

			Calendar cal = Calendar.getInstance();
			cal.add(6, -1);
			Date expiredDate = cal.getTime();

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = format.format(expiredDate);

			// The comparison is textual. A stored yyyy-MM-dd HH:mm:ss value from yesterday starts
			// with the cutoff and is longer, so it compares greater and is kept. Only earlier days
			// are removed.
			deleteRows("table_positions", "POS_ETAT_FOR_WEB_CHECKED = 'YES' and POS_DATE_HEURE < ?", new String[] { formattedDate });
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "purgePositions global Exception : " + e.getMessage());
		}
	}

	/**
	 * Keeps the 50 most recent messages by MES_DATEHEURE and deletes older ones. With each deleted
	 * message it removes a photo whose path contains the message's image name and the events
	 * linked to the message. Rows are visited oldest first. Rows that share a MES_DATEHEURE
	 * collapse in the map to the last one read.
	 */
	public void purgeOldMessages() {
		try {
			ensureOpen();

			Cursor c = database.rawQuery("select count(ID) as count from table_messages", null);

			int count = 0;

			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			else {
				c.close();
				return;
			}

			c.close();

			// On ne conserve que les 50 derniers messages
			count -= 50;
			// Example: 58 messages leave count at 8, so the eight oldest map entries are removed.
			if (count <= 0) {
				return;
			}

			c = database.rawQuery("select * from table_messages ORDER BY MES_DATEHEURE", null);

			SortedMap<String, HashMap<String, String>> eltsLus = cursorToMap(c, "MES_DATEHEURE", null);

			c.close();

			// Pour chaque ligne
			for (Map.Entry<String, HashMap<String, String>> entry : eltsLus.entrySet()) {
				HashMap<String, String> dataLignes = (HashMap) entry.getValue();

				if (count <= 0) {
					break;
				}
				count--;

				String mPhotoImg = dataLignes.get("MES_IMAGE");
				if ((!"".equals(mPhotoImg)) && (mPhotoImg != null)) {
					// The image name is escaped for LIKE with backslash as the escape character,
					// so % and _ in it match literally: a_b.jpg becomes %a\_b.jpg%. Only the first
					// matching photo is removed, both file and row. Column 1, the first column
					// selected by *, is passed as ID to the delete.
					c = database.rawQuery("select PH_CHEMIN, * from table_photo where PH_CHEMIN like ? escape '\\'",
							new String[] { "%" + mPhotoImg.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" });

					if (c.moveToFirst()) {
						String mPhotoPath = c.getString(0);
						String mId = c.getString(1);
						File result = new File(mPhotoPath);
						if (result.exists()) {
							result.delete();
						}
						deleteRows("table_photo", "ID = ?", new String[] { mId });
					}
					c.close();
				}
				String mIdWeb = dataLignes.get("MES_ID_WEB");
				if ((!"".equals(mIdWeb)) && (mIdWeb != null) && (!"0".equals(mIdWeb))) {
					// Deletes the events whose EVT_CLE_RAT_INT holds the message's web id. Empty
					// or 0 ids are skipped.
					deleteRows("table_evt", "EVT_CLE_RAT_INT = ? AND EVT_TABLE_RAT = 'table_messages' ", new String[] { mIdWeb });
				}

				deleteRows("table_messages", "ID = ?", new String[] { dataLignes.get("ID") });
			}
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "purgeChat global Exception : " + e.getMessage());
		}
	}

	/**
	 * Removes étapes that have an EVT_ETAT 4 event and whose ET_DATE is older than
	 * planning.historiqueConserve days (10 by default). It deletes their photo files and their
	 * rows in the event, photo, barcode, free-field, merchandise and étape tables. An étape with
	 * several such events appears once per event, and later passes find nothing left to delete.
	 */
	public void purgeOldEtapes()
	{
		try
		{
			ensureOpen();

			Cursor c = database
					.rawQuery("select table_etapes.ID,ET_DATE,ET_ID_COMMANDE,ET_ID_WEB from table_etapes join table_evt on ET_ID = ET_ID_WEB where EVT_ETAT = '4'",
							null);

			int colCount = c.getColumnCount();

			ArrayList<HashMap<String, String>> eltsLus = new ArrayList();

			// Rows are copied into plain maps first so that the cursor is closed before the
			// deletes run.
			while (c.moveToNext()) {
				HashMap<String, String> mLine = new HashMap();

				for (int i = 0; i < colCount; i++) {
					String colName = c.getColumnName(i).trim();
					try {
						mLine.put(colName, c.getString(i));
					}
					catch (Exception e) {
						try {
							String colVal = String.valueOf(c.getInt(i));
							if (!"".equals(colVal)) {
								colVal = colVal.trim();
							}
							mLine.put(colName, colVal);
						}
						catch (Exception e2) {
							Log.v("BDD", "Erreur map put : " + e.getMessage());
						}
					}
				}

				eltsLus.add(mLine);
			}

			c.close();

			SimpleDateFormat rencontreFormat = new SimpleDateFormat("dd/MM/yyyy");

			int mMaxAge = AppConfig.getInstance().getIntOrDefault("planning.historiqueConserve", 10);

			Calendar cal = Calendar.getInstance();
			cal.add(6, -mMaxAge);

			Date planifDate = cal.getTime();

			// Pour chaque ligne
			for (HashMap<String, String> dataLignes : eltsLus)
			{
				try {
					// ET_DATE must be dd/MM/yyyy. A value that fails to parse skips this étape
					// only.
					if (rencontreFormat.parse(dataLignes.get("ET_DATE")).before(planifDate)) {
						String mIdWeb = dataLignes.get("ET_ID_WEB");
						String mIdCommande = dataLignes.get("ET_ID_COMMANDE");

						// Photo files are deleted before the transaction starts, so they are gone
						// even if the row deletes are rolled back.
						c = database.rawQuery("select * from table_photo where ET_ID = '" + mIdWeb + "'", null);

						SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ET_ID", "ID");

						c.close();

						for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
							HashMap<String, String> data = (HashMap) entry.getValue();

							String mPhotoPath = data.get("PH_CHEMIN");

							File result = new File(mPhotoPath);
							if (result.exists()) {
								result.delete();
							}
						}
						try {
							Log.v("TRANSACTION", "Debut purgeEtapes : beginTransaction");
							// The six deletes for one étape share one transaction, which commits
							// only if setTransactionSuccessful is reached.
							database.beginTransaction();

							deleteRows("table_evt", "ET_ID = ?", new String[] { mIdWeb });

							deleteRows("table_photo", "ET_ID = ?", new String[] { mIdWeb });

							deleteRows("table_cb", "ET_ID = ?", new String[] { mIdWeb });

							deleteRows("table_champs_libres", "CHLIB_CLE_RAT = ?", new String[] { mIdCommande });

							// Free fields and merchandise are keyed by commande, so they are
							// removed for the étape's whole commande.
							deleteRows("table_marchandises", "MARCH_ET_ID_COMMANDE = ?", new String[] { mIdCommande });

							deleteRows("table_etapes", "ET_ID_WEB = ?", new String[] { mIdWeb });

							Log.v("TRANSACTION", "Fin purgeEtapes : setTransactionSuccessful");
							database.setTransactionSuccessful();
						}
						catch (Exception e) {
							Log.e("LOCALBDDMANAGER", "purgeEtapes Exception : " + e.getMessage());
							e.printStackTrace();
						}
						finally {
							database.endTransaction();
							Log.v("TRANSACTION", "Fin purgeEtapes : endTransaction");
						}
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "purgeEtapes global Exception : " + e.getMessage());
		}
	}

	/**
	 * Deletes image files in the TruckAccess/TruckAccessImg folder of external storage that are
	 * more than ten days old (864000000 ms = 10 × 24 × 3600 × 1000) and not referenced by any
	 * PH_CHEMIN. A missing folder ends the purge at once.
	 */
	public void purgeOldPhotos() {
		try {
			ensureOpen();

			String repertoire = Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/";

			File directory = new File(repertoire, "TruckAccessImg");

			if (!directory.exists()) {
				return;
			}

			File[] files = directory.listFiles();

			// 10 jours
			long jours_ms = 864000000L;
			long ms_actu = new Date().getTime();

			LocalDbManager mHelper = getHelper();

			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				long ms_file = file.lastModified();

				if (ms_actu - ms_file <= jours_ms) {
					continue;
				}
				String filename = file.getPath();

				// A file is kept only when its full path equals a stored PH_CHEMIN exactly.
				if (!mHelper.photoExists(filename)) {
					file.delete();
				}
			}
		}
		catch (Exception e) {
			Log.e("LOCALBDDMANAGER", "purgePhotos global Exception : " + e.getMessage());
		}
	}

	/**
	 * Returns true when a photo row has exactly this PH_CHEMIN.
	 */
	public boolean photoExists(String path) {
		ensureOpen();
		Cursor c = database.rawQuery("select PH_CHEMIN, * from table_photo where PH_CHEMIN = '" + path + "'", null);

		boolean exists = c.moveToFirst();

		c.close();

		return exists;
	}

	public ArrayList<Counter> getSyncCounts() {
		return getSyncCounts(false);
	}

	/**
	 * Runs one count query per pending category (open synchro sessions and unsent events, photos,
	 * barcodes, messages and étapes) and stores each row count in the Counter registered under
	 * that name. With persist false, Counter.resetCounts runs first. The returned list follows the
	 * order of mElements.
	 */
	public ArrayList<Counter> getSyncCounts(boolean persist)
	{
		String[][] mElements = {
		{ "synchro_evt", "select ID from table_synchro_header where SYNC_HEAD_TYPE = 'table_evt' and SYNC_HEAD_CHECKED != 'YES'" },
		{ "evt", "select ID from table_evt where EVT_ETAT_FOR_WEB_CHECKED = 'NO'" },
		{ "synchro_photo", "select ID from table_synchro_header where SYNC_HEAD_TYPE = 'table_photo' and SYNC_HEAD_CHECKED != 'YES'" },
		{ "photo", "select ID from table_photo where PH_ETAT_FOR_WEB_CHECKED = 'NO'" },
		{ "synchro_cb", "select ID from table_synchro_header where SYNC_HEAD_TYPE = 'table_cb' and SYNC_HEAD_CHECKED != 'YES'" },
		{ "cb", "select ID from table_cb where CB_ETAT_FOR_WEB_CHECKED = 'NO'" },
		{ "synchro_message", "select ID from table_synchro_header where SYNC_HEAD_TYPE = 'table_messages' and SYNC_HEAD_CHECKED != 'YES'" },
		{ "message", "select ID from table_messages where MES_ETAT_FOR_WEB_CHECKED = 'NO'" },
		{ "synchro_etape", "select ID from table_synchro_header where SYNC_HEAD_TYPE = 'table_etapes' and SYNC_HEAD_CHECKED != 'YES'" },
		{ "etape", "select ID from table_etapes where ET_ETAT_FOR_WEB_CHECKED = 'NO'" } };

		ensureOpen();

		Cursor c;

		if (!persist) {
			Counter.resetCounts();
		}

		ArrayList<Counter> array = new ArrayList();
		for (int i = 0; i < mElements.length; i++) {
			c = database.rawQuery(mElements[i][1], null);

			Counter compteur = Counter.get(mElements[i][0]);
			compteur.setValue(c.getCount());

			c.close();

			array.add(compteur);
		}

		return array;
	}

	/**
	 * Returns true when any event of the voyage has exactly the given EVT_ETAT.
	 */
	public boolean hasEvtOfVoyage(String planningVoyageFilter, String etat) {
		Boolean endTour = Boolean.valueOf(false);
		String mRequest = "select ID from table_evt where EVT_ID_VOYAGE = '" + planningVoyageFilter + "' and  EVT_ETAT = '" + etat + "' ";

		Cursor c = database.rawQuery(mRequest, null);
		if (c.moveToFirst()) {
			endTour = Boolean.valueOf(true);
		}
		c.close();

		return endTour.booleanValue();
	}

	/**
	 * Returns the newest (highest ID) non-cancelled event of the voyage whose EVT_ETAT equals
	 * excludeEtat, or null if there is none.
	 */
	public HashMap<String, String> findLastEvt(String planningVoyageFilter, String excludeEtat) {
		String mRequest = "select * from table_evt where EVT_ID_VOYAGE = '" + planningVoyageFilter + "' and  EVT_ETAT = '" + excludeEtat + "' and EVT_ETAT_FOR_WEB != 'SUPPR'  order by ID desc limit 1";

		Cursor c = database.rawQuery(mRequest, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();

		for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
			HashMap<String, String> itEvt = (HashMap) entry.getValue();

			return itEvt;
		}

		return null;
	}

	/**
	 * Cancels the voyage's events whose state ends in TEMP by marking them SUPPR with flag NO, so
	 * the cancellation is sent. In LIKE '%_TEMP' the underscore matches any single character, so
	 * at least one character must come before TEMP.
	 */
	public void cancelVoyageTemp(String planningVoyageFilter) {
		ContentValues vals = new ContentValues();
		vals.put("EVT_ETAT_FOR_WEB", "SUPPR");
		vals.put("EVT_ETAT_FOR_WEB_CHECKED", "NO");

		database.update("table_evt", vals, "EVT_ID_VOYAGE = '" + planningVoyageFilter + "' and EVT_ETAT like '%_TEMP'  ", new String[0]);
	}

	/**
	 * Returns the highest-ID event of the étape, skipping states that start with CONTROLE_TOURNEE
	 * and, when statusOnly is set, states that end in UM. Returns null when no event remains.
	 */
	public HashMap<String, String> findLastEvtForEtape(String planningEtapeFilter, boolean statusOnly) {
		String mRequest = "select * from table_evt where ET_ID = '" + planningEtapeFilter + "' ";
		if (statusOnly) {
			mRequest = mRequest + " and EVT_ETAT not like '%UM' ";
		}
		mRequest = mRequest + " and EVT_ETAT not like 'CONTROLE_TOURNEE%' ";
		mRequest = mRequest + " order by ID desc limit 1";

		Cursor c = database.rawQuery(mRequest, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();

		for (Map.Entry<String, HashMap<String, String>> entry : elts.entrySet()) {
			HashMap<String, String> itEvt = (HashMap) entry.getValue();

			return itEvt;
		}

		return null;
	}

	/**
	 * Returns true when an LU event is linked to the message id through EVT_CLE_RAT_INT.
	 */
	public boolean hasReadMessage(int id) {
		String mRequest = "select * from table_evt WHERE EVT_TABLE_RAT = 'table_messages' AND EVT_ETAT = 'LU' AND EVT_CLE_RAT_INT = '" + id + "'";

		Cursor c = database.rawQuery(mRequest, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();

		return elts.size() > 0;
	}

	/**
	 * Finds the non-cancelled events of the étape whose state is QUAI_<excludeEtat>_UM. For
	 * excludeEtat X, the state searched is QUAI_X_UM.
	 */
	public SortedMap<String, HashMap<String, String>> findQuaiUm(String planningEtapeFilter, String excludeEtat) {
		excludeEtat = "QUAI_" + excludeEtat + "_UM";
		String mRequest = "select * from table_evt where ET_ID = '" + planningEtapeFilter + "'  and EVT_ETAT = '" + excludeEtat + "' and EVT_ETAT_FOR_WEB != 'SUPPR' ";

		Cursor c = database.rawQuery(mRequest, null);

		SortedMap<String, HashMap<String, String>> elts = cursorToMap(c, "ID", null);

		c.close();

		return elts;
	}

	/**
	 * Deletes the events whose ET_ID equals the argument and whose state ends in TEMP.
	 */
	public void deleteTempEvts(String planningVoyageFilter) {
		database.delete("table_evt", "ET_ID = '" + planningVoyageFilter + "' and EVT_ETAT like '%_TEMP'  ", new String[0]);
	}

	/**
	 * Deletes the events whose ET_ID equals the argument and that were already sent (YES).
	 */
	public void deleteCheckedEvts(String planningVoyageFilter) {
		database.delete("table_evt", "ET_ID = '" + planningVoyageFilter + "' and EVT_ETAT_FOR_WEB_CHECKED = 'YES' ", new String[0]);
	}

	/**
	 * Deletes the voyage's events that were already sent (YES).
	 */
	public void deleteCheckedEvtsOfVoyage(String planningVoyageFilter) {
		database.delete("table_evt", "EVT_ID_VOYAGE = '" + planningVoyageFilter + "' and EVT_ETAT_FOR_WEB_CHECKED = 'YES' ", new String[0]);
	}

	/**
	 * Deletes the barcodes whose ET_ID equals the argument and that were already sent.
	 */
	public void deleteCheckedCbs(String planningVoyageFilter) {
		database.delete("table_cb", "ET_ID = '" + planningVoyageFilter + "' and CB_ETAT_FOR_WEB_CHECKED = 'YES' ", new String[0]);
	}

	/**
	 * Deletes every barcode of the commande, whether sent or not.
	 */
	public void deleteCbsByCommande(String planningCommFilter) {
		database.delete("table_cb", "CB_ET_ID_COMMANDE = '" + planningCommFilter + "' ", new String[0]);
	}

	/**
	 * Soft-cancels one event by ID, setting state SUPPR and flag NO so the cancellation is sent.
	 * The ID is placed into the SQL text as given.
	 */
	public void cancelEvt(String receivedEvent) {
		ContentValues vals = new ContentValues();
		vals.put("EVT_ETAT_FOR_WEB", "SUPPR");
		vals.put("EVT_ETAT_FOR_WEB_CHECKED", "NO");

		database.update("table_evt", vals, "ID = " + receivedEvent + "  ", new String[0]);
	}

	/**
	 * Replaces EVT_INFOS of the event whose ID is etapeId and queues that event to be sent again.
	 */
	public void updateEvtInfos(String etapeId, String infos) {
		ContentValues vals = new ContentValues();
		vals.put("EVT_INFOS", infos);
		vals.put("EVT_ETAT_FOR_WEB_CHECKED", "NO");

		database.update("table_evt", vals, "ID = " + etapeId, new String[0]);
	}

	/**
	 * Same effect as deleteCheckedEvts, but with the étape id bound as a parameter.
	 */
	public void deleteCheckedEvtsOfEtape(String idEtape) {
		ensureOpen();

		deleteRows("table_evt", "EVT_ETAT_FOR_WEB_CHECKED = 'YES' and ET_ID = ?", new String[] { idEtape });
	}

	// Begin transaction

	public void beginTransaction() {
		// Starts an exclusive transaction on the shared handle. commitTransaction is the only
		// method here that ends it.
		database.beginTransaction();
	}

	/**
	 * Marks the transaction successful and ends it in one step, so every write since
	 * beginTransaction is committed.
	 */
	public void commitTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Reads the flag set by updateServiceTime. Nothing in this class clears it.
	 */
	public boolean hasRolledBack() {
		Context ctx = TruckAccessMobileApplication.getAppContext();
		return PreferenceStore.getBooleanSetting(ctx, "HAS_ROLLED_BACK", false);
	}

	/**
	 * Detects a jump in the clock. The last run time is kept both in the preferences and in
	 * table_config, and if the two copies differ by more than 15 minutes, HAS_ROLLED_BACK is set.
	 * For example, copies at 10:00:00 and 10:20:00 are 20 minutes apart, so the flag is set. Both
	 * copies are then set to now, so they agree after every run.
	 */
	public void updateServiceTime() {
		Context ctx = TruckAccessMobileApplication.getAppContext();

		// Détection retour arrière

		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String dbSetting = getConfig("LAST_SERVICE_EXECUTION_TIME", "");
		String preferenceSetting = PreferenceStore.getSetting(ctx, PreferenceStore.STRING, "LAST_SERVICE_EXECUTION_TIME");

		if ((preferenceSetting != null) && (!"".equals(preferenceSetting)) && (dbSetting != null) && (!"".equals(dbSetting))) {
			try {
				Date dbDate = mFormat.parse(dbSetting);
				Date preferenceDate = mFormat.parse(preferenceSetting);

				long dbTime = dbDate.getTime();
				long preferenceTime = preferenceDate.getTime();

				// Dividing the milliseconds by 60000 gives whole minutes, rounded down. The
				// absolute value means the direction of the gap does not matter.
				long interval = Math.abs(preferenceTime - dbTime) / 60000L;

				if (interval > 15L) {
					PreferenceStore.putSetting(ctx, PreferenceStore.BOOLEAN, "HAS_ROLLED_BACK", Boolean.toString(true));
				}
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}

		String lNowDate = mFormat.format(new Date());
		PreferenceStore.putSetting(ctx, PreferenceStore.STRING, "LAST_SERVICE_EXECUTION_TIME", lNowDate);
		saveConfig("LAST_SERVICE_EXECUTION_TIME", lNowDate);
	}

	/**
	 * Upsert on CFG_CODE: updates the row when it exists and inserts one otherwise. Errors are
	 * printed and ignored.
	 */
	public void saveConfig(String code, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put("CFG_CODE", code);
			values.put("CFG_VALUE", value);

			if (database.update("table_config", values, "CFG_CODE = ?", new String[] { code }) <= 0) {
				database.insert("table_config", null, values);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns CFG_VALUE for the code, or defaultValue when no row exists or the lookup fails. The
	 * code is quoted into the SQL as given.
	 */
	public String getConfig(String code, String defaultValue) {
		try {
			SortedMap<String, HashMap<String, String>> list = queryTable(2, "table_config", "CFG_CODE", new String[][] {
			{ "CFG_CODE" },
			{ "CFG_VALUE" } }, "CFG_CODE = '" + code + "'");

			if ((list != null) && (list.size() > 0) && (list.containsKey(code))) {
				HashMap<String, String> data = (HashMap) list.get(code);

				return data.get("CFG_VALUE");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * Returns the text "null" when no database is open, and SQLite's user version otherwise.
	 */
	public String getDbVersion() {
		if (database == null) {
			return "null";
		}
		return Integer.toString(database.getVersion());
	}
}

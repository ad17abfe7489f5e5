/*
 * Describes the local SQLite schema as string arrays and turns those rows into SQL. Column rows
 * are kept per table and gathered in TABLES with each table's indexes. The static builders read
 * fixed positions in a row, so changing the row layout changes every statement built from it. The
 * file also holds default parameters, service addresses, the changelog and the GPS settings
 * indexed by mode, and every column, index and table here carries version V.
 */
package calnevio.truckaccess.tools;

import java.util.ArrayList;

/**
 * Schéma de la base locale et paramètres par défaut.
 *
 * Une colonne : {table, nom, type SQL, valeur par défaut (null = aucune), contrainte,
 * valeur serveur acceptée (YES/NO), envoyée au serveur (YES/NO), version d'apparition}.
 * Un index : {nom, table, colonnes, UNIQUE ou "", version}.
 * Une table : {{{nom}}, colonnes, index, {}, {{version}}}.
 */
public final class DbSchema {

	/**
	 * Short aliases keep each column row on one line. PK expands to INTEGER PRIMARY KEY, and V is
	 * the version "1" that every row carries.
	 */
	private static final String T = "TEXT", I = "INTEGER", PK = "INTEGER PRIMARY KEY", Y = "YES", N = "NO", V = "1";

	/**
	 * Each table name is also the first element of its column rows, so a row names the same table
	 * it is listed under in TABLES.
	 */
	private static final String HEAD = "table_synchro_header", DET = "table_synchro_detail", EVT = "table_evt", CB = "table_cb",
			PH = "table_photo", ET = "table_etapes", MARCH = "table_marchandises", POS = "table_positions", MES = "table_messages",
			CHLIB = "table_champs_libres", DOC = "table_docs", CFG = "table_config";

	// Les numéros de session sont faits de l'ID : AUTOINCREMENT, pour qu'un ID purgé ne revienne pas
	private static final String[][] SYNCHRO_HEADER_COLUMNS = {
		{ HEAD, "ID", PK + " AUTOINCREMENT", null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_FROM", T, null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_TYPE", T, null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_SESSION_NUMBER", T, null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_SESSION_NBPAQ", I, null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_SESSION_SIZE", I, null, "", N, Y, V },
		{ HEAD, "SYNC_HEAD_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * Detail rows share the session number with the header rows, and TABLES indexes that column in
	 * both tables. Only SYNC_DET_CHECKED is kept off the server list.
	 */
	private static final String[][] SYNCHRO_DETAIL_COLUMNS = {
		{ DET, "ID", PK, null, "", N, Y, V },
		{ DET, "SYNC_DET_SESSION_NUMBER", T, null, "", N, Y, V },
		{ DET, "SYNC_DET_NUM_PAQ", I, null, "", N, Y, V },
		{ DET, "SYNC_DET_DATA", T, null, "", N, Y, V },
		{ DET, "SYNC_DET_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * Every column here has the server-accept flag NO. EVT_ETAT_FOR_WEB is one of the two NOT NULL
	 * columns and defaults to 'NEW', so an insert without it still succeeds.
	 */
	public static final String[][] EVT_COLUMNS = {
		{ EVT, "ID", PK, null, "", N, Y, V },
		{ EVT, "ET_ID", T, null, "", N, Y, V },
		{ EVT, "EVT_ID_ORIG", T, null, "", N, Y, V },
		{ EVT, "EVT_ID_VOYAGE", T, null, "", N, Y, V },
		{ EVT, "EVT_ET_ID_COMMANDE", T, null, "", N, Y, V },
		{ EVT, "EVT_ETAT", T, null, "", N, Y, V },
		{ EVT, "EVT_DATE", T, null, "", N, Y, V },
		{ EVT, "EVT_HEURE", T, null, "", N, Y, V },
		{ EVT, "EVT_CORRESP", T, null, "", N, Y, V },
		{ EVT, "EVT_INFOS", T, null, "", N, Y, V },
		{ EVT, "EVT_MARCH_ID_ORIG", T, null, "", N, Y, V },
		{ EVT, "EVT_TABLE_RAT", T, null, "", N, Y, V },
		{ EVT, "EVT_CLE_RAT_CHAR", T, null, "", N, Y, V },
		{ EVT, "EVT_CLE_RAT_INT", I, null, "", N, Y, V },
		{ EVT, "EVT_ETAT_FOR_WEB", T, "NEW", "NOT NULL", N, Y, V },
		{ EVT, "EVT_ETAT_FOR_WEB_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * Here the columns filled from the server carry YES in the accept flag, while ID and the state
	 * columns carry NO.
	 */
	public static final String[][] CB_COLUMNS = {
		{ CB, "ID", PK, null, "", N, Y, V },
		{ CB, "CB_ID_WEB", T, null, "", Y, Y, V },
		{ CB, "ET_ID", T, null, "", Y, Y, V },
		{ CB, "CB_ET_ID_COMMANDE", T, null, "", Y, Y, V },
		{ CB, "CB_CB", T, null, "", Y, Y, V },
		{ CB, "CB_DATEHEURE", T, null, "", Y, Y, V },
		{ CB, "CB_FROM", T, null, "", Y, Y, V },
		{ CB, "CB_ETAT_FROM_WEB", T, null, "", N, Y, V },
		{ CB, "CB_ETAT_FOR_WEB", T, "NEW", "NOT NULL", N, Y, V },
		{ CB, "CB_ETAT_FOR_WEB_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * The only column kept off the server list is PH_ETAT_FOR_WEB_CHECKED, which defaults to 'NO'.
	 */
	public static final String[][] PHOTO_COLUMNS = {
		{ PH, "ID", PK, null, "", N, Y, V },
		{ PH, "ET_ID", T, null, "", N, Y, V },
		{ PH, "PH_ET_ID_COMMANDE", T, null, "", N, Y, V },
		{ PH, "PH_CHEMIN", T, null, "", N, Y, V },
		{ PH, "PH_TYPE", T, null, "", N, Y, V },
		{ PH, "PH_INFOS", T, null, "", N, Y, V },
		{ PH, "PH_ETAT_FOR_WEB_CHECKED", T, "NO", "", N, N, V } };

	// Les étapes et marchandises reçues du serveur ne lui sont pas renvoyées : seules celles saisies
	// sur le mobile posent *_ETAT_FOR_WEB_CHECKED à 'NO'.
	public static final String[][] ETAPES_COLUMNS = {
		{ ET, "ID", PK, null, "", N, Y, V },
		{ ET, "ET_ID_WEB", T, null, "", Y, Y, V },
		{ ET, "ET_ID_ORIG", T, null, "", Y, Y, V },
		{ ET, "ET_ID_COMMANDE", T, null, "", Y, Y, V },
		{ ET, "ET_ID_TRAJET", T, null, "", Y, Y, V },
		{ ET, "ET_ID_VOYAGE", T, null, "", Y, Y, V },
		{ ET, "ET_NUM_COMMANDE", T, null, "", Y, Y, V },
		{ ET, "ET_REF_COMMANDE", T, null, "", Y, Y, V },
		{ ET, "ET_CODE", T, null, "", Y, Y, V },
		{ ET, "ET_TYPE", T, null, "", Y, Y, V },
		{ ET, "ET_SOUS_TYPE", T, null, "", Y, Y, V },
		{ ET, "ET_FROM", T, null, "", Y, Y, V },
		{ ET, "ET_ETAT", T, "0", "", Y, Y, V },
		{ ET, "ET_ORDRE", T, null, "", Y, Y, V },
		{ ET, "ET_ORDRE_PLANIF", T, null, "", Y, Y, V },
		{ ET, "ET_GRP_MASSIF", T, null, "", Y, Y, V },
		{ ET, "ET_DATE", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_DEB", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_FIN", T, null, "", Y, Y, V },
		{ ET, "ET_DATE_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_DEB_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_FIN_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_DATE_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_DEB_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_HEURE_FIN_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_LIB", T, null, "", Y, Y, V },
		{ ET, "ET_ADR1", T, null, "", Y, Y, V },
		{ ET, "ET_ADR2", T, null, "", Y, Y, V },
		{ ET, "ET_ADR3", T, null, "", Y, Y, V },
		{ ET, "ET_CP", T, null, "", Y, Y, V },
		{ ET, "ET_VILLE", T, null, "", Y, Y, V },
		{ ET, "ET_TEL", T, null, "", Y, Y, V },
		{ ET, "ET_LAT", T, null, "", Y, Y, V },
		{ ET, "ET_LON", T, null, "", Y, Y, V },
		{ ET, "ET_ACC", T, null, "", Y, Y, V },
		{ ET, "ET_LIB_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_ADR1_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_ADR2_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_ADR3_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_CP_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_VILLE_EXP", T, null, "", Y, Y, V },
		{ ET, "ET_LIB_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_ADR1_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_ADR2_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_ADR3_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_CP_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_VILLE_DEST", T, null, "", Y, Y, V },
		{ ET, "ET_CLIENT_FINAL", T, null, "", Y, Y, V },
		{ ET, "ET_CLIENT_FINAL_NOM", T, null, "", Y, Y, V },
		{ ET, "ET_CHAUFFEUR", T, null, "", Y, Y, V },
		{ ET, "ET_CHAUFFEUR_NOM", T, null, "", Y, Y, V },
		{ ET, "ET_MOTEUR", T, null, "", Y, Y, V },
		{ ET, "ET_REMORQUE", T, null, "", Y, Y, V },
		{ ET, "ET_MEMO01", T, null, "", Y, Y, V },
		{ ET, "ET_MEMO02", T, null, "", Y, Y, V },
		{ ET, "ET_MEMO03", T, null, "", Y, Y, V },
		{ ET, "ET_SCENARIO_DEB", T, null, "", Y, Y, V },
		{ ET, "ET_SCENARIO_FIN", T, null, "", Y, Y, V },
		{ ET, "ET_PAL", T, null, "", Y, Y, V },
		{ ET, "ET_MPL", T, null, "", Y, Y, V },
		{ ET, "ET_POIDS", T, null, "", Y, Y, V },
		{ ET, "ET_DATEHEURE_MOD", T, null, "", Y, Y, V },
		{ ET, "ET_OLDVALUES", T, null, "", N, Y, V },
		{ ET, "ET_ETAT_FROM_WEB", T, null, "", N, Y, V },
		{ ET, "ET_ETAT_FROM_WEB_CHECKED", T, null, "", N, N, V },
		{ ET, "ET_ETAT_PLANNING_CHECKED", T, null, "", N, N, V },
		{ ET, "ET_ETAT_FOR_WEB", T, null, "", N, Y, V },
		{ ET, "ET_ETAT_FOR_WEB_CHECKED", T, null, "", N, N, V } };

	/**
	 * Quantities such as MARCH_PAL and MARCH_KG are TEXT columns whose default is '0'.
	 */
	public static final String[][] MARCHANDISES_COLUMNS = {
		{ MARCH, "ID", PK, null, "", N, Y, V },
		{ MARCH, "MARCH_ID_ORIG", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_ID_WEB", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_ET_ID_COMMANDE", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_ET_ID_ORIG", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_CODE", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_LIB", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_TYPE", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_ORDRE", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_FROM", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_PAL", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_PALSOL", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_COLIS", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_KG", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_MPL", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_UM", T, "0", "", Y, Y, V },
		{ MARCH, "MARCH_LIBRE01", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_UT01", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_UT06", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_UT07", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_DATA", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_OLDVALUES", T, null, "", Y, Y, V },
		{ MARCH, "MARCH_ETAT_FROM_WEB", T, null, "", N, Y, V },
		{ MARCH, "MARCH_ETAT_FROM_WEB_CHECKED", T, null, "", N, N, V },
		{ MARCH, "MARCH_ETAT_FOR_WEB", T, null, "", N, Y, V },
		{ MARCH, "MARCH_ETAT_FOR_WEB_CHECKED", T, null, "", N, N, V } };

	/**
	 * Positions keep coordinates, speed and precision as TEXT and have no index in TABLES.
	 */
	public static final String[][] POSITIONS_COLUMNS = {
		{ POS, "ID", PK, null, "", N, Y, V },
		{ POS, "POS_TYPE", T, null, "", N, Y, V },
		{ POS, "POS_CLE", T, null, "", N, Y, V },
		{ POS, "POS_DATE_HEURE", T, null, "", N, Y, V },
		{ POS, "POS_LAT", T, null, "", N, Y, V },
		{ POS, "POS_LONG", T, null, "", N, Y, V },
		{ POS, "POS_ALT", T, null, "", N, Y, V },
		{ POS, "POS_DIRECTION", T, null, "", N, Y, V },
		{ POS, "POS_SOURCE", T, null, "", N, Y, V },
		{ POS, "POS_SPEED", T, null, "", N, Y, V },
		{ POS, "POS_PRECISION", T, null, "", N, Y, V },
		{ POS, "POS_MEMO01", T, null, "", N, Y, V },
		{ POS, "POS_MEMO02", T, null, "", N, Y, V },
		{ POS, "POS_ETAT_FOR_WEB_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * MES_ID_WEB is INTEGER, yet columnSql still writes its default as the quoted '0'.
	 */
	public static final String[][] MESSAGES_COLUMNS = {
		{ MES, "ID", PK, null, "", N, Y, V },
		{ MES, "MES_ID_WEB", I, "0", "", Y, Y, V },
		{ MES, "MES_DATEHEURE", T, null, "", Y, Y, V },
		{ MES, "MES_EMETTEUR", T, null, "", Y, Y, V },
		{ MES, "MES_CANAL", T, null, "", Y, Y, V },
		{ MES, "MES_TEXT", T, null, "", Y, Y, V },
		{ MES, "MES_IMAGE", T, null, "", Y, Y, V },
		{ MES, "MES_TYPE", T, null, "", Y, Y, V },
		{ MES, "MES_DOC_URL_LOCAL", T, null, "", N, Y, V },
		{ MES, "MES_ETAT_FROM_WEB_CHECKED", T, null, "", N, N, V },
		{ MES, "MES_ETAT_FOR_WEB_CHECKED", T, "NO", "", N, N, V } };

	/**
	 * TABLES indexes CHLIB_CLE_RAT together with CHLIB_CHAMP, in that order.
	 */
	public static final String[][] CHAMPS_LIBRES_COLUMNS = {
		{ CHLIB, "ID", PK, null, "", N, Y, V },
		{ CHLIB, "CHLIB_CLE_RAT", T, null, "", Y, Y, V },
		{ CHLIB, "CHLIB_CHAMP", T, null, "", Y, Y, V },
		{ CHLIB, "CHLIB_VAL", T, null, "", Y, Y, V },
		{ CHLIB, "CHLIB_OLDVALUES", T, null, "", N, Y, V },
		{ CHLIB, "CHLIB_ETAT_FROM_WEB", T, null, "", N, Y, V },
		{ CHLIB, "CHLIB_ETAT_FROM_WEB_CHECKED", T, null, "", N, N, V } };

	/**
	 * Documents have no FOR_WEB column, and every column, DOC_ETAT_FROM_WEB included, is on the
	 * server list.
	 */
	public static final String[][] DOCS_COLUMNS = {
		{ DOC, "ID", PK, null, "", N, Y, V },
		{ DOC, "DOC_ID_WEB", T, null, "", Y, Y, V },
		{ DOC, "ET_ID", T, null, "", Y, Y, V },
		{ DOC, "DOC_ET_ID_COMMANDE", T, null, "", Y, Y, V },
		{ DOC, "DOC_DATE", T, null, "", Y, Y, V },
		{ DOC, "DOC_HEURE", T, null, "", Y, Y, V },
		{ DOC, "DOC_FILE_NOM", T, null, "", Y, Y, V },
		{ DOC, "DOC_TYPE", T, null, "", Y, Y, V },
		{ DOC, "DOC_TABLE_RAT", T, null, "", Y, Y, V },
		{ DOC, "DOC_CHAMP_RAT", T, null, "", Y, Y, V },
		{ DOC, "DOC_CLE_RAT", T, null, "", Y, Y, V },
		{ DOC, "DOC_URL", T, null, "", Y, Y, V },
		{ DOC, "DOC_URL_LOCAL", T, null, "", N, Y, V },
		{ DOC, "DOC_DATEHEURE_LAST_USEFUL", T, null, "", N, Y, V },
		{ DOC, "DOC_ETAT_FROM_WEB", T, null, "", N, Y, V } };

	/**
	 * The UNIQUE index IDX_CFG_CODE in TABLES lets each CFG_CODE appear on only one row.
	 */
	private static final String[][] CONFIG_COLUMNS = {
		{ CFG, "ID", PK, null, "", N, Y, V },
		{ CFG, "CFG_CODE", T, null, "", N, Y, V },
		{ CFG, "CFG_VALUE", T, null, "", N, Y, V } };

	/**
	 * For entry 11, TABLES[11][0][0][0] is "table_config", TABLES[11][1] is its columns and
	 * TABLES[11][4][0][0] is "1". Tables without an index, such as positions and messages, have an
	 * empty third element.
	 */
	public static final String[][][][] TABLES = {
		{ { { HEAD } }, SYNCHRO_HEADER_COLUMNS, { { "IDX_SYNC_HEAD_SESSION", HEAD, "SYNC_HEAD_SESSION_NUMBER", "", V } }, {}, { { V } } },
		{ { { DET } }, SYNCHRO_DETAIL_COLUMNS, { { "IDX_SYNC_DET_SESSION", DET, "SYNC_DET_SESSION_NUMBER", "", V } }, {}, { { V } } },
		{ { { EVT } }, EVT_COLUMNS, { { "IDX_EVT_ET_ID", EVT, "ET_ID", "", V }, { "IDX_EVT_ID_VOYAGE", EVT, "EVT_ID_VOYAGE", "", V } }, {}, { { V } } },
		{ { { CB } }, CB_COLUMNS, { { "IDX_CB_ET_ID", CB, "ET_ID", "", V }, { "IDX_CB_ET_ID_COMMANDE", CB, "CB_ET_ID_COMMANDE", "", V } }, {}, { { V } } },
		{ { { PH } }, PHOTO_COLUMNS, { { "IDX_PH_ET_ID", PH, "ET_ID", "", V } }, {}, { { V } } },
		{ { { ET } }, ETAPES_COLUMNS, { { "IDX_ET_ID_WEB", ET, "ET_ID_WEB", "", V }, { "IDX_ET_ID_COMMANDE", ET, "ET_ID_COMMANDE", "", V } }, {}, { { V } } },
		{ { { MARCH } }, MARCHANDISES_COLUMNS, { { "IDX_MARCH_ID_ORIG", MARCH, "MARCH_ID_ORIG", "", V }, { "IDX_MARCH_ET_ID_COMMANDE", MARCH, "MARCH_ET_ID_COMMANDE", "", V } }, {}, { { V } } },
		{ { { POS } }, POSITIONS_COLUMNS, {}, {}, { { V } } },
		{ { { MES } }, MESSAGES_COLUMNS, {}, {}, { { V } } },
		{ { { CHLIB } }, CHAMPS_LIBRES_COLUMNS, { { "IDX_CHLIB_CLE_RAT", CHLIB, "CHLIB_CLE_RAT, CHLIB_CHAMP", "", V } }, {}, { { V } } },
		{ { { DOC } }, DOCS_COLUMNS, { { "IDX_DOC_ID_WEB", DOC, "DOC_ID_WEB", "", V } }, {}, { { V } } },
		{ { { CFG } }, CONFIG_COLUMNS, { { "IDX_CFG_CODE", CFG, "CFG_CODE", "UNIQUE", V } }, {}, { { V } } } };

	/** Paramètres par défaut : {type PreferenceStore, clé, valeur, version}. */
	public static final String[][] PARAMETERS = {
		{ "11", "SRV_URL", "http://localhost/index.php", V },
		{ "11", "TAILLE_PAQUET", "50000", V } };

	/** Adresse du service, indexée par MODE_PROD_DEV. */
	public static final String[] SERVER_URLS = { "http://localhost/index.php", "http://localhost/index.php" };

	/** {titre, texte, versionCode}. */
	public static final String[][] CHANGELOG = {
		{ "Version 2.8.0", "Mise à jour de l'application.", "280" } };

	/** Intervalle GPS (ms) puis précision maximale (m), indexés par mode (0 ou 1). */
	public static final int[] GPS_INTERVALS = { 30000, 60000 };
	/**
	 * Read at the same index as GPS_INTERVALS: mode 0 pairs 30000 ms with 200 m, and mode 1 pairs
	 * 60000 ms with 100 m.
	 */
	public static final int[] GPS_MAX_PRECISIONS = { 200, 100 };

	/** noDb 2 : chaque ligne est {nom} ; noDb 3 : ligne de colonne, seules celles envoyées au serveur. where est ajouté tel quel. */
	public static String buildSelectSql(int noDb, String table, String[][] cols, String where) {
		// Collects the selected names in row order, which is the order they take in the SELECT
		// list.
		ArrayList<String> names = new ArrayList<>();
		for (String[] col : cols) {
			// Any noDb other than 3 takes each row's first element, which is the column name in
			// rows built by getColumnNames.
			if (noDb != 3) {
				names.add(col[0]);
			} else if (Y.equals(col[6])) {
				// For full column rows, only those flagged YES in position 6 are selected.
				// SYNCHRO_DETAIL_COLUMNS gives ID, SYNC_DET_SESSION_NUMBER, SYNC_DET_NUM_PAQ and
				// SYNC_DET_DATA, leaving out SYNC_DET_CHECKED.
				names.add(col[1]);
			}
		}
		String sql = "SELECT " + android.text.TextUtils.join(", ", names) + " FROM " + table;
		// A null, empty or blank where adds no WHERE clause. Anything else is appended unchanged,
		// so it must already be valid SQL.
		return (where == null || where.trim().isEmpty()) ? sql : sql + " WHERE " + where;
	}

	public static String[][] getColumnNames(String[][] cols) {
		// Wraps each name in a one-element row, so {HEAD, "ID", ...} becomes {"ID"}: the shape
		// buildSelectSql reads for noDb other than 3.
		String[][] names = new String[cols.length][];
		for (int i = 0; i < cols.length; i++) {
			names[i] = new String[] { cols[i][1] };
		}
		return names;
	}

	private static String columnSql(String[] col) {
		// Joins name, type, optional DEFAULT and constraint. The EVT_ETAT_FOR_WEB row gives
		// "EVT_ETAT_FOR_WEB TEXT DEFAULT 'NEW' NOT NULL", and the header ID gives "ID INTEGER
		// PRIMARY KEY AUTOINCREMENT". The default is always quoted, even on INTEGER columns, and a
		// null default writes no DEFAULT at all.
		return col[1] + " " + col[2] + (col[3] != null ? " DEFAULT '" + col[3] + "'" : "") + (col[4].isEmpty() ? "" : " " + col[4]);
	}

	public static String createTableSql(String table, String[][] cols) {
		ArrayList<String> defs = new ArrayList<>();
		for (String[] col : cols) {
			defs.add(columnSql(col));
		}
		// CONFIG_COLUMNS gives "CREATE TABLE table_config (ID INTEGER PRIMARY KEY, CFG_CODE TEXT,
		// CFG_VALUE TEXT)". There is no IF NOT EXISTS, so SQLite rejects this on a table that
		// already exists.
		return "CREATE TABLE " + table + " (" + android.text.TextUtils.join(", ", defs) + ")";
	}

	public static String dropTableSql(String table) {
		// IF EXISTS makes the drop succeed on a database that never had the table.
		return "DROP TABLE IF EXISTS " + table;
	}

	public static String createIndexSql(String[] index) {
		// The config index row gives "CREATE UNIQUE INDEX IF NOT EXISTS IDX_CFG_CODE ON
		// table_config (CFG_CODE)". An empty index[3] leaves no extra space, and index[2] may list
		// several columns, as for IDX_CHLIB_CLE_RAT.
		return "CREATE " + (index[3].isEmpty() ? "" : index[3] + " ") + "INDEX IF NOT EXISTS " + index[0] + " ON " + index[1] + " (" + index[2] + ")";
	}

	public static String dropIndexSql(String[] index) {
		// Only the name is needed, since SQLite index names are unique across the whole database.
		return "DROP INDEX IF EXISTS " + index[0];
	}

	public static String alterAddColumnSql(String table, String[] col) {
		// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given; the two
		// NOT NULL columns here both default to 'NEW'.
		return "ALTER TABLE " + table + " ADD COLUMN " + columnSql(col);
	}
}

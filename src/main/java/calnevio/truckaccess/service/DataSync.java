/*
 * Runs exchange passes with the server. A full pass uploads the local tables, submits one batch of
 * update requests, stops if the account was turned off meanwhile, then fetches documents and
 * purges old data. A short pass only uploads the named tables. Both take the class lock, so they
 * run one at a time, and both first check through readyDatabase that the database is open and a
 * user is logged in. resetDatabase skips the lock, so its caller is never held up by a running
 * pass.
 */
package calnevio.truckaccess.service;

import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.model.Document2;
import calnevio.truckaccess.model.MessageDocument;
import calnevio.truckaccess.service.BatchUpdater.BatchItem;
import calnevio.truckaccess.service.BatchUpdater.RequestParams;
import calnevio.truckaccess.service.BatchUpdater.ResponseValue;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.LogoManager;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.SaisieStorage;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.TableSync;
import calnevio.truckaccess.tools.UserManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Une passe de synchronisation avec le serveur : envoi des tables locales, mise à jour groupée
 * (GET_BATCH_UPDATE), téléchargement des documents, puis purge. Les passes sont exclusives : une
 * passe demandée pendant une autre attend sa fin.
 */
public final class DataSync {

	/** Tables envoyées au serveur, dans l'ordre de l'envoi. */
	static final String[] UPLOAD_TABLES = { "table_evt", "table_cb", "table_photo", "table_etapes", "table_marchandises",
			"table_positions", "table_messages" };

	/** Base utilisée par les passes ; reprise de LocalDbManager à la passe suivante après resetDatabase. */
	private static volatile LocalDbManager db;

	/** Une passe complète, bloquante : à appeler hors du thread principal. */
	public static synchronized void synchronize() {
		LocalDbManager manager = readyDatabase();
		if (manager == null) {
			return;
		}
		for (String table : UPLOAD_TABLES) {
			uploadTable(table, manager);
		}

		// Eleven items go in one batch, and the planning factory appears twice, once per name.
		// Each item's applyResult handles its own part of the response.
		BatchUpdater.submit(new BatchItem[] {
				AppConfig.getInstance().createConfigRequest(),
				ScenarioCache.getInstance().createUpdateRequest(),
				new ModelManager().createUpdateRequest(),
				new LogoManager().createLogoRequest(),
				new TableSync().createTablesUpdateHandler(),
				new UserManager().createUsersListHandler(),
				new SaisieStorage().createSyncRequest(),
				createPlanningRequest("GET_PLANNING_UPDATE"),
				createPlanningRequest("GET_A_QUAI"),
				createMessagesRequest(),
				createDocumentsRequest() });

		// Compte désactivé pendant la mise à jour : l'application a été réinitialisée
		if (manager.getAppState() != 1) {
			return;
		}
		Document2.syncDocuments();
		MessageDocument.downloadMissingDocs();

		manager.purgeSynchro();
		manager.purgeOldPositions();
		manager.purgeOldMessages();
		manager.purgeOldEtapes();
	}

	/** Envoi des seules tables données (écritures locales récentes). */
	static synchronized void upload(Collection<String> tables) {
		LocalDbManager manager = readyDatabase();
		if (manager == null) {
			return;
		}
		for (String table : tables) {
			uploadTable(table, manager);
		}
	}

	/** Sans verrou : appelé depuis le thread principal pendant qu'une passe peut tourner. */
	static void resetDatabase() {
		db = null;
	}

	/** La base, si elle est ouverte et qu'un utilisateur est connecté ; sinon il n'y a rien à échanger. */
	private static LocalDbManager readyDatabase() {
		// The helper is taken lazily, on first use and again after resetDatabase clears it, so a
		// pass after a reset works on whatever database LocalDbManager holds at that point.
		if (db == null) {
			db = LocalDbManager.getHelper();
		}
		// An app state other than 1 makes the pass return with nothing sent, and synchronize
		// repeats the same test after its batch.
		if (!db.isAvailable() || db.getAppState() != 1) {
			return null;
		}
		return db;
	}

	/** Les lignes non envoyées forment une session ; puis les sessions en attente partent au serveur. */
	private static void uploadTable(String table, LocalDbManager manager) {
		// A new session is opened only when the table has unsent rows, but pending headers are
		// synced on every call, so sessions left over from an earlier pass still go out.
		if (manager.hasUnsentRecords(table)) {
			WebServiceClient.addSendSession(table, manager);
		}
		WebServiceClient.syncPendingHeaders(table, manager);
	}

	/** La réponse d'un élément : un tableau d'enregistrements à clé unique, ou null. */
	private static SortedMap<String, HashMap<String, String>> parseRecords(String name, ResponseValue result) {
		String value = result.getValue();
		// A null or empty value means there is nothing to apply and returns null. Text that is not
		// a JSON array is logged with the item name and raw value and also returns null, and
		// callers skip their handler on null.
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			return WebServiceClient.parseRecordsByKey(new JSONArray(value), "");
		} catch (JSONException e) {
			Log.e("SYNC", name + " : réponse invalide : " + value);
			return null;
		}
	}

	/** Étapes, marchandises, champs libres, documents et codes-barres : GET_PLANNING_UPDATE, ou GET_A_QUAI (menu.flash). */
	private static BatchItem createPlanningRequest(final String name) {
		// One factory serves both names. The name is passed on to processPlanningUpdate, and only
		// GET_A_QUAI also stores the current time in milliseconds as a string setting.
		return createRecordsRequest(name, records -> {
			LocalDbManager.getHelper().processPlanningUpdate(records, name);
			if ("GET_A_QUAI".equals(name)) {
				// Heure de la dernière donnée reçue, en ms, affichée par Flashage
				PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "LAST_A_QUAI_DATETIME",
						String.valueOf(System.currentTimeMillis()));
			}
		});
	}

	private static BatchItem createMessagesRequest() {
		return createRecordsRequest("GET_MESSAGES_UPDATE", records -> LocalDbManager.getHelper().processMessageUpdates(records));
	}

	private static BatchItem createDocumentsRequest() {
		return createRecordsRequest("GET_DOCUMENTS_UPDATE", records -> LocalDbManager.getHelper().processDocumentUpdates(records));
	}

	/** Un élément sans paramètre dont la réponse, un tableau d'enregistrements, va à handler. */
	private static BatchItem createRecordsRequest(final String name, final Consumer<SortedMap<String, HashMap<String, String>>> handler) {
		// Each item sends an empty RequestParams, and its result reaches the handler only when it
		// parses as a non-empty array. The handlers write through LocalDbManager.getHelper()
		// rather than through the pass's db field.
		return new BatchItem() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public RequestParams getPayload() {
				return new RequestParams();
			}

			@Override
			public void applyResult(ResponseValue result) {
				SortedMap<String, HashMap<String, String>> records = parseRecords(name, result);
				if (records != null) {
					handler.accept(records);
				}
			}
		};
	}
}

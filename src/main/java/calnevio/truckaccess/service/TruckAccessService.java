/*
 * Schedules sync passes on one background HandlerThread shared by the whole process. Static entry
 * points post a message for either an upload of written tables or a full pass, and that thread
 * runs it through DataSync. Requests of the same kind are merged, keeping the earliest due time.
 * While the started service runs, each full pass posts the next one SYNC_PERIOD (300000 ms, five
 * minutes) later, and onDestroy clears running so the chain ends after the current pass.
 */
package calnevio.truckaccess.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Service de synchronisation avec le serveur. Les passes (DataSync) tournent sur un thread de fond
 * propre au processus ; le service démarré les relance périodiquement (START_STICKY).
 *
 * Codes de scheduleSync, d'après la table que l'appelant vient d'écrire : 0 photo et message du
 * chat, 1 mission saisie (étapes, marchandise), 2 message du chat, 3 événements, 4 photos, 5
 * codes-barres, 6 positions : envoi de ces tables après un court délai qui regroupe les écritures
 * rapprochées. 20 (ou null) : démarrage du service. 30 (chargements après authentification
 * incomplets) et 1000 + n (connexion, déconnexion, data) : passe complète après un court délai,
 * le temps que l'appelant finisse d'écrire ses réglages.
 */
public class TruckAccessService extends Service {

	private static final String EXTRA_CODE = "SYNC_CODE";

	/** Code du démarrage du service (écrans Accueil et Planning, widget). */
	private static final int CODE_START = 20;

	/** Délai entre deux passes complètes tant que le service est démarré. */
	private static final long SYNC_PERIOD = 5 * 60 * 1000L;
	/** Délai avant l'envoi des tables écrites, pour regrouper les écritures rapprochées. */
	private static final long UPLOAD_DELAY = 2000L;
	/** Délai avant une passe complète demandée par un code. */
	private static final long SYNC_DELAY = 1000L;

	/**
	 * The message codes double as indexes into due, which is why that array holds three entries
	 * and index 0 stays unused.
	 */
	private static final int MSG_UPLOAD = 1;
	private static final int MSG_SYNC = 2;

	/** Tables écrites par code de scheduleSync. */
	private static final String[][] CODE_TABLES = {
		{ "table_photo", "table_messages" },
		{ "table_etapes", "table_marchandises" },
		{ "table_messages" },
		{ "table_evt" },
		{ "table_photo" },
		{ "table_cb" },
		{ "table_positions" } };

	private static Handler handler;
	/** Heure (uptime) prévue de chaque message en attente, par what. */
	private static final long[] due = new long[3];
	/**
	 * Holds the tables collected by scheduleSync until the next pass drains them. The linked set
	 * drops duplicates and keeps the order of first write.
	 */
	private static final Set<String> pendingTables = new LinkedHashSet<>();
	/** Le service est démarré : les passes complètes se suivent à SYNC_PERIOD. */
	private static boolean running = false;

	/** Passe complète dès que l'appelant a fini son démarrage (SYNC_DELAY). */
	public static void requestSync(Context context) {
		post(MSG_SYNC, SYNC_DELAY);
	}

	public static void scheduleSync(Context context, Integer code) {
		// A start code, or null, launches the service instead of posting. Codes 0 to 6 add their
		// tables and post an upload, and any other value, such as 30 or 1005, posts a full pass.
		// Example: code 1 adds table_etapes and table_marchandises.
		if (code == null || code == CODE_START) {
			start(context, CODE_START);
			return;
		}
		if (code >= 0 && code < CODE_TABLES.length) {
			synchronized (pendingTables) {
				pendingTables.addAll(Arrays.asList(CODE_TABLES[code]));
			}
			post(MSG_UPLOAD, UPLOAD_DELAY);
		} else {
			post(MSG_SYNC, SYNC_DELAY);
		}
	}

	/** Démarre le service, qui lance une passe puis les passes périodiques. */
	public static void start(Context context, int code) {
		context.startService(new Intent(context, TruckAccessService.class).putExtra(EXTRA_CODE, code));
	}

	/** La base a été écrite hors de la passe : la passe suivante reprend la base de LocalDbManager. */
	public static void resetDatabase() {
		DataSync.resetDatabase();
	}

	/** Retire les passes et envois en attente (mise à jour du schéma de la base). */
	public static void cancelScheduledSync() {
		synchronized (TruckAccessService.class) {
			if (handler != null) {
				handler.removeMessages(MSG_UPLOAD);
				handler.removeMessages(MSG_SYNC);
			}
		}
		synchronized (pendingTables) {
			pendingTables.clear();
		}
	}

	/** Poste what à l'heure now + delay, sauf si le même message est déjà prévu plus tôt. */
	private static synchronized void post(int what, long delay) {
		// The handler and its thread are created once, on the first post, and are kept for the
		// rest of the process.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("TruckAccessService");
			thread.start();
			handler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					runPass(msg.what);
				}
			};
		}
		long when = SystemClock.uptimeMillis() + delay;
		// Example: an upload due at 3000 stays in place when a call at 1500 asks for 3500, so
		// close writes share one upload. A full pass due five minutes away is replaced when
		// requestSync asks for one a second from now. The due entry is read only while hasMessages
		// is true, so a value left behind after cancelScheduledSync does no harm.
		if (handler.hasMessages(what) && due[what] <= when) {
			return;
		}
		handler.removeMessages(what);
		due[what] = when;
		handler.sendEmptyMessageAtTime(what, when);
	}

	private static void runPass(int what) {
		List<String> tables;
		// The tables are drained under the lock and DataSync runs outside it, so scheduleSync can
		// keep adding tables during a pass. A full pass discards the drained tables, since
		// synchronize uploads every table in UPLOAD_TABLES anyway.
		synchronized (pendingTables) {
			tables = new ArrayList<>(pendingTables);
			pendingTables.clear();
		}
		if (what == MSG_UPLOAD) {
			DataSync.upload(tables);
		} else {
			DataSync.synchronize();
			synchronized (TruckAccessService.class) {
				if (running) {
					post(MSG_SYNC, SYNC_PERIOD);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (TruckAccessService.class) {
			running = true;
		}
		// Intent null : le système relance le service arrêté
		int code = intent != null ? intent.getIntExtra(EXTRA_CODE, CODE_START) : CODE_START;
		// The start code is posted directly, because scheduleSync would send it back to start and
		// restart the service. START_STICKY lets the system restart a stopped service with a null
		// intent, which is treated as a start.
		if (code == CODE_START) {
			post(MSG_SYNC, SYNC_DELAY);
		} else {
			scheduleSync(this, code);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (TruckAccessService.class) {
			running = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

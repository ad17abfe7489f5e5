/*
 * Base for the app's Robolectric tests. Before each test it does the following: it starts the
 * sample-data server once for the whole run on HOST port 80, and mounts one temporary external
 * storage for the run, emptied each time. It also grants the runtime permissions and clears, by
 * reflection, the static singletons, caches and threads that the app and support library keep.
 * This makes the new Application rebuild them. signInAndSync brings the app to a signed-in, synced
 * state. runScheduledSync and nextSecond serve tests that depend on delayed passes or on distinct
 * session numbers.
 */
package calnevio.truckaccess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import calnevio.truckaccess.database.BddOpenHelper;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.DataSync;
import calnevio.truckaccess.service.LocationTracker;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.AuthTask;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.UserManager;
import server.TruckAccessServer;

/**
 * Plays the device's part for the app under Robolectric: mounted external storage, granted
 * permissions, and the stand-in server on port 80 of this machine with the sample data. Each test
 * gets a new Application, so the app's singletons are dropped before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	/** Client and user of the sample data. */
	public static final String CLIENT = "DEMO01", CLIENT_PWD = "demo2025", USER = "jdupont", USER_PWD = "jd1234";

	/** The loopback address the server listens on (-Dtest.host=127.0.0.N lets several test runs go at once). */
	protected static final String HOST = System.getProperty("test.host", "127.0.0.1");

	/**
	 * Static, so one server serves every test class of the run; it is not stopped here.
	 */
	protected static TruckAccessServer server;

	/**
	 * Created on the first test only; later tests empty it but keep the same path.
	 */
	private static java.nio.file.Path storage;

	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = TruckAccessServer.start(new File("stubs/server/sample-data.json"), HOST, 80);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// one storage path for the run, as on a device (the app keeps folders under it in static fields), emptied for each test
		if (storage == null) storage = java.nio.file.Files.createTempDirectory("external");
		try (java.util.stream.Stream<java.nio.file.Path> old = java.nio.file.Files.walk(storage)) {
			// Reverse path order deletes children before their folders, so each folder is empty
			// when its turn comes; the root itself is kept.
			old.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(storage)).forEach(f -> f.toFile().delete());
		}
		ShadowEnvironment.setExternalStorageDirectory(storage);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
		// Dropping these makes each singleton be built again for the new Application, instead of
		// keeping the previous test's database, config or tracker.
		for (Class<?> c : new Class<?>[] { LocalDbManager.class, BddOpenHelper.class, AppConfig.class, ScenarioCache.class,
				LocationTracker.class }) {
			setStatic(c, "instance", null);
		}
		setStatic(PreferenceStore.class, "prefs", null);
		setStatic(UserManager.class, "userData", null);
		setStatic(DataSync.class, "db", null);
		// Set to an empty map rather than null, so the cache is emptied but still present.
		setStatic(calnevio.truckaccess.tools.ModelManager.class, "modelCache", new java.util.HashMap<>());
		// If a test left the service's static handler, its looper is quit and its thread joined
		// for up to a minute before the field is cleared.
		Field passes = TruckAccessService.class.getDeclaredField("handler");
		passes.setAccessible(true);
		if (passes.get(null) != null) {
			// the passes an earlier test left pending must not run into this one; a running one ends first
			((Handler) passes.get(null)).getLooper().quit();
			((Handler) passes.get(null)).getLooper().getThread().join(60000);
		}
		setStatic(TruckAccessService.class, "handler", null);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// the plannings of earlier tests were never paused: their sync threads would reload into this test's settings
			if (t instanceof SyncThread) ((SyncThread) t).stopSync();
		}
		setStatic(calnevio.truckaccess.tools.AppSettings.class, "chatService", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		// FileProvider caches its path roots per authority; a new map makes it resolve them again
		// against this test's storage.
		setStatic(FileProvider.class, "sCache", new java.util.HashMap<>());
		// Half of Long.MIN_VALUE puts the last check far in the past. Current time minus it is
		// still within long range, whereas subtracting Long.MIN_VALUE itself would overflow.
		setStatic(WebServiceClient.class, "lastReachabilityCheck", Long.MIN_VALUE / 2);
	}

	/**
	 * Opens the database as the app's start does (it writes the default settings), signs in through
	 * the app's own AuthTask (IDENT_CLIENT, IDENT_USER, GET_USER), then runs one sync pass.
	 */
	protected void signInAndSync() throws Exception {
		signInAndSync(USER, USER_PWD);
	}

	/** The same for another user of the sample data. */
	protected void signInAndSync(String user, String pwd) throws Exception {
		// Opening the helper writes the default settings first, so SRV_URL set after it points the
		// app at HOST and is not replaced by the default.
		LocalDbManager.getHelper();
		PreferenceStore.putSetting(app, 11, "SRV_URL", "http://" + HOST + "/index.php");
		// the new database's report (ServiceLogger) may have found the default address unreachable: not kept
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("ServiceLogger".equals(t.getName())) t.join(60000);
		}
		// Reset again after the join, since the report's own check may have stamped the field.
		setStatic(WebServiceClient.class, "lastReachabilityCheck", Long.MIN_VALUE / 2);
		AuthTask task = new AuthTask();
		task.authenticate(app, CLIENT, CLIENT_PWD, user, pwd);
		// get() blocks until the sign-in task ends; the main looper then runs what the task
		// posted.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		DataSync.synchronize();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sync passes the app has scheduled run: the clock moves past their delay, then the sync thread goes idle. */
	protected static void runScheduledSync() {
		// Five seconds of main-looper time moves past the delay of the scheduled passes; each
		// other looper then runs what was queued on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
	}

	/**
	 * Waits for the next second of the wall clock. Upload session numbers are that second and the row's id,
	 * so a new database repeats the numbers of an earlier test's sessions within one second.
	 */
	protected static void nextSecond() throws InterruptedException {
		// Example: at 12.345 s this sleeps 655 ms and wakes at 13.000 s.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	/**
	 * Passing null as the target works only for static fields.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}

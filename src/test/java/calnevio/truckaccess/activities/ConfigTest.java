/*
 * Walks the configuration screen through its setup sequence. Init resets the settings and clears
 * the local barcode table; the client check and then the user check follow, each done by the
 * screen on a worker thread. Progress is observed through the APP_STATE setting, which goes 3, 5,
 * then 1, while a wrong user password leaves it at 5 and shows an error text. A second test opens
 * the model chooser: picking a model stores its path, and picking the first entry clears it.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;

public class ConfigTest extends HostTest {

	private String setting(String key) {
		// Reads with the same 11 argument the tests use when writing settings, so both reach the
		// same values.
		return PreferenceStore.getSetting(app, 11, key);
	}

	/** Idles the main looper until the screen's worker thread has handed its answer over (10 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of a 10 ms sleep plus a main-looper idle, about 10 s: the sleep lets
		// the worker thread progress, the idle delivers what it posted; the final assert fails if
		// the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Fills the id and password fields of whichever dialog is showing last; the field ids differ
	 * between the client and user dialogs.
	 */
	private static Dialog fill(int id, String idText, int pwd, String pwdText) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(id)).setText(idText);
		((EditText) d.findViewById(pwd)).setText(pwdText);
		return d;
	}

	/** Init, then the client and user checks through the screen's dialogs; a wrong password is refused. */
	@Test
	public void manualLogin() throws Exception {
		LocalDbManager db = LocalDbManager.getHelper();
		// Values init must reset: a different server address, an old correspondent code and one
		// barcode row.
		PreferenceStore.putSetting(app, 11, "SRV_URL", "http://elsewhere/index.php");
		PreferenceStore.putSetting(app, 11, "USER_CORRESP", "OLD");
		db.addCb("1", "CMD1", "UM1", "2025-01-15 07:00:00");
		Config config = Robolectric.buildActivity(Config.class).setup().get();

		config.findViewById(R.id.btInit).performClick();
		// Confirms the init dialog; the reset runs in the background until APP_STATE reaches 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveButton).performClick();
		await(() -> "3".equals(setting("APP_STATE")));
		assertEquals("http://localhost/index.php", setting("SRV_URL"));
		assertEquals("", setting("USER_CORRESP"));
		assertEquals(0, db.rawQueryToJson("SELECT * FROM table_cb").length());
		assertTrue(((CheckBox) config.findViewById(R.id.chkInit)).isChecked());

		// the stand-in server of this host; the user types for a while (the last reachability answer, for the default address, is kept 2 s)
		PreferenceStore.putSetting(app, 11, "SRV_URL", "http://" + HOST + "/index.php");
		// Waits up to 60 s for any thread named ServiceLogger to end before the account checks
		// start.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("ServiceLogger".equals(t.getName())) t.join(60000);
		}
		Thread.sleep(2000);
		config.findViewById(R.id.btCompteClient).performClick();
		Dialog client = fill(R.id.idClient, CLIENT, R.id.pwdClient, CLIENT_PWD);
		assertTrue(client.findViewById(R.id.btMajClient).isEnabled());
		client.findViewById(R.id.btMajClient).performClick();
		await(() -> "5".equals(setting("APP_STATE")));
		assertEquals(CLIENT, setting("CLIENT_ID"));
		assertTrue(((CheckBox) config.findViewById(R.id.chkClient)).isChecked());

		config.findViewById(R.id.btIdUser).performClick();
		Dialog user = fill(R.id.idUser, USER, R.id.pwdUser, "wrong-pwd");
		user.findViewById(R.id.btMajUser).performClick();
		TextView verif = user.findViewById(R.id.tvVerifCompteUser);
		// The wait is on the error text, because the state stays at 5 after a refused password.
		await(() -> config.getString(R.string.erreur_identification).equals(verif.getText().toString()));
		assertEquals("5", setting("APP_STATE"));

		((EditText) user.findViewById(R.id.pwdUser)).setText(USER_PWD);
		user.findViewById(R.id.btMajUser).performClick();
		// The correct password moves the state to 1 and stores the user fields the server returns.
		await(() -> "1".equals(setting("APP_STATE")));
		assertEquals(USER, setting("USER_ID"));
		assertEquals("Jean Dupont", setting("USER_LIB"));
		assertEquals("CH01", setting("USER_CORRESP"));
		assertEquals("MOBILE", setting("USER_TYPE"));
		assertEquals("LYON", setting("USER_GROUP"));
		assertEquals("demo", setting("BASE_BDD"));
		assertTrue(config.findViewById(R.id.btChooseModels).isEnabled());
	}

	/** The synced models are offered; a choice stores its path, the default entry clears it. */
	@Test
	public void choosingModelsStoresPaths() throws Exception {
		signInAndSync();
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		config.findViewById(R.id.btChooseModels).performClick();
		ChooseModelsActivity models = Robolectric.buildActivity(ChooseModelsActivity.class,
				shadowOf(config).getNextStartedActivity()).setup().get();
		Spinner steps = models.findViewById(R.id.spinnerModeleEtape);
		// Position 0 is the default entry and position 1 the first synced model.
		assertEquals("Étape standard", steps.getItemAtPosition(1).toString());
		steps.setSelection(1);
		// Idling lets the spinner's selection handler run before the stored path is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ModelManager.getModelPath(models, ModelManager.ModelType.Etape).endsWith("etape_standard.xml"));
		steps.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ModelManager.getModelPath(models, ModelManager.ModelType.Etape));
	}
}

/*
 * Stands in for the device that runs the app: Robolectric is the app's host here. Like a device,
 * it has its external storage mounted and the app's dangerous permissions granted, and no more.
 * Robolectric creates the Application that the manifest names; the launcher then opens the
 * manifest's launcher activity (Accueil) and prints the texts that the home screen shows.
 * The app reaches its server at the setting SRV_URL (by default http://localhost/index.php).
 *
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> home = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(home, start).setup().get();
		// Unlike a device's main looper, Robolectric's runs posted tasks only when idled, so this
		// runs what the activity posted during setup before its texts are printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + app.getClass().getSimpleName() + ", " + home.getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/** Visible texts, in layout order. */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}

/*
 * Finds an APK of this same package with a higher version code in the TruckAccess documents or
 * downloads folder of external storage, and starts its install. findUpdate is the one scan behind
 * isUpdateAvailable, getUpdateIntent and onInstallFirstUser, and it runs again on each call, so
 * each caller sees the folders as they are at that moment. The install goes through a FileProvider
 * content URI with a read grant and is started for result under REQUEST_INSTALL. When the
 * installer reports RESULT_FIRST_USER, onInstallFirstUser deletes the file the scan picks then.
 */
package calnevio.truckaccess.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import calnevio.truckaccess.TruckAccessMobileApplication;

import java.io.File;

/**
 * Version de l'application installée, et mise à jour que l'appareil détient déjà : un APK de
 * cette application, d'un code de version supérieur, reçu dans les dossiers TruckAccess
 * (documents ou téléchargements).
 */
public final class AppVersion {

	/** Code de requête de l'installation, traité par BaseActivity.onActivityResult. */
	private static final int REQUEST_INSTALL = 424242;

	/**
	 * Searched in this order under the TruckAccess folder of external storage. A later folder's
	 * APK wins only with a strictly higher version code, so on a tie the documents folder's file
	 * is kept.
	 */
	private static final String[] UPDATE_FOLDERS = { "TruckAccessDocuments", "TruckAccessDownloads" };

	/** Code de version de l'application installée, 0 si le paquet est introuvable. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** L'APK de cette application au code de version le plus haut, s'il dépasse la version installée ; sinon null. */
	private static File findUpdate(Context context) {
		PackageManager pm = context.getPackageManager();
		// Starting from the installed code means only strictly newer archives qualify. When the
		// package is not found this is 0, and any readable archive of this package qualifies.
		int bestVersion = getVersionCode(context);
		File best = null;
		for (String name : UPDATE_FOLDERS) {
			// listFiles gives null for a folder that is missing or can't be listed, and the next
			// check skips it.
			File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/", name).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				// The extension test ignores case, so update.APK matches too.
				if (!file.getName().toLowerCase().endsWith(".apk")) {
					continue;
				}
				PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
				// An archive that can't be parsed gives null. Archives of another package are
				// ignored even with a higher code. Example: installed 280, files at 281 and 283
				// gives the 283 file.
				if (info != null && context.getPackageName().equals(info.packageName) && info.versionCode > bestVersion) {
					bestVersion = info.versionCode;
					best = file;
				}
			}
		}
		return best;
	}

	public static boolean isUpdateAvailable(Context context) {
		return findUpdate(context) != null;
	}

	/** Intent d'installation de la mise à jour détenue, null s'il n'y en a pas. */
	public static Intent getUpdateIntent() {
		Context context = TruckAccessMobileApplication.getAppContext();
		File apk = findUpdate(context);
		if (apk == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		// The authority is the package name plus .fileprovider, and getUriForFile fails if no
		// provider with that authority is declared.
		intent.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Asks the installer to return its outcome to the calling activity's onActivityResult.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		return intent;
	}

	public static void installUpdate(Activity activity) {
		Intent intent = getUpdateIntent();
		// Nothing is started when no update is held.
		if (intent != null) {
			activity.startActivityForResult(intent, REQUEST_INSTALL);
		}
	}

	/**
	 * L'installeur a rendu RESULT_FIRST_USER : l'installation a échoué. L'APK est supprimé, pour
	 * que l'application ne reste pas bloquée sur une mise à jour qui ne s'installe pas.
	 */
	public static void onInstallFirstUser() {
		// Scans again rather than keeping the file chosen by installUpdate, so it deletes
		// whichever APK ranks best now.
		File apk = findUpdate(TruckAccessMobileApplication.getAppContext());
		if (apk != null) {
			apk.delete();
		}
	}
}

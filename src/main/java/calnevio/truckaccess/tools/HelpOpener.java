/*
 * Builds the help PDF address from a stored server setting plus "/mobile/aide/" and, when the
 * local database helper is available, a SHA-1 hex of that same setting, then downloads and opens
 * it.
 */
package calnevio.truckaccess.tools;

import android.content.Context;

import calnevio.truckaccess.database.LocalDbManager;

/*
* Opens the help PDF hosted on the server
* */
public class HelpOpener {

    public static void openHelpPdf(final Context mContext){

        String dbHash = "";

        if (LocalDbManager.getHelper().isAvailable()) {
            dbHash = "" + JsonUtils.sha1Hex(PreferenceStore.getSetting(mContext, PreferenceStore.STRING, "") + "");
        }

        String url = PreferenceStore.getSetting(mContext, PreferenceStore.STRING, "") + "/mobile/aide/" + dbHash;

        url = url.replace("/index.php", "");

        FileOpener.downloadAndOpen(mContext, url, "AideTruckAccessMobile.pdf");
    }

}

/*
 * Keeps one downloaded logo image in a "logo" folder under the app's files directory and tracks
 * its checksum in PreferenceStore under "MOBILE_LOGO_MD5". createLogoRequest gives BatchUpdater an
 * item named GET_MOBILE_LOGO whose payload carries the stored checksum as oldMd5. When the
 * response arrives, applyResult hands its value to handleLogoResponse, which on "NEW" replaces the
 * folder's contents with the decoded image and saves the new checksum, and on "NO_LOGO" clears
 * both. getLogoPath simply returns the first file in the folder, so it relies on that replace step
 * leaving at most one file.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.util.Base64;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.service.BatchUpdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoManager {

	/**
	 * Creates the folder on demand each time, so callers can list it without checking first.
	 */
	private static File getLogoDirectory(){
		Context c = TruckAccessMobileApplication.getAppContext();
		
		File f_p  = c.getFilesDir();
		File f = new File(f_p.toString() + "/logo/");
		if(!f.exists())
			f.mkdirs();
		
		return f;
	}
	
	public static void clearLogos(){
		Context c = TruckAccessMobileApplication.getAppContext();
		File d = getLogoDirectory();
		
		// Only regular files are deleted; any subdirectory is left in place.
		for(File _f : d.listFiles()) {
			if (_f.isFile())
				_f.delete();
		}
	}
	
	public static String getLogoPath(){
		Context c = TruckAccessMobileApplication.getAppContext();
		File d = getLogoDirectory();
		
		File[] f = d.listFiles();
        // The order of listFiles is not specified, so if several files were present the returned
        // one would be arbitrary.
        if (f.length == 0)
            return null;
        else {
            return f[0].getAbsolutePath();
        }
	}
	
	private String getStoredLogoMd5() {
		Context c = TruckAccessMobileApplication.getAppContext();

		String md5 = PreferenceStore.getSetting(c, PreferenceStore.STRING, "MOBILE_LOGO_MD5");
        if (md5 != null) {
            return md5;
        }
		
		return null;
	}

	private void handleLogoResponse(String value){
		try {
			Context c = TruckAccessMobileApplication.getAppContext();
			
			JSONObject logoResponseJSON = new JSONObject(value);
			
			if(logoResponseJSON.has("result")) {
                if(logoResponseJSON.getString("result").equals("NEW")) {
                    String r_md5 = logoResponseJSON.getString("");
                    String r_filename = logoResponseJSON.getString("name");
                    String r_data = logoResponseJSON.getString("data");

                    byte[] img = Base64.decode(r_data, Base64.DEFAULT);

                    File logoDir = LogoManager.getLogoDirectory();
                    File logoFile = new File(logoDir, r_filename);
                    // Comparing canonical paths rejects names such as "../x" that resolve outside
                    // the logo folder; the IOException is caught below before clearLogos runs, so
                    // the old logo and checksum stay.
                    if (!logoFile.getCanonicalPath().startsWith(logoDir.getCanonicalPath() + File.separator))
                        throw new IOException("Invalid logo file name: " + r_filename);

                    LogoManager.clearLogos();
                    String _path = logoFile.getAbsolutePath();
                    BufferedOutputStream fOut = new BufferedOutputStream(new FileOutputStream(_path));

                    fOut.write(img);
                    fOut.close();

                    // The checksum is saved only after the image is fully written, so a failed
                    // write does not record the new checksum.
                    PreferenceStore.putSetting(c, PreferenceStore.STRING, "MOBILE_LOGO_MD5", r_md5);
                } else if(logoResponseJSON.getString("result").equals("NO_LOGO")) {
                    PreferenceStore.putSetting(c, PreferenceStore.STRING, "MOBILE_LOGO_MD5", "");
                    LogoManager.clearLogos();
                }
            }
		} catch (JSONException e) {
			// Parse and file errors are only printed, and a response with no "result" or any other
			// result value changes nothing.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public BatchUpdater.BatchItem createLogoRequest() {
        return new BatchUpdater.BatchItem() {

            @Override
            public void applyResult(BatchUpdater.ResponseValue response) {
                handleLogoResponse(response.getValue());
            }

            @Override
            public BatchUpdater.RequestParams getPayload() {
                // The checksum is read when BatchUpdater asks for the payload, not when the item
                // is created.
                return new BatchUpdater.RequestParams()
                        .put("oldMd5", getStoredLogoMd5());
            }

            @Override
            public String getName() {
                return "GET_MOBILE_LOGO";
            }
        };
	}
}

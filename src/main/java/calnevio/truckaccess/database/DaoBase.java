/*
 * Base for data-access classes: finds the database file on external storage, obtains the shared
 * BddOpenHelper for it and opens one writable SQLiteDatabase. Subclasses reach that database
 * through getDatabase. The path is only built when external storage is mounted; otherwise a
 * diagnostic report is sent and the helper stays null.
 */
package calnevio.truckaccess.database;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.service.ServiceLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class DaoBase {

    private Context context;
    private SQLiteDatabase database = null;
    private String dbName = "truckaccess.db";
    private BddOpenHelper helper = null;

    public DaoBase(Context pContext) {
        context = pContext;
    }

    private BddOpenHelper getHelper() {
        return openHelper(true);
    }

    /**
     * With makeIt true and no helper yet, a non-null path yields the shared helper opened at
     * schema version 280. A null path leaves helper null, so the next call tries again.
     */
    private BddOpenHelper openHelper(boolean makeIt) {
        if (makeIt && helper == null) {
            String dbPath = getDatabasePath();
            if (dbPath != null) {
                helper = BddOpenHelper.getInstance(context, dbPath, null, 280);
            }
        }
        return helper;
    }

    /**
     * When storage is not mounted, the report lists the storage state, the file name and the
     * storage root. From API 24 it also lists each StorageVolume's description, state and flags.
     * The current stack trace is added, and the method returns null.
     */
    private String getDatabasePath() {
        String rst = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(rst)) {
            return Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/" + this.dbName;
        }
        List<String> details = new ArrayList<>();

        details.add("android.os.Environment.getExternalStorageState() => " + rst);
        details.add("DAOBase.NOM => " + this.dbName);
        details.add("Environment.getExternalStorageDirectory().getPath() => " + Environment.getExternalStorageDirectory().getPath());

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) { // si API >=24 Nougat
            Context cntx = TruckAccessMobileApplication.getAppContext();
            StorageManager storageManager = (StorageManager) cntx.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            for (int i = 0; i < storageVolumes.size(); i++) {
                StorageVolume storageVolume = storageVolumes.get(i);

                String detail = "StorageVolume #" + i;
                detail += " | Description: " + storageVolume.getDescription(cntx);
                detail += " | State: " + storageVolume.getState();
                detail += " | Emulated: " + storageVolume.isEmulated();
                detail += " | Primary: " + storageVolume.isPrimary();
                detail += " | Removable: " + storageVolume.isRemovable();
                details.add(detail);
            }
        }
        details.add(Log.getStackTraceString(new Exception()));
        ServiceLogger.getInstance().report("isSDPresent = false", details.toArray(new String[0]));
        return null;
    }

    public boolean databaseExists() {
        BddOpenHelper helper = openHelper(true);
        boolean exists = false;
        if (helper != null) {
            try {
                // getDatabasePath is evaluated again here, so an unmounted card sends a second
                // report and checkExist then returns false for the null name.
                exists = helper.checkExist(getDatabasePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exists;
    }

    protected SQLiteDatabase getDatabase() {
        try {
            // Without WRITE_EXTERNAL_STORAGE nothing is opened, and the cached database, null on
            // the first call, is returned.
            int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (database == null) {
                    try {
                        // If the helper is null or opening fails, the exception is printed and
                        // database stays null, which the toast below reports; the next call
                        // retries.
                        database = getHelper().getWritableDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (database == null) {
                        Toast toast = Toast.makeText(TruckAccessMobileApplication.getAppContext(), "BASE NULL 001", Toast.LENGTH_LONG);
                        toast.show();
                    } else if (database.isReadOnly()) {
                        Toast toast = Toast.makeText(TruckAccessMobileApplication.getAppContext(), "BASE LECTURE SEULE 002", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            }
        } catch (Exception e) {
            Log.e("DAOBASE", "open Exception : " + e.getMessage());
        }
        return database;
    }
}

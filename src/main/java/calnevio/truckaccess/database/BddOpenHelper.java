/*
 * Creates and upgrades the SQLite schema described by the DbSchema tables, and seeds the
 * PreferenceStore parameters that go with each schema version. One shared instance is built by
 * getInstance. SQLiteOpenHelper then calls onCreate on a new file, or onUpgrade when the stored
 * version is lower than the version passed in. Each table entry holds its name at [0][0][0], its
 * fields at [1], its indexes at [2] and the version that added it at [4][0][0].
 */
package calnevio.truckaccess.database;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import calnevio.truckaccess.service.ServiceLogger;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.DbSchema;
import calnevio.truckaccess.tools.PreferenceStore;

public class BddOpenHelper extends SQLiteOpenHelper {

    private static BddOpenHelper instance = null;
    private Context context;
    
    /**
     * Only the first call builds the helper; later calls return it and ignore their arguments, so
     * the path and version from that first call hold for the whole process.
     */
    public static BddOpenHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null) {
            instance = new BddOpenHelper(context, name, factory, version);
        }
        return instance;
    }
   
    private BddOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }
    
    /**
     * Returns true only when READ_EXTERNAL_STORAGE is granted and the file at name opens
     * read-only; a failed open leaves checkDB null, so the result is false.
     */
    public boolean checkExist(String name) {
        SQLiteDatabase checkDB = null;
        if (name == null) {
            return false;
        }
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            try {
                checkDB = SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.OPEN_READONLY);
                checkDB.close();
            } catch (Exception e) {
                Log.e("BDDOPENHELPER", "checkExist Exception : " + e.getMessage());
            }
        }
        return checkDB != null ? true : false;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            for (int j=0; j<DbSchema.TABLES.length; j++) {
                db.execSQL(DbSchema.createTableSql(DbSchema.TABLES[j][0][0][0], DbSchema.TABLES[j][1]));
                for (int k=0; k<DbSchema.TABLES[j][2].length; k++) {
                    db.execSQL(DbSchema.createIndexSql(DbSchema.TABLES[j][2][k]));
                }
            }

            ServiceLogger.getInstance().report("BddOpenHelper.onCreate", new String[]{PreferenceStore.getSetting(null, PreferenceStore.STRING, "USER_ID"), Log.getStackTraceString(new Exception())});

            for (int j=0; j<DbSchema.PARAMETERS.length; j++) {
                PreferenceStore.putSetting(null, Integer.valueOf(DbSchema.PARAMETERS[j][0]), DbSchema.PARAMETERS[j][1], DbSchema.PARAMETERS[j][2]);
            }            
        } catch (Exception e) {
            Log.e("BDDOPENHELPER", "onCreate Exception : " + e.getMessage());
            // Rethrowing makes the database open fail rather than report success with an
            // incomplete schema.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // With oldVersion 270, a table whose version is 275 is dropped and recreated empty. A
            // table from 250 keeps its rows and only gains the fields whose [7] version is above
            // 270, through alterAddColumnSql. Indexes whose [4] version is above 270 are dropped
            // and rebuilt in both cases.
            if (newVersion > oldVersion) {
                TruckAccessService.cancelScheduledSync();
                // Tables, fields, indexes and parameters carry the version that introduced them
                for (int j=0; j<DbSchema.TABLES.length; j++) {
                    if (Integer.valueOf(DbSchema.TABLES[j][4][0][0]) > oldVersion) {
                        try {
                            db.execSQL(DbSchema.dropTableSql(DbSchema.TABLES[j][0][0][0]));
                            db.execSQL(DbSchema.createTableSql(DbSchema.TABLES[j][0][0][0], DbSchema.TABLES[j][1]));
                        } catch (Exception ex) {
                            Log.e("BDDOPENHELPER", "onUpgrade table Exception : " + ex.getMessage());
                        }
                    } else {
                        for (int k=0; k<DbSchema.TABLES[j][1].length; k++) {
                            if (Integer.valueOf(DbSchema.TABLES[j][1][k][7]) > oldVersion) {
                                try {
                                    db.execSQL(DbSchema.alterAddColumnSql(DbSchema.TABLES[j][0][0][0], DbSchema.TABLES[j][1][k]));
                                } catch (Exception ex) {
                                    Log.e("BDDOPENHELPER", "onUpgrade field Exception : " + ex.getMessage());
                                }
                            }
                        }
                    }
                    for (int k=0; k<DbSchema.TABLES[j][2].length; k++) {
                        if (Integer.valueOf(DbSchema.TABLES[j][2][k][4]) > oldVersion) {
                            try {
                                db.execSQL(DbSchema.dropIndexSql(DbSchema.TABLES[j][2][k]));
                                db.execSQL(DbSchema.createIndexSql(DbSchema.TABLES[j][2][k]));
                            } catch (Exception ex) {
                                Log.e("BDDOPENHELPER", "onUpgrade index Exception : " + ex.getMessage());
                            }
                        }
                    }
                }
                for (int j=0; j<DbSchema.PARAMETERS.length; j++) {
                    // Parameters use [0] as the PreferenceStore type, [1] as the key, [2] as the
                    // value and [3] as the version. Only those newer than oldVersion are written,
                    // so existing settings keep their values.
                    if (Integer.valueOf(DbSchema.PARAMETERS[j][3]) > oldVersion) {
                        try {
                            PreferenceStore.putSetting(null, Integer.valueOf(DbSchema.PARAMETERS[j][0]), DbSchema.PARAMETERS[j][1], DbSchema.PARAMETERS[j][2]);
                        } catch (Exception ex) {
                            Log.e("BDDOPENHELPER", "onUpgrade MyPref.set Exception : " + ex.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unlike in onCreate, errors here are only logged, so the database still opens at the
            // new version.
            Log.e("BDDOPENHELPER", "onUpgrade global Exception : " + e.getMessage());
        }
    }
}

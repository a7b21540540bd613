/*
 * Provides the app's SQLite database by copying a prebuilt database from a raw resource on first
 * start, to internal storage first and to external storage if that copy fails. init must run
 * before the helper is used: it reads from SharedPreferences whether a copy succeeded and where,
 * sets the shared static path dbfile, and on a first run creates the database through the helper,
 * overwrites it with the resource copy and stores the outcome. Once a copy to external storage has
 * succeeded, the overridden getters open that file directly instead of going through
 * SQLiteOpenHelper. onCreate builds the tables from DBConst only while no copy has succeeded.
 */
package com.taobao.ecoupon.transaction.citys;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.taobao.ecoupon.R;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * True once a copy of the raw resource succeeded; loaded from and saved to SharedPreferences
     * by init, and read by onCreate and both database getters.
     */
    static boolean inited = false;
    private Context mContext;

    private static DatabaseHelper instance = null;
    /**
     * Chunk size in bytes for copying the raw resource in initFile.
     */
    private final int BUFFER_SIZE = 400000;
    /**
     * Path chosen by init; the getters open it directly only in the external-storage case.
     */
    static String dbfile ;
    static boolean isInExternal = false;
    
    static final String TAG = "DatabaseHelper";
    
    static final String DB_INIT_KEY = "dbInited";
    static final String DB_IN_EXTERNAL_KEY = "dbInExternal";
    
    DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
    }
   
    /**
     * Lazily creates one shared helper; the context from the first call is kept and later used to
     * read the raw resource.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context, DBConst.DB_FILE_NAME,
                    DBConst.DB_VERSION);
        }
        return instance;
    }
    
    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences("db_info_sp_name", Context.MODE_WORLD_READABLE);
        inited = sp.getBoolean(DB_INIT_KEY, false);
        isInExternal = sp.getBoolean(DB_IN_EXTERNAL_KEY, false);
        // A copy made on an earlier start is opened where it was made.
        dbfile = getTargetDBFilePath(context, isInExternal);
        // First run: opening and closing through the helper creates the file and runs onCreate,
        // because inited is still false. The resource copy then overwrites that file.
        if(!inited) {
            dbfile = getTargetDBFilePath(context, false);
            DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            db.close();
            // 先尝试内部存储，失败则改用外部存储
            if(dbhelper.initFile(dbfile))
            {
                inited = true;
                isInExternal = false;
            }
            else {
                // If the external copy fails too, inited is stored as false with isInExternal
                // true, so the next start runs this whole block again.
                dbfile = getTargetDBFilePath(context, true);
                inited = dbhelper.initFile(dbfile);
                isInExternal = true;
            }
            // commit writes synchronously, so both flags are stored before init returns.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(DB_INIT_KEY, inited);
            editor.putBoolean(DB_IN_EXTERNAL_KEY, isInExternal);
            editor.commit();
        }
    }
    
    private static String getTargetDBFilePath(Context context, boolean external) {
        // Stays null for a null context; initFile then fails on the null path and returns false.
        String result = null;
        if (context != null) {
            // Internal: the file this helper opens. The external variant uses the subpath
            // /data/<package>/databases/ under the external storage root.
            String subPath = "/data/" + context.getPackageName() + "/databases/";
            result = external ? Environment.getExternalStorageDirectory() + subPath + DBConst.DB_FILE_NAME :

                context.getDatabasePath(DBConst.DB_FILE_NAME).getPath();
        }
        return result;
    }
    
    private void dbTest() {
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // After an external copy, dbfile is opened directly, so no version check or onCreate runs
        // for it; otherwise the helper's own file is used.
        if(inited && isInExternal) {
            return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        }
        return super.getWritableDatabase();
    }
    
    @Override
    public SQLiteDatabase getReadableDatabase() {
        if(inited && isInExternal) {
            return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        }
        return super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created only before a successful copy; an SQL failure such as an already
        // existing table is logged and ignored.
        if(!inited) {
            JoyPrint.d(TAG, "database create");
            try {
                db.execSQL(DBConst.CREATE_TABLE[0]);
                db.execSQL(DBConst.CREATE_TABLE[1]);
                JoyPrint.d(TAG, "create table");
               
            } catch (SQLException e) {
                JoyPrint.d(TAG, "exist ??");
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Copies R.raw.ecoupon byte for byte to filepath, creating the parent folders, and returns
     * false if any step throws.
     */
    public boolean initFile(String filepath) {
        boolean result = false;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = mContext.getResources().openRawResource(R.raw.ecoupon);
            File file = new File(filepath);
            file.getParentFile().mkdirs();
            // Set before the output file is opened; the catch resets it to false for any later
            // failure, including a file that can't be opened.
            result = true;
            output = new FileOutputStream(filepath);
            int count = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            // read returns -1 at end of stream, which ends the loop.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            JoyPrint.d(TAG, "file output finish");
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            JoyPrint.e(TAG, e.toString());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

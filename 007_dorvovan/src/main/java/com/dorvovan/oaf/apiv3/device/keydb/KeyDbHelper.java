package com.dorvovan.oaf.apiv3.device.keydb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The PIN pad's key database (tables mkey and wkey). Its callers build it without a Context, so the
 * application context is set once through init, from the PIN pad and the EMV handler.
 */
public class KeyDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "pinpad_key.db";
    private static final int DB_VERSION = 1;
    private static Context sContext;

    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public KeyDbHelper() {
        super(sContext, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mkey (mkeyIndex INTEGER PRIMARY KEY, mkeyRealIndex INTEGER, "
                + "takRealIndex INTEGER, tpkRealIndex INTEGER, tdkRealIndex INTEGER, tekRealIndex INTEGER, "
                + "isTmsKey INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS wkey (wkeyIndex INTEGER PRIMARY KEY, wkeyRealIndex INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

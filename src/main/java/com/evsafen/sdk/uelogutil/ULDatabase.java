/*
 * A single SQLiteOpenHelper for a local database with one key-value table. createDB must run once
 * with a Context before getDatabase is called. getDatabase hands out the writable database and
 * reopens it if it was closed.
 */
package com.evsafen.sdk.uelogutil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ULDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "evsafen.db";
    private static final int DATABASE_VERSION = 1;


    private static ULDatabase mInstance;
    private static SQLiteDatabase mDB;

    private ULDatabase(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate on first use, so the table exists as soon as
        // createDB returns.
        mDB = super.getWritableDatabase();
    }

    public static synchronized ULDatabase createDB(Context context) {
        if (mInstance == null) {
            mInstance = new ULDatabase(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initGlobalDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a raised version reaches removeTables and onCreate. Because the table is created
        // with IF NOT EXISTS, running onCreate again is harmless if the table is still there.
        if (oldVersion < newVersion) {
            removeTables(db);
            onCreate(db);
        }
    }

    private void initGlobalDB(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder(200);

        // key is the primary key, so each key maps to one row.
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append("globalkv").append(" (")
                .append("key").append(" VARCHAR primary key,")
                .append("value").append(" VARCHAR)");
        db.execSQL(sql.toString());
    }

    public static synchronized SQLiteDatabase getDatabase() {
        // This relies on mInstance having been set by createDB. Called before that, mInstance is
        // null and this line throws a NullPointerException.
        if (mDB == null || !mDB.isOpen()) {
            mDB = mInstance.getWritableDatabase();
        }
        return mDB;
    }

    private void removeTables(SQLiteDatabase db) {
    }

}

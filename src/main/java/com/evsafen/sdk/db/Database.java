/*
 * Holds a single SQLite database whose schema is one key-value table, globalkv. createDB must run
 * before getDatabase, because getDatabase reopens through mInstance. The constructor opens the
 * writable database at once, so onCreate runs while the first instance is built.
 */
package com.evsafen.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide singleton that owns one writable handle to evsafen.db.
 */
public class Database extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static Database mInstance;
    private static SQLiteDatabase mDB;
    public static final String DB_NAME = "evsafen.db";

    private Database(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        mDB = super.getWritableDatabase();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public synchronized static Database createDB(Context context) {
        if (mInstance == null) {
            mInstance = new Database(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initGlobalDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase runs removeTables and then onCreate. CREATE TABLE IF NOT EXISTS
        // lets the rebuild succeed when globalkv still exists.
        if (oldVersion < newVersion) {
            removeTables(db);
            onCreate(db);
        }
    }

    private void removeTables(SQLiteDatabase db){

    }

    private void initGlobalDB(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder(200);
        sql.append("CREATE TABLE IF NOT EXISTS ").append("globalkv").append(" (");
        // key is the primary key, so the table holds at most one row per key.
        sql.append("key").append(" VARCHAR primary key,");
        sql.append("value").append(" VARCHAR)");
        db.execSQL(sql.toString());
    }

    public synchronized static SQLiteDatabase getDatabase() {
        // Reopens through the helper when the cached handle is missing or was closed.
        if (mDB == null || !mDB.isOpen()) {
            mDB = mInstance.getWritableDatabase();
        }
        return mDB;
    }
}

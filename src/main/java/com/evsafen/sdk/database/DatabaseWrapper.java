/*
 * Wraps one open SQLCipher database under the name it was registered with and passes queries and
 * statements straight through. close unregisters this instance from DatabaseManager's shared map
 * and then closes the handle. Each transaction method pairs one begin with exactly one end.
 */
package com.evsafen.sdk.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One open database. A transaction belongs to the thread that began it, so begin, commit and
 * rollback must come from the same thread.
 */
public class DatabaseWrapper {

    public interface OpenCallback {
        void onCreate(SQLiteDatabase db, String dbName);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, String dbName);
    }

    private final String mName;
    private final SQLiteDatabase mDatabase;

    DatabaseWrapper(String name, SQLiteDatabase database) {
        mName = name;
        mDatabase = database;
    }

    public Cursor query(String sql, String[] args) {
        return mDatabase.rawQuery(sql, args);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDatabase.execSQL(sql, bindArgs);
    }

    /** Closes the file and forgets it, so it must be opened again before use. */
    public void close() {
        // The two-argument remove drops the entry only while the name still maps to this wrapper,
        // so closing a stale wrapper never unregisters a newer one opened under the same name.
        DatabaseManager.getInstance().getDatabases().remove(mName, this);
        mDatabase.close();
    }

    /** Begins a transaction and runs the statements in it; commitTransaction or rollbackTransaction ends it. */
    public void beginTransaction(String[] sqls) {
        mDatabase.beginTransaction();
        try {
            for (String sql : sqls) {
                mDatabase.execSQL(sql);
            }
        } catch (RuntimeException e) {
            // Ending without marking success rolls back the statements already run, so a failed
            // batch leaves no transaction open when the exception is rethrown.
            mDatabase.endTransaction();
            throw e;
        }
    }

    /** Throws IllegalStateException when this thread has no transaction pending. */
    public void commitTransaction() {
        // Marking success before ending is what makes endTransaction commit rather than roll back.
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /** Throws IllegalStateException when this thread has no transaction pending. */
    public void rollbackTransaction() {
        mDatabase.endTransaction();
    }
}

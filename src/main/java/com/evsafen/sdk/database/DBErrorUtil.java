/*
 * Turns a caught exception into a numeric string by testing its type against an ordered chain; the
 * first match wins and anything unmatched, including exceptions from outside SQLite, keeps 1.
 */
package com.evsafen.sdk.database;

import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;

/**
 * Error codes handed to JS: SQLite's result code that each sqlcipher exception stands for, the
 * generic SQLITE_ERROR (1) for any other SQLite error.
 */
public class DBErrorUtil {

    /**
     * Tests run top to bottom, so a subclass of an earlier type would get that type's code; e.g.
     * an IllegalStateException gives "21" and a NullPointerException gives "1".
     */
    public static String getErrorCode(Exception e) {
        int code = 1;
        if (e instanceof SQLiteAbortException) {
            code = 4;
        } else if (e instanceof InterruptedException) {
            code = 9;
        } else if (e instanceof SQLiteDiskIOException) {
            code = 10;
        } else if (e instanceof SQLiteDatabaseCorruptException) {
            code = 11;
        } else if (e instanceof SQLiteFullException) {
            code = 13;
        } else if (e instanceof SQLiteConstraintException) {
            code = 19;
        } else if (e instanceof SQLiteMisuseException || e instanceof IllegalStateException) {
            code = 21;
        }
        return String.valueOf(code);
    }
}

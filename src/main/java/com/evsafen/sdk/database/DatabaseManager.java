package com.evsafen.sdk.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the sqlcipher databases that are open, by name. No cipher key is given by the callers, so
 * each is opened with the empty key, which sqlcipher keeps as a plain SQLite file.
 */
public class DatabaseManager {

    private static final DatabaseManager sInstance = new DatabaseManager();

    /**
     * This is a ConcurrentHashMap, so a null name throws NullPointerException in get and put.
     */
    private final Map<String, DatabaseWrapper> mDatabases = new ConcurrentHashMap<>();

    public static DatabaseManager getInstance() {
        return sInstance;
    }

    public DatabaseWrapper getDatabase(String name) {
        return mDatabases.get(name);
    }

    public Map<String, DatabaseWrapper> getDatabases() {
        return mDatabases;
    }

    /**
     * Opens or creates the database file under the app's database folder. On the calling thread,
     * callback.onCreate runs for a new file and callback.onUpgrade when the stored version differs,
     * inside one transaction that then stores the version. Throws SQLiteException when it can't open.
     */
    public void openDatabase(Context context, final String name, int version,
                             final DatabaseWrapper.OpenCallback callback) {
        // The native libraries are loaded on every open, before the helper touches the file.
        SQLiteDatabase.loadLibs(context);
        // A database already open under this name is closed first, so two handles never hold one
        // file. Its wrapper removes itself from the map.
        DatabaseWrapper old = mDatabases.get(name);
        if (old != null) {
            old.close();
        }
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(db, name);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(db, oldVersion, newVersion, name);
            }
        };
        // The entry is put only after the open succeeds, so a failed open leaves no entry for the
        // name.
        mDatabases.put(name, new DatabaseWrapper(name, helper.getWritableDatabase("")));
    }
}

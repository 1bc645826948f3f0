/*
 * Keeps a SQLite table of push-message notifyIds, each with the wall-clock time it was recorded,
 * so a caller can ask whether a message's notifyId has been seen before. recordMessage and
 * isArrivedMessage both read the id from the message extras under the key "notifyId" and do
 * nothing with messages that lack it. getMessageCount and remove100Message let a caller keep the
 * table bounded by dropping the oldest entries in batches.
 */
package com.garronix.pushcenter.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garronix.pushcenter.Message;

public class MessageDataBase extends SQLiteOpenHelper {

    private static final String NAME = "push_message.db";
    private static final int VERSION = 1;
    /**
     * notifyId is the primary key and the INSERT has no conflict clause, so recording an id that
     * is already stored makes the statement fail instead of adding a duplicate row.
     */
    private static final String CREATE_TABLE = "CREATE TABLE \"message\" (\"notifyId\" TEXT PRIMARY KEY, \"timestamp\" TIME)";
    /**
     * Supports the oldest-first ordering that REMOVE_100 sorts by.
     */
    private static final String CREATE_INDEX = "CREATE INDEX \"time\" ON \"message\" (\"timestamp\")";
    private static final String INSERT = "INSERT INTO \"message\" (\"notifyId\",\"timestamp\") VALUES ( ?, ?);";
    private static final String QUERY = "select * from message where notifyId=? limit 1";

    private static final String COUNT = "SELECT COUNT(*) FROM message";
    /**
     * Removes the 100 rows with the smallest timestamps; with 100 rows or fewer, the table ends up
     * empty.
     */
    private static final String REMOVE_100 = "delete from message where notifyId in (select notifyId from message order by timestamp ASC limit 100)";

    public MessageDataBase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The stored timestamp is the device clock at the moment of recording, not any time carried by
     * the message.
     */
    public void recordMessage(Message message) {
        String notifyId = null;
        if (message != null && message.getExtra() != null) {
            notifyId = message.getExtra().get("notifyId");
        }
        if (notifyId != null) {
            long ts = System.currentTimeMillis();
            SQLiteDatabase db = getWritableDatabase();
            SQLiteStatement s = db.compileStatement(INSERT);
            s.bindString(1, notifyId);
            s.bindLong(2, ts);
            s.execute();
            s.close();
        }
    }

    /**
     * Returns true only when a row with this notifyId exists; a null message, null extras or
     * missing id gives false.
     */
    public boolean isArrivedMessage(Message message) {
        SQLiteDatabase db = getReadableDatabase();
        String notifyId = null;
        if (message != null && message.getExtra() != null) {
            notifyId = message.getExtra().get("notifyId");
        }
        if (notifyId == null) {
            return false;
        } else {
            Cursor cursor = db.rawQuery(QUERY, new String[]{notifyId});
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
    }

    /**
     * Returns 0 when the cursor is null or yields no row.
     */
    public int getMessageCount() {
        SQLiteDatabase dataBase = getReadableDatabase();
        Cursor cursor = dataBase.rawQuery(COUNT, null);
        int c = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                c = cursor.getInt(0);
            }
            cursor.close();
        }
        return c;
    }

    public void remove100Message() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(REMOVE_100);
    }
}

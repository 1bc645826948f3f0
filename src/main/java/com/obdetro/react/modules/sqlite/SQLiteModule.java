/*
 * Bridges JavaScript to SQLCipher databases kept by DatabaseManager, with calls to open, upgrade,
 * query, exec, run transactions, close and delete; promises are rejected with numeric string
 * codes. Opening runs on its own thread. When the database must be created or upgraded, the open
 * callback resolves the open promise with the current version and then blocks on the database
 * object. It stays blocked until upgradeDatabase stores SQL in the shared sqls field and calls
 * notifyAll, and then it runs those statements and settles the upgrade promise. JavaScript
 * therefore calls openDatabase first and calls upgradeDatabase only after that promise resolves.
 * Queries, exec and transactions run one at a time on a single-thread executor.
 */
package com.obdetro.react.modules.sqlite;

import android.database.Cursor;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.database.DBErrorUtil;
import com.evsafen.sdk.database.DatabaseManager;
import com.evsafen.sdk.database.DatabaseWrapper;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * 数据库模块
 */

public class SQLiteModule extends ReactContextBaseJavaModule {

    private static final String TAG = SQLiteModule.class.getSimpleName();
    /**
     * Static, so query, execSQL and transaction calls from every module instance run in submission
     * order, across all databases.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Settled by the create or upgrade callback when one runs, otherwise by OpenDatabaseTask.
     */
    private Promise mOpenPromise;
    private Promise mUpgradePromise;
    /**
     * Handoff from upgradeDatabase to the waiting open thread; an empty array means no SQL has
     * arrived yet.
     */
    private String[] sqls;
    /**
     * Set by the create or upgrade callback so OpenDatabaseTask does not resolve the open promise
     * a second time.
     */
    private boolean needUpdate;
    /**
     * upgradeDatabase synchronizes on this object, so an open callback must have set it before
     * upgradeDatabase is called.
     */
    private SQLiteDatabase mDatabase;

    public SQLiteModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXSQLite";
    }


    @Override
    public void onReactInitialized() {
        super.onReactInitialized();
    }

    @ReactMethod
    public void openDatabase(final String dbName, final int version, final Promise promise) {
        // Empty names are rejected on the calling thread, before any shared state is touched.
        if(TextUtils.isEmpty(dbName)){
            promise.reject(String.valueOf(10000), "dbName can not be null!!");
            return;
        }
        // The handoff state is reset before the thread starts, so SQL and flags left over from an
        // earlier open are not reused.
        sqls = new String[0];
        OpenDatabaseTask task = new OpenDatabaseTask();
        task.dbName = dbName;
        task.version = version;
        mOpenPromise = promise;
        needUpdate = false;
        Log.d(TAG, "js请求打开数据库：" + dbName);
        // The open callback may block this thread until upgradeDatabase runs, so the open stays
        // off sExecutor and queued queries can still run.
        Thread thread = new Thread(task);
        thread.setName("jsOpenDBThread");
        thread.start();
    }

    @ReactMethod
    public void upgradeDatabase(final String dbName, final ReadableArray sqls,
                                final int newVersion, final int oldVersion, final Promise promise) {
        // Holding the monitor the open callback waits on is required for notifyAll; the waiting
        // thread resumes only after this block exits.
        synchronized (mDatabase) {
            if(TextUtils.isEmpty(dbName)){
                promise.reject(String.valueOf(10000), "dbName can not be null!!");
                return;
            }
            if(sqls == null){
                promise.reject(String.valueOf(1), "sqls can not be null!!!");
                return;

            }
            // Example: newVersion 2 with oldVersion 2 is rejected with 10001, while 3 over 2
            // passes.
            if(newVersion <= oldVersion) {
                promise.reject(String.valueOf(10001), "version error");
                Log.d(TAG, "版本错误");
                return;
            }else{
                // The parameter shadows the field, and this.sqls is the array the open thread
                // reads. Because openDatabase left that array empty, toArray allocates a new array
                // sized to the statements.
                this.sqls = ((ReadableNativeArray) sqls).toArrayList().toArray(this.sqls);
                mUpgradePromise = promise;
                // 唤醒等待sql的打开线程
                mDatabase.notifyAll();
                Log.d(TAG, "js传输sql成功，开始创建或升级数据库");
            }
        }
    }


    @ReactMethod
    public void query(final String dbName, final String sql, final ReadableArray args, final Promise promise) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Validation also runs on the executor, so even a rejection arrives only after
                // earlier queued work has finished.
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000), "dbName can not be null!!");
                    return;
                }
                DatabaseWrapper db = DatabaseManager.getInstance().getDatabase(dbName);
                if(db == null){
                    promise.reject(String.valueOf(10002), "Not open database");
                    return;
                }
                if(sql == null){
                    promise.reject(String.valueOf(1), "sql can not be null!!!");
                    return;
                }
                // Elements are stored into a String array, so the bind arguments for queries are
                // expected to be strings.
                ReadableNativeArray nativeArray = (ReadableNativeArray) args;
                String[] selectionArgs = new String[0];
                selectionArgs = nativeArray.toArrayList().toArray(selectionArgs);
                try {
                    // Rows are copied into JS structures before the cursor is closed, because its
                    // data cannot be read afterward.
                    Cursor cursor = db.query(sql, selectionArgs);
                    WritableArray params = getQueryArray(cursor);
                    cursor.close();
                    promise.resolve(params);
                } catch (SQLiteException e) {
                    // Only SQLiteException is caught here; DBErrorUtil maps it to the error code
                    // passed to JavaScript.
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                    Log.e(TAG, "查询失败", e);
                }
            }
        });
    }

    @ReactMethod
    public void execSQL(final String dbName, final String sql, final ReadableArray args, final Promise promise) {

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000), "dbName can not be null!!");
                    return;
                }
                DatabaseWrapper db;
                db = DatabaseManager.getInstance().getDatabase(dbName);
                if(db == null){
                    promise.reject(String.valueOf(10002), "Not open database");
                    return;
                }
                if(sql == null){
                    promise.reject(String.valueOf(1), "sql can not be null!!!");
                    return;
                }
                ReadableNativeArray nativeArray = (ReadableNativeArray) args;
                // Unlike query, the bind values keep the types that toArrayList produced and are
                // not forced to strings.
                Object[] bindArgs = new Object[0];
                bindArgs = nativeArray.toArrayList().toArray(bindArgs);
                try {
                    db.execSQL(sql, bindArgs);
                    promise.resolve("succ");
                    Log.d(TAG, "执行sql成功");
                } catch (SQLiteException e) {
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                    Log.e(TAG, "执行sql失败", e);
                }
            }
        });
    }

    @ReactMethod
    public void closeDatabase(final String dbName, final Promise promise) {
        // Runs directly on the bridge thread rather than on sExecutor, so it is not ordered behind
        // queued queries.
        try{
            if(TextUtils.isEmpty(dbName)){
                promise.reject(String.valueOf(10000), "dbName can not be null!!");
                return;
            }
            DatabaseWrapper db = DatabaseManager.getInstance().getDatabase(dbName);
            if( db== null){
                promise.reject(String.valueOf(10002), "Not open database");
                return;
            }
            db.close();
            promise.resolve("succ");
            Log.d(TAG, "关闭数据库成功：" + dbName);
        }catch (Exception e){
            // Any failure while closing is reported with 10002, the same code used for a database
            // that is not open.
            promise.reject(String.valueOf(10002), e.getMessage(), e);
            Log.e(TAG, "close db error!", e);
        }


    }

    @ReactMethod
    public void beginTransaction(final String dbName, final ReadableArray statements,final Promise promise) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000), "dbName can not be null!!");
                    return;
                }
                DatabaseWrapper db = DatabaseManager.getInstance().getDatabase(dbName);
                if (db == null) {
                    promise.reject(String.valueOf(10002), "Not open database");
                    Log.d(TAG, "数据库未打开");
                    return;
                }
                // The whole statement list goes to the wrapper in a single beginTransaction call.
                ReadableNativeArray nativeArray = (ReadableNativeArray) statements;
                String[] sqls = new String[0];
                sqls = nativeArray.toArrayList().toArray(sqls);

                try {
                    db.beginTransaction(sqls);
                }catch(SQLiteException e){
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(),e);
                    Log.e(TAG, "transaction error:" ,e);
                    return;
                }
                // Reached only when the wrapper call returned without an SQLite error.
                promise.resolve("succ");
                Log.d(TAG, "开启事务成功");
            }

        });
    }

    @ReactMethod
    public void commitTransaction(final String dbName, final Promise promise) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000), "dbName can not be null!!");
                    return;
                }
                DatabaseWrapper db = DatabaseManager.getInstance().getDatabase(dbName);
                if(db == null){
                    promise.reject(String.valueOf(10002), "Not open database");
                    return;
                }
                try {
                    db.commitTransaction();
                }catch(SQLiteException e){
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(),e);
                    Log.e(TAG, "commit transaction error:" ,e);
                    return;
                }catch(IllegalStateException e){
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(),e);
                    Log.e(TAG, "no transaction pending:" ,e);
                    return;
                }
                promise.resolve("succ");
                Log.d(TAG, "提交事务成功:" + dbName);
            }
        });

    }

    @ReactMethod
    public void rollbackTransaction(final String dbName, final Promise promise) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(dbName)){
                    promise.reject(String.valueOf(10000), "dbName can not be null!!");
                    return;
                }
                DatabaseWrapper db = DatabaseManager.getInstance().getDatabase(dbName);
                if(db == null){
                    promise.reject(String.valueOf(10002), "Not open database");
                    return;
                }
                try {
                    db.rollbackTransaction();
                }catch(SQLiteException e){
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(),e);
                    Log.e(TAG, "rollback transaction error:" ,e);
                    return;
                }catch(IllegalStateException e){
                    promise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(),e);
                    Log.e(TAG, "no transaction pending:" ,e);
                    return;
                }
                promise.resolve("succ");
                Log.d(TAG, "回滚成功：" + dbName);
            }
        });
    }

    @ReactMethod
    public void deleteDatabase(final String dbName, final Promise promise) {
        if(TextUtils.isEmpty(dbName)){
            promise.reject(String.valueOf(10000), "dbName can not be null!!");
            return;
        }
        // The file is looked up by name in the app's standard database directory.
        String path = getReactApplicationContext().getDatabasePath(dbName).getPath();
        File dbFile = new File(path);
        // Only this one file is removed.
        if (dbFile.exists()){
            if(dbFile.delete()) {
                promise.resolve("succ");
                Log.d(TAG, "删除数据库成功：" + dbName);
            }
            else{
                promise.reject(String.valueOf(10004), "delete failed");
                Log.d(TAG, "删除数据库失败");
                return;
            }
        }
        else {
            promise.reject(String.valueOf(10003), "db file not exists.");
            Log.d(TAG, "删除数据库失败，数据库不存在");
        }
        // Reached after a successful delete and after the not-exists rejection, but not after a
        // failed delete, which returns early; only then does the manager drop its entry for this
        // name.
        DatabaseManager.getInstance().getDatabases().remove(dbName);
    }


    /**
     * Builds the callbacks that DatabaseManager calls on the open thread when a database is new or
     * its version changed. Both callbacks resolve the open promise first, so JavaScript learns the
     * current version and can prepare SQL. Each then holds the database's monitor and waits for
     * upgradeDatabase.
     */
    private DatabaseWrapper.OpenCallback initOpenCallback() {

        return new DatabaseWrapper.OpenCallback() {
            @Override
            public void onCreate(SQLiteDatabase db, String dbName) {
                mDatabase = db;
                // wait requires this monitor, and upgradeDatabase takes the same monitor through
                // mDatabase.
                synchronized (db) {
                    try {
                        needUpdate = true;
                        // Version 0 tells JavaScript that the database is new and needs its full
                        // schema.
                        mOpenPromise.resolve(getWritableDBVersionMap(dbName, 0));
                        mDatabase = db;
                        // The loop exits once upgradeDatabase has filled sqls, and the statements
                        // run on this thread before the upgrade promise resolves.
                        while (sqls.length == 0) {
                            Log.d(TAG, "数据库需创建，等待js传输sql");
                            db.wait();
                            for (String sql : sqls) {
                                db.execSQL(sql);
                            }
                            mUpgradePromise.resolve("succ");
                            Log.d(TAG, "数据库创建成功");
                        }
                    } catch (SQLiteException e) {
                        // A failing statement stops the ones after it, and the upgrade promise is
                        // rejected with the mapped code.
                        mUpgradePromise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                        Log.e(TAG, "创建表失败", e);
                    } catch (InterruptedException e) {
                        mUpgradePromise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                        Log.e(TAG, "opentask thread intrupted");
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, String dbName) {
                mDatabase = db;
                synchronized (db) {
                    try {
                        needUpdate = true;
                        // Reports the stored version; e.g. opening version 3 over a file at
                        // version 2 resolves with 2, and JavaScript then sends the steps from 2 to
                        // 3.
                        mOpenPromise.resolve(getWritableDBVersionMap(dbName, oldVersion));
                        while (sqls.length == 0) {
                            Log.d(TAG, "数据库需升级，等待js传输sql");
                            db.wait();
                            for (String sql : sqls) {
                                db.execSQL(sql);
                            }
                            mUpgradePromise.resolve("succ");
                            Log.d(TAG, "数据库升级成功");
                        }
                    } catch (SQLiteException e) {
                        mUpgradePromise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                        Log.e(TAG, "升级数据看失败", e);
                    } catch (InterruptedException e) {
                        mUpgradePromise.reject(DBErrorUtil.getErrorCode(e), e.getMessage(), e);
                        Log.e(TAG, "open task thread intrupted");
                    }
                }

            }
        };
    }
    private void reset(){
        mOpenPromise = null;
        mUpgradePromise = null;
    }

    /**
     * Builds one map per row, keyed by column name, so a duplicate column name keeps the later
     * column's value. Integers are widened to double, so values beyond 2^53 lose precision. Blob
     * columns match no case and are left out of the row's map.
     */
    private static WritableArray getQueryArray(Cursor cursor) {
        WritableArray params = Arguments.createArray();
        int count = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            WritableMap map = Arguments.createMap();
            for (int i = 0; i < count; i++) {
                String colName = cursor.getColumnName(i);
                int type = cursor.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_NULL:
                        map.putNull(colName);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        map.putDouble(colName, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        // Float columns are read with getDouble and passed to JS as double.
                        map.putDouble(colName, cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        map.putString(colName, cursor.getString(i));
                        break;
                }
            }
            if (map != null) {
                params.pushMap(map);
            }
        }
        return params;
    }

    /**
     * Gives the open result the shape {version, databaseName}.
     */
    private static WritableMap getWritableDBVersionMap(String dbName, int version) {
        WritableMap params = Arguments.createMap();
        params.putInt("version", version);
        params.putString("databaseName", dbName);
        return params;
    }

    /**
     * Runs on the thread that openDatabase starts; openDatabase sets dbName and version before
     * starting it.
     */
    public class OpenDatabaseTask implements Runnable {
        private String dbName;
        private int version;
        @Override
        public void run() {
            try{
                DatabaseManager.getInstance().openDatabase(getReactApplicationContext(), dbName, version, initOpenCallback());
                // needUpdate is still false when neither callback set it, meaning no create or
                // upgrade was needed, so the open promise is resolved here with the requested
                // version.
                if(!needUpdate){
                    mOpenPromise.resolve(getWritableDBVersionMap(dbName, version));
                    Log.d(TAG, "数据库不需要升级，直接打开");
                }
            }catch(SQLiteException e){
                // An open failure rejects the open promise; failures while running SQL inside the
                // callbacks go to mUpgradePromise instead.
                mOpenPromise.reject(DBErrorUtil.getErrorCode(e),e.getMessage(),e);
                Log.e(TAG, "打开失败", e);
            }
        }
    }
}

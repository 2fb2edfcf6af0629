/*
 * Gives React Native JavaScript an encrypted key-value and row store. Every bridge method passes
 * its work to a single-thread executor, so one thread reads and changes databaseHelper and tables,
 * in the order the calls arrive. initialize must run first: it opens the database for an id,
 * migrates the cipher format and loads the existing table names. The data methods then reject any
 * table not in that set with NO_TABLE. Results come back through promises, and each row value is
 * returned as a string.
 */
package com.dratatro.dragonforce;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DatabaseModule extends ReactContextBaseJavaModule {

    private static final String TAG = "DatabaseModule";

    /**
     * These codes are exported through getConstants, so JavaScript can compare a rejection's code
     * with them.
     */
    private static final String SQL_ERROR = "SQL_ERROR";
    private static final String NO_TABLE = "NO_TABLE";

    /**
     * Stays null until initialize succeeds, and is replaced each time initialize runs.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Holds the names of tables known to exist; hasTable checks calls against it before they reach
     * SQL.
     */
    private HashSet<String> tables;

    private final ReactApplicationContext context;
    private final Utils utils = new Utils();

    /**
     * With a single worker, database calls never run at the same time, and each one sees the state
     * left by the one before it.
     */
    private final ExecutorService dbExecutor =
            Executors.newSingleThreadExecutor(
                    runnable -> new Thread(runnable, "DatabaseModuleThread"));

    public DatabaseModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    public DatabaseHelper getDataBaseHelper() {
        return databaseHelper;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put(SQL_ERROR, SQL_ERROR);
        constants.put(NO_TABLE, NO_TABLE);
        return constants;
    }

    @Override
    public String getName() {
        return "DatabaseModule";
    }

    @Override
    public void invalidate() {
        // The close is queued instead of run directly, so it runs after any database work already
        // pending. shutdown lets queued tasks finish but refuses new ones.
        dbExecutor.execute(() -> {
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
        });
        dbExecutor.shutdown();
        super.invalidate();
    }

    /**
     * tables is null before the first initialize, so every table method rejects with NO_TABLE
     * until then.
     */
    private boolean hasTable(String table) {
        return tables != null && tables.contains(table);
    }

    private void checkKey() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try (Cursor cursor = db.query("PRAGMA cipher_migrate")) {
            cursor.moveToFirst();
        }
        db.close();
        db = databaseHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String name = cursor.getString(0);
                    tables.add(name);
                    cursor.moveToNext();
                }
            }
        }
        db.close();
    }

    @ReactMethod
    public void initialize(String id, final Promise promise) {
        dbExecutor.execute(() -> {
            try {
                // tables is reset before the open, so a failed initialize leaves an empty set and
                // later data calls reject with NO_TABLE.
                tables = new HashSet<>();
                if (databaseHelper != null) {
                    databaseHelper.close();
                }
                // create throws IllegalStateException when no passphrase can be recovered; the
                // catch below turns that into a SQL_ERROR rejection.
                databaseHelper = DatabaseHelper.create(context, id);
                checkKey();
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject(SQL_ERROR, e);
            }
        });
    }

    /**
     * Closes the current helper and then deletes every registered database file. The callback gets
     * false if an exception is thrown or a file cannot be removed; a null callback is skipped.
     */
    @ReactMethod
    public void clearCache(Callback callback) {
        dbExecutor.execute(() -> {
            boolean success = false;
            try {
                if (databaseHelper != null) {
                    databaseHelper.close();
                }
                success = DatabaseHelper.delete(context);
            } catch (Exception e) {
                Log.w(TAG, "clearCache failed", e);
            }
            if (callback != null) {
                callback.invoke(success);
            }
        });
    }

    @ReactMethod
    public void delete(String table, String whereClause, ReadableArray whereArgs, final Promise promise) {
        dbExecutor.execute(() -> {
            if (!hasTable(table)) {
                promise.reject(NO_TABLE, String.format("%s was not found", table));
                return;
            }
            try {
                String[] parsedWhereArgs = whereArgs != null ? utils.ReadableToStringArray(whereArgs) : null;
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                promise.resolve(db.delete(table, whereClause, parsedWhereArgs));
            } catch (Exception e) {
                Log.w(TAG, "delete from " + table + " failed", e);
                promise.reject(SQL_ERROR, e);
            }
        });
    }

    /**
     * The table must have "id" and "value" columns. CONFLICT_REPLACE makes this an upsert: a row
     * that clashes on a unique key such as id is replaced. Failures resolve false instead of
     * rejecting.
     */
    @ReactMethod
    public void set(String table, String id, String value, final Promise promise) {
        dbExecutor.execute(() -> {
            if (!hasTable(table)) {
                promise.reject(NO_TABLE, String.format("%s was not found", table));
                return;
            }
            try {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("value", value);
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                promise.resolve(true);
            } catch (Exception e) {
                Log.w(TAG, "set on " + table + " failed", e);
                promise.resolve(false);
            }
        });
    }

    /**
     * All rows share one transaction. For example, with three rows where the second throws,
     * setTransactionSuccessful is never reached, endTransaction rolls back the first row too, and
     * false is returned.
     */
    private boolean insert(String table, ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                db.insertWithOnConflict(table, null, values[i], SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "insert into " + table + " failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    @ReactMethod
    public void insertRow(String table, ReadableMap row, final Promise promise) {
        dbExecutor.execute(() -> {
            if (!hasTable(table)) {
                promise.reject(NO_TABLE, String.format("%s was not found", table));
                return;
            }
            try {
                ContentValues values = utils.ReadableMapToContentValues(row);
                // A single row goes through the same transactional path as insertRows.
                promise.resolve(insert(table, new ContentValues[]{values}));
            } catch (Exception e) {
                Log.w(TAG, "insertRow into " + table + " failed", e);
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    public void insertRows(String table, ReadableArray rows, final Promise promise) {
        // Every row is converted before any write, so a row that fails conversion resolves false
        // with nothing inserted. An empty array gives a transaction with no inserts and resolves
        // true.
        dbExecutor.execute(() -> {
            if (!hasTable(table)) {
                promise.reject(NO_TABLE, String.format("%s was not found", table));
                return;
            }
            try {
                List<ContentValues> cvList = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    ReadableMap row = rows.getMap(i);
                    cvList.add(utils.ReadableMapToContentValues(row));
                }
                ContentValues[] values = cvList.toArray(new ContentValues[cvList.size()]);
                promise.resolve(insert(table, values));
            } catch (Exception e) {
                Log.w(TAG, "insertRows into " + table + " failed", e);
                promise.resolve(false);
            }
        });
    }

    /**
     * Looks up one row by its id column, with the limit passed as the string "1". Every column
     * comes back through getString, so numbers arrive as strings. Resolves null when no row
     * matches or on any failure.
     */
    @ReactMethod
    public void get(String table, String id, final Promise promise) {
        dbExecutor.execute(() -> {
            if (!hasTable(table)) {
                promise.reject(NO_TABLE, String.format("%s was not found", table));
                return;
            }
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            try (Cursor cursor = db.query(table,
                new String[]{"*"},
                "id = ?",
                new String[]{id},
                null, null, null,
                "1")) {
                // Zero rows resolve null before moveToFirst, so the map below is built only from
                // an existing row.
                if (cursor.getCount() == 0) {
                    promise.resolve(null);
                    return;
                }
                cursor.moveToFirst();
                try {
                    WritableMap map = Arguments.createMap();
                    String[] names = cursor.getColumnNames();
                    for (int i = 0; i < names.length; ++i) {
                        map.putString(names[i], cursor.getString(i));
                    }
                    promise.resolve(map);
                } catch (CursorIndexOutOfBoundsException e) {
                    promise.resolve(null);
                }
            } catch (Exception e) {
                Log.w(TAG, "get from " + table + " failed", e);
                promise.resolve(null);
            }
        });
    }

    /**
     * Runs the DDL and then records tableName so the data methods accept it. The name comes from
     * the caller, not from the DDL, so the two must match for later calls to reach the table.
     */
    @ReactMethod
    private void createTable(String tableName, String tableDdl, Promise promise) {
        dbExecutor.execute(() -> {
            try {
                Boolean res = databaseHelper.createTable(tableDdl);
                if (res) {
                    tables.add(tableName);
                }
                promise.resolve(res);
            } catch (Exception e) {
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void query(Boolean distinct, String table, ReadableArray columns, String selection, ReadableArray selectionArgs, String groupBy, String having, String orderBy, String limit, final Promise promise) {
        // Only the dispatch happens here; the validation and query run on the database thread in
        // queryOnDbThread.
        dbExecutor.execute(() -> queryOnDbThread(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, promise));
    }

    /**
     * Column and argument arrays are converted first, and a conversion error resolves null before
     * the database is touched. A null columns array passes null to the query, which selects all
     * columns.
     */
    private void queryOnDbThread(Boolean distinct, String table, ReadableArray columns, String selection, ReadableArray selectionArgs, String groupBy, String having, String orderBy, String limit, Promise promise) {
        if (!hasTable(table)) {
            promise.reject(NO_TABLE, String.format("%s was not found", table));
            return;
        }
        String[] parsedColumns = null;
        String[] parsedSelectionArgs  = null;
        try {
            if (columns != null) {
                parsedColumns = utils.ReadableToStringArray(columns);
            }
            if (selectionArgs != null) {
                parsedSelectionArgs = utils.ReadableToStringArray(selectionArgs);
            }
        } catch (Exception e) {
            Log.w(TAG, "query on " + table + " failed", e);
            promise.resolve(null);
            return;
        }
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try (Cursor cursor = db.query(distinct, table, parsedColumns, selection, parsedSelectionArgs, groupBy, having, orderBy, limit)) {
            // Zero rows resolve null rather than an empty array.
            if (cursor.getCount() == 0) {
                promise.resolve(null);
                return;
            }
            cursor.moveToFirst();
            WritableArray array = Arguments.createArray();
            String[] names = cursor.getColumnNames();
            // moveToFirst has already placed the cursor on the first row, so a do-while reads that
            // row before moveToNext advances.
            do {
                WritableMap map = Arguments.createMap();
                for (int i = 0; i < names.length; ++i) {
                    map.putString(names[i], cursor.getString(i));
                }
                array.pushMap(map);

            } while (cursor.moveToNext());
            promise.resolve(array);
        } catch (Exception e) {
            Log.w(TAG, "query on " + table + " failed", e);
            promise.resolve(null);
        }
    }

    class Utils {
        /**
         * Reads each element with getString, in order, and keeps the array's length.
         */
        public String[] ReadableToStringArray(ReadableArray array) {
            int size = array.size();
            List<String> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                String value = array.getString(i);
                list.add(value);
            }
            return list.toArray(new String[list.size()]);
        }

        /**
         * Converts each entry by its JavaScript type. Numbers are always stored as Double, so 3
         * becomes 3.0 and 2 becomes 2.0. Map and Array values match no case and are left out of
         * the row.
         */
        public ContentValues ReadableMapToContentValues(ReadableMap map) {
            ContentValues values = new ContentValues();
            final ReadableMapKeySetIterator iter = map.keySetIterator();
            while (iter.hasNextKey()) {
                final String key = iter.nextKey();
                final ReadableType type = map.getType(key);
                switch (type) {
                    case Null:
                        values.putNull(key);
                        break;
                    case Boolean:
                        values.put(key, map.getBoolean(key));
                        break;
                    case String:
                        values.put(key, map.getString(key));
                        break;
                    case Number:
                        values.put(key, map.getDouble(key));
                        break;
                }
            }
            return values;
        }
    }
}

/*
 * Exposes the measurement database through a content provider: the last path segment of each
 * request URI picks a table object from a static map, and the call is forwarded to SQLite under
 * that table's name. onCreate builds the map before it constructs the DatabaseHelper. The helper's
 * onCreate reads the same map to run each table's CREATE statement the first time the database
 * file is opened. query, insert, update and delete run the same checks in the same order: URI,
 * helper, map, table, then an open database. A failed check throws before SQLite is touched.
 */
package com.peldevo.measure.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.table.BaseTable;
import com.peldevo.measure.db.table.MeasureTable;
import com.peldevo.measure.db.table.RecordTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MeasureContentProvider extends ContentProvider {
    private static final String TAG = "MeasureContentProvider";

    public static final String DATABASE_PATH = MeasureConstants.CACHE_DIR + "/";

    public static final String DB_NAME = "measure.db";

    private static final int DB_VERSION = 1;

    public static final String URI_PREFIX = "content://com.peldevo.measure.db.MeasureContentProvider";

    /**
     * Maps each table's getContentURI() value to its table object. It is static so the static
     * nested DatabaseHelper can read it, and createUriTableHash fills it only once per process.
     */
    private static HashMap<String, BaseTable> mUrlTable = null;

    private DatabaseHelper mDBHelper;

    @Override
    public boolean onCreate()
    {
        Logger.v(TAG, "ContentProvider onCreate!");
        // Fills the map before any request can open the database, so DatabaseHelper.onCreate finds
        // the table list. If the map were null, a newly created database file would be left with
        // no tables.
        this.createUriTableHash();
        this.mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        BaseTable table = null;
        Logger.v(TAG, "ContentProvider query start!");
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL is null");
        }

        if (mDBHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }

        if (mUrlTable == null) {
            throw new SQLException("Table name list not found");
        }
        else {
            // Only the final segment is matched, so whatever precedes it in the path is ignored.
            // The segment must equal a key produced by getContentURI(); anything else throws
            // SQLException.
            table = mUrlTable.get(uri.getLastPathSegment());
            if (table == null) {
                throw new SQLException("Table name list not found");
            }
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        // The projection goes to SQLite unchanged, so callers can pass expressions such as
        // COUNT(*) or MAX(column) and get back a single computed row. No GROUP BY or HAVING is
        // ever applied.
        Cursor cursor = db.query(table.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
        Logger.v(TAG, "ContentProvider query end!");
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        BaseTable table = null;
        Logger.v(TAG, "ContentProvider getType:" + uri.getPath());
        table = mUrlTable.get(uri.getLastPathSegment());

        if (table == null) {
            throw new SQLException("Table name list not found");
        }
        // Returns the same string that serves as the table's key in the map.
        return table.getContentURI();

    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {

        BaseTable table = null;
        Logger.v(TAG, "ContentProvider insert start!");
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL is null");
        }
        if (mDBHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        if (values == null) {
            throw new SQLException("Faild to insert: values is null " + uri);
        }

        if (mUrlTable == null) {
            throw new SQLException("Table name list not found");
        }
        else {
            table = mUrlTable.get(uri.getLastPathSegment());
            if (table == null) {
                throw new SQLException("Table name list not found");
            }
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, and that id reaches
        // only the log.
        long rowID = db.insert(table.getTableName(), null, values);

        Logger.v(TAG, "ContentProvider insert end! rowCount = ", rowID);
        // The caller gets its own URI back unchanged, with no row id appended, so the new row's id
        // cannot be learned from this result.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int rowCount = 0;
        BaseTable table;
        Logger.v(TAG, "ContentProvider delete start!");
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL is null");
        }
        if (mDBHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        if (mUrlTable == null) {
            throw new SQLException("Table name list not found");
        }
        else {
            table = mUrlTable.get(uri.getLastPathSegment());
            if (table == null) {
                throw new SQLException("Table name list not found");
            }
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database Helper");
        }

        // A null selection deletes every row of the table.
        rowCount = db.delete(table.getTableName(), selection, selectionArgs);

        Logger.v(TAG, "ContentProvider delete end! rowCount = ", rowCount);

        return rowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int rowCount = 0;
        BaseTable talble;

        Logger.v(TAG, "ContentProvider insert start!");
        if (uri == null) {
            throw new IllegalArgumentException("Unknown URL is null");
        }
        if (mDBHelper == null) {
            throw new SQLException("Cannot get Database Helper");
        }
        if (values == null) {
            throw new SQLException("Faild to insert: values is null " + uri);
        }

        if (mUrlTable == null) {
            throw new SQLException("Table name list not found");
        }
        else {
            talble = mUrlTable.get(uri.getLastPathSegment());
            if (talble == null) {
                throw new SQLException("Table name list not found");
            }
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Cannot get Database Helper");
        }

        // Like insert, update rejects null values with SQLException before it opens the database.
        // It returns the number of rows changed, which is 0 when the selection matches nothing.
        rowCount = db.update(talble.getTableName(), values, selection, selectionArgs);
        Logger.v(TAG, "ContentProvider insert end! rowCount = ", rowCount);

        return rowCount;
    }

    /**
     * The null check lets a second provider instance in the same process reuse the existing map. A
     * table must be registered here for requests to route to it and for the helper to create it.
     */
    private void createUriTableHash()
    {
        if (mUrlTable == null) {
            BaseTable table = null;
            // <content uri, table>
            mUrlTable = new HashMap<String, BaseTable>();

            table = new MeasureTable();
            mUrlTable.put(table.getContentURI(), table);

            table = new RecordTable();
            mUrlTable.put(table.getContentURI(), table);
        }
    }

    /**
     * Opens the file DB_NAME at version DB_VERSION. SQLiteOpenHelper compares that version with
     * the one stored in the file to choose between onCreate and onUpgrade.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Logger.v(TAG, "DatabaseHelper onCreate!");

            if (mUrlTable == null) {
                return;
            }

            // generate table
            Iterator<Map.Entry<String, BaseTable>> iterator = mUrlTable.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BaseTable> e = iterator.next();
                BaseTable table = e.getValue();
                // The statements run in HashMap iteration order, which is unspecified, so no
                // CREATE statement can rely on another one having run first.
                db.execSQL(table.getCreateTableSQL());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (mUrlTable == null) {
                return;
            }
            else if (oldVersion == newVersion) {
                return;
            }

            // No schema change is applied here, so raising DB_VERSION leaves existing tables
            // exactly as they were.
            Logger.v(TAG, "DatabaseHelper onUpgrade!");
        }
    }

}

/*
 * Exposes two SQLite tables, forecast and widget, through a content provider. Each table has a
 * table URI and an item URI ending in a numeric row id. The static UriMatcher turns these four
 * shapes into codes, which getTable and getSelection map to a table name and a where clause.
 * delete, update and query narrow item URIs to their _id row, while insert accepts only table
 * URIs. Each successful write notifies the content resolver, so cursors registered by query are
 * told to reload. The nested helper creates the schema directly at version 3 and migrates older
 * databases step by step.
 */
package com.motorola.commandcenter.weather.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.motorola.commandcenter.weather.Preferences;
import com.motorola.commandcenter.weather.Weather;

public class WeatherProvider extends ContentProvider {
    /**
     * Filled once in the static block and shared by all instances; match() returns NO_MATCH (-1)
     * for any other URI.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate, which the platform runs before any query or write, so the data methods
     * use it without a null check.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Odd-looking names aside, the *_INSERT codes mark table URIs (insert and whole-table access)
     * and the *_SELECTION codes mark item URIs carrying a row id.
     */
    private static final int FORECAST_INSERT = 2;
    private static final int FORECAST_SELECTION = 4;
    private static final int WIDGET_INSERT = 6;
    private static final int WIDGET_SELECTION = 8;

    static {
        // '#' matches one numeric path segment, so forecast/12 yields FORECAST_SELECTION while
        // forecast/abc matches nothing.
        mUriMatcher
                .addURI("com.motorola.commandcenter.weather", "forecast", FORECAST_INSERT);
        mUriMatcher.addURI("com.motorola.commandcenter.weather", "forecast" + "/#",
                FORECAST_SELECTION);
        mUriMatcher.addURI("com.motorola.commandcenter.weather", "widget", WIDGET_INSERT);
        mUriMatcher.addURI("com.motorola.commandcenter.weather", "widget" + "/#",
                WIDGET_SELECTION);
    }

    /**
     * Opens the "weather" database at schema version 3; it keeps the context because the upgrade
     * step reads preferences.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, "weather", null, 3);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Weather.isDebugLogging()) {
                Log.d("WeatherApp", "OnCreate in MSHelper");
            }

            // location_code is UNIQUE, so inserting a second row for the same code fails and
            // insert returns null.
            String createTable1SQL = "create table if not exists " + "forecast" + "("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "location_code"
                    + " TEXT NOT NULL UNIQUE, "
                    + "city" + " TEXT, "
                    + "state" + " TEXT, "
                    + "forecast_json" + " TEXT NOT NULL, "
                    + "last_update" + " INTEGER NOT NULL, "
                    + "last_partial_update" + " INTEGER NOT NULL, "
                    + "is_current_location" + " INTEGER DEFAULT 0,"
                    + "min_cast" + " TEXT, "
                    + "min_cast_link" + " TEXT, "
                    + "display_order" + " INTEGER,"
                    + "current_top" + " INTEGER DEFAULT 0, "
                    + "error" + " INTEGER DEFAULT 0 "
                    + ");";

            db.execSQL(createTable1SQL);

            // current_temp, icon, last_update, max_temp and min_temp are NOT NULL, so a widget
            // insert without any of them fails.
            String createTable2SQL = "create table if not exists " + "widget" + "("
            		+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            		+ "city" + " TEXT, "
                    + "current_temp" + " INTEGER NOT NULL, "
                    + "phrase" + " TEXT, "
                    + "icon" + " INTEGER NOT NULL, "
                    + "min_cast" + " TEXT, "
                    + "last_update" + " INTEGER NOT NULL, "
                    + "max_temp" + " INTEGER NOT NULL, "
                    + "min_temp" + " INTEGER NOT NULL,"
                    + "is_current" + " INTEGER DEFAULT 0,"
                    + "temp_unit" + " INTEGER DEFAULT 0 "
                    + ");";

            db.execSQL(createTable2SQL);

        }

        // Don't change the SQL query in this function. Add a new SQL query (to update the DB) to
        // upgrade DB to latest version. Don't remove the older code for updating DB.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "upgrade db, old:" + oldVersion + ", new:" + newVersion);
            }
            // The steps are cumulative: a version 1 database runs this block and the next one,
            // while a version 2 database runs only the next.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + "widget" + " ADD COLUMN "
                        + "is_current" + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + "widget" + " ADD COLUMN "
                        + "temp_unit" + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + "forecast" + " ADD COLUMN "
                        + "min_cast" + " TEXT");
                db.execSQL("ALTER TABLE " + "forecast" + " ADD COLUMN "
                        + "min_cast_link" + " TEXT");

                // The new columns start at 0. These updates set them on every existing widget row
                // from the preferences stored at upgrade time.
                if (Preferences.getUseCurrentLocation(mContext))
                    db.execSQL("UPDATE " + "widget" + " SET "
                            + "is_current" + "=1");
                if (Preferences.getTemperatureUnit(mContext).equals("Celsius"))
                    db.execSQL("UPDATE " + "widget" + " SET "
                            + "temp_unit" + "=1");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + "widget" + " ADD COLUMN "
                        + "city" + " TEXT");
            }
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default, which throws on downgrade. An older
         * build opening a newer database only logs and keeps the existing schema.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "Downgrade db, old:" + oldVersion + ", new:" + newVersion);
            }
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues) {
        return 0;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Example: deleting .../widget/7 with where "city=?" targets table widget with clause "_id
        // = 7 AND city=?". A table URI with no where gives an empty clause, which removes every
        // row.
        int match = mUriMatcher.match(url);
        String tableName = getTable(url, match);
        String selection = getSelection(where, match, url);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int ret = db.delete(tableName, selection, whereArgs);
        // Observers are notified only when rows were actually removed, and only on the request
        // URI.
        if (ret != 0) {
            getContext().getContentResolver().notifyChange(url, null);
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted " + ret + " rows in " + url);
            }
        } else {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted failed in " + url);
            }
        }

        return ret;
    }

    /**
     * Builds the WHERE text. An item URI contributes "_id = <id>" parsed from its last segment,
     * and the caller's clause is ANDed after it. The result is an empty string when neither part
     * exists.
     */
    private static String getSelection(String where, int match, Uri url) {
        StringBuilder whereClause = new StringBuilder();
        switch (match) {
            case FORECAST_SELECTION:
                whereClause.append(BaseColumns._ID + " = " + ContentUris.parseId(url));
                break;
            case WIDGET_SELECTION:
                whereClause.append(BaseColumns._ID + " = " + ContentUris.parseId(url));
                break;

            case FORECAST_INSERT:
            case WIDGET_INSERT:
            default:
                break;
        }

        if (where != null && where.length() > 0) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(where);
        }

        return whereClause.toString();
    }

    @Override
    public String getType(Uri url) {
        String ret = null;
        switch (mUriMatcher.match(url)) {
            case FORECAST_INSERT:
                ret = "vnd.android.cursor.dir/vnd.motorola.commandcenter.weather.forecast";
                break;
            case FORECAST_SELECTION:
                ret = "vnd.android.cursor.item/vnd.motorola.commandcenter.weather.forecast";
                break;
            case WIDGET_INSERT:
                ret = "vnd.android.cursor.dir/vnd.motorola.commandcenter.weather.widget";
                break;
            case WIDGET_SELECTION:
                ret = "vnd.android.cursor.item/vnd.motorola.commandcenter.weather.widget";
                break;
        }
        return ret;
    }

    /**
     * Maps both URI shapes of a table to the same table name, and returns null when the code
     * matches neither.
     */
    private static String getTable(Uri url, int match) {
        String ret = null;
        switch (match) {
            case FORECAST_INSERT:
            case FORECAST_SELECTION:
                ret = "forecast";
                break;
            case WIDGET_INSERT:
            case WIDGET_SELECTION:
                ret = "widget";
                break;
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = 0L;
        Uri ret = null;

        switch (mUriMatcher.match(uri)) {
            case FORECAST_INSERT:
                rowId = db.insert("forecast", null, initialValues);
                // SQLiteDatabase.insert returns -1 on failure, for example on a duplicate
                // location_code or a missing NOT NULL column, so only a positive id yields a row
                // URI.
                if (rowId > 0) {
                    // The returned and notified URI is the new row's item URI, built from
                    // Weather.Forecast.CONTENT_URI rather than from the request URI.
                    ret = ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ret, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }
                }
                else {
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
            case WIDGET_INSERT:
                rowId = db.insert("widget", null, initialValues);
                if (rowId > 0) {
                    ret = ContentUris.withAppendedId(Weather.Widget.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(ret, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }
                }
                else {
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
        }

        return ret;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = mUriMatcher.match(uri);
        qb.setTables(getTable(uri, match));

        switch (match) {
            case FORECAST_SELECTION:
            case WIDGET_SELECTION:
                // The builder ANDs appendWhere with the caller's selection, so an item URI plus a
                // selection returns at most that row.
                qb.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
                break;

            case WIDGET_INSERT:
            case FORECAST_INSERT:
            default:
                break;
        }

        // Opened writable even for reads, so the first query can trigger onCreate or onUpgrade
        // just as a write would.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI so that the notifyChange calls in delete, insert
        // and update reach its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] selectionArgs) {
        int ret = 0;
        int match = mUriMatcher.match(uri);
        String tableName = getTable(uri, match);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // An item URI limits the update to its row, as in delete; a table URI with a null
        // selection updates every row of the table.
        ret = db.update(tableName, v, getSelection(selection, match, uri), selectionArgs);
        // The count is collapsed to 1, so callers see 1 or 0 rather than the number of rows
        // changed.
        if (ret > 0) {
            ret = 1;
            getContext().getContentResolver().notifyChange(uri, null);
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update success for " + uri);
            }
        }
        else {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update failed for " + uri);
            }
        }

        return ret;
    }

}

/*
 * Serves the app's SQLite tables for daily weather, hourly weather, usage and coaching tips
 * through a content provider, and hands out a SqlBrite wrapper over the same database. init must
 * be called before any provider operation: it builds the static database helper, BriteDatabase and
 * SqlBrite that query, insert, bulkInsert, update and delete read, since onCreate creates nothing.
 * The static UriMatcher maps each request URI to a table code. The _ID codes address one row by
 * the URI's last path segment, matched against that table's id column. Writes run inside a
 * transaction and then notify observers of the request URI.
 */
package com.dordavio.blueprint.data.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dordavio.blueprint.DordavioApp;
import com.dordavio.blueprint.commons.data.DbHelper;
import com.dordavio.blueprint.commons.logger.Logger;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.HashMap;

import rx.Single;
import rx.schedulers.Schedulers;

public class PwlyProvider extends ContentProvider {

    private static final String AUTHORITY = DataContract.CONTENT_AUTHORITY;
    /**
     * Codes go in hundreds: a table's collection code ends in 00 and its single-row code in 01,
     * for example USAGE 300 and USAGE_ID 301. They only need to be distinct for the switches
     * below.
     */
    private static final int
            DAILY_WEATHER = 100,
            DAILY_WEATHER_ID = 101,
            HOURLY_WEATHER = 200,
            HOURLY_WEATHER_ID = 201,
            USAGE = 300,
            USAGE_ID = 301,
            COACHING_TIPS = 800,
            COACHING_TIPS_ID = 801;

    /**
     * Any URI not added below matches as NO_MATCH, which sends every switch to its default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_USAGE, USAGE);
        // The * wildcard matches exactly one path segment of any text, so path usage/42 maps to
        // USAGE_ID while usage/42/x matches nothing.
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_USAGE + "/*", USAGE_ID);

        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_HOURLY_WEATHER, HOURLY_WEATHER);
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_HOURLY_WEATHER + "/*", HOURLY_WEATHER_ID);
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_DAILY_WEATHER, DAILY_WEATHER);
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_DAILY_WEATHER + "/*", DAILY_WEATHER_ID);

        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_COACHING_TIPS, COACHING_TIPS);
        sUriMatcher.addURI(AUTHORITY, DataContract.PATH_COACHING_TIPS + "/*", COACHING_TIPS_ID);
    }

    /**
     * Selections for the single-row cases. The ? is bound to the URI's last path segment, so the
     * id travels as an argument instead of being spliced into the SQL.
     */
    private static final String
            DAILY_WEATHER_WHERE_ID_CLAUSE = DataContract.DailyWeatherDetail.COLUMN_NAME_ID + "=?",
            HOURLY_WEATHER_WHERE_ID_CLAUSE = DataContract.HourlyWeather.COLUMN_NAME_ID + "=?",
            USAGE_WHERE_ID_CLAUSE = DataContract.UsageData.COLUMN_NAME_ID + "=?",
            COACHING_TIPS_WHERE_ID_CLAUSE = DataContract.CoachingTips.COLUMN_NAME_ID + "=?";

    /**
     * These are static, so every PwlyProvider instance, including the one init returns, shares one
     * helper. They stay null until init runs, so each method that opens the database needs init to
     * have run first.
     */
    private static PwlyDatabase databaseHelper;
    private static BriteDatabase mBriteDb;
    private static SqlBrite sqlBrite;

    /**
     * Sends each SqlBrite log message to the app logger under the SQL filter at debug level,
     * tagged with SqlBrite's class name.
     */
    private static SqlBrite.Logger logger = message -> {
        DordavioApp.getLogger().logFor(Logger.Filter.SQL).setLogLevel(Log.DEBUG)
                .setTag(SqlBrite.class.getSimpleName())
                .log(message);
    };

    // Use this method to initialise the Provider and grab instance of the provider.
    public static PwlyProvider init(Context context) {
        // Calling init again replaces all three statics, and references obtained earlier from
        // getBriteDb or sqlBrite keep pointing at the old objects.
        databaseHelper = new PwlyDatabase(context);
        sqlBrite = new SqlBrite.Builder().logger(logger).build();
        // Schedulers.io() is the scheduler this BriteDatabase wrapper uses for its query streams.
        mBriteDb = sqlBrite.wrapDatabaseHelper(databaseHelper, Schedulers.io());
        mBriteDb.setLoggingEnabled(true);
        // The returned provider is a plain object. The static state it depends on is already set
        // by the lines above.
        return new PwlyProvider();

    }

    public static BriteDatabase getBriteDb() {
        return mBriteDb;
    }

    public static SqlBrite sqlBrite() {
        return sqlBrite;
    }

    /**
     * Looks up the table's creation SQL by name in PwlyDatabase's table list and passes both to
     * Queries.dropAndRecreateTable, wrapped by DbHelper into a Single. A name absent from the list
     * passes null as the SQL.
     */
    private static Single<Boolean> dropAndRecreateTable(String table) {
        HashMap<String, String> tableList = PwlyDatabase.getTableList();

        return DbHelper.wrap(() -> Queries.dropAndRecreateTable(table, tableList.get(table)));
    }

    /**
     * Only the usage table is dropped and recreated on log-out. Weather and coaching-tip rows stay
     * in place.
     */
    public static Single<Boolean> logOut() {
        return dropAndRecreateTable(DataContract.UsageData.TABLE_NAME);
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs map to the table's dir MIME type and single-row URIs to its item type.
        // For example, path hourlyweather/7 gives HourlyWeather.CONTENT_ITEM_TYPE.
        switch (sUriMatcher.match(uri)) {
            case DAILY_WEATHER:
                return DataContract.DailyWeatherDetail.CONTENT_TYPE;
            case DAILY_WEATHER_ID:
                return DataContract.DailyWeatherDetail.CONTENT_ITEM_TYPE;
            case HOURLY_WEATHER:
                return DataContract.HourlyWeather.CONTENT_TYPE;
            case HOURLY_WEATHER_ID:
                return DataContract.HourlyWeather.CONTENT_ITEM_TYPE;
            case USAGE:
                return DataContract.UsageData.CONTENT_TYPE;
            case USAGE_ID:
                return DataContract.UsageData.CONTENT_ITEM_TYPE;
            case COACHING_TIPS:
                return DataContract.CoachingTips.CONTENT_TYPE;
            case COACHING_TIPS_ID:
                return DataContract.CoachingTips.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // We'll use the init() method to create our database so return true always
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        //get database
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        Cursor c = null;
        // Collection URIs pass the caller's selection and arguments straight through. Single-row
        // URIs drop them and filter on the id column alone.
        switch (sUriMatcher.match(uri)) {
            case DAILY_WEATHER:
                c = sqLiteDatabase.query(DataContract.DailyWeatherDetail.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case HOURLY_WEATHER:
                c = sqLiteDatabase.query(DataContract.HourlyWeather.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USAGE:
                c = sqLiteDatabase.query(DataContract.UsageData.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DAILY_WEATHER_ID:
                //everything after the last slash
                String dailyWeatherId = uri.getLastPathSegment();
                // For path dailyweather/15 this runs dailyWeatherId=? with the argument "15".
                c = sqLiteDatabase
                        .query(DataContract.DailyWeatherDetail.TABLE_NAME,
                                projection,
                                DAILY_WEATHER_WHERE_ID_CLAUSE,
                                new String[]{dailyWeatherId},
                                null, null, sortOrder);
                break;
            case HOURLY_WEATHER_ID:
                String hourlyWeatherId = uri.getLastPathSegment();
                c = sqLiteDatabase.query(DataContract.HourlyWeather.TABLE_NAME,
                        projection,
                        HOURLY_WEATHER_WHERE_ID_CLAUSE,
                        new String[]{hourlyWeatherId},
                        null, null, sortOrder);
                break;
            case USAGE_ID:
                String usageId = uri.getLastPathSegment();
                c = sqLiteDatabase.query(DataContract.UsageData.TABLE_NAME,
                        projection,
                        USAGE_WHERE_ID_CLAUSE,
                        new String[]{usageId},
                        null, null, sortOrder);
                break;
            case COACHING_TIPS:
                c = sqLiteDatabase.query(DataContract.CoachingTips.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COACHING_TIPS_ID:
                String coachingTipId = uri.getLastPathSegment();
                c = sqLiteDatabase.query(DataContract.CoachingTips.TABLE_NAME,
                        projection,
                        COACHING_TIPS_WHERE_ID_CLAUSE,
                        new String[]{coachingTipId},
                        null, null, sortOrder);
                break;
            default:
                // Unmatched URIs throw instead of returning a null cursor.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return c;
    }

    //BULK INSERT: When multiple are passed start to end insert
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String dbTable;
        // Only collection URIs are handled here. Single-row and unknown URIs fall back to
        // ContentProvider.bulkInsert, which calls insert once per value, and insert throws for
        // those URIs. An empty array returns 0 on that path.
        switch (sUriMatcher.match(uri)) {
            case DAILY_WEATHER:
                dbTable = DataContract.DailyWeatherDetail.TABLE_NAME;
                break;
            case HOURLY_WEATHER:
                dbTable = DataContract.HourlyWeather.TABLE_NAME;
                break;
            case USAGE:
                dbTable = DataContract.UsageData.TABLE_NAME;
                break;
            case COACHING_TIPS:
                dbTable = DataContract.CoachingTips.TABLE_NAME;
                break;
            default:
                return super.bulkInsert(uri, values);
        }

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int returnCount = 0;
        //this is so that we can concatenate sql statements
        sqLiteDatabase.beginTransaction();
        // One transaction covers the whole array, so the rows are committed together, and an
        // exception thrown mid-loop rolls back every row inserted so far.
        try {
            for (ContentValues v : values) {
                // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary
                // key and then inserts the new one, so re-sending a row overwrites it instead of
                // failing.
                long returnId = sqLiteDatabase.insertWithOnConflict(dbTable, null,
                        v, SQLiteDatabase.CONFLICT_REPLACE);
                // A -1 id means no row was written, and such values are left out of the count. For
                // example, five values with one failure return 4.
                if (returnId != -1L) {
                    returnCount++;
                }
            }
            // Without this call, endTransaction rolls back every insert in the batch.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Observers are notified once for the whole batch, after the commit, even when the count
        // is 0.
        notifyChange(uri);
        return returnCount;
    }

    private void notifyChange(Uri uri) {
        // getContext() returns null on an instance that was never attached to a context, such as
        // one made with new, and notification is then skipped.
        Context context = getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                // A null observer means every registered observer is told. The false argument
                // requests no sync to the network.
                resolver.notifyChange(uri, null, false);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String dbTable;
        // Single-row URIs are rejected with their own message, so they can be told apart from
        // unknown URIs.
        switch (sUriMatcher.match(uri)) {
            case DAILY_WEATHER:
                dbTable = DataContract.DailyWeatherDetail.TABLE_NAME;
                break;
            case HOURLY_WEATHER:
                dbTable = DataContract.HourlyWeather.TABLE_NAME;
                break;
            case USAGE:
                dbTable = DataContract.UsageData.TABLE_NAME;
                break;
            case COACHING_TIPS:
                dbTable = DataContract.CoachingTips.TABLE_NAME;
                break;
            case DAILY_WEATHER_ID:
            case HOURLY_WEATHER_ID:
            case USAGE_ID:
            case COACHING_TIPS_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        long id;
        try {
            // With CONFLICT_REPLACE, the returned id belongs to the row that was finally written,
            // whether it is new or replaced a clashing one.
            id = sqLiteDatabase.insertWithOnConflict(dbTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }

        // Create and return URI (including the new ID) to newly created row
        Uri newUri = ContentUris.withAppendedId(uri, id);
        // Observers get the collection URI rather than newUri. For example, an insert into usage
        // that gets id 12 returns a URI ending in usage/12 but notifies usage.
        notifyChange(uri);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected;
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        try {
            sqLiteDatabase.beginTransaction();
            // Collection URIs delete with the caller's selection, and a null selection deletes
            // every row of the table. Single-row URIs ignore the selection and use the id clause.
            switch (match) {
                case HOURLY_WEATHER:
                    rowsAffected = sqLiteDatabase.delete(DataContract.HourlyWeather.TABLE_NAME,
                            selection, selectionArgs);
                    break;
                case USAGE:
                    rowsAffected = sqLiteDatabase.delete(DataContract.UsageData.TABLE_NAME, selection,
                            selectionArgs);
                    break;
                case DAILY_WEATHER:
                    rowsAffected = sqLiteDatabase
                            .delete(DataContract.DailyWeatherDetail.TABLE_NAME, selection,
                                    selectionArgs);
                    break;
                case COACHING_TIPS:
                    rowsAffected = sqLiteDatabase.delete(DataContract.CoachingTips.TABLE_NAME,
                            selection, selectionArgs);
                    break;
                case DAILY_WEATHER_ID:
                    String dailyWeatherId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase.delete(DataContract.DailyWeatherDetail.TABLE_NAME,
                            DAILY_WEATHER_WHERE_ID_CLAUSE, new String[]{dailyWeatherId});
                    break;
                case HOURLY_WEATHER_ID:
                    String hourlyWeatherId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase.delete(DataContract.HourlyWeather.TABLE_NAME,
                            HOURLY_WEATHER_WHERE_ID_CLAUSE, new String[]{hourlyWeatherId});
                    break;
                case USAGE_ID:
                    String usageId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase.delete(DataContract.UsageData.TABLE_NAME,
                            USAGE_WHERE_ID_CLAUSE, new String[]{usageId});
                    break;
                case COACHING_TIPS_ID:
                    String tip = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase.delete(DataContract.CoachingTips.TABLE_NAME,
                            COACHING_TIPS_WHERE_ID_CLAUSE, new String[]{tip});
                    break;
                default:
                    // An unknown URI throws before setTransactionSuccessful, so finally ends the
                    // transaction without committing and no notification is sent.
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Notification is sent even when no rows were deleted.
        notifyChange(uri);
        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int rowsAffected;
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        try {
            sqLiteDatabase.beginTransaction();
            // Routing matches delete: collection URIs use the caller's selection, where null
            // updates every row, and single-row URIs bind the last path segment. For example, path
            // usage/9 updates the row where usageDataId=? is bound to "9".
            switch (match) {
                case HOURLY_WEATHER:
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.HourlyWeather.TABLE_NAME, values, selection,
                                    selectionArgs);
                    break;
                case USAGE:
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.UsageData.TABLE_NAME, values, selection,
                                    selectionArgs);
                    break;
                case DAILY_WEATHER:
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.DailyWeatherDetail.TABLE_NAME, values, selection,
                                    selectionArgs);
                    break;
                case COACHING_TIPS:
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.CoachingTips.TABLE_NAME, values, selection,
                                    selectionArgs);
                    break;
                case DAILY_WEATHER_ID:
                    String dailyWeatherId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.DailyWeatherDetail.TABLE_NAME, values,
                                    DAILY_WEATHER_WHERE_ID_CLAUSE, new String[]{dailyWeatherId});
                    break;
                case HOURLY_WEATHER_ID:
                    String hourlyWeatherId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.HourlyWeather.TABLE_NAME, values,
                                    HOURLY_WEATHER_WHERE_ID_CLAUSE, new String[]{hourlyWeatherId});
                    break;
                case USAGE_ID:
                    String usageId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.UsageData.TABLE_NAME, values,
                                    USAGE_WHERE_ID_CLAUSE, new String[]{usageId});
                    break;
                case COACHING_TIPS_ID:
                    String coachingId = uri.getLastPathSegment();
                    rowsAffected = sqLiteDatabase
                            .update(DataContract.CoachingTips.TABLE_NAME, values,
                                    COACHING_TIPS_WHERE_ID_CLAUSE, new String[]{coachingId});
                    break;
                default:
                    // As in delete, this throw skips the commit and the notification.
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // The request URI is notified as given, so an update through usage/9 notifies that
        // single-row URI.
        notifyChange(uri);
        return rowsAffected;
    }
}

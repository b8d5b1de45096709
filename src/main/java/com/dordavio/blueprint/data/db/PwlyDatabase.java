/*
 * Opens the local SQLite file through SQLiteOpenHelper and builds its four tables from
 * getTableList. onCreate runs when the file is first opened, and onUpgrade runs when VERSION rises
 * above the stored version. An upgrade drops every table and creates it again empty, so stored
 * rows do not survive a version change.
 */
package com.dordavio.blueprint.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/** The provider's database: the four DataContract tables. */
class PwlyDatabase extends SQLiteOpenHelper {

    private static final String NAME = "pwly.db";
    /**
     * Raising this value makes the next open run onUpgrade and wipe all four tables.
     */
    private static final int VERSION = 1;

    PwlyDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** Each table's name with the SQL that creates it. */
    static HashMap<String, String> getTableList() {
        HashMap<String, String> tables = new HashMap<>();
        // Each table gets its own autoincrement id column.
        tables.put(DataContract.UsageData.TABLE_NAME, "CREATE TABLE " + DataContract.UsageData.TABLE_NAME + " ("
                + DataContract.UsageData.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataContract.UsageData.REPORT_TYPE + " TEXT, "
                + DataContract.UsageData.DATA_FINAL + " INTEGER, "
                + DataContract.UsageData.CUSTOMER_ID + " INTEGER, "
                + DataContract.UsageData.DEVICE_TYPE + " TEXT, "
                + DataContract.UsageData.EPOCH_MILLIS + " INTEGER, "
                + DataContract.UsageData.SITE_ID + " INTEGER, "
                + DataContract.UsageData.USAGE_VALUE + " REAL)");
        tables.put(DataContract.CoachingTips.TABLE_NAME, "CREATE TABLE " + DataContract.CoachingTips.TABLE_NAME + " ("
                + DataContract.CoachingTips.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataContract.CoachingTips.CARD_TYPE_ID + " INTEGER, "
                + DataContract.CoachingTips.CUSTOMER_ID + " INTEGER, "
                + DataContract.CoachingTips.HAS_IT + " INTEGER, "
                + DataContract.CoachingTips.SITE_ID + " INTEGER)");
        tables.put(DataContract.HourlyWeather.TABLE_NAME, "CREATE TABLE " + DataContract.HourlyWeather.TABLE_NAME + " ("
                + DataContract.HourlyWeather.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataContract.HourlyWeather.DATE + " TEXT, "
                + DataContract.HourlyWeather.ICON + " TEXT, "
                + DataContract.HourlyWeather.AVG_TEMP + " REAL, "
                + DataContract.HourlyWeather.HOUR_INDEX + " INTEGER, "
                + DataContract.HourlyWeather.ZIP_CODE + " TEXT)");
        tables.put(DataContract.DailyWeatherDetail.TABLE_NAME, "CREATE TABLE " + DataContract.DailyWeatherDetail.TABLE_NAME + " ("
                + DataContract.DailyWeatherDetail.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataContract.DailyWeatherDetail.DATE + " TEXT, "
                + DataContract.DailyWeatherDetail.ICON + " TEXT, "
                + DataContract.DailyWeatherDetail.AVG_TEMP + " REAL, "
                + DataContract.DailyWeatherDetail.HIGH_TEMP + " REAL, "
                + DataContract.DailyWeatherDetail.LOW_TEMP + " REAL, "
                + DataContract.DailyWeatherDetail.WEATHER_TYPE + " TEXT, "
                + DataContract.DailyWeatherDetail.ZIP_CODE + " TEXT)");
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs each CREATE statement inside the helper's creation transaction, so a failing one
        // leaves no half-made file.
        for (Map.Entry<String, String> table : getTableList().entrySet()) {
            db.execSQL(table.getValue());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops by the same names that onCreate creates, and IF EXISTS keeps a missing table from
        // failing the upgrade.
        for (String table : getTableList().keySet()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Reusing onCreate makes the upgraded tables match getTableList exactly.
        onCreate(db);
    }
}

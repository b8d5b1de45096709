package com.dordavio.blueprint.data.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names shared by PwlyProvider and the database. Each nested class pairs a table with its content
 * URI, its MIME types and its column names.
 */
class DataContract {
    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.  A convenient string to use for the
    // content authority is the package name for the app, which is guaranteed to be unique on the
    // device.
    static final String CONTENT_AUTHORITY = "com.dordavio.aepohio.dataprovider";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths (appended to base content URI for possible URI's)
    static final String
            PATH_DAILY_WEATHER = "dailyweather",
            PATH_HOURLY_WEATHER = "hourlyweather",
            PATH_USAGE = "usage",
            PATH_DEVICE_ODOMETER = "device.odometer",
            PATH_COACHING_TIPS = "coachingtips";

    static class UsageData implements BaseColumns {
        /**
         * getType returns CONTENT_TYPE for the table URI and CONTENT_ITEM_TYPE for the table URI
         * plus one segment. For example, this one is
         * "vnd.android.cursor.dir/vnd.dordavio.usagelist".
         */
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dordavio.usagelist";

        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dordavio.usage";

        static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USAGE).build();

        static final String TABLE_NAME = "usage";

        /**
         * The provider matches the last segment of an item URI against this column, not against
         * BaseColumns._ID.
         */
        static final String COLUMN_NAME_ID = "usageDataId";

        public static final String REPORT_TYPE = "reportType";

        static final String
                DATA_FINAL = "validData",

        CUSTOMER_ID = "customerId",
                DEVICE_TYPE = "deviceType",
                EPOCH_MILLIS = "epochMillis",
                SITE_ID = "customerSiteId",
                USAGE_VALUE = "usageValue";
    }

    static class CoachingTips implements BaseColumns {
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dordavio.coachingtipslist";

        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dordavio.coachingtips";

        static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COACHING_TIPS).build();

        static final String TABLE_NAME = "coachingTips";

        /**
         * The provider matches coaching tip item URIs against this column.
         */
        static final String COLUMN_NAME_ID = "coachingTipId";

        static final String
                CARD_TYPE_ID = "cardTypeId",
                CUSTOMER_ID = "customerId",
                HAS_IT = "hasIt",
                SITE_ID = "customerSiteId";

    }

    public static class HourlyWeather implements BaseColumns {
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dordavio.hourlyweatherlist";

        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dordavio.hourlyweather";

        static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HOURLY_WEATHER).build();

        static final String TABLE_NAME = "hourlyweather";

        static final String COLUMN_NAME_ID = "hourlyWeatherId";

        public static final String DATE = "date";

        static final String
                ICON = "icon",
                AVG_TEMP = "avgTemp",
                HOUR_INDEX = "hourIndex",
                ZIP_CODE = "zipCode";
    }

    public static class DailyWeatherDetail implements BaseColumns {
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dordavio.dailyweatherlist";

        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dordavio.dailyweather";

        static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DAILY_WEATHER).build();

        static final String TABLE_NAME = "dailyweather";

        static final String COLUMN_NAME_ID = "dailyWeatherId";

        public static final String DATE = "date";

        static final String
                ICON = "icon",
                AVG_TEMP = "avgTemp",
                HIGH_TEMP = "highTemp",
                LOW_TEMP = "lowTemp",
                WEATHER_TYPE = "weatherType",
                ZIP_CODE = "zipCode";
    }
}

/*
 * Writes log lines through Android's Log, each tied to a filter that the user's settings can
 * switch off. logFor starts an Entry with a default level and tag, the chained setters change
 * them, and log writes the line. Logger.init must have run before any line is written, since log
 * reads its switch through the stored context.
 */
package com.dordavio.blueprint.commons.logger;

import android.content.Context;
import android.util.Log;

import com.dordavio.blueprint.util.SettingsHelper;

/** The app's logger: each message goes out under a filter, a level and a tag. */
public class Logger {

    public enum Filter {RETROFIT, SQL}

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public Entry logFor(Filter filter) {
        return new Entry(filter);
    }

    public static class Entry {
        private final Filter filter;
        /**
         * Defaults to info level under the tag "Logger" unless the setters change them.
         */
        private int level = Log.INFO;
        private String tag = "Logger";

        Entry(Filter filter) {
            this.filter = filter;
        }

        public Entry setLogLevel(int level) {
            this.level = level;
            return this;
        }

        public Entry setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Writes the message only while its filter's switch (log settings) is on. */
        public void log(String message) {
            // The switch key is "log_filter_" followed by the filter, such as "log_filter_SQL". An
            // unset switch counts as on. The line reads "SQL: " followed by the message.
            if (SettingsHelper.getPreferences(context).getBoolean("log_filter_" + filter, true))
                Log.println(level, tag, filter + ": " + message);
        }
    }
}

/*
 * Shows a preference screen, built from the log settings XML, that fills the activity's whole
 * content area.
 */
package com.dordavio.blueprint.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.dordavio.blueprint.R;

/** The log settings screen: a switch per Logger.Filter, read by Logger.Entry.log. */
public class LogSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log Settings");
        // Replacing into android.R.id.content means the activity needs no layout of its own.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LogSettingsFragment()).commit();
    }

    public static class LogSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // PreferenceFragmentCompat stores these switches in the default shared preferences.
            addPreferencesFromResource(R.xml.log_settings);
        }
    }
}

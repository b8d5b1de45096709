/*
 * Builds a settings screen for choosing the backend API host, service network ID and MQTT host,
 * for toggling QA autofill, and for opening log filtering or exporting a QA attachment. The
 * activity only sets up the toolbar and places a LoginSettingsFragment in its container. The
 * fragment wires every preference to itself as listener and fills in summaries from current
 * values. A click opens a dialog whose save button calls an on…Changed method. That method writes
 * the choice to the shared PowerCore API client or to SettingsHelper preferences, then refreshes
 * the matching summary.
 */
package com.dordavio.blueprint.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.dordavio.blueprint.BuildConfig;
import com.dordavio.blueprint.DordavioApp;
import com.dordavio.blueprint.R;
import com.dordavio.blueprint.commons.utils.SystemUtil;
import com.dordavio.blueprint.devices.model.energybridge.EnergyBridge;
import com.dordavio.blueprint.files.File;
import com.dordavio.blueprint.mqtt.energybridge.os.EbOS;
import com.dordavio.blueprint.mqtt.messaging.MqttManager;
import com.dordavio.blueprint.mqtt.nucleus.Nucleus;
import com.dordavio.blueprint.network.PowerCore;
import com.dordavio.blueprint.tools.help.HelpCenterAttachment;
import com.dordavio.blueprint.util.SettingsHelper;
import com.dordavio.blueprint.widget.StringSingleChoiceListAdapter;
import com.dordavio.blueprint.widget.dialog.NamingDialog;
import com.dordavio.blueprint.widgetsnew.widget.preference.SwitchPreferenceCompat;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

public class LoginSettingsActivity extends RxAppCompatActivity {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_default);
        Toolbar toolbar = findViewById(com.dordavio.aepohio.R.id.toolbar);
        toolbar.setTitle("Login Settings");
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.app_bar_title));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        toolbar.setNavigationIcon(R.drawable.back_arrow_material_light);
        toolbar.setNavigationOnClickListener(view -> finish());

        // replace swaps out whatever fragment the container already holds, so recreating the
        // activity leaves a single settings fragment rather than a stack of them.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LoginSettingsFragment.newInstance())
                .commit();
    }

    /**
     * One instance serves as both change and click listener for all its preferences, and tells
     * them apart by comparing references against the fields below.
     */
    public static class LoginSettingsFragment extends PreferenceFragmentCompat implements Preference
            .OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        public static LoginSettingsFragment newInstance() {
            return new LoginSettingsFragment();
        }

        /**
         * Each field is looked up once in onCreatePreferences, after the XML is loaded, and is
         * used only for identity checks and summary updates.
         */
        private SwitchPreferenceCompat mIncludeQaPref;
        private com.dordavio.blueprint.widgetsnew.widget.preference.Preference mApiEnvPref;
        private com.dordavio.blueprint.widgetsnew.widget.preference.Preference mSnidPref;
        private com.dordavio.blueprint.widgetsnew.widget.preference.Preference mMqttEnvPref;
        private com.dordavio.blueprint.widgetsnew.widget.preference.Preference mLogPref;
        private com.dordavio.blueprint.widgetsnew.widget.preference.Preference mExportQaInfoPref;
        /**
         * Used only to read the stored QA autofill flag when the screen is built.
         */
        private RxSharedPreferences mRxPrefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before any findPreference call; a missing key would give null and a
            // mismatched XML type would fail the casts below.
            addPreferencesFromResource(R.xml.login_settings);

            mRxPrefs = RxSharedPreferences.create(SettingsHelper.getPreferences(getContext()));

            mIncludeQaPref = (SwitchPreferenceCompat) findPreference(getString(R.string
                    .preferences_login_qa_autofill_key));
            mIncludeQaPref.setOnPreferenceChangeListener(this);

            mApiEnvPref = (com.dordavio.blueprint.widgetsnew.widget.preference.Preference)
                    findPreference(getString(R.string.preferences_login_api_env_key));
            mApiEnvPref.setOnPreferenceClickListener(this);
            // Each show… call right after wiring makes the summary reflect the live client or
            // stored value as soon as the screen opens.
            showApiEnv();

            mSnidPref = (com.dordavio.blueprint.widgetsnew.widget.preference.Preference)
                    findPreference(getString(R.string.preferences_login_snid_key));
            mSnidPref.setOnPreferenceClickListener(this);
            showSnid();

            mMqttEnvPref = (com.dordavio.blueprint.widgetsnew.widget.preference.Preference)
                    findPreference(getString(R.string.preferences_login_mqtt_env_key));
            mMqttEnvPref.setOnPreferenceClickListener(this);
            showMqttEnv();

            mLogPref = (com.dordavio.blueprint.widgetsnew.widget.preference
                    .Preference)findPreference(getString(R.string.preferences_advanced_log_filtering_key));
            mLogPref.setOnPreferenceClickListener(this);

            mExportQaInfoPref = (com.dordavio.blueprint.widgetsnew.widget.preference.Preference)
                    findPreference(getString(R.string.preferences_export_qa_data_key));
            mExportQaInfoPref.setOnPreferenceClickListener(this);

            findPreference(getString(R.string.preferences_build_date_key)).setSummary("");
            // The version summary is a fixed string that is also passed as the app version in the
            // QA export, so both places must change together.
            findPreference(getString(R.string.preferences_version_name_key)).setSummary("6.0.3.1");

            // Reads the stored flag under the literal key, defaulting to false, and passes it
            // through onIncludeQaChanged so the switch state and the stored value agree on open.
            onIncludeQaChanged((boolean) mRxPrefs.getBoolean("include_qa_autofill", false).get());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(preference == mIncludeQaPref) {
                return onIncludeQaChanged((boolean) newValue);
            }
            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(preference == mApiEnvPref) {
                showApiSelectionDialog();
                return true;
            } else if(preference == mSnidPref){
                showServiceNetworkIdSelectionDialog();
                return true;
            } else if(preference == mMqttEnvPref){
                showMqttEnvironmentSelectionDialog();
                return true;
            } else if (preference == mLogPref) {
                startActivity(new Intent(getContext(), LogSettingsActivity.class));
                return true;
            } else if (preference == mExportQaInfoPref) {
                // Service network is fixed at 5 here rather than read from the API client, and the
                // app version matches the summary set above.
                HelpCenterAttachment.Builder builder = new HelpCenterAttachment.Builder()
                        .setFileName(File.QA_DUMP_FILE.getName())
                        .setServiceNetwork(5)
                        .setAppVersion("6.0.3.1")
                        .setPlatformVersion(SystemUtil.getPlatformVersion())
                        .setBuildDisplayId(SystemUtil.getBuildDisplayId())
                        .setDeviceModel(SystemUtil.getDeviceModel());

                // Device details are added only when an energy bridge is present; otherwise the
                // attachment carries just app and platform fields.
                if (DordavioApp.getEnergyBridge() != null) {
                    EnergyBridge energyBridge = DordavioApp.getEnergyBridge();

                    builder.setNucleusVersion(Nucleus.getInstance().getVersion().toString());
                    builder.setEbOsVersion(EbOS.getInstance().getVersion().toString());
                    builder.setSerialNumber(energyBridge.getSerialNumber());

                    // The broker UUID is optional even when a bridge exists, so a null value
                    // leaves it unset on the builder.
                    if (MqttManager.sharedManager().getBrokerUuid() != null) {
                        builder.setUuid(MqttManager.sharedManager().getBrokerUuid());
                    }
                }

                HelpCenterAttachment attachment = builder.build();

                attachment.saveToDisk();
                attachment.share(getContext());
                return true;
            }
            return false;
        }

        /**
         * Writes the flag with apply, which returns before the disk write finishes, and sets the
         * switch directly. Returning true also lets the framework accept the new value when this
         * runs from onPreferenceChange.
         */
        private boolean onIncludeQaChanged(boolean include) {
            SharedPreferences prefs = SettingsHelper.getPreferences(getContext());
            prefs.edit().putBoolean("include_qa_autofill", include).apply();
            mIncludeQaPref.setChecked(include);
            return true;
        }

        /**
         * Matches the name case-insensitively, so "Staging" becomes "STAGING" and picks the
         * staging host. Any unmatched name, such as a production label, falls back to the coreapi
         * host. The host is set on the shared client before the summary is redrawn, so the summary
         * reads the new value.
         */
        private void onPcApiEnvChanged(String apiEnv) {
            String hostName;

            switch (apiEnv.toUpperCase()) {
                case "DEV":
                    hostName = "https://apidev.example";
                    break;
                case "STAGING":
                    hostName = "https://apistaging.example";
                    break;
                case "DEBUGGING":
                    hostName = "https://coreapi-debugging.example";
                    break;
                default:
                    hostName = "https://coreapi.example";
                    break;
            }
            PowerCore.apiClient().setHostName(hostName);
            showApiEnv();
        }

        private void showApiEnv() {
            try {
                URI uri = new URI(PowerCore.apiClient().getHostName());
                mApiEnvPref.setSummary(uri.getHost());
            } catch(URISyntaxException ex) {
                mApiEnvPref.setSummary(PowerCore.apiClient().getHostName());
            }
        }

        private void showSnid(){
            int snid = PowerCore.apiClient().getServiceNetworkId();
            // A network ID of 5 displays as "ID # 5".
            mSnidPref.setSummary("ID # " + snid);
        }

        private void showMqttEnv(){
            mMqttEnvPref.setSummary(SettingsHelper.getMqttEnvironment(getContext()));
        }

        private void onSnidChanged(int snid){
            PowerCore.apiClient().setServiceNetworkId(snid);
            showSnid();
        }

        /**
         * Names come from the list in showMqttEnvironmentSelectionDialog; upper-casing turns
         * "mqttdev-1" into "MQTTDEV-1", and unmatched names fall back to the default host. The
         * host, not the name, is what gets saved, so the summary shows a host.
         */
        private void onMqttEnvChanged(String mqttEnv){
            String mqttHost;

            switch(mqttEnv.toUpperCase()){
                case "MQTT":
                    mqttHost = "mqtt.example";
                    break;
                case "MQTTDEV-1":
                    mqttHost = "mqttdev-1.example";
                    break;
                case "MQTTDEV-2":
                    mqttHost = "mqttdev-2.example";
                    break;
                case "MQTTDEV-3":
                    mqttHost = "mqttdev-3.example";
                    break;
                case "STAGING":
                    mqttHost = "mqtt-staging.example";
                    break;
                case "PENTEST":
                    mqttHost = "mqtt-pentest.example";
                    break;
                default:
                    mqttHost = "mqtt.example";
                    break;
            }

            SettingsHelper.saveMqttEnvironment(getContext(), mqttHost);
            showMqttEnv();
        }

        private void showApiSelectionDialog() {
            // A copy in an ArrayList is needed so "Debugging" can be appended, which puts it last
            // when the build flag is set.
            List<String> apiEnvList =  new ArrayList<>(Arrays.asList(BuildConfig.API_ENV));
            if (BuildConfig.COREAPI_DEBUGGING) apiEnvList.add("Debugging");

            StringSingleChoiceListAdapter apiEnvListAdapter = new StringSingleChoiceListAdapter(getActivity(), apiEnvList);
            // A one-element array lets the dialog lambdas update the selection, since captured
            // locals must be effectively final.
            final int[] selectedEnv = new int[1];
            String currentHostName = PowerCore.apiClient().getHostName();

            // Map the current host onto one of the known environment hosts
            if (BuildConfig.COREAPI_DEBUGGING) {
                // "debugging" is tested first because the debugging host also contains "coreapi";
                // checked the other way round, it would map to production. Without the flag, the
                // debugging host matches "coreapi" and preselects index 0.
                if (currentHostName.contains("debugging")) {
                    currentHostName = "https://coreapi-debugging.example";
                } else if (currentHostName.contains("coreapi")) {
                    currentHostName = "https://coreapi.example";
                }
            } else {
                if (currentHostName.contains("coreapi")) {
                    currentHostName = "https://coreapi.example";
                }
            }

            // The indices are fixed positions in apiEnvList, so they line up only when API_ENV is
            // ordered to match; index 3 relies on "Debugging" being appended after three entries.
            switch (currentHostName) {
                case "https://coreapi.example":
                    selectedEnv[0] = 0;
                    break;
                case "https://apistaging.example":
                    selectedEnv[0] = 1;
                    break;
                case "https://coreapi-debugging.example":
                    selectedEnv[0] = 3;
                    break;
                default:
                    // Any host not matched above, for example the dev host, preselects index 2.
                    selectedEnv[0] = 2;
                    break;
            }

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Select an API environment")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setSingleChoiceItems(apiEnvListAdapter, selectedEnv[0], (dialogInterface, pos) -> {
                        // Tapping an item only records the position; nothing is applied until save
                        // is pressed, and cancel discards it.
                        selectedEnv[0] = pos;
                    })
                    .setPositiveButton(R.string.save, (dialogInterface, i) -> {
                        String apiName = apiEnvList.get(selectedEnv[0]);
                        // The chosen list label, not a host, is passed on, and onPcApiEnvChanged
                        // maps it to a host.
                        onPcApiEnvChanged(apiName);
                    })
                    .create();
            dialog.show();
        }

        private void showServiceNetworkIdSelectionDialog(){
            // The dialog needs a context, so nothing is shown while the fragment is detached.
            if(getContext() != null) {
                final NamingDialog dialog = new NamingDialog(getContext());
                dialog.setTitle("Service Network Selection");
                dialog.setMessage("Enter desired Service Network ID");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), (d, whichButton) -> {
                    // Input is limited to digits without sign or decimal point by the key listener
                    // set further down, so the text is an unsigned number string.
                    int snid = Integer.parseInt(dialog.getDisplayedText());
                    onSnidChanged(snid);
                    d.dismiss();
                });

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset", (dialogInterface, i) -> {
                    // The client restores its own default, and passing that value back through
                    // onSnidChanged sets it again and refreshes the summary.
                    PowerCore.apiClient().resetServiceNetworkId();
                    onSnidChanged(PowerCore.apiClient().getServiceNetworkId());
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string
                        .eb_binding_button_cancel), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });

                // Kotlin's isBlank treats empty and whitespace-only text alike, so the callback
                // reports such text as not acceptable.
                dialog.setTxtCallback(newText -> !StringsKt.isBlank(newText));

                dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setDigitsKeyListener(new DigitsKeyListener(false, false));

                String currentSnid = String.valueOf(PowerCore.apiClient().getServiceNetworkId());
                // Prefills the field with the client's current ID, so saving unchanged keeps the
                // same value.
                dialog.setDisplayedText(currentSnid);
                dialog.show();
            }
        }

        private void showMqttEnvironmentSelectionDialog(){
            // The order here must match the indices in the switch below and the names handled by
            // onMqttEnvChanged.
            List<String> mqttEnvList =  Arrays.asList( "mqtt", "mqttdev-1", "mqttdev-2",
                    "mqttdev-3", "staging", "pentest");

            StringSingleChoiceListAdapter envListAdapter = new StringSingleChoiceListAdapter(getActivity(), mqttEnvList);
            final int[] selectedEnv = new int[1];
            // The stored value is a host, not a list name, which is why the cases below compare
            // full host strings.
            String currentEnv = SettingsHelper.getMqttEnvironment(getContext());

            switch (currentEnv){
                case "mqtt.example":
                    selectedEnv[0] = 0;
                    break;
                case "mqttdev-1.example":
                    selectedEnv[0] = 1;
                    break;
                case "mqttdev-2.example":
                    selectedEnv[0] = 2;
                    break;
                case "mqttdev-3.example":
                    selectedEnv[0] = 3;
                    break;
                case "mqtt-staging.example":
                    selectedEnv[0] = 4;
                    break;
                case "mqtt-pentest.example":
                    selectedEnv[0] = 5;
                    break;
                default:
                    // An unrecognized stored host preselects the first entry, the same host
                    // onMqttEnvChanged uses as its fallback.
                    selectedEnv[0] = 0;
                    break;
            }

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Select an environment")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setSingleChoiceItems(envListAdapter, selectedEnv[0], (dialogInterface, pos) -> {
                        // As in the API dialog, a tap only records the index, and the save button
                        // applies it.
                        selectedEnv[0] = pos;
                    })
                    .setPositiveButton(R.string.save, (dialogInterface, i) -> {
                        String env = mqttEnvList.get(selectedEnv[0]);
                        onMqttEnvChanged(env);
                    })
                    .create();
            dialog.show();
        }
    }
}

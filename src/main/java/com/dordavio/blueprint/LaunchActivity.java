/*
 * Runs the app's launch screen and decides whether to open the login screen or the home screen. On
 * resume it registers a connectivity receiver and arms a 10 s retry timeout. When the network is
 * available it loads the service network config, checks the minimum required build, and then
 * either opens login or loads the saved customer. A loaded customer is cached, may be shown a
 * terms flow, has its data prefilled, and is sent to HomeActivity. The flags mLaunching and
 * mAutoLogin, the cached mAccount, and the main-thread mHandler with its timeout runnable are
 * shared across these steps, and every failure ends in a retry dialog.
 */
package com.dordavio.blueprint;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dordavio.blueprint.apiclient.exceptions.ApiException;
import com.dordavio.blueprint.apiclient.models.access.Feature;
import com.dordavio.blueprint.appstate.AppState;
import com.dordavio.blueprint.commons.identification.IdentificationLoader;
import com.dordavio.blueprint.commons.messaging.BroadcastManager;
import com.dordavio.blueprint.commons.rx.schedulers.BackgroundScheduler;
import com.dordavio.blueprint.commons.utils.NetworkUtil;
import com.dordavio.blueprint.databinding.ActivityLaunchBinding;
import com.dordavio.blueprint.domain.customer.DordavioCustomer;
import com.dordavio.blueprint.domain.customer.features.ChannelManager;
import com.dordavio.blueprint.extensions.SiteExtensions;
import com.dordavio.blueprint.login.view.LoginActivity;
import com.dordavio.blueprint.network.CacheManager;
import com.dordavio.blueprint.network.NetworkFeatureConfigWrapper;
import com.dordavio.blueprint.network.PowerCore;
import com.dordavio.blueprint.rewrite.CommonExtsKt;
import com.dordavio.blueprint.rewrite.core.Flavor;
import com.dordavio.blueprint.rewrite.core.TimeExtKt;
import com.dordavio.blueprint.rewrite.core.UtilKt;
import com.dordavio.blueprint.rewrite.core.ui.NonVolatileSharedPreferences;
import com.dordavio.blueprint.rewrite.customer.CustomerDataUtil;
import com.dordavio.blueprint.rewrite.mvi.usage.FillUsageDataUtil;
import com.dordavio.blueprint.rewrite.mvi.usage.data.UsageRepository;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.RetrieveUsageUseCasesKt;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.DomainUsage;
import com.dordavio.blueprint.rewrite.mvi.usage.domain.entities.IntervalConstants;
import com.dordavio.blueprint.stats.StatTracker;
import com.dordavio.blueprint.tools.help.TermsDialogFlow;
import com.dordavio.blueprint.util.AccountManagerHelper;
import com.dordavio.blueprint.util.GmsHelper;
import com.dordavio.blueprint.util.SettingsHelper;
import com.dordavio.blueprint.util.customtabs.CustomTabActivityHelper;
import com.dordavio.blueprint.widget.navigation.NavigationTab;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.koin.java.KoinJavaComponent;

import rx.Observable;

public class LaunchActivity extends RxAppCompatActivity {

    /**
     * Request code for LoginActivity; its result comes back in onActivityResult, which branches on
     * RESULT_OK, RESULT_CANCELED and RESULT_API_ENVIRONMENT_SWITCH.
     */
    private static final int LOGIN_ACTIVITY_REQUEST_CODE = 1242;
    private static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * Request code used when opening the store listing, so that returning from it runs the
     * minimum-version check again.
     */
    private static final int APP_UPGRADE_REQUEST_CODE = 1243;

    /**
     * Holds the most recent retry dialog so that onPause can dismiss it; each call to
     * showLoginDialog replaces it.
     */
    private AlertDialog mDialog;
    FillUsageDataUtil fillUsageDataUtil = KoinJavaComponent.get(FillUsageDataUtil.class);
    CustomerDataUtil customerDataUtil = KoinJavaComponent.get(CustomerDataUtil.class);
    UsageRepository usageRepository = KoinJavaComponent.get(UsageRepository.class);

    /**
     * Result code LoginActivity can return to make this activity restart itself with its original
     * intent.
     */
    public static final int RESULT_API_ENVIRONMENT_SWITCH = -23;

    /**
     * Set to true only when launch continues from a saved account; it is passed to the customer
     * lookup and to the site launch updates.
     */
    private boolean mAutoLogin;

    private Handler mHandler;

    /**
     * Blocks the connectivity receiver from starting a second network-config fetch while one is in
     * progress. It is reset to false only on the fetch's error path.
     */
    private boolean mLaunching;
    private AlertDialog mMinimumBuildVersionThresholdDialog;
    private AlertDialog mMaxApiVersionThresholdDialog;
    private ActivityLaunchBinding mBinding;
    private ProgressBar mProgressBar;
    private TextView mFooter;

    private Account mAccount;

    private CustomTabActivityHelper mCustomTabActivityHelper;

    private Runnable mRetrieveNetworkFeatures = new Runnable() {
        @Override
        public void run() {
            // Set before subscribing so that connectivity broadcasts arriving during the fetch are
            // ignored.
            mLaunching = true;
            // Prefer in memory value for login
            Maybe.just(AppState.getServiceNetwork())
                    .flatMap(serviceNetwork -> {
                        // With no valid in-memory value, the flow waits for the API result. With a
                        // valid value it returns that value at once and refreshes from the API in
                        // the background, falling back to the old value if the refresh fails.
                        if (!serviceNetwork.isValid()) {
                            return PowerCore.apiClient().getServiceNetwork();
                        }
                        PowerCore.apiClient().getServiceNetwork()
                                .onErrorReturn((error) -> {
                                    return serviceNetwork;
                                })
                                .subscribe();
                        return Maybe.just(serviceNetwork);
                    })
                    .onErrorResumeNext(PowerCore.apiClient().getServiceNetwork())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(serviceNetwork -> validateInstance(), throwable -> {
                        mLaunching = false;
                        Log.e(TAG, "couldn't retrieve network feature config", throwable);
                        // With no saved account there is nothing to retry, so the user goes
                        // straight to login. Otherwise the dialog's Yes button reruns this same
                        // runnable.
                        if (AccountManagerHelper.getSelectedAccount(LaunchActivity.this) == null) {
                            goToLogin();
                        } else {
                            showLoginDialog("Unable to login. Try again?", mRetrieveNetworkFeatures);
                        }
                    });
        }
    };
    /**
     * Shared timeout action, armed for 10 s in setupNetworkReceiver and for 40 s in
     * testLoggedInUser. It is cancelled on reconnect, on the upgrade prompt, in onPause, and once
     * a customer arrives.
     */
    private Runnable mNetworkTimeoutRunnable = () -> showLoginDialog("Unable to login. Try again?", mRetrieveNetworkFeatures);
    private BroadcastReceiver mNetworkAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the network is actually up and no fetch is running. It cancels the
            // pending timeout so that the retry dialog does not appear over a fetch that has just
            // started.
            if (NetworkUtil.isNetworkAvailable(LaunchActivity.this) && !mLaunching) {
                mHandler.removeCallbacks(mNetworkTimeoutRunnable);
                mHandler.post(mRetrieveNetworkFeatures);
            }
        }
    };

    /**
     * Runnable form of testLoggedInUser, so that the retry dialogs can rerun the customer lookup.
     */
    private Runnable mTestLoggedInUser = () -> testLoggedInUser();

    /**
     * Returns true, so every gate guarded by this check always passes.
     */
    private boolean checkForPreviewSdk() {
        return true;
    }

    private boolean checkVersionAgainstMinimum() {
        int minRequiredBuild = NetworkFeatureConfigWrapper.getMinVersionRequired();
        // A required build of zero or less turns the check off. For example, a value of 0 returns
        // true. Only a config value above the fixed build number in this condition blocks the
        // launch.
        if (minRequiredBuild > 0 && 1800000131 < minRequiredBuild) {
            // The dialog is built once and reused, so rechecking after a return from the store
            // does not stack several dialogs.
            if (mMinimumBuildVersionThresholdDialog == null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert);
                // Not cancelable, so the user can leave it only through the store button or by
                // leaving the activity.
                alert.setCancelable(false);
                alert.setTitle(R.string.app_upgrade_required_dialog_title);
                alert.setMessage(R.string.app_upgrade_required_dialog_message);
                alert.setPositiveButton(R.string.go_to_playstore, (dialog, which) -> {
                    GmsHelper.openPlayStoreListing(this, "com.dordavio.aepohio", APP_UPGRADE_REQUEST_CODE);
                });

                mMinimumBuildVersionThresholdDialog = alert.create();
            }
            if (!mMinimumBuildVersionThresholdDialog.isShowing()) {
                mMinimumBuildVersionThresholdDialog.show();
            }
            // Cancels the retry timeout so that the "Unable to login" dialog does not cover the
            // upgrade prompt. The launch stops here.
            mHandler.removeCallbacks(mNetworkTimeoutRunnable);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Has the DialogInterface click-listener signature so it can be passed as a method reference;
     * it ignores both arguments and finishes the activity.
     */
    private void finishOnDialogConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Order matters: the minimum-version gate runs before any account lookup. The selected account
     * is read only once and kept in mAccount across calls.
     */
    private void validateInstance() {
        if (checkForPreviewSdk()) {
            if (checkVersionAgainstMinimum()) {
                if (mAccount == null) {
                    mAccount = AccountManagerHelper.getSelectedAccount(this);
                }
                if (mAccount == null) {
                    goToLogin();
                } else {
                    mAutoLogin = true;
                    testLoggedInUser();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case LOGIN_ACTIVITY_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_API_ENVIRONMENT_SWITCH:
                        // Restart the activity after an API switch
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                        break;
                    case RESULT_OK:
                        // After a successful login the customer lookup runs with the current
                        // mAutoLogin, which stays false unless a saved account set it earlier.
                        testLoggedInUser();
                        break;
                    case RESULT_CANCELED:
                        // Reopens login and finishes this activity.
                        goToLogin();
                        finish();
                        break;
                }
                break;
            case APP_UPGRADE_REQUEST_CODE:
                // Returning from the store reruns the check; if the build is still too old, the
                // same dialog is shown again.
                checkVersionAgainstMinimum();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        // Notification channels exist only from API 26 on. This block runs once per install,
        // because the "nuked" flag is written after all existing channels are deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!SettingsHelper.getPreferences(AppState.context).getBoolean("nuked", false)) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    List<NotificationChannel> channels = nm.getNotificationChannels();
                    // Treats a null channel list as empty, so the flag is still recorded.
                    if (channels == null) {
                        channels = new ArrayList<>();
                    }
                    StreamSupport.stream(channels).forEach(c -> nm.deleteNotificationChannel(c.getId()));
                    // Written only when a NotificationManager was obtained; if it is null, the
                    // deletion is tried again on the next launch.
                    SettingsHelper.getPreferences(AppState.context).edit().putBoolean("nuked", true).apply();
                }
            }
        }

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_launch);
        mLaunching = false;
        // The handler is bound to the main looper, so every runnable posted to it, including the
        // timeouts and dialog actions, touches views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        mFooter = mBinding.footer;
        mProgressBar = mBinding.progress;
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.login_progress_bar), PorterDuff.Mode.SRC_ATOP);
        mBinding.displayVersion.setText("6.0.3.1");

        // Loads the advertising identifier on the background scheduler without waiting; the result
        // is not used here.
        new IdentificationLoader(this).getAdvertisingIdentifier()
                .subscribeOn(BackgroundScheduler.instance())
                .subscribe();

        mCustomTabActivityHelper = new CustomTabActivityHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver on every resume; onPause unregisters it, so registrations stay
        // paired.
        if (checkForPreviewSdk()) {
            setupNetworkReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        removeNetworkListener();
        // Dismisses any open retry dialog so it does not outlive the paused window.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        // Cancels any pending timeout so that a retry dialog is not shown while the activity is in
        // the background.
        mHandler.removeCallbacks(mNetworkTimeoutRunnable);
        BroadcastManager.unregister(mHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
        BroadcastManager.unregister(mHandler);
    }

    private void removeNetworkListener() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onPause runs before setupNetworkReceiver; that exception is swallowed.
            unregisterReceiver(mNetworkAvailableReceiver);
        } catch (Exception ignored) {
            // Receiver may not be registered
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag so that no auto-login state remains after the activity is destroyed.
        mAutoLogin = false;
    }

    private void updateFooter(final String footer) {
        // Posts to the main-thread handler so that callers on any thread can update the footer
        // text.
        mHandler.post(() -> mFooter.setText(footer));
    }

    private void setupNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkAvailableReceiver, intentFilter);
        // The 10000 ms timeout is skipped while the terms flow is on screen, so the retry prompt
        // does not cover it.
        if (!TermsDialogFlow.isDialogShowing()) {
            // Show the retry dialog if nothing happens within the timeout
            mHandler.postDelayed(mNetworkTimeoutRunnable, 10000);
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void testLoggedInUser() {
        Log.d(TAG, "testLoggedInUser");
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        mFooter.setVisibility(View.VISIBLE);
        int customerId = DordavioApp.getCurrentCustomerId();
        // -1 means no current customer is stored, so the lookup is skipped and the retry dialog is
        // shown at once.
        if (customerId != -1) {
            // Armed before the lookup; cacheAndFinishLaunch cancels it. A lookup that does not
            // answer within 40 s therefore brings up the retry dialog.
            mHandler.postDelayed(mNetworkTimeoutRunnable, 40000);
            CacheManager.lookupAndGetCustomer(customerId, mAutoLogin)
                    .subscribe(customer -> cacheAndFinishLaunch(customer),
                            error -> {
                                Throwable cause = error;
                                String message = "testLoggedInUser:: getCustomer call failed.";
                                // For an ApiException the underlying cause is recorded, and the
                                // HTTP response message, or null, is added to the message.
                                if (error instanceof ApiException) {
                                    ApiException t = (ApiException) error;
                                    cause = t.getCause();
                                    message += " Response=" + (t.getResponse() != null ? t.getResponse().message() : null);
                                }

                                crashlytics.recordException(new Throwable(message, cause));
                                // Posted through the main-thread handler because the error
                                // callback may run off the UI thread.
                                mHandler.post(() -> showLoginDialog("Unable to retrieve customer. Try again?", mTestLoggedInUser));
                                error.printStackTrace();
                            });
        } else {
            crashlytics.recordException(new Throwable("testLoggedInUser:: customer ID from SettingsHelper == -1"));
            showLoginDialog("Unable to retrieve customer. Try again?", mTestLoggedInUser);
        }
    }

    private boolean shouldShowTermsAndConditions(DordavioCustomer customer) {
        // Terms apply only to a selected site that has an energy bridge and has not yet accepted
        // them; in every other case the caller finishes the launch itself.
        if (customer.getSelectedSite() == null) return false;
        if (customer.getSelectedSite().getEnergyBridge() == null) return false;

        TermsDialogFlow flow;
        if (customer.getSelectedSite().isTermsAccepted()) {
            return false;
        } else {
            // Accepting finishes the launch. Declining logs out and restarts this activity in a
            // fresh task, and onErrorComplete makes the restart happen even when the logout fails.
            flow = TermsDialogFlow.forTerms(NetworkFeatureConfigWrapper.getEbRequestTermsAndConditionsUrl())
                    .with(
                            () -> finishLaunch(customer),
                            () -> SettingsHelper.logout(this)
                                    .subscribeOn(BackgroundScheduler.instance())
                                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                    .toCompletable()
                                    .doOnError(Throwable::printStackTrace)
                                    .onErrorComplete()
                                    .subscribe(() -> {
                                        NavigationTab.invalidate();
                                        Intent intent = new Intent(this, LaunchActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }));
        }

        flow.show();
        // Returning true tells cacheAndFinishLaunch not to call finishLaunch, because the accept
        // callback does that.
        return true;
    }

    private void cacheAndFinishLaunch(DordavioCustomer customer) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // A customer, or a null one, has arrived, so the 40 s timeout from testLoggedInUser is
        // cancelled.
        mHandler.removeCallbacks(mNetworkTimeoutRunnable);
        if (customer != null) {
            // Requires a selected site. A missing Olson time zone is filled in before caching,
            // using the device's default zone unless the fixed flavor string matches one of the
            // two flavor names checked below.
            if (customer.getSelectedSite().getOlsonId() == null) {
                String timeZone = DateTimeZone.getDefault().getID();
                if ("aepohio".equalsIgnoreCase(Flavor.MIDAMERICAN.getFlavorName())) {
                    timeZone = "America/Chicago";
                } else if ("aepohio".equalsIgnoreCase(Flavor.DTE.getFlavorName())) {
                    timeZone = "EST";
                }
                customer.getSelectedSite().setOlsonId(timeZone);
            }
            Log.d(TAG, "caching and finishing");
            SettingsHelper.cacheCurrentCustomer(customer)
                    .subscribeOn(BackgroundScheduler.instance())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .doOnError(Throwable::printStackTrace)
                    .flatMap(cached -> {
                        // Terms are shown only when the feature is enabled for the channel. In
                        // every other case the launch finishes right after the customer is cached.
                        if (ChannelManager.getInstance().isFeatureEnabled(Feature.EbTermsAndConditions)) {
                            if (!shouldShowTermsAndConditions(customer)) {
                                finishLaunch(customer);
                            }
                        } else {
                            finishLaunch(customer);
                        }
                        // Passes the cached value on, so that the stream completes normally after
                        // the navigation decision.
                        return Observable.just(cached);
                    })
                    .doOnError(Throwable::printStackTrace)
                    // The 40 s timeout is already cancelled, so a failure offers the retry here.
                    .onErrorResumeNext(error -> {
                        mHandler.post(() -> showLoginDialog("Unable to retrieve customer. Try again?", mTestLoggedInUser));
                        // Emits the customer to end the stream without an error once the retry
                        // dialog has been posted.
                        return Observable.just(customer);
                    })
                    .subscribe();
        } else {
            crashlytics.recordException(new Throwable("cacheAndFinishLaunch:: Customer is null"));
            showLoginDialog("Unable to retrieve customer. Try again?", mTestLoggedInUser);
        }
    }

    private void finishLaunch(DordavioCustomer customer) {
        // Ids are stored in AppState first, then the user info keys and site updates are applied,
        // and the data fill starts before goToMain finishes this activity.
        final int customerId = customer.getId();
        final int siteId = customer.getSelectedSite().getId();
        AppState.setCustomerId(customerId);
        AppState.setCustomerSiteId(siteId);
        customer.setUserInfoKeys();
        SiteExtensions.handleSiteLaunchUpdates(customer.getSelectedSite(), mAutoLogin);
        defaultAnalyticsEnabled();
        fillRequiredData();
        goToMain();
    }

    private void defaultAnalyticsEnabled() {
        // Tracking is always on in non-debug builds. In debug builds it is on only when the
        // service network id is 1; for example, a debug build on network 2 gets false.
        boolean enableReporting = !UtilKt.isDebug() ||
                (UtilKt.isDebug() && AppState.apiClient.getServiceNetworkId() == 1);
        StatTracker.getInstance().setTracking(enableReporting);
    }

    private void fillRequiredData() {
        // The two fills are in separate try blocks, so a synchronous failure in the first, such as
        // the blocking database read, does not skip the customer and target fill.
        try {
            initDefaultDailyPeriodRequestStartTime();

            fillUsageDataUtil.hasAnyNegativeData()
                    .map(hasAnyNegative -> {
                        // Stores the negative-data flag in preferences as a side effect of map, on
                        // the io thread.
                        new NonVolatileSharedPreferences().storeHasAnyNegativeDailyData(LaunchActivity.this, hasAnyNegative);
                        return hasAnyNegative;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs the customer fill and the usage-target fill in parallel on io threads. Target
            // errors become an empty list, so only a customer-fill failure can fail the zip, and
            // the combined result is discarded.
            Single.zip(
                    customerDataUtil.fillAllCustomerData().subscribeOn(Schedulers.io()),
                    fillUsageDataUtil.fillUsageTarget()
                            .onErrorReturnItem(Collections.emptyList())
                            .subscribeOn(Schedulers.io()),
                    (integer, usageTargets) -> integer
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initDefaultDailyPeriodRequestStartTime() {

        // get latest daily usage from db and use its start time as the default request start time
        final List<DomainUsage> domainUsages =
                RetrieveUsageUseCasesKt.getLatestUsageFromDb(usageRepository, IntervalConstants.INSTANCE.getDay())
                        .blockingGet();

        // Uses the first entry's start time when daily usage exists. blockingGet runs this read on
        // the calling thread.
        if (!domainUsages.isEmpty()) {
            final DomainUsage domainUsage = domainUsages.get(0);
            AppState.setDefaultDailyRequestStartTime(
                    TimeExtKt.toDateTime(domainUsage.getStartTime())
            );
        } else {

            // start of the day two days ago
            if (!CommonExtsKt.hasEnergyBridge()) {
                // Only sites without an energy bridge get a fallback. For example, at Thursday
                // 15:00 the value becomes Tuesday 00:00 local time; a site with an energy bridge
                // and no data leaves the value unchanged.
                AppState.setDefaultDailyRequestStartTime(
                        DateTime.now().minusDays(2).withTimeAtStartOfDay()
                );
            }
        }
    }

    private void goToLogin() {
        // Started for a result, so that login success, cancel or environment switch are handled in
        // onActivityResult.
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_REQUEST_CODE);
    }

    private void goToMain() {
        Log.d(TAG, "goToMain()");
        Intent intent = new Intent(this, HomeActivity.class);
        // Forwards the launching intent's data URI and extras, so that HomeActivity receives
        // whatever this activity was opened with.
        intent.setData(getIntent().getData());
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private void showLoginDialog(String message, final Runnable runnable) {
        // Not cancelable, so the user has to choose between retrying and going to login. The
        // dialog is stored in mDialog so that onPause can dismiss it.
        mDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Posts the retry to the main-thread handler instead of running it inside the
                    // click callback.
                    mHandler.post(runnable);
                })
                .setNeutralButton("Go to login", (dialog, which) -> {
                    // Logs out first, then opens login for a result. If the logout fails,
                    // goToLogin opens the same screen, so the user always reaches login.
                    SettingsHelper.logout(this)
                            .subscribeOn(BackgroundScheduler.instance())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(success -> startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_ACTIVITY_REQUEST_CODE), error -> {
                                error.printStackTrace();
                                goToLogin();
                            });
                })
                .show();
    }
}

/*
 * Checks the email and password fields, then runs the API sign-in on an io thread and handles its
 * result on the main thread. The Disposable is kept so that onDestroy can cancel the call. The
 * settings button records the API host name and service network id just before it opens the login
 * settings. onActivityResult compares the current values with that record to decide whether to
 * leave with the environment-switch result. The sign-in button is disabled while a call is running
 * and is enabled again only on failure.
 */
package com.dordavio.blueprint.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavio.blueprint.LaunchActivity;
import com.dordavio.blueprint.R;
import com.dordavio.blueprint.apiclient.exceptions.ApiException;
import com.dordavio.blueprint.appstate.AppState;
import com.dordavio.blueprint.network.PowerCore;
import com.dordavio.blueprint.settings.LoginSettingsActivity;
import com.dordavio.blueprint.util.AccountManagerHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Signs the user in with email and password. A sign-in keeps the account and the customer id and
 * finishes with RESULT_OK, starting the launch again when the one that opened login is gone (back
 * on an earlier login); back gives RESULT_CANCELED. A change of API host or service network in
 * the login settings finishes with LaunchActivity.RESULT_API_ENVIRONMENT_SWITCH, so the launch
 * starts again against it.
 */
public class LoginActivity extends AppCompatActivity {

    private static final int LOGIN_SETTINGS_REQUEST_CODE = 1;

    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;
    private Button mSignIn;
    private Disposable mSignInCall;
    /**
     * The host name and service network id as they stood when the login settings last opened, read
     * back in onActivityResult.
     */
    private String mHostName;
    private int mServiceNetworkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mError = findViewById(R.id.login_error);
        mSignIn = findViewById(R.id.sign_in);
        mSignIn.setOnClickListener(view -> signIn());
        findViewById(R.id.login_settings).setOnClickListener(view -> {
            // The record is taken on every click, right before the settings screen starts, so the
            // later comparison sees only the changes made during that visit.
            mHostName = PowerCore.apiClient().getHostName();
            mServiceNetworkId = PowerCore.apiClient().getServiceNetworkId();
            startActivityForResult(new Intent(this, LoginSettingsActivity.class), LOGIN_SETTINGS_REQUEST_CODE);
        });
    }

    private void signIn() {
        // The email is trimmed, but the password is taken exactly as typed, so leading and
        // trailing spaces in it count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        // Validation stops at the first empty field and marks only that field, without calling the
        // API.
        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.login_field_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.login_field_required));
            return;
        }
        mError.setVisibility(View.GONE);
        // Disabling the button keeps a second tap from starting a parallel sign-in while one is
        // still running.
        mSignIn.setEnabled(false);
        mSignInCall = PowerCore.apiClient().signIn(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customerId -> {
                    // The account and the customer id are saved before the result is set, so
                    // whatever resumes next finds the signed-in customer already stored.
                    AccountManagerHelper.setSelectedAccount(this, email);
                    AppState.setCustomerId(customerId);
                    setResult(RESULT_OK);
                    // When this activity is the task root, nothing below it can receive the
                    // result, so the launch screen is started here instead.
                    if (isTaskRoot()) {
                        startActivity(new Intent(this, LaunchActivity.class));
                    }
                    finish();
                }, error -> {
                    // Only an ApiException that carries an HTTP 401 response counts as refused.
                    // Network errors and any other status show the generic failure message.
                    boolean refused = error instanceof ApiException && ((ApiException) error).getResponse() != null
                            && ((ApiException) error).getResponse().code() == 401;
                    mError.setText(refused ? R.string.login_refused : R.string.login_failed);
                    mError.setVisibility(View.VISIBLE);
                    mSignIn.setEnabled(true);
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from settings counts, including back. Only a changed host name or
        // network id makes the activity leave with the switch result.
        if (requestCode == LOGIN_SETTINGS_REQUEST_CODE
                && (!PowerCore.apiClient().getHostName().equals(mHostName)
                || PowerCore.apiClient().getServiceNetworkId() != mServiceNetworkId)) {
            setResult(LaunchActivity.RESULT_API_ENVIRONMENT_SWITCH);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSignInCall != null) {
            // Disposing ends the subscription, so its callbacks do not run against a destroyed
            // activity.
            mSignInCall.dispose();
        }
    }
}

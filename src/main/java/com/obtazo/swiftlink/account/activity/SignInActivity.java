/*
 * Collects email and password, sends them as JSON to the login API on a new thread and reports
 * back on the main thread; only a successful sign-in finishes the screen.
 */
package com.obtazo.swiftlink.account.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obtazo.swiftlink.APShareException;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.util.JsonConvert;
import com.obtazo.swiftlink.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sign-in screen with email and password. Off the main thread it signs in, keeps the account and
 * fetches the paired computer, then returns RESULT_OK; a refusal is shown and nothing is kept. Back
 * returns RESULT_EXIT, which asks the main screen to close the app.
 */
public class SignInActivity extends Activity implements View.OnClickListener {
    private static final Logger Log4j = Logger.getLogger(SignInActivity.class);
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a back press
     * from a sign-in.
     */
    public static final int RESULT_EXIT = 2;

    private EditText mEdtEmail;
    private EditText mEdtPassword;
    private View mBtnSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mEdtEmail = (EditText) findViewById(R.id.edtSignInEmail);
        mEdtPassword = (EditText) findViewById(R.id.edtSignInPassword);
        mBtnSignIn = findViewById(R.id.btnSignIn);
        mBtnSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        String email = mEdtEmail.getText().toString().trim();
        String password = mEdtPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            ToastUtil.getInstance().showShortToast(R.string.sign_in_empty);
            return;
        }
        // Disabled so a second tap cannot start a second request; only the failure path enables it
        // again.
        mBtnSignIn.setEnabled(false);
        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        signIn(JsonConvert.toJson(data));
    }

    private void signIn(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetRequestResult result = APShareWebServer.login(data);
                // Success needs both a completed request and server code 0. A server that answered
                // with any other code counts as a refusal in the toast below, and an unreached one
                // as a connection error.
                final boolean signedIn = result.mNetErrorCode == NetRequestError.Ok && result.mServerResponse.mCode == 0;
                if (signedIn) {
                    // In the UI process AccountManager forwards this to the core service, or parks
                    // it when the service is not connected yet.
                    AccountManager.getInstance().setAccountInfo(JsonConvert.fromJson(result.mServerResponse.mJsonResult, AccountInfo.class));
                    try {
                        // A failed fetch only logs its error code; the user still counts as signed
                        // in.
                        PairManager.getPairedDevices();
                    } catch (APShareException e) {
                        Log4j.warn("paired devices not fetched: " + e.getCode());
                    }
                } else {
                    ToastUtil.getInstance().showShortToast(result.mNetErrorCode == NetRequestError.Ok ? R.string.sign_in_refused
                            : R.string.error_server_connection_unavailable);
                }
                // Setting the result, finishing and changing the button are done back on the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (signedIn) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            mBtnSignIn.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_EXIT);
        finish();
    }
}

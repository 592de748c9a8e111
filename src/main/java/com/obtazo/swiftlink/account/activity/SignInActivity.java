package com.obtazo.swiftlink.account.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtazo.swiftlink.R;

/**
 * Sign-in screen with email and password. It returns RESULT_OK once signed in; back returns
 * result code 2, which asks the main screen to close the app.
 */
public class SignInActivity extends Activity implements View.OnClickListener {
    private static final int RESULT_EXIT = 2;

    private EditText mEdtEmail;
    private EditText mEdtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mEdtEmail = (EditText) findViewById(R.id.edtSignInEmail);
        mEdtPassword = (EditText) findViewById(R.id.edtSignInPassword);
        findViewById(R.id.btnSignIn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        signIn(mEdtEmail.getText().toString().trim(), mEdtPassword.getText().toString());
    }

    /**
     * Placeholder: signing in with the account service comes with the account work; until then the
     * button does nothing.
     */
    private void signIn(String email, String password) {
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_EXIT);
        finish();
    }
}

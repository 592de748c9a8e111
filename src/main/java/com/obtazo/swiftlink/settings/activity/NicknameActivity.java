/*
 * Nickname editing screen. onCreate fills the field, then keeps the toolbar's right button enabled
 * only while the trimmed text is non-empty. onClick locks the button and runs the profile request
 * on a worker thread, which updates the cached account info only on success. It then switches back
 * to the UI thread to finish with the result or to re-enable the button after a toast.
 */
package com.obtazo.swiftlink.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.util.ToastUtil;

/**
 * Edits the nickname. Save, enabled only while the text is not blank, sends the trimmed nickname
 * to the web API off the main thread, keeps it in the account and returns RESULT_OK with it in the
 * extra "NICKNAME"; a failure is shown and the screen stays.
 */
public class NicknameActivity extends Activity implements View.OnClickListener {
    private EditText mEdtNickname;
    private Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        mEdtNickname = (EditText) findViewById(R.id.edtNickname);
        // The save action is the shared toolbar's right button, retitled here rather than defined
        // in this layout.
        mBtnSave = ((CustomToolbar) findViewById(R.id.tool_bar)).getRightButton();
        mBtnSave.setText(R.string.nickname_save);
        mBtnSave.setOnClickListener(this);
        // Registered before setText, so the initial setText already passes through this check.
        mEdtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mBtnSave.setEnabled(s.toString().trim().length() > 0);
            }
        });
        String nickname = AccountManager.getInstance().getNickname();
        mEdtNickname.setText(nickname);
        // Sets the starting state from the stored nickname; a null or empty one starts with the
        // button disabled.
        mBtnSave.setEnabled(!TextUtils.isEmpty(nickname));
    }

    @Override
    public void onClick(View v) {
        // Trimmed and captured on the UI thread before the worker starts, so later edits don't
        // change what is sent.
        final String nickname = mEdtNickname.getText().toString().trim();
        // Stays disabled for the whole request so that a second tap can't send another one.
        mBtnSave.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // changeProfile returns its result directly, so it runs on this worker thread
                // rather than the main thread.
                NetRequestResult result = AccountManager.changeProfile(nickname, null);
                // Counts as saved only when both the transport and the server code report success.
                final boolean saved = result.mNetErrorCode == NetRequestError.Ok && result.mServerResponse.mCode == 0;
                AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                // The cached account is updated only after a successful save, and only if account
                // info exists.
                if (saved && accountInfo != null) {
                    accountInfo.setNickname(nickname);
                    AccountManager.getInstance().setAccountInfo(accountInfo);
                }
                // View changes and finish must run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            setResult(RESULT_OK, new Intent().putExtra(ProfileActivity.NICKNAME, nickname));
                            finish();
                        } else {
                            ToastUtil.getInstance().showShortToast(R.string.update_failed);
                            mBtnSave.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }
}

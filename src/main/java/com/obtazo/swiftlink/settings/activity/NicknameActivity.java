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
import com.obtazo.swiftlink.ui.CustomToolbar;

/**
 * Edits the nickname. Save returns RESULT_OK with the trimmed nickname in the extra "NICKNAME";
 * it is enabled only while the text is not blank.
 */
public class NicknameActivity extends Activity implements View.OnClickListener {
    private EditText mEdtNickname;
    private Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        mEdtNickname = (EditText) findViewById(R.id.edtNickname);
        mBtnSave = ((CustomToolbar) findViewById(R.id.tool_bar)).getRightButton();
        mBtnSave.setText(R.string.nickname_save);
        mBtnSave.setOnClickListener(this);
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
        mBtnSave.setEnabled(!TextUtils.isEmpty(nickname));
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra(ProfileActivity.NICKNAME, mEdtNickname.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}

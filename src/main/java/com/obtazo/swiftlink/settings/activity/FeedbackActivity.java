/*
 * Collects a feedback report made of text of up to 500 characters, one of three categories, an
 * optional email, up to three attached images and optional app logs. Image choices come back from
 * the file picker in onActivityResult, which keeps mImageFileList and the thumbnail row in step,
 * with the add button always the last child. Submitting runs on a worker thread that uploads each
 * image, then a zip of the log files, and only when all uploads succeed posts the JSON report
 * through APShareWebServer.sendFeedback. The result returns to the UI thread, where a success
 * clears the form and a failure keeps it for a retry.
 */
package com.obtazo.swiftlink.settings.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.entity.ClientType;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.log.LoggerManager;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.ui.BaseImageView;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.ui.filepicker.FilePickerActivity;
import com.obtazo.swiftlink.util.AppUtil;
import com.obtazo.swiftlink.util.FileUtil;
import com.obtazo.swiftlink.util.SpaceFormatUtil;
import com.obtazo.swiftlink.util.ToastUtil;
import com.obtazo.swiftlink.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity
{
    private EditText mDetail;
    private LinearLayout mImageAttaches;
    private View mAdd;
    private TextView mDetailCount;
    private RadioButton mBug;
    private RadioButton mSuggestions;
    private RadioButton mOther;
    private EditText mEmail;
    private CheckBox mLog;
    private Button mSubmit;

    /**
     * Caps attachments: the picker is asked for only the remaining slots, and the add button hides
     * once the list holds this many.
     */
    private final int MAX_IMAGE_ATTACH_NUMBER = 3;
    private final int MAX_DETAIL_COUNT = 500;

    /**
     * Absolute paths of the attached images, kept free of duplicates and in the same order as
     * their thumbnails.
     */
    private ArrayList<String> mImageFileList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mDetail = (EditText) findViewById(R.id.et_feedback);
        mImageAttaches = (LinearLayout) findViewById(R.id.ll_img_attaches);
        mAdd = findViewById(R.id.iv_add);
        mDetailCount = (TextView) findViewById(R.id.tv_text_count);
        mBug = (RadioButton) findViewById(R.id.rb_bug);
        mBug.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSuggestions = (RadioButton) findViewById(R.id.rb_suggestions);
        mSuggestions.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mOther = (RadioButton) findViewById(R.id.rb_other);
        mOther.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mEmail = (EditText) findViewById(R.id.et_email);
        mLog = (CheckBox) findViewById(R.id.cb_upload);
        // The submit control is the toolbar's right button rather than a view in this layout.
        mSubmit = ((CustomToolbar) findViewById(R.id.tool_bar)).getRightButton();

        mDetail.addTextChangedListener(mTextWatcher);
        // The length filter stops typing at 500 characters, so the counter built by mTextWatcher
        // never shows more than 500/500.
        mDetail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DETAIL_COUNT)});
        mAdd.setOnClickListener(mOnClickListener);
        mEmail.setText(AccountManager.getInstance().getEmail());
        File[] logFiles = LoggerManager.GetLogFiles(this);
        // Sums the sizes of the log files and halves the total for the label, so files of 400 KB
        // and 200 KB show 300 KB; with no files the label shows 0.
        long totalLength = 0;
        if (logFiles != null && logFiles.length > 0)
        {
            for (File file : logFiles)
            {
                totalLength += file.length();
            }
            totalLength /= 2;
        }

        mLog.setText(getString(R.string.upload_log_file_size, SpaceFormatUtil.toString(totalLength)));

        mLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only unchecking sends an event, and that includes the reset after a successful
                // send when the box was checked.
                if (!isChecked)
                {
                    UMengManager.sendEvent("Cancel_Upload_Feedback_Log");
                    GAManager.getInstance().sendHitEvent("Setting", "Cancel_Upload_Feedback_Log", null);
                }
            }
        });

        mSubmit.setOnClickListener(mOnClickListener);
        // Submit starts disabled and is enabled by mTextWatcher once the detail text is non-empty.
        mSubmit.setEnabled(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UMengManager.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        UMengManager.onPause(this);
    }

    /**
     * Makes the three category buttons exclusive by hand: checking one unchecks the other two. The
     * resulting callbacks arrive with isChecked false and do nothing, so there is no recursion.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                int id = buttonView.getId();
                if (id != mBug.getId())
                {
                    mBug.setChecked(false);
                }

                if (id != mSuggestions.getId())
                {
                    mSuggestions.setChecked(false);
                }

                if (id != mOther.getId())
                {
                    mOther.setChecked(false);
                }
            }
        }
    };


    /**
     * Only afterTextChanged acts: it refreshes the count label and enables submit for any
     * non-empty text, so a report with empty content cannot be sent.
     */
    TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            int length = s.length();
            mDetailCount.setText(length + "/" + MAX_DETAIL_COUNT);
            mSubmit.setEnabled(length > 0);
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();

            switch (id)
            {
            // Submit path. The analytics labels are worked out from the checked category and log
            // box before any network work starts.
            case R.id.btn_right:
                final String typeString;
                if (mBug.isChecked())
                {
                    typeString = "Bug Report";
                }
                else if (mSuggestions.isChecked())
                {
                    typeString = "Suggestions";
                }
                else
                {
                    // With no category checked the report counts as Other, which matches the
                    // numeric type 3 chosen on the worker thread.
                    typeString = "Other";
                }
                final String logString;
                if (mLog.isChecked())
                {
                    logString = "Have Log";
                }
                else
                {
                    logString = "No Log";
                }

                UMengManager.sendFeedbackEventData(typeString, logString);
                GAManager.getInstance().sendFeedbackEventData(typeString, logString);

                // A non-cancelable dialog and the disabled submit button keep a second report from
                // starting while this one runs. Both are undone in the runOnUiThread block below.
                final ProgressDialog dialog = new ProgressDialog(FeedbackActivity.this);
                dialog.setMessage(getString(R.string.sending));
                dialog.setCancelable(false);
                dialog.show();

                mSubmit.setEnabled(false);
                // Uploads and the request block, so they run on this thread, and the outcome is
                // passed back to the UI thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stays false unless the final request succeeds, so any exception thrown
                        // along the way is reported as a failure.
                        boolean succeeded = false;

                        JSONObject content = new JSONObject();
                        try
                        {
                            content.put("content", mDetail.getText().toString());
                            // Category codes in the JSON body are 1 for bug, 2 for suggestions and
                            // 3 for other.
                            int type;
                            if (mBug.isChecked())
                            {
                                type = 1;
                            }
                            else if (mSuggestions.isChecked())
                            {
                                type = 2;
                            }
                            else
                            {
                                type = 3;
                            }
                            content.put("type", type);
                            content.put("system", ClientType.Android.getValue());
                            content.put("version", AppUtil.getVersionName(FeedbackActivity.this));
                            // The email key is left out of the body entirely when the field is
                            // empty.
                            if (mEmail.length() > 0)
                            {
                                content.put("email", mEmail.getText().toString());
                            }

                            // Set to false by the first failed upload. With three images where the
                            // second fails, the third is never attempted and no report is posted.
                            boolean tempSucceeded = true;
                            if (!mImageFileList.isEmpty())
                            {
                                JSONArray images = new JSONArray();
                                for (String imageFile : mImageFileList)
                                {
                                    File file = new File(imageFile);
                                    FileTransferUtil.FileTransferResult result = FileTransferUtil.uploadFeedback(file, file.getName());
                                    if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok)
                                    {
                                        images.put(result.mResult);
                                    }
                                    else
                                    {
                                        tempSucceeded = false;
                                        break;
                                    }
                                }

                                // The images key is added only when every image uploaded, holding
                                // one upload result per image in list order.
                                if (tempSucceeded)
                                {
                                    content.put("images", images);
                                }
                            }

                            // Logs are considered only if the image uploads succeeded. When the
                            // box is checked but there are no log files, nothing is attached and
                            // the report still goes out.
                            if (tempSucceeded && mLog.isChecked())
                            {
                                File[] files = LoggerManager.GetLogFiles(FeedbackActivity.this);
                                if (files != null && files.length > 0)
                                {
                                    File zipFile = File.createTempFile("feedback", ".zip");
                                    ZipUtil.zipFiles(files, zipFile);
                                    FileTransferUtil.FileTransferResult result = FileTransferUtil
                                            .uploadFeedback(zipFile, zipFile.getName());
                                    // The temporary zip is deleted as soon as uploadFeedback
                                    // returns, whatever its result.
                                    zipFile.delete();

                                    if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok)
                                    {
                                        JSONArray logFile = new JSONArray();
                                        logFile.put(result.mResult);
                                        content.put("log_file", logFile);
                                    }
                                    else
                                    {
                                        tempSucceeded = false;
                                    }
                                }
                            }

                            // The report is posted only when every upload succeeded; otherwise
                            // succeeded becomes tempSucceeded, which is false on that branch.
                            if (tempSucceeded)
                            {
                                NetRequestResult result = APShareWebServer
                                        .sendFeedback(content.toString());

                                // Success needs both a transport-level Ok and a server response
                                // code of 0.
                                if (result.mNetErrorCode == NetRequestError.Ok
                                        && result.mServerResponse.mCode == 0)
                                {
                                    succeeded = true;
                                }
                            }
                            else
                            {
                                succeeded = tempSucceeded;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Copied to a final local so the UI-thread Runnable can capture it.
                        final boolean finalSucceeded = succeeded;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.dismiss();
                                // Submit is re-enabled in both cases; after a success, the
                                // setText("") below runs the text watcher again and disables it
                                // because the text is now empty.
                                mSubmit.setEnabled(true);
                                if (finalSucceeded)
                                {
                                    ToastUtil.getInstance().showShortToast(R.string.send_feedback_successfully);
                                    mDetail.setText("");
                                    mImageFileList.clear();
                                    // removeAllViews also removes the add button, so it is put
                                    // back as the only child and later thumbnails are inserted
                                    // before it.
                                    mImageAttaches.removeAllViews();
                                    mImageAttaches.addView(mAdd);
                                    mAdd.setVisibility(View.VISIBLE);
                                    mBug.setChecked(true);
                                    mLog.setChecked(false);
                                }
                                else
                                {
                                    ToastUtil.getInstance().showShortToast(R.string.send_feedback_failed);
                                }
                            }
                        });
                    }
                }).start();

                break;
            case R.id.iv_add:
                // Requests only the free slots, so with one image attached the picker allows two
                // more.
                FilePickerActivity.openImagePickerActivity(FeedbackActivity.this,
                        MAX_IMAGE_ATTACH_NUMBER - mImageFileList.size(), null, 0);
                UMengManager.sendEvent("Add_Feedback_Image");
                GAManager.getInstance().sendHitEvent("Setting", "Add_Feedback_Image", null);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code with RESULT_OK is accepted; the chosen files come as a serialized list
        // under "selected_files".
        if (resultCode == RESULT_OK)
        {
            ArrayList<File> select = (ArrayList<File>) data
                    .getSerializableExtra("selected_files");
            for (final File file : select)
            {
                final String path = file.getAbsolutePath();
                // Paths already attached are skipped, so choosing the same image again adds no
                // second thumbnail.
                if (!mImageFileList.contains(path))
                {
                    final View view = LayoutInflater.from(this).inflate(R.layout.item_feedback_img, mImageAttaches,
                            false);
                    BaseImageView imageView = (BaseImageView) view.findViewById(R.id.iv_content);
                    imageView.setImage(path);
                    imageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Tapping a thumbnail opens the image in another app with the image
                            // MIME type.
                            FileUtil.openFile(FeedbackActivity.this, "image/*", path);
                        }
                    });
                    ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
                    ivDelete.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Removes both the thumbnail and its path, and shows the add button
                            // again because a slot is now free.
                            mImageAttaches.removeView(view);
                            mImageFileList.remove(path);
                            mAdd.setVisibility(View.VISIBLE);
                        }
                    });

                    // Inserting at childCount - 1 places each thumbnail just before the add
                    // button, keeping the button last.
                    mImageAttaches.addView(view, mImageAttaches.getChildCount() - 1);
                    mImageFileList.add(path);

                    // The add button is hidden once the list reaches the limit. It reappears when
                    // an image is deleted or a sent report clears the list.
                    if (mImageFileList.size() == MAX_IMAGE_ATTACH_NUMBER)
                    {
                        mAdd.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}

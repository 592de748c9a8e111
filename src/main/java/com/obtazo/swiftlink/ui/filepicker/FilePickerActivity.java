/*
 * Folder browser that lets the user pick up to a given number of images or files and returns them
 * to the caller. The two static openers put the limit, the button text and the file mode into the
 * intent; onCreate reads them, turns the toolbar's right button into the confirm button and opens
 * external storage. openFolder refills mFiles, which the adapter draws from, and onItemClick
 * either descends or toggles a file in mSelected. The adapter checks rows by membership in
 * mSelected, so selections are kept while moving between folders.
 */
package com.obtazo.swiftlink.ui.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ui.CustomToolbar;
import com.obtazo.swiftlink.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and images (in file mode, all files) of a folder, starting at external
 * storage. Tapping a folder opens it, tapping a file selects it (at most the given count). The
 * right button returns RESULT_OK with the Serializable extra "selected_files" (ArrayList of File);
 * back goes up a folder, then cancels.
 */
public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra keys shared by the openers, onCreate and the result; KEY_SELECTED_FILES is the
     * extra the caller reads back.
     */
    private static final String KEY_MAX_COUNT = "max_count";
    private static final String KEY_BUTTON_TEXT = "button_text";
    private static final String KEY_SELECTED_FILES = "selected_files";
    private static final String KEY_ALL_FILES = "all_files";

    /**
     * Selected files across all folders visited; it is an ArrayList so it can go into the result
     * as a Serializable extra.
     */
    private final ArrayList<File> mSelected = new ArrayList<>();
    /**
     * Rows of the folder shown now, in display order; list positions index straight into it.
     */
    private final List<File> mFiles = new ArrayList<>();
    private File mRoot;
    private File mFolder;
    private int mMaxCount;
    private boolean mAllFiles;
    private CustomToolbar mToolbar;
    private Button mDone;
    private BaseAdapter mAdapter;

    /**
     * Opens the picker for at most maxCount images; buttonText names the confirm button (null
     * keeps the default).
     */
    public static void openImagePickerActivity(Activity activity, int maxCount, String buttonText, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(KEY_MAX_COUNT, maxCount);
        intent.putExtra(KEY_BUTTON_TEXT, buttonText);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the picker for at most maxCount files of any type.
     */
    public static void openFilePickerActivity(Activity activity, int maxCount, int requestCode) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(KEY_MAX_COUNT, maxCount);
        intent.putExtra(KEY_ALL_FILES, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        // A missing count means one file; a count of zero or less leaves every file unselectable,
        // since onItemClick only adds while the size is below it.
        mMaxCount = getIntent().getIntExtra(KEY_MAX_COUNT, 1);
        mAllFiles = getIntent().getBooleanExtra(KEY_ALL_FILES, false);
        mToolbar = (CustomToolbar) findViewById(R.id.tool_bar);
        // getRightButton also makes the button visible; it stays disabled until a file is
        // selected.
        mDone = mToolbar.getRightButton();
        String text = getIntent().getStringExtra(KEY_BUTTON_TEXT);
        mDone.setText(TextUtils.isEmpty(text) ? getString(R.string.done) : text);
        mDone.setOnClickListener(this);
        mDone.setEnabled(false);

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mFiles.size();
            }

            @Override
            public File getItem(int position) {
                return mFiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are because every row comes from the same
                // layout.
                CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
                File file = getItem(position);
                // A trailing slash marks folders, which onItemClick opens and never selects.
                view.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                view.setChecked(mSelected.contains(file));
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.lstFiles);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        mRoot = Environment.getExternalStorageDirectory();
        openFolder(mRoot);
    }

    /**
     * Shows the folders, then the images (or all files), of a folder, each group sorted by name.
     */
    private void openFolder(File folder) {
        mFolder = folder;
        mToolbar.setTitle(folder.getName());
        mFiles.clear();
        // listFiles returns null for a folder that cannot be read, which then shows empty.
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorting by path once lets both passes keep name order: folders first, then files.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    mFiles.add(file);
                }
            }
            for (File file : files) {
                if (file.isFile() && (mAllFiles || FileUtil.getMimeType(file.getName()).startsWith("image/"))) {
                    mFiles.add(file);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            openFolder(file);
            return;
        }
        // Tapping a selected file deselects it; at the limit, taps on unselected files do nothing.
        // With a limit of 2 and two files chosen, a third tap is ignored until one is removed.
        if (mSelected.contains(file)) {
            mSelected.remove(file);
        } else if (mSelected.size() < mMaxCount) {
            mSelected.add(file);
        }
        // The confirm button is enabled only while at least one file is chosen.
        mDone.setEnabled(!mSelected.isEmpty());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra(KEY_SELECTED_FILES, mSelected);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back, including the toolbar's back button, climbs one folder until the root is reached
        // or there is no parent. After that it leaves through the default handling, which cancels.
        if (mFolder != null && !mFolder.equals(mRoot) && mFolder.getParentFile() != null) {
            openFolder(mFolder.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Receives shares from other apps, turns their stream Uris into local file paths, and hands off to
 * MainActivity. Streams are resolved for every type other than text/plain, and for text/plain only
 * when EXTRA_STREAM is present, so plain text passes through untouched. Each Uri is resolved with
 * FileUtil.getPathFromUri, and any path inside the app's own data directory is dropped. The
 * remaining paths are stored back into the incoming intent, which toMainActivity nests as an extra
 * before this screen finishes.
 */
package com.obtazo.swiftlink.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareActivity extends Activity {

	public static final String SHARE_CONTENT_FILES = "Share_Content_Files";
	public static final String SHARE_CONTENT_INTENT = "Share_Content_Intent";

	private ArrayList<Uri> mShareStreamUri;
	private ArrayList<String> mShareFiles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String type = intent.getType();

		if (type != null && type.equals("text/plain")) {
			Bundle b = intent.getExtras();
			// A text/plain share that also carries a stream is handled as files.
			if (b.get(Intent.EXTRA_STREAM) != null) {
				shareFile();
			}
		}
		else{
			shareFile();
		}

		toMainActivity();
	}

	private void shareFile() {
		Intent intent = getIntent();
		// ACTION_SEND_MULTIPLE supplies a list. Any other action wraps the single stream in a
		// one-element list, which may hold null.
		if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			mShareStreamUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} else {
			mShareStreamUri = new ArrayList<>();
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			mShareStreamUri.add(uri);
		}

		if (mShareStreamUri != null && mShareStreamUri.size() > 0) {
			String mimeType = intent.getType();
			for (Uri file : mShareStreamUri) {
				String path = FileUtil.getPathFromUri(this, file, mimeType);
				if (isInsideAppDataDir(path)) {
					continue;
				}
				mShareFiles.add(path);
			}
		}

		// Written into the incoming intent, which toMainActivity forwards; ShareDialog reads the
		// list back under this key. Always written, so a list the sender put there is replaced.
		intent.putExtra(SHARE_CONTENT_FILES, mShareFiles);
	}

	/**
	 * Compares canonical paths, so ".." segments or links cannot place a path inside the data
	 * directory unnoticed. The separator suffix stops a sibling such as dataDir + "2" from
	 * matching. An unresolvable path counts as inside and is dropped, while a null or empty path
	 * counts as outside and is kept.
	 */
	private boolean isInsideAppDataDir(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengManager.onResume(this);
	}
	
	@Override  
	public void onPause() {
		super.onPause();  
		UMengManager.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void toMainActivity() {
		Intent intent = new Intent(this,MainActivity.class);
		// MainActivity gets a flag marking this as a share, plus the whole original intent under
		// SHARE_CONTENT_INTENT.
		intent.putExtra("Share_Content",true);
		intent.putExtra(SHARE_CONTENT_INTENT, getIntent());
		startActivity(intent);
		finish();
	}
}

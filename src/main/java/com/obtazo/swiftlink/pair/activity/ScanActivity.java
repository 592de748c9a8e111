package com.obtazo.swiftlink.pair.activity;

import android.app.Activity;
import android.os.Bundle;

import com.obtazo.swiftlink.R;

/**
 * Scans the computer's pairing QR code and returns RESULT_OK with the String extra "result"
 * holding its JSON ({"unique_id", "timestamp"}). Placeholder: it shows the instructions only and
 * returns no result until the scanner comes with the pairing work.
 */
public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
    }
}

package com.obtazo.swiftlink.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obtazo.swiftlink.R;

/**
 * Full-screen dialog that explains the network status icons; its close button dismisses it.
 */
public class NetworkGuideMaskDialog extends Dialog {

    public NetworkGuideMaskDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_network_mask_guide);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

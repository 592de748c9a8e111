package com.obtazo.swiftlink.ui.toolpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Tool panel that takes the keyboard's place below the input box. KeyboardUtil sizes it to the
 * keyboard's height and KPSwitchConflictUtil switches between it and the keyboard.
 */
public class KPSwitchPanelLinearLayout extends LinearLayout {

    public KPSwitchPanelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

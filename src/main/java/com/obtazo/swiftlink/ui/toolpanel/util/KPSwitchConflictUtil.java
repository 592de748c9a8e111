package com.obtazo.swiftlink.ui.toolpanel.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obtazo.swiftlink.ui.toolpanel.widget.KPSwitchPanelLinearLayout;

/**
 * Switches between the tool panel and the soft keyboard, so only one of them shows.
 */
public class KPSwitchConflictUtil {

    public interface SwitchClickListener {
        /**
         * Called after a click on the switch view; true when the panel is now shown.
         */
        void onClickSwitch(boolean switchToPanel);
    }

    /**
     * A click on switchView toggles panel and keyboard; touching focusView brings the keyboard
     * and hides the panel.
     */
    public static void attach(final KPSwitchPanelLinearLayout panel, View switchView, final View focusView,
                              final SwitchClickListener listener) {
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean toPanel = panel.getVisibility() != View.VISIBLE;
                if (toPanel) {
                    hideKeyboard(focusView);
                    panel.setVisibility(View.VISIBLE);
                } else {
                    panel.setVisibility(View.GONE);
                    focusView.requestFocus();
                    ((InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(focusView, 0);
                }
                if (listener != null) {
                    listener.onClickSwitch(toPanel);
                }
            }
        });
        focusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    panel.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    public static void hidePanelAndKeyboard(KPSwitchPanelLinearLayout panel) {
        panel.setVisibility(View.GONE);
        hideKeyboard(panel);
    }

    private static void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

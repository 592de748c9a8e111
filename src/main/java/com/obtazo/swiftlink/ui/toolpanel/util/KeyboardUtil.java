package com.obtazo.swiftlink.ui.toolpanel.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.obtazo.swiftlink.ui.toolpanel.widget.KPSwitchPanelLinearLayout;

/**
 * Watches the soft keyboard of an activity: while it shows, the panel takes its height and is
 * hidden, so panel and keyboard never show together.
 */
public class KeyboardUtil {

    public interface OnKeyboardShowingListener {
        void onKeyboardShowing(boolean isShowing);
    }

    /**
     * The keyboard counts as showing when it covers more than a quarter of the window. The
     * listener may be null.
     */
    public static void attach(Activity activity, final KPSwitchPanelLinearLayout panel,
                              final OnKeyboardShowingListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mShowing;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                int windowHeight = content.getRootView().getHeight();
                int keyboardHeight = windowHeight - visible.bottom;
                boolean showing = keyboardHeight > windowHeight / 4;
                if (showing) {
                    ViewGroup.LayoutParams params = panel.getLayoutParams();
                    if (params != null && params.height != keyboardHeight) {
                        params.height = keyboardHeight;
                        panel.setLayoutParams(params);
                    }
                    if (panel.getVisibility() == View.VISIBLE) {
                        panel.setVisibility(View.GONE);
                    }
                }
                if (showing != mShowing) {
                    mShowing = showing;
                    if (listener != null) {
                        listener.onKeyboardShowing(showing);
                    }
                }
            }
        });
    }
}

/*
 * Settings row that inflates a title, a text value and an image value into a horizontal clickable
 * row. The title is read once from android:text in the constructor. setHint fills the text value.
 * The two setImageHint overloads decode a bitmap from a path, a URL or bytes and hand it to
 * showImage, the only place the image view becomes visible.
 */
package com.obtazo.swiftlink.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.R;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Clickable settings row: a title (android:text) on the left and the current value on the
 * right, as text (setHint) or as an image (setImageHint).
 */
public class ToggleItem extends LinearLayout {
    private static final Logger Log4j = Logger.getLogger(ToggleItem.class);

    private TextView mHint;
    private ImageView mImage;

    public ToggleItem(Context context) {
        this(context, null);
    }

    public ToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.layout_toggle_item, this, true);
        mHint = (TextView) findViewById(R.id.toggle_hint);
        mImage = (ImageView) findViewById(R.id.toggle_image);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.toggle_title)).setText(a.getText(0));
        a.recycle();
    }

    public void setHint(String hint) {
        mHint.setText(hint);
    }

    /**
     * Shows an image from a local path or an http(s) URL; the URL is read off the main thread.
     */
    public void setImageHint(final String image) {
        if (TextUtils.isEmpty(image)) {
            return;
        }
        // Any string not starting with "http" is decoded as a file path on the calling thread; a
        // path that cannot be decoded leaves the image unchanged.
        if (!image.startsWith("http")) {
            showImage(BitmapFactory.decodeFile(image));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(image).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // post runs showImage on the UI thread, since the views must not be touched
                    // from the download thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showImage(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed download or read is only logged, and the row keeps whatever image
                    // it showed.
                    Log4j.warn("load image failed: " + image, e);
                }
            }
        }).start();
    }

    public void setImageHint(byte[] image) {
        if (image != null) {
            showImage(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
    }

    private void showImage(Bitmap bitmap) {
        // A null bitmap, from a source that could not be decoded, leaves the image as it was.
        if (bitmap != null) {
            mImage.setImageBitmap(bitmap);
            mImage.setVisibility(VISIBLE);
        }
    }
}

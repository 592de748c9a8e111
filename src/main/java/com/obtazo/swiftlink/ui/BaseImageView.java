package com.obtazo.swiftlink.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows an image file, decoded at a reduced size.
 */
public class BaseImageView extends ImageView {
    private static final int MAX_SIZE = 512;

    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image at an absolute path. The power-of-two sample size keeps the longer side
     * near MAX_SIZE pixels.
     */
    public void setImage(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        setImageBitmap(BitmapFactory.decodeFile(path, opts));
    }
}

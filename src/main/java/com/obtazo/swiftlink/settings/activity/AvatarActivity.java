/*
 * Shows one image full screen, read from the file path passed in the "CAMERA_PHOTO" intent extra.
 * initView looks up the toolbar and image view, initViewListener routes the toolbar back arrow to
 * onBackPressed, and initData decodes the file with decodeFile and sets the result on the image
 * view.
 */
package com.obtazo.swiftlink.settings.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.CustomToolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AvatarActivity extends ActivityBase implements View.OnClickListener
{
	private CustomToolbar mToolbar;
	private ImageView mImgFullImage;

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		super.initView(savedInstanceState);

		mToolbar = (CustomToolbar) findViewById(R.id.tool_bar);
		mImgFullImage = (ImageView) findViewById(R.id.imgFullImage);
	}

	@Override
	protected void initViewListener()
	{
		super.initViewListener();

		mToolbar.setOnBackClickListener(new CustomToolbar.OnBackClickListener()
		{

			@Override
			public void onBackClick()
			{
				onBackPressed();
			}
		});
	}

	@Override
	protected void initData()
	{
		super.initData();

		String path = getIntent().getStringExtra("CAMERA_PHOTO");
		try
		{
			// An IOException from a missing or unreadable file is only printed, leaving the image
			// view empty.
			mImgFullImage.setImageBitmap(decodeFile(path));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Decodes in two passes: the first reads only the image dimensions, and the second decodes the
	 * pixels at a sample size chosen from them.
	 */
	public Bitmap decodeFile(String path) throws IOException
	{
		final int IMAGE_MAX_SIZE = 600;

		File file = new File(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// In bounds-only mode decodeStream allocates no pixels; it fills just outWidth and
		// outHeight.
		opts.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file);
		BitmapFactory.decodeStream(fis, null, opts);
		fis.close();

		// Power-of-two sample size that brings the longer side close to IMAGE_MAX_SIZE
		int scale = 1;
		if (opts.outHeight > IMAGE_MAX_SIZE || opts.outWidth > IMAGE_MAX_SIZE)
		{
			// The ratio of logs equals log2(longer side / 600), rounded to the nearest power. A
			// 2400 px side gives 2 and scale 4 (600 px), a 1000 px side gives about 0.74 and scale
			// 2 (500 px), and a 700 px side rounds to 0 and keeps scale 1.
			scale = (int) Math
					.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE
							/ (double) Math.max(opts.outHeight, opts.outWidth))
							/ Math.log(0.5)));
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// The first stream has already been read and closed, so the file is opened again for the
		// full decode.
		fis = new FileInputStream(file);
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
		fis.close();

		return bitmap;
	}
	@Override
	protected void process()
	{
		super.process();
	}

	@Override
	protected int getContentView()
	{
		return R.layout.activity_avatar;
	}

	@Override
	public void onClick(View v)
	{

	}
}

package com.pritafen.android.icomiks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image view that can also show a bitmap from local storage. NetworkImageView loads
 * from its URL on every layout, which would put back the default image, so that load is skipped
 * while a local bitmap is shown, until a URL is given.
 */
public class CustomNetworkImageView extends NetworkImageView {

	private Bitmap mLocalBitmap = null;

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		mLocalBitmap = bitmap;
		// Drops the URL a recycled view may still hold, and any load of it still running
		super.setImageUrl(null, null);
		if (mLocalBitmap != null) {
			setImageBitmap(mLocalBitmap);
		}
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mLocalBitmap = null;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// NetworkImageView's layout does nothing but load from the URL
		if (mLocalBitmap == null) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}

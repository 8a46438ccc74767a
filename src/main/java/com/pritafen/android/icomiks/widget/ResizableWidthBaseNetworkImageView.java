package com.pritafen.android.icomiks.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image view that takes the whole width it is given and the height that keeps its
 * image's proportions, as banners and covers need.
 */
public class ResizableWidthBaseNetworkImageView extends NetworkImageView {

	public ResizableWidthBaseNetworkImageView(Context context) {
		super(context);
	}

	public ResizableWidthBaseNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();

		// Without an image of known size, measure as a plain image view
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}

package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.R;

import java.util.ArrayList;

/**
 * Pager adapter of a book's preview images: one full screen network image per link, loaded
 * through the app's image loader. The link list is the caller's, so links it adds show after
 * notifyDataSetChanged.
 */
public class BookPreviewImageAdapter extends PagerAdapter {

	private Context mContext;

	private ArrayList<String> mImageLinks;

	public BookPreviewImageAdapter(Context context, ArrayList<String> imageLinks) {
		mContext = context;
		mImageLinks = imageLinks;
	}

	@Override
	public int getCount() {
		return mImageLinks.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.layout_fullscreen_networkimage, container, false);

		NetworkImageView imageView = (NetworkImageView) itemView.findViewById(R.id.fullscreen_imageview);
		imageView.setImageUrl(mImageLinks.get(position), AppController.getInstance().getImageLoader());

		((ViewPager) container).addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}

package com.pritafen.android.icomiks;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.pritafen.android.icomiks.network.DownloadHelper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;

/**
 * The application object: one Volley request queue and image loader for the whole app, the list
 * of running book downloads, and the cookie store that keeps the login session for later requests.
 */
public class AppController extends Application {

	private static AppController mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	private ArrayList<DownloadHelper> mDownloaderList = new ArrayList<DownloadHelper>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		// Volley's HttpURLConnection stack keeps and sends the session cookies through this
		CookieHandler.setDefault(new CookieManager());
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// An eighth of the memory available, counted in kilobytes
			final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};

			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public void addToDownloaderList(DownloadHelper helper) {
		mDownloaderList.add(helper);
	}

	public void removeFromDownloaderList(DownloadHelper helper) {
		mDownloaderList.remove(helper);
	}

	// Null when no running download has this ID
	public DownloadHelper getDownloadHelperByDownloadID(long downloadID) {
		for (int i = 0; i < mDownloaderList.size(); ++i) {
			if (mDownloaderList.get(i).GetDownloadID() == downloadID) {
				return mDownloaderList.get(i);
			}
		}
		return null;
	}
}

package com.pritafen.android.icomiks;

/**
 * Values shared between screens. FetchType goes into intent extras and fragment arguments as a
 * Serializable and tells a list screen what to load.
 */
public class Constants {

	public enum FetchType {
		FETCH_NONE,
		SINGLE_BOOK,
		SERIES_BOOKS,
		FEATURED_BOOKS,
		FEATURED_NEW_BOOKS,
		FEATURED_FREE_BOOKS,
		PUBLISHER_TITLES,
		LOCAL_SERIES,
		LOCAL_BOOKS
	}

	// What the purchase/read button of a book offers
	public enum PurchaseButtonState {
		LOADING_INFO,
		DOWNLOAD,
		DOWNLOADING,
		READ,
		PURCHASE
	}
}

package com.pritafen.android.icomiks.commerce.alipay;

import android.app.Activity;

import com.pritafen.android.icomiks.commerce.CommerceManager;
import com.pritafen.android.icomiks.network.NetworkRequests;

import alipay.AlipaySdk;

/**
 * Pays for one product through the payment SDK: the order is built from the product info and the
 * server's payment notify URL, the SDK is called off the UI thread, and the outcome is reported
 * on the UI thread.
 */
public class CommercePlatformAlipay {

	private String mProductID;
	private String mProductSubject;
	private String mProductBody;
	private String mProductPrice;

	public void SetProductInfo(String productID, String subject, String body, String price) {
		mProductID = productID;
		mProductSubject = subject;
		mProductBody = body;
		mProductPrice = price;
	}

	private String GetOrderInfo() {
		return "product_id=\"" + mProductID + "\""
				+ "&subject=\"" + mProductSubject + "\""
				+ "&body=\"" + mProductBody + "\""
				+ "&price=\"" + mProductPrice + "\""
				+ "&notify_url=\"" + NetworkRequests.GetAlipayNotifyURL() + "\"";
	}

	public void Purchase(final Activity act, final CommerceManager.CommerceNetworkCallbacks callback) {
		final String orderInfo = GetOrderInfo();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The SDK call blocks until the payment is done or given up
				final boolean paid = AlipaySdk.pay(orderInfo);

				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.BookHasBeenPurchased(paid);
					}
				});
			}
		}).start();
	}
}

/*
 * Gathers the price, product id and product text for one book and drives its purchase. Two network
 * fetches fill the shared fields: each, on success, starts the other while its counterpart field
 * is still null, and reports loaded to the callbacks once both are set. PurchaseBook fetches
 * whatever is missing, then RedeemOrBuyBook asks the account manager for a redeemable count and
 * either offers the redeem dialog or hands the book to the Alipay payment flow. The static dialog
 * helpers let a logged-in user send a promotion code.
 */
package com.pritafen.android.icomiks.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.commerce.alipay.CommercePlatformAlipay;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.menu_activity.UserAccountManager;
import com.pritafen.android.icomiks.network.NetworkCallback;
import com.pritafen.android.icomiks.network.NetworkRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class CommerceManager {
	
	/**
	 * Set once a commerce response has been handled, even one that failed to parse; PurchaseBook
	 * uses it to decide whether to fetch first.
	 */
	private boolean mCommerceInfoLoaded = false;
	
	/**
	 * Forms the JSON price keys, for example "current_price_rmb".
	 */
	private String mCurrencyName = "rmb";
	private String mCurrencySign = "¥";
	private float mOriginalPrice = 0.0f;
	private float mCurrentPrice = 0.0f;
	/**
	 * Stays null until a commerce response carries "product_id"; the detail fetch uses that to
	 * decide whether to chain into the commerce fetch.
	 */
	private String mProductID;
	
	private String mProductSubject = null;
	private String mProductBody = null;
	
	public CommerceManager()
	{	
	}
	
	public CommerceManager(BookInfoEntry bookInfo)
	{
		if(bookInfo != null) {
			mProductSubject = bookInfo.getBookCombinedTitle();
			mProductBody = bookInfo.getBookDescription();
		}
	}
	
	public CommerceManager(String booktitle, String bookDescription)
	{
		mProductSubject = booktitle;
		mProductBody = bookDescription;
	}
	
	public void FetchBookDetailInfo(final Activity act, final String book_id, final CommerceNetworkCallbacks callbacks)
	{
		NetworkRequests.FetchBookInfo(book_id, new NetworkCallback.BookInfoCallback() {
			@Override
			public void BookInfoFetched(
					BookInfoEntry inBookInfo) {
				// The entry is copied and marked as a web book before its title and description
				// are read, leaving the fetched object untouched.
				BookInfoEntry bookInfo = new BookInfoEntry(inBookInfo);
				bookInfo.SetEntryInfoType(BookInfoEntry.InfoType.WEB_BOOK);
				mProductSubject = bookInfo.getBookCombinedTitle();
				mProductBody = bookInfo.getBookDescription();
				if(mProductID == null)
					FetchBookCommerceInfo(act, book_id, callbacks);
				else if(callbacks != null)
					callbacks.BookCommerceInfoLoaded(true);
			}

			@Override
			public void Error() {
				
			}
		});
	}
	
	public void FetchBookCommerceInfo(final Activity act, final String book_id, final CommerceNetworkCallbacks callbacks)
	{
		JsonObjectRequest commReq = NetworkRequests.FetchBookCommerceInfo(book_id, "android", new Response.Listener<JSONObject>() {

	        @Override
	        public void onResponse(JSONObject response) {
	            try {
	            	if(response.has("product_id"))
	            		mProductID = response.getString("product_id");
	            	
	            	// A missing price key leaves the earlier value, 0 by default, in place.
	            	String org_price_key = "original_price_" + mCurrencyName;
	            	String cur_price_key = "current_price_" + mCurrencyName;
	            	if(response.has(org_price_key))
	            		mOriginalPrice = Float.parseFloat(response.getString(org_price_key));
	            	if(response.has(cur_price_key))
	            		mCurrentPrice = Float.parseFloat(response.getString(cur_price_key));
	            	
	            	// Chains into the detail fetch when no title is known yet, so the caller hears
	            	// about success only once both halves are loaded.
	            	if(mProductSubject == null)
	            		FetchBookDetailInfo(act, book_id, callbacks);
	            	else if(callbacks != null)
	    					callbacks.BookCommerceInfoLoaded(true);
	            	
	            } catch (JSONException e) {
	                e.printStackTrace();
	                if(callbacks != null)
	                	callbacks.BookCommerceInfoLoaded(false);
	            }
	            mCommerceInfoLoaded = true;
	        }
	        }, new Response.ErrorListener() {

	        @Override
	        public void onErrorResponse(VolleyError error) {
	            VolleyLog.d("", "Error: " + error.getMessage());
	            if(callbacks != null)
	            	callbacks.ErrorOccured();
	        }
	    });

		AppController.getInstance().addToRequestQueue(commReq, "book_commer_info_req" + book_id);
	}
	
	public boolean HasValidRecord()
	{
		return mCommerceInfoLoaded;
	}
	
	public float GetCurrentPrice()
	{
		return mCurrentPrice;
	}
	
	public String GetCurrentPriceString() {
		// Prices at or below 0.01 count as free and show nothing: 0.0 gives "", 12.5 gives
		// "¥12.5".
		return mCurrentPrice <= 0.01 ? "" : (mCurrencySign + mCurrentPrice);
	}
	
	public void PurchaseBook(final Activity act, final String bookID, final CommerceNetworkCallbacks callback)
	{
		// Checks run in order: missing id, missing commerce data, missing title; each fetch
		// wrapper forwards success to RedeemOrBuyBook and turns a failed load into ErrorOccured.
		if(bookID == null && callback != null) {
			callback.ErrorOccured();
		}
		else if(!mCommerceInfoLoaded)
		{
			FetchBookCommerceInfo(act, bookID, new CommerceNetworkCallbacks() {
				
				@Override
				public void BookHasBeenPurchased(boolean success) {}

				@Override
				public void BookCommerceInfoLoaded(boolean success) {
					if(success) {
						RedeemOrBuyBook(act, bookID, callback);
					} else if(callback != null) {
						callback.ErrorOccured();
					}
				}

				@Override
				public void ErrorOccured() {
					if(callback != null)
						callback.ErrorOccured();
				}
			});
		}
		else if(mProductSubject == null)
		{
			FetchBookDetailInfo(act, bookID, new CommerceNetworkCallbacks() {
				
				@Override
				public void BookHasBeenPurchased(boolean success) {}

				@Override
				public void BookCommerceInfoLoaded(boolean success) {
					if(success) {
						RedeemOrBuyBook(act, bookID, callback);
					} else if(callback != null) {
						callback.ErrorOccured();
					}
				}

				@Override
				public void ErrorOccured() {
					if(callback != null)
						callback.ErrorOccured();
				}
			});
		}
		else
		{
			// All info is already loaded
			RedeemOrBuyBook(act, bookID, callback);
		}
	}
	
	public void RedeemOrBuyBook(final Activity act, final String bookID, final CommerceNetworkCallbacks callback)
	{
		UserAccountManager.getInstance().CheckUserRedeemableBookCount(new UserAccountManager.UserPurchaseRecordsCallback(){

			@Override
			public void UserPurchaseRecordsFetched(boolean fetched,
					int num_of_purchases) {
				// A positive redeemable count offers the redeem dialog first; a zero count or a
				// failed lookup goes straight to payment.
				if(fetched && num_of_purchases > 0)
				{
					ShowRedeemGiftCodeDialog(act, bookID, callback);
				}
				else
					ProcessBookPayment(act, bookID, callback);
			}

			@Override
			public void ErrorOccured() {
				ProcessBookPayment(act, bookID, callback);
			}
			
		});
	}
	
	public void ProcessBookPayment(final Activity act, final String book_id, final CommerceNetworkCallbacks callback)
	{
		CommercePlatformAlipay alipay = new CommercePlatformAlipay();
		// Subject and body come from the fetched detail info; the price goes as text, for example
		// 12.5f becomes "12.5".
		alipay.SetProductInfo(book_id, mProductSubject, mProductBody, Float.toString(mCurrentPrice));
		alipay.Purchase(act, callback);
	}
	
	 public static void ShowPromotionInputDialog(final Activity act) {
		if (act != null) {
			// 1. Instantiate an AlertDialog.Builder with its constructor
			AlertDialog.Builder builder = new AlertDialog.Builder(act);

			// 2. Chain together various setter methods to set the dialog
			// characteristics
			// Get the layout inflater
			LayoutInflater inflater = act.getLayoutInflater();

			// Pass null as the parent view because its going in the dialog
			// layout
			View v = inflater
					.inflate(R.layout.dialog_promotion_code, null);
			final EditText promocodeEdit = (EditText) v.findViewById(R.id.dialog_promo_code_input);
			
			builder.setView(v)
					.setPositiveButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The typed code is passed through stringUTF8 before it is
									// sent; the toast appears right away, without waiting for a
									// server reply.
									String promoCode = Utility.stringUTF8(promocodeEdit.getText().toString());
									NetworkRequests.SendPromotionCode(promoCode);
									dialog.dismiss();
									Toast.makeText(
											act,
											act.getResources()
													.getString(R.string.str_promo_code_sent),
											Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			// Remember, create doesn't show the dialog
			final AlertDialog promocodeDialog = builder.create(); 
			
			// For some reason, with the default settings(not configured inside XML),
			// when the dialog is shown, you will have to press twice on the EditText
			// in order to actually bring up the soft keyboard.
			// By adding focus listener, the user only needs to press once on the
			// EditText and the soft keyboard will appear immediately.
			promocodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			  @Override
			  public
			  void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			    	  promocodeDialog.getWindow().setSoftInputMode(
			        		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			      }
			  }
			});
			
			// Create and show the AlertDialog
			promocodeDialog.show();
		}
	}
	 
	 public static void PromptPromotionInputDialog(final Activity act)
	 {
		 if(act != null)
		 {
			// Users who are not logged in must log in first; the dialog opens only on a successful
			// login, and a failed or cancelled login shows nothing.
			if(!UserAccountManager.getInstance().IsUserLoggedIn(act))
			{
				UserAccountManager.getInstance().PromptUserLoginDialog(act, new UserAccountManager.UserLoginCallbacks(){

					@Override
					public void ResetPasswordEmailSent(boolean isSent) {
					}
		
					@Override
					public void UserLoggedIn(boolean success) {
						if(success)
							ShowPromotionInputDialog(act);
					}

					@Override
					public void ErrorOccured() {
					}
		
				});
			} else {
				ShowPromotionInputDialog(act);
			}
		 }
	 }
	 
	 public void ShowRedeemGiftCodeDialog(final Activity act, final String bookID, final CommerceNetworkCallbacks callback)
	 {
		 if(act != null)
		 {
			 AlertDialog.Builder builder = new AlertDialog.Builder(act);
			 LayoutInflater inflater = act.getLayoutInflater();
			 View v = inflater.inflate(R.layout.dialog_promotion_application, null);
			 builder.setView(v)
					.setPositiveButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Success is reported as soon as the redeem request is sent,
									// without waiting for a server reply; cancelling falls back to
									// the normal payment flow.
									NetworkRequests.RedeemPromotionCode(bookID);
									dialog.dismiss();
									if(callback != null)
										callback.BookHasBeenPurchased(true);
								}
							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									ProcessBookPayment(act, bookID, callback);
								}
							});
			 
			AlertDialog promocodeApplicationDialog = builder.create(); 
			promocodeApplicationDialog.show();
		 }
	 }
	 
	 /**
	  * Callbacks for the commerce and purchase flow: loading success or failure, purchase outcome,
	  * and network or lookup errors.
	  */
	 public interface CommerceNetworkCallbacks {
		 void BookCommerceInfoLoaded(boolean success);

		 void BookHasBeenPurchased(boolean purchased);

		 void ErrorOccured();
	 }
	 
}

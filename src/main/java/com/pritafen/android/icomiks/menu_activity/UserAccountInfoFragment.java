/*
 * Shows the logged-in user's library summary and a logout button. The view starts in its empty
 * state, with the empty-library message visible and the summary hidden, and then asks
 * UserAccountManager for purchase records. When the records arrive and the collected book count is
 * above zero, the message is hidden and the count is shown. Logout clears the login through the
 * manager and asks the host activity to swap in the login fragment.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritafen.android.icomiks.R;

public class UserAccountInfoFragment extends Fragment {

	private LinearLayout mLibrarySummaryView;
	private TextView mNoCollectionMsgView;
	private TextView mNumberOfBooksTextView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.fragment_user_account_info, null);
		
		mNoCollectionMsgView = (TextView)v.findViewById(R.id.empty_lib_msg_view);
		mNoCollectionMsgView.setVisibility(View.VISIBLE);
		mNoCollectionMsgView.setText(getActivity().getResources().getString(R.string.str_library_empty_msg));
		
		mLibrarySummaryView = (LinearLayout)v.findViewById(R.id.lib_summary_view);
		mLibrarySummaryView.setVisibility(View.GONE);
		
		mNumberOfBooksTextView	= (TextView)v.findViewById(R.id.library_book_num_text);
		
		Button logoutBtn = (Button)v.findViewById(R.id.logout_button);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserAccountManager.getInstance().LogoutUser(getActivity());
				// The host is cast to UserAccountActivity, so this fragment must only be placed in
				// that activity, or the click throws ClassCastException.
				UserAccountActivity accountActivity = (UserAccountActivity)getActivity();
				accountActivity.ShowLoginFragment();
			}
		});
		
		UpdateUserCollections();
        
        return v;
	}
	
	private void UpdateUserCollections() {
		
		UserAccountManager.getInstance().GetUserPurchaseRecords(getActivity(), new UserAccountManager.UserPurchaseRecordsCallback() {
			
			@Override
			public void UserPurchaseRecordsFetched(boolean fetched, int num_of_purchases) {
				if (fetched) {
					
					// The count is read from the manager rather than from the callback's
					// num_of_purchases. On a failed fetch, a zero count or ErrorOccured, the empty
					// message stays.
					int bookCount = UserAccountManager.getInstance().GetUserCollectedBooksCount();
					
					if (bookCount > 0) {
						mNoCollectionMsgView.setText("");
			    		// The message ends GONE, so it takes no space and the summary shown below
			    		// takes its place.
			    		mNoCollectionMsgView.setVisibility(TextView.INVISIBLE);
			    		mNoCollectionMsgView.setVisibility(TextView.GONE);
						
						mLibrarySummaryView.setVisibility(View.VISIBLE);
						mNumberOfBooksTextView.setText(Integer.toString(bookCount));
					}
				}
			}
			
			@Override
			public void ErrorOccured() {}
		});
	}
}

package com.pritafen.android.icomiks.menu_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.pritafen.android.icomiks.R;

/**
 * Hosts either the login fragment or the account info fragment in a single container. The choice
 * is made from the login state at first creation (a recreated activity keeps the fragment that the
 * fragment manager puts back); after that, the fragments switch views through the public Show
 * methods.
 */
public class UserAccountActivity extends FragmentActivity {

	/**
	 * At most one of these is non-null: each Show method sets its own field and clears the other.
	 */
	private Fragment mLoginFragment = null;
	private Fragment mUserInfoFragment = null;
    private boolean mUserLoggedIn = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_user_account);
	    
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    mUserLoggedIn = UserAccountManager.getInstance().IsUserLoggedIn(this);
	    
	    if (savedInstanceState != null) {
	    	// Recreated: the fragment manager has put back the fragment that was shown
	    	Fragment shown = getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container);
	    	if (shown instanceof UserLoginFragment) mLoginFragment = shown; else mUserInfoFragment = shown;
	    } else if (mUserLoggedIn) {
	    	ShowUserAccountInfoFragment();
	    } else {
	    	ShowLoginFragment();
	    }
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean ret = true;
    	
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        default:
            // Unlike the other menu screens, unhandled items go to the superclass.
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }
	
    public void ShowLoginFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        mLoginFragment = new UserLoginFragment();
        
        // Replace when the other fragment occupies the container; otherwise the container is empty
        // on this first call, so add.
        if (mUserInfoFragment != null) {
        	fragmentTransaction.replace(R.id.user_account_fragment_container, mLoginFragment);
        	mUserInfoFragment = null;
        } else {
        	fragmentTransaction.add(R.id.user_account_fragment_container, mLoginFragment);
        }
        
        fragmentTransaction.commit();
    }
    
    public void ShowUserAccountInfoFragment() {

		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        mUserInfoFragment = new UserAccountInfoFragment();
        
        if (mLoginFragment != null) {
        	fragmentTransaction.replace(R.id.user_account_fragment_container, mUserInfoFragment);
        	mLoginFragment = null;
        } else {
        	fragmentTransaction.add(R.id.user_account_fragment_container, mUserInfoFragment);
        }
        
        fragmentTransaction.commit();
    }
}

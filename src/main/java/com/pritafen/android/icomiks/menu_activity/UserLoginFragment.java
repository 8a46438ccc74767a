/*
 * Shows the login form and hands its input to UserAccountManager. The login button checks the
 * email and password locally, then asks the manager to log in with a LoginCallbacks. On success
 * that callback switches the host UserAccountActivity to the account info fragment; otherwise it
 * shows an error toast. The reset-password link uses the same manager and callback class, and the
 * registration link starts UserRegistrationActivity.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;

/**
 * Login screen of UserAccountActivity: email and password, a link to registration and one that
 * asks the server to reset the password. Once logged in, the host shows the account info.
 */
public class UserLoginFragment extends Fragment {

	/**
	 * Read on each login tap, so they give the text typed at that moment.
	 */
	private EditText mEmailEdit;
	private EditText mPasswordEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root's layout parameters from the XML are not applied;
		// the fragment manager attaches the returned view.
		View v = inflater.inflate(R.layout.fragment_user_login, null);

		mEmailEdit = (EditText)v.findViewById(R.id.login_username);
		mPasswordEdit = (EditText)v.findViewById(R.id.login_password);

		Button loginBtn = (Button)v.findViewById(R.id.login_button);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = mEmailEdit.getText().toString();
				String pass = mPasswordEdit.getText().toString();

				// Same check as the sign-in dialog before the server is asked
				if (Utility.isEmailValid(email) && Utility.isPasswordValid(pass))
					UserAccountManager.getInstance().LoginUser(getActivity(), email, pass, new LoginCallbacks());
				else
					ShowToast(R.string.str_login_error);
			}
		});

		TextView toRegister = (TextView)v.findViewById(R.id.link_to_register);
		toRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserRegistrationActivity.class);
				startActivity(intent);
			}
		});

		TextView toResetPassword = (TextView)v.findViewById(R.id.link_to_reset_password);
		toResetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply comes through LoginCallbacks.ResetPasswordEmailSent, which toasts
				// either the sent message or the remote-call failure message.
				UserAccountManager.getInstance().SendResetPasswordRequest(new LoginCallbacks());
			}
		});

		return v;
	}

	/**
	 * Needs the fragment attached, because both the toast's context and the string come from
	 * getActivity.
	 */
	private void ShowToast(int resId) {
		Toast.makeText(getActivity(), getActivity().getResources().getString(resId),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * A new instance is made for each request. It keeps no state of its own and reaches the host
	 * through the enclosing fragment.
	 */
	private class LoginCallbacks implements UserAccountManager.UserLoginCallbacks {

		@Override
		public void UserLoggedIn(boolean success) {
			if (success) {
				// The host must be UserAccountActivity; in any other activity this cast throws.
				UserAccountActivity accountActivity = (UserAccountActivity)getActivity();
				accountActivity.ShowUserAccountInfoFragment();
			} else {
				ShowToast(R.string.str_login_error);
			}
		}

		@Override
		public void ResetPasswordEmailSent(boolean isSent) {
			ShowToast(isSent ? R.string.str_reset_password_msg : R.string.str_remote_call_failed);
		}

		@Override
		public void ErrorOccured() {
			ShowToast(R.string.str_login_error);
		}
	}
}

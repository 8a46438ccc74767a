/*
 * Keeps one shared user session for the app. It reads the saved email and encrypted password from
 * the default shared preferences, sends Volley requests through the AppController queue, and saves
 * the credentials again when a status check succeeds. A login runs LoginUser, then on its error
 * response CheckLoginStatusWithServer, then CheckUserLoginStatus, and finally UserLoginSucceeded,
 * which saves to preferences through the mContext stored earlier. Purchased books are fetched
 * after a status check, merged with local database paths, and filled with detail info into one
 * list and grid adapter that the getters read. Registration and password reset run as AsyncTasks
 * that post form data with redirects turned off and report back through the callback interfaces.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritafen.android.icomiks.AppController;
import com.pritafen.android.icomiks.Encryption;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.BookInfoEntry;
import com.pritafen.android.icomiks.data.DatabaseHandler;
import com.pritafen.android.icomiks.data.GridViewBookInfoAdapter;
import com.pritafen.android.icomiks.network.NetworkCallback;
import com.pritafen.android.icomiks.network.NetworkRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton, so every caller shares these fields. Each login, fetch or
 * registration call overwrites the cached email, password and context left by the previous one.
 */
public class UserAccountManager {
    /**
     * These fields hold the cached credentials, with the password in plain text in memory. They
     * are set directly by LoginUser or loaded and decrypted from preferences, and
     * CheckLoginStatusWithServer reloads them only when either one is null.
     */
    private String mUserEmail = null;
    private String mUserPassword = null;
    /**
     * These fields are set by RegisterUser just before RegisterUserTask starts, and the task reads
     * them on its background thread. A second RegisterUser call before the first task posts can
     * change what the first task sends.
     */
    private String mRegEmail = null;
    private String mRegFullName = null;
    private String mRegPassword = null;
    private static UserAccountManager mInstance;
    /**
     * Holds the last value returned by the redeemable-count query, and it is set back to 0 when
     * that query fails.
     */
    private int mUserRedeemableBookCount = 0;
    /**
     * This one list object is cleared and refilled by each purchase fetch. It is wrapped by
     * mUserPurchasedBooksAdapter and returned as-is by GetUserCollectedBooks, so callers see later
     * changes.
     */
    private ArrayList<BookInfoEntry> mUserPurchasedBooks = new ArrayList<>();
    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000. This is computed in int arithmetic,
     * which fits because it is below 2^31, and then widened to long.
     */
    private static long mTimeDiffDay = 1000 * 60 * 60 * 24;
    private Date mLastTimeCheckedWithServer = new Date();
    /**
     * The context that UserLoginSucceeded and UpdateLocalBookInfo use to reach preferences and the
     * database. It is set only by LoginUser and GetUserPurchaseRecords.
     */
    private Context mContext;

    GridViewBookInfoAdapter mUserPurchasedBooksAdapter;

    // Backdate the last server check so the first check runs right away
    private UserAccountManager() {
        // The check in IsUserLoggedIn needs the gap to be strictly greater than one day. If the
        // instance is built at time t and IsUserLoggedIn runs at t+5 ms, the gap is 86,400,005 >
        // 86,400,000, so the check fires.
        mLastTimeCheckedWithServer.setTime(mLastTimeCheckedWithServer.getTime() - mTimeDiffDay);
    }

    // Getting Instance of UserAccountManager
    public static synchronized UserAccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserAccountManager();
        }
        return mInstance;
    }

    /**
     * Returns true as soon as an email and a stored password exist in preferences, without waiting
     * for the server. An empty password string still counts as present, because only null is
     * rejected. At most once per day it also starts a background status check that logs in again
     * silently if needed.
     */
    public boolean IsUserLoggedIn(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mUserEmail = sp.getString("email", null);
        String userPass = sp.getString("pass", null);
        if (Utility.isStringEmpty(mUserEmail) || userPass == null) {
            return false;
        } else {
            Date currentDate = new Date();
            if (currentDate.getTime() - mLastTimeCheckedWithServer.getTime() > mTimeDiffDay) {
                // The timestamp is updated before the request is queued. Repeated calls within the
                // same day therefore never queue more checks, even if this one fails.
                mLastTimeCheckedWithServer.setTime(currentDate.getTime());
                CheckLoginStatusWithServer(context, true, null);
            }
            return true;
        }
    }

    /**
     * Sends a body-less GET to the status URL. The caller's listeners decide what a success or an
     * error response means: success is taken as a live session, and an error as no session.
     */
    private void CheckUserLoginStatus(Context context, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener) {
        JsonObjectRequest statusCheckReq = new JsonObjectRequest(Request.Method.GET,
                NetworkRequests.GetUserLoginStatusCheckURL(), (JSONObject) null, successListener, errListener);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(statusCheckReq, "login status check");
    }

    /**
     * When autoLogin is true, only the error path acts: it logs in again with the cached
     * credentials and ignores the success response. When autoLogin is false, both outcomes go to
     * UserLoginSucceeded and to the optional callback.
     */
    private void CheckLoginStatusWithServer(final Context context, boolean autoLogin, final UserLoginCallbacks callback) {
        // Values that LoginUser has just set are kept rather than reread, so a new login is
        // checked with the credentials the user typed.
        if (mUserEmail == null || mUserPassword == null) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            mUserEmail = sp.getString("email", null);
            String encryptedPass = sp.getString("pass", null);
            Encryption encryption = new Encryption();
            // Decrypts with the same key string that UserLoginSucceeded uses to encrypt. The two
            // strings must stay identical, or stored passwords cannot be read back.
            mUserPassword = encryption.decrypt("YOUR_ENCRYPTION_KEY", encryptedPass);
        }

        if (autoLogin) {
            CheckUserLoginStatus(context, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The null callback means the result of this silent login is not
                            // reported to anyone. Credentials are saved only if its follow-up
                            // status check succeeds.
                            LoginUser(context, mUserEmail, mUserPassword, null);
                        }
                    }
            );
        } else {
            CheckUserLoginStatus(context, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // UserLoginSucceeded is given a null callback here, so the callback is
                            // invoked directly on the next lines. The success call is what saves
                            // the email and the encrypted password.
                            UserLoginSucceeded(true, null);
                            if (callback != null) {
                                callback.UserLoggedIn(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            UserLoginSucceeded(false, null);
                            if (callback != null) {
                                callback.UserLoggedIn(false);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows the sign-in dialog on the given Activity. With a null activity nothing happens and the
     * callback is never called.
     */
    public void PromptUserLoginDialog(final Activity act, final UserLoginCallbacks callback) {
        if (null != act) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            // Get the layout inflater
            LayoutInflater inflater = act.getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = inflater.inflate(R.layout.dialog_signin, null);

            final EditText emailEdit = (EditText) v.findViewById(R.id.dialog_signin_email);
            final EditText passEdit = (EditText) v.findViewById(R.id.dialog_signin_password);
            TextView toRegister = (TextView) v.findViewById(R.id.dialog_signin_register);

            // Add action buttons
            builder.setView(v)
                    .setPositiveButton(R.string.str_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Get Email and Password
                            String email = emailEdit.getText().toString();
                            String pass = passEdit.getText().toString();

                            dialog.dismiss();

                            // If the email or password fails validation, the dialog has already
                            // closed and LoginUser is skipped. In that case the callback receives
                            // nothing.
                            if (Utility.isEmailValid(email) && Utility.isPasswordValid(pass))
                                LoginUser(act, email, pass, callback);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // Cancel is reported as a failed login so that waiting callers can
                            // continue.
                            if (callback != null) { callback.UserLoggedIn(false); }
                        }
                    });

            final AlertDialog signinDialog = builder.create();

            // Forces the soft keyboard open whenever the email field gains focus inside the dialog
            // window.
            emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        signinDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            // Choosing the register link closes the dialog and opens UserRegistrationActivity
            // without calling the callback.
            toRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signinDialog.dismiss();

                    Intent intent = new Intent(act, UserRegistrationActivity.class);
                    act.startActivity(intent);
                }
            });

            signinDialog.show();
        }
    }


    /**
     * This is the same dialog flow as the Activity overload. Java picks this overload when the
     * argument's static type is FragmentActivity, so any change to one dialog has to be copied to
     * the other.
     */
    public void PromptUserLoginDialog(final FragmentActivity act, final UserLoginCallbacks callback) {
        if (null != act) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            // Get the layout inflater
            LayoutInflater inflater = act.getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = inflater.inflate(R.layout.dialog_signin, null);

            final EditText emailEdit = (EditText) v.findViewById(R.id.dialog_signin_email);
            final EditText passEdit = (EditText) v.findViewById(R.id.dialog_signin_password);
            TextView toRegister = (TextView) v.findViewById(R.id.dialog_signin_register);

            // Add action buttons
            builder.setView(v)
                    .setPositiveButton(R.string.str_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Get Email and Password
                            String email = emailEdit.getText().toString();
                            String pass = passEdit.getText().toString();

                            dialog.dismiss();

                            // As in the Activity overload, invalid input closes the dialog with no
                            // login attempt and no callback.
                            if (Utility.isEmailValid(email) && Utility.isPasswordValid(pass))
                                LoginUser(act, email, pass, callback);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            if (callback != null) { callback.UserLoggedIn(false); }
                        }
                    });

            final AlertDialog signinDialog = builder.create();

            emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        signinDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            toRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signinDialog.dismiss();

                    Intent intent = new Intent(act, UserRegistrationActivity.class);
                    act.startActivity(intent);
                }
            });

            signinDialog.show();
        }
    }

    /**
     * Stores the context and credentials in the singleton, then posts them as a JSON body. The
     * success listener only logs the reply. The error listener starts the status check that
     * reports the outcome, and also starts a redeemable-count query.
     */
    public void LoginUser(final Context context, String userEmail, String userPass, final UserLoginCallbacks callback) {
        mContext = context;
        mUserEmail = userEmail;
        mUserPassword = userPass;

        String URL = NetworkRequests.GetUserLoginURL();
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("email", mUserEmail);
        params.put("password", mUserPassword);

        // With a non-null JSON body, this Volley constructor without a method argument sends a
        // POST.
        JsonObjectRequest loginReq = new JsonObjectRequest(URL, new JSONObject(params),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Pretty-prints the reply with an indent of 4 for the verbose log.
                        // toString(4) can throw JSONException, which is only printed.
                        VolleyLog.v("Response:%n %s" , response.toString(4));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener () {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The login outcome is determined by a follow-up status check
                    CheckLoginStatusWithServer(context, false, callback);

                    // The callback here is empty, so the count only ends up in
                    // mUserRedeemableBookCount.
                    CheckUserRedeemableBookCount(new UserPurchaseRecordsCallback() {
                        @Override
                        public void UserPurchaseRecordsFetched(boolean fetched, int num_of_purchases) {

                        }

                        @Override
                        public void ErrorOccured() {

                        }
                    });
                }
            });

        // Adding request to request queue
        loginReq.setShouldCache(false);
        // Caching is turned off on the line above so that a stored response is never replayed as a
        // login result. The tag names the request in the shared queue.
        AppController.getInstance().addToRequestQueue(loginReq, "login task");
    }

    /**
     * On success, encrypts the current mUserPassword and saves it together with mUserEmail. commit
     * writes synchronously before returning. On failure, preferences are left untouched, and in
     * both cases the optional callback gets the result.
     */
    private void UserLoginSucceeded(boolean success, UserLoginCallbacks callback) {
        if (success) {
            Encryption encryption = new Encryption();
            String encrypted = encryption.encrypt("YOUR_ENCRYPTION_KEY", mUserPassword);

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            e.putString("email", mUserEmail);
            e.putString("pass", encrypted);
            e.commit();
        }

        if (null != callback) {
            callback.UserLoggedIn(success);
        }
    }

    /**
     * Removes only the stored password and keeps the email. With the password gone, IsUserLoggedIn
     * and GetUserPurchaseRecords treat the user as logged out. The server logout GET is sent
     * without waiting for its result, since both listeners are empty.
     */
    public void LogoutUser(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.remove("pass");
        e.commit();

        JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.GET,
                NetworkRequests.GetUserLogoutURL(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) { }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { }
                });

        // Adding request to request queue
        logoutReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(logoutReq, "logout task");
    }

    /*
    * Reset the user password
    */
    public void SendResetPasswordRequest(final UserLoginCallbacks callback) {
        // A new task is created on every call, because an AsyncTask instance can be executed only
        // once. The string argument is not read by doInBackground.
        ResetPasswordTask resetpassTask = new ResetPasswordTask();
        resetpassTask.SetResetPasswordCallback(callback);
        resetpassTask.execute("Reset password");
    }

    /*
    * Check if user has input an email for registration
    * and see if the email string is available
    */
    public void CheckUserEmailUniqueness(String email, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener) {
        // NetworkRequests builds the request. Whether the email is available is decided in the
        // caller's listeners.
        JsonObjectRequest emailCheckReq = NetworkRequests.CheckUserEmailUniquenessReq(email, successListener, errListener);
        AppController.getInstance().addToRequestQueue(emailCheckReq, "email uniqueness check");
    }

    /*
    * Check if user has input an name for registration
    * and see if the fullname string is available
    */
    public void CheckUserFullNameUniqueness(String fullname, Response.Listener<JSONObject> successListener, Response.ErrorListener errListener) {
        // Like the email check, this queues a request built by NetworkRequests, and the caller's
        // listeners interpret the reply.
        JsonObjectRequest fullnameCheckReq = NetworkRequests.CheckUserFullNameUniquenessReq(fullname, successListener, errListener);
        AppController.getInstance().addToRequestQueue(fullnameCheckReq, "fullname uniqueness check");
    }

    /*
    * Register user after all info has been checked
    */
    public void RegisterUser(String email, String fullname, String password, UserRegistrationCallback callback) {
        mRegEmail = email;
        mRegFullName = fullname;
        mRegPassword = password;

        // A fresh task is needed for each registration. It reads the three fields set above and
        // reports through the callback in onPostExecute.
        RegisterUserTask regTask = new RegisterUserTask();
        regTask.SetRegistrationCallback(callback);
        regTask.execute("Register user");
    }

    /*
    * Get user purchased book list
    */
    public void GetUserPurchaseRecords(final Context context, final UserPurchaseRecordsCallback callback) {
        // Does nothing and never calls the callback if no email or stored password exists.
        // Otherwise it checks the session first and fetches directly when the session is alive.
        mContext = context;
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        mUserEmail = sp.getString("email", null);
        String userPass = sp.getString("pass", null);
        if (Utility.isStringEmpty(mUserEmail) || userPass == null)
            return;
        Encryption e = new Encryption();
        mUserPassword = e.decrypt("YOUR_ENCRYPTION_KEY", userPass);

        JsonObjectRequest statusCheckReq = new JsonObjectRequest(Request.Method.GET,
                NetworkRequests.GetUserLoginStatusCheckURL(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FetchUserPurchasedBooksRecords(context, callback);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A dead session triggers a fresh login. Its callback arrives through
                        // CheckLoginStatusWithServer's non-auto path, and only a successful login
                        // goes on to fetch the books.
                        LoginUser(context, mUserEmail, mUserPassword, new UserLoginCallbacks() {
                            @Override
                            public void UserLoggedIn(boolean success) {
                                if (success) {
                                    FetchUserPurchasedBooksRecords(context, callback);
                                } else {
                                    if (null != callback) {
                                        callback.ErrorOccured();
                                    }
                                }
                            }

                            @Override
                            public void ResetPasswordEmailSent(boolean isSent) {
                            }

                            @Override public void ErrorOccured() {
                                if (callback != null) {
                                    callback.ErrorOccured();
                                }
                            }
                        });
                    }
                }
        );

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(statusCheckReq, "login status check");
    }

    /**
     * For each server entry that already has a local database record, copies the local cover path,
     * file path and decompress password onto the entry in place. Entries without a record are left
     * unchanged.
     */
    private void UpdateLocalBookInfo(ArrayList<BookInfoEntry> bookList) {
        DatabaseHandler db = new DatabaseHandler(mContext);

        for (int i = 0; i < bookList.size(); i ++) {
            if (db.HasBookRecord(bookList.get(i).getBookID())) {
                BookInfoEntry refBook = bookList.get(i);
                BookInfoEntry book = db.GetBookRecord(refBook.getBookID());
                refBook.SetBookLocalCoverFilePath(book.GetBookLocalCoverFilePath());
                refBook.SetBookLocalFilePath(book.GetBookLocalFilePath());
                refBook.SetBookLocalDecompressPassword(book.GetBookLocalDecompressPassword());
            }
        }
    }

    private void FetchUserPurchasedBooksRecords(final Context context, final UserPurchaseRecordsCallback callback) {
        // The list is cleared and the adapter rebuilt before the request, so the new adapter wraps
        // the list that the response will fill.
        mUserPurchasedBooks.clear();
        mUserPurchasedBooksAdapter = null;
        mUserPurchasedBooksAdapter = new GridViewBookInfoAdapter(context, 0,
                mUserPurchasedBooks, AppController.getInstance().getImageLoader());

        NetworkRequests.FetchUserPurchases(new NetworkCallback.BookListCallback() {
            @Override
            public void BookListFetched(ArrayList<BookInfoEntry> bookList) {

                // The list is filled only while it is still empty. If two fetches overlap, the
                // first response to arrive wins, and later responses are dropped without calling
                // their callback.
                if (mUserPurchasedBooks.size() <= 0) {
                    for (int i = 0; i < bookList.size(); i ++) {
                        mUserPurchasedBooks.add(bookList.get(i));
                    }

                    // Update the book list with local book locator information
                    UpdateLocalBookInfo(mUserPurchasedBooks);

                    // Loads detail info into the list entries and the adapter, then reports the
                    // number of purchased books. A failure reports fetched=false with a count of
                    // 0.
                    NetworkRequests.fetchBookDetailInfo(mUserPurchasedBooks, mUserPurchasedBooksAdapter,
                            new NetworkRequests.NetworkCallbacks() {
                                @Override public void BookDetailInfoLoaded(boolean success) {
                                    if (null != callback) {
                                        callback.UserPurchaseRecordsFetched(true, mUserPurchasedBooks.size());
                                    }
                                }

                                @Override public void ErrorOccured() {
                                    if (callback != null) {
                                        callback.UserPurchaseRecordsFetched(false, 0);
                                    }
                                }
                            });
                }
            }

            @Override
            public void Error() {
                // A failed purchase fetch reports false with a count of 0. It does not call
                // ErrorOccured.
                if (callback != null) { callback.UserPurchaseRecordsFetched(false, 0); }
            }
        });
    }

    /**
     * Both getters read the shared list. The count is 0 until a purchase fetch has finished.
     */
    public int GetUserCollectedBooksCount() { return mUserPurchasedBooks.size(); }
    public ArrayList<BookInfoEntry> GetUserCollectedBooks() { return mUserPurchasedBooks; }

    /**
     * A linear scan by book ID. It returns false for a null ID and for any ID while the list is
     * still empty.
     */
    public boolean BookHasBeenPurchased(String bookID) {
        if (null == bookID) return false;

        if (mUserPurchasedBooks.size() > 0) {
            for (int i = 0; i < mUserPurchasedBooks.size(); i++) {
                if (mUserPurchasedBooks.get(i).getBookID().equals(bookID))
                    return true;
            }
        }
        return false;
    }

    /**
     * On success, stores the count and passes it as num_of_purchases. On error, sets the count
     * back to 0 and calls ErrorOccured instead.
     */
    public void CheckUserRedeemableBookCount(final UserPurchaseRecordsCallback callback) {
        NetworkRequests.UserRedeemableBookCount(new NetworkCallback.NumberQueryCallback() {
            @Override
            public void NumberFetched(int data) {
                mUserRedeemableBookCount = data;
                if (null != callback) {
                    callback.UserPurchaseRecordsFetched(true, data);
                }
            }

            @Override
            public void Error() {
                mUserRedeemableBookCount = 0;
                if (null != callback) {
                    callback.ErrorOccured();
                }
            }
        });
    }

    /*
    * Asynchronous Post task to reset password
    */
    private class ResetPasswordTask extends AsyncTask<String, Void, Void> {
        /**
         * Posts the cached mUserEmail as a single form field to the reset URL, with redirects
         * turned off. The callback is set before execute and read on the UI thread in
         * onPostExecute.
         */
        UserLoginCallbacks mResetPassCallback = null;
        private boolean mResetRequestSent = false;

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpClientParams.setRedirecting(params, false);

            HttpPost httppost = new HttpPost(NetworkRequests.GetResetPasswordURL());

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("email", mUserEmail));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                httpclient.execute(httppost);
                // Set only when execute returns without an exception. The response status is never
                // checked, so any reply counts as sent.
                mResetRequestSent = true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void msg) {
            if (mResetPassCallback != null) {
                mResetPassCallback.ResetPasswordEmailSent(mResetRequestSent);
            }
        }

        public void SetResetPasswordCallback(UserLoginCallbacks callback) {
            mResetPassCallback = callback;
        }
    }

    /*
    * Asynchronous Post task to register user
    */
    private class RegisterUserTask extends AsyncTask<String, Void, Void> {
        /**
         * Posts the registration form with the password sent twice and a fixed gender value of 2.
         * The outcome is read from the redirect target.
         */
        UserRegistrationCallback mRegCallback;
        private boolean mUserRegistrationSuccess = false;

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams params = httpclient.getParams();
            HttpClientParams.setRedirecting(params, false);

            HttpPost httppost = new HttpPost(NetworkRequests.GetUserRegistrationURL());

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

                nameValuePairs.add(new BasicNameValuePair("email", mRegEmail));
                nameValuePairs.add(new BasicNameValuePair("password", mRegPassword));
                nameValuePairs.add(new BasicNameValuePair("user_name", mRegFullName));
                nameValuePairs.add(new BasicNameValuePair("password2", mRegPassword));
                nameValuePairs.add(new BasicNameValuePair("gender", Integer.toString(2)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                // A redirect back to the signup page means registration failed
                if (null != response.getLastHeader("Location")) {
                    // Registration succeeds only when a Location header exists and does not
                    // contain "signup". A missing header leaves the result false; for example, a
                    // redirect to a page named home gives true, and one to signup?error gives
                    // false.
                    mUserRegistrationSuccess = !(response.getLastHeader("Location").getValue()
                            .contains("signup"));
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void msg) {
            if (mRegCallback != null) {
                mRegCallback.UserRegistered(mUserRegistrationSuccess);
            }
        }

        public void SetRegistrationCallback(UserRegistrationCallback callback) {
            mRegCallback = callback;
        }
    }

    /**
     * Login, status-check and password-reset results all come through this interface.
     * Implementations may receive a call on only some of these methods.
     */
    public interface UserLoginCallbacks {
        void UserLoggedIn(boolean success);
        void ResetPasswordEmailSent(boolean isSent);
        void ErrorOccured();
    }

    public interface UserRegistrationCallback {
        void UserRegistered(boolean success);
        void ErorOccured();
    }

    /**
     * Used both for purchase-list results and for redeemable-count results, where num_of_purchases
     * carries the count.
     */
    public interface UserPurchaseRecordsCallback {
        void UserPurchaseRecordsFetched(boolean fetched, int num_of_purchases);
        void ErrorOccured();
    }
}

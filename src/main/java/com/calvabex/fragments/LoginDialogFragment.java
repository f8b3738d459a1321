/*
 * Offers login and logout in one dialog. Login reads the fields on a worker thread and passes them
 * to LoginManager, whose answer comes back through onLoginResponseReceived. On success, that
 * method saves the state and name to UserPrefs and closes the dialog, telling LoginStatusListener
 * the result. mIsLoggedIn is loaded from UserPrefs and decides whether the single button logs in
 * or logs out. Logout clears the saved flag, shows the fields again and empties ProductsTable
 * without closing the dialog. Phones fill the screen; other devices get a fixed dialog size from
 * dimension resources.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class LoginDialogFragment extends DialogFragment implements android.view.View.OnClickListener, TextView.OnEditorActionListener, LoginManager.LoginResponseListener {

    public static final String TAG = "LOGIN_DIALOG_FRAGMENT";

    /**
     * Set from UserPrefs in initLoginScreen, set to true on the first successful response, and
     * cleared in logout.
     */
    private boolean mIsLoggedIn;
    private View mParentView = null;
    private UserPrefs mUserPrefs = null;

    private LoginStatusListener mLoginStatusListener;

    public LoginDialogFragment() {
        super();
    }

    public void setLoginStatusListener(LoginStatusListener listener) {
        mLoginStatusListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParentView = inflater.inflate(R.layout.login, container, false);
        if (MFApp.isPhone()) {
            mParentView.setBackgroundColor(Color.WHITE);
        } else {
            mParentView.setBackgroundResource(R.drawable.bg_white_rounded_corners);
        }

        mUserPrefs = new UserPrefs(getActivity());

        // Must run after mParentView and mUserPrefs are assigned above, because both methods read
        // them.
        setupUI();
        initLoginScreen();

        return mParentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before the window gets its content, which is why it is done
        // here, before the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return dialog;
    }

    @Override
    public void onResume() {

        // The size is applied again on every resume. On a phone, both dimensions stay
        // MATCH_PARENT.
        Window window = getDialog().getWindow();
        int screenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int screenHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // Tablets use a fixed dialog size, phones fill the screen
        if (!MFApp.isPhone()) {
            screenWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            screenHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }

        window.setLayout(screenWidth, screenHeight);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int screenWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int screenHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        // Only tablets get the fixed size again; phones keep filling the screen as set in onResume
        if (!MFApp.isPhone())
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener hears the result before the dialog is dismissed.
     */
    private void closeDialog(boolean isLoggedIn) {

        if (mLoginStatusListener != null) {
            mLoginStatusListener.onLoginStatusChanged(isLoggedIn);
        }

        dismiss();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Back always reports false, even when the user is already logged in.
        if (id == R.id.back) {
            closeDialog(false);

        } else if (id == R.id.login) {

            // Hides the keyboard through the password field's window token before starting login.
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(
                        mParentView.findViewById(R.id.password).getWindowToken(), 0);
            }

            login();
        } else if (id == R.id.forgotPassword) {

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");

            loadURL(AppConfig.getForgotPasswordUrl(), "Forgot Password");
        }
    }

    private void loadURL(String url, String headerTitle) {

        try {
            // Any launch failure is only printed, and the user sees no message.
            Utils.launchUrl(getActivity(), url, headerTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back view is an ImageView on phones and a TextView otherwise, so the cast selects the
     * matching setAppColor overload.
     */
    public void setupUI() {

        View back = mParentView.findViewById(R.id.back);
        back.setOnClickListener(this);
        if (MFApp.isPhone()) {
            UIUtils.setAppColor((ImageView) back);
        } else {
            UIUtils.setAppColor((TextView) back);
        }

        Button login = mParentView.findViewById(R.id.login);
        login.setOnClickListener(this);
        UIUtils.setAppColor(login);

        mParentView.findViewById(R.id.forgotPassword).setOnClickListener(this);
    }

    public void initLoginScreen() {

        // Falls back when the login URL is empty. Login type "piano" uses the authentication URL
        // and "auth0" the authorization URL, matched ignoring case, so "Auth0" also selects the
        // authorization URL.
        String loginUrl = AppConfig.getLoginUrl();

        if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
            loginUrl = AppConfig.getAuthenticationUrl();
        else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
            loginUrl = AppConfig.getAuthorizationUrl();

        // On this early return the fields get no editor listener and mIsLoggedIn stays false, so
        // the button always tries to log in.
        if (TextUtils.isEmpty(loginUrl) || mUserPrefs.isSubscribedToFreeContent()) {
            return;
        }

        EditText edtPasswordEditText = mParentView.findViewById(R.id.password);
        // Keeps the keyboard from taking over the full screen in landscape.
        edtPasswordEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        edtPasswordEditText.setOnEditorActionListener(this);

        UIUtils.setEditTextClearButtonListener(edtPasswordEditText);


        EditText edtUserNameEditText = mParentView.findViewById(R.id.userName);
        edtUserNameEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        UIUtils.setEditTextClearButtonListener(edtUserNameEditText);


        String forgotPasswordUrl = AppConfig.getForgotPasswordUrl();
        TextView forgotPassword = mParentView.findViewById(R.id.forgotPassword);
        // Without a URL, the forgot-password link is hidden.
        if (TextUtils.isEmpty(forgotPasswordUrl)) {
            forgotPassword.setVisibility(View.GONE);
        } else {
            forgotPassword.setOnClickListener(this);
            UIUtils.setAppColor(forgotPassword);
        }

        String userName = null;

        Button login = mParentView.findViewById(R.id.login);

        // A saved login shows the logout layout; otherwise the saved name, if any, is filled in.
        if (mUserPrefs.isLoggedIn()) {
            mIsLoggedIn = true;
            userName = mUserPrefs.getLoginName();
        }

        if (mIsLoggedIn) {
            login.setText("Log Out");

            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
        } else {

            userName = mUserPrefs.getLoginName();
            if (userName != null) {
                edtUserNameEditText.setText(userName);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // IME_NULL covers the enter key. The event is consumed for every action, handled or not.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            try {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(
                            mParentView.findViewById(R.id.password).getWindowToken(), 0);
                }

                login();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return true;
    }

    public void login() {

        // While logged in, the same button logs out, synchronously on the calling thread.
        if (mIsLoggedIn) {
            logout();
            return;
        }

        Thread thread = new Thread("login") {
            @Override
            public void run() {
                try {
                    String userName = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();

                    // An empty name or password stops before the UI is disabled, so the form stays
                    // usable.
                    if (userName == null || userName.length() == 0) {
                        ((MFFragmentActivity) getActivity()).showToastOnUiThread("Please enter username.");
                        return;
                    }

                    String password = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();

                    if (password == null || password.length() == 0) {
                        ((MFFragmentActivity) getActivity()).showToastOnUiThread("Please enter password.");
                        return;
                    }

                    // The fields are locked before the request and unlocked again on failure in
                    // onLoginResponseReceived.
                    enableUI(false);

                    LoginManager.login(getActivity(), userName, password, LoginDialogFragment.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Does not dismiss the dialog or notify mLoginStatusListener; the dialog switches back to the
     * login form.
     */
    private void logout() {
        try {
            mUserPrefs.setLoggedIn(false);

            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);

            ((MFFragmentActivity) getActivity()).showToast("Logged out.");

            Button login = mParentView.findViewById(R.id.login);
            login.setText(R.string.login);
            mParentView.findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
            mParentView.findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);

            this.mIsLoggedIn = false;

            (new ProductsTable()).deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableTextView(TextView tv) {
        tv.setTextColor(Color.BLACK);
        tv.setEnabled(true);
        tv.setClickable(true);
    }

    /**
     * The mIsLoggedIn guard saves the name and password only on the first success, so a later
     * successful call only handles closing. A success without updateSubscriptionDetails leaves the
     * dialog open with its fields still disabled.
     */
    @Override
    public void onLoginResponseReceived(boolean success, final String errorMessage, boolean isCaptchaValidated, boolean updateSubscriptionDetails) {
        boolean isLoggedIn = success;
        try {
            if (isLoggedIn) {

                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;

                    mUserPrefs.setLoggedIn(true);
                    String userName = ((EditText) mParentView.findViewById(R.id.userName)).getText().toString();
                    String password = ((EditText) mParentView.findViewById(R.id.password)).getText().toString();
                    mUserPrefs.setLoginName(userName);

                    FBAnalytics.setLoggedInProperty(true);

                    mUserPrefs.setPassword(password);
                }

                if (updateSubscriptionDetails) {
                    closeDialog(isLoggedIn);
                }
            } else {

                // A failure while logged out re-enables the form and shows the server message, or
                // a default message when it is null.
                if (!mIsLoggedIn) {
                    getActivity().runOnUiThread(() -> {
                        enableUI(true);
                        String msg = errorMessage == null ? "Incorrect username/password. Please try again." : errorMessage;
                        Toast.makeText(LoginDialogFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Re-enables the form on failure even if the handling above threw.
            if (!isLoggedIn) {
                enableUI(true);
            }
        }
    }

    /**
     * Posts to the UI thread so the login worker thread can call it. INVISIBLE keeps the busy
     * icon's space, and bringToFront draws it above the fields.
     */
    public void enableUI(final boolean enable) {

        getActivity().runOnUiThread(() -> {
            mParentView.findViewById(R.id.userName).setEnabled(enable);
            mParentView.findViewById(R.id.password).setEnabled(enable);
            mParentView.findViewById(R.id.login).setEnabled(enable);

            mParentView.findViewById(R.id.busyIcon).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
            mParentView.findViewById(R.id.busyIcon).bringToFront();
            UIUtils.setAppColor(((ProgressBar) (mParentView.findViewById(R.id.busyIcon))));
        });
    }

    /**
     * Receives true when a successful login closes the dialog, and false when back is pressed.
     */
    public interface LoginStatusListener {
        void onLoginStatusChanged(boolean isLoggedIn);
    }
}

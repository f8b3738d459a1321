/*
 * Builds and drives a settings screen that keeps the user's preferences and reflects their login
 * and subscription state. onCreateView inflates the layout once, seeds the font-size slider, the
 * refresh field and the auto-play checkboxes from UserPrefs, and registers the fragment as the
 * listener for clicks, slider moves, text edits and focus changes. setupUI and initLoginState then
 * hide rows whose configuration is missing and enable or disable the buy, restore and link
 * subscription rows, and onResume re-checks the link row on every return. Login and logout go
 * through one of several login flows chosen by AppConfig.getLoginType(), and each flow reports
 * back through the listener callbacks at the end of the class. The login flag mIsLoggedIn and the
 * view states are shared by all of these paths.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.CreateAccountActivity;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;

/**
 * Implements every listener interface it registers, so all widget events and all login-flow
 * callbacks land in this one instance and update the same cached views and flag.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener,
        LoginManager.LoginResponseListener, SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener,
        LoginDialogFragment.LoginStatusListener, Auth0LoginListener {
    public static final String TAG = "SETTINGS_FRAGMENT";
    /**
     * Request codes passed to startActivityForResult for the email intent; onActivityResult shows
     * the sent toast when either code returns RESULT_OK.
     */
    private final int REQ_CODE_SEND_FEEDBACK = 1;
    private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;

    /**
     * Refresh-interval field. onClick also uses its window token to hide the keyboard, whichever
     * view was clicked.
     */
    private EditText etRefreshMinutes = null;
    /**
     * Recreated in onCreateView and again in each onResume; several handlers build their own
     * short-lived UserPrefs instead of using this one.
     */
    private UserPrefs mUserPrefs = null;
    /**
     * Inflated only on the first onCreateView and then reused, so the lookups, listeners and
     * defaults below run once per fragment instance, not once per view creation.
     */
    private View root_view = null;
    private SeekBar seekBar = null;
    /**
     * Decides whether the login button logs in or out. initLoginState and the login callbacks only
     * ever set it to true; logout is where it goes back to false.
     */
    private boolean mIsLoggedIn;
    /**
     * Class read from the hosting activity's intent under the CallerActivity extra; it is null
     * when that extra is absent.
     */
    private Class<?> mCallerActivity;

    private SettingsFragment mSettingsFragment = this;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Theme colour used below to tint the refresh field text and the checkbox buttons.
        int appColorScheme = AppConfig.getAppColorScheme();
        // On later calls, for example after the fragment returns from the back stack, the cached
        // view is returned as it stands, with its current checkbox and text state.
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.settings_fragment, container, false);
            etRefreshMinutes = root_view.findViewById(R.id.refrershCnt);
            seekBar = root_view.findViewById(R.id.seekBar);
            UIUtils.setAppColor(seekBar);
            UIUtils.setAppColor((ProgressBar) root_view.findViewById(android.R.id.progress));

            mUserPrefs = new UserPrefs(getActivity());
            int fontSize = mUserPrefs.getFontSize();
            // A stored value of zero or less means no size has been saved yet. The resource
            // default is written back so later reads see a real size.
            if (fontSize <= 0) {
                fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
                mUserPrefs.setFontSize(fontSize);
            }
            // Maps the font size to a slider step. For example, with a minimum of 12 and a step of
            // 2, size 18 gives progress (18-12)/2 = 3. Integer division rounds odd offsets down,
            // so 19 also gives 3.
            seekBar.setProgress((fontSize - UIUtils.MIN_FONT_SIZE) / UIUtils.FONT_SIZE_STEP);
            // Attached after the initial setProgress. onProgressChanged would ignore that
            // programmatic change anyway, because it only stores changes made by the user.
            seekBar.setOnSeekBarChangeListener(this);

            int updateInterval = mUserPrefs.getUpdateInterval();
            // As with the font size, an interval of zero or less counts as unset and is replaced
            // by the resource default, which is then persisted.
            if (updateInterval <= 0) {
                updateInterval = getActivity().getResources().getInteger(R.integer.updateInterval);
                mUserPrefs.setUpdateInterval(updateInterval);
            }
            // The text is filled in before the watcher is attached, so seeding the field does not
            // fire onTextChanged, which would log an event and re-save the value.
            etRefreshMinutes.setText("" + updateInterval);
            etRefreshMinutes.addTextChangedListener(this);
            etRefreshMinutes.setOnFocusChangeListener(this);
            etRefreshMinutes.setTextColor(appColorScheme);

            CheckBox chkVDOAutoPlay = root_view.findViewById(R.id.chkAutoPlayVdo);
            chkVDOAutoPlay.setButtonTintList(ColorStateList.valueOf(appColorScheme));

            final CheckBox chkVDOAutoPlayMute = root_view.findViewById(R.id.chkAutoPlayMute);
            chkVDOAutoPlayMute.setButtonTintList(ColorStateList.valueOf(appColorScheme));

            // The whole video auto-play block applies only when the feature flag is on. Otherwise
            // its container is hidden in the else branch.
            if (getResources().getBoolean(R.bool.videoAutoPlay)) {
                boolean isAutoPlayHintShown = mUserPrefs.isAutoPlayHintShown();
                boolean isAutoPlayEnabled = mUserPrefs.isAutoPlayEnabled();
                boolean videoAutoPlayDefaultON = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
                // Until the user has made a choice (hint not shown), the box follows the
                // configured default; after that it follows the stored choice. For example: first
                // run, default ON, nothing stored gives a checked box; after the user unchecks it,
                // the hint is marked shown and enabled is stored as false, so the box stays
                // unchecked.
                chkVDOAutoPlay.setChecked((!isAutoPlayHintShown && videoAutoPlayDefaultON) || isAutoPlayEnabled);

                // Each toggle updates the analytics user property, logs the choice, persists it,
                // and marks the first-run hint as seen so the default no longer applies.
                chkVDOAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    FBAnalytics.setVideoAutoPlayProperty(isChecked ? "ON" : "OFF");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn").add(FBAnalytics.Param.CHOICE, isChecked ?  "ON" : "OFF").build());
                    mUserPrefs.setAutoPlayEnabled(isChecked);
                    if (!mUserPrefs.isAutoPlayHintShown()) {
                        mUserPrefs.setAutoPlayHintShown(true);
                    }

                    // The mute box can only be used while auto-play is on.
                    root_view.findViewById(R.id.chkAutoPlayMute).setEnabled(isChecked);
                    if (!isChecked) {
                        // Turning auto-play off also clears the stored mute choice. If the mute
                        // box was checked, setChecked(false) then fires the mute listener below,
                        // which logs ON and stores the disabled value.
                        mUserPrefs.setAutoPlayMute(0);
                        chkVDOAutoPlayMute.setChecked(false);
                    }
                });

                int autoPlayMute = mUserPrefs.getAutoPlayMute();
                // The unset sentinel is resolved to the configured default for display only.
                // Nothing is written back until the user toggles the box.
                if (autoPlayMute == getResources().getInteger(R.integer.unset)) {
                    if (getResources().getBoolean(R.bool.videoAutoPlayDefaultMute)) {
                        autoPlayMute = getResources().getInteger(R.integer.enabled);
                    } else {
                        autoPlayMute = getResources().getInteger(R.integer.disabled);
                    }
                }
                chkVDOAutoPlayMute.setChecked(autoPlayMute == getResources().getInteger(R.integer.enabled));

                chkVDOAutoPlayMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    FBAnalytics.setVideoAutoPlayProperty(isChecked ? "MUTE" : "ON");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn").add(FBAnalytics.Param.CHOICE, isChecked ?  "MUTE" : "ON").build());
                    // Stores the enabled or disabled resource value rather than a raw boolean,
                    // matching the comparison used when the box was seeded.
                    mUserPrefs.setAutoPlayMute(isChecked ? getResources().getInteger(R.integer.enabled) : getResources().getInteger(R.integer.disabled));
                });

                // Keeps the enabled state consistent with the auto-play box on first display;
                // later changes are handled by the listener above.
                if (!chkVDOAutoPlay.isChecked()) {
                    chkVDOAutoPlayMute.setEnabled(false);
                }
            } else {
                root_view.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
            }

            CheckBox chkAdoAutoPlay = root_view.findViewById(R.id.chkAutoPlayAdo);
            chkAdoAutoPlay.setButtonTintList(ColorStateList.valueOf(appColorScheme));
            // The live audio auto-play row is shown and wired only when this flag is set.
            // Otherwise its views keep whatever visibility the layout gives them and have no
            // listener.
            if (getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
                root_view.findViewById(R.id.txtAutoPlayAdo).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.subtxtAutoPlayAdo).setVisibility(View.VISIBLE);
                chkAdoAutoPlay.setVisibility(View.VISIBLE);
                chkAdoAutoPlay.setChecked(mUserPrefs.isLiveAudioAutoPlayEnabled());
                // Persists the choice on every toggle; there is no analytics event for this box.
                chkAdoAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> mUserPrefs.setLiveAudioAutoPlayEnabled(isChecked));
            }

            // Reads the extra that this fragment's own Buy Subscription click passes when it
            // starts SubscriptionActivity.
            mCallerActivity = (Class<?>) getActivity().getIntent().getSerializableExtra("CallerActivity");

            // setupUI runs first and decides the subscription rows from the restore and
            // free-content flags. initLoginState then may disable all three rows for a logged-in
            // user, and onResume runs afterwards and re-evaluates the link row.
            setupUI();
            initLoginState();
            // The login button gets a click handler but not the app colour state list that
            // setupButton applies to the other rows.
            root_view.findViewById(R.id.login).setOnClickListener(this);
            setupButton(root_view.findViewById(R.id.feedback));
            setupButton(root_view.findViewById(R.id.terms));
            setupButton(root_view.findViewById(R.id.privacyPolicy));
            setupButton(root_view.findViewById(R.id.credits));
            setupButton(root_view.findViewById(R.id.pushNotification));
            setupButton(root_view.findViewById(R.id.loginHelp));
            setupButton(root_view.findViewById(R.id.faq));
            setupButton(root_view.findViewById(R.id.buySubButton));
            setupButton(root_view.findViewById(R.id.restoreSubButton));
            setupButton(root_view.findViewById(R.id.linkSubToAccButton));

            // The Do Not Sell row stays hidden and unwired unless CCPA support is enabled in the
            // configuration.
            if (AppConfig.isCCPAEnabled()) {
                View dontSellMyInfo = root_view.findViewById(R.id.dontSellMyInfo);
                dontSellMyInfo.setVisibility(View.VISIBLE);
                setupButton(dontSellMyInfo);
            }
        }
        return root_view;
    }

    /**
     * Routes the row's clicks to onClick and applies the app colour state list. enableTextView and
     * disableTextView later replace that colour with plain black or gray.
     */
    private void setupButton(View button) {
        button.setOnClickListener(this);
        UIUtils.setAppColorStateList(button);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are re-read on each resume, because subscription or link state may have
        // changed in another activity such as SubscriptionActivity or CreateAccountActivity.
        mUserPrefs = new UserPrefs(getActivity());
        boolean noLogin = getResources().getBoolean(R.bool.noLogin);

        if(noLogin) {
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
        }
        // A subscriber can neither buy nor restore, and the login area is hidden for them. The
        // link row is then decided by comparing the device's primary Google account with the
        // account stored as linked.
        if (mUserPrefs.isSubscribedToFreeContent()) {
            disableTextView(root_view.findViewById(R.id.buySubButton));
            disableTextView(root_view.findViewById(R.id.restoreSubButton));
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
            if (!noLogin) {
                String systemLinkedEmail = Utils.getPrimaryGoogleAccount(getActivity());
                String iapLinkedEmail = mUserPrefs.getLinkedGoogleAccount();

                if (TextUtils.isEmpty(systemLinkedEmail)) {
                    // There is no primary account found on the system.
                    mUserPrefs.setLinkedGoogleAccount(null);
                    // Clearing the stored linked account here means a later primary account will
                    // be treated as not linked, and the link row will be offered again.
                    disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                } else {
                    if (TextUtils.isEmpty(iapLinkedEmail)) {
                        // No IAP account is linked.
                        enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                    } else {
                        if (systemLinkedEmail.equals(iapLinkedEmail)) {
                            // Primary account is the one that has already been linked.
                            disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                        } else {
                            // There is an account used in IAP, which is not the primary account on the system.
                            enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                        }
                    }
                }
            }
        } else {
            // Without a subscription there is nothing to link, so the link row stays disabled
            // while login is in use.
            if (!noLogin) {
                disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            }
        }
    }

    /**
     * Any exception is printed and the remaining steps are skipped, so the views after the failing
     * step keep their layout state.
     */
    public void setupUI() {
        try {
            if (Utils.isAboutTextAvailable(getActivity())) {
                TextView aboutTextView = root_view.findViewById(R.id.aboutApp);
                aboutTextView.setText("About " + AppConfig.getPaperName());
                setupButton(aboutTextView);
            } else {
                root_view.findViewById(R.id.aboutApp).setVisibility(View.GONE);
            }

            String feedbackEmail = AppConfig.getFeedbackEmail();
            // Rows whose configured email or URL is null or empty are hidden, so onClick never
            // receives clicks for them.
            if (feedbackEmail == null || feedbackEmail.length() == 0) {
                root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
            }

            String termsConditionsUrl = AppConfig.getTermsConditionsUrl();
            if (termsConditionsUrl == null || termsConditionsUrl.length() == 0) {
                root_view.findViewById(R.id.terms).setVisibility(View.GONE);
            }

            String privacyPolicyUrl = AppConfig.getPrivacyPolicyUrl();
            if (privacyPolicyUrl == null || privacyPolicyUrl.length() == 0) {
                root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
            }

            String loginHelpUrl = AppConfig.getLoginHelpUrl();
            if (loginHelpUrl == null || loginHelpUrl.length() == 0) {
                root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
            }

            String faqUrl = AppConfig.getFaqUrl();
            if (faqUrl == null || faqUrl.length() == 0) {
                root_view.findViewById(R.id.faq).setVisibility(View.GONE);
            }

            // Without in-app purchases, the whole subscription section and its divider are hidden.
            if (!IABConfig.useIAP(getActivity())) {
                root_view.findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
                root_view.findViewById(R.id.subsText).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
            }

            // Disable the restore subscription button if the required flag is false.
            if (mUserPrefs.isRestoreSubscription()) {
                // A pending restore disables buying; otherwise there is nothing to restore.
                disableTextView(root_view.findViewById(R.id.buySubButton));
            } else {
                disableTextView(root_view.findViewById(R.id.restoreSubButton));
            }

            // Disable the subscribe button if the user has already subscribed to free content.
            // Otherwise disable the link subscription button.
            if (mUserPrefs.isSubscribedToFreeContent()) {
                // Combined with the block above: restore pending and not subscribed leaves only
                // restore enabled; subscribed with no restore pending leaves only link enabled;
                // neither flag leaves only buy enabled.
                disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            } else {
                disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            }

            String pushSystem = getString(R.string.pushSystem);
            // The notification settings row, its section header and its divider are shown only
            // when a push system is configured.
            if (pushSystem.length() > 0) {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
            } else {
                root_view.findViewById(R.id.pushNotification).setVisibility(View.GONE);
                root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
                root_view.findViewById(R.id.dividerApp).setVisibility(View.GONE);
            }

            // Falls back to the name from resources when Utils.getAppName returns null or empty.
            String name = Utils.getAppName(getActivity());
            if (TextUtils.isEmpty(name)) {
                ((TextView) root_view.findViewById(R.id.appName)).setText(getResources().getString(R.string.appName));
            } else {
                ((TextView) root_view.findViewById(R.id.appName)).setText(name);
            }
            ((TextView) root_view.findViewById(R.id.versionNo)).setText("Version " + getResources().getString(R.string.appVersionString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called again from onLoginStatusChanged to refresh the login area after a dialog-based
     * login.
     */
    public void initLoginState() {
        boolean noLogin = getResources().getBoolean(R.bool.noLogin);
        if(noLogin) {
            root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
        }
        // When no explicit login URL is configured, piano apps fall back to the authentication URL
        // and auth0 apps to the authorization URL. Any other login type with an empty URL hides
        // the login area below.
        String logInUrl = AppConfig.getLoginUrl();

        if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano") &&
                TextUtils.isEmpty(logInUrl)) {
            logInUrl = AppConfig.getAuthenticationUrl();
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") &&
                TextUtils.isEmpty(logInUrl)) {
            logInUrl = AppConfig.getAuthorizationUrl();
        }

        //If there is no loginurl set for this app  or logged in as subscribed-to-free-content or noLogin.
        if (noLogin || TextUtils.isEmpty(logInUrl) || mUserPrefs.isSubscribedToFreeContent()) {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
        } else {
            root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            Button btnLogin = root_view.findViewById(R.id.login);
            String userName = null;

            // The three login sources are checked in a fixed order. The first one that reports a
            // login supplies the displayed name, so a general login takes precedence over the
            // authorisation and Auth0 states.
            if (mUserPrefs.isLoggedIn()) {
                mIsLoggedIn = true;
                userName = mUserPrefs.getLoginName();
            } else if (mUserPrefs.getAuthorisation()) {
                mIsLoggedIn = true;
                userName = mUserPrefs.getUser();
            } else if (mUserPrefs.isAuth0LoggedIn()) {
                mIsLoggedIn = true;
                userName = mUserPrefs.getAuth0UserName();
            }
            // A logged-in user cannot buy, restore or link from this screen, so all three rows are
            // disabled.
            if (mIsLoggedIn) {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
                btnLogin.setText("Log Out");
                disableTextView(root_view.findViewById(R.id.buySubButton));
                disableTextView(root_view.findViewById(R.id.restoreSubButton));
                disableTextView(root_view.findViewById(R.id.linkSubToAccButton));
            } else {
                ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            }
        }
    }

    /**
     * Posts to the UI thread so login callbacks can call it from a background thread.
     */
    public void enableUI(final boolean enable) {
        getActivity().runOnUiThread(() -> {
            root_view.findViewById(R.id.userName).setEnabled(enable);
            root_view.findViewById(R.id.password).setEnabled(enable);
            root_view.findViewById(R.id.login).setEnabled(enable);
        });
    }

    /**
     * Toggles on mIsLoggedIn. When there is no network, NetworkHelper is asked to notify and the
     * method returns without logging any event.
     */
    public void login() {
        if (!NetworkHelper.isNetworkConnected(getActivity(), true)) {
            return;
        }
        if (mIsLoggedIn) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Logout").build());
            logout();
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Login").build());
            // The whiz type and any unrecognised type both show the same login dialog. The dialog
            // reports back through onLoginStatusChanged.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                // Sets the shared static flag on MFFragmentActivity before handing over to the web
                // login activity.
                MFFragmentActivity.leaveCalled = true;

                Intent intent = new Intent(getActivity(), WebkitActivity.class);
                intent.putExtra("WebKitUrl", AppConfig.getAuthenticationUrl());
                intent.putExtra("Title", "Login");
                intent.putExtra("IsPianoLogin", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The piano result is recognised in onActivityResult by
                // WebkitActivity.RESULT_CODE_SUCCESS, not by this request code.
                startActivityForResult(intent, 108);
            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                // The spinner stays visible until one of the Auth0 callbacks at the end of this
                // class hides it.
                root_view.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                ((MFApp)getActivity().getApplication()).doAuth0Login(getActivity(), this, false);
            } else {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.setLoginStatusListener(this);
                loginDialogFragment.show(getActivity().getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }
    }

    /**
     * The whole sequence runs inside one try, so an exception in an earlier step skips the later
     * resets, including clearing mIsLoggedIn and the products table.
     */
    private void logout() {
        try {
            // The general login flag is cleared first, whichever login flow was in use.
            mUserPrefs.setLoggedIn(false);
            // Auth0 logout is handed to the application object, which reports back through
            // onLogoutSuccess or onLogoutFailure. The other branch clears all the stored
            // authorisation tokens and user details locally.
            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0") && mUserPrefs.isAuth0LoggedIn()) {
                ((MFApp)getActivity().getApplication()).doAuth0Logout(getActivity(), this);
            } else if (mUserPrefs.getAuthorisation()) {
                mUserPrefs.setAuthorisation(false);
                mUserPrefs.setAccessToken("");
                mUserPrefs.setRefreshToken("");
                mUserPrefs.setUser("");
                mUserPrefs.setExpiryDate("");
                mUserPrefs.setProductCode("");
            }
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
            FBAnalytics.setLoggedInProperty(false);
            ((MFFragmentActivity) getActivity()).showToast("Logged out.");
            ((Button) root_view.findViewById(R.id.login)).setText(R.string.login);

            // Re-enable the subscription action that matches the user's current subscription state.
            if(!mUserPrefs.isSubscribedToFreeContent() && !mUserPrefs.isRestoreSubscription()) {
                // For example, a user with neither flag set gets buy back; a subscriber gets link
                // back; a pending restore gets restore back. This undoes the disabling done at
                // login.
                enableTextView(root_view.findViewById(R.id.buySubButton));
            } else {
                if(mUserPrefs.isSubscribedToFreeContent()) {
                    enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                } else if(mUserPrefs.isRestoreSubscription()) {
                    enableTextView(root_view.findViewById(R.id.restoreSubButton));
                }
            }

            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
            AudioService.sendPlayerCommand(getActivity(), 3);
            mIsLoggedIn = false;
            // Clears all rows of the products table as part of logout.
            ProductsTable prodTable = new ProductsTable();
            prodTable.deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View v) {
        //Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed on every click, whichever row was tapped, so it does not stay
        // open over the refresh field.
        imm.hideSoftInputFromWindow(etRefreshMinutes.getWindowToken(), 0);

        // Log and handle settings screen selection item clicks.
        int id = v.getId();
        if (id == R.id.login) {
            login();
        } else if (id == R.id.aboutApp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "About App").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");

            // Phones push AboutFragment onto the back stack inside the list container; other
            // devices show it as a dialog.
            if (MFApp.isPhone()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                        .addToBackStack("ABOUT_PAGE_FRAGMENT").add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT")
                        .commit();
            } else {
                AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
                aboutDialogFragment.show(getActivity().getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
            }
        } else if (id == R.id.feedback) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Feedback").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
            sendFeedback();
        } else if (id == R.id.terms) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Terms and Conditions").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
            loadURL(AppConfig.getTermsConditionsUrl(), "Terms & Conditions");
        } else if (id == R.id.privacyPolicy) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Privacy Policy").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
            loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
        } else if (id == R.id.credits) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Credits").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
            // Passes the credits marker instead of a URL; how it is turned into content is left to
            // Utils.launchUrlInWebkit.
            Utils.launchUrlInWebkit(getActivity(), "__CREDITS__", "Licenses");
        } else if (id == R.id.pushNotification) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Notification Settings").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT")
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                    .add(R.id.fragment_container, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT")
                    .commit();
        } else if (id == R.id.loginHelp) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Login Help").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
            loadURL(AppConfig.getLoginHelpUrl(),"Login Help");
        } else if (id == R.id.faq) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "FAQ").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
            loadURL(AppConfig.getFaqUrl(),"Frequently Asked Questions");
        } else if (id == R.id.forgotPassword) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Forgot Password").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
            loadURL(AppConfig.getForgotPasswordUrl(),"Forgot Password");
        } else if (id == R.id.buySubButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Buy Subscription").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
            // This is the extra that onCreateView reads back into mCallerActivity when this
            // fragment is hosted by SubscriptionActivity's caller chain.
            intent.putExtra("CallerActivity", getActivity().getClass());
            startActivity(intent);
        } else if (id == R.id.restoreSubButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Restore Subscription").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");

            restoreSubscription();
        } else if (id == R.id.linkSubToAccButton) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Link Subscription").build());
            WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
            startActivity(new Intent(getActivity(), CreateAccountActivity.class));
        } else if (id == R.id.dontSellMyInfo) {
            // Re-checks the flag, since the click handler is shared by all rows.
            if (AppConfig.isCCPAEnabled()) {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "DNS").build());
                WhizGoogleAnalytics.logEvent("Settings", "Selection", "DNS");

                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack("PRIVACY_SETTINGS_FRAGMENT")
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
                        .add(R.id.fragment_container, new PrivacySettingsFragment(), "PRIVACY_SETTINGS_FRAGMENT")
                        .commit();
            }
        }
    }

    /**
     * Shows a progress dialog, waits 2000 ms on the restore button's handler, then shows a success
     * dialog. The progress dialog is dismissed only inside the OK action.
     */
    private void restoreSubscription() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        progressDialog.setMessage("Restoring your subscriptions on this device...");
        progressDialog.setTitle("Restore");
        progressDialog.show();

        root_view.findViewById(R.id.restoreSubButton).postDelayed(() -> {
            Runnable okRunnable = () -> {
                // Marks the user as subscribed and clears the pending restore before updating the
                // UI, so a following onResume sees the new state.
                mUserPrefs.setSubscribedToFreeContent(true);
                mUserPrefs.setRestoreSubscription(false);
                Analytics.logEvent("Settings", "Selection", "Restore Subscription");
                WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
                // View changes are posted to the UI thread because the OK action may run from the
                // dialog helper's thread.
                getActivity().runOnUiThread( () -> {
                    disableTextView(root_view.findViewById(R.id.restoreSubButton));
                    disableTextView(root_view.findViewById(R.id.buySubButton));
                    if(getResources().getBoolean(R.bool.noLogin)) {
                        root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
                    } else {
                        enableTextView(root_view.findViewById(R.id.linkSubToAccButton));
                    }
                    root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
                    progressDialog.dismiss();
                });
            };
            Utils.showDialog(getActivity(), Utils.getAppName(getActivity()), "Subscription Restored Successfully", null, "Ok", null, okRunnable);
        }, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Standard RESULT_OK is checked first, and only the two email request codes produce a
        // toast. Any other result code equal to WebkitActivity.RESULT_CODE_SUCCESS is treated as a
        // completed piano login.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT) {
                ((MFFragmentActivity) getActivity()).showToast("Successfully sent the email.");
            }
        } else if (resultCode == WebkitActivity.RESULT_CODE_SUCCESS) {
            // Reads a fresh UserPrefs so it picks up the user name the web login activity stored.
            UserPrefs userPrefs = new UserPrefs(getActivity());
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userPrefs.getUser());
            ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
            ((MFFragmentActivity) getActivity()).showToast("Login successful.");
            mIsLoggedIn = true;
        }
    }

    /**
     * Reports free space on the data partition in whole megabytes. For example, 1,000,000
     * available blocks of 4096 bytes give 4,096,000,000 / 1,048,576 = 3906 MB after integer
     * division.
     */
    private String getMemoryInfo() {
        StringBuilder buffer = new StringBuilder();
        StatFs stat = null;
        long availableBlocks, blockSize;
        try {
            File path = Environment.getDataDirectory();
            stat = new StatFs(path.getPath());
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            buffer.append("\n\nAvailable Memory - ").append((availableBlocks * blockSize) / (1024 * 1024)).append("MB\n");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the email simply has no memory line, because an empty string is
            // concatenated.
            return "";
        }
        return buffer.toString();
    }

    /**
     * Gathers two identifiers asynchronously before composing the email. Either lookup may fail,
     * in which case "NOT FOUND" is sent in its place, so the email is always attempted.
     */
    private void sendFeedback() {
        FirebaseAnalytics.getInstance(MFApp.getContext()).getAppInstanceId().addOnCompleteListener(task -> {
            String faid;
            if (task.isSuccessful()) {
                faid = task.getResult();
            } else {
                faid = "NOT FOUND";
            }

            // Nested inside the first callback so both identifiers are known when sendEmail runs.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task1 -> {
                String fiid;
                if (task1.isSuccessful()) {
                    fiid = task1.getResult();
                } else {
                    fiid = "NOT FOUND";
                }
                sendEmail(faid, fiid, REQ_CODE_SEND_FEEDBACK);
            });
        });
    }

    /**
     * Appends device and app details after a marker line so the user writes feedback above it.
     * Each push token or ID line is included only when its value is non-empty.
     */
    private void sendEmail(String faid, String fiid, int type) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        try {
            UserPrefs prefs = new UserPrefs(getContext());
            final String tokenFB = prefs.getPushToken();
            String tokenFBMsg = "";
            if (!TextUtils.isEmpty(tokenFB)) {
                tokenFBMsg = "\n\nTokenFB: " + tokenFB + "\n";
            }

            final String tokenUA = prefs.getUAChannelID();
            String tokenUAMsg = "";
            if (!TextUtils.isEmpty(tokenUA)) {
                tokenUAMsg = "\n\nTokenUA: " + tokenUA + "\n";
            }

            final String oneSignalPushUserId = new UserPrefs(getContext()).getOneSignalPushUserId();
            String tokenOSPMsg = "";
            if (!TextUtils.isEmpty(oneSignalPushUserId)) {
                tokenOSPMsg = "\n\nTokenOSP: " + oneSignalPushUserId + "\n";
            }

            final String faidMsg = "\n\nFAID: " + faid;
            final String fiidMsg = "\n\nFIID: " + fiid;

            final String clientId = WhizGoogleAnalytics.getClientId();
            String gaClientId = "";
            if (!TextUtils.isEmpty(clientId)) {
                gaClientId = "\n\nGoogle Analytics Id:\n" + clientId;
            }

            // Body layout: blank lines for the user's text, the marker lines, then version name
            // and code, manufacturer and model, OS release and build, free memory, tokens, and the
            // analytics IDs.
            final String details = "\n\n\n\n\n<< Write feedback above this line >>\n\n<< App information below. Do not modify >>\n\n*Technical Information*\n\nApp Version# "
                    + getString(R.string.appVersionString) + " (" + Utils.getAppVersionCode(getContext()) + ")"
                    + "\n\nPhone Model " + Build.MANUFACTURER + " (" + Build.MODEL + ")"
                    + "\n\nOS v " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ");"
                    + getMemoryInfo() + tokenFBMsg + tokenUAMsg + tokenOSPMsg + faidMsg + fiidMsg + gaClientId;

            String[] recipients = new String[1];
            recipients[0] = AppConfig.getFeedbackEmail();
            String title = "";
            // Any type other than REQ_CODE_SEND_FEEDBACK gets the Support Request subject.
            if (type == REQ_CODE_SEND_FEEDBACK) {
                title = " "+"Feedback";
            } else {
                title = " "+"Support Request";
            }
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAppName(getActivity()) + title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, details);
            // message/rfc822 restricts the direct send to apps that handle email.
            emailIntent.setType("message/rfc822");
            startActivityForResult(emailIntent, type);
        } catch (ActivityNotFoundException ex) {
            String title;
            if (type == REQ_CODE_SEND_FEEDBACK) {
                title = "Submit Feedback";
            } else {
                title = "Request Support";
            }
            startActivityForResult(Intent.createChooser(emailIntent, title), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from opening the URL are printed and otherwise ignored, so a failing link leaves
     * the user on this screen.
     */
    private void loadURL(String url,String title) {
        try {
            Utils.launchUrl(getActivity(), url, title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gray text plus disabled and non-clickable, so onClick receives nothing from the row until
     * enableTextView is called.
     */
    private void disableTextView(TextView view) {
        view.setTextColor(Color.GRAY);
        view.setEnabled(false);
        view.setClickable(false);
    }

    /**
     * Sets black text, replacing the app colour state list that setupButton applied.
     */
    private void enableTextView(TextView view) {
        view.setTextColor(Color.BLACK);
        view.setEnabled(true);
        view.setClickable(true);
    }

    @Override
    public void onLoginResponseReceived(boolean loginSuccess, final String errorMsg, boolean isSocialLogin, boolean dataRetrieveResult) {
        try {
            if (loginSuccess) {
                // Only the first success is handled. Once mIsLoggedIn is true, further success
                // callbacks change nothing, and failures are not reported as errors either.
                if (!mIsLoggedIn) {
                    mIsLoggedIn = true;
                    mUserPrefs.setLoggedIn(true);

                    // The credentials are read back from the form fields at callback time and
                    // stored with the login name.
                    final String userName = ((EditText) root_view.findViewById(R.id.userName)).getText().toString();
                    final String password = ((EditText) root_view.findViewById(R.id.password)).getText().toString();
                    mUserPrefs.setLoginName(userName);
                    FBAnalytics.setLoggedInProperty(true);
                    mUserPrefs.setPassword(password);
                    // View updates are posted to the UI thread because this callback may arrive on
                    // a background thread. The form fields are hidden and all three subscription
                    // rows disabled, as in initLoginState.
                    getActivity().runOnUiThread(() -> {
                        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + userName);
                        root_view.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
                        root_view.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                        root_view.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
                        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                        WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");

                        disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                        disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                        disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));

                        ((MFFragmentActivity) getActivity()).showToast("Login successful.");
                    });
                }
            } else {
                if (!mIsLoggedIn) {
                    // Shows the server message when one is given, otherwise the generic
                    // incorrect-credentials text.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(),
                            errorMsg == null ? "Incorrect username/password. Please try again." : errorMsg, Toast.LENGTH_LONG).show());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The form is re-enabled after a failure, or after a success once data retrieval has
            // finished. For example, success with dataRetrieveResult false leaves the form
            // disabled until a later callback arrives.
            if (!loginSuccess || dataRetrieveResult) {
                enableUI(true);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user-driven moves are stored. Each step saves at once, so dragging across several
        // steps saves each one and logs an event per step.
        if ((seekBar != null) && fromUser) {
            try {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Font Size").build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reverses the mapping in onCreateView. With a minimum of 12 and a step of 2, progress
            // 3 gives 3*2+12 = 18.
            int fontSize = (seekBar.getProgress() * UIUtils.FONT_SIZE_STEP) + UIUtils.MIN_FONT_SIZE;
            new UserPrefs(getActivity()).setFontSize(fontSize);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reads the field rather than the callback arguments, and skips empty text so clearing the
     * field keeps the last stored interval. Each keystroke saves: typing 15 stores 1 and then 15.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (etRefreshMinutes != null) {
            String refreshMinutes = etRefreshMinutes.getText().toString();
            if (!TextUtils.isEmpty(refreshMinutes)) {
                try {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings").add(FBAnalytics.Param.SETTINGS_ITEM, "Refresh Interval").build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new UserPrefs(getActivity()).setUpdateInterval(Integer.parseInt(refreshMinutes));
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when the refresh field loses focus.
        if (!hasFocus) {
            if (v instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onLoginStatusChanged(boolean isLoggedIn) {
        getActivity().runOnUiThread(this::initLoginState);
    }

    @Override
    public void onLoginSuccess() {
        ((TextView) root_view.findViewById(R.id.loginPrompt)).setText("Logged in as: " + new UserPrefs(getActivity()).getAuth0UserName());
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
        ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
        mIsLoggedIn = true;
    }

    @Override
    public void onLoginFailure() {
        // Only the spinner is hidden, so the button and prompt keep their logged-out state.
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutSuccess() {
        // Hides the spinner. The button, the prompt and the subscription rows were already reset
        // by logout.
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onLogoutFailure() {
        root_view.findViewById(android.R.id.progress).setVisibility(View.GONE);
    }
}

/*
 * Collects a new user's details, checks them on the device, then sends them with the store
 * purchase receipt to create an account. onCreate builds the UI and starts billing setup, whose
 * callback saves the receipt into a field that createAccount reads later. createAccount runs the
 * network call on a worker thread with a busy dialog shown, and onResponseReceived moves back to
 * the UI thread to dismiss it and swap in the success layout. Back and the back button open a nag
 * dialog instead of closing the screen.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.regex.Pattern;

/**
 * Shows Create Account UI & processes user input
 *
 */
public class CreateAccountActivity extends MFFragmentActivity implements View.OnClickListener, UserAccount.NetworkResponseListener {

    /**
     * Read from the "CallerActivity" extra. Only whether it is null matters: it decides if
     * declining sets RESULT_OK.
     */
    private Class<?> mCallerActivity;
    private ProgressDialog mBusyDlg = null;
    /**
     * Set by the billing setup callback and null until that callback has run, so a form sent
     * earlier carries a null "receipt".
     */
    private String purchaseReceipt = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);
        mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
        setupUI();
        getPurchaseReceipt();
    }

    /**
     * Setup Create Account UI
     */
    private void setupUI() {
        View v = findViewById(R.id.header);
        ImageView iv = findViewById(R.id.bannerImage);
        UIUtils.paintBanner(iv, v);
        // Created once here, shown by createAccount and dismissed by onResponseReceived.
        mBusyDlg = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        mBusyDlg.setMessage("Please wait. Creating account...");
    }

    /**
     * Save the purchase receipt for linking with user-account
     */
    private void getPurchaseReceipt() {
        IABConfig cfg = new IABConfig(this);
        String key = cfg.getGoogleLicenseKey();
        IabHelper helper = new IabHelper(this, key);
        // The setup result is ignored; once setup calls back, whatever receipt the helper holds is
        // stored.
        helper.startSetup(iabResult -> purchaseReceipt = helper.getPurchaseReceipt());
    }

    @Override
    public void onBackPressed() {
        // Overrides the base back handling, so back never closes this screen directly; leaving
        // goes through the dialog's "Not now" action.
        showNagScreen();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.okButton) {
            setResult(RESULT_OK);
            finish();
        }
        else if (id == R.id.back) {
            showNagScreen();
        }
        else if (id == R.id.faqs) {
            loadURL(AppConfig.getFaqUrl(), "FAQs");
        }
        else if (id == R.id.privacyPolicy) {
            loadURL(AppConfig.getPrivacyPolicyUrl(), "Privacy Policy");
        }
        else if (id == R.id.terms) {
            loadURL(AppConfig.getTermsConditionsUrl(), "Terms of Service");
        }
        else if (id == R.id.createAccount) {
            createAccount();
        }
        else if (id == R.id.linkAccount) {
            // This screen is finished so that back from the link screen does not return to the
            // form.
            startActivity(new Intent(this, LinkAccountActivity.class));
            finish();
        }
    }

    /**
     * Open the url in web browser
     *
     * @param url: Url to open
     * @param title: Tab title
     */
    private void loadURL(final String url, final String title) {
        try {
            Utils.launchUrl(this, url, title);
            overridePendingTransition(R.anim.grow_20percent, R.anim.fade_out);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a Nag dialog with options to create account or not
     */
    private void showNagScreen() {
        String msg = "You must have an account to view stories outside of the Example News app.";
        // No action is passed for "Create account". Only "Not now" gets the lambda that ends the
        // screen.
        Utils.showDialog(this, "", msg, "Create account", "Not now",
                         null, () -> {
                    // User clicked "Not now" button
                    if (mCallerActivity != null) {
                        // A result is set only when a caller class was supplied; otherwise the
                        // screen finishes with the default result.
                        setResult(RESULT_OK);
                    }
                    finish();
                });
    }

    /**
     * Validate user input and create a new user account
     */
    private void createAccount() {
        // Fields are checked top to bottom and the first failure returns with one toast, so each
        // tap reports at most one problem.
        String firstName = getInputText(R.id.firstName, true);
        if (firstName == null) return;

        String lastName = getInputText(R.id.lastName, true);
        if (lastName == null) return;

        String email = getInputText(R.id.email, true);
        if (email == null) return;

        Pattern ePattern = Patterns.EMAIL_ADDRESS;
        java.util.regex.Matcher m = ePattern.matcher(email);
        boolean matches = m.matches();
        if (!matches) {
            findViewById(R.id.email).requestFocus();
            showToast("Please enter a valid email address");
            return;
        }

        String userName = getInputText(R.id.userName, true);
        if (userName == null) return;

        String password = getInputText(R.id.password, true);
        if (password == null) return;

        String verifyPassword = getInputText(R.id.verifyPassword, true);
        if (verifyPassword == null) return;
        // Exact, case-sensitive comparison; both values are already known to be non-empty.
        if (!password.equals(verifyPassword)) {
            showToast("Passwords do not match!");
            return;
        }

        // Parameters
        Bundle params = new Bundle();
        params.putString("firstname", firstName);
        params.putString("lastname", lastName);
        params.putString("email", email);
        params.putString("username", userName);
        params.putString("password", password);
        params.putString("receipt", purchaseReceipt);
        // Shown before the thread starts so that a quick response cannot dismiss it before it
        // appears.
        mBusyDlg.show();        // Show busy dialog

        // Create the account on a dedicated thread
        new Thread() {
            @Override
            public void run() {
                UserAccount ua = new UserAccount(CreateAccountActivity.this);
                ua.createAccount(params);
            }
        }.start();
    }

    /**
     * Get value of an EditText
     *
     * @param inputBoxId: Resource id of the EditText
     * @param isMandatory: Is input mandatory
     * @return: EditTExt value
     */
    private String getInputText(final int inputBoxId, boolean isMandatory) {
        EditText editText = findViewById(inputBoxId);
        String inputText = editText.getText().toString();
        // An empty field yields null and a toast built from its hint, e.g. hint "Email" gives
        // "Please enter Email". Optional fields return the empty text.
        if (isMandatory && (inputText == null || inputText.length() == 0)) {
            showToast("Please enter " + editText.getHint());
            return null;
        }
        return inputText;
    }

    @Override
    public void onResponseReceived(final boolean success, final String displayMessage) {
        // Dialog and view changes must run on the UI thread, whichever thread delivers the
        // response.
        runOnUiThread(() -> {
            mBusyDlg.dismiss();
            showToast(displayMessage);
            if (success) {
                // On success the primary Google account is recorded as linked and the form is
                // replaced by the success layout. On failure only the message shows and the form
                // stays for another try.
                new UserPrefs(this).setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(this));
                findViewById(R.id.createAccountLayout).setVisibility(View.GONE);
                findViewById(R.id.successMessageLayout).setVisibility(View.VISIBLE);
            }
        });
    }
}

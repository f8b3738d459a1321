/*
 * Signs an existing user in and sends their purchase receipt to attach to that account. The
 * receipt is saved by a billing setup callback started in onCreate, and linkAccount reads it when
 * the user submits. The request runs on a worker thread with a busy dialog shown.
 * onResponseReceived posts the dialog and toast work to the UI thread and closes the screen on
 * success.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Shows Link Account UI & processes user input
 *
 */
public class LinkAccountActivity extends MFFragmentActivity implements View.OnClickListener, UserAccount.NetworkResponseListener {

    private Class<?> mCallerActivity;
    private ProgressDialog mBusyDlg = null;
    /**
     * Null until the billing setup callback stores it, and sent as-is in the "receipt" parameter.
     */
    private String purchaseReceipt = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_account);
        mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
        setupUI();
        getPurchaseReceipt();
    }

    /**
     * Setup Link Account UI
     */
    private void setupUI() {
        View v = findViewById(R.id.header);
        ImageView iv = findViewById(R.id.bannerImage);
        UIUtils.paintBanner(iv, v);
        mBusyDlg = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        mBusyDlg.setMessage("Please wait...");
    }

    /**
     * Save the purchase receipt for linking with user-account
     */
    private void getPurchaseReceipt() {
        IABConfig cfg = new IABConfig(this);
        String key = cfg.getGoogleLicenseKey();
        IabHelper helper = new IabHelper(this, key);
        // The setup result is ignored; the helper's receipt is saved whenever setup calls back.
        helper.startSetup(iabResult -> purchaseReceipt = helper.getPurchaseReceipt());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel and back both leave. RESULT_OK is set only when a caller class was passed in.
        if (id == R.id.cancel || id == R.id.back) {
            if (mCallerActivity != null) {
                setResult(RESULT_OK);
            }
            finish();
        }
        else if (id == R.id.linkAccount) {
            linkAccount();
        }
        else if (id == R.id.forgotPassword) {
            // Only closes this screen; nothing here starts a password reset.
            finish();
        }
    }

    /**
     * Verify user's input and link Google account with user's existing account
     */
    private void linkAccount() {
        // The first empty field stops submission with a toast naming its hint.
        String userName = getInputText(R.id.userName, true);
        if (userName == null) return;

        String password = getInputText(R.id.password, true);
        if (password == null) return;

        // Parameters
        Bundle params = new Bundle();
        params.putString("username", userName);
        params.putString("password", password);
        params.putString("receipt", purchaseReceipt);
        // Shown before the worker starts; onResponseReceived dismisses it.
        mBusyDlg.show();        // Show busy dialog

        // Authenticate user on a dedicated thread
        new Thread() {
            @Override
            public void run() {
                // Sends username, password and receipt together, off the UI thread.
                UserAccount ua = new UserAccount(LinkAccountActivity.this);
                ua.setReceipt(params);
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
        // isMandatory true turns empty input into null; otherwise the text, possibly empty, is
        // returned.
        if (isMandatory && (inputText == null || inputText.length() == 0)) {
            showToast("Please enter " + editText.getHint());
            return null;
        }
        return inputText;
    }

    @Override
    public void onResponseReceived(boolean success, final String displayMessage) {
        // Only the dialog and toast are posted to the UI thread.
        runOnUiThread(() -> {
            mBusyDlg.dismiss();
            showToast(displayMessage);
        });
        // This branch runs on the thread that delivered the response. The linked account is stored
        // and the screen finishes without setting a result.
        if (success) {
            new UserPrefs(this).setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(this));
            finish();
        }
    }
}

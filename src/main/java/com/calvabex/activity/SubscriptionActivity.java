/*
 * Sells one of two subscriptions through the in-app billing helper and reports the outcome to the
 * activity that started it. onCreate hides the button of any empty product id, disables both
 * buttons and enables them only after the helper's setup succeeds, so no purchase flow can start
 * before setup. A tap launches the purchase flow. Success records the subscription in UserPrefs
 * and may open the account screen, and every outcome goes through end(). onDestroy disposes the
 * helper.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Offers the monthly and yearly subscriptions of IABConfig and buys one through Play billing.
 * Ends with WebkitActivity.RESULT_CODE_SUCCESS after a purchase, RESULT_CODE_FAILURE when billing
 * or the purchase fails. After a purchase the account screen is offered (extra "CallerActivity"
 * is passed on).
 */
public class SubscriptionActivity extends MFFragmentActivity implements View.OnClickListener {

    private Class<?> mCallerActivity;
    private IabHelper mHelper;
    private IABConfig mConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity);
        // Null when the caller passed no class; it is then forwarded as null to the account
        // screen.
        mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");
        mConfig = new IABConfig(this);
        findViewById(R.id.back).setOnClickListener(this);
        setupButton(R.id.subscribeMonthly, mConfig.getProductId1M());
        setupButton(R.id.subscribeYearly, mConfig.getProductId1Y());
        enableButtons(false);

        mHelper = Utils.getIabHelper(this);
        // Without a helper the screen closes at once with a failure result, and onDestroy then
        // finds mHelper null.
        if (mHelper == null) {
            end(WebkitActivity.RESULT_CODE_FAILURE, "In-app billing is not available.");
            return;
        }
        mHelper.startSetup(result -> {
            if (result.isFailure()) {
                end(WebkitActivity.RESULT_CODE_FAILURE, "Problem setting up in-app billing: " + result);
                return;
            }
            enableButtons(true);
        });
    }

    private void setupButton(int id, String productId) {
        View button = findViewById(id);
        // An empty product id hides its button, so only configured plans are offered; a GONE view
        // receives no taps.
        button.setVisibility(TextUtils.isEmpty(productId) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
    }

    private void enableButtons(boolean enabled) {
        findViewById(R.id.subscribeMonthly).setEnabled(enabled);
        findViewById(R.id.subscribeYearly).setEnabled(enabled);
        findViewById(android.R.id.progress).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.subscribeMonthly) {
            buy(mConfig.getProductId1M());
        } else if (id == R.id.subscribeYearly) {
            buy(mConfig.getProductId1Y());
        }
    }

    private void buy(String productId) {
        // Disabling the buttons first keeps a second purchase flow from starting while one is
        // running.
        enableButtons(false);
        mHelper.launchPurchaseFlow(productId, (result, purchase) -> {
            // Only a result without failure, a non-null purchase and a purchase state of 0 count
            // as a purchase; anything else ends the screen with the failure code.
            if (result.isFailure() || purchase == null || purchase.getPurchaseState() != 0) {
                end(WebkitActivity.RESULT_CODE_FAILURE, "Purchase failed: " + result);
                return;
            }
            UserPrefs prefs = new UserPrefs(this);
            prefs.setSubscribedToFreeContent(true);
            prefs.setRestoreSubscription(false);
            // The account screen is started before end() finishes this activity, so it opens as
            // this one closes; with noLogin set, the user returns straight to the caller.
            if (!getResources().getBoolean(R.bool.noLogin)) {
                Intent intent = new Intent(this, CreateAccountActivity.class);
                intent.putExtra("CallerActivity", mCallerActivity);
                startActivity(intent);
            }
            end(WebkitActivity.RESULT_CODE_SUCCESS, "Thank you for subscribing.");
        });
    }

    private void end(int resultCode, String message) {
        showToast(message);
        // The result is set before finish() so the caller receives it.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }
}

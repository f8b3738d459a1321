/*
 * Shows a full-screen dialog that counts free story views per calendar month and prompts the
 * reader to log in. The static methods read a JSON config and the stored view counter;
 * showOverlayIfRequired picks the matching config entry, builds a five-slot message list and shows
 * the dialog. Each instance gets its counts and messages only through newInstance arguments. The
 * host activity must implement OnPaymeterDialogClosedListener: login clicks are passed to it, and
 * so is running out of free views when the dialog is destroyed.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMeterFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = PayMeterFragment.class.getName();

    private View rootView;
    private OnPaymeterDialogClosedListener dialogClosedListener;
    /**
     * Free-view limit taken from the last config entry; onDestroy compares it with the stored
     * counter.
     */
    private int mTotalFreeCount;
    private int mFreeUsedCount;
    /**
     * Five slots (message, message1 to message4), with "" for any the config left out, so indexes
     * 0 to 4 line up with the five text views.
     */
    private ArrayList<String> messageList;

    /**
     * Arguments go in a Bundle rather than fields so they are still there when the system
     * re-creates the fragment.
     */
    public static PayMeterFragment newInstance(int totalFreeCount, int freeStoriesViewed, ArrayList<String> messageList) {
        Bundle args = new Bundle();
        args.putInt("TOTAL_FREE", totalFreeCount);
        args.putInt("FREE_USED", freeStoriesViewed);
        args.putStringArrayList("MESSAGE", messageList);
        PayMeterFragment fragment = new PayMeterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields stay at 0 and null without arguments, so instances must come from newInstance;
        // later code reads messageList without a null check.
        if (getArguments() != null) {
            mTotalFreeCount = getArguments().getInt("TOTAL_FREE");
            mFreeUsedCount = getArguments().getInt("FREE_USED");
            messageList = getArguments().getStringArrayList("MESSAGE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window w = d.getWindow();
        // Window features must be requested before the dialog's content is set, so this happens
        // here at dialog creation.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.setBackgroundDrawableResource(R.drawable.bg_white_rounded_corners_with_inset);
        return d;
    }

    @Override
    public void onResume() {
        // Applied on each resume so the dialog fills the screen and is not wrapped to its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Background and full-screen size are applied again so they hold in the new configuration.
        Window w = getDialog().getWindow();
        w.setBackgroundDrawableResource(R.drawable.bg_white_rounded_corners_with_inset);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only listener, and attaching to any other context fails at
        // once.
        if (context instanceof OnPaymeterDialogClosedListener)
            dialogClosedListener = (OnPaymeterDialogClosedListener) context;
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPaymeterDialogClosedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dialogClosedListener = null;
    }

    /**
     * Index 0 is skipped because the default layout also uses it; only message1 to message4
     * decide. Example: ["A", "", "B", "", ""] returns true at i = 2, and ["A", "", "", "", ""]
     * returns false.
     */
    private boolean shallUseCustomPaymeter() {
        String s;

        for (int i=1; i < messageList.size(); i++) {
            s = messageList.get(i);
            if (s != null && s.length() > 0)
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String messageString;

        boolean useCustomPaymeterMessages = shallUseCustomPaymeter();
        rootView = inflater.inflate(R.layout.paymeter_overlay, container, false);
        View cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        if (cancelButton instanceof Button)
            UIUtils.setAppColor((Button) cancelButton);
        Button loginButton = rootView.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        UIUtils.setAppColor(loginButton);

        // Custom mode fills each view from its own slot and hides views whose slot is empty.
        if (useCustomPaymeterMessages) {
            setMessageTextView(R.id.message, 0);
            setMessageTextView(R.id.message1, 1);
            setMessageTextView(R.id.message2, 2);
            setMessageTextView(R.id.message3, 3);
            setMessageTextView(R.id.message4, 4);
        }
        else {
            // Default mode uses slot 0, or a generated sentence with the counts, e.g. "You have
            // read 4 of 5 free items...".
            messageString = messageList.get(0);
            if (TextUtils.isEmpty(messageString))
                messageString = "You have read " + mFreeUsedCount + " of " + mTotalFreeCount + " free items for this month. Please login to view complete story.";
            setMessageTextView(R.id.message, 0);
            TextView t0 = rootView.findViewById(R.id.message);
            // Falls back to message1 for layouts that have no message view.
            if (t0 == null) {
                t0 = rootView.findViewById(R.id.message1);
            }
            t0.setText(messageString);
        }
        return rootView;
    }

    /**
     * Returns false, leaving the view untouched, when the layout lacks resId; returns false and
     * hides the view when the index is past the list end or the slot is empty. It returns true
     * only when text was shown.
     */
    private boolean setMessageTextView(int resId, int messageIndex) {
        TextView tv = rootView.findViewById(resId);
        if (tv == null)
            return false;
        String msg = null;
        if (messageList.size() > messageIndex)
            msg = messageList.get(messageIndex);
        if (TextUtils.isEmpty(msg)) {
            tv.setVisibility(View.GONE);
            return false;
        }
        tv.setVisibility(View.VISIBLE);
        tv.setText(msg);
        return true;
    }

    public static boolean isPayMeterEnabled(Context context) {
        try {
            String paymeterConfig = AppConfig.getPaymeterConfig();
            if (paymeterConfig == null || paymeterConfig.length() == 0)
                return true;

            // Rolls the counter back to 0 when the stored month differs from the current one;
            // Calendar.MONTH is 0 to 11.
            UserPrefs userPrefs = new UserPrefs(context);
            int freeStoryViewed = userPrefs.getFreeStoryViewedCount();

            int lastFreeStoryViewedInMonth = userPrefs.getLastFreeStoryViewedInMonth();
            int currMonth = Calendar.getInstance().get(Calendar.MONTH);
            if (lastFreeStoryViewedInMonth != currMonth) {
                freeStoryViewed = 0;
                userPrefs.setFreeStoryViewedCount(0);
                userPrefs.setLastFreeStoryViewedInMonth(currMonth);
            }

            JSONObject configJson = new JSONObject(paymeterConfig);
            JSONArray configArray = configJson.getJSONArray("paymeter_config");
            // Only the last entry's count is used as the monthly limit. Example: counts [3, 5]
            // with 5 views gives true, and 4 views gives false.
            JSONObject obj = configArray.getJSONObject(configArray.length() - 1);
            int totalFreeStories = obj.getInt("count");
            if (freeStoryViewed >= totalFreeStories)
                return true;
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the dialog is shown now or is already showing. Returns false for
     * subscription status 2 or an empty config, and the counter is left alone in those cases.
     * Otherwise the counter goes up by one after the check, whether or not anything was shown.
     */
    public static boolean showOverlayIfRequired(MFFragmentActivity callerActivity, ContentTable.ContentItem item) {
        int freeStoryViewed;
        try {
            if (Subscription.getStatus(callerActivity, item) == 2)
                return false;

            String paymeterConfig = AppConfig.getPaymeterConfig();
            if (paymeterConfig == null || paymeterConfig.length() == 0)
                return false;

            FragmentManager fm = callerActivity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(TAG);

            // A fragment already under TAG means the dialog is open; returning here also leaves
            // the counter unchanged.
            if (fragment != null) {
                Utils.log("showOverlayIfRequired() already showing");
                return true;
            }

            UserPrefs userPrefs = new UserPrefs(callerActivity);
            freeStoryViewed = userPrefs.getFreeStoryViewedCount();

            int lastFreeStoryViewedInMonth = userPrefs.getLastFreeStoryViewedInMonth();
            int currMonth = Calendar.getInstance().get(Calendar.MONTH);
            if (lastFreeStoryViewedInMonth != currMonth) {
                freeStoryViewed = 0;
                userPrefs.setFreeStoryViewedCount(0);
                userPrefs.setLastFreeStoryViewedInMonth(currMonth);
            }

            JSONObject configJson = new JSONObject(paymeterConfig);
            JSONArray configArray = configJson.getJSONArray("paymeter_config");
            JSONObject storyViewedConfig = null;
            String messageString;
            int arrayLength = configArray.length();
            int index = arrayLength - 1;
            // The total comes from the last entry, and index marks that entry so it can match any
            // count at or past its limit.
            int totalFreeStories = configArray.getJSONObject(index).getInt("count");
            boolean paymeterShown = false;
            ArrayList<String> messageList = new ArrayList<>();

            for(int i=0; i<arrayLength; i++) {
                if (configArray.isNull(i))
                    continue;

                storyViewedConfig = configArray.getJSONObject(i);
                int freeStoriesInConfig = storyViewedConfig.getInt("count");
                // An entry matches when the reader is one view short of its count; the last entry
                // also matches any count at or beyond its limit. Example: counts [3, 5] with 2
                // views matches entry 0, with 4 matches entry 1, and with 7 matches entry 1. Only
                // the first match is used because of the break.
                if (freeStoryViewed == freeStoriesInConfig - 1 || (i == index && freeStoryViewed >= freeStoriesInConfig)) {
                    // When the resource flag is false, a matching entry shows nothing but the
                    // counter still goes up below.
                    if (callerActivity.getResources().getBoolean(R.bool.showPaymeterPopup)) {
                        String overlayUrl = storyViewedConfig.optString("overlay_url");
                        Intent intent = new Intent(callerActivity, PayMeterFragment.class);
                        intent.putExtra("FreeViewedCount", freeStoriesInConfig);
                        intent.putExtra("TotalFreeCount", totalFreeStories);
                        intent.putExtra("OverlayUrl", overlayUrl);

                        // Each of the five keys adds a string, empty if absent, so the slot order
                        // always matches the view order.
                        messageString = storyViewedConfig.optString("message");
                        if (!TextUtils.isEmpty(messageString))
                            messageList.add(messageString);
                        else
                            messageList.add("");

                        messageString = storyViewedConfig.optString("message1");
                        if (!TextUtils.isEmpty(messageString))
                            messageList.add(messageString);
                        else
                            messageList.add("");

                        messageString = storyViewedConfig.optString("message2");
                        if (!TextUtils.isEmpty(messageString))
                            messageList.add(messageString);
                        else
                            messageList.add("");

                        messageString = storyViewedConfig.optString("message3");
                        if (!TextUtils.isEmpty(messageString))
                            messageList.add(messageString);
                        else
                            messageList.add("");

                        messageString = storyViewedConfig.optString("message4");
                        if (!TextUtils.isEmpty(messageString))
                            messageList.add(messageString);
                        else
                            messageList.add("");

                        DialogFragment paymeterFrag = PayMeterFragment.newInstance(totalFreeStories, freeStoryViewed, messageList);
                        paymeterFrag.show(callerActivity.getSupportFragmentManager(), TAG);
                        paymeterShown = true;
                        break;
                    }
                }
            }

            // Written after the check, so a view's own number decides what is shown. Example: 4
            // stored gives the prompt for count 5, then 5 is stored.
            userPrefs.setFreeStoryViewedCount(freeStoryViewed + 1);
            userPrefs.setLastFreeStoryViewedInMonth(currMonth);
            return paymeterShown;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel only dismisses the dialog; login tells the host first and then dismisses.
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.login) {
            try {
                // Exceptions from the listener are printed, so the dialog still closes.
                dialogClosedListener.OnPaymeterDialogClosed(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By now showOverlayIfRequired has stored the increased counter. Example: total 5, shown
        // at 4 views, 5 stored, so OnAllFreeUsed fires.
        UserPrefs userPrefs = new UserPrefs(getContext());
        int freeStoryViewed = userPrefs.getFreeStoryViewedCount();
        if (mTotalFreeCount == freeStoryViewed) {
            try {
                dialogClosedListener.OnAllFreeUsed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The host activity implements this and receives both callbacks.
     */
    public interface OnPaymeterDialogClosedListener {
        void OnPaymeterDialogClosed(boolean login);
        void OnAllFreeUsed();
    }
}

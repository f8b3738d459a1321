/*
 * Shows a privacy settings screen with a switch for the opt-out and buttons to request or delete
 * user data by email, plus a link to the privacy policy. Changes go straight to CCPAHelper. An
 * optional listener is told once when the fragment detaches.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.Utils;

public class PrivacySettingsFragment extends Fragment {

    public static final String TAG = "PRIVACY_SETTINGS_FRAGMENT";
    /**
     * Kept across onCreateView calls, so the view and its listeners are built only once for each
     * fragment instance.
     */
    private View rootView = null;
    private OnDNSClosedListener dnsClosedListener;

    public void setDnsClosedListener(OnDNSClosedListener dnsClosedListener) {
        this.dnsClosedListener = dnsClosedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view unchanged, so the switch is not reset from the stored
        // settings.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.privacy_settings_fragment, container, false);
            View v = rootView.findViewById(R.id.back);
            UIUtils.setAppColorStateList(v);
            v.setOnClickListener(view -> getActivity().onBackPressed());

            SwitchCompat dntSwitch = rootView.findViewById(R.id.dontSellMyInfoSwitch);
            UIUtils.setAppColor(dntSwitch);
            Log.d("Privacy Settings", "Don't Sell My Info (default): " + CCPAHelper.getSettings().rdpValue);
            // Checked only when rdpValue is 1, and set before the listener is added, so loading
            // the stored value does not write it back.
            dntSwitch.setChecked(CCPAHelper.getSettings().rdpValue == 1);
            dntSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                CCPAHelper.setOptInPrefs(isChecked);
                Log.d("Privacy Settings", "Don't Sell My Info: " + isChecked);
            });

            v = rootView.findViewById(R.id.requestData);
            // The boolean picks the email type: false asks for a copy of the data, true asks for
            // deletion.
            v.setOnClickListener(view -> CCPAHelper.sendDataRequestEmail(getActivity(), false));
            UIUtils.setAppColorStateList(v);
            v = rootView.findViewById(R.id.deleteData);
            v.setOnClickListener(view -> CCPAHelper.sendDataRequestEmail(getActivity(), true));
            UIUtils.setAppColorStateList(v);
            v = rootView.findViewById(R.id.ccpaPrivacyPolicy);
            v.setOnClickListener(view -> Utils.launchUrl(getActivity(), AppConfig.getPrivacyPolicyUrl(), "Privacy Policy"));
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after the call so the listener fires only once, even if the fragment is attached
        // again.
        if (dnsClosedListener != null) {
            dnsClosedListener.onDNSScreenClosed();
            dnsClosedListener = null;
        }
    }

    /**
     * Callers set this through setDnsClosedListener to learn when the screen has closed.
     */
    public interface OnDNSClosedListener {
        void onDNSScreenClosed();
    }
}

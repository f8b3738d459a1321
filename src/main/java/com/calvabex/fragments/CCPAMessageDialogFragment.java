/*
 * Inflates the notice and forwards each button tap to the listener the host sets. The fragment
 * neither stores an answer nor removes itself.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;

/**
 * The California privacy notice, shown over the bottom of the section front. The host removes it
 * when either button is tapped.
 */
public class CCPAMessageDialogFragment extends Fragment {

    public interface OnClickListener {
        void onCCPAActionAccepted();

        void onCCPAClickHereClicked();
    }

    private OnClickListener onClickListener;

    /**
     * Until a listener is set, or after it is set to null, taps on either button do nothing.
     */
    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ccpa_message_fragment, container, false);
        rootView.findViewById(R.id.ccpaAccept).setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCCPAActionAccepted();
        });
        rootView.findViewById(R.id.ccpaClickHere).setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCCPAClickHereClicked();
        });
        return rootView;
    }
}

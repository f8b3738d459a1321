package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.Utils;

/**
 * Asked once, while push is still "not configured": allowing turns push on with the default
 * topics, sound and vibration; declining turns it off. Either answer ends the "not configured"
 * state, and the host goes on when the dialog closes.
 */
public class PushNotificationConsentDialogFragment extends DialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;
    private boolean isAnswered = false;

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        return new AlertDialog.Builder(getActivity())
                .setTitle(Utils.getAppName(getActivity()))
                .setMessage("Would you like to get notifications of breaking news and top stories?")
                .setPositiveButton("Allow", (dialog, which) -> {
                    isAnswered = true;
                    FCMTopicManager.enablePush(true);
                    WhizFCMInterface.setSoundEnabled(context, true);
                    WhizFCMInterface.setVibrationEnabled(context, true);
                })
                .setNegativeButton("Don't allow", (dialog, which) -> {
                    isAnswered = true;
                    FCMTopicManager.enablePush(false);
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only an answer closes it; a dismissal while the activity goes away is not one.
        if (isAnswered && onDialogClosedListener != null)
            onDialogClosedListener.onDialogClosed();
    }
}

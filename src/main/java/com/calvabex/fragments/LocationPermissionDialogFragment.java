/*
 * Shows a bottom sheet that explains location sharing. It has share and cancel buttons that tell
 * an optional listener which was chosen and then close, plus links that open the terms and privacy
 * pages. On Android 10 and above, the message also names the background-location option, using a
 * fixed English label on 10 and the package manager's label from 11 on. When shown, the sheet is
 * forced fully expanded and cannot be dragged.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

public class LocationPermissionDialogFragment extends BottomSheetDialogFragment {

    private LocationPermissionEventListener eventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogViewGroup = inflater.inflate(R.layout.location_permission_info_dialog, container);
        try {
            TextView tvMsg2 = dialogViewGroup.findViewById(R.id.tvMessage2);
            // Below Android 10, only the base message is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String optionLabel = "Allow all the time";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android 11 on, the label comes from the system, so it matches the
                    // wording of the device's own permission screen.
                    optionLabel = getContext().getPackageManager().getBackgroundPermissionOptionLabel().toString();
                }

                String msgPart1 = getString(R.string.bgLocationMessageQ, optionLabel);

                // Joins the base message, a space, and the formatted option sentence.
                tvMsg2.setText(getString(R.string.bgLocationMessage2) + " " + msgPart1);
            } else {
                tvMsg2.setText(R.string.bgLocationMessage2);
            }

            // The listener runs before dismiss. With no listener set, the button still closes the
            // sheet.
            dialogViewGroup.findViewById(R.id.btnShareLocation).setOnClickListener(view -> {
                if (eventListener != null) {
                    eventListener.onPositiveButtonClicked();
                }
                dismiss();

            });

            dialogViewGroup.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                if (eventListener != null) {
                    eventListener.onNegativeButtonClicked();
                }
                dismiss();
            });

            dialogViewGroup.findViewById(R.id.tvTermsLink).setOnClickListener(view -> {
                String termsUrl = AppConfig.getTermsConditionsUrl();
                Utils.launchUrlInWebkit(getActivity(), termsUrl, null);
            });

            dialogViewGroup.findViewById(R.id.tvPrivacyLink).setOnClickListener(view -> {
                String privacyUrl = AppConfig.getPrivacyPolicyUrl();
                Utils.launchUrlInWebkit(getActivity(), privacyUrl, null);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialogViewGroup;
    }

    /**
     * Kept only in a plain field, so after the fragment is recreated the listener is null and both
     * buttons just dismiss.
     */
    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back-press or outside-touch cancellation is only logged; neither listener method is
        // called on this path.
        Log.d("MF", "Location permission info dialog cancelled");
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The design_bottom_sheet frame is looked up once the dialog is showing, because
        // setupFullHeight needs it.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            setupFullHeight(d);
        });
        return dialog;
    }

    /**
     * Expands the sheet and turns off dragging, so it cannot be collapsed by swiping; it closes
     * through its buttons or cancellation. The peek height is copied from the sheet's layout
     * height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);
        behavior.setDraggable(false);

    }


    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}

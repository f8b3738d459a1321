/*
 * Shows a slider in a small dialog at the top end of the screen and stores the chosen article font
 * size. A slider position maps to MIN_FONT_SIZE plus a multiple of FONT_SIZE_STEP. Each user move
 * saves the size in UserPrefs, tells the host through OnFontSizeChangedListener and logs an
 * analytics event. The host context must implement the listener, or attaching fails.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

public class FontSettingsFragment extends DialogFragment {
	public static final String TAG = "FONT_SETTINGS_DIALOG_FRAGMENT";
	private OnFontSizeChangedListener mListener;
	private View rootView;

	public FontSettingsFragment() {
		// Required empty public constructor
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is the host context itself; any other host is rejected with an exception at
		// attach time.
		if (context instanceof OnFontSizeChangedListener) {
			mListener = (OnFontSizeChangedListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFontSizeChangedListener");
		}

	}

	/**
	 * Removes the dialog title and makes the window background transparent.
	 */
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must come before the dialog gets its content, which is why it is applied
		// here.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return dialog;
	}

	@Override public void onResume() {
		// Resizing on resume and on configuration change picks up the dimension values for the
		// current configuration.
		setupDialogWindow();
		super.onResume();
	}

	@Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
		setupDialogWindow();
		super.onConfigurationChanged(newConfig);
	}

	private void setupDialogWindow() {
		try {
			Window window = getDialog().getWindow();
			window.setLayout(this.getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogWidth),
					this.getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogHeight));
			window.setGravity(Gravity.TOP | Gravity.END);
			WindowManager.LayoutParams params = window.getAttributes();
			// Margins are fractions of the available space: 0.1 moves the dialog down by a tenth
			// of the height, and 0.01 moves it in from the end by a hundredth of the width.
			params.verticalMargin = 0.1F;
			params.horizontalMargin = 0.01F;
			window.setAttributes(params);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.font_settings_fragment, container, false);
		SeekBar seekBar = rootView.findViewById(R.id.seekBar);
		UIUtils.setAppColor(seekBar);
		UIUtils.setAppColor(rootView.findViewById(R.id.tvTextSize));
		UIUtils.setAppColor(rootView.findViewById(R.id.tvSmallA));
		UIUtils.setAppColor(rootView.findViewById(R.id.tvBigA));

		UserPrefs userPrefs = new UserPrefs(getContext());
		int fontSize = userPrefs.getFontSize();
		// Zero or below counts as unset; the resource default is written back so later reads
		// agree.
		if (fontSize <= 0) {
			fontSize = getResources().getInteger(R.integer.defaultFont);
			userPrefs.setFontSize(fontSize);
		}
		// Converts a size to slider steps. With a minimum of 12 and a step of 2, size 18 gives
		// progress 3, and 19 also gives 3 because the division truncates.
		fontSize -= UIUtils.MIN_FONT_SIZE;
		seekBar.setProgress(fontSize / UIUtils.FONT_SIZE_STEP);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser skips programmatic progress changes, so only real drags save, notify
				// and log. Progress 3 maps back to 12 + 3 times 2 = 18 with the values above.
				if (seekBar != null && fromUser) {
					int newFontSize = UIUtils.MIN_FONT_SIZE + (seekBar.getProgress() * UIUtils.FONT_SIZE_STEP);
					UserPrefs userPrefs = new UserPrefs(getContext());
					userPrefs.setFontSize(newFontSize);
					if (mListener != null) {
						mListener.onFontSizeChanged(newFontSize);
					}
					FBAnalytics.logEvent("ArticleFontSizeChanged");
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		return rootView;
	}

	@Override public void onDetach() {
		super.onDetach();
		// Cleared on detach so no later slider change reaches a host that is gone.
		mListener = null;
	}

	public interface OnFontSizeChangedListener {
		void onFontSizeChanged(int size);
	}
}

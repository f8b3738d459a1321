/*
 * Asks for a chat user name in a bottom sheet, checks it against limits from the current section's
 * video chat JSON, saves it to UserPrefs and reports the result through
 * OnCreateChatUserDialogListener. onCreateView reads the minimum and maximum length, the rules
 * text and an allowed pattern. onClick checks the length first, then the pattern. Dismissing the
 * sheet by cancelling calls onCancelled instead.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class CreateChatUserBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

	private View rootView;
	private OnCreateChatUserDialogListener onCreateChatUserDialogListener;
	private EditText etUserName;
	private TextInputLayout etUserNameLayout;
	/**
	 * Used when the JSON has no minimum or fails to load.
	 */
	private int minChars = 2;
	/**
	 * A regular expression that the whole name must match; null or empty lets any name pass.
	 */
	private String allowedCharSet = null;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_chat_user_fragment, container);
		try {
			TextView tvTitle = rootView.findViewById(R.id.tvTitle);
			UIUtils.setAppColor(tvTitle);
			SectionFrontActivity activity = (SectionFrontActivity) getActivity();
			SectionHandler.NewsSection section = activity.getSection();
			String videoChatInfo = new SectionTable().getVideoChatInfo(section.mSectionId);
			JSONObject videoChatJson = new JSONObject(videoChatInfo);
			// optString gives an empty string when the key is missing. String.matches must match
			// the whole name, so onClick checks the pattern only when there is one.
			allowedCharSet = videoChatJson.optString("username_charset");
			String rules = videoChatJson.optString("username_rules");
			minChars = videoChatJson.optInt("username_min_chars", 2);
			// Only sets the limit shown by the counter under the field.
			int maxChars = videoChatJson.optInt("username_max_chars", 32);
			etUserName = rootView.findViewById(R.id.etUserName);
			etUserNameLayout = rootView.findViewById(R.id.etUserNameLayout);
			etUserNameLayout.setCounterMaxLength(maxChars);
			etUserNameLayout.setCounterTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
			etUserNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
			etUserNameLayout.setBoxStrokeColor(AppConfig.getAppColorScheme());
			if (!TextUtils.isEmpty(rules)) {
				TextView tvRules = rootView.findViewById(R.id.chatUserNameRules);
				tvRules.setText(rules);
			}

			ImageButton btnSubmit = rootView.findViewById(R.id.btnSubmit);
			btnSubmit.setOnClickListener(this);
			UIUtils.setAppColor(btnSubmit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Must be set before the submit button is pressed, since onClick calls the listener without a
	 * null check.
	 */
	public void setOnCreateChatUserDialogListener(
			OnCreateChatUserDialogListener onCreateChatUserDialogListener) {
		this.onCreateChatUserDialogListener = onCreateChatUserDialogListener;
	}

	@Override public void onClick(final View v) {
		if (v.getId() == R.id.btnSubmit) {
			String username = etUserName.getText().toString();
			// Example with minChars 2: a one-character name gets a toast and the sheet stays open.
			if (username.length() < minChars) {
				String errorMsg = "Username must be minimum " + minChars + " characters long";
				Toast.makeText(rootView.getContext(), errorMsg, Toast.LENGTH_LONG).show();
			} else {
				// Example with the pattern [a-z]+: abc is saved and the sheet closes, while ab1
				// shows the error on the field and selects the text for retyping.
				if (TextUtils.isEmpty(allowedCharSet) || username.matches(allowedCharSet)) {
					UserPrefs userPrefs = new UserPrefs(getActivity());
					userPrefs.setChatUserName(username);
					onCreateChatUserDialogListener.onUsernameCreated(username);
					this.dismiss();
				} else {
					MFFragmentActivity activity = (MFFragmentActivity) getActivity();
					activity.showToast(getString(R.string.userNameError));
					etUserNameLayout.setError(getString(R.string.userNameError));
					etUserName.selectAll();
				}
			}
		}
	}

	/**
	 * Called when the sheet is cancelled by back or an outside tap; dismiss() after a successful
	 * submit does not reach here.
	 */
	@Override public void onCancel(@NonNull DialogInterface dialog) {
		if (onCreateChatUserDialogListener != null) {
			onCreateChatUserDialogListener.onCancelled();
		}
		super.onCancel(dialog);
	}

	public interface OnCreateChatUserDialogListener {
		void onUsernameCreated(String userName);
		void onCancelled();
	}
}

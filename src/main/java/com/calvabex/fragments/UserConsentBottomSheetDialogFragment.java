/*
 * Shows a consent request as a bottom sheet that fills the window less a dimension offset, with
 * the consent content in a WebView and accept and decline buttons. onCreateView parses the consent
 * JSON from AppConfig, passes its HTML or URL to showConsentPage, and styles the title and buttons
 * from the app colour. onCreateDialog adds a show listener that sizes and expands the sheet once
 * its view exists. Accept stores the choice in UserPrefs and then reports true. Decline and cancel
 * only report false, so the listener hears once per outcome if it was set through the setter.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONObject;

public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
	public interface UserConsentDialogEventListener {
		void onConsentAction(boolean isAccepted);
	}

    private View rootView;
	private UserConsentDialogEventListener userConsentDialogEventListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_user_consent_fragment, container);
		// Any parse or lookup failure is logged, and the inflated layout is still returned with
		// its default texts, the error page and both buttons answering.
		try {
			String userConsentScreen = AppConfig.getUserConsentScreen();
			JSONObject jsonObject = new JSONObject(userConsentScreen);
			// optString falls back to an empty string, not null, when the key is absent, so a
			// config without this key loads an empty page here; the error page is reached only
			// through the catch below.
			String htmlData = jsonObject.optString("user_consent_html");
			final boolean isPageUrl = jsonObject.optBoolean("is_page_url", false);

			showConsentPage(htmlData, isPageUrl);

			TextView txtTitle = rootView.findViewById(R.id.tvTitle);
			UIUtils.setAppColor(txtTitle);
			// The null fallback makes a missing key and an empty value both keep the layout's own
			// title, since isEmpty is true for either.
			String dialogTitle = jsonObject.optString("dialog_title", null);
			if (!TextUtils.isEmpty(dialogTitle))
				txtTitle.setText(dialogTitle);

			int appColor = AppConfig.getAppColorScheme();
			// Alpha 170 of 255 makes the unpressed tint about two-thirds opaque, while the pressed
			// state gets the full app colour, as set up in setAppColor.
			int appColorWithAlpha = ColorUtils.setAlphaComponent(appColor, 170);
			boolean isColorDark = UIUtils.isColorDark(appColor);

			Button btnAccept = rootView.findViewById(R.id.btnAccept);
			setAppColor(appColor, appColorWithAlpha, btnAccept);
			btnAccept.setOnClickListener(this);
			String okBtnText = jsonObject.optString("ok_button_text", null);
			// Text colour is chosen against the full app colour: white on a dark scheme, black
			// otherwise.
			btnAccept.setTextColor(isColorDark ? Color.WHITE : Color.BLACK);
			if (!TextUtils.isEmpty(okBtnText))
				btnAccept.setText(okBtnText);

			Button btnDecline = rootView.findViewById(R.id.btnDecline);
			setAppColor(appColor, appColorWithAlpha, btnDecline);
			btnDecline.setOnClickListener(this);
			String cancelBtnText = jsonObject.optString("cancel_button_text", null);
			btnDecline.setTextColor(isColorDark ? Color.WHITE : Color.BLACK);
			if (!TextUtils.isEmpty(cancelBtnText))
				btnDecline.setText(cancelBtnText);
		} catch (Exception e) {
			e.printStackTrace();
			// Passing null selects the built-in error page inside showConsentPage.
			showConsentPage(null, false);
			rootView.findViewById(R.id.btnAccept).setOnClickListener(this);
			rootView.findViewById(R.id.btnDecline).setOnClickListener(this);
		}
		return rootView;
	}

	/**
	 * ColorStateList takes the first state set that matches, so an unpressed button matches the
	 * "not pressed" entry and gets the translucent colour, and a pressed one gets the opaque
	 * colour.
	 */
	private void setAppColor(int appColor, int appColorWithAlpha, Button button) {
		int[][] states = new int[][]{
			new int[]{ -android.R.attr.state_pressed },
			new int[]{ android.R.attr.state_pressed },
		};

		int[] colors = new int[]{
			appColorWithAlpha,
			appColor,
		};

		ColorStateList colorStateList = new ColorStateList(states, colors);
		button.setBackgroundTintList(colorStateList);
	}

	private void showConsentPage(String htmlData, boolean isPageUrl) {
		// Configures the WebView fully before loading, so the clients and settings already apply
		// to the first page.
		final WebView consentPageView = rootView.findViewById(R.id.userConsentPage);
		consentPageView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		consentPageView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// A page's request for a new window is completed with a fresh WebView handed back
				// through the transport message; that child is not added to any layout here.
				WebView childWebView = new WebView(view.getContext());
				WebView.WebViewTransport wvTransport = (WebView.WebViewTransport) resultMsg.obj;
				wvTransport.setWebView(childWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i("onConsoleMessage", consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		WebSettings webSettings = consentPageView.getSettings();
		// Compatibility mode lets some insecure subresources load inside a secure page instead of
		// blocking all of them.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setSaveFormData(false);

		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);
		// The app marker is appended to the existing user agent rather than replacing it.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " Whiz-App");
		webSettings.setDomStorageEnabled(true);

		// Text is rendered at 125 percent of normal size; wide viewport and overview mode are off
		// so the page lays out at the view's width.
		webSettings.setTextZoom(125);
		consentPageView.setFocusable(true);
		consentPageView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.e("onReceivedError", error.getErrorCode()+": "+error.getDescription());
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e("onReceivedSslError", error.toString());
				// The default handling cancels the load, so a page with a certificate error is
				// only logged and not shown.
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if(url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						consentPageView.reload();
					}catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else if(url.startsWith("mailto:")) {
					try {
						Intent intent = Utils.createEmailIntent(url);
						startActivity(intent);
					}catch (Exception ignore) {}
					return true;
				} else {
					Utils.launchUrl(getActivity(), url, null);
					return true;
				}
			}
		});
		// htmlData is null only on the parse-failure path; isPageUrl then decides whether the
		// value is a URL to load or markup to render.
		if(htmlData != null) {
			if(isPageUrl) {
				consentPageView.loadUrl(htmlData);
			}
			else {
				// The base URL lets relative links and resources in the inline HTML resolve
				// against the publisher site, with a fixed fallback when none is configured.
				String pubUrl = AppConfig.getPublisherWebsite();
				if(TextUtils.isEmpty(pubUrl))
					pubUrl = "https://www.publisher.example";
				consentPageView.loadDataWithBaseURL(pubUrl, htmlData, "text/html", "UTF-8", null);
			}
		} else {
			String html = "<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";
			consentPageView.loadData(html, "text/html", "utf-8");
		}

		consentPageView.clearHistory();
	}

	public void setUserConsentDialogEventListener(UserConsentDialogEventListener userConsentDialogEventListener) {
		this.userConsentDialogEventListener = userConsentDialogEventListener;
	}

	@Override
	public void onClick(View view) {
		// The stored flag is what VideoChatFragment checks in onCreateView to start playback
		// without showing consent again.
		if(view.getId() == R.id.btnAccept) {
			UserPrefs userPrefs = new UserPrefs(getActivity());
			userPrefs.setIsUserConsentAccepted(true);

			// The listener is null when the sheet was recreated by the fragment manager, so only
			// the choice is stored then.
			if (userConsentDialogEventListener != null)
				userConsentDialogEventListener.onConsentAction(true);

			dismiss();
		}
		else if(view.getId() == R.id.btnDecline) {
			if (userConsentDialogEventListener != null)
				userConsentDialogEventListener.onConsentAction(false);
			dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (userConsentDialogEventListener != null)
			userConsentDialogEventListener.onConsentAction(false);
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Sizing waits for the show callback because the design_bottom_sheet view is looked up
		// from the dialog at that point.
		dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
		return dialog;
	}

	private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
		FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
		BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
		ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

		int windowHeight = getWindowHeight();
		if (layoutParams != null) {
			// Example: a 2000 px window with a 100 px offset gives a 1900 px sheet.
			layoutParams.height = windowHeight - getResources().getDimensionPixelSize(R.dimen.dialogHeightOffset);
		}
		bottomSheet.setLayoutParams(layoutParams);
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		behavior.setFitToContents(true);
		// Peek height equal to the sheet height makes the collapsed state as tall as the expanded
		// one, so dragging down does not leave the sheet half shown.
		behavior.setPeekHeight(layoutParams.height);
	}

	/**
	 * Needs getContext() to be an Activity, as the cast shows; heightPixels comes from the default
	 * display's metrics.
	 */
	private int getWindowHeight() {
		// Calculate window height for fullscreen use
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}
}

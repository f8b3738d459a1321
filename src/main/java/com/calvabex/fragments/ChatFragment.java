/*
 * Shows a section's live chat in a WebView and posts the user's messages to a chat server.
 * initChatPage reads a display address and a send address from the section's video chat JSON in
 * SectionTable. It adds the Firebase installation id, the PubId remote setting and the section id
 * to both, then showChatPage loads the display page. Sending posts a JSON body asynchronously with
 * OkHttp, then clears the field and scrolls the page down. A network callback registered in
 * onResume and unregistered in onPause keeps isConnected current and reloads the page when the
 * network changes.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChatFragment extends Fragment implements CreateChatUserBottomSheetDialogFragment.OnCreateChatUserDialogListener {
	/**
	 * JSON media type for the request body built in sendChatMessage.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
	private View rootView;
	private WebView chatPage;
	private EditText etMessage;

	/**
	 * Stays null until the FirebaseInstallations lookup in onCreate succeeds.
	 */
	private String firebaseInstanceId = null;
	/**
	 * Non-null only after initChatPage has built it; onCreate uses that to decide whether the URLs
	 * must be rebuilt with the id.
	 */
	private String chatMsgSendUrl;
	private String chatPageDisplayUrl;
	/**
	 * Replaced from UserPrefs in onActivityCreated and by onUsernameCreated; an empty value makes
	 * a touch on the input open the user name dialog.
	 */
	private String chatUserName = "WhizTestUser";

	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Starts true and is changed only by the network callback; sendChatMessage refuses to send
	 * while it is false.
	 */
	private boolean isConnected = true;

	public ChatFragment() {
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id arrives asynchronously. When it arrives after the activity was created, the
		// URLs that initChatPage built without it are built again.
		FirebaseInstallations.getInstance().getId().addOnSuccessListener(firebaseInstanceId -> {
			Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + firebaseInstanceId);
			this.firebaseInstanceId = firebaseInstanceId;
			// A null send URL means onActivityCreated has not run yet, and it will call
			// initChatPage itself once the views exist.
			if (chatMsgSendUrl != null)
				initChatPage();
		});
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                                   @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_fragment, container, false);
		return rootView;
	}

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		etMessage = rootView.findViewById(R.id.etMessage);
		// While no user name is set, the touch is consumed and the dialog opens instead, so the
		// field does not take focus.
		etMessage.setOnTouchListener((v, event) -> {
			if (v.getId() == R.id.etMessage && MotionEvent.ACTION_UP == event.getAction()) {
				if (TextUtils.isEmpty(chatUserName)) {
					CreateChatUserBottomSheetDialogFragment createChatUserFragment = new CreateChatUserBottomSheetDialogFragment();
					createChatUserFragment.setOnCreateChatUserDialogListener(this);
					createChatUserFragment.show(getActivity().getSupportFragmentManager(),
							CreateChatUserBottomSheetDialogFragment.class.getSimpleName());
					return true;
				}
			}
			return false;
		});
		// Enter or D-pad center sends on key down; returning true keeps the key from reaching the
		// field, so no line break is inserted.
		etMessage.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					sendChatMessage();
					return true;
				}
			}
			return false;
		});
		chatUserName = new UserPrefs(getActivity()).getChatUserName();
		ImageButton btnSend = rootView.findViewById(R.id.btnSend);
		UIUtils.setAppColor(btnSend);
		btnSend.setOnClickListener(v -> {
			sendChatMessage();
		});
		// Needs rootView and the input field, which is why it runs here rather than in onCreate.
		initChatPage();
	}

	@Override public void onResume() {
		super.onResume();
		if (etMessage != null) {
			etMessage.postDelayed(() -> {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
			}, 200);
		}
		// Registers a fresh callback on every resume; onPause unregisters it, so the two calls
		// must stay paired or callbacks accumulate.
		startNetworkStatusMonitoring();
		if (chatPage != null) {
			// Reloads the chat on each return to the fragment; it is null until showChatPage has
			// run.
			chatPage.reload();
		}
	}

	@Override public void onPause() {
		super.onPause();
		// Unregistering a callback that is not registered throws, and that is caught and printed
		// here.
		if (networkCallback != null) {
			try {
				ConnectivityManager connectivityManager =
						(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				connectivityManager.unregisterNetworkCallback(networkCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Network callbacks arrive on a ConnectivityManager thread, so the reload is posted to the
	 * WebView's own thread.
	 */
	private void reloadChatPage() {
		if (chatPage != null) {
			chatPage.post(() -> {
				Log.d("ChatFragment", "reloadChatPage()");
				chatPage.reload();
			});
		}
	}

	private void startNetworkStatusMonitoring() {
		try {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
			// Gaining a network sets isConnected, reloads and clears the input error; losing one
			// clears isConnected; a change in link properties only reloads.
			networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override public void onAvailable(@NonNull Network network) {
					isConnected = true;
					Log.d("ChatFragment", "NetworkCallback.onAvailable()");
					reloadChatPage();
					clearInputFieldError();
				}

				@Override public void onLosing(@NonNull Network network, int maxMsToLive) {
					super.onLosing(network, maxMsToLive);
					Log.d("ChatFragment", "NetworkCallback.onAvailable()");
				}

				@Override public void onLost(@NonNull Network network) {
					isConnected = false;
					Log.d("ChatFragment", "NetworkCallback.onAvailable()");
				}

				@Override public void onUnavailable() {
					super.onUnavailable();
					isConnected = false;
					Log.d("ChatFragment", "NetworkCallback.onAvailable()");
				}

				@Override public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
					super.onLinkPropertiesChanged(network, linkProperties);
					Log.d("ChatFragment", "NetworkCallback.onLinkPropertiesChanged()");
					reloadChatPage();
				}
			};
			connectivityManager.registerNetworkCallback(networkRequest.build(), networkCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure, such as a missing JSON key, is only printed and leaves the WebView
	 * unconfigured.
	 */
	private void initChatPage() {
		try {
			SectionFrontActivity activity = (SectionFrontActivity) getActivity();
			SectionHandler.NewsSection section = activity.getSection();
			String videoChatInfo = new SectionTable().getVideoChatInfo(section.mSectionId);
			JSONObject videoChatJson = new JSONObject(videoChatInfo);
			String chatDisplayUrl = videoChatJson.getString("message_display_uri");
			String chatMsgSendUrl = videoChatJson.getString("message_send_uri");

			Uri.Builder builder = Uri.parse(chatDisplayUrl).buildUpon();
			// Example: with PubId 7, section 12 and id abc, the display address gets
			// ?id=abc&pubId=7&categoryId=12 appended.
			builder.appendQueryParameter("id", firebaseInstanceId);
			builder.appendQueryParameter("pubId", String.valueOf(RemoteConfig.getLong("PubId")));
			builder.appendQueryParameter("categoryId", String.valueOf(section.mSectionId));
			builder.build();
			this.chatPageDisplayUrl = builder.toString();
			// A slash is added only when the send address lacks one: chat/send and chat/send/ both
			// become chat/send/7/12/abc for the values above. An empty send address throws here
			// and is caught below.
			this.chatMsgSendUrl = chatMsgSendUrl + (chatMsgSendUrl.charAt(chatMsgSendUrl.length() - 1) == '/' ? "" : "/") +
					RemoteConfig.getLong("PubId") + "/" + section.mSectionId + "/" + firebaseInstanceId;
			showChatPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted because it is also called from the network callback thread.
	 */
	private void clearInputFieldError() {
		etMessage.post(() -> etMessage.setError(null));
	}

	private void sendChatMessage() {
		// The error stays on the field until onAvailable clears it; the typed text is kept.
		if (!isConnected) {
			etMessage.setError(getString(R.string.no_internet_text));
			return;
		}
		String msg = etMessage.getText().toString().trim();
		// Text made only of spaces and line breaks is ignored and left in the field.
		if (TextUtils.isEmpty(msg.replaceAll("[ \n\r]", ""))) {
			return;
		}
		OkHttpClient client = new OkHttpClient();
		JSONObject json = new JSONObject();
		try {
			json.put("user", chatUserName);
			json.put("message", msg);
			// The body has the form {"user": name, "message": text}.
			RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
			// Computed from a fixed string, so every message sends the same Authorization header.
			String bearerToken = Utils.getSHA1Hash("VIDEO_API_SECRET_PLACEHOLDER");
			Request request = new Request.Builder()
					.url(this.chatMsgSendUrl)
					.post(body)
					.addHeader("Content-Type", "application/json")
					.addHeader("Authorization", "Bearer " + bearerToken)
					.addHeader("cache-control", "no-cache")
					.build();

			// The call runs on OkHttp's threads; neither callback touches the views, and failures
			// are only logged.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e) {
					Log.w("failure Response", e.getMessage());
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull final Response response)
						throws IOException {
					String responseStr = null;
					if (response.body() != null) {
						responseStr = response.body().string();
					}
					if (response.isSuccessful()) {
						try {
							new JSONObject(responseStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs as soon as the request is queued, not after the server answers, so the field is
		// cleared even when the send later fails.
		etMessage.setText("");
		InputMethodManager inputManager =
				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
		scrollChatPageToBottom();
	}

	private void showChatPage() {

		// May run again when the installation id arrives late, so the same WebView is configured
		// and loaded again.
		chatPage = rootView.findViewById(R.id.chatPage);
		chatPage.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		chatPage.setWebChromeClient(new WebChromeClient() {
			// Hands the page a new WebView through the transport message so its request for a new
			// window completes; returning true reports that the window was created.
			@Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
			                                        Message resultMsg) {
				WebView childWebView = new WebView(view.getContext());
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(childWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				String message = consoleMessage.message();
				Log.i("onConsoleMessage", message);
				return super.onConsoleMessage(consoleMessage);
			}
		});

		WebSettings webSettings = chatPage.getSettings();
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " Whiz-App");
		webSettings.setDomStorageEnabled(true);
		chatPage.setFocusable(true);
		chatPage.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.e("onReceivedError", error.getErrorCode() + ": " + error.getDescription());
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e("onReceivedSslError", error.toString());
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						view.reload();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					try {
						Intent intent = Utils.createEmailIntent(url);
						startActivity(intent);
					} catch (Exception ex) {
					}
					return true;
				}

				chatPage.loadUrl(url);
				return true;
			}
		});
		if (chatPageDisplayUrl != null) {
			chatPage.loadUrl(chatPageDisplayUrl);
		} else {
			String errorMessage = "<html><body><h1>Oops! Something went wrong!</h1><p>" +
					"There was some error while loading the requested page.<br/><br/>" +
					"Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>" +
					"Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>";

			chatPage.loadData(errorMessage, "text/html", "utf-8");
		}
		// Drops earlier WebView history once the new load has been started.
		chatPage.clearHistory();
	}

	private void scrollChatPageToBottom() {
		// pageDown(true) jumps to the end of the page; it is posted so it runs after the current
		// UI work.
		chatPage.post(() -> {
			try {
				chatPage.pageDown(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * The dialog has already saved the name to UserPrefs; this only updates the field so later
	 * touches on the input no longer open the dialog.
	 */
	@Override public void onUsernameCreated(String userName) {
		chatUserName = userName;
		Snackbar.make(rootView, "User created: " + userName, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * chatUserName stays empty, so the next touch on the input opens the dialog again.
	 */
	@Override public void onCancelled() {
		try {
			Snackbar.make(getActivity().findViewById(android.R.id.content),
					"User creation cancelled. You won't be able to send messages.", Snackbar.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Plays one video section inline and moves the player view between a small container and the whole
 * fragment for fullscreen. The section comes from the arguments set by newInstance; playback
 * starts at view creation only when consent is stored or not configured, otherwise on a play-icon
 * tap. The host activity must implement VideoChatEventListener and is told when fullscreen starts
 * and ends. isFullScreen is flipped only in toggleFullScreen, which the back press, playback
 * errors and the fullscreen button all call. Lifecycle callbacks pause, resume and release the
 * InlineVideoPlayer.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class VideoChatFragment extends Fragment implements View.OnClickListener, WhizVideoPlayer.VideoPlayerStateListener
{
	public interface VideoChatEventListener {
		void enterFullScreen();
		void exitFullScreen();
	}

	private VideoChatEventListener eventListener;
	private SectionHandler.NewsSection videoChatSection;
	private RelativeLayout rootView, playerLayout;
	private View progressBar;
	private boolean isFullScreen = false;
	private PlayerView vdoPlayer = null;
	/**
	 * Created here, set to null in onDestroy, and created again in playVideo if needed.
	 */
	private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();

	public static VideoChatFragment newInstance(SectionHandler.NewsSection videoChatSection) {
		VideoChatFragment fragment = new VideoChatFragment();
		Bundle args = new Bundle();
		args.putSerializable("VideoChatSection", videoChatSection);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoChatSection = (getArguments() != null) ? (SectionHandler.NewsSection) getArguments().getSerializable("VideoChatSection") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.video_chat_fragment, container, false);
		playerLayout = rootView.findViewById(R.id.playerLayout);

		ImageView ibPlayVideo = rootView.findViewById(R.id.playIcon);
		ibPlayVideo.setOnClickListener(this);
		UIUtils.setAppColor(ibPlayVideo);

		ProgressBar pbVideo = rootView.findViewById(R.id.vdoLoading);
		UIUtils.setAppColor(pbVideo);
		progressBar = rootView.findViewById(R.id.vdoLoading);

		UserPrefs userPrefs = new UserPrefs(getActivity());
		// When consent is required and not yet accepted, nothing plays until the play icon is
		// tapped.
		if(userPrefs.isUserConsentAccepted() || !isUserConsentRequired())
			playVideo();

		return rootView;
	}

	/**
	 * Consent counts as required only when the config parses and has a non-empty
	 * user_consent_html, the same key the consent sheet renders; empty or unparseable config
	 * counts as not required.
	 */
	private boolean isUserConsentRequired() {
		String userConsentScreen = AppConfig.getUserConsentScreen();
		if(!TextUtils.isEmpty(userConsentScreen)) {
			try {
				JSONObject jsonObject = new JSONObject(userConsentScreen);
				String htmlData = jsonObject.optString("user_consent_html");
				if(!TextUtils.isEmpty(htmlData))
					return true;
			} catch (Exception ignore) {}
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			// Tablets in landscape start fullscreen, but toggleFullScreen does nothing without a
			// player, so this takes effect only if playVideo already created one in onCreateView.
			if (!MFApp.isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				toggleFullScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that does not implement the interface gets a ClassCastException with an
			// explanatory message; any other failure is only logged.
			eventListener = (VideoChatEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement VideoChatEventListener");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the player only once, places it in playerLayout and routes its fullscreen button to
	 * onClick.
	 */
	private PlayerView createPlayer(Context ctx) {
		if(vdoPlayer == null) {
			vdoPlayer = (PlayerView) View.inflate(ctx, R.layout.exo_player_view_whiz, null);
			addPlayerToView(playerLayout);
			vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
		}
		return vdoPlayer;
	}

	public void playVideo() {
		// Without a network only a snackbar is shown; no player is created and isFullScreen stays
		// unchanged.
		if(!NetworkHelper.isNetworkConnected(getActivity(), false)) {
			UIUtils.showSnackbarWithDismissAction(getActivity().findViewById(android.R.id.content), getString(R.string.no_internet_text));
			return;
		}

		try {
			if(vdoPlayer == null) {
				vdoPlayer = createPlayer(rootView.getContext());

				// Repeats the tablet-landscape rule from onViewCreated for a player created after
				// the view existed.
				if(!MFApp.isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					toggleFullScreen();
			}
			vdoPlayer.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.VISIBLE);
			// Brings the spinner in front of the player so it stays visible while loading.
			progressBar.bringToFront();

			// Create video info
			VideoInfo vi = new VideoInfo(videoChatSection.mUrl, videoChatSection.mLabel);
			vi.setThumbnailUrl(videoChatSection.mIconUrl);
			vi.setAdTagUrl(videoChatSection.mPrerollAdUrl);

			if(inlineExoPlayer == null)
				inlineExoPlayer = new InlineVideoPlayer();
			// create is called on every playVideo with the same PlayerView, so each tap rebuilds
			// playback for the section.
			inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, vi);
			inlineExoPlayer.setPlayerStateListener(this);
			try {
				TextView txtCastingStatus = rootView.findViewById(R.id.txtCastingStatus);
				View ivPlayButton = rootView.findViewById(R.id.playIcon);
				inlineExoPlayer.setPlayerUIViews(txtCastingStatus, ivPlayButton);
			}catch (Exception e) {
				e.printStackTrace();
			}

			inlineExoPlayer.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// OnClick
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		}
		else if (v.getId() == R.id.playIcon) {
			playVideo();
		}
		else if (v.getId() == R.id.exo_fullscreen_toggle) {
			toggleFullScreen();
		}
	}

	/**
	 * A view that still has a parent cannot be added to another, so the player is detached from
	 * its current parent first; a null target leaves it where it is.
	 */
	private void addPlayerToView(ViewGroup newParent) {
		if(newParent == null)
			return;

		try {
			if(vdoPlayer != null) {
				if(vdoPlayer.getParent() != null) {
					ViewGroup parentView = ((ViewGroup)vdoPlayer.getParent());
					parentView.removeView(vdoPlayer);
				}
			}
			newParent.addView(vdoPlayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// FullScreen mode
	private void enterFullScreen() {
		// The host is told first, then the chat page and the small container are hidden and the
		// player moves to the fragment root with match-parent, centred params; only phones are
		// forced into landscape.
		eventListener.enterFullScreen();

		rootView.findViewById(R.id.chatPageFragment).setVisibility(View.GONE);
		playerLayout.removeView(vdoPlayer);
		playerLayout.setVisibility(View.GONE);

		// Fullscreen layout param
		try {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			vdoPlayer.setLayoutParams(param);
			addPlayerToView(rootView);
		}catch (Exception e) {
			e.printStackTrace();
		}

		if(MFApp.isPhone())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private void exitFullScreen() {
		// On a tablet in landscape, exit is refused with a toast, because fullscreen there follows
		// the orientation.
		if(!MFApp.isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(getActivity(), "Rotate device to exit fullscreen", Toast.LENGTH_LONG).show();
			return;
		}

		eventListener.exitFullScreen();

		rootView.removeView(vdoPlayer);
		if(MFApp.isPhone())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		playerLayout.setVisibility(View.VISIBLE);
		// The player goes back into playerLayout after that container is made visible again, and
		// the phone orientation is forced back to portrait.
		addPlayerToView(playerLayout);

		rootView.findViewById(R.id.chatPageFragment).setVisibility(View.VISIBLE);
	}

	public void toggleFullScreen() {
		// Without a player nothing changes, including the flag.
		if(vdoPlayer == null)
			return;

		if(isFullScreen)
			exitFullScreen();
		else
			enterFullScreen();

		isFullScreen = !isFullScreen;
	}

	@Override
	public void onPause() {
		if(inlineExoPlayer != null)
			inlineExoPlayer.pauseVideo();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		if(inlineExoPlayer != null)
			inlineExoPlayer.resumeVideo();
	}

	@Override
	public void onDestroy() {
		// Pausing comes before release; clearing the field lets onPause and onStart skip the
		// player afterwards.
		if(inlineExoPlayer != null) {
			try {
				inlineExoPlayer.pauseVideo();
				inlineExoPlayer.onDestroy();
				inlineExoPlayer = null;
			} catch (Exception ignore) {}
		}

		super.onDestroy();
	}

	// Activity exit
	public boolean onBackPressed() {
		// Returns true when the back press was used to leave fullscreen, so the caller should not
		// handle it further.
		if(isFullScreen) {
			toggleFullScreen();
			return true;
		}

		return false;
	}

	@Override
	public void onPlaybackError(String longErrMsg) {
		// Fullscreen is left first so the snackbar is shown on the normal layout; a null message
		// falls back to the generic video error string.
		if(isFullScreen)
			toggleFullScreen();

		if(longErrMsg == null)
			longErrMsg = getString(R.string.errVideoError);
		Log.w("VideoChatActivity", "onPlaybackError: "+longErrMsg);
		UIUtils.showSnackbarWithDismissAction(rootView, longErrMsg);
	}

	@Override
	public void onPlaybackComplete() {
		// Nothing to do
	}
}

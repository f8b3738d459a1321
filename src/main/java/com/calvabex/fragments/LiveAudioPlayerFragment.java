/*
 * Shows play and pause buttons, a loading spinner and a media-volume slider for a live audio
 * stream, and hands clicks to LiveAudioService. The section to play arrives as a serialized
 * argument from newInstance, is read back in onCreate, and is then used for playback, autoplay and
 * banner ads. Button visibility follows the integer state carried by PLAYER_STATE broadcasts. A
 * system-settings observer keeps the slider in step with outside volume changes, while the slider
 * writes its value back to the music stream. The receiver and observer are registered in
 * onViewCreated and released in onDestroyView, so they live only as long as the view.
 */
package com.calvabex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.calvabex.ads.AdUtils;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

public class LiveAudioPlayerFragment extends Fragment {

    /**
     * Created once per fragment instance, so the object that onDestroyView unregisters is the same
     * one onViewCreated registered.
     */
    private PlayerStateBroadcastReceiver playerStateBroadcastReceiver = new PlayerStateBroadcastReceiver();

    private ImageView btnPlay;
    private ImageView btnPause;

    private SeekBar volumeLevelBar;

    private ProgressBar loading;

    private SectionHandler.NewsSection liveAudioNewsSection;

    private View rootView;

    private static final String ARG_LIVE_AUDIO_SECTION = "liveAudioSection";

    /**
     * Null whenever no observer is registered. onViewCreated registers one only while this is
     * null, and onDestroyView sets it back to null after unregistering, so one view never
     * registers twice.
     */
    private SettingsContentObserver mSettingsContentObserver;

    public LiveAudioPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LiveAudioPlayerFragment.
     */
    public static LiveAudioPlayerFragment newInstance(SectionHandler.NewsSection liveAudioNewsSection) {
        LiveAudioPlayerFragment fragment = new LiveAudioPlayerFragment();
        Bundle args = new Bundle();
        // Stored in the arguments Bundle so the section comes back in onCreate after the system
        // recreates the fragment.
        args.putSerializable(ARG_LIVE_AUDIO_SECTION, liveAudioNewsSection);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early until onCreateView has run, because btnPlay is still null then. State values
     * not matched by any case leave every view unchanged.
     */
    void updateButtonState(int playerState) {

        if (btnPlay == null || btnPlay.getContext() == null)
            return;

        // playerState values as received in the PLAYER_STATE broadcast
        switch (playerState) {
            // States 1, 4 and 5 show only the play button. For example, a broadcast with state 4
            // hides both pause and the spinner.
            case 1:
            case 4:
            case 5:
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;
            // State 2 hides both buttons and shows only the spinner.
            case 2:
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            // State 3 shows only the pause button.
            case 3:
                loading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                break;
            // State 6 gives the same visible result as 1, 4 and 5.
            case 6:
                loading.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor. The section
        // then stays null and is passed as null to playAudio and the ad loader.
        if (getArguments() != null) {
            liveAudioNewsSection = (SectionHandler.NewsSection) getArguments().getSerializable(ARG_LIVE_AUDIO_SECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.radio_player, container, false);

        btnPlay = rootView.findViewById(R.id.play);
        btnPause = rootView.findViewById(R.id.pause);

        volumeLevelBar = rootView.findViewById(R.id.volumeLevelBar);

        loading = rootView.findViewById(R.id.loading);

        UIUtils.setAppColor(btnPlay);
        UIUtils.setAppColor(btnPause);
        UIUtils.setAppColor(rootView.findViewById(R.id.volumeUp));
        UIUtils.setAppColor(rootView.findViewById(R.id.volumeDown));
        UIUtils.setAppColor(volumeLevelBar);
        UIUtils.setAppColor(loading);

        btnPlay.setOnClickListener(view -> {
            LiveAudioService.playAudio(getActivity(), liveAudioNewsSection);
        });

        btnPause.setOnClickListener(view -> {
            LiveAudioService.pauseAudio(getActivity());
        });

        // The slider covers 0 to the stream maximum. If the maximum is 15 and the current volume
        // is 7, the thumb starts at 7 of 15.
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            volumeLevelBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs on programmatic setProgress calls too, because fromUser is ignored. An
                    // update from the observer therefore writes the same volume back. Flag 0 shows
                    // no system volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // A resource flag decides whether the autoplay checkbox appears. When it is on and the
        // preference is set, playback starts every time this view is created.
        if (getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
            rootView.findViewById(R.id.autoPlaySettings).setVisibility(View.VISIBLE);
            boolean autoPlayEnabled = new UserPrefs(getActivity()).isLiveAudioAutoPlayEnabled();
            CheckBox chkAutoPlayAudio = rootView.findViewById(R.id.chkAutoPlayAudio);
            chkAutoPlayAudio.setChecked(autoPlayEnabled);
            // Each toggle is saved at once through a fresh UserPrefs.
            chkAutoPlayAudio.setOnCheckedChangeListener((compoundButton, checked) -> new UserPrefs(getActivity()).setLiveAudioAutoPlayEnabled(checked));


            if (autoPlayEnabled) {
                LiveAudioService.playAudio(getActivity(), liveAudioNewsSection);
            }
        } else {
            rootView.findViewById(R.id.autoPlaySettings).setVisibility(View.GONE);
        }

        // The callback swaps whatever is in radioAdContainer for the delivered ad view. Failures
        // there are only printed.
        AdUtils.initBannerAdWaterFall(getActivity(), liveAudioNewsSection, adView -> {
            try {
                ((FrameLayout) rootView.findViewById(R.id.radioAdContainer)).removeAllViews();
                ((FrameLayout) rootView.findViewById(R.id.radioAdContainer)).addView(adView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // The observer watches the whole Settings.System tree, with descendants included,
            // through the application context.
            if (mSettingsContentObserver == null) {
                mSettingsContentObserver = new SettingsContentObserver(new Handler());

                MFApp.getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            }

            IntentFilter intentFilter = new IntentFilter();
            // The action is prefixed with the package name, so the sender must build the same
            // string for it to match.
            intentFilter.addAction(getContext().getPackageName() + ".PLAYER_STATE");
            getActivity().registerReceiver(playerStateBroadcastReceiver, intentFilter);

            // Called only after the receiver is registered, so any PLAYER_STATE broadcast it leads
            // to can reach this fragment.
            LiveAudioService.updateButtonState(getActivity(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            if (mSettingsContentObserver != null) {
                MFApp.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
                mSettingsContentObserver = null;
            }
            // If registration failed earlier, this throws; the catch below absorbs it so
            // super.onDestroyView still runs.
            getActivity().unregisterReceiver(playerStateBroadcastReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    private class PlayerStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as state 1, which shows the play button.
            int playerState = intent.getIntExtra("playerState", 1);
            updateButtonState(playerState);
        }
    }

    public class SettingsContentObserver extends ContentObserver {
        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // onChange fires for any system setting, not only volume, so the music volume is read
            // again on every change. It is skipped before the slider exists.
            if (volumeLevelBar != null) {
                AudioManager audioManager = (AudioManager) volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }

}

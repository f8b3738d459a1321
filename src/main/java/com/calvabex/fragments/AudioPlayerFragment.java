/*
 * Hosts a small audio player UI that drives a bound AudioService. onCreate reads the stream
 * details from the arguments and binds the service; onServiceConnected registers this fragment for
 * updates and hands it the stream, and onDestroyView detaches, unbinds and stops the service.
 * Buttons and the seek bar send numbered commands through AudioService.sendPlayerCommand, and the
 * service reports back through onPlayerStateChanged, onAudioLengthReceived and onPlaybackComplete.
 * While playing, a background ticker reads the position once a second to move the seek bar and the
 * elapsed-time label.
 */
package com.calvabex.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.audioplayer.AudioService;
import com.calvabex.mflib_common.R;

import java.util.Formatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayerFragment extends Fragment implements AudioService.AudioPlayerUpdatesListener {

    private static final String ARG_AUDIO_URL = "audioUrl";
    private static final String ARG_AUDIO_TITLE = "audioTitle";
    private static final String ARG_SEGMENT_TITLE = "segmentTitle";
    private static final String ARG_AUDIO_LENGTH = "audioLength";

    /**
     * Set once bindService returns without throwing; onDestroyView unbinds only while it is true.
     */
    private boolean isAudioServiceBound = false;
    private View rootView;
    private ImageView btnPlayPause;
    private ProgressBar loading;
    private TextView tvTitle, tvSegmentTitle, tvElapsedTime, tvDuration;
    private SeekBar progressBar;
    private String audioUrl, audioTitle, segmentTitle, audioLength;
    private int selectedAudioIndex = 0, selectedAudioSegmentIndex = 0;
    /**
     * Single-thread scheduler for the progress ticker; it is null when not watching, so
     * startWatchingPlaybackProgress creates a fresh one after a stop.
     */
    private ScheduledExecutorService playbackProgressWatcher = null;
    /**
     * Written only by the connection callbacks and null until binding completes, which is why
     * setData and the seek listener check it.
     */
    private AudioService audioService = null;
    private AudioPlayerEventListener playerEventListener;

    /**
     * The stream details go into the arguments bundle so onCreate can read them back, including
     * after the system re-creates the fragment.
     */
    public static AudioPlayerFragment newInstance(String audioUrl, String audioTitle,
                                                  String segmentTitle, String audioLength) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUDIO_URL, audioUrl);
        args.putString(ARG_AUDIO_TITLE, audioTitle);
        args.putString(ARG_SEGMENT_TITLE, segmentTitle);
        args.putString(ARG_AUDIO_LENGTH, audioLength);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            audioUrl = getArguments().getString(ARG_AUDIO_URL);
            audioTitle = getArguments().getString(ARG_AUDIO_TITLE);
            segmentTitle = getArguments().getString(ARG_SEGMENT_TITLE);
            audioLength = getArguments().getString(ARG_AUDIO_LENGTH);
        }
        try {
            // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later
            // on the main thread, so audioService is still null when onCreate returns.
            getActivity().bindService(new Intent(getActivity(), AudioService.class),
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
            isAudioServiceBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.podcast_player, container, false);
        btnPlayPause = rootView.findViewById(R.id.playPause);
        // player commands: 1 play, 2 pause, 4 rewind, 5 forward
        btnPlayPause.setOnClickListener((view) -> AudioService.sendPlayerCommand(getActivity(),
                AudioService.isPlaying() ? 2 : 1));
        rootView.findViewById(R.id.rewind).setOnClickListener((view) ->
                AudioService.sendPlayerCommand(getActivity(), 4));
        rootView.findViewById(R.id.forward).setOnClickListener((view) ->
                AudioService.sendPlayerCommand(getActivity(), 5));
        // Opens the downloads list on top of the current content and adds it to the back stack so
        // Back removes it again; a failed transaction is only logged.
        rootView.findViewById(R.id.manage_downloads).setOnClickListener(v -> {
            try {
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right,
                                0, R.anim.slide_middle_to_left)
                        .addToBackStack(AudioDownloadsFragment.class.getName())
                        .add(R.id.sfListFragmentContainer, new AudioDownloadsFragment(),
                                AudioDownloadsFragment.class.getName())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        progressBar = rootView.findViewById(R.id.playProgress);
        // With max 0 the bar cannot be dragged to any position until onAudioLengthReceived
        // supplies the duration.
        progressBar.setProgress(0);
        progressBar.setMax(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags become seek commands (command 6 with the new position); the
                // ticker also calls setProgress, and without the fromUser check every tick would
                // be sent back to the player as a seek.
                if (audioService != null && fromUser) {
                    //if user uses the seek bar then get that position as new player position to play from
                    AudioService.sendPlayerCommand(getActivity(), 6, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // not used
            }
        });
        tvElapsedTime = rootView.findViewById(R.id.txtElapsedTime);
        loading = rootView.findViewById(R.id.loading);
        tvTitle = rootView.findViewById(R.id.title);
        // The title is shown only when both the URL and the title are present; otherwise the
        // layout's default text stays.
        if (!TextUtils.isEmpty(this.audioUrl) && !TextUtils.isEmpty(this.audioTitle)) {
            tvTitle.setText(this.audioTitle);
        }

        tvSegmentTitle = rootView.findViewById(R.id.segmentTitle);
        if (TextUtils.isEmpty(this.segmentTitle)) {
            tvSegmentTitle.setVisibility(View.GONE);
        } else {
            tvSegmentTitle.setVisibility(View.VISIBLE);
            tvSegmentTitle.setText(this.segmentTitle);
        }
        tvDuration = rootView.findViewById(R.id.txtDuration);
        if (!TextUtils.isEmpty(this.audioLength)) {
            // Drops a zero hour part, so "00:12:34" becomes "12:34", while "00:12" is kept because
            // it is only five characters long.
            if (this.audioLength.length() > 5 && this.audioLength.startsWith("00:")) {
                this.audioLength = this.audioLength.substring(3);
            }
            tvDuration.setText(this.audioLength);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        stopWatchingPlaybackProgress();
        if (isAudioServiceBound) {
            try {
                // Clears the client context, unbinds and stops the service, so playback ends with
                // the view; an exception is logged and leaves isAudioServiceBound true.
                audioService.setClientContext(null);
                getActivity().unbindService(audioServiceConnection);
                audioService.stopSelf();
                isAudioServiceBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    /**
     * Switches to new stream details and starts playback. Before the service is bound, only the
     * fields change, and onServiceConnected later passes them to setAudioStream. Once bound, a
     * different stream is stopped with command 3 and replaced, the same stream just gets play
     * again, and the labels are then refreshed the way onCreateView fills them.
     */
    public void setData(String audioUrl, String audioTitle, String segmentTitle, String audioLength) {
        // Same audio means equal URL, title and length; the segment title is not compared, so a
        // change of segment alone keeps the current stream and only updates the label.
        boolean isSameAudio = this.audioUrl != null && this.audioUrl.equals(audioUrl) &&
                this.audioTitle != null && this.audioTitle.equals(audioTitle) &&
                audioLength != null && audioLength.equals(this.audioLength);

        this.audioUrl = audioUrl;
        this.audioTitle = audioTitle;
        this.segmentTitle = segmentTitle;
        this.audioLength = audioLength;

        if (audioService != null) {
            if (!isSameAudio) {
                // stop the current stream before switching
                AudioService.sendPlayerCommand(getActivity(), 3);
                audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            }
            AudioService.sendPlayerCommand(getActivity(), 1);
            if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(audioTitle)) {
                tvTitle.setText(audioTitle);
            }
            if (TextUtils.isEmpty(segmentTitle)) {
                tvSegmentTitle.setVisibility(View.GONE);
            } else {
                tvSegmentTitle.setVisibility(View.VISIBLE);
                tvSegmentTitle.setText(segmentTitle);
            }
            if (!TextUtils.isEmpty(audioLength)) {
                String val = audioLength;
                if (val.length() > 5 && val.startsWith("00:")) {
                    val = val.substring(3);
                }
                tvDuration.setText(val);
            }
        }
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getAudioTitle() {
        return audioTitle;
    }

    public String getSegmentTitle() {
        return segmentTitle;
    }


    @Override
    public void onPlayerStateChanged(int newState) {
        updateButtonState(newState);
    }

    /**
     * State 2 hides the button behind the spinner. State 3 shows the pause icon and starts the
     * ticker. States 4, 5 and 6 show the play icon and stop the ticker; 5 also resets elapsed time
     * and the bar, and 6 hides the spinner. Any other value changes only the button background.
     */
    private void updateButtonState(int state) {
        btnPlayPause.setBackgroundResource(R.drawable.bg_visible_selection);
        switch (state) {
            case 3:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                startWatchingPlaybackProgress();
                break;
            case 4:
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;
            case 5:
                // reset progress
                tvElapsedTime.setText("00:00");
                progressBar.setProgress(0);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;
            case 6:
                loading.setVisibility(View.GONE);
                btnPlayPause.setVisibility(View.VISIBLE);
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                stopWatchingPlaybackProgress();
                break;
            case 2:
                btnPlayPause.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            default:
                // unknown state
        }
    }

    private void stopWatchingPlaybackProgress() {
        if (playbackProgressWatcher != null) {
            playbackProgressWatcher.shutdownNow();
            playbackProgressWatcher = null;
        }
    }

    /**
     * An existing scheduler is reused; the first tick runs one second after the call and then
     * every second on the scheduler thread.
     */
    private void startWatchingPlaybackProgress() {
        if (playbackProgressWatcher == null) {
            playbackProgressWatcher = Executors.newSingleThreadScheduledExecutor();
        }
        playbackProgressWatcher.scheduleAtFixedRate(() -> {
            // The field is copied once per tick, so a disconnect that nulls audioService between
            // the check and the call cannot break the tick.
            AudioService service = audioService;
            if (service != null) {
                int position = service.getCurrentPosition();
                progressBar.setProgress(position);

                // The position is treated as seconds: 3725 gives 1 h 2 min 5 s and "01:02:05",
                // while 125 gives "02:05" because hours appear only when non-zero.
                int hours = position / 3600;
                int minutes = (position % 3600) / 60;
                int seconds = position % 60;
                Formatter formatter = new Formatter();
                if (hours > 0) {
                    formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    formatter.format("%02d:%02d", minutes, seconds);
                }
                String elapsed = formatter.toString();
                if (elapsed.length() == 8 && elapsed.startsWith("00:")) {
                    elapsed = elapsed.substring(3);
                }
                String finalElapsed = elapsed;
                // The label changes through post so the text update runs on the UI thread, not the
                // scheduler thread.
                tvElapsedTime.post(() -> tvElapsedTime.setText(finalElapsed));
            }

        }, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onPlaybackComplete() {
        // if this fragment has an event listener registered, then it will be notified about this event
        if (playerEventListener != null) {
            playerEventListener.onPlaybackComplete(audioUrl);
        }
    }

    @Override
    public void onAudioLengthReceived(int duration) {
        // The seek bar's range becomes the reported duration, the same scale the ticker feeds into
        // setProgress, and the label uses the ticker's format, so 59 gives "00:59".
        progressBar.setMax(duration);
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        Formatter formatter = new Formatter();
        if (hours > 0) {
            formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatter.format("%02d:%02d", minutes, seconds);
        }
        String val = formatter.toString();
        if (val.length() == 8 && val.startsWith("00:")) {
            val = val.substring(3);
        }
        tvDuration.setText(val);
    }

    /**
     * This listener is optional; when it is unset, onPlaybackComplete does nothing.
     */
    public void setPlayerEventListener(AudioPlayerEventListener playerEventListener) {
        this.playerEventListener = playerEventListener;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioService.AudioBinder binder = (AudioService.AudioBinder) iBinder;
            // get the AudioService instance
            audioService = binder.getService();

            // Registering this fragment routes state, length and completion updates to the
            // callbacks above, and the stream comes from whatever fields onCreate or setData last
            // stored.
            audioService.setAudioPlayerUpdatesListener(AudioPlayerFragment.this);
            // prepare next audio data
            audioService.setAudioStream(audioUrl, audioTitle, segmentTitle, audioLength);
            audioService.setClientContext(getContext());
            Log.d("MF", "onServiceConnected(): Audio service not started yet...");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
            Log.d("AudioService", "AudioPlayerFragment.onServiceDisconnected");

        }
    };

    private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Implemented by hosts that want the URL of the stream whose playback finished, as forwarded
     * by onPlaybackComplete.
     */
    public interface AudioPlayerEventListener {
        void onPlaybackComplete(String audioUrl);
    }
}

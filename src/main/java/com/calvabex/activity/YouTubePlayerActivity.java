package com.calvabex.activity;

import android.os.Bundle;

import com.calvabex.mflib_common.R;

import standin.youtube.YouTubePlayerView;

/**
 * Plays the YouTube video of an article's iframe, given as the embed URL in the extra
 * "youTubeUrl". Close, or Back, returns to the article.
 */
public class YouTubePlayerActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_player_activity);
        YouTubePlayerView playerView = findViewById(R.id.youTubePlayerView);
        playerView.cueVideo(getIntent().getStringExtra("youTubeUrl"));
        findViewById(R.id.youTubeClose).setOnClickListener(v -> finish());
    }
}

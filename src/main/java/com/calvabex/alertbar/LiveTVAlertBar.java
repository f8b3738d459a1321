/*
 * Keeps a single alert bar that advertises a live TV stream and opens it in the video player when
 * tapped. getInstance builds it only when a live video URL is configured and registers a timer
 * task that calls updateLiveTVAlertBar. Each update fetches the live feed on a background thread,
 * then on the UI thread either shows the bar with the feed's title or hides the divider and
 * reports View.GONE to the visibility listener. destroy clears the shared instance, which also
 * stops the timer task from updating it.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.Date;
import java.util.TimerTask;

public class LiveTVAlertBar extends BaseAlertBar implements View.OnClickListener {
    private String liveTVStreamingUrl = null;
    private String title = null;
    private String sharingUrl = null;
    private boolean isPaid = false;
    private static LiveTVAlertBar liveTVAlertBar = null;

    private LiveTVAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
    }

    /**
     * Returns null when no live video URL is set or it is only whitespace, so callers must check;
     * the arguments are used only when the instance is first built.
     */
    public static LiveTVAlertBar getInstance(Activity parent, int alertBarResId) {
        if (liveTVAlertBar == null) {
            String strUrl = AppConfig.getLiveVideoUrl();
            if (TextUtils.isEmpty(strUrl)
                    || TextUtils.isEmpty(strUrl.trim()))
                return null;

            liveTVAlertBar = new LiveTVAlertBar(parent, alertBarResId);
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Reads the static field, so once destroy clears it the task stops updating.
                    if (liveTVAlertBar != null)
                        liveTVAlertBar.updateLiveTVAlertBar();
                }
            };
            liveTVAlertBar.setUpdaterTask(timerTask);
        }

        return liveTVAlertBar;
    }

    @Override
    public void show() {
        parent.findViewById(alertBarResId).setOnClickListener(this);
        TextView tvTitle = parent.findViewById(android.R.id.title);
        tvTitle.setText(title);
        super.show();
    }

    private void updateLiveTVAlertBar() {
        // Skips while an earlier fetch's thread has marked itself running.
        if (isUpdating)
            return;

        // Re-check the feed at most every two minutes
        if (lastUpdatedTimestamp > 0) {
            // lastUpdatedTimestamp is set only when a stream is found, so an empty feed is retried
            // on the next tick; after a hit, a tick 90 s later returns here and one 130 s later
            // fetches.
            if (lastUpdatedTimestamp + 120000L > new Date().getTime())
                return;
        }

        Log.d("", "Checking live tv feed...");
        Thread thread = new Thread() {

            @Override
            public void run() {
                isUpdating = true;
                try {
                    final Activity parent = getParent();

                    ContentTable.ContentItem item = NetworkHelper
                            .getLiveTVFeed(parent);
                    // Cleared first so a missing item leads to the hide branch, while the title
                    // and sharing URL keep their previous values.
                    liveTVStreamingUrl = null;
                    if (item != null) {
                        liveTVStreamingUrl = item.getUri();
                        title = item.getTitle();
                        sharingUrl = item.getShareUrl();
                        isPaid = item.isPaid();
                    }

                    parent.runOnUiThread(() -> {
                        try {
                            if (!TextUtils
                                    .isEmpty(liveTVStreamingUrl)) {
                                show();
                                startAlertBar();
                                lastUpdatedTimestamp = new Date().getTime();
                            } else {
                                parent.findViewById(R.id.abDivider).setVisibility(
                                        View.GONE);
                                if (onVisibilityChangedListener != null)
                                    onVisibilityChangedListener
                                            .onVisibilityChanged(
                                                    liveTVAlertBar,
                                                    View.GONE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == alertBarResId) {
            String prerollAdUrl = AppConfig.getLiveVideoPrerollAd();
            VideoPlayerActivity.startActivity(parent, 1,
                    title, liveTVStreamingUrl, sharingUrl, prerollAdUrl);
            parent.overridePendingTransition(R.anim.slide_right_to_middle,
                    R.anim.fade_out);
        }
    }

    @Override
    public void destroy() {
        liveTVAlertBar = null;
    }
}

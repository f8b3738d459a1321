/*
 * Polls the breaking news feed on each tick of the alert bar timer and shows the newest story's
 * title in the bar. Each tick skips while a fetch is running or within two minutes after an item
 * was shown; otherwise it fetches the feed on a new thread. The result is handed to the UI thread,
 * where the list and chosen index are stored together and show() fills the title view. With
 * nothing to show, the visibility listener is told the bar is gone. A tap opens the stored list at
 * that index in the story viewer.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

/**
 * Bar that shows the newest item of the breaking news feed. Tapping it opens that story.
 */
public class BreakingNewsAlertBar extends BaseAlertBar implements View.OnClickListener {
    /**
     * Written only on the UI thread, together with newestIndex; null until the first fetch that
     * finds a story, which onClick checks.
     */
    private ArrayList<ContentTable.ContentItem> contentList = null;
    private int newestIndex = -1;
    private TextView tvTitle = null;

    BreakingNewsAlertBar(Activity parent, int alertBarResId) {
        super(parent, alertBarResId);
        // BaseAlertBar's timer runs this task on each tick once startAlertBar has been called.
        setUpdaterTask(new TimerTask() {
            @Override
            public void run() {
                updateBreakingNewsAlertBar();
            }
        });
    }

    /**
     * The breaking news feed as a section, so its stories are stored and opened like any other.
     */
    public static NewsSection getSection() {
        NewsSection section = new NewsSection();
        section.mSectionId = NewsSection.BREAKING_NEWS_SECTION_ID;
        section.mLabel = "Breaking News";
        section.mSectionType = 2;
        section.mUrl = AppConfig.getBreakingNewsUrl();
        section.mProductCode = AppConfig.getBreakingNewsProductCode();
        return section;
    }

    @Override
    public void show() {
        View bar = parent.findViewById(alertBarResId);
        // The listener is set on each show; onClick acts only on taps of the bar itself.
        bar.setOnClickListener(this);
        // The bar layout holds only its close button, so the title view is added in front of it.
        if (tvTitle == null) {
            tvTitle = new TextView(parent);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setMaxLines(2);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            tvTitle.setPadding(padding, padding, padding, padding);
            ((LinearLayout) bar).addView(tvTitle, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The title is set even after the user closed the bar; super.show() then leaves the bar
        // hidden.
        tvTitle.setText(contentList.get(newestIndex).getTitle());
        super.show();
    }

    private void updateBreakingNewsAlertBar() {
        if (isUpdating)
            return;
        // Re-check the feed at most every two minutes after something was shown
        if (lastUpdatedTimestamp > 0 && lastUpdatedTimestamp + 120000L > new Date().getTime())
            return;

        Log.d("", "Checking breaking news feed...");
        new Thread() {
            @Override
            public void run() {
                isUpdating = true;
                try {
                    // The network fetch runs off the UI thread; finally clears isUpdating even
                    // when the fetch throws.
                    final ArrayList<ContentTable.ContentItem> list = NetworkHelper.getSectionContents(parent, getSection(), false);
                    final int index = findNewest(list);
                    parent.runOnUiThread(() -> {
                        try {
                            if (index >= 0) {
                                contentList = list;
                                newestIndex = index;
                                show();
                                // The two-minute pause starts only when something was shown, so an
                                // empty feed is fetched again on the next tick.
                                lastUpdatedTimestamp = new Date().getTime();
                            } else if (onVisibilityChangedListener != null) {
                                // With the listener that AlertBar installs, this hides the bar and
                                // updates the divider.
                                onVisibilityChangedListener.onVisibilityChanged(BreakingNewsAlertBar.this, View.GONE);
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
        }.start();
    }

    // The item with the latest date (the modified date first), or -1 for an empty feed.
    private static int findNewest(ArrayList<ContentTable.ContentItem> list) {
        if (list == null || list.size() == 0)
            return -1;
        int newest = 0;
        // Starting at Long.MIN_VALUE lets the first dated item win. Items without any date are
        // skipped, and if none has a date, index 0 stays chosen.
        long newestTime = Long.MIN_VALUE;
        for (int i = 0; i < list.size(); i++) {
            Timestamp time = list.get(i).getModifiedPubDate() != null ? list.get(i).getModifiedPubDate() : list.get(i).getPubDate();
            // Dates of 10:00, 12:00 (a modified date) and 11:00 pick index 1; on a tie the earlier
            // index stays, because the comparison is strict.
            if (time != null && time.getTime() > newestTime) {
                newestTime = time.getTime();
                newest = i;
            }
        }
        // An untitled newest item hides the bar rather than falling back to an older story.
        return TextUtils.isEmpty(list.get(newest).getTitle()) ? -1 : newest;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == alertBarResId && contentList != null) {
            // The viewer gets the whole feed and opens the newest story, so the user can page to
            // the others.
            StoryViewActivity.launchActivity(parent, getSection(), contentList, newestIndex);
            parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
        }
    }
}

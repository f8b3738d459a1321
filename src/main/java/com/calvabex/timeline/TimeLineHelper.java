package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The timeline (section type 11): the stories of the sections the user picked in the timeline
 * settings, or of every list section when none is picked, merged newest first.
 */
public class TimeLineHelper {

    private static final int TIMELINE_SECTION_ID = -96;

    /**
     * The timeline is on when the config's "timeline" value is set; that value is its label.
     */
    public static NewsSection getTimelineSection(Context context) {
        String title = AppConfig.getTimeline();
        if (TextUtils.isEmpty(title) || title.equalsIgnoreCase("null"))
            return null;

        NewsSection section = new NewsSection();
        section.mSectionId = TIMELINE_SECTION_ID;
        section.mLabel = title;
        section.mAType = "timeline";
        section.mSectionType = 11;
        section.mSubSectionList = new ArrayList<>(0);
        // a top-level section without ad settings of its own takes the app's
        if (AppConfig.useDfpAds()) {
            section.mBannerAdJson = AppConfig.getBannerAds();
            section.mInterstitialAdJson = AppConfig.getInterstitialAds();
            section.mDfpBannerAd = AppConfig.getDfpBannerAd();
            section.mDfpFullPageAdPortrait = AppConfig.getDfpFullPagePortraitAd();
            section.mDfpFullPageAdLandscape = AppConfig.getDfpFullPageAdLandscape();
        }
        section.mPrerollAdUrl = AppConfig.getPrerollUrl();
        return section;
    }

    /**
     * Ids saved by the timeline settings ("3 7 "), or null when none are saved.
     */
    public static List<Integer> getUserSectionList(Context context) {
        String saved = new UserPrefs(context).getUserSections();
        if (TextUtils.isEmpty(saved) || saved.trim().isEmpty())
            return null;
        List<Integer> ids = new ArrayList<>();
        for (String id : saved.trim().split("\\s+")) {
            try {
                ids.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    // list sections in menu order (a parent with children gives its children), filtered by the
    // user's choice when there is one
    private static List<NewsSection> getTimelineSections(Context context) {
        List<Integer> userSections = getUserSectionList(context);
        List<NewsSection> sections = new ArrayList<>();
        for (NewsSection section : SectionHandler.getOpenableSections()) {
            if (section.mSectionType == 2 && (userSections == null || userSections.contains(section.mSectionId)))
                sections.add(section);
        }
        return sections;
    }

    /**
     * Downloads the timeline's sections (only the outdated ones unless forced), falls back to the
     * stored stories of a section that gives nothing, and stamps the timeline's update time.
     */
    public static ArrayList<ContentItem> getTimelineContent(Context context, boolean forceUpdate) {
        ArrayList<ContentItem> timeline = new ArrayList<>();
        HashSet<String> assetIds = new HashSet<>();
        for (NewsSection section : getTimelineSections(context)) {
            ArrayList<ContentItem> items = null;
            if (forceUpdate || Utils.isUpdateNeeded(new SectionTable().getLastUpdated(section.mSectionId)))
                items = NetworkHelper.getSectionContents(context, section, false);
            if (items == null || items.size() == 0)
                items = new ContentTable().getAllContentList(section.mSectionId, false);
            addItems(timeline, assetIds, items);
        }
        Collections.sort(timeline);
        if (timeline.size() > 0)
            new UserPrefs(context).setTimelineLastUpdated(new Date().getTime());
        return timeline;
    }

    /**
     * The stored stories of the timeline's sections, newest first; null when there are none.
     */
    public static ArrayList<ContentItem> getTimelineContentFromCache(Context context) {
        ArrayList<ContentItem> timeline = new ArrayList<>();
        HashSet<String> assetIds = new HashSet<>();
        for (NewsSection section : getTimelineSections(context))
            addItems(timeline, assetIds, new ContentTable().getAllContentList(section.mSectionId, false));
        Collections.sort(timeline);
        return timeline.size() > 0 ? timeline : null;
    }

    // a story found in several sections is listed once, under the first
    private static void addItems(ArrayList<ContentItem> timeline, HashSet<String> assetIds, List<ContentItem> items) {
        if (items == null)
            return;
        for (ContentItem item : items) {
            if (assetIds.add(item.getAssetId()))
                timeline.add(item);
        }
    }
}

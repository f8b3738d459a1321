/*
 * Prefetches section content and images so the app can be used offline, and reports progress in
 * one low-importance notification. downloadAllSections walks the inherited main section list and
 * hands each leaf section to downloadSection. That method refreshes stale section data or reads
 * stored content, then routes the list to the story or gallery downloader. Those downloaders queue
 * images into Glide's cache. The notification manager and builder are static and shared, so
 * createNotificationChannel and downloadAllSections must run before any progress update can be
 * shown.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineManager extends SectionHandler {

    /**
     * Set at the start of downloadAllSections and reused by notifyProgress and the completion
     * notice. Every update is posted under NOTIFICATION_ID, so each one replaces the previous
     * notification rather than stacking.
     */
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
    private static int NOTIFICATION_ID = 1;
    /**
     * True only while downloadAllSections runs; the finally block resets it even when that run
     * fails.
     */
    private static boolean isDownloading = false;

    /**
     * On Android O and later, a notification built with a channel id is shown only if that channel
     * exists, so this must run before downloadAllSections. The channel has low importance and no
     * lights, vibration or sound, so frequent progress updates stay silent. Below O it does
     * nothing.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.logPush("OfflineManager.createNotificationChannel()");
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getString(R.string.notificationChannelOffline);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, id, importance);
            channel.setDescription("Channel: " + id);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A main section that has subsections is not downloaded itself; only its subsections are. A
     * main section without subsections is downloaded directly. The offline flag is set at the end.
     */
    public static void downloadAllSections(Context context, boolean downloadStoryImage, boolean downloadGalleries) {
        try {
            isDownloading = true;
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fresh builder is made on each run; notifyProgress and the final notice both mutate
            // this one object.
            mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notificationChannelOffline));
            mBuilder.setContentTitle("Offline Data Download- " + AppConfig.getPaperName())
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));

            int mainSectionCount = mMainSectionList.size();
            for (int i = 0; i < mainSectionCount; i++) {
                NewsSection mainSection = mMainSectionList.get(i);

                if (mainSection.mSubSectionList != null && mainSection.mSubSectionList.size() > 0) {
                    int subSectionCount = mainSection.mSubSectionList.size();
                    for (int j = 0; j < subSectionCount; j++) {
                        NewsSection subSection = mainSection.mSubSectionList.get(j);
                        // Subsections pass the main section's index and count, not their own, so
                        // the bar moves once per main section. For example, the second of 5 main
                        // sections gives index 1 and shows 20%.
                        downloadSection(context, subSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
                    }
                }
                else {
                    downloadSection(context, mainSection, downloadStoryImage, downloadGalleries, mainSectionCount, i);
                }
            }

            // setProgress(0,0,false) removes the progress bar, and the defaults ask for sound and
            // vibration on the final notice only.
            mBuilder.setContentText("Download complete").setProgress(0,0,false).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

            // vibrate manually when the ringer is not in normal mode
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500L);
            }

            UserPrefs userPrefs = new UserPrefs(context);
            // Reached only when no exception escapes the loop. downloadSection catches its own
            // errors, so one failing section does not stop the offline flag from being set.
            userPrefs.setOffline(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            isDownloading = false;
        }
    }

    /**
     * Progress for this section is first reported against the main section count. The item-level
     * downloaders then overwrite it with per-item progress.
     */
    private static void downloadSection(Context context, NewsSection section, boolean downloadStoryImage, boolean downloadGalleries, int mainSectionCount, int currentItem) {
        try {
            // these section types have no downloadable content
            if (section.mSectionType == 4 ||
                    section.mSectionType == 5 ||
                    section.mSectionType == 7 ||
                    section.mSectionType == 6 ||
                    section.mSectionType == 10 ||
                    section.mSectionType == 13 ||
                    section.mSectionType == 12) {
                // Returning here happens before any progress update or lookup, so these sections
                // leave the notification unchanged.
                return;
            }

            String sectionName = section.mLabel;
            notifyProgress(sectionName, mainSectionCount, currentItem);

            ArrayList<ContentTable.ContentItem> contentList = null;
            //if the section is outdated, download updated data
            if (Utils.isUpdateNeeded(new SectionTable().getLastUpdated(section.mSectionId))) {
                // Stale sections are refetched from the network even when no images are wanted.
                // The fetched list still drives the image downloads below.
                contentList = NetworkHelper.getSectionContents(context, section, false);
            }
            else {
                //if there are title image downloading enabled and/or galleries downloading enabled, we have to go for db look up
                //otherwise there is nothing to download
                if (downloadStoryImage || downloadGalleries) {
                    ContentTable contentTable = new ContentTable();
                    // Up-to-date sections are read from the local ContentTable only to find image
                    // URLs.
                    contentList = contentTable.getAllContentList(section.mSectionId, false);
                }
                else {
                    return;
                }
            }

            //depending on type and input, do things
            if (contentList != null && contentList.size() > 0) {
                // The first item's type decides how the whole list is treated. A gallery list goes
                // to the gallery path, video and audio lists are skipped, and any other type is
                // handled as stories.
                ContentTable.ContentItem item = contentList.get(0);

                //at this point, we only download title images and gallery photos
                if (item.getType().equals("gallery")) {
                    if (downloadGalleries) {
                        downloadGallerySection(context, section, contentList);
                    }
                }
                else if (item.getType().equals("video")) {
                    //do nothing, we don't download video item previews
                }
                else if (item.getType().equals("audio")) {
                    //do nothing, we don't download audio item thumbnails
                }
                else {
                    if (downloadStoryImage) {
                        downloadStorySection(context, section, contentList);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The bar restarts for each section and advances by item index. Each item gets its thumbnail
     * and, where applicable, its full image.
     */
    private static void downloadStorySection(Context context, NewsSection section, ArrayList<ContentTable.ContentItem> contentList) {
        String sectionName = section.mLabel;
        int itemCount = contentList.size();
        for (int i = 0; i < itemCount; i++) {
            ContentTable.ContentItem item = contentList.get(i);
            notifyProgress(sectionName, itemCount, i);
            downloadThumbnail(context, item, true);
        }
    }

    /**
     * Each gallery gets only its thumbnail, since false is passed. All of its photos are then
     * handled by downloadGalleryPhotos.
     */
    private static void downloadGallerySection(Context context, NewsSection section, ArrayList<ContentTable.ContentItem> contentList) {
        String sectionName = section.mLabel;
        int itemCount = contentList.size();
        for (int i = 0; i < itemCount; i++) {
            ContentTable.ContentItem item = contentList.get(i);
            notifyProgress(sectionName, itemCount, i);
            downloadThumbnail(context, item, false);
            downloadGalleryPhotos(context, section, item);
        }
    }

    /**
     * A null or empty media list leaves photoCount at 0 and downloads nothing. An unparsable list
     * is caught below.
     */
    private static void downloadGalleryPhotos(Context context, NewsSection section, ContentTable.ContentItem gallery) {
        try {
            int photoCount = 0;
            JSONArray mediaList = null;
            String mediaListString = gallery.getMediaList();
            if (mediaListString != null && mediaListString.length() > 0) {
                mediaList = new JSONArray(mediaListString);
                photoCount = mediaList.length();
            }

            if (photoCount > 0) {
                String sectionName = section.mLabel;
                for (int i = 0; i < photoCount; i++) {
                    // Null entries are skipped but still counted in photoCount, so they take up a
                    // step of the progress bar.
                    if (mediaList.isNull(i)) {
                        continue;
                    }

                    notifyProgress(sectionName, photoCount, i);
                    JSONObject media = mediaList.getJSONObject(i);
                    String thumbnail = media.optString("thumbnail");
                    // submit() queues the download into Glide's cache and returns at once. The
                    // returned future is discarded, so this loop finishes before the images
                    // arrive, and failures are not seen here.
                    Glide.with(MFApp.getContext()).download(thumbnail).submit();
                    String imageUrl = media.optString("media");
                    Glide.with(MFApp.getContext()).download(imageUrl).submit();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void downloadThumbnail(Context context, ContentTable.ContentItem content, boolean alsoDownloadFullImage) {
        try {
            String thumbnailUrl = content.getIconPath();
            // The fallback applies when the icon path is null, empty or the literal text "null".
            // It then takes the first media entry: a preview thumbnail for video or audio,
            // otherwise the full image.
            if (thumbnailUrl == null || thumbnailUrl.length() == 0 || thumbnailUrl.equalsIgnoreCase("null")) {
                String mediaListString = content.getMediaList();
                if (mediaListString != null) {
                    //at least try to get thumbnail
                    try {
                        JSONArray mediaList = new JSONArray(mediaListString);
                        if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                            JSONObject media = mediaList.getJSONObject(0);
                            String type = media.optString("type");
                            if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                                thumbnailUrl = media.optString("thumbnail");
                            }
                            else {
                                //we take the full image
                                thumbnailUrl = media.optString("media");
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //we download the thumbnail image from network and put it into cache
            Glide.with(MFApp.getContext()).download(thumbnailUrl).submit();
            // and, when asked, the story's full image (not that of a video or audio entry)
            if (alsoDownloadFullImage && content.getMediaList() != null) {
                // A malformed media list throws here and lands in the outer catch, after the
                // thumbnail request has already been queued.
                JSONObject media = new JSONArray(content.getMediaList()).optJSONObject(0);
                if (media != null && !media.optString("type").equalsIgnoreCase("video") && !media.optString("type").equalsIgnoreCase("audio")) {
                    Glide.with(MFApp.getContext()).download(media.optString("media")).submit();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: item index 3 of 8 gives 3/8 × 100 = 37.5, which rounds to 38. Because currentItem
     * is always below itemCount, the bar tops out at (n−1)/n, which is 88 for 8 items; the
     * finished state is set by downloadAllSections. If the builder has not been created yet, the
     * resulting exception is caught and printed.
     */
    private static void notifyProgress(String sectionName, int itemCount, int currentItem) {
        try {
            int progress = (int) Math.round(((currentItem/(double)itemCount) * 100));
            mBuilder.setContentText("Downloading: " + sectionName);
            mBuilder.setProgress(100, progress, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Resolves in-app deep links by URI authority and opens the matching screen. about and settings
 * act only on a SectionFrontActivity, webkit opens the url parameter and managenotifications opens
 * notification settings. content, section and video become a type code (2, 4, 5) plus a section id
 * for launchTarget, which brackets its work with the optional OnProgressListener. Story links
 * search the local content list, then the server list, through openStoryView before falling back
 * to opening the URL itself.
 */
package com.calvabex.pushnotification;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SchemeUrlHandler {

    /**
     * Used only around launchTarget: each onProgressStart is followed by exactly one
     * onProgressEnd, whose flag says whether a target opened.
     */
    public interface OnProgressListener {
        void onProgressStart();
        void onProgressEnd(boolean bSuccess);
    }

    /**
     * Empty links and links without an authority return without calling the listener.
     */
    public static void processUrl(Context context, String whizAppDeepLink, OnProgressListener listener) {

        if (TextUtils.isEmpty(whizAppDeepLink)) return;
        Uri uri = Uri.parse(whizAppDeepLink);
        String authority = uri.getAuthority();
        if (authority == null) return;

        if (authority.equalsIgnoreCase("about")) {
            if(context instanceof SectionFrontActivity) {
                SectionFrontActivity activity = (SectionFrontActivity)context;
                activity.showAboutFragment();
            }

        } else if(authority.equalsIgnoreCase("settings")) {
            if(context instanceof SectionFrontActivity) {
                SectionFrontActivity activity = (SectionFrontActivity)context;
                activity.showSettingsFragment(true);
            }

        } else if(authority.equalsIgnoreCase("webkit")) {
            String link = uri.getQueryParameter("url");
            Utils.launchUrl(context, link, "");

        } else if(authority.equalsIgnoreCase("managenotifications")) {
            showManageNotifications(context);

        } else {
            // The url parameter is the story or video address; the section branch of launchTarget
            // does not use it.
            String url = uri.getQueryParameter("url");
            String sectionId = null;
            int sectionType = 0;
            int sectionIdByName = -1;
            // When no id parameter is present, the section is looked up by name. sectionIdByName stays -1
            // when neither the id nor the name resolves.
            if (authority.equalsIgnoreCase("content")) {
                sectionType = 2;    // story
                sectionId = uri.getQueryParameter("sectionId");
                if(sectionId == null) {
                    String sectionName = uri.getQueryParameter("sectionName");
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                    if (section != null)
                        sectionIdByName = section.mSectionId;
                }
            } else if (authority.equalsIgnoreCase("section")) {
                sectionType = 4;    // section
                sectionId = uri.getQueryParameter("id");
                if(sectionId == null) {
                    String sectionName = uri.getQueryParameter("name");
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                    if (section != null)
                        sectionIdByName = section.mSectionId;
                }

            } else if (authority.equalsIgnoreCase("video")) {
                sectionType = 5;    // video
            }
            // An empty id uses the name lookup result; an id that is not an integer resolves no
            // section (-1). Authorities other than content, section and video reach launchTarget
            // as type 0, which does nothing and reports failure.
            int id = sectionIdByName;
            try {
                if (!TextUtils.isEmpty(sectionId))
                    id = Integer.parseInt(sectionId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            launchTarget(context, sectionType, id, url, listener);
        }
    }

    /**
     * From Android O per-channel settings live in the system screen. Below O an in-app fragment
     * replaces the list container and joins the back stack, but only if topics exist and the
     * context is a SectionFrontActivity; otherwise nothing happens.
     */
    private static void showManageNotifications(Context parentActivity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Utils.openSystemNotificationSettings(parentActivity);
        else {
            List pushTopicList = FCMTopicManager.getPushTopicList();
            if (pushTopicList != null && pushTopicList.size() > 0) {
                if(parentActivity instanceof SectionFrontActivity) {
                    FragmentManager fragmentManager = ((SectionFrontActivity) parentActivity).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
                    fragmentTransaction.replace(R.id.sfListFragmentContainer, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT");
                    fragmentTransaction.commit();
                }
            }
        }
    }

    private static void launchTarget(final Context context, int type, int sectionId, String url, OnProgressListener listener) {

        // Starts false so a throw, or a type with no case, reports failure; finally reports the
        // outcome even after an exception.
        boolean bSuccess = false;
        try {
            if(listener != null) listener.onProgressStart();

            SectionFrontActivity appActivity = null;
            if(context instanceof SectionFrontActivity)
                appActivity = (SectionFrontActivity) context;

            switch (type) {
                case 2: {   // story
                    // An empty expansion keeps the original URL, which must equal a content item's
                    // URI exactly to be found.
                    String expandedUrl = Utils.getExpandedBitlyURL(context, url);
                    if (TextUtils.isEmpty(expandedUrl) == false)
                        url = expandedUrl;
                    if (TextUtils.isEmpty(url) == false) {

                        // Init section front
                        SectionHandler.initSections(MFApp.getContext(), null);
                        SectionHandler.NewsSection section = null;
                        // A positive, known id selects that section; otherwise the first list
                        // section. If neither exists, section.mSectionId throws below and the
                        // catch reports failure.
                        if(sectionId > 0)
                            section = SectionHandler.getSection(sectionId);
                        if (section == null)
                            section = SectionHandler.getFirstListSection();

                        // Check in database list
                        ContentTable dbContentList = new ContentTable();
                        // The server list is fetched only when the local list has no match.
                        ArrayList<ContentTable.ContentItem> arrContents = dbContentList.getAllContentList(section.mSectionId, false);
                        boolean bLaunchedStoryView = openStoryView(context, section, arrContents, url);
                        if (bLaunchedStoryView == false) {
                            // Check in Server List
                            arrContents = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                            bLaunchedStoryView = openStoryView(context, section, arrContents, url);
                        }

                        // A story found in neither list still opens by URL, but the listener is
                        // told it failed.
                        if (bLaunchedStoryView == false) {
                            // If story is not found on server then open in webview
                            Utils.launchUrl(context, url, "");
                        } else {
                            bSuccess = true;
                        }
                    }
                    break;
                }
                case 4: {   // section
                    // Success is reported even when the context is not a SectionFrontActivity and
                    // no section gets loaded, but not when loading the section throws.
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                    if (appActivity != null) {
                        SectionSelectorFragment.loadSection(section, context);
                    }
                    bSuccess = true;
                    break;
                }

                case 5: {   // video
                    // Plays the url parameter with the configured preroll URL.
                    VideoPlayerActivity.startActivity(context, 1, "", url, "", AppConfig.getPrerollUrl());
                    bSuccess = true;
                    break;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(listener != null) listener.onProgressEnd(bSuccess);
        }
    }

    /**
     * Opens the story viewer at the index of the first item whose URI equals url, passing the
     * whole list; returns false for a null list or no match.
     */
    private static boolean openStoryView(Context context, SectionHandler.NewsSection section,
                                         ArrayList<ContentTable.ContentItem> arrContents, String url) {
        boolean bRet = false;
        if (arrContents != null) {
            for (int i = 0; i < arrContents.size(); i++) {
                ContentTable.ContentItem contentItem = arrContents.get(i);
                if (contentItem.getUri().equals(url)) {
                    // Found in the list
                    StoryViewActivity.launchActivity(context, section, arrContents, i);
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

}

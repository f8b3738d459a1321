/*
 * Stores and reads named app settings in Android SharedPreferences through typed getters and
 * setters. Almost every named accessor targets the single file PREF_ID and delegates to generic
 * protected helpers. Each helper reopens the file through the held context on every call and
 * writes with commit, which blocks until the value is on disk. On read, a helper returns null, 0
 * or false when the key is absent, and the boolean and int readers fall back to parsing a string
 * stored under the same key. Static helpers clear a whole file or remove one key, and
 * resetPubPrefs combines them with instance setters to put publication state back to its defaults.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.calvabex.fcm.FCMTopicManager;

import java.util.Set;

import org.json.JSONArray;

public class UserPrefs {

    /**
     * Name of the preference file behind every named accessor in this class; changing it makes
     * each getter read a new, empty file, so all previously saved values appear absent.
     */
    public static final String PREF_ID = "WHIZ_USER_PREFS";

    /**
     * Context used to open the preference file on every call; the constructor only stores it, so
     * no disk access happens until a getter or setter runs.
     */
    protected Context mContext;

    public UserPrefs(Context ctx) {
        mContext = ctx;
    }

    /**
     * Removes every key in the named file in one edit; commit blocks until the write finishes and
     * returns false if it could not be written, so callers can detect failure.
     */
    public static boolean clearAllPrefs(String pref_id, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Restores publication-related settings to their defaults, unsubscribes push topics and
     * empties the app preference file, keeping only the paper name; most defaults are written as
     * values rather than removed, so isSaved still reports those keys as present.
     */
    public static void resetPubPrefs(Context ctx) {
        UserPrefs up = new UserPrefs(ctx);
        up.setLastModified(0);
        up.setCacheAvailable(false);
        up.setLastOpenSectionId(0);
        up.setTimelineLastUpdated(0);
        // Removes both the sections list and its updated flag, so
        // hasTimelineSectionSelectionUpdated reads false afterwards instead of keeping a stale
        // true.
        up.clearUserSections();
        up.setOffline(false);
        // Stores an empty string rather than removing the key, so getLastSearchedDate returns ""
        // here, not null.
        up.setLastSearchedDate("");
        up.setWhizPushEnabledFirstTime(0);

        // Unsubscribe PUSH notification topics
        FCMTopicManager.unsubscribeAllTopics();
        // A null argument takes the delete branch, so the saved topic JSON is removed and
        // getNotificationTopicsUserPrefs returns null until topics are saved again.
        up.setNotificationTopicsUserPrefs(null);

        // Reset app settings, keeping the paper name
        String paperName = AppConfig.getPaperName();
        // clearAllPrefs commits synchronously, so the file is already emptied when setPaperName
        // runs on the next line; the name captured just before is the only value put back.
        clearAllPrefs("WHIZ_APP_PREFS", ctx);
        AppConfig.setPaperName(paperName);
    }

    /**
     * Only opens an editor when the key exists; apply updates the in-memory copy at once but
     * writes to disk in the background, unlike the setters' blocking commit, and reports no
     * result.
     */
    public static void deletePref(String pref_id, String key, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * commit blocks the calling thread until written and returns whether the write succeeded;
     * passing a null value removes the key instead of storing anything.
     */
    public boolean setString(String pref_id, String key, String val) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(key, val);
        return editor.commit();
    }

    protected String getString(String pref_id, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        // The contains check makes a missing key yield null; a present string, even an empty one,
        // is returned as stored.
        return prefs.contains(key) ? prefs.getString(key, null) : null;
    }

    /**
     * Writes a string set under the key with a blocking commit; the stored order is not kept and
     * duplicate strings collapse to one.
     */
    public boolean setStringSet(String pref_id, String key, Set<String> array) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putStringSet(key, array);
        return editor.commit();
    }

    protected Set<String> getStringSet(String pref_id, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        // Null when the key is missing; the returned set may be the store's own cached instance,
        // so copy it before changing it.
        return prefs.contains(key) ? prefs.getStringSet(key, null) : null;
    }

    protected boolean setBoolean(String pref_id, String key, boolean val) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        return editor.commit();
    }

    /**
     * Reads false when the key is missing; a value stored as a real boolean is returned as is.
     */
    protected boolean getBoolean(String pref_id, String key) {
        boolean ret;

        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            try {
                ret = prefs.getBoolean(key, false);
            } catch (ClassCastException e) {
                String value = getString(pref_id, key);
                ret = value != null && value.equals("1");
            }
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean setInt(String pref_id, String key, int val) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    /**
     * Starts from 0, which is also the result when the key is missing or the stored text cannot be
     * parsed.
     */
    protected int getInt(String pref_id, String key) {
        int ret = 0;
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            try {
                ret = prefs.getInt(key, 0);
            } catch (ClassCastException e) {
                // Handles a number saved as a string: "12" parses to 12, while "abc" or "1.5"
                // throws NumberFormatException, which is printed and leaves the result at 0.
                String value = getString(pref_id, key);
                try {
                    ret = Integer.parseInt(value);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }

    protected boolean setLong(String pref_id, String key, long val) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    /**
     * Returns 0 when the key is missing; unlike getInt and getBoolean it has no string fallback,
     * so a value stored under another type is not converted here.
     */
    protected long getLong(String pref_id, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        long ret = 0;
        if (prefs.contains(key)) {
            ret = prefs.getLong(key, 0);
        }
        return ret;
    }

    /**
     * Reports presence only, so it tells a stored 0, false or "" apart from a missing key, which
     * the getters above all map to the same default.
     */
    protected boolean isSaved(String pref_id, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Writes the set with the same call as setStringSet, with blocking commit and set semantics;
     * the download queue accessors go through this pair.
     */
    public boolean setArray(String pref_id, String key, Set<String> val) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putStringSet(key, val);
        return editor.commit();
    }

    /**
     * Null when the key is missing, which lets getDownloadQueue tell "never saved" apart from an
     * empty saved queue.
     */
    protected Set<String> getArray(String pref_id, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(pref_id, Context.MODE_PRIVATE);
        return prefs.contains(key) ? prefs.getStringSet(key, null) : null;
    }

    /* push notification preferences modified by user */
    public JSONArray getNotificationTopicsUserPrefs() {
        JSONArray jTopics = null;
        // Yields null when the key is missing or holds an empty string, so the array is only built
        // from non-empty text.
        String value = getString(PREF_ID, "USER_TOPICS");
        try {
            if (!TextUtils.isEmpty(value)) {
                jTopics = new JSONArray(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jTopics;
    }

    /**
     * Saves the array as its JSON text with a blocking commit, while null removes the key through
     * deletePref using the application context from MFApp rather than mContext.
     */
    public void setNotificationTopicsUserPrefs(JSONArray jTopics) {
        if (jTopics == null) {
            deletePref(PREF_ID, "USER_TOPICS", MFApp.getContext());
        } else {
            setString(PREF_ID, "USER_TOPICS", jTopics.toString());
        }
    }

    /* config last update time */
    public long getConfigLastUpdated() {
        // 0 means the configuration update time has never been saved or was stored as 0.
        return getLong(PREF_ID, "CONFIG_LAST_UPDATED");
    }

    public boolean setConfigLastUpdated(long lastUpdated) {
        return setLong(PREF_ID, "CONFIG_LAST_UPDATED", lastUpdated);
    }

    /* last modified time (timestamp) */
    public long getLastModified() {
        return getLong(PREF_ID, "LAST_MODIFIED");
    }

    public boolean setLastModified(long lastModified) {
        return setLong(PREF_ID, "LAST_MODIFIED", lastModified);
    }

    /* last modified version number */
    public int getLastModifiedVersion() {
        return getInt(PREF_ID, "LAST_MODIFIED_VERSION");
    }

    public boolean setLastModifiedVersion(int lastModified) {
        return setInt(PREF_ID, "LAST_MODIFIED_VERSION", lastModified);
    }

    /* cache available */
    public boolean isCacheAvailable() {
        // Reads false when never set; resetPubPrefs writes false explicitly rather than removing
        // the key.
        return getBoolean(PREF_ID, "IS_CACHE_AVAILABLE");
    }

    public void setCacheAvailable(boolean isCacheAvailable) {
        setBoolean(PREF_ID, "IS_CACHE_AVAILABLE", isCacheAvailable);
    }

    /* user name */
    public String getUserName() {
        return getString(PREF_ID, "USER_NAME");
    }

    public void setUserName(String userName) {
        setString(PREF_ID, "USER_NAME", userName);
    }

    /* user phone */
    public String getUserPhone() {
        return getString(PREF_ID, "USER_PHONE");
    }

    public void setUserPhone(String userPhone) {
        setString(PREF_ID, "USER_PHONE", userPhone);
    }

    /* user email */
    public String getUserEmail() {
        return getString(PREF_ID, "USER_EMAIL");
    }

    public void setUserEmail(String userEmail) {
        setString(PREF_ID, "USER_EMAIL", userEmail);
    }

    /* story view count */
    public int getStoryViewCount() {
        // Returns 0 until a count is saved; callers that increment it must read, add and write
        // back, which is not atomic across threads.
        return getInt(PREF_ID, "STORY_VIEW_COUNT");
    }

    public void setStoryViewCount(int storyViewCount) {
        setInt(PREF_ID, "STORY_VIEW_COUNT", storyViewCount);
    }

    /* video play count */
    public int getVideoViewCount() {
        return getInt(PREF_ID, "VIDEO_PLAY_COUNT");
    }

    public void setVideoViewCount(int videoViewCount) {
        setInt(PREF_ID, "VIDEO_PLAY_COUNT", videoViewCount);
    }

    /* free story view count */
    public int getFreeStoryViewedCount() {
        return getInt(PREF_ID, "FREE_STORY_VIEW_COUNT");
    }

    public void setFreeStoryViewedCount(int storyViewCount) {
        setInt(PREF_ID, "FREE_STORY_VIEW_COUNT", storyViewCount);
    }

    /* the month in which a free story was last viewed */
    public int getLastFreeStoryViewedInMonth() {
        // Holds whatever month number the caller saves; 0 means none saved, so a caller that uses
        // 0 as a real month cannot tell it apart from unset.
        return getInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH");
    }

    public void setLastFreeStoryViewedInMonth(int month) {
        setInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH", month);
    }

    /* logged in */
    public boolean isLoggedIn() {
        return getBoolean(PREF_ID, "LOGGED_IN");
    }

    public void setLoggedIn(boolean isLoggedIn) {
        setBoolean(PREF_ID, "LOGGED_IN", isLoggedIn);
    }

    /* restore subscription */
    public boolean isRestoreSubscription() {
        return getBoolean(PREF_ID, "RESTORE_SUB");
    }

    public void setRestoreSubscription(boolean isRestoreSub) {
        setBoolean(PREF_ID, "RESTORE_SUB", isRestoreSub);
    }

    /* subscribed to free content */
    public boolean isSubscribedToFreeContent() {
        return getBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT");
    }

    public void setSubscribedToFreeContent(boolean isSubscribedToFreeContent) {
        setBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT", isSubscribedToFreeContent);
    }

    /* Linked google account */
    public String getLinkedGoogleAccount() {
        return getString(PREF_ID, "LINKED_GOOGLE_ACCOUNT");
    }

    public void setLinkedGoogleAccount(String linkedGoogleAccount) {
        setString(PREF_ID, "LINKED_GOOGLE_ACCOUNT", linkedGoogleAccount);
    }

    /* login name */
    public String getLoginName() {
        return getString(PREF_ID, "LOGIN_NAME");
    }

    public void setLoginName(String loginName) {
        setString(PREF_ID, "LOGIN_NAME", loginName);
    }

    /* password */
    public String getPassword() {
        return getString(PREF_ID, "PASSWORD");
    }

    public void setPassword(String password) {
        setString(PREF_ID, "PASSWORD", password);
    }

    /*GIGYA ACCOUNT INFO*/
    public String getGigyaAccountInfoJson() {
        // Returns the stored JSON text as is, or null when the key is missing; no parsing happens
        // here.
        return getString(PREF_ID, "GIGYA_ACCOUNT_INFO");
    }

    /* font size */
    public int getFontSize() {
        return getInt(PREF_ID, "FONT_SIZE");
    }

    public void setFontSize(int fontSize) {
        setInt(PREF_ID, "FONT_SIZE", fontSize);
    }

    /* search text */
    public String getLastSearchText() {
        return getString(PREF_ID, "SEARCHTEXT");
    }

    public void setLastSearchText(String searchText) {
        setString(PREF_ID, "SEARCHTEXT", searchText);
    }

    /* last open category id */
    public int getLastOpenSectionId() {
        // 0 means no section saved, which is also the value resetPubPrefs writes.
        return getInt(PREF_ID, "LAST_OPEN_CATEGORY_ID");
    }

    public void setLastOpenSectionId(int sectionId) {
        setInt(PREF_ID, "LAST_OPEN_CATEGORY_ID", sectionId);
    }

    /* push notifications */
    public int getUserPrefsForPushNotifications() {
        return getInt(PREF_ID, "PUSH_PREFS_VALUE");
    }

    public void setUserPrefsForPushNotifications(int pushPrefsValue) {
        setInt(PREF_ID, "PUSH_PREFS_VALUE", pushPrefsValue);
    }

    public int getWhizPushEnabled() {
        return getInt(PREF_ID, "WHIZ_PUSH_ENABLED");
    }

    public void setWhizPushEnabled(int enabled) {
        setInt(PREF_ID, "WHIZ_PUSH_ENABLED", enabled);
    }

    public int getWhizPushEnabledFirstTime() {
        // resetPubPrefs writes 0 here, the same value read back when the key was never set.
        return getInt(PREF_ID, "WHIZ_PUSH_ENABLED_FIRST");
    }

    public void setWhizPushEnabledFirstTime(int enabled) {
        setInt(PREF_ID, "WHIZ_PUSH_ENABLED_FIRST", enabled);
    }

    public boolean isLocationPermissionDialogShown() {
        // False until setLocationPermissionDialogShown runs; that setter only ever writes true, so
        // the flag clears only when the key or whole file is cleared.
        return getBoolean(PREF_ID, "LOCATION_PERMISSION_DIALOG_SHOWN");
    }

    public boolean isCCPADeviceInCA() {
        // Keys are case-sensitive, so this mixed-case key must be spelled exactly alike in the
        // getter and setter pair.
        return getBoolean(PREF_ID, "DeviceInCA");
    }

    public void setIsCCPADeviceInCA(boolean isDeviceInCA) {
        setBoolean(PREF_ID, "DeviceInCA", isDeviceInCA);
    }

    public boolean isCCPAAccepted() {
        return getBoolean(PREF_ID, "CCPA_ACCEPTED");
    }

    public void setIsCCPAAccepted(boolean isCCPAAccepted) {
        setBoolean(PREF_ID, "CCPA_ACCEPTED", isCCPAAccepted);
    }

    public void setLocationPermissionDialogShown() {
        setBoolean(PREF_ID, "LOCATION_PERMISSION_DIALOG_SHOWN", true);
    }

    public int getWhizPushId() {
        return getInt(PREF_ID, "WHIZ_PUSH_ID");
    }

    public void setWhizPushId(int id) {
        setInt(PREF_ID, "WHIZ_PUSH_ID", id);
    }

    public int getWhizPushSoundEnabled() {
        return getInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED");
    }

    public void setWhizPushSoundEnabled(int enabled) {
        setInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED", enabled);
    }

    public int getWhizPushVibrationEnabled() {
        return getInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED");
    }

    public void setWhizPushVibrationEnabled(int enabled) {
        setInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED", enabled);
    }

    public String getPushToken() {
        return getString(PREF_ID, "PUSH_TOKEN");
    }

    public void setPushToken(String pushToken) {
        setString(PREF_ID, "PUSH_TOKEN", pushToken);
    }

    public String getUAChannelID() {
        return getString(PREF_ID, "UA_CHANNEL_ID");
    }

    public void setUAChannelID(String pushToken) {
        setString(PREF_ID, "UA_CHANNEL_ID", pushToken);
    }

    public String getOneSignalPushUserId() {
        return getString(PREF_ID, "ONESIGNAL_USER_ID");
    }

    public void setOneSignalPushUserId(String pushUserId) {
        setString(PREF_ID, "ONESIGNAL_USER_ID", pushUserId);
    }

    // Returns the enabled notification tags
    public String getEnabledNotificationTags() {
        return getString(PREF_ID, "ENABLED_NOTIFICATION_TAGS");
    }

    public void setEnabledNotificationTags(String tags) {
        setString(PREF_ID, "ENABLED_NOTIFICATION_TAGS", tags);
    }

    /* is first launch */
    public boolean isFirstLaunch() {
        // Reads false when the key is missing, so a fresh install reports false until some caller
        // saves true.
        return getBoolean(PREF_ID, "FIRST_LAUNCH");
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        setBoolean(PREF_ID, "FIRST_LAUNCH", isFirstLaunch);
    }

    /* offline */
    public boolean isOffline() {
        return getBoolean(PREF_ID, "OFFLINE");
    }

    public void setOffline(boolean isOffline) {
        setBoolean(PREF_ID, "OFFLINE", isOffline);
    }

    /* user prefered sections */
    public String getUserSections() {
        return getString(PREF_ID, "USER_SECTIONS");
    }

    /**
     * Commits the sections first and then sets the updated flag to true in a second commit, so a
     * reader can see new sections briefly before the flag is set.
     */
    public void setUserSections(String sections) {
        setString(PREF_ID, "USER_SECTIONS", sections);
        setBoolean(PREF_ID, "TIMELINE_SECTION_SELECTION_UPDATED",true);
    }

    public void clearUserSections() {
        deletePref(PREF_ID, "USER_SECTIONS", mContext);
        deletePref(PREF_ID, "TIMELINE_SECTION_SELECTION_UPDATED", mContext);
    }


    /* User sections changed */
    public boolean hasTimelineSectionSelectionUpdated() {
        // Becomes true only through setUserSections and goes back to false only when
        // clearUserSections removes the key.
        return getBoolean(PREF_ID,"TIMELINE_SECTION_SELECTION_UPDATED");
    }

    /* user latest refresh*/
    public long getTimelineLastUpdated() {
        return getLong(PREF_ID,"TIMELINE_LAST_UPDATED");
    }

    /**
     * resetPubPrefs writes 0 here, the same value read when the key was never saved.
     */
    public void setTimelineLastUpdated(long updatedTime) {
        setLong(PREF_ID,"TIMELINE_LAST_UPDATED",updatedTime);
    }



    /* used for my home section */
    public void setMyHomeUserSectionIds(String userSections) {
        setString(PREF_ID, "MY_HOME_USER_SECTION_IDS", userSections);
    }

    public String getMyHomeUserSectionIds() {
        return getString(PREF_ID, "MY_HOME_USER_SECTION_IDS");
    }

    public int getUpdateInterval() {
        return getInt(PREF_ID, "UPDATE_INTERVAL");
    }

    public void setUpdateInterval(int update_interval) {
        setInt(PREF_ID, "UPDATE_INTERVAL", update_interval);
    }

    public String getAccessToken() {
        return getString(PREF_ID, "ACCESS_TOKEN");
    }

    public void setAccessToken(String access_token) {
        setString(PREF_ID, "ACCESS_TOKEN", access_token);
    }

    public String getRefreshToken() {
        return getString(PREF_ID, "REFRESH_TOKEN");
    }

    public void setRefreshToken(String refresh_token) {
        setString(PREF_ID, "REFRESH_TOKEN", refresh_token);
    }

    public String getUser() {
        return getString(PREF_ID, "USER");
    }

    public void setUser(String user) {
        setString(PREF_ID, "USER", user);
    }

    public void setPianoUid(String pianoUid) {
        setString(PREF_ID, "PIANO_UID", pianoUid);
    }

    public String getPianoUid() {
        return getString(PREF_ID, "PIANO_UID");
    }

    /**
     * Reads false when the key is missing or holds a string other than "1".
     */
    public boolean getAuthorisation() {
        return getBoolean(PREF_ID, "AUTHORISATION");
    }

    public void setAuthorisation(boolean authorisation) {
        setBoolean(PREF_ID, "AUTHORISATION", authorisation);
    }

    public String getExpiryDate() {
        return getString(PREF_ID, "EXPIRYDATE");
    }

    public void setExpiryDate(String date) {
        setString(PREF_ID, "EXPIRYDATE", date);
    }

    public String getProductCode() {
        return getString(PREF_ID, "PRODUCTCODE");
    }

    public void setProductCode(String product_code) {
        setString(PREF_ID, "PRODUCTCODE", product_code);
    }

    public void setAuth0UserID(String userID) {
        setString(PREF_ID, "AUTH0USERID", userID);
    }

    public String getAuth0UserID() {
        return getString(PREF_ID, "AUTH0USERID");
    }

    public void setAuth0UserEmailID(String userEmailID) {
        setString(PREF_ID, "AUTH0USEREMAILID", userEmailID);
    }

    public String getAuth0UserEmailID() {
        return getString(PREF_ID, "AUTH0USEREMAILID");
    }

    public void setAuth0UserName(String userName) {
        setString(PREF_ID, "AUTH0USERNAME", userName);
    }
    
    public String getAuth0UserName() {
        return getString(PREF_ID, "AUTH0USERNAME");
    }

    public void setAuth0AccessToken(String accessToken) {
        setString(PREF_ID, "AUTH0ACCESSTOKEN", accessToken);
    }

    public String getAuthAccessToken() {
        return getString(PREF_ID, "AUTH0ACCESSTOKEN");
    }

    /**
     * The boxed argument is unboxed when passed to setBoolean, so null throws
     * NullPointerException; pass true or false only.
     */
    public void setAuth0LoggedInStatus(Boolean logged_in) {
        setBoolean(PREF_ID, "AUTH0LOGGED", logged_in);
    }

    public boolean isAuth0LoggedIn() {
        return getBoolean(PREF_ID, "AUTH0LOGGED");
    }

    public String getLastSearchedDate() {
        return getString(PREF_ID, "LAST_SEARCHED");
    }

    public void setLastSearchedDate(String date) {
        setString(PREF_ID, "LAST_SEARCHED", date);
    }

    // video autoplay
    public boolean isAutoPlayEnabled() {
        return getBoolean(PREF_ID, "VDO_AUTO_PLAY");
    }

    public void setAutoPlayEnabled(boolean enable) {
        setBoolean(PREF_ID, "VDO_AUTO_PLAY", enable);
    }

    public boolean isLiveAudioAutoPlayEnabled() {
        return getBoolean(PREF_ID, "ADO_AUTO_PLAY");
    }

    public void setLiveAudioAutoPlayEnabled(boolean enable) {
        setBoolean(PREF_ID, "ADO_AUTO_PLAY", enable);
    }

    public boolean isLiveAudioAutoPlayDialogShown() {
        return getBoolean(PREF_ID, "ADO_AUTO_PLAY_DIALOG_SHOWN");
    }

    public void setLiveAudioAutoPlayDialogShown(boolean enable) {
        setBoolean(PREF_ID, "ADO_AUTO_PLAY_DIALOG_SHOWN", enable);
    }

    /**
     * Removes both keys through one editor with two blocking commits; afterwards both related
     * getters read false, the same as never set.
     */
    public void clearRadioAutoPlayValues() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.remove("ADO_AUTO_PLAY").commit();
        editor.remove("ADO_AUTO_PLAY_DIALOG_SHOWN").commit();
    }

    public boolean isAutoPlayHintShown() {
        return getBoolean(PREF_ID, "VDO_AUTO_PLAY_HINT");
    }

    public void setAutoPlayHintShown(boolean shown) {
        setBoolean(PREF_ID, "VDO_AUTO_PLAY_HINT", shown);
    }

    // video autoplay mute
    public int getAutoPlayMute() {
        return getInt(PREF_ID, "VDO_AUTO_PLAY_MUTE");
    }

    public void setAutoPlayMute(int enable) {
        setInt(PREF_ID, "VDO_AUTO_PLAY_MUTE", enable);
    }



    /* download queue */
    public void setDownloadQueue(Set<String> categories) {
        // Stored as a set, so duplicate entries collapse and insertion order is not kept; a null
        // argument removes the queue.
        setArray(PREF_ID, "DOWNLOAD_QUEUE", categories);
    }

    public Set<String> getDownloadQueue() {
        return getArray(PREF_ID, "DOWNLOAD_QUEUE");
    }

    /* current publication id */
    public int getCurrentPubId() {
        // 0 means no publication id has been saved.
        return getInt(PREF_ID, "PUBLICATION_ID");
    }

    public void setCurrentPubId(int id) {
        setInt(PREF_ID, "PUBLICATION_ID", id);
    }

    /* chat user */
    public void setChatUserName(String chatUserName) {
        setString(PREF_ID, "CHAT_USER_NAME", chatUserName);
    }

    public String getChatUserName() {
        return getString(PREF_ID, "CHAT_USER_NAME");
    }

    /* user consent */
    public void setIsUserConsentAccepted(boolean isAccepted) {
        setBoolean(PREF_ID, "USER_CONSENT_ACCEPTED", isAccepted);
    }

    /**
     * The primitive result is boxed, so this never returns null even though the return type allows
     * it.
     */
    public Boolean isUserConsentAccepted() {
        return getBoolean(PREF_ID, "USER_CONSENT_ACCEPTED");
    }
    /* App update notice */
    public void setAppUpdateCheckedDate(long date) {
        setLong(PREF_ID,"APP_UPDATE_NOTICE_DATE",date);
    }

    public long getAppUpdateCheckedDate(){
        return getLong(PREF_ID,"APP_UPDATE_NOTICE_DATE");
    }

    /* Used for session based Ads*/
    public Long getAppStartAdTime() {
        // Boxes the primitive result, so this returns 0, never null, when no time is saved.
        return getLong(PREF_ID, "app_start_ad_time");
    }

    public void setAppStartAdTime(Long time) {
        // The boxed argument is unboxed for setLong, so null throws NullPointerException.
        setLong(PREF_ID, "app_start_ad_time", time);
    }

    public Long getBgFgAdTime() {
        return getLong(PREF_ID, "bgfg_ad_time");
    }

    public void setBgFgAdTime(Long time) {
        // Same unboxing rule as the start-ad time: a null time throws NullPointerException instead
        // of clearing the key.
        setLong(PREF_ID, "bgfg_ad_time", time);
    }
}

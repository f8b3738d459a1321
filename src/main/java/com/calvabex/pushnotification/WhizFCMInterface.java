/*
 * Stores the user's push, sound and vibration switches in UserPrefs. Setters write the pushEnabled
 * or pushDisabled resource integer, and readers treat any stored value except -1 as on.
 */
package com.calvabex.pushnotification;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class WhizFCMInterface {

    public static boolean isPushEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isPushEnabled()");
        UserPrefs prefs = new UserPrefs(context);
        int pushEnabled = prefs.getWhizPushEnabled();
        // A switch reads as off here only when the stored value is -1.
        return (pushEnabled != -1);
    }

    public static void setPushEnabled(Context context, boolean bEnabled) {
        Utils.logPush("WhizFCMInterface.setPushEnabled() " + bEnabled);
        UserPrefs prefs = new UserPrefs(context);
        // All three switches share the same two resource integers, so their stored values mean the
        // same thing.
        int pushEnabled = context.getResources().getInteger(bEnabled ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushEnabled(pushEnabled);
    }

    public static boolean isSoundEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isSoundEnabled()");
        UserPrefs prefs = new UserPrefs(context);
        int soundEnabled = prefs.getWhizPushSoundEnabled();
        // PushMessageHandler uses this to choose the notification channel and, below Android O,
        // whether to play a sound.
        return (soundEnabled != -1);
    }

    public static void setSoundEnabled(Context context, boolean bEnabled) {
        Utils.logPush("WhizFCMInterface.setSoundEnabled() " + bEnabled);
        UserPrefs prefs = new UserPrefs(context);
        int soundEnabled = context.getResources().getInteger(bEnabled ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushSoundEnabled(soundEnabled);
    }

    public static boolean isVibrationEnabled(Context context) {
        Utils.logPush("WhizFCMInterface.isVibrationEnabled()");
        UserPrefs prefs = new UserPrefs(context);
        int vibrationEnabled = prefs.getWhizPushVibrationEnabled();
        // PushMessageHandler reads this for pre-O notifications, where vibration is a notification
        // default.
        return (vibrationEnabled != -1);
    }

    public static void setVibrationEnabled(Context context, boolean bEnabled) {
        Utils.logPush("WhizFCMInterface.setVibrationEnabled()" + bEnabled);
        UserPrefs prefs = new UserPrefs(context);
        int vibrationEnabled = context.getResources().getInteger(bEnabled ? R.integer.pushEnabled : R.integer.pushDisabled);
        prefs.setWhizPushVibrationEnabled(vibrationEnabled);
    }
}

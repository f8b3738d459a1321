/*
 * Runs Google Play in-app updates for the section front screen. At most once per configured number
 * of days, checkForUpdate asks Play Core for update info and starts a flexible flow, or an
 * immediate one when the available version is at or below the remote-config blocking version code.
 * checkIfAppUpdateIsPending resumes an immediate flow already in progress or, once a flexible
 * download has finished, shows a snackbar whose action installs it. All methods share one lazily
 * created AppUpdateManager, and the time of the last check is kept in UserPrefs.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppUpdateHelper {

    public final static String ACTION_APP_UPDATE_DOWNLOADED = "ACTION_APP_UPDATE_DOWNLOADED";
    private final int RETRY_ON_FAILURE = 3;
    /**
     * Interval in days used when the remote config gives 0.
     */
    private final int APP_UPDATE_CHECK_INTERVAL = 1;
    private int updateRequestNumber = 0;
    /**
     * Created on first use by any public method and then reused, so the snackbar's install action
     * completes the update through the same manager.
     */
    private AppUpdateManager appUpdateManager = null;

    /**
     * True when at least updateDelay whole days have passed since the stored check time. The
     * conversion truncates, so with the one-day default a check 30 hours ago passes and one 20
     * hours ago does not.
     */
    private boolean shallCheckAppUpdate(Context context){

        UserPrefs pref = new UserPrefs(context);
        long timeOfCheck = pref.getAppUpdateCheckedDate();
        long updateDelay = RemoteConfig.getLong("AppUpdateCheckInterval");
        if (updateDelay == 0) {
            updateDelay = APP_UPDATE_CHECK_INTERVAL;
        }

        long diff = (new Date()).getTime() - timeOfCheck;

        return (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= updateDelay);
    }

    /**
     * The context is also cast to InstallStateUpdatedListener and to Activity, so the
     * SectionFrontActivity it must be serves as both listener and host of the flow.
     */
    public void checkForUpdate(Context context){
        //Since we only need to listen for appUpdate status from SectionFrontActivity
        if(!(context instanceof SectionFrontActivity))
            return;
        if(shallCheckAppUpdate(context)) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
            // Register with listener to listen status here
            appUpdateManager.registerListener((InstallStateUpdatedListener) context);

            // Requests the current update info.
            com.google.android.gms.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

                try {
                    // Only UPDATE_AVAILABLE starts a flow; an update already in progress is left
                    // to checkIfAppUpdateIsPending.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        Utils.log("Update is available");
                        // Request the update.
                        int updateType = AppUpdateType.FLEXIBLE;

                        if (isBlockingUpdate(appUpdateInfo)) {
                            updateType = AppUpdateType.IMMEDIATE;
                        }

                        //Check if IMMEDIATE update is allowed
                        if ((updateType == AppUpdateType.IMMEDIATE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                            //Check if FLEXIBLE update is allowed
                            || (updateType == AppUpdateType.FLEXIBLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))) {

                            Utils.log("Downloading update");
                            // Request code 106 marks an immediate flow and 105 a flexible one, so
                            // the activity's result for each can be told apart.
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType,
                                (Activity) context,
                                updateType == AppUpdateType.IMMEDIATE ? 106 : 105);


                            // The check time is saved only after a flow starts, so when no update
                            // is offered the next call checks again.
                            UserPrefs pref = new UserPrefs(context);
                            pref.setAppUpdateCheckedDate((new Date()).getTime());
                        }
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * An update is blocking when the available version code is at or below
     * AndroidBlockingUpdateVersionCode and Play allows an immediate update. An empty or
     * non-numeric remote value leaves the threshold at 0. For example, with a threshold of 250,
     * version 240 is blocking and 260 is not.
     */
    private boolean isBlockingUpdate(AppUpdateInfo info){
        boolean isBlockingUpdate = false;

        int availableVersionCode = info.availableVersionCode();
        String requiredBlockingUpdateVersionCode = RemoteConfig.getString("AndroidBlockingUpdateVersionCode");
        int blockingUpdateVersionCode = 0;
        if (!TextUtils.isEmpty(requiredBlockingUpdateVersionCode)) {
            try {
                blockingUpdateVersionCode = Integer.parseInt(requiredBlockingUpdateVersionCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // BlockingUpdate will be possible only if it is allowed from google play store
        if (availableVersionCode <= blockingUpdateVersionCode &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            isBlockingUpdate = true;
        }

        return isBlockingUpdate;
    }

    /**
     * For a blocking update already in progress, reopens the immediate flow with the same request
     * code; otherwise a finished flexible download brings up the install snackbar. Exceptions in
     * the callback are printed and dropped.
     */
    public void checkIfAppUpdateIsPending(Context context, View rootView) {

        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        com.google.android.gms.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            try {
                if (isBlockingUpdate(appUpdateInfo)) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                (Activity) context,
                                106);
                    }
                } else {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate(context, rootView);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posting to the view runs the snackbar code on the UI thread. The snackbar stays until
     * dismissed, and its INSTALL action calls completeUpdate on the shared manager to install the
     * downloaded update.
     */
    public void popupSnackbarForCompleteUpdate(Context context, View rootView) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        rootView.post(() -> {
            String installUpdateMessage = context.getString(R.string.install_update_message);
            Snackbar snackbar =
                    Snackbar.make(
                            rootView,
                            installUpdateMessage,
                            Snackbar.LENGTH_INDEFINITE);
            String installText = "INSTALL";
            snackbar.setAction(installText,
                    view -> appUpdateManager.completeUpdate());
            snackbar.setActionTextColor(Color.WHITE);
            int backgroundColor = Color.argb(238, 52, 120, 23);
            snackbar.setBackgroundTint(backgroundColor);
            snackbar.show();
        });
    }
}

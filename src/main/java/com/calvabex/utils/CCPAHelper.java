/*
 * Records the user's do-not-sell choice and handles requests to review or delete their data.
 * setOptInPrefs writes three default SharedPreferences values and applies the matching ads SDK
 * data-processing option: an int flag, a US privacy string, and a "true"/"false" string.
 * getSettings reads the same keys back, and setDefaultsForAppStart uses them at launch.
 * sendDataRequestEmail first resolves two Firebase identifiers and then opens a prefilled email.
 * For deletions it also queues a JSON upload, run by CCPADataUploader through WorkManager, before
 * deleting the Firebase installation.
 */
package com.calvabex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CCPAHelper {

    /**
     * Snapshot of the stored values as read by getSettings: rdpValue is 1 after an opt-out and 0
     * otherwise, iabValue is the stored privacy string, and taboolaCdnsValue is String.valueOf of
     * the last choice.
     */
    public static class Settings {
        public final int rdpValue;
        public final String iabValue;
        public final String taboolaCdnsValue;

        public Settings(int rdpValue, String iabValue, String taboolaCdnsValue) {
            this.rdpValue = rdpValue;
            this.iabValue = iabValue;
            this.taboolaCdnsValue = taboolaCdnsValue;
        }
    }

    private static final String OPT_IN = "1YNN";
    private static final String OPT_OUT = "1YYN";
    private static final String CCPA_NA = "1---";

    /**
     * Called with true when the user opts out. All three keys are staged on one editor and written
     * together, and the boolean result of commit() is not checked. Example: true stores cdns
     * "true", gad_rdp 1 and the OPT_OUT string, logs "DNS ON" to both trackers and turns on the
     * LDU option. False stores "false", 0 and OPT_IN, and clears the options with an empty array.
     */
    public static void setOptInPrefs(boolean isOptedOutPersonalizedAds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext()).edit();
        String cdns = String.valueOf(isOptedOutPersonalizedAds);
        editor.putString("cdns", cdns);

        if (isOptedOutPersonalizedAds) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "DNS ON").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS ON");
            editor.putInt("gad_rdp", 1); //1 == true == do-not-sell
            editor.putString("IABUSPrivacy_String", OPT_OUT);
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "DNS OFF").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS OFF");
            editor.putInt("gad_rdp", 0); //0 == false == not do-not-sell
            editor.putString("IABUSPrivacy_String", OPT_IN);
            AdSettings.setDataProcessingOptions(new String[]{});
        }
        editor.commit(); //commit to instantly save it to persistent storage
    }

    /**
     * The callbacks are nested so the email is built only after both ID lookups have finished. A
     * failed lookup becomes the text "NOT FOUND" rather than stopping the request. Both callbacks
     * run asynchronously, so this method returns before the email screen opens.
     */
    public static void sendDataRequestEmail(Context context, boolean isDelete) {

        // get an firebase instance and app instance id...
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MFApp.getContext());
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(faidTask -> {
            String faid;
            if (faidTask.isSuccessful()) {
                faid = faidTask.getResult();
            } else {
                faid = "NOT FOUND";
            }
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(fiidTask -> {
                String fiid;
                if (fiidTask.isSuccessful()) {
                    fiid = fiidTask.getResult();
                } else {
                    fiid = "NOT FOUND";
                }
                sendDataRequestEmail(faid, fiid, context, isDelete);

                // Deletion starts only after the private overload has already put faid and fiid
                // into the email and JSON, so the request still carries the installation ID being
                // deleted. The result of the deletion is only logged.
                if (isDelete) {
                    FirebaseInstallations.getInstance().delete()
                            .addOnSuccessListener(aVoid -> Log.i("MF", "Firebase data successfully deleted"))
                            .addOnFailureListener(e -> {
                                Log.i("MF", "ERROR deleting Firebase data...");
                                e.printStackTrace();
                            });
                }
            });
        });
    }

    /**
     * Builds a subject such as "Delete My Data: <app name>". The selection is logged to both
     * trackers before anything else, so the event is recorded even if building the email fails
     * later.
     */
    private static void sendDataRequestEmail(String faid, String fiid, Context context, boolean isDelete) {
        String ccpaEmail = AppConfig.getCcpaEmail();
        String subject = (isDelete ? "Delete" : "Request") + " My Data: " + Utils.getAppName(context);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, (isDelete ? "Delete" : "Request") + " My Data").build());
        WhizGoogleAnalytics.logEvent("CCPA", "Selection", (!isDelete ? "Request" : "Delete") + " My Data");

        UserPrefs prefs = new UserPrefs(context);
        try {
            String pushNotificationsToken = prefs.getPushToken();
            // An empty or null token leaves its whole line out of the email body instead of
            // printing an empty value.
            String tokenFbLine = TextUtils.isEmpty(pushNotificationsToken) ? "" : "\nTokenFB: " + pushNotificationsToken;
            String pushNotificationsTokenUA = prefs.getUAChannelID();
            String tokenUaLine = TextUtils.isEmpty(pushNotificationsTokenUA) ? "" : "\nTokenUA: " + pushNotificationsTokenUA;
            String gaid = WhizGoogleAnalytics.getClientId();
            String faidLine = "\n\nFAID: " + faid;
            String fiidLine = "\n\nFIID: " + fiid;
            String gaidLine = TextUtils.isEmpty(gaid) ? "" : "\nGAID: " + gaid;

            // For deletions the same identifiers also go to the server through sendDataToWhiz
            // before the email is shown. JSONObject.put with a null value drops that key, so a
            // missing token is absent from the JSON rather than sent as null.
            if (isDelete) { //automatically send the data
                JSONObject oJSON = new JSONObject();
                oJSON.put("App Name", Utils.getAppName(context));
                oJSON.put("App Version", context.getString(R.string.appVersionString));
                oJSON.put("PubID", String.valueOf(Utils.getCurrentPubId(context)));
                oJSON.put("TokenFB", pushNotificationsToken);
                oJSON.put("TokenUA", pushNotificationsTokenUA);
                oJSON.put("GAID", gaid);
                oJSON.put("FAID", faid);
                oJSON.put("FIID", fiid);
                oJSON.put("CAU", prefs.isCCPAAccepted() || prefs.isCCPADeviceInCA());
                sendDataToWhiz(oJSON);
            }
            String body = ("Hi,\n" +
                    "I would like to " + (isDelete ? "DELETE" : "REVIEW") + " my data collected by " + Utils.getAppName(context) + ".\n" +
                    "\n" +
                    "My zipcode: <enter your zipcode>\n\n" +
                    "<--ENTER ANY OTHER FEEDBACK BELOW-->\n\n\n" +
                    "<< APP INFORMATION BELOW. DO NOT MODIFY >>\n\n" +
                    "\n" + Utils.getAppName(context) + " Android Version: " + context.getString(R.string.appVersionString)
                    + "\nSystem OS Version: " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")"
                    + "\nDevice Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ")"
                    + tokenFbLine
                    + tokenUaLine
                    + faidLine
                    + fiidLine
                    + gaidLine
                    + "\nCAU: " + (prefs.isCCPAAccepted() || prefs.isCCPADeviceInCA())
            );

            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ccpaEmail});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            // The message/rfc822 type narrows ACTION_SEND to apps that handle email.
            intent.setType("message/rfc822");

            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(Intent.createChooser(intent, "Request My Data"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when CCPA is disabled or no upload URL is configured. The "URL" and "CCPA-DATA"
     * keys must match what CCPADataUploader.doWork reads. The connected-network constraint makes
     * WorkManager hold the job until the device is online, so the upload may run after the app has
     * closed.
     */
    private static void sendDataToWhiz(JSONObject ccpaData) {
        if (!AppConfig.isCCPAEnabled() || TextUtils.isEmpty(AppConfig.getCcpaDataUrl())) {
            return;
        }

        Data data = new Data.Builder()
                .putString("URL", AppConfig.getCcpaDataUrl())
                .putString("CCPA-DATA", ccpaData.toString())
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest writeData = new OneTimeWorkRequest.Builder(CCPADataUploader.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        WorkManager.getInstance(MFApp.getContext())
                .enqueue(writeData);
    }

    /**
     * WorkManager creates this worker by class through the (Context, WorkerParameters)
     * constructor, so that signature has to stay as it is.
     */
    public static class CCPADataUploader extends Worker {

        public CCPADataUploader(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Runs on a WorkManager background thread, so the blocking execute() call is allowed here.
         * Only HTTP 200 counts as success. Any other status, or an IOException that leaves
         * response null, returns failure, which WorkManager treats as final and does not retry.
         */
        @NonNull
        @Override
        public Result doWork() {
            String url = getInputData().getString("URL");
            String postData = getInputData().getString("CCPA-DATA");
            RequestBody body = RequestBody.create(postData.getBytes(StandardCharsets.UTF_8), MediaType.parse("application/json"));
            OkHttpClient httpClient = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();
            Response response = null;
            try {
                response = httpClient.newCall(request).execute();
                Utils.log("CCPADataUploader::" + response.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response == null || response.code() != 200) {
                return Result.failure();
            } else {
                return Result.success();
            }
        }
    }

    /**
     * Returns null when CCPA is disabled, so callers must check for it. Before any choice is
     * saved, the defaults match an opt-in: gad_rdp 0, the same string as OPT_IN, and cdns "false".
     */
    public static Settings getSettings() {
        if (!AppConfig.isCCPAEnabled()) {
            return null;
        }

        String defaultCdns = String.valueOf(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        int rdpValue = prefs.getInt("gad_rdp", 0);
        String iabValue = prefs.getString("IABUSPrivacy_String", "1YNN");
        String taboolaCdnsValue = prefs.getString("cdns", defaultCdns);

        return new Settings(rdpValue, iabValue, taboolaCdnsValue);
    }

    /**
     * Turns on the LDU option at launch when CCPA is disabled (settings is null) or the stored
     * choice is an opt-out (rdpValue 1). A stored opt-in leaves the ads SDK options untouched.
     */
    public static void setDefaultsForAppStart() {
        Settings settings = getSettings();
        if (settings == null || settings.rdpValue == 1) {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        }
    }
}

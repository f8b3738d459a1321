/*
 * Static helpers used across the app for text formatting, dialogs, files, hashing, network
 * lookups, audio auto-start and launching URLs or other apps. The class has no instance state;
 * shared state lives in UserPrefs, RemoteConfig, AppConfig and the MFApp context, which several
 * helpers read and some write, such as isUpdateNeeded and autoStartLiveRadioPlayer. Most methods
 * catch their own exceptions and fall back to null, 0, "" or doing nothing, so callers get no
 * error signal. Launch helpers chain fallbacks: launchUrl tries the activity's warmed-up custom
 * tab, then openInChromeCustomTab, then WebkitActivity.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Splits total seconds into hours, minutes and seconds and drops a zero hour. Example: 3725
     * gives "01:02:05"; 125 gives "00:02:05", which is trimmed to "02:05".
     */
    public static String getDuration(int podcastDurationSeconds) {
        try {
            int hours = podcastDurationSeconds / 3600;
            int mins = podcastDurationSeconds % 3600 / 60;
            int secs = podcastDurationSeconds % 60;
            String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, mins, secs);

            // The length check keeps three-digit hour strings (100 hours or more) from being
            // trimmed.
            if (duration.length() == 8 && duration.startsWith("00:"))
                duration = duration.substring(3);

            return duration;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static void log(String msg) {
        // Writes to the Crashlytics breadcrumb log, not to logcat, so the text shows up only with
        // crash reports.
        FirebaseCrashlytics.getInstance().log("D/MF: " + msg);
    }

    public static void log(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg);
    }

    public static void logPush(String msg) {
        Log.d("FCM-PUSH", msg);
    }

    @SuppressWarnings("ConstantConditions")
    public static void sendPushEnabledBroadcast(boolean pushEnabled) {
        // The action is prefixed with the package name, and setPackage limits delivery to
        // receivers inside this app.
        Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED");
        intent.setPackage(MFApp.getContext().getPackageName());
        intent.putExtra("WHIZ_PUSH_SETTING_UPDATED", pushEnabled);
        MFApp.getContext().sendBroadcast(intent);
    }

    /**
     * Returns null for null or empty input; otherwise turns HTML-ish text into one plain line with
     * whitespace collapsed and entities decoded. If a replace step throws, the partly processed
     * string is returned.
     */
    public static String stripHTMLTags(final String htmlString) {
        String htmlString_ = htmlString;
        if (TextUtils.isEmpty(htmlString_))
            return null;

        try {
            // Escaped angle brackets are turned into real ones first, so escaped markup such as
            // "&lt;b&gt;" is also removed by the tag pattern below.
            htmlString_ = htmlString_.replaceAll("\\&lt;", "<");
            htmlString_ = htmlString_.replaceAll("\\&gt;", ">");
            htmlString_ = htmlString_.replaceAll("\\<.*?\\>", "");
            htmlString_ = htmlString_.replaceAll("<br/>", "");
            htmlString_ = htmlString_.replaceAll("\\r", " ");
            htmlString_ = htmlString_.replaceAll("\\n", " ");
            htmlString_ = htmlString_.replaceAll("\\t", " ");
            // After CR, LF and tab become spaces, runs of spaces shrink to one. Example: "a\n\n b"
            // becomes "a b".
            htmlString_ = htmlString_.replaceAll(" +", " ");
            htmlString_ = htmlString_.trim();
            htmlString_ = htmlString_.replaceAll("&apos;", "'");
            // Full entity decoding runs last, so decoded text such as "&amp;lt;" becoming "&lt;"
            // is not stripped again.
            htmlString_ = StringEscapeUtils.unescapeHtml4(htmlString_);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return htmlString_;
    }

    /**
     * Converts dp to pixels, rounding to nearest for positive values. Example: 10dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, truncated to 26.
     */
    public static int scalePixels(final Context context, final float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static void showDialog(final Activity activity, final int title_resid, final int msg_resid, final int btn1TextResId, final int btn2TextResId, final Runnable btn1action, final Runnable btn2action) {
        // A resource id of 0 or less becomes a null string, which lets callers omit a title,
        // message or button.
        showDialog(activity,
                title_resid > 0 ? activity.getString(title_resid) : null,
                msg_resid > 0 ? activity.getString(msg_resid) : null,
                btn1TextResId > 0 ? activity.getString(btn1TextResId) : null,
                btn2TextResId > 0 ? activity.getString(btn2TextResId) : null,
                btn1action,
                btn2action);
    }

    /**
     * Builds a non-cancelable alert, so the user must press a button to close it. A null action
     * gives that button no listener, and errors while building or showing are only printed.
     */
    public static void showDialog(final Activity activity, final String title, final String msg, final String btn1Text, final String btn2Text, final Runnable btn1action, final Runnable btn2action) {
        try {
            DialogInterface.OnClickListener btn1actionListener = null;
            if (btn1action != null) {
                btn1actionListener = (dialog, id) -> btn1action.run();
            }

            DialogInterface.OnClickListener btn2actionListener = null;
            if (btn2action != null) {
                btn2actionListener = (dialog, id) -> btn2action.run();
            }

            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(msg != null ? msg.trim() : null)
                    .setPositiveButton(btn1Text, btn1actionListener)
                    .setNegativeButton(btn2Text, btn2actionListener)
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a mailto string into an ACTION_SEND email intent with recipient, and optional body,
     * subject and cc. If parsing fails, the intent is still returned with only its MIME type set.
     */
    public static Intent createEmailIntent(String mailtoTag) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        try {
            MailTo mailToText = MailTo.parse(mailtoTag);
            String body = mailToText.getBody();
            String subject = mailToText.getSubject();
            String cc = mailToText.getCc();

            String[] to = new String[]{mailToText.getTo()};
            intent.putExtra(Intent.EXTRA_EMAIL, to);
            if (body != null)
                intent.putExtra(Intent.EXTRA_TEXT, body);
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (cc != null)
                intent.putExtra(Intent.EXTRA_CC, new String[]{cc});

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intent;
    }

    /**
     * Writes the text into the app's private files directory, replacing any file with that name.
     * Returns the absolute path, or null on failure. A null fileContent throws inside the try and
     * also yields null.
     */
    public static String createFile(Context context, String fileName, String fileContent) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            FileWriter writer = new FileWriter(file);
            writer.write(fileContent, 0, fileContent.length());
            writer.flush();
            writer.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator: a file holding
     * "a\nb" returns "ab". Errors are printed and rethrown.
     */
    public static String getFileContentAsText(File file) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns null when the license key is missing or empty, or when building the config or helper
     * throws; callers must null-check.
     */
    public static IabHelper getIabHelper(Context context) {
        IabHelper iabHelper = null;
        try {
            IABConfig iabConfig = new IABConfig(context);
            String key = iabConfig.getGoogleLicenseKey();
            log("Creating IAB helper.");
            if (key != null && key.length() != 0) {
                iabHelper = new IabHelper(context, key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return iabHelper;
    }

    /**
     * Returns the device IP for an active connection: the Wi-Fi address when on Wi-Fi, otherwise
     * the first non-loopback address from the interface list. Returns null when offline or on
     * error.
     */
    public static String getDeviceIpAddress(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                if (isWiFi) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();

                    // The address is stored in little-endian byte order
                    return ((ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF));
                } else {
                    Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaceEnumeration.hasMoreElements()) {
                        NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                        Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                        while (inetAddressEnumeration.hasMoreElements()) {
                            InetAddress inetAddress = inetAddressEnumeration.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                // Enumeration order decides which address wins, and the result may
                                // be an IPv6 address.
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * shortURL must not be null, since contains is called on it first. Non-bit.ly links return
     * null without any network call.
     */
    public static String getExpandedBitlyURL(Context context, final String shortURL) {
        if (!shortURL.contains("bit.ly")) {
            return null;
        }

        String ret = null;
        HttpsURLConnection conn = null;

        try {
            String accessToken = context.getResources().getString(R.string.bitlyAccessToken);
            // An empty token from resources skips the request entirely, and the method returns
            // null.
            if (accessToken != null && accessToken.length() != 0) {

                String strEnd = context.getResources().getString(R.string.bitlyExpandUrl);
                // The short URL is URL-encoded so characters such as '&' or '?' inside it do not
                // break the form body.
                String urlParams = "access_token=" + accessToken + "&shortUrl=" + URLEncoder.encode(shortURL, "UTF-8");

                conn = (HttpsURLConnection) new URL(strEnd).openConnection();

                conn.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                os.write(urlParams.getBytes());
                os.flush();
                os.close();

                // For error statuses HttpURLConnection throws here, and the outer catch leaves ret
                // null. So the OK check below mostly guards unusual 2xx or 3xx codes.
                InputStream is = conn.getInputStream();
                boolean bIsJsonObject = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                if (bIsJsonObject) {
                    // Only the first line of the response is read, so the JSON must arrive on a
                    // single line.
                    String strJsonObject = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).readLine();
                    try {
                        JSONObject jsonobject = new JSONObject(strJsonObject);
                        JSONObject data = jsonobject.getJSONObject("data");
                        JSONArray jexpand_obj = data.getJSONArray("expand");
                        JSONObject jexpand_obj0 = jexpand_obj.getJSONObject(0);
                        // The path is data.expand[0].long_url. optString returns an empty string
                        // rather than null when long_url is missing.
                        ret = jexpand_obj0.optString("long_url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is always disconnected, even when the request or parsing failed.
            if (conn != null)
                conn.disconnect();
        }

        return ret;
    }

    public static String getPrimaryGoogleAccount(Activity activity) {
        final String GMAIL = "com.google";
        try {
            AccountManager am = AccountManager.get(activity);
            Account[] accounts = am.getAccountsByType(GMAIL);
            // Takes the first account of the Google type, or null when none is registered or the
            // lookup throws.
            return accounts.length != 0 ? accounts[0].name : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Falls back to 0 when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * lastUpdateTime is epoch milliseconds. The stored interval is in minutes, is compared in
     * seconds, and must be strictly exceeded.
     */
    public static boolean isUpdateNeeded(long lastUpdateTime) {
        long curTime = new Date().getTime();

        UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
        int savedUpdateInterval = userPrefs.getUpdateInterval();

        // A missing or non-positive stored interval is replaced by the resource default and saved,
        // so later calls read the stored value.
        if (savedUpdateInterval <= 0) {
            savedUpdateInterval = MFApp.getContext().getResources().getInteger(R.integer.updateInterval);
            userPrefs.setUpdateInterval(savedUpdateInterval);
        }

        long updateInterval = savedUpdateInterval * 60;
        // Example: interval 15 gives 900 seconds; a last update 16 minutes ago gives 960, so the
        // result is true.
        return ((curTime - lastUpdateTime) / 1000) > updateInterval;
    }

    public static void openSystemNotificationSettings(Context context) {
        try {
            // The channel id must match the channel the app posts to, which depends on whether
            // custom notification sound is enabled.
            String channelId = context.getResources().getBoolean(R.bool.customNotificationSound)
                    ? context.getString(R.string.notifCustomSoundChannelId)
                    : context.getString(R.string.notificationChannelName);

            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through reflection; any failure is silently ignored.
     */
    public static void pauseWebviewMediaPlayback(WebView webview) {
        try {
            Class webClass = Class.forName("android.webkit.WebView");
            Method onPause = webClass.getMethod("onPause", (Class[]) null);
            onPause.invoke(webview, (Object[]) null);
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of pauseWebviewMediaPlayback, calling onResume the same way with failures
     * ignored.
     */
    public static void resumeWebviewMediaPlayback(WebView webview) {
        try {
            Class webClass = Class.forName("android.webkit.WebView");
            Method onResume = webClass.getMethod("onResume", (Class[]) null);
            onResume.invoke(webview, (Object[]) null);
        } catch (Exception e) {
        }
    }

    public static String getValidString(String str) {
        // Returns null for null, empty, whitespace-only or the literal "null" in any case;
        // otherwise returns the original string untrimmed.
        return (str != null && !str.isEmpty() && !TextUtils.isEmpty(str.trim()) && !str.equalsIgnoreCase("null")) ? str : null;
    }

    /**
     * Starts the live radio on app start when the resource flag allows. The order of checks
     * matters: an active background audio service or a playing normal audio always wins over
     * radio.
     */
    public static void autoStartLiveRadioPlayer(Context context) {
        try {
            final boolean enableAutoPlayRadioOnAppStart = context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart);
            if (enableAutoPlayRadioOnAppStart) {
                boolean isAudioServiceRunning = AudioService.isActive();
                if (isAudioServiceRunning) {
                    return; // Background audio service is active
                }

                SectionHandler.NewsSection liveAudioSection = SectionHandler.getLiveAudioSection();
                UserPrefs userPrefs = new UserPrefs(context);

                if (liveAudioSection == null) {
                    // No live radio section found so clear all preference values around radio auto play starts
                    userPrefs.clearRadioAutoPlayValues();
                    return;
                }

                if (AudioService.isPlaying()) {
                    return; // A normal audio is playing in the background audio player
                }

                // No audio is playing + live audio section available --> Auto start radio player
                boolean liveAudioPlayerAutoStartDialogShown = userPrefs.isLiveAudioAutoPlayDialogShown();
                // First run: the flag is unset, so radio starts and both flags are set to true.
                // Later runs start radio only while auto-play stays enabled and no live audio is
                // already playing.
                if (!liveAudioPlayerAutoStartDialogShown && !LiveAudioService.isPlaying()) {
                    LiveAudioService.playAudio(context, liveAudioSection);

                    userPrefs.setLiveAudioAutoPlayDialogShown(true);
                    userPrefs.setLiveAudioAutoPlayEnabled(true);
                } else if (userPrefs.isLiveAudioAutoPlayEnabled() && !LiveAudioService.isPlaying()) {
                    LiveAudioService.playAudio(context, liveAudioSection);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isAboutTextAvailable(Context context) {
        // Reads only AppConfig; the context argument is unused.
        return !TextUtils.isEmpty(AppConfig.getAboutText());
    }

    public static int getCurrentPubId(Context context) {
        // A remote value of 0 is treated as unset and falls back to the publication id in
        // UserPrefs; the long is narrowed to int.
        int result = (int)RemoteConfig.getLong("PubId");
        if(result == 0) {
            result = new UserPrefs(context).getCurrentPubId();
        }
        return result;
    }

    public static void restartApp(Context context) {
        // Relaunches the app's own launcher activity with CLEAR_TOP; does nothing if the package
        // has no launch intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        }
    }

    public static String getAppName(Context context) {
        String appName = AppConfig.getPaperName();
        long remoteConfGroupId = RemoteConfig.getLong("GroupId");
        // With a positive remote group id the name reads "appName (paperName)", for example "Group
        // (Daily)"; otherwise only the paper name is used.
        return remoteConfGroupId > 0 ? (context.getString(R.string.appName) + " (" + appName + ")") : appName;
    }

    /**
     * Returns false when building or launching the custom tab throws, which tells launchUrl to
     * fall back to WebkitActivity.
     */
    private static boolean openInChromeCustomTab(Context context, String pageUrl) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .enableUrlBarHiding()
                    .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                    .setToolbarColor(AppConfig.getAppColorScheme())
                    .setShowTitle(true)
                    .build();

            customTabsIntent.launchUrl(context, Uri.parse(pageUrl));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void navigateToPlayStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing through a market URI. If no app handles it, startActivity
            // throws and a short toast is shown.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "No App can perform this action", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Relies on getPackageInfo throwing for unknown packages, and treats any exception as not
     * installed.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Empty names are ignored. An installed app with no launch intent is also left alone, while a
     * missing app sends the user to its store page.
     */
    public static void launchApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;

        boolean appInstalled = Utils.isAppInstalled(context, packageName);
        if (appInstalled) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            Utils.navigateToPlayStore(context, packageName);
        }
    }

    public static void launchUrlInWebkit(Context context, String pageUrl, String title) {
        // CLEAR_TOP reuses an existing WebkitActivity in the task instead of stacking a new one.
        Intent intent = new Intent(context, WebkitActivity.class);
        intent.putExtra("WebKitUrl", pageUrl);
        intent.putExtra("Title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @SuppressWarnings("ConstantConditions")
    public static void launchUrl(Context context, String pageUrl, String title) {
        if(((MFFragmentActivity)context).launchWebContent(pageUrl)) {
            Log.d("Utils.launchUrl()", "Opened in chrome custom tabs with prior warmup");
            return;
        }

        boolean opened = false;
        // The direct custom tab is tried only when the remote flag is on; otherwise the in-app
        // webkit is used.
        if(RemoteConfig.getBoolean("UseCustomTabs")) {
            Log.d("Utils.launchUrl()", "Fallback to direct intent without warmup");
            opened = openInChromeCustomTab(context, pageUrl);
        }

        if(!opened) {
            Log.d("Utils.launchUrl()", "Fallback to in-app webkit");
            Intent intent = new Intent(context, WebkitActivity.class);
            intent.putExtra("WebKitUrl", pageUrl);
            intent.putExtra("Title", title);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * IsPianoLogin marks the page as a login flow for WebkitActivity.
     */
    public static void openLoginPage(Context context, String pageUrl, int requestCode) {
        Intent intent = new Intent(context, WebkitActivity.class);
        intent.putExtra("WebKitUrl", pageUrl);
        intent.putExtra("Title", "Login");
        intent.putExtra("IsPianoLogin", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A positive request code delivers the result back to the calling activity, which must
        // then be an MFFragmentActivity; otherwise the page is started without a result.
        if(requestCode > 0) {
            ((MFFragmentActivity)context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only if the GPS provider is enabled. Otherwise it queues, on the UI thread, a
     * dialog offering location settings and returns false at once without waiting. context must be
     * an Activity.
     */
    public static boolean isLocationAvailable(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(isEnabled)
                return true;
            else {
                Runnable runnable = () -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                ((Activity)context).runOnUiThread(() -> Utils.showDialog((Activity)context, R.string.enableLocationPromptTitle, R.string.enableLocationPrompt, android.R.string.ok, android.R.string.cancel, runnable, null));
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters.
     */
    public static String getSHA1Hash(String key) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(key.getBytes(StandardCharsets.UTF_8));
        byte[] hashedKeyBytes = sha1.digest();

        StringBuilder hexString = new StringBuilder();

        for (byte hashedKeyByte : hashedKeyBytes) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, giving a
            // zero-padded pair. Example: byte 0x0a gives 10 + 256 = 266, which is "10a", which
            // becomes "0a".
            hexString.append(Integer.toString((hashedKeyByte & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    public static String getMD5Hash(String srcString) {
        byte[] md5Bytes = null;
        try {
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md5Bytes = MessageDigest.getInstance("MD5").digest(srcString.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        // Signum 1 treats the digest as an unsigned number, so bytes of 0x80 and above do not
        // produce a negative value.
        BigInteger number = new BigInteger(1, md5Bytes);
        StringBuilder hexString = new StringBuilder(number.toString(16));

        // BigInteger drops leading zeros, so the string is left-padded to the full 32 hex digits
        // of an MD5 digest.
        while (hexString.length() < 32) {
            hexString.insert(0, "0");
        }

        return hexString.toString();
    }
}

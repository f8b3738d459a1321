/*
 * Prepares Chrome Custom Tabs for opening links when the "UseCustomTabs" remote config flag is on.
 * The constructor binds to Chrome's custom tabs service; once connected, the callback warms up the
 * browser, opens a session, builds the intent builder and queues a first prefetch URL. Each public
 * method except disconnect checks that binding succeeded and builder is set. Until the connection
 * arrives they do nothing and launchUrl returns false, so the caller can fall back. disconnect
 * releases the binding.
 */
package com.calvabex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

public class ChromeCustomTabsHelper {
    private CustomTabsServiceConnection serviceConnection = null;
    /**
     * True only means the bind request was accepted; a non-null builder is what shows the
     * connection is actually up.
     */
    private boolean isBindingSuccesssful = false;
    private CustomTabsSession session = null;
    private final static String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    /**
     * Prefetch candidates passed to mayLaunchUrl in priority order, most likely first. The list is
     * created by the first addFutureUrl call.
     */
    private List<Bundle> futureUriBundles;
    private CustomTabsIntent.Builder builder = null;

    public ChromeCustomTabsHelper(final Context context) {
        if (!RemoteConfig.getBoolean("UseCustomTabs")) {
            return;
        }
        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
                // need to create a session!
                session = client.newSession(null);
                builder = new CustomTabsIntent.Builder()
                        .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .enableUrlBarHiding()
                        .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                        .setToolbarColor(AppConfig.getAppColorScheme())
                        .setShowTitle(true);
                // This only queues the URL; it reaches the browser with the next commit.
                addFutureUrl("https://www.publisher.example");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays registered when the service goes away, so disconnect() still
                // unbinds it.
            }
        };
        isBindingSuccesssful = CustomTabsClient.bindCustomTabsService(context, CUSTOM_TAB_PACKAGE_NAME, serviceConnection);
    }

    /**
     * Builds a fresh intent from the shared builder on each call. Returns false when not connected
     * or when launching throws.
     */
    public boolean launchUrl(Context context, String url) {
        if (!isBindingSuccesssful || builder == null) {
            return false;
        }
        try {
            CustomTabsIntent intent = builder.build();
            intent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Passes the whole list as the other likely URLs, with no single main URL. Does nothing until
     * a URL has been added.
     */
    public void commit() {
        if (futureUriBundles == null) {
            return;
        }
        if (isBindingSuccesssful && builder != null) {
            session.mayLaunchUrl(null, null, futureUriBundles);
        }
    }

    public void addFutureUrls(List<String> urlstrings) {
        if (!isBindingSuccesssful || builder == null) {
            return;
        }
        for (String urlString : urlstrings) {
            addFutureUrl(urlString);
        }
        commit();
    }

    public void addFutureUrl(String urlString) {
        if (!isBindingSuccesssful || builder == null) {
            return;
        }
        boolean firstItem = false;
        if (futureUriBundles == null) {
            futureUriBundles = new ArrayList<>();
            firstItem = true;
        }
        // The first add skips the duplicate check because the list was just created empty. A
        // repeated URL is not added again but moved to the front, which raises its priority.
        if (!firstItem && isDuplicateUrl(urlString)) {
            return; // go no further
        }
        Bundle newBundle = new Bundle(1);
        newBundle.putParcelable(CustomTabsService.KEY_URL, Uri.parse(urlString));
        futureUriBundles.add(newBundle);
    }

    /***
     * Checks for duplicate urls that would be added to the futureUriBundles. If duplicate (equal)
     * url is found, move it up to the first position.
     *
     * @param newUrlString Candidate url to add to futureUriBundles
     * @return True if found duplicate, false if no duplicate found
     */
    private boolean isDuplicateUrl(final String newUrlString) {
        for (Bundle currentBundle : futureUriBundles) {
            String current = ((Uri) currentBundle.getParcelable(CustomTabsService.KEY_URL)).toString();
            if (newUrlString.equals(current)) {
                // Changing the list inside the for-each works only because the method returns at
                // once, before the iterator advances again.
                futureUriBundles.remove(currentBundle);
                futureUriBundles.add(0, currentBundle);
                return true;
            }
        }
        return false;
    }

    public void disconnect(Context context) {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }
}

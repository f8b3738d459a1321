/*
 * Opens the privacy settings fragment from the settings page before each test and checks what its
 * controls do. The switch test reads the default shared preferences after each tap. The request
 * test follows the emails started by the review and delete buttons. For delete it also follows a
 * background upload scheduled through WorkManager, seen both in FeedLog output and in the work's
 * final state. Setup makes the Robolectric process and network look like a device's so that this
 * work can run. FeedLog capture starts before the page opens and stops after each test.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calvabex.FeedLog;
import com.calvabex.PlayServicesShadows;
import com.calvabex.activity.ContentTestBase;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.CCPAHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** "Don't sell my info" from the settings page (config ccpa): the switch writes the privacy
 *  preferences; data requests go out by email to ccpa_email, and a delete also posts the device's ids
 *  to ccpa_data_url. */
@Config(shadows = {PlayServicesShadows.PlayStoreUpdates.class, PlayServicesShadows.NoAnalyticsService.class})
public class PrivacySettingsTest extends ContentTestBase {
    // Root view of the privacy settings fragment, found by tag in setup.
    private View privacy;

    @Before
    public void openPrivacySettings() {
        // As on a device: WorkManager runs work only in the app's main process (named after the package)
        // and, for a network constraint, on a validated network.
        ShadowApplication.setProcessName(sectionFront.getPackageName());
        // The application info's process name is set as well as the shadow's, so both reads of the
        // process name agree.
        sectionFront.getApplicationInfo().processName = sectionFront.getPackageName();
        ConnectivityManager network = (ConnectivityManager) sectionFront.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The validated capabilities are attached to the active network, the one the network
        // constraint is checked against.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // Capture starts before the page opens, so every request made from here on shows up in
        // FeedLog.text().
        FeedLog.start();
        openMenuItem(sectionFront, R.id.menuSettings);
        sectionFront.findViewById(R.id.dontSellMyInfo).performClick();
        idle();
        privacy = sectionFront.getSupportFragmentManager().findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT").getView();
    }

    @After
    public void restoreOut() {
        FeedLog.stop();
    }

    // Polls nextStarted until an activity intent appears. A one-element array carries it out of
    // the lambda, which can only write through an effectively final holder. The intent must then
    // be an ACTION_SEND to the configured address.
    private Intent email() {
        Intent[] mail = new Intent[1];
        waitUntil("the email", () -> (mail[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_SEND, mail[0].getAction());
        assertEquals("privacy@example.com", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return mail[0];
    }

    // Reads the state of the first work item tagged with the uploader's class name. get() blocks
    // on the future, and any failure, including no matching work yet, is rethrown as an
    // AssertionError.
    private WorkInfo.State uploadState() {
        try {
            return WorkManager.getInstance(sectionFront).getWorkInfosByTag(CCPAHelper.CCPADataUploader.class.getName())
                    .get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void switchWritesThePrivacyPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sectionFront);
        SwitchCompat dontSell = privacy.findViewById(R.id.dontSellMyInfoSwitch);
        // The switch starts unchecked. The first tap writes one set of values and the second
        // writes the other back, so a pair of taps checks both directions.
        assertFalse(dontSell.isChecked());
        dontSell.performClick();
        assertEquals(1, prefs.getInt("gad_rdp", -1));
        assertEquals("1YYN", prefs.getString("IABUSPrivacy_String", null));
        assertEquals("true", prefs.getString("cdns", null));
        dontSell.performClick();
        assertEquals(0, prefs.getInt("gad_rdp", -1));
        assertEquals("1YNN", prefs.getString("IABUSPrivacy_String", null));
        // The helper's settings object follows the same value as the stored preference.
        assertEquals(0, CCPAHelper.getSettings().rdpValue);
    }

    @Test
    public void requestSendsAnEmailAndDeleteAlsoPostsTheIdsToTheDataUrl() throws Exception {
        privacy.findViewById(R.id.requestData).performClick();
        Intent request = email();
        assertTrue(request.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Request My Data: "));
        assertTrue(request.getStringExtra(Intent.EXTRA_TEXT).contains("I would like to REVIEW my data"));
        // With no advertising id found, the body says NOT FOUND, and the review request alone
        // posts nothing to /ccpa/data.
        assertTrue(request.getStringExtra(Intent.EXTRA_TEXT).contains("FAID: NOT FOUND"));
        assertFalse(FeedLog.text().contains("/ccpa/data"));

        privacy.findViewById(R.id.deleteData).performClick();
        Intent delete = email();
        assertTrue(delete.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Delete My Data: "));
        assertTrue(delete.getStringExtra(Intent.EXTRA_TEXT).contains("I would like to DELETE my data"));
        // Only the delete request schedules the upload. The test waits for the logged 200
        // response, checks the logged field list, then waits until the work finishes and requires
        // SUCCEEDED.
        waitUntil("the upload", () -> FeedLog.text().contains("POST /ccpa/data -> 200"));
        assertTrue(FeedLog.text(), FeedLog.text().contains("CCPA data request: [App Name, App Version, PubID, FAID, FIID, CAU]"));
        waitUntil("the upload's end", () -> uploadState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, uploadState());
    }
}

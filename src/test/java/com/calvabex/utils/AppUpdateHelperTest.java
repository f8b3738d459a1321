/*
 * Runs the in-app update check against Play Core's FakeAppUpdateManager, which a test puts into
 * the PlayStoreUpdates shadow's static store field. The check runs on the section front that
 * ContentTestBase provides, once the push consent dialog is answered.
 * AndroidBlockingUpdateVersionCode decides the flow: at 0 an available version 12 gets the
 * flexible flow, at 12 the immediate one. Both @Before and @After clear the store and reset that
 * setting, so neither is left set for the next test.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.PlayServicesShadows;
import com.calvabex.activity.ContentTestBase;
import com.calvabex.mflib_common.R;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The in-app update check that the section front runs once its first-run questions are answered:
 *  flexible or blocking by RemoteConfig, and nothing at all when no update service answers. */
@Config(shadows = {PlayServicesShadows.PlayStoreUpdates.class, PlayServicesShadows.NoAnalyticsService.class})
public class AppUpdateHelperTest extends ContentTestBase {
    // Each test's own fake; a test that wants an update service answering assigns it to the shadow
    // after setup.
    private FakeAppUpdateManager store;

    @Before
    public void playStoreWithUpdate() throws Exception {
        // Cleared first so the section front's own start sees no update service; only the tests
        // that set store get one.
        PlayServicesShadows.PlayStoreUpdates.store = null;
        blockingUpTo("0");
        store = new FakeAppUpdateManager(sectionFront);
        // Version 12 is offered; with the blocking threshold at 0 it counts as a flexible update,
        // while blockingUpTo("12") makes it mandatory.
        store.setUpdateAvailable(12);
    }

    @After
    public void noPlayStore() throws Exception {
        PlayServicesShadows.PlayStoreUpdates.store = null;
        blockingUpTo("0");
    }

    private static void blockingUpTo(String versionCode) throws Exception {
        setRemoteConfig("AndroidBlockingUpdateVersionCode", versionCode);
    }

    /** Answers the first-run push question; the section front then checks for an update. */
    private void answerPushQuestion() {
        // One second of virtual looper time lets the consent dialog appear; idle() after the click
        // lets the update check that follows it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment push = (DialogFragment) sectionFront.getSupportFragmentManager()
                .findFragmentByTag("com.calvabex.fragments.PushNotificationConsentDialogFragment");
        ((AlertDialog) push.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void flexibleUpdateDownloadsThenOffersInstall() {
        PlayServicesShadows.PlayStoreUpdates.store = store;
        answerPushQuestion();
        assertTrue(store.isConfirmationDialogVisible());
        assertEquals(AppUpdateType.FLEXIBLE, (int) store.getTypeForUpdateInProgress());
        // The check stores when it ran in UserPrefs; a value within the last 60000 ms shows it ran
        // during this test.
        long checked = new UserPrefs(sectionFront).getAppUpdateCheckedDate();
        assertTrue(System.currentTimeMillis() - checked < 60000);

        // The fake is driven through acceptance, download start and completion. The app must then
        // show a snackbar with the text "An update has been downloaded." and an INSTALL action.
        // Tapping INSTALL must bring up the fake's install screen.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        idle();
        TextView message = sectionFront.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("An update has been downloaded.", message.getText().toString());
        TextView install = sectionFront.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("INSTALL", install.getText().toString());
        install.performClick();
        assertTrue(store.isInstallSplashScreenVisible());

        // Checked today: the next check waits for the interval.
        store.setUpdateAvailable(13);
        new AppUpdateHelper().checkForUpdate(sectionFront);
        idle();
        assertFalse(store.isConfirmationDialogVisible());
    }

    @Test
    public void blockingUpdateRunsImmediatelyAndIsOfferedAgainWhenCancelled() throws Exception {
        // Threshold 12 with version 12 offered makes this update blocking, so the immediate flow
        // must open instead of the flexible one.
        blockingUpTo("12");
        PlayServicesShadows.PlayStoreUpdates.store = store;
        answerPushQuestion();
        assertTrue(store.isImmediateFlowVisible());

        store.userRejectsUpdate();
        // The rejected immediate flow is reported to the activity as a result with request code
        // 106 and RESULT_CANCELED. The app must answer with the appUpdateMandatory dialog, whose
        // positive button starts the immediate flow again.
        shadowOf(sectionFront).callOnActivityResult(106, Activity.RESULT_CANCELED, null);
        idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sectionFront.getString(R.string.appUpdateMandatory), shadowOf(again).getMessage().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.isImmediateFlowVisible());
    }

    @Test
    public void withoutAnUpdateServiceTheCheckEndsQuietly() {
        answerPushQuestion();
        // No store is set, so no update service answers. Two seconds of looper time let any
        // pending step finish before the checks: no check date saved (still 0), nothing started
        // for result with request code 105 or 106, and no snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, new UserPrefs(sectionFront).getAppUpdateCheckedDate());
        // The loop drains every activity started for result, not just the latest, and fails on any
        // with request code 105 or 106.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(sectionFront).getNextStartedActivityForResult()) != null; )
            assertTrue(started.requestCode != 105 && started.requestCode != 106);
        assertNull(sectionFront.findViewById(com.google.android.material.R.id.snackbar_text));
    }
}

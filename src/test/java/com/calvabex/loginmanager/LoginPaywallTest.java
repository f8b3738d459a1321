/*
 * Runs end-to-end login, paywall and purchase flows against several publication configs, backed by
 * the local server and a billing class whose owned purchases the test sets by reflection. Helpers
 * tap section rows, wait for story pages, fragments and the settings view, and fill in the login
 * dialog. Stored state is read back through UserPrefs and ProductsTable, and the products table is
 * emptied before each test. The tests cover login from a locked story, an expired account and
 * logout, a wrong password, and dialog sizing on rotation. They also cover config refreshes,
 * locked gallery and audio items, refused sign-ins of other login types, a failed in-app purchase,
 * account creation with receipt linking, and the meter's tiers.
 */
package com.calvabex.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.AppTestBase;
import com.calvabex.activity.CreateAccountActivity;
import com.calvabex.activity.LinkAccountActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.Database;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import standin.billing.PlayBilling;

/** Login, paywall, subscriptions and accounts. Publication 1 logs in with "whiz" and meters paid stories;
 *  61 (Piano) and 62 (Auth0) have no meter; 63 sells subscriptions in the app. */
@Config(qualifiers = "w360dp-h2000dp")
public class LoginPaywallTest extends AppTestBase {
    /**
     * Text found in a story's HTML while it is locked for a reader who is not logged in.
     */
    private static final String LOGIN_STUB = "This story is for subscribers.";
    /**
     * Text found in a story locked for a logged-in reader whose products do not cover it.
     */
    private static final String AUTH_STUB = "Your account does not include this story.";
    /**
     * Text from the full body of the test story, absent whenever the story is locked.
     */
    private static final String BODY = "rail connection";

    @Before
    public void noStoredProducts() {
        // Each test starts with no stored products, so products() and hasProduct see only what
        // that test's own logins save.
        new ProductsTable().deleteAll();
    }

    private static UserPrefs prefs() {
        return new UserPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the count to 5 in the current month, which the meter treats as the whole free allowance
     * used. The meter test reaches its last tier at the same count.
     */
    private static void useUpFreeStories() {
        prefs().setFreeStoryViewedCount(5);
        prefs().setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
    }

    private static long products() {
        // Counts the table's rows directly, without going through ProductsTable's list read.
        return DatabaseUtils.queryNumEntries(Database.getDB(), ProductsTable.PRODUCTS_TABLE);
    }

    /**
     * Reads the stored product list afresh on each call, so products saved since the last check
     * are seen.
     */
    private static boolean hasProduct(String code) {
        ProductsTable table = new ProductsTable();
        table.readProductList();
        return table.isSubscribedProduct(code);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the section from the menu and taps its row; returns what the app started, or null. */
    private static Intent tapRow(SectionFrontActivity front, long sectionId, int pos) {
        // showSection picks the section through the menu and returns the row view. nextStarted is
        // null when the tap opened only a dialog, as the locked gallery row does.
        showSection(front, sectionId, pos).performClick();
        idle();
        return nextStarted();
    }

    /**
     * Finds the pager page by its "resId" argument, skipping fragments whose view is not yet
     * created. Returns null when that page is not attached.
     */
    private static WebView web(StoryViewActivity story, int page) {
        for (Fragment f : story.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoryDetailFragment && f.getArguments().getInt("resId") == page && f.getView() != null) {
                return f.getView().findViewById(R.id.webView);
            }
        }
        return null;
    }

    /** Waits until the page's story shows the text and returns its HTML. */
    private static String page(StoryViewActivity story, int page, String text) {
        // A one-element array carries the HTML out of the lambda. The condition stays false until
        // the page exists, has loaded HTML and that HTML holds the text, so an older load is
        // waited past.
        String[] html = new String[1];
        waitUntil("page " + page + " showing " + text, () -> {
            WebView w = web(story, page);
            return w != null && shadowOf(w).getLastLoadDataWithBaseURL() != null
                    && (html[0] = shadowOf(w).getLastLoadDataWithBaseURL().data).contains(text);
        });
        return html[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity a, String tag) {
        Fragment[] f = new Fragment[1];
        // Waits for the fragment's view as well as its tag, because callers use getView straight
        // away.
        waitUntil(tag, () -> (f[0] = a.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null);
        return (T) f[0];
    }

    private static void submit(View dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.userName)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // The login click reads both fields, so they must be set before it.
        dialog.findViewById(R.id.login).performClick();
    }

    /** Opens the menu's settings page. */
    private static View settings(SectionFrontActivity front) {
        openMenuItem(front, R.id.menuSettings);
        Fragment page = fragment(front, "SETTINGS_PAGE_FRAGMENT");
        View[] v = new View[1];
        // The SettingsFragment is a child of the settings page and can be added after it, so the
        // child fragments are searched again on each poll.
        waitUntil("the settings page", () -> {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof SettingsFragment) {
                    v[0] = f.getView();
                }
            }
            return v[0] != null;
        });
        return v[0];
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the string
     * exactly; returns null when there is none.
     */
    private static View text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the latest alert after checking the title and message of the locked-content dialog
     * shared by the gallery and audio cases.
     */
    private static AlertDialog lockedDialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscriber Content", shadowOf(d).getTitle().toString());
        assertEquals("This content is for subscribers. Please log in to continue.", shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void readerLogsInFromLockedStoryAndReadsIt() throws Exception {
        // With the allowance used up, the first story of section 15 opens locked: the HTML keeps
        // the summary line but not the body.
        useUpFreeStories();
        StoryViewActivity story = start(tapRow(launchSectionFront(1), 15, 0));
        String locked = page(story, 0, LOGIN_STUB);
        assertTrue(locked.contains("The company will invest $12 million in a new production line."));
        assertFalse(locked.contains(BODY));

        // The story's login link opens the login dialog in the pager activity. After login the
        // same page reloads with the body, and the PREMIUM product is saved.
        tapLink(web(story, 0), "http://localhost:8089/_login_activity_");
        LoginDialogFragment dialog = fragment(story, LoginDialogFragment.TAG);
        submit(dialog.getView(), "reader", "reader123");
        assertFalse(page(story, 0, BODY).contains(LOGIN_STUB));
        assertTrue(prefs().isLoggedIn());
        assertEquals("reader", prefs().getLoginName());
        assertTrue(hasProduct("PREMIUM"));
    }

    /** The meter's login button opens the login dialog; an expired product does not open the story; logout is
     *  offered by the same dialog and drops the stored products. */
    @Test
    public void expiredUserSeesAuthStubAndLogsOutFromDialog() throws Exception {
        useUpFreeStories();
        StoryViewActivity story = start(tapRow(launchSectionFront(1), 15, 0));
        page(story, 0, LOGIN_STUB);
        PayMeterFragment meter = fragment(story, PayMeterFragment.TAG);
        assertEquals("You have read all your free stories this month.", ((TextView) meter.getView().findViewById(R.id.message)).getText().toString());
        meter.getView().findViewById(R.id.login).performClick();
        LoginDialogFragment dialog = fragment(story, LoginDialogFragment.TAG);
        submit(dialog.getView(), "expired", "expired123");
        // This account logs in, but its one stored product does not cover the story, so the page
        // shows the account stub.
        assertFalse(page(story, 0, AUTH_STUB).contains(BODY));
        assertTrue(prefs().isLoggedIn());
        assertEquals(1, products());

        ((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(1);
        // On page 1 the meter returns. Since the reader is logged in, its dialog's button reads
        // Log Out, and tapping it clears the login state and products and shows the password field
        // again.
        fragment(story, PayMeterFragment.TAG).getView().findViewById(R.id.login).performClick();
        View again = fragment(story, LoginDialogFragment.TAG).getView();
        assertEquals("Log Out", ((Button) again.findViewById(R.id.login)).getText().toString());
        again.findViewById(R.id.login).performClick();
        assertEquals("Logged out.", toast());
        assertFalse(prefs().isLoggedIn());
        assertEquals(0, products());
        assertEquals(View.VISIBLE, again.findViewById(R.id.passwordLayout).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        View settings = settings(launchSectionFront(1));
        assertEquals("Log in to read subscriber content.", ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString());
        settings.findViewById(R.id.login).performClick();
        View dialog = ((LoginDialogFragment) fragment((FragmentActivity) settings.getContext(), LoginDialogFragment.TAG)).getView();
        // An empty password is refused in the app with a toast. A wrong password goes to the
        // server, is refused, and the button is enabled again afterwards.
        submit(dialog, "reader", "");
        waitUntil("the empty password toast", () -> "Please enter password.".equals(toast()));

        submit(dialog, "reader", "reader12");
        waitUntil("the refusal", () -> "Incorrect username/password. Please try again.".equals(toast()));
        waitUntil("the dialog enabled again", () -> dialog.findViewById(R.id.login).isEnabled());
        assertFalse(prefs().isLoggedIn());
        assertEquals(0, products());
        // The settings prompt is unchanged, because nothing was saved.
        assertEquals("Log in to read subscriber content.", ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString());
    }

    /** On a phone the login dialog fills the screen, and still does after a rotation. */
    @Test
    public void phoneLoginDialogStaysFullScreenWhenRotated() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        settings(front).findViewById(R.id.login).performClick();
        LoginDialogFragment dialog = fragment(front, LoginDialogFragment.TAG);
        // Rotation is simulated by passing a landscape copy of the current configuration to
        // onConfigurationChanged. The dialog window's width must stay MATCH_PARENT.
        Configuration land = new Configuration(front.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        front.onConfigurationChanged(land);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
    }

    @Test
    public void configRefreshLogsSavedUserInAgain() throws Exception {
        // Saved credentials plus the logged-in flag make the launch of publication 1 log in again,
        // which restores the PREMIUM product.
        prefs().setLoggedIn(true);
        prefs().setLoginName("reader");
        prefs().setPassword("reader123");
        launchSectionFront(1);
        waitUntil("the products of the renewed login", () -> hasProduct("PREMIUM"));
        assertTrue(prefs().isLoggedIn());
    }

    /** A config of another login type ends the whiz session; a Piano session renews its token, and a
     *  refused token ends it. */
    @Test
    public void configRefreshRevalidatesSessionsByLoginType() throws Exception {
        prefs().setLoggedIn(true);
        prefs().setLoginName("reader");
        prefs().setPassword("reader123");
        prefs().setAuthorisation(true);
        prefs().setRefreshToken("rt-piano-1");
        // Launching publication 61 clears the whiz login flag and exchanges the saved refresh
        // token for a new one, with an "at-" access token and the PREMIUM product. Launching again
        // with "rt-revoked" is refused and clears authorisation.
        launchSectionFront(61);
        waitUntil("the renewed Piano token", () -> !"rt-piano-1".equals(prefs().getRefreshToken()));
        assertFalse(prefs().isLoggedIn());
        assertTrue(prefs().getAuthorisation());
        assertTrue(prefs().getAccessToken().startsWith("at-"));
        assertTrue(hasProduct("PREMIUM"));

        prefs().setRefreshToken("rt-revoked");
        launchSectionFront(61);
        waitUntil("the refused Piano token", () -> !prefs().getAuthorisation());
    }

    @Test
    public void lockedGalleryAndAudioShowLockedDialogAndPianoRefusesSignIn() throws Exception {
        SectionFrontActivity front = launchSectionFront(61);
        // Row 3 of section 15 is locked and starts no activity, only the locked dialog.
        assertNull(tapRow(front, 15, 3));
        lockedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On publication 61 the positive button starts WebkitActivity at the login URL with the
        // login flag extra. Starting it fails the login: a toast, finishing with
        // RESULT_CODE_FAILURE, and no authorisation.
        Intent login = started(WebkitActivity.class);
        assertEquals("https://localhost:8443/piano/login", login.getStringExtra("WebKitUrl"));
        assertTrue(login.getBooleanExtra("IsPianoLogin", false));
        WebkitActivity piano = start(login);
        assertEquals("Login failed.", toast());
        assertTrue(piano.isFinishing());
        assertEquals(WebkitActivity.RESULT_CODE_FAILURE, shadowOf(piano).getResultCode());
        assertFalse(prefs().getAuthorisation());

        // A created AudioService is returned for bindService through the application shadow, so
        // the audio section can bind to it in the test.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(front, AudioService.class), audio.get().onBind(null));
        SectionSelectorFragment.loadSection(SectionHandler.getSection(18), front);
        View[] segment = new View[1];
        // In section 18 the "Full interview" entry is locked as well, and accepting its dialog
        // opens the in-app login dialog.
        waitUntil("the interview segment", () -> (segment[0] = text(front.findViewById(android.R.id.list), "Full interview")) != null);
        segment[0].performClick();
        lockedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fragment(front, LoginDialogFragment.TAG);
        // Destroys the service built for this test.
        audio.destroy();
    }

    @Test
    public void auth0RefusesSignInAndStoredSessionIsCleared() throws Exception {
        // A stored session with one product is checked when publication 62 launches. The refusal
        // clears the flag and the products.
        prefs().setAuth0LoggedInStatus(true);
        prefs().setAuth0UserName("reader");
        new ProductsTable().addProducts(new JSONArray("[{\"product_code\":\"PREMIUM\"}]"));
        SectionFrontActivity front = launchSectionFront(62);
        waitUntil("the refused Auth0 session", () -> !prefs().isAuth0LoggedIn());
        assertEquals(0, products());

        View settings = settings(front);
        settings.findViewById(R.id.login).performClick();
        // The login from settings is refused too. The test waits for the progress view to hide
        // before checking.
        waitUntil("the refused Auth0 login", () -> settings.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertFalse(prefs().isAuth0LoggedIn());
        assertEquals("Log in to read subscriber content.", ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString());
    }

    /** Play reports no purchase: a stale subscription is dropped, no restore is offered, and buying fails. */
    @Test
    public void subscriptionWithoutPurchaseFails() throws Exception {
        // Both flags start true. With no purchase reported, the launch clears them, which leaves
        // buy enabled and restore disabled.
        prefs().setSubscribedToFreeContent(true);
        prefs().setRestoreSubscription(true);
        useUpFreeStories();
        SectionFrontActivity front = launchSectionFront(63);
        waitUntil("Play's answer", () -> !prefs().isSubscribedToFreeContent());
        assertFalse(prefs().isRestoreSubscription());
        View settings = settings(front);
        assertTrue(settings.findViewById(R.id.buySubButton).isEnabled());
        assertFalse(settings.findViewById(R.id.restoreSubButton).isEnabled());

        StoryViewActivity story = start(tapRow(front, 15, 0));
        // With restore off, the locked story offers a subscribe link and no restore link.
        String locked = page(story, 0, "whiz:subscribe");
        assertFalse(locked.contains("whiz:restore"));
        tapLink(web(story, 0), "whiz:subscribe");
        Intent buy = started(SubscriptionActivity.class);
        // The subscription intent names StoryViewActivity as its caller.
        assertEquals(StoryViewActivity.class, buy.getSerializableExtra("CallerActivity"));
        SubscriptionActivity subscription = start(buy);
        subscription.findViewById(R.id.subscribeMonthly).performClick();
        idle();
        // With no purchase, buying monthly ends in a "Purchase failed" toast and
        // RESULT_CODE_FAILURE, and the story stays locked.
        assertTrue(toast().startsWith("Purchase failed"));
        assertEquals(WebkitActivity.RESULT_CODE_FAILURE, shadowOf(subscription).getResultCode());
        assertFalse(prefs().isSubscribedToFreeContent());
        assertFalse(page(story, 0, "whiz:subscribe").contains(BODY));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createAccountThenLinkPurchaseReceipt() throws Exception {
        // A nanoTime suffix gives a user name the server has not seen in earlier runs.
        String name = "dana" + System.nanoTime();
        CreateAccountActivity create = start(new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class));
        int[] ids = {R.id.firstName, R.id.lastName, R.id.email, R.id.userName, R.id.password, R.id.verifyPassword};
        // The verify value differs at first, so the first submit is refused locally with a toast
        // before the matching value is entered.
        String[] values = {"Dana", "Reyes", "dana@example.com", name, "pw12345", "pw1234"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) create.findViewById(ids[i])).setText(values[i]);
        }
        create.findViewById(R.id.createAccount).performClick();
        assertEquals("Passwords do not match!", toast());
        ((EditText) create.findViewById(R.id.verifyPassword)).setText("pw12345");
        create.findViewById(R.id.createAccount).performClick();
        waitUntil("the new account", () -> "Account created.".equals(toast()));
        assertEquals(View.VISIBLE, create.findViewById(R.id.successMessageLayout).getVisibility());

        // The billing class's static owned-purchase list is reached by reflection, so the test
        // controls what the linking step finds.
        Field owned = PlayBilling.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        List<String> purchases = (List<String>) owned.get(null);
        // On the first pass there is no purchase: linking reports no receipt and the activity
        // stays open. On the second pass one purchased entry is added, which links and finishes.
        // The finally block empties the list so that no later test sees a purchase.
        for (boolean paid : new boolean[]{false, true}) {
            if (paid) {
                purchases.add("{\"productId\":\"riverbend.monthly\",\"purchaseState\":0,\"purchaseToken\":\"t6-token\"}");
            }
            try {
                LinkAccountActivity link = start(new Intent(RuntimeEnvironment.getApplication(), LinkAccountActivity.class));
                ((EditText) link.findViewById(R.id.userName)).setText(name);
                ((EditText) link.findViewById(R.id.password)).setText("pw12345");
                link.findViewById(R.id.linkAccount).performClick();
                String expected = paid ? "Receipt linked to " + name + "." : "No receipt given.";
                waitUntil(expected, () -> expected.equals(toast()));
                assertEquals(paid, link.isFinishing());
            } finally {
                purchases.clear();
            }
        }
    }

    /** Tiers of paymeter_config_android: the first at its count-1, the last at its count-1, then paid stories lock;
     *  a new month starts the count again. */
    @Test
    public void meterShowsTiersThenLocksPaidStories() throws Exception {
        // A count of 5 with a last-viewed month one ahead of now (December wraps to 0 via % 12)
        // differs from the current month, so the count restarts and the first view counts as 1.
        prefs().setFreeStoryViewedCount(5);
        prefs().setLastFreeStoryViewedInMonth((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12);
        StoryViewActivity story = start(tapRow(launchSectionFront(1), 15, 0));
        page(story, 0, BODY);
        ViewPager pager = story.findViewById(R.id.pager);
        // One entry per view, where null means no meter overlay. Index 2 (count 3) shows the
        // one-left tier with no second line; index 4 (count 5) shows the last tier with the
        // subscribe line.
        String[][] overlays = {null, null, {"You have one free story left this month.", ""}, null,
                {"You have read all your free stories this month.", "Subscribe for unlimited access."}};
        for (int view = 0; view < overlays.length; view++) {
            if (view > 0) {
                // Switching between pages 1 and 0 makes each move a new story view that raises the
                // count by one.
                pager.setCurrentItem(view % 2 == 1 ? 1 : 0);
            }
            idle();
            assertEquals(view + 1, prefs().getFreeStoryViewedCount());
            PayMeterFragment meter = (PayMeterFragment) story.getSupportFragmentManager().findFragmentByTag(PayMeterFragment.TAG);
            if (overlays[view] == null) {
                assertNull(meter);
                continue;
            }
            TextView m = meter.getView().findViewById(R.id.message), m1 = meter.getView().findViewById(R.id.message1);
            assertEquals(overlays[view][0], m.getText().toString());
            // A hidden second line counts as empty text.
            assertEquals(overlays[view][1], m1.getVisibility() == View.VISIBLE ? m1.getText().toString() : "");
            meter.getView().findViewById(R.id.cancel).performClick();
            idle();
        }
        pager.setCurrentItem(1);
        // After five views, page 1's paid story opens locked and without its body.
        assertFalse(page(story, 1, LOGIN_STUB).contains("The business association"));
    }
}

/*
 * Starts the sponsored-article page with a section URL, campaign id, container hash and section
 * label, then checks what it shows and how it reacts to share, scroll and touch input. The @Before
 * step stores a font size of 120 before the activity starts, so the web view's text zoom can be
 * compared against it. One test reads the HTML last loaded into the WebView through Robolectric's
 * shadow, plus the share intent the test base recorded. The other resizes the web view, then
 * drives the scroll view and a double tap.
 */
package com.calvabex.ads.nativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvabex.ads.AdTestBase;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The sponsored-article page the Nativo SDK opens from a native ad on the section front. */
public class NativeLandingPageActivityTest extends AdTestBase {
    /**
     * Base URL the page loads its HTML under; the shared text is expected to contain it too.
     */
    private static final String SECTION_URL = "http://localhost:8089/category/10";
    private NativeLandingPageActivity page;

    @Before
    public void openSponsoredPage() throws Exception {
        // Stored before start so the activity finds 120 when it sets up the WebView.
        new UserPrefs(sectionFront).setFontSize(120);
        page = start(new Intent(sectionFront, NativeLandingPageActivity.class)
                .putExtra(NativeLandingPageActivity.SP_SECTION_URL, SECTION_URL)
                .putExtra(NativeLandingPageActivity.SP_CAMPAIGN_ID, 77)
                .putExtra(NativeLandingPageActivity.SP_CONTAINER_HASH, 4242)
                .putExtra(NativeLandingPageActivity.MF_SECTION_LABEL, "News"));
    }

    @Test
    public void showsSponsoredArticleAtReadersTextSizeAndSharesIt() {
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(SECTION_URL, loaded.baseUrl);
        assertTrue(loaded.data.contains("Sponsored content"));
        assertEquals("By Sponsor", ((TextView) page.findViewById(R.id.tvAuthor)).getText().toString());
        // Text zoom equals the stored font size, 120 percent.
        assertEquals(120, web.getSettings().getTextZoom());

        page.findViewById(R.id.share).performClick();
        // Share opens a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the sponsored article's own URL, from the Nativo cache
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(SECTION_URL));
        // The share must also reach analytics with the screen name, the action and, in custom
        // dimension 1, the label passed as MF_SECTION_LABEL.
        assertTrue(logs("GAv4").stream().anyMatch(hit -> hit.contains("&sn=Sponsored Article")
                && hit.contains("&sa=Share") && hit.contains("&cd1=News")));
    }

    @Test
    public void headerFollowsScrollAndDoubleTapCloses() {
        WebView web = page.findViewById(R.id.webView);
        // the stand-in's page is short: the web view is given the height of a long article
        web.getLayoutParams().height = 5000;
        // The new height only applies after a layout pass, which the 100 ms idle of the main
        // looper lets run.
        web.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScrollView scroll = page.findViewById(R.id.scrollLayout);
        View header = page.findViewById(R.id.headerLayout);
        // Scrolling down to 600 hides the header and scrolling back up to 300 shows it again.
        scroll.scrollTo(0, 600);
        assertEquals(View.GONE, header.getVisibility());
        scroll.scrollTo(0, 300);
        assertEquals(View.VISIBLE, header.getVisibility());

        assertFalse(page.isFinishing());
        // Two taps 100 ms apart, each a down and then an up 20 ms later at the same point, form a
        // double tap; every event uses t as its down time.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            web.dispatchTouchEvent(MotionEvent.obtain(t, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(t, at + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertTrue(page.isFinishing());
    }
}

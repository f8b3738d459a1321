package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calvabex.AppTestBase;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;

/** Starts the app as the launcher does (config and sections from the feed stand-in) up to the section
 *  front, where a test picks a section from the menu and taps one of its rows. */
public abstract class ContentTestBase extends AppTestBase {
    protected SectionFrontActivity sectionFront;

    @Before
    public void openSectionFront() throws Exception {
        sectionFront = launchSectionFront(1);
    }

    /** Picks the section from the menu and waits for its list; returns the cell of row pos. */
    protected View showSection(long sectionId, int pos) {
        return showSection(sectionFront, sectionId, pos);
    }

    /** Taps row pos of the section and returns what the app started, checking its class. */
    protected Intent tapRow(long sectionId, int pos, Class<?> expected) {
        showSection(sectionId, pos).performClick();
        return started(expected);
    }

    /** Opens the story pager on the section's cached list, as the search results and alert bars do. */
    protected StoryViewActivity openStoryList(long sectionId, int pos) throws Exception {
        showSection(sectionId, pos);
        StoryViewActivity.launchActivity(sectionFront, SectionHandler.getSection(sectionId),
                new ContentTable().getAllContentList((int) sectionId, false), pos);
        return start(started(StoryViewActivity.class));
    }

    /** The page fragment of the story pager at index page, once it has its view. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(StoryViewActivity story, int page) {
        for (Fragment f : story.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("resId", -1) == page && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    /** Waits for the story HTML that the page's WebView was given and returns it. */
    protected static String storyHtml(StoryViewActivity story, int page) {
        String[] html = new String[1];
        waitUntil("the html of page " + page, () -> {
            StoryDetailFragment f = page(story, page);
            if (f == null) {
                return false;
            }
            WebView web = f.getView().findViewById(R.id.webView);
            return shadowOf(web).getLastLoadDataWithBaseURL() != null
                    && (html[0] = shadowOf(web).getLastLoadDataWithBaseURL().data) != null;
        });
        return html[0];
    }

    /** The text the app shares: the chooser it started around an ACTION_SEND. */
    protected static String sharedText() {
        Intent chooser = nextStarted();
        assertNotNull("nothing shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}

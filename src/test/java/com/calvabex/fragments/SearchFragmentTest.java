/*
 * Drives the search page opened from the side menu. Each test finds the page inside the settings
 * page fragment's child container and submits a term, either through the editor's search action or
 * through a touch at the field's right edge. It then polls the message view until it names that
 * term before reading the result list. One test opens the first result in the story pager and
 * checks the intent extras and the analytics log entry. The others check that the touch searches
 * exactly once, and that a term with no matches and an empty term behave as expected.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.ContentTestBase;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Search from the side menu: the term goes to the stand-in's search feed, results are listed and open
 *  in the story pager. */
public class SearchFragmentTest extends ContentTestBase {
    /**
     * Root view of the search page, set before each test.
     */
    private View search;

    @Before
    public void openSearch() {
        openMenuItem(sectionFront, R.id.menuSearch);
        // The search page is a child fragment in the settings page's container, not a top-level
        // fragment, so it is reached through the child fragment manager.
        search = sectionFront.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT")
                .getChildFragmentManager().findFragmentById(R.id.settingsPageContainer).getView();
    }

    /** Submits the term as the keyboard's search key does. */
    private void submit(String term) {
        EditText field = search.findViewById(R.id.searchText);
        field.setText(term);
        // Sends the search action straight to the field, as the keyboard's search key would,
        // without any input method.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private String message() {
        return ((TextView) search.findViewById(android.R.id.message)).getText().toString();
    }

    private ListView results(String term) {
        // "Results for" and "No results for" messages both end with the quoted term, so this
        // returns once the search for this term has finished, with or without matches.
        waitUntil("the results for " + term, () -> message().endsWith("for \"" + term + "\""));
        return search.findViewById(android.R.id.list);
    }

    @Test
    public void termWithSpacesListsMatchingStoriesAndATapOpensThePager() throws Exception {
        submit("bridge closed");
        ListView list = results("bridge closed");
        assertEquals("Results for \"bridge closed\"", message());
        assertTrue(list.getCount() >= 1);
        // The row is built from the adapter so that its title can be read, and the same view is
        // then passed to performItemClick.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("River Road bridge closed after inspection finds cracks",
                ((TextView) row.findViewById(R.id.title)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent story = started(StoryViewActivity.class);
        // The pager intent carries a section whose id is -99, the tapped position 0, and the
        // result items themselves as a serializable list.
        assertEquals(-99, ((SectionHandler.NewsSection) story.getSerializableExtra("SECTION")).mSectionId);
        assertEquals(0, story.getIntExtra("ContentIdPosition", -1));
        @SuppressWarnings("unchecked")
        ArrayList<ContentTable.ContentItem> items = (ArrayList<ContentTable.ContentItem>) story.getSerializableExtra("SECTION-CONTENT");
        assertEquals("River Road bridge closed after inspection finds cracks", items.get(0).getTitle());
        // start launches the pager and storyHtml returns page 0's HTML, which must contain the
        // story body.
        assertTrue(storyHtml(start(story), 0).contains("after a routine inspection found cracks"));
        // The search event carries the term as typed.
        List<String> events = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(events.toString(), events.contains("onSearchEvent('Search', 'http://localhost:8089/feed/search/', 'bridge closed')"));
    }

    /** A tap on the search icon at the right end of the field (down, move, up) searches once. */
    @Test
    public void tapOnTheSearchIconSearchesOnce() {
        EditText field = search.findViewById(R.id.searchText);
        field.setText("bridge");
        // All three events share one timestamp and a point one pixel in from the field's right
        // edge, at y 5. The count check below proves that the MOVE between DOWN and UP does not
        // trigger a second search.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            field.dispatchTouchEvent(MotionEvent.obtain(now, now, action, field.getMeasuredWidth() - 1, 5, 0));
        results("bridge");
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.endsWith("'bridge')")).count());
    }

    @Test
    public void termWithoutMatchesSaysSoAndAnEmptyTermIsNotSearched() throws Exception {
        submit("zeppelin");
        assertEquals(0, results("zeppelin").getCount());
        assertEquals("No results for \"zeppelin\"", message());

        // An empty term leaves the earlier message unchanged and starts no activity.
        submit("");
        assertEquals("No results for \"zeppelin\"", message());
        assertNull(nextStarted());
    }
}

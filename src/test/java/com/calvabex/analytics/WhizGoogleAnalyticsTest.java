/*
 * Checks the analytics hits logged under "GAv4" after opening My Home, running a search and saving
 * a story from the results. hits parses each logged line into a map of parameters and keeps the
 * ones of one hit type. last picks the newest of those hits with a given parameter value and
 * tracking id, so the property and the rollup property are checked apart. Custom dimension indexes
 * for category and search term are read from integer resources instead of fixed numbers.
 */
package com.calvabex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.ads.AdTestBase;
import com.calvabex.mflib_common.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Google Analytics hits (logged by the tracker stand-in under "GAv4") for publication 2, whose config names a
 *  property and a rollup property. */
public class WhizGoogleAnalyticsTest extends AdTestBase {
    /**
     * Tracking ids that last matches against each hit's &tid value.
     */
    private static final String PROPERTY = "UA-22222222-1";
    private static final String ROLLUP = "UA-99999999-1";

    private static List<Map<String, String>> hits(String type) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String line : logs("GAv4")) {
            Map<String, String> hit = new HashMap<>();
            // Each line has the form "hit {k=v, k=v}": the prefix and the closing brace are cut
            // off and the fields split on ", ". For example, "hit {&t=event, &ec=Search}" gives
            // {&t=event, &ec=Search}.
            for (String field : line.substring("hit {".length(), line.length() - 1).split(", ")) {
                // Splits at the first '=' only, so a value that contains '=' keeps it.
                int eq = field.indexOf('=');
                hit.put(field.substring(0, eq), field.substring(eq + 1));
            }
            // A hit is kept only when its &t parameter equals the requested type, such as
            // "screenview" or "event".
            if (type.equals(hit.get("&t"))) out.add(hit);
        }
        return out;
    }

    private static Map<String, String> last(String type, String key, String value, String trackingId) {
        Map<String, String> found = null;
        for (Map<String, String> hit : hits(type)) {
            // Later matches overwrite earlier ones, so the newest matching hit is returned, or
            // null when none matches.
            if (value.equals(hit.get(key)) && trackingId.equals(hit.get("&tid"))) found = hit;
        }
        return found;
    }

    @Test
    public void sectionViewSendsScreenViewToPropertyAndRollup() {
        openMyHome();
        // The hit is polled until it arrives, then looked up again for the checks.
        waitUntil("the screen view", () -> last("screenview", "&cd", "My Home", PROPERTY) != null);
        Map<String, String> hit = last("screenview", "&cd", "My Home", PROPERTY);
        int category = sectionFront.getResources().getInteger(R.integer.gaCategory);
        assertEquals("My Home", hit.get("&cd" + category));
        assertEquals("False", hit.get("&cd2"));
        assertEquals("False", hit.get("&cd3"));
        assertEquals("Android", hit.get("&cd10"));
        assertNotNull(hit.get("&cid"));
        // The rollup hit is found through the category dimension instead of &cd; its client id
        // must equal the property hit's, so both properties receive the same client.
        Map<String, String> rollup = last("screenview", "&cd" + category, "My Home", ROLLUP);
        assertNotNull(rollup);
        assertEquals(hit.get("&cid"), rollup.get("&cid"));
    }

    @Test
    public void searchAndSaveEventsCarrySearchTermBesideLoginDimensions() throws Exception {
        View page = openSearch();
        EditText text = page.findViewById(R.id.searchText);
        text.setText("bridge");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Checked without waiting: the search event is expected as soon as the editor action has
        // run.
        Map<String, String> search = last("event", "&ec", "Search", PROPERTY);
        assertNotNull(search);
        assertEquals("Selection", search.get("&ea"));
        assertEquals("bridge", search.get("&el"));

        ListView results = page.findViewById(android.R.id.list);
        waitUntil("the results", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        // Clicking the first result records a story intent, which is then started to reach the
        // save button.
        StoryViewActivity story = start(nextStarted());
        story.findViewById(R.id.save).performClick();
        Map<String, String> save = last("event", "&ea", "Save", PROPERTY);
        assertNotNull(save);
        assertEquals("Article Interaction", save.get("&ec"));
        assertEquals("False", save.get("&cd2"));
        assertEquals("False", save.get("&cd3"));
        // The save event carries the earlier search term and "Search Results" as its category, in
        // dimensions whose indexes come from resources.
        assertEquals("bridge", save.get("&cd" + story.getResources().getInteger(R.integer.gaSearchTerm)));
        assertEquals("Search Results", save.get("&cd" + story.getResources().getInteger(R.integer.gaCategory)));
        assertTrue(save.get("&el").startsWith("http://localhost:8089/"));
    }
}

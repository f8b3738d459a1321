/*
 * Launches the app to the section front and checks the breaking news bar, the live TV bar and the
 * alert table, including the intents their taps start. setUp stores publication 1 and destroys the
 * AlertTable instance, so no table from an earlier test remains. For the alert table,
 * openSectionFront rewrites the loaded config so My Home hides its alerts. It also sets
 * MyHomeSectionModel's static myHomeSectionHelper to null by reflection before the front starts.
 * The last test moves the table's fetch timestamp back by reflection, so resuming fetches again.
 */
package com.calvabex.alertbar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calvabex.AppTestBase;
import com.calvabex.activity.NativeWeatherActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The bars and the alert table of the section front, fed by the stand-in's breaking news and live TV
 *  feeds and its alerts.json. */
public class AlertBarsTest extends AppTestBase {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
        AlertTable.destroy();
    }

    /** Launches the app up to the section front; with alertTable, the config's My Home leaves the
     *  alerts to the section front's alert table. */
    private SectionFrontActivity openSectionFront(boolean alertTable) throws Exception {
        launchSplashScreen();
        // Takes the section front intent the splash screen started, so the front can be started
        // after the config change.
        Intent next = started(SectionFrontActivity.class);
        if (alertTable) {
            JSONObject config = publicationConfig();
            // hide_alerts "1" is written into the myhome object and read back with
            // AppConfig.readFromJson before the front starts.
            config.getJSONObject("myhome").put("hide_alerts", "1");
            AppConfig.readFromJson(config);
            Field model = MyHomeSectionModel.class.getDeclaredField("myHomeSectionHelper");
            model.setAccessible(true);
            // The first null is the receiver, as the field is static; the second clears the helper
            // held from the old config.
            model.set(null, null);
        }
        SectionFrontActivity front = start(next);
        // Drops the intents recorded so far, so the next started() check concerns the tap that
        // follows.
        dropStarted();
        return front;
    }

    @Test
    public void breakingNewsBarShowsTheNewestBreakingStoryAndTapOpensIt() throws Exception {
        SectionFrontActivity front = openSectionFront(false);
        ViewGroup bar = front.findViewById(R.id.breakingNewsLayout);
        waitUntil("the breaking news bar", () -> bar.getVisibility() == View.VISIBLE);
        String title = "River Road bridge closed after inspection finds cracks";
        // The bar's first child holds the headline of the newest breaking story.
        assertEquals(title, ((TextView) bar.getChildAt(0)).getText().toString());

        bar.performClick();
        Intent story = started(StoryViewActivity.class);
        // The story opens in the breaking news section, identified by the section id in the
        // SECTION extra.
        assertEquals(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID,
                ((SectionHandler.NewsSection) story.getSerializableExtra("SECTION")).mSectionId);
        assertEquals(title, openedStory(story).getTitle());
    }

    @Test
    public void liveTvBarShowsTheBroadcastAndTapPlaysItsStream() throws Exception {
        SectionFrontActivity front = openSectionFront(false);
        View bar = front.findViewById(R.id.liveTVLayout);
        waitUntil("the live TV bar", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Live: City Council meeting", ((TextView) bar.findViewById(android.R.id.title)).getText().toString());

        bar.performClick();
        Intent player = started(VideoPlayerActivity.class);
        // The stream URL and the broadcast title reach the player as the url and title extras.
        assertEquals("http://localhost:8089/media/council.mp4?sec=30", player.getStringExtra("url"));
        assertEquals("Live: City Council meeting", player.getStringExtra("title"));
    }

    @Test
    public void alertTableShowsColouredAlertsAndTapsFollowTheirActions() throws Exception {
        SectionFrontActivity front = openSectionFront(true);
        ListView list = front.findViewById(R.id.alert_table_list);
        // Waits for two rows and for the table layout to be visible; the adapter may be set before
        // the layout is shown.
        waitUntil("the alert table", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && front.findViewById(R.id.alertTableListLayout).getVisibility() == View.VISIBLE);

        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tvAlertText);
        Spanned text = (Spanned) row.getText();
        // The text is a space-padded title label followed by the message; spans over characters 0
        // to 2 belong to the label and the span on the last character to the message.
        assertEquals("  TRAFFIC    River Road bridge closed; use Mill Street.", text.toString());
        BackgroundColorSpan titleBg = text.getSpans(0, 2, BackgroundColorSpan.class)[0];
        // The label has its own background and text colours, the message another text colour, and
        // the row a background colour of its own.
        assertEquals(0xFFB00020, titleBg.getBackgroundColor());
        assertEquals(0xFFFFFFFF, text.getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFF212121, text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFFFFF3E0, ((ColorDrawable) row.getBackground()).getColor());

        // "scheme://section?id=21" opens the weather section
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("http://localhost:8089/weather?zip_code=12345",
                started(NativeWeatherActivity.class).getStringExtra("weatherUrl"));
        // "scheme://content?sectionId=10&url=…story-101" opens that story
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("http://localhost:8089/story/story-101", openedStory(started(StoryViewActivity.class)).getUri());

        // paused, then resumed when the last fetch is two minutes old: the table fetches again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(front);
        list.setAdapter(null);
        Field stamp = AlertTable.class.getDeclaredField("lastUpdatedTimestamp");
        stamp.setAccessible(true);
        // Moves the last fetch back 120000 ms (two minutes); because the adapter was set to null
        // while paused, a non-null adapter after the resume shows that the table fetched again.
        stamp.set(AlertTable.getAlertTable(), (long) stamp.get(AlertTable.getAlertTable()) - 120000);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(front);
        waitUntil("the alert table fetched again", () -> list.getAdapter() != null);
    }
}

/*
 * Opens stories from rows of section 10, labelled News, through ContentTestBase helpers and checks
 * what StoryViewActivity renders and does. The checks cover the story HTML in each pager page's
 * WebView, paging, text zoom, save and unsave through ContentTable, sharing, comments, and link
 * handling. tapRow supplies the intent a row tap starts, start runs it, and started or nextStarted
 * read what the story then launches. storyHtml and page reach into the pager's fragments.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoryViewActivityTest extends ContentTestBase {

    /**
     * Taps row pos of section 10 and starts the StoryViewActivity intent that the tap produced.
     */
    private StoryViewActivity openNewsStory(int pos) throws Exception {
        return start(tapRow(10, pos, StoryViewActivity.class));
    }

    /**
     * Reads the resource id that the save button's drawable was built from, through its
     * Robolectric shadow, so tests can compare it with R.drawable.saved and unsaved.
     */
    private static int savedIcon(StoryViewActivity story) {
        ImageView save = story.findViewById(R.id.save);
        return shadowOf(save.getDrawable()).getCreatedFromResId();
    }

    /** A tap on a link inside the story's WebView. */
    private static boolean tapLink(StoryViewActivity story, int page, String url) {
        // Finds the WebView of the given pager page and taps the URL there through the
        // two-argument tapLink; the boolean it returns is what the tests assert.
        return tapLink((WebView) page(story, page).getView().findViewById(R.id.webView), url);
    }

    @Test
    public void storyFromSectionListShowsTitleBylineTimeAndBody() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        String html = storyHtml(story, 0);
        assertTrue(html, html.contains("<H2 style='margin-top:5px; margin-bottom:4px;'>River Road bridge closed after inspection finds cracks</H2>"));
        assertTrue(html, html.contains(">Maria Lopez</FONT><BR/>"));
        // The publish time is matched by pattern rather than text: a month word, a day, a
        // four-digit year, then hour:minutes and AM or PM.
        assertTrue(html, html.matches("(?s).*>Published \\w+ \\d+, \\d{4} \\d+:\\d\\d [AP]M</FONT>.*"));
        assertTrue(html, html.contains("<p>County engineers closed the River Road bridge"));
        assertTrue(html, html.contains("&copy; Riverbend Gazette. All rights reserved."));
        assertEquals("News", ((TextView) story.findViewById(R.id.sectionName)).getText().toString());
        // The index is one-based over the three rows of the section: the first row reads 1 of 3.
        assertEquals("1 of 3", ((TextView) story.findViewById(R.id.storyIndex)).getText().toString());
    }

    @Test
    public void swipingShowsTheNextStory() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        ((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 of 3", ((TextView) story.findViewById(R.id.storyIndex)).getText().toString());
        assertTrue(storyHtml(story, 1).contains(">School board approves new library hours</H2>"));
    }

    @Test
    public void fontSizeSliderResizesTheStoryText() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        // Its result is discarded; only its effect on page 0 is needed before the font dialog
        // changes that page's zoom.
        storyHtml(story, 0);
        story.findViewById(R.id.fontSize).performClick();
        waitUntil("the font dialog", () -> story.getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_DIALOG_FRAGMENT") != null);
        DialogFragment dialog = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_DIALOG_FRAGMENT");
        SeekBar seekBar = dialog.getView().findViewById(R.id.seekBar);
        // Zoom is 80 + 20 × progress, taken after one right-arrow step adds one to the current
        // progress: from progress 1 the step reaches 2, and the expected zoom is 120.
        int size = 80 + 20 * (seekBar.getProgress() + 1);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        WebView web = page(story, 0).getView().findViewById(R.id.webView);
        // The new size must reach both the visible WebView and the stored preference.
        assertEquals(size, web.getSettings().getTextZoom());
        assertEquals(size, new UserPrefs(story).getFontSize());
    }

    @Test
    public void saveAndUnsaveUpdateIconAndSavedStories() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        assertEquals(R.drawable.unsaved, savedIcon(story));
        // Saving shows a toast, switches the icon, and writes the story to ContentTable's saved
        // list.
        story.findViewById(R.id.save).performClick();
        assertEquals("Saved current story", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.saved, savedIcon(story));
        ArrayList<ContentTable.ContentItem> saved = new ContentTable().getSavedContentList();
        assertEquals(1, saved.size());
        assertEquals("River Road bridge closed after inspection finds cracks", saved.get(0).getTitle());

        story.findViewById(R.id.save).performClick();
        assertEquals("Removed from saved stories", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.unsaved, savedIcon(story));
        // With nothing saved, the saved list comes back as null rather than empty.
        assertEquals(null, new ContentTable().getSavedContentList());
    }

    /** The Saved Stories section of the menu opens the saved folder (section type 4), which reads the story
     *  from saved_content; unsaving its last story closes it and tells the caller that all were removed. */
    @Test
    public void savedStoriesShowTheSavedCopyAndUnsavingTheLastClosesThem() throws Exception {
        // A story is saved first so that the Saved Stories section has something to open.
        openNewsStory(0).findViewById(R.id.save).performClick();
        // Loading the section through the menu fragment on the section front starts a
        // StoryViewActivity, which started then picks up.
        SectionSelectorFragment.loadSection(SectionHandler.getSection("Saved Stories"), sectionFront);
        StoryViewActivity saved = start(started(StoryViewActivity.class));
        assertTrue(storyHtml(saved, 0).contains(">River Road bridge closed after inspection finds cracks</H2>"));
        assertEquals(R.drawable.saved, savedIcon(saved));

        saved.findViewById(R.id.save).performClick();
        // Unsaving the only saved story finishes the activity, with RESULT_OK and AllRemoved set
        // to true in the result intent.
        assertTrue(saved.isFinishing());
        assertEquals(StoryViewActivity.RESULT_OK, shadowOf(saved).getResultCode());
        assertTrue(shadowOf(saved).getResultIntent().getBooleanExtra("AllRemoved", false));
        assertEquals(null, new ContentTable().getSavedContentList());
    }

    /** On a tablet in landscape the saved folder's story list drops the story unsaved there. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void unsavingInTheSavedFolderOnATabletUpdatesItsStoryList() throws Exception {
        // Two stories are saved so that one row is still left after the unsave.
        openNewsStory(0).findViewById(R.id.save).performClick();
        openNewsStory(1).findViewById(R.id.save).performClick();
        SectionSelectorFragment.loadSection(SectionHandler.getSection("Saved Stories"), sectionFront);
        StoryViewActivity saved = start(started(StoryViewActivity.class));
        ListView list = saved.findViewById(R.id.storylist);
        // The list fills after start, so the test waits for both rows.
        waitUntil("the story list", () -> list.getChildCount() == 2);
        // Row 0 holds the story the pager opened on, which is the one the next tap unsaves.
        String unsaved = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        saved.findViewById(R.id.save).performClick();
        // Idling the main looper lets the list update posted after the unsave run before the row
        // count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, list.getChildCount());
        assertNotEquals(unsaved, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        saved.findViewById(R.id.save).performClick(); // the saved stories outlive the test
    }

    @Test
    public void shareSendsTitleAndStoryLink() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        story.findViewById(R.id.share).performClick();
        // Shared text is the title, a blank line, and the story's URL.
        assertEquals("River Road bridge closed after inspection finds cracks\n\nhttp://localhost:8089/story/story-101", sharedText());
    }

    @Test
    public void commentsOpenInTheInAppBrowser() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        story.findViewById(R.id.comments).performClick();
        Intent web = started(WebkitActivity.class);
        // The comments URL is the story URL plus /comments, passed in the WebKitUrl extra.
        assertEquals("http://localhost:8089/story/story-101/comments", web.getStringExtra("WebKitUrl"));
        WebkitActivity page = start(web);
        assertEquals("Comments", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("http://localhost:8089/story/story-101/comments",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Without the YouTube app, a YouTube iframe becomes a thumbnail link that opens the in-app player. */
    @Test
    public void youTubeVideoInStoryOpensTheYouTubePlayer() throws Exception {
        StoryViewActivity story = openNewsStory(1);
        String html = storyHtml(story, 1);
        Matcher link = Pattern.compile("<a href='(whiz://iframe-[^']*)'><img width='99%' src='https://img.youtube.com/vi/rbgBoardMtg/0.jpg'").matcher(html);
        assertTrue(html, link.find());
        // No iframe is left in the HTML once it has been replaced by the thumbnail link.
        assertFalse(html, html.contains("<iframe"));

        assertTrue(tapLink(story, 1, link.group(1)));
        Intent player = started(YouTubePlayerActivity.class);
        // The player receives the embed URL for the video id with rel=0 appended.
        assertEquals("https://www.youtube.com/embed/rbgBoardMtg?rel=0", player.getStringExtra("youTubeUrl"));
        YouTubePlayerActivity youTube = start(player);
        assertTrue(((TextView) youTube.findViewById(R.id.youTubePlayerView)).getText().toString().startsWith("YouTube video: rbgBoardMtg"));
    }

    /** A web link opens in the in-app browser; a mailto link opens mail with its cc address. */
    @Test
    public void linkInStoryOpensInTheInAppBrowser() throws Exception {
        StoryViewActivity story = openNewsStory(0);
        // Its result is discarded; only its effect on page 0 is needed before its WebView is
        // tapped.
        storyHtml(story, 0);
        assertTrue(tapLink(story, 0, "http://localhost:8089/pages/about"));
        assertEquals("http://localhost:8089/pages/about", started(WebkitActivity.class).getStringExtra("WebKitUrl"));
        // A mailto link starts a mail intent whose cc query parameter becomes a one-entry EXTRA_CC
        // array.
        assertTrue(tapLink(story, 0, "mailto:news@example.com?cc=desk@example.com"));
        assertArrayEquals(new String[]{"desk@example.com"}, nextStarted().getStringArrayExtra(Intent.EXTRA_CC));
    }
}

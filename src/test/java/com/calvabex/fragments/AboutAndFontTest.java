/*
 * Drives two dialogs through the UI under Robolectric: the about dialog reached from the settings
 * page on a large landscape screen, and the font-size dialog opened from the story pager. The
 * first test reads the HTML that the dialog's WebView last loaded, through its shadow, and then
 * closes the dialog. The second test moves the seek bar and checks that the stored font size and
 * the open story WebView's text zoom agree.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.ContentTestBase;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The About dialog (tablets) from the settings page, and the story's font-size dialog. */
public class AboutAndFontTest extends ContentTestBase {

    /**
     * The sw720dp-land qualifier gives the screen configuration under which the about entry opens
     * as a dialog fragment that can be found by its tag.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void aboutDialogShowsTheConfiguredTextWithLinks() {
        openMenuItem(sectionFront, R.id.menuSettings);
        sectionFront.findViewById(R.id.aboutApp).performClick();
        idle();
        // idle() before the lookup lets the click's fragment transaction commit, so the dialog can
        // be found by tag.
        DialogFragment about = (DialogFragment) sectionFront.getSupportFragmentManager().findFragmentByTag("ABOUT_DIALOG_FRAGMENT");
        assertTrue(about.getDialog().isShowing());
        // ShadowWebView records the last loadDataWithBaseURL call, so the base URL and HTML are
        // checked without rendering anything.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) about.getView().findViewById(R.id.aboutText))
                .getLastLoadDataWithBaseURL();
        assertEquals("http://localhost:8089/", page.baseUrl);
        assertTrue(page.data, page.data.contains("since 1898."));
        assertTrue(page.data, page.data.contains("<a href=\"mailto:news@example.com\">news@example.com</a>"));
        about.getView().findViewById(R.id.close).performClick();
        idle();
        // Dismissing may drop the dialog object or only hide it, so either state counts as closed.
        assertTrue(about.getDialog() == null || !about.getDialog().isShowing());
    }

    @Test
    public void fontDialogSetsTheStoryTextSize() throws Exception {
        StoryViewActivity story = openStoryList(10, 0);
        storyHtml(story, 0);
        story.findViewById(R.id.fontSize).performClick();
        idle();
        DialogFragment font = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("FONT_SETTINGS_DIALOG_FRAGMENT");
        SeekBar bar = font.getView().findViewById(R.id.seekBar);
        assertEquals(1, bar.getProgress());
        // The listener is called by hand with fromUser true, as a drag would report it. Moving
        // from the starting position 1 to position 4 must store a font size of 160.
        bar.setProgress(4);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
        assertEquals(160, new UserPrefs(story).getFontSize());
        StoryDetailFragment page = page(story, 0);
        // The page already open in the pager must show the new zoom of 160 without being reopened.
        assertEquals(160, ((WebView) page.getView().findViewById(R.id.webView)).getSettings().getTextZoom());
    }
}

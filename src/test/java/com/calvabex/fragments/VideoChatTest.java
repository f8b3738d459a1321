/*
 * Loads video chat section 23 and checks the inline player, the chat WebView's URL and the
 * chat-name bottom sheet. With no chat name saved, a first tap on the message field opens the
 * sheet. Names the sheet refuses produce toasts, while an accepted name is saved and closes it. A
 * sent message is then read back from the chat room page on the local server through chatRoom. The
 * second test rewrites the section's chat settings in the database without a username charset, so
 * a name containing a space is accepted.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.ContentTestBase;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The video chat section (23) from the menu: its video plays inline, the chat page comes from the
 *  stand-in, a first message asks for a chat name and then posts to the stand-in's chat room. */
public class VideoChatTest extends ContentTestBase {

    /**
     * Fetches the chat room HTML for publication 0 and category 23 over HTTP from the local
     * server, outside the app, to see what was actually posted.
     */
    private static String chatRoom() throws Exception {
        try (InputStream in = new URL("http://localhost:8089/chat/display?pubId=0&categoryId=23").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void videoPlaysInlineAndAMessageIsPostedUnderANewChatName() throws Exception {
        // An empty saved chat name makes the first tap on the message field ask for a name.
        new UserPrefs(sectionFront).setChatUserName("");
        SectionSelectorFragment.loadSection(SectionHandler.getSection(23), sectionFront);
        idle();
        // The video chat fragment takes the section front's list container. If another fragment is
        // there, the assertion message shows which one.
        Fragment videoChat = sectionFront.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
        assertTrue(String.valueOf(videoChat), videoChat instanceof VideoChatFragment);
        ViewGroup playerLayout = videoChat.getView().findViewById(R.id.playerLayout);
        // The player view is found by type among playerLayout's direct children; the last match
        // wins.
        PlayerView player = null;
        for (int i = 0; i < playerLayout.getChildCount(); i++)
            if (playerLayout.getChildAt(i) instanceof PlayerView)
                player = (PlayerView) playerLayout.getChildAt(i);
        assertNotNull(player);
        // The section's video URI with play-when-ready set shows that playback started without a
        // tap, which is also why the play icon is hidden.
        assertEquals("http://localhost:8089/media/newsroom.mp4?sec=20",
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayer().getPlayWhenReady());
        assertEquals(View.GONE, playerLayout.findViewById(R.id.playIcon).getVisibility());

        View chat = videoChat.getView().findViewById(R.id.chatPageFragment);
        WebView page = chat.findViewById(R.id.chatPage);
        // The installation id arrives after the page was first built; the page is built again with it.
        waitUntil("the chat page with the installation id", () -> !shadowOf(page).getLastLoadedUrl().contains("id=null"));
        String shown = shadowOf(page).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("http://localhost:8089/chat/display?id="));
        assertTrue(shown, shown.endsWith("&pubId=0&categoryId=23"));

        EditText message = chat.findViewById(R.id.etMessage);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP touch is sent. With no chat name saved, it opens the name sheet.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        CreateChatUserBottomSheetDialogFragment sheet = (CreateChatUserBottomSheetDialogFragment) sectionFront
                .getSupportFragmentManager().findFragmentByTag("CreateChatUserBottomSheetDialogFragment");
        View form = sheet.getView();
        EditText name = form.findViewById(R.id.etUserName);
        // Three names test the rules in order. One character is too short; a name with a space
        // fails this section's charset with the userNameError string; a name with an underscore
        // passes, is saved and closes the sheet.
        name.setText("A");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Username must be minimum 2 characters long", ShadowToast.getTextOfLatestToast());
        name.setText("Ann Reader");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(sectionFront.getString(R.string.userNameError), ShadowToast.getTextOfLatestToast());
        name.setText("ann_reader");
        form.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("ann_reader", new UserPrefs(sectionFront).getChatUserName());
        // The sheet may still be inside its removal transaction or may already be detached.
        assertTrue(sheet.isRemoving() || !sheet.isAdded());

        message.setText("Is the bridge open yet?");
        chat.findViewById(R.id.btnSend).performClick();
        // Sending clears the field at once, but the post reaches the room asynchronously. The test
        // therefore polls chatRoom until the text appears, then checks that the name is shown in
        // bold.
        assertEquals("", message.getText().toString());
        waitUntil("the message in the chat room", () -> {
            try {
                return chatRoom().contains("Is the bridge open yet?");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(chatRoom().contains("<b>ann_reader</b>"));
    }

    /** A chat whose settings give no username charset takes any name of the minimum length. */
    @Test
    public void chatWithoutUsernameCharsetTakesAnyName() {
        new UserPrefs(sectionFront).setChatUserName("");
        ContentValues info = new ContentValues();
        // Only the display and send URIs are stored for section 23, with no username charset, and
        // this happens before the section loads so the sheet reads these settings.
        info.put(SectionTable.KEY_VIDEO_CHAT_INFO, "{\"message_display_uri\": \"http://localhost:8089/chat/display\", "
                + "\"message_send_uri\": \"http://localhost:8089/chat/send\"}");
        Database.getDB().update(SectionTable.SECTION_TABLE, info, SectionTable.KEY_SECTION_ID + "=?", new String[]{"23"});
        SectionSelectorFragment.loadSection(SectionHandler.getSection(23), sectionFront);
        idle();
        long now = SystemClock.uptimeMillis();
        // The message field is found through the activity, because this test keeps no reference to
        // the fragment.
        sectionFront.findViewById(R.id.etMessage).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        View form = sectionFront.getSupportFragmentManager().findFragmentByTag("CreateChatUserBottomSheetDialogFragment").getView();
        ((EditText) form.findViewById(R.id.etUserName)).setText("Ann Reader");
        form.findViewById(R.id.btnSubmit).performClick();
        // A name containing a space is saved, with no charset to refuse it.
        assertEquals("Ann Reader", new UserPrefs(sectionFront).getChatUserName());
    }
}

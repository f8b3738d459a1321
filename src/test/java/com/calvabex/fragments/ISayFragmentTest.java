/*
 * Exercises the iSay dialog fragment that appears when section 24 is loaded. The first test works
 * through the form: a missing comment gives a toast and no dialog, and a photo returned from a
 * GET_CONTENT result is attached. The agreement alert is then accepted, the outgoing ACTION_SEND
 * intent is checked field by field, and returning the mail result dismisses the form. The second
 * test turns on the custom form through remote config and registers a fake camera activity. It
 * then returns a capture result that also carries a "data" bitmap. FileProvider's static path
 * cache is cleared before each test.
 */
package com.calvabex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.calvabex.activity.ContentTestBase;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** The iSay section from the menu: the form is checked, a picked photo is attached and the submission
 *  goes out as an email to the configured isay_email. */
public class ISayFragmentTest extends ContentTestBase {

    /** FileProvider keeps the folders of the first test that used it, and every test has folders of its own. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // FileProvider keeps its per-authority path strategies in a private static map, so it is
        // reached by reflection and emptied.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Sets the text of the EditText with the given id inside the form view.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void formNeedsCommentsThenSendsThePickedPhotoByEmail() throws Exception {
        // Loading section 24 shows the form as a dialog fragment tagged ISAY_DIALOG_FRAGMENT.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(24), sectionFront);
        idle();
        DialogFragment isay = (DialogFragment) sectionFront.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT");
        View form = isay.getView();
        ShadowActivity front = shadowOf(sectionFront);

        // Only the name is filled in, so send must stop at the comments check: a toast appears and
        // no alert dialog is created.
        type(form, R.id.name, "Ann Reader");
        form.findViewById(R.id.sendAction).performClick();
        idle();
        assertEquals("Please enter comments", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        type(form, R.id.email, "ann@example.com");
        type(form, R.id.phone, "555-0100");
        type(form, R.id.comments, "Flooding on Oak Avenue");
        // Storage permissions are granted before the photo tap, so the tap goes straight to the
        // picker intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.photo).performClick();
        // peek leaves the intent queued, and receiveResult below needs that same intent to route
        // the result back to the fragment.
        Intent pick = front.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(sectionFront.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "flood.png");
        // A few bytes of PNG header give the picked file some content; the picker result itself
        // only carries the file's URI.
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The authority must match a provider the app declares, or getUriForFile throws.
        Uri photo = FileProvider.getUriForFile(sectionFront, "com.Calrolin.Aiken.fileprovider", picked);
        front.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        idle();

        form.findViewById(R.id.sendAction).performClick();
        idle();
        // Once comments are present, send shows the agreement alert instead of mailing straight
        // away.
        AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AGREEMENT", shadowOf(agreement).getTitle().toString());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts ACTION_SEND for a result. The body lists name, email, phone
        // and comments, each on its own line ending with a newline.
        Intent mail = front.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("isay@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Riverbend Gazette (iSay)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sender Name: Ann Reader\nEmail Id: ann@example.com\nPhone: 555-0100\nComments: Flooding on Oak Avenue\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", mail.getType());
        // The sender's email address is also saved into the user prefs.
        assertEquals("ann@example.com", new UserPrefs(sectionFront).getUserEmail());

        // Returning the mail intent's result closes the form: the fragment is removed and its
        // dialog is no longer showing.
        front.receiveResult(mail, Activity.RESULT_OK, null);
        idle();
        assertFalse(isay.isAdded());
        assertTrue(isay.getDialog() == null || !isay.getDialog().isShowing());
    }

    /** The custom form's camera link: a camera app that also returns a preview bitmap still has its photo
     *  processed, so the form does not wait for it forever. */
    @Test
    public void cameraPhotoWithAPreviewExtraIsProcessed() throws Exception {
        // The custom form variant is switched on before the section loads, and it is this variant
        // that has the camera link.
        setRemoteConfig("UseCustomISay", "true");
        SectionSelectorFragment.loadSection(SectionHandler.getSection(24), sectionFront);
        idle();
        View form = sectionFront.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT").getView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An activity with an IMAGE_CAPTURE filter in the default category makes the capture
        // intent resolve, so the app can start it.
        ComponentName camera = new ComponentName("camera.example", "camera.example.Capture");
        shadowOf(sectionFront.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(sectionFront.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Drains the queue of activities already started for a result, so the peek below returns
        // the capture intent and not an earlier one.
        while (shadowOf(sectionFront).getNextStartedActivityForResult() != null) {
            // started before
        }
        form.findViewById(R.id.tvLinkCamera).performClick();
        Intent capture = shadowOf(sectionFront).peekNextStartedActivityForResult().intent;
        // The photo is written where the capture intent's EXTRA_OUTPUT points, matched by its last
        // path segment inside the app's pictures folder, as a camera app would do.
        File photo = new File(sectionFront.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result also carries a small "data" bitmap, as some camera apps return. The full
        // photo file must still be processed.
        shadowOf(sectionFront).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        // Processing finishes asynchronously, so the test polls until the progress view is gone.
        // The visible remove-photo button then shows that a photo is attached.
        waitUntil("the photo processed", () -> form.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnRemovePhoto).getVisibility());
    }
}

/*
 * Shows the configured About text as linkified HTML in a WebView inside a dialog with no title and
 * a transparent window background. onCreateDialog strips the title and background, and
 * onCreateView inflates the layout and hands it to setupAboutPage, which builds the HTML, picks a
 * text size and loads the page. onResume and onConfigurationChanged both size the window from
 * dimension resources, and onClick either dismisses the dialog or opens the vendor site.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_DIALOG_FRAGMENT";
    private View mParentView = null;

    /**
     * Called to have the Fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParentView = inflater.inflate(R.layout.about, container, false);

        setupAboutPage();

        return mParentView;
    }

    /**
     * Override to build your own custom Dialog container.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, which is why it happens
        // here while the dialog is still being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        // Sized on each resume so the dialog takes a fixed width and height from resources instead
        // of wrapping its content; getDimensionPixelSize rounds to whole pixels.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The values are read again after a rotation or size change, so that configuration's
        // dialogWidth and dialogHeight are applied to the live window.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Setup the "About" page content
     */
    private void setupAboutPage() {
        UIUtils.setAppColor((ImageView) mParentView.findViewById(R.id.close));
        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);
        String htmlText;
        // Both branches wrap the linkified text in one HTML document for the WebView. The HTML
        // branch first parses the markup, and the plain-text branch first doubles line breaks.
        if (getResources().getBoolean(R.bool.aboutTextIsHtml)) {
            String text = AppConfig.getAboutText();
            SpannableString spannableText = new SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses
            // into URL spans, which toHtml then writes out as anchor tags.
            Linkify.addLinks(spannableText, Linkify.ALL);
            htmlText = "<HTML><BODY><P>" + HtmlCompat.toHtml(spannableText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) + "</P></BODY></HTML>";
        } else {
            String text = AppConfig.getAboutText();
            // Each line break becomes a blank line so toHtml emits separate paragraphs; for
            // example "A\nB" becomes "A\n\nB" and shows as two spaced paragraphs.
            text = text.replaceAll("\n", "\n\n");
            text = text.replaceAll("\u2028", "\n\n");
            SpannableString spannableText = new SpannableString(text);
            Linkify.addLinks(spannableText, Linkify.ALL);
            htmlText = "<HTML><BODY><P>" + HtmlCompat.toHtml(spannableText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) + "</P></BODY></HTML>";
        }

        // apply the text zoom level as last selected
        WebView wv = mParentView.findViewById(R.id.aboutText);
        int zoom = (new UserPrefs(getActivity())).getFontSize();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WebSettings settings = wv.getSettings();
        // A stored size above 1 always wins; otherwise only a 160 dpi display of exactly 600 by
        // 1024 pixels gets size 4, and every other case keeps the WebView's default text size.
        if (zoom > 1) {
            UIUtils.setWebViewTextSize(settings, zoom);

        } else if (displaymetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT &&
                displaymetrics.heightPixels == 1024 && displaymetrics.widthPixels == 600) {
            UIUtils.setWebViewTextSize(settings, 4);

        }
        String pubSiteUrl = AppConfig.getPublisherWebsite();
        // The publisher site is the base URL, so relative links in the text resolve against it;
        // when none is configured, a fixed vendor address is used instead.
        wv.loadDataWithBaseURL(TextUtils.isEmpty(pubSiteUrl) ? "https://www.vendor.example" : pubSiteUrl
                , htmlText, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            dismiss();
        } else if (id == R.id.whizLogo) {
            Utils.launchUrl(getActivity(), "https://www.vendor.example", "");
        }
    }
}

/*
 * Shows the configured paper name and About text as a full page rather than a dialog, using the
 * same text-to-HTML conversion and text-size rule as the dialog version. onCreateView inflates the
 * layout and calls setupAboutPage, which fills the name, builds the HTML, sets the text size and
 * loads the WebView. In onClick, close acts like the back button and the logo opens the vendor
 * site.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ABOUT_PAGE_FRAGMENT";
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
     * Setup the "About" page content
     */
    private void setupAboutPage() {
        UIUtils.setAppColor((TextView) mParentView.findViewById(R.id.close));
        TextView pubName = mParentView.findViewById(R.id.pubName);
        // A missing paper name is shown as an empty string.
        String paperName = AppConfig.getPaperName();
        pubName.setText(TextUtils.isEmpty(paperName) ? "" : paperName);
        mParentView.findViewById(R.id.whizLogo).setOnClickListener(this);
        mParentView.findViewById(R.id.close).setOnClickListener(this);
        String htmlText;
        // Same conversion as the dialog: the HTML branch parses the markup, and the plain-text
        // branch doubles line breaks and U+2028 so each line renders as a spaced paragraph.
        if (getResources().getBoolean(R.bool.aboutTextIsHtml)) {
            String text = AppConfig.getAboutText();
            SpannableString spannableText = new SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            Linkify.addLinks(spannableText, Linkify.ALL);
            htmlText = "<HTML><BODY><P>" + HtmlCompat.toHtml(spannableText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL) + "</P></BODY></HTML>";
        } else {
            String text = AppConfig.getAboutText();
            // For example "A\nB" becomes "A\n\nB", which toHtml emits as two separate paragraphs.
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
        // A stored size above 1 always applies; otherwise only a 160 dpi screen of exactly 600 by
        // 1024 pixels gets size 4, and all other screens keep the WebView default.
        if (zoom > 1) {
            UIUtils.setWebViewTextSize(settings, zoom);

        } else if (displaymetrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT &&
                displaymetrics.heightPixels == 1024 && displaymetrics.widthPixels == 600) {
            UIUtils.setWebViewTextSize(settings, 4);

        }
        String pubSiteUrl = AppConfig.getPublisherWebsite();
        // Relative links resolve against the publisher site, or against a fixed vendor address
        // when no site is configured.
        wv.loadDataWithBaseURL(TextUtils.isEmpty(pubSiteUrl) ? "https://www.vendor.example" : pubSiteUrl
                , htmlText, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            // Close behaves like the back button, so the activity's own back handling decides
            // whether this fragment is popped or the activity finishes.
            getActivity().onBackPressed();
        } else if (id == R.id.whizLogo) {
            Utils.launchUrl(getActivity(), "https://www.vendor.example", "");
        }
    }
}

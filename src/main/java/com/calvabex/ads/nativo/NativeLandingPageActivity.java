/*
 * Displays a Nativo sponsored-article landing page inside a header with back, share and font-size
 * controls. onCreate reads the section URL, campaign id and container hash from the intent and
 * hands them to NativoSDK.initLandingPage, which renders through NativeLandingPage into
 * adContainer. Sharing looks the same ad up again in NtvCache by those three keys. Scrolling
 * slides the header in or out, a double tap on the WebView closes the page, and text zoom comes
 * from the saved font size and later from FontSettingsFragment through onFontSizeChanged.
 */
package com.calvabex.ads.nativo;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvcore.NtvCache;

public class NativeLandingPageActivity extends MFFragmentActivity implements FontSettingsFragment.OnFontSizeChangedListener {
    /**
     * Intent extra keys; code launching this activity must use these names for the values read in
     * onCreate and shareContent.
     */
    public static final String MF_SECTION_LABEL = "MF_SECTION_LABEL";
    public static final String SP_SECTION_URL = "SECTION_URL";
    public static final String SP_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String SP_CONTAINER_HASH = "CONTAINER_HASH";

    private WebView webView;
    private String sectionUrl;
    private int campaignId;
    private Integer containerHash;
    private View headerLayout;
    private String articleToShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.native_landing_page);
        sectionUrl = getIntent().getStringExtra(SP_SECTION_URL);
        campaignId = getIntent().getIntExtra(SP_CAMPAIGN_ID, 0);
        // A missing extra reads as 0 for both ids.
        containerHash = getIntent().getIntExtra(SP_CONTAINER_HASH, 0);
        View adContainer = findViewById(R.id.adContainer);
        NativoSDK.getInstance().initLandingPage(adContainer, sectionUrl, containerHash, campaignId, NativeLandingPage.class);
        setupUI();
    }

    private void setupUI() {
        headerLayout = findViewById(R.id.headerLayout);
        TextView backButton = findViewById(R.id.back);
        UIUtils.setAppColor(backButton);
        TextViewCompat.setCompoundDrawableTintList(backButton, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        backButton.setOnClickListener(v -> finish());

        View loader = findViewById(R.id.progress);
        UIUtils.setAppColor(loader);

        ImageView shareButton = findViewById(R.id.share);
        UIUtils.setAppColor(shareButton);
        shareButton.setOnClickListener(v -> {
            // The ad is looked up at click time with the same section URL, campaign id and
            // container hash that were given to initLandingPage.
            articleToShare = NtvCache.getInstance().getSectionForUrl(sectionUrl).getAdByAdid(campaignId, containerHash)
                    .getSponsoredArticleURL();
            shareContent();
        });

        ImageView settingsButton = findViewById(R.id.fontSize);
        if (settingsButton != null) {
            UIUtils.setAppColor(settingsButton);
            settingsButton.setOnClickListener(click -> {
                FontSettingsFragment settingsFragment = new FontSettingsFragment();
                settingsFragment.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
            });
        }

        TextView tvAuthor = findViewById(R.id.tvAuthor);
        tvAuthor.setText("By " + tvAuthor.getText());
        ScrollView scrollView = findViewById(R.id.scrollLayout);
        scrollView.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            // oy - y is how far the content moved back up: oldY 500 and y 480 give 20, which shows
            // the header; moves of 10 px or less in either direction change nothing.
            if (oy - y > 10) {
                showHeader();
            } else if (y - oy > 10) {
                hideHeader();
            }
        });

        webView = findViewById(R.id.webView);
        GestureDetector gd = new GestureDetector(this, new GestureListener());
        // The detector's result is returned, so touch events it reports as handled are not passed
        // on to the WebView's own handling.
        webView.setOnTouchListener((v, event) -> gd.onTouchEvent(event));
        int userFontSize = new UserPrefs(this).getFontSize();
        // A stored size of 0 or less means none was saved, so the resource default is used;
        // setTextZoom takes a percentage of normal text size.
        if (userFontSize <= 0) userFontSize = getResources().getInteger(R.integer.defaultFont);
        webView.getSettings().setTextZoom(userFontSize);
    }

    private void shareContent() {
        String sectionLabel = getIntent().getStringExtra(MF_SECTION_LABEL);
        new SharingHelper(this)
                .setTitle(webView.getTitle())
                .setContentUrl(articleToShare)
                .setSectionName(sectionLabel)
                .setContentType("Sponsored Article")
                .share();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // onDoubleTapEvent fires for the events of the second tap, so the activity finishes as
            // soon as a double tap is detected.
            NativeLandingPageActivity.this.finish();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    private void showHeader() {
        // The visibility check keeps repeated scroll callbacks from restarting the slide animation
        // while the header is already shown; hideHeader does the same for the hidden state.
        if (headerLayout.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            headerLayout.startAnimation(animation);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader() {
        if (headerLayout.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            headerLayout.startAnimation(animation);
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        // Applies the size picked in FontSettingsFragment to the open page; nothing is saved to
        // preferences here.
        webView.getSettings().setTextZoom(fontSize);
    }
}

package com.calvabex.ads.nativo;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import net.nativo.sdk.LandingPageTemplate;

/**
 * The views of native_landing_page that the Nativo SDK fills with a sponsored article: the article web
 * view, the author label and the loading indicator, looked up inside the ad container.
 */
public class NativeLandingPage implements LandingPageTemplate {
    private WebView webView;
    private TextView tvAuthor;
    private View progress;

    @Override
    public void bindViews(View container) {
        webView = container.findViewById(R.id.webView);
        tvAuthor = container.findViewById(R.id.tvAuthor);
        progress = container.findViewById(R.id.progress);
    }

    @Override
    public WebView getContentWebView() {
        return webView;
    }

    @Override
    public TextView getAuthorNameLabel() {
        return tvAuthor;
    }

    @Override
    public View getLoadingView() {
        return progress;
    }
}

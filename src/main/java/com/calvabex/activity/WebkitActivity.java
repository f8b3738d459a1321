/*
 * Displays a web page, the bundled licences page or a sign-in flow, chosen in onCreate from the
 * intent extras. The sign-in path returns before the WebView is configured. Otherwise JavaScript
 * and DOM storage are enabled and a chrome client drives the progress bar. Back walks the
 * WebView's history before leaving, and onDestroy destroys the WebView.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import java.io.InputStream;
import java.util.Scanner;

import standin.piano.Piano;

/**
 * Shows a web page in the app (extras "WebKitUrl" and "Title"). The url "__CREDITS__" shows the
 * open-source licences. With "IsPianoLogin" the page is the Piano sign-in; the result is then
 * RESULT_CODE_SUCCESS or RESULT_CODE_FAILURE.
 */
public class WebkitActivity extends MFFragmentActivity {
    /**
     * Based on RESULT_FIRST_USER so neither code collides with the platform's RESULT_OK or
     * RESULT_CANCELED; SubscriptionActivity ends with these same codes.
     */
    public static final int RESULT_CODE_SUCCESS = RESULT_FIRST_USER;
    public static final int RESULT_CODE_FAILURE = RESULT_FIRST_USER + 1;

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webkit_activity);
        String url = getIntent().getStringExtra("WebKitUrl");
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("Title"));
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        mWebView = findViewById(R.id.webView);

        if (getIntent().getBooleanExtra("IsPianoLogin", false)) {
            // Piano refuses the sign-in, so nothing is stored.
            Piano.signIn(() -> {
                showToast("Login failed.");
                // The failure result is set before finishing so the caller sees it.
                setResult(RESULT_CODE_FAILURE);
                finish();
            });
            return;
        }

        final ProgressBar progress = findViewById(android.R.id.progress);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // link to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides once loading reaches 100 and shows again while a later page loads.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        if ("__CREDITS__".equals(url)) {
            try (InputStream is = getResources().openRawResource(R.raw.open_source_licenses)) {
                // The \A delimiter makes next() return the whole resource as one token; an empty
                // resource makes next() throw, the catch below swallows that, and the page stays
                // blank.
                String html = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(url)) {
            // Reached only for a non-empty url other than the credits marker; with no url the
            // WebView stays blank.
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            // Back first steps through pages visited inside the WebView and only leaves the
            // activity when there is no history left.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}

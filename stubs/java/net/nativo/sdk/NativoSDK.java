// Stand-in for the Nativo SDK (sponsored articles; not served). There is no ad server: a landing page shows a
// plain placeholder page ("Ad", "Sponsored content") in the app's template, filed in NtvCache under the
// section URL, campaign id and container hash, with the section URL as its article URL.
package net.nativo.sdk;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.nativo.sdk.ntvcore.NtvCache;

public final class NativoSDK {
    private static final String TAG = "NativoSDK";
    private static final String PAGE = "<html><body style=\"font-family:sans-serif;color:#333333;"
            + "background:#FFFFFF\"><h1>Ad</h1><p>Sponsored content</p></body></html>";
    private static final NativoSDK INSTANCE = new NativoSDK();
    private Context appContext;

    private NativoSDK() {
    }

    public static NativoSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
        Log.d(TAG, "init " + appContext.getPackageName());
    }

    public void initLandingPage(View container, String sectionUrl, Integer containerHash, int adId,
                                Class<? extends LandingPageTemplate> templateClass) {
        if (appContext == null) Log.w(TAG, "initLandingPage before init");
        LandingPageTemplate page;
        try {
            page = templateClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot create landing page " + templateClass, e);
            return;
        }
        page.bindViews(container);
        NtvCache.getInstance().putAd(sectionUrl, adId, containerHash, sectionUrl);
        if (page.getAuthorNameLabel() != null) page.getAuthorNameLabel().setText("Sponsor");
        WebView webView = page.getContentWebView();
        if (webView != null) {
            webView.loadDataWithBaseURL(sectionUrl, PAGE, "text/html", "UTF-8", null);
        } else if (container instanceof ViewGroup) {
            TextView ad = new TextView(container.getContext());
            ad.setText("Ad");
            ad.setGravity(Gravity.CENTER);
            ((ViewGroup) container).addView(ad);
        }
        if (page.getLoadingView() != null) page.getLoadingView().setVisibility(View.GONE);
    }
}

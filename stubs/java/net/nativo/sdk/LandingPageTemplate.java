// Stand-in for the Nativo SDK (not served): what an app's landing page class gives the SDK, the views of the
// sponsored page inside the container handed to NativoSDK.initLandingPage. Any of them may be null.
package net.nativo.sdk;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public interface LandingPageTemplate {
    void bindViews(View container);

    WebView getContentWebView();

    TextView getAuthorNameLabel();

    View getLoadingView();
}

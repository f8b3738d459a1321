package com.calvabex.alertbar;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The two bars of the section front, breaking news above live TV. A bar exists only when its feed
 * URL is configured.
 */
public class AlertBar {
    private static BreakingNewsAlertBar newsAlertBar = null;
    private static LiveTVAlertBar tvAlertBar = null;

    // Hides a bar that has nothing to show; the divider shows only between two visible bars.
    private static final BaseAlertBar.OnVisibilityChangedListener visibilityChangedListener = (alertBar, visibility) -> {
        Activity parent = alertBar.getParent();
        if (visibility != View.VISIBLE)
            parent.findViewById(alertBar.alertBarResId).setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider).setVisibility(isVisible(newsAlertBar) && isVisible(tvAlertBar) ? View.VISIBLE : View.GONE);
    };

    private static boolean isVisible(BaseAlertBar alertBar) {
        return alertBar != null && alertBar.getParent().findViewById(alertBar.alertBarResId).getVisibility() == View.VISIBLE;
    }

    /**
     * Called on every start and refresh of the section front; existing bars of the same activity
     * are kept.
     */
    public static void createAlertBars(Activity parent, int newsAlertBarResId, int tvAlertBarResId) {
        if ((newsAlertBar != null && newsAlertBar.getParent() != parent) || (tvAlertBar != null && tvAlertBar.getParent() != parent))
            destroy();
        if (newsAlertBar == null && !TextUtils.isEmpty(AppConfig.getBreakingNewsUrl())) {
            newsAlertBar = new BreakingNewsAlertBar(parent, newsAlertBarResId);
            newsAlertBar.onVisibilityChangedListener = visibilityChangedListener;
        }
        if (tvAlertBar == null) {
            tvAlertBar = LiveTVAlertBar.getInstance(parent, tvAlertBarResId);
            if (tvAlertBar != null)
                tvAlertBar.onVisibilityChangedListener = visibilityChangedListener;
        }
    }

    public static void update() {
        if (newsAlertBar != null)
            newsAlertBar.startAlertBar();
        if (tvAlertBar != null)
            tvAlertBar.startAlertBar();
    }

    public static void pause() {
        if (newsAlertBar != null)
            newsAlertBar.stopAlertBar();
        if (tvAlertBar != null)
            tvAlertBar.stopAlertBar();
    }

    public static void destroy() {
        pause();
        if (newsAlertBar != null)
            newsAlertBar.destroy();
        if (tvAlertBar != null)
            tvAlertBar.destroy();
        newsAlertBar = null;
        tvAlertBar = null;
    }

    public static void closeNewsAlertBar() {
        if (newsAlertBar != null)
            newsAlertBar.close();
    }

    public static void closeTVAlertBar() {
        if (tvAlertBar != null)
            tvAlertBar.close();
    }
}

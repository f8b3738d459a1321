package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A bar of the section front that a timer keeps up to date. The subclass supplies the update task
 * and calls show() when it has something to show.
 */
public class BaseAlertBar {

    // The timer ticks every minute; each bar decides itself whether a tick fetches its feed.
    protected static final int UPDATE_INTERVAL = 1000 * 60;

    protected final Activity parent;
    protected final int alertBarResId;
    protected OnVisibilityChangedListener onVisibilityChangedListener;
    protected boolean isUpdating = false;
    protected long lastUpdatedTimestamp = 0;
    protected boolean isClosedByUser = false;

    private TimerTask updaterTask = null;
    private Timer updateTimer = null;

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(BaseAlertBar alertBar, int visibility);
    }

    public BaseAlertBar(Activity parent, int alertBarResId) {
        this.parent = parent;
        this.alertBarResId = alertBarResId;
    }

    public Activity getParent() {
        return parent;
    }

    public void setUpdaterTask(TimerTask timerTask) {
        this.updaterTask = timerTask;
    }

    public void show() {
        if (isClosedByUser)
            return;
        parent.findViewById(alertBarResId).setVisibility(View.VISIBLE);
        if (onVisibilityChangedListener != null)
            onVisibilityChangedListener.onVisibilityChanged(this, View.VISIBLE);
    }

    /**
     * Starts the periodic update, the first run at once. Does nothing while the timer runs or after
     * the user closed the bar.
     */
    public void startAlertBar() {
        if (isClosedByUser || updateTimer != null || updaterTask == null)
            return;
        updateTimer = new Timer();
        // A cancelled TimerTask cannot be scheduled again, so each timer gets a new task that runs
        // the updater.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updaterTask.run();
            }
        }, 0, UPDATE_INTERVAL);
    }

    public void stopAlertBar() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Hides the bar for the rest of the session.
     */
    public void close() {
        isClosedByUser = true;
        stopAlertBar();
        parent.findViewById(alertBarResId).setVisibility(View.GONE);
        if (onVisibilityChangedListener != null)
            onVisibilityChangedListener.onVisibilityChanged(this, View.GONE);
    }

    public void destroy() {
        stopAlertBar();
    }
}

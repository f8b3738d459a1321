package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AlertTable represents a class which periodically fetches the alert table
 * feed and displays its items in a list.
 */
public class AlertTable {

    /**
     * Two minutes in milliseconds (1000 × 60 × 2 = 120000). The timer uses it as its period, and
     * updateAlertTable uses it as the shortest gap between two successful fetches.
     */
    protected static final int UPDATE_INTERVAL = 1000 * 60 * 2; // Check every
    // 2 minutes

    static ArrayList<AlertTableItem> alertTableList = new ArrayList<>();

    protected final Activity parent;
    protected final int alertTableResId;

    // The listener which if set, will be informed when the Alert Table has
    // nothing to show.
    protected OnVisibilityChangedListener onVisibilityChangedListener;

    // An indication if the alert table is currently visible. Note: It is not
    // synchronized with the above listener
    protected boolean isVisible = false;

    // An indication if further auto updates of alert table should be disabled
    // or not. If set to true, update() and updateUI() have no effect.
    protected boolean isClosedByUser = false;

    /**
     * The one shared instance. getInstance sets it, destroy clears it, and every static helper
     * acts on it.
     */
    private static AlertTable alertTable;
    private boolean isStopped = true;
    private static int ALERT_TABLE_MAX_ITEMS = 4; // Initialize the value to the default value of 4

    /**
     * Provided and set this listener to be informed when the alert Table has
     * no items to show.
     */
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(AlertTable alertTable, int visibility);
    }

    /**
     * 0 means no non-empty feed has been shown yet, so updateAlertTable skips the interval check
     * and fetches at once.
     */
    protected long lastUpdatedTimestamp = 0;
    protected boolean isUpdating = false;

    private TimerTask updaterTask = null;
    private Timer updateTimer = null;

    /**
     * Constructor to create a {@link AlertTable} instance, which represents a
     * class which displays the available alert table items in a list.
     *
     * @param parent The parent {@link Activity} from which alert table should be
     *            launched.
     * @param alertTableResId The id of the layout {@link View} in the above
     *            parent Activity layout which contains the alert table.
     */
    public AlertTable(Activity parent, int alertTableResId) {
        this.parent = parent;
       this.alertTableResId = alertTableResId;
    }

    /**
     * Returns an instance of {@link AlertTable} previously created using
     * {@link #getInstance(Activity, int)}. If called before
     * {@link #getInstance(Activity, int)}, this method will return null.
     *
     * @return An instance of AlertTable which was created by previous call to
     *         {@link #getInstance(Activity, int)}.
     * @see #getInstance(Activity, int)
     */
    public static AlertTable getAlertTable() {
        return alertTable;
    }

    /**
     * Does nothing when no instance exists or the user closed the table. Otherwise it starts the
     * timer, whose first run is immediate.
     */
    public static void update() {
        if (alertTable != null && !alertTable.isClosedByUser) {
            alertTable.startAlertTable();
        }
    }

    /**
     * Re-shows the last fetched list without going to the network.
     */
    public static void updateUI() {
        if (alertTable != null && !alertTable.isClosedByUser) {
            alertTable.show(alertTableList);
        }
    }

    public static void pause() {
        if(alertTable != null){
            alertTable.stopAlertTable();
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    public static void closeAlertTable() {
        if (alertTable != null) {
            alertTable.hide(true, false);
        }
    }

    public Activity getParent() {
        return this.parent;
    }

    /**
     * Hide / close the Alert Table
     *
     * @param isClosedByUser Indicates that further auto updates should be disabled only if
     *                       isClosedByUser is true
     * @param closeParent    Not used.
     */
    public void hide(boolean isClosedByUser, boolean closeParent) {
        // The timer is cancelled before the views are hidden, so no scheduled fetch shows the
        // table again. With isClosedByUser true, update() and updateUI() become no-ops.
        stopAlertTable();

        parent.findViewById(alertTableResId).setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);

        isVisible = false;
        this.isClosedByUser = isClosedByUser;
    }

    /**
     * Shows the given alert table items in a list.
     *
     * @param alertTableItems The items to show.
     */
    public void show(final ArrayList<AlertTableItem> alertTableItems) {
        // An empty list leaves the views as they are and only reports GONE. The listener gets the
        // shared static instance, not necessarily this one.
        if (alertTableItems.size() != 0) {

            View alertBarView = parent.findViewById(alertTableResId);
            alertBarView.setVisibility(View.VISIBLE);
            // The container that holds the table is also made visible and raised, so sibling views
            // do not cover it.
            final ViewGroup alertBar = (ViewGroup) alertBarView.getParent();
            alertBar.setVisibility(View.VISIBLE);
            alertBar.bringToFront();

            isVisible = true;

            ListView list = parent.findViewById(R.id.alert_table_list);
            AlertTableAdapter adapter = new AlertTableAdapter(parent, 0, alertTableItems);
            // The list height is fixed before the adapter is attached.
            limitHeightOfListView(adapter, list, alertBar, parent); // List height is limited to the configured max items
            list.setAdapter(adapter);
            // The handler captures the list passed in, so the position still indexes that list
            // after alertTableList is replaced by a later fetch.
            list.setOnItemClickListener((adapterView, v, position, id) -> getSchemeDetails(parent, alertTableItems.get(position)));

        } else if (onVisibilityChangedListener != null) {
            onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
        }
    }

    public static void getSchemeDetails(Activity parent, AlertTableItem item) {
        String action = item.getAction();
        String alertTitle = item.getAlertDescriptionText();
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AlertBarItemTapped")
                .add(FBAnalytics.Param.CONTENT_URL, action)
                .build());

        getSchemeDetails(parent, action, alertTitle);
    }

    public static void getSchemeDetails(Activity parent, String action) {
        getSchemeDetails(parent, action, null);
    }

    public static void getSchemeDetails(Activity parent, String action, String alertTitle) {
        if (!TextUtils.isEmpty(action)) {
            Uri schemeUri = Uri.parse(action);
            String host = schemeUri.getAuthority();
            if (TextUtils.isEmpty(host)) {
                return;
            }

            if (host.equalsIgnoreCase("about")) {
                ((SectionFrontActivity) parent).showAboutFragment();
            } else if (host.equalsIgnoreCase("settings")) {
                ((SectionFrontActivity) parent).showSettingsFragment(true);
            } else if (host.equalsIgnoreCase("webkit")) {
                String actionUrl = schemeUri.getQueryParameter("url");
                Utils.launchUrl(parent, actionUrl, "");
            } else if (host.equalsIgnoreCase("managenotifications")) {
                showManageNotifications(parent);
            } else {
                // An unrecognised host keeps pushType 0, which handleListClick does not act on.
                String sectionName = null;
                String sectionIdParam = null;
                String actionUrl = schemeUri.getQueryParameter("url");
                int pushType = 0;
                // -1 means no section was resolved; handleListClick then falls back to the first
                // list section.
                int sectionId = -1;
                // For content, a numeric sectionId parameter wins. Only when it is absent is
                // sectionName looked up.
                if (host.equalsIgnoreCase("content")) {
                    pushType = 2;
                    sectionIdParam = schemeUri.getQueryParameter("sectionId");
                    if (sectionIdParam == null) {
                        sectionName = schemeUri.getQueryParameter("sectionName");
                        SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                        if (section != null) {
                            sectionId = section.mSectionId;
                        }
                    }
                } else if (host.equalsIgnoreCase("section")) {
                    pushType = 4;
                    sectionIdParam = schemeUri.getQueryParameter("id");
                    if (sectionIdParam == null) {
                        sectionName = schemeUri.getQueryParameter("name");
                        SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                        if (section != null) {
                            sectionId = section.mSectionId;
                        }
                    }
                } else if (host.equalsIgnoreCase("video")) {
                    pushType = 5;
                }

                // An id from the query overrides any lookup by name. An id that is not an integer
                // keeps the -1 default.
                if (!TextUtils.isEmpty(sectionIdParam)) {
                    try {
                        sectionId = Integer.parseInt(sectionIdParam);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                handleListClick(parent, pushType, sectionId, actionUrl, alertTitle);
            }
        }
    }

    /**
     * On API 26 and above the system notification settings screen is opened instead of the in-app
     * fragment.
     */
    public static void showManageNotifications(Activity parent) {
        // Show Manage Notification in landing page
        boolean isShowManageNotification = true;

        // Open manage notification settings page
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Utils.openSystemNotificationSettings(parent);
            isShowManageNotification = false;
        } else {
            List<FCMTopicManager.Topic> subList;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                subList = FCMTopicManager.getPushTopicList();
                if (subList == null || subList.size() == 0) {
                    Utils.openSystemNotificationSettings(parent);
                    isShowManageNotification = false;
                }
            }
        }
        if (isShowManageNotification) {
            final FragmentTransaction transaction = ((SectionFrontActivity) parent).getSupportFragmentManager().beginTransaction();
            // The back-stack entry lets Back return to the section list.
            transaction.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
            transaction.replace(R.id.sfListFragmentContainer, new NotificationSettingsFragment(),
                    "NOTIFICATION_SETTINGS_FRAGMENT");
            transaction.commit();
        }
    }

    /**
     * Runs on its own thread because the story lookup can hit the database and the network; view
     * changes are posted with runOnUiThread. For pushType 2 the context must be an Activity. Any
     * exception is printed and the tap has no further effect.
     */
    private static void handleListClick(final Context context, final int pushType, final int sectionId, final String actionUrl, final String alertTitle) {
        new Thread(() -> {
            String pushPermalink = actionUrl;
            try {
                if (pushType == 4) {
                    final SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                    SectionSelectorFragment.loadSection(section, context);
                } else if (pushType == 5) {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                            .add(FBAnalytics.Param.CONTENT_URL, pushPermalink)
                            .add(FBAnalytics.Param.VIDEO_TITLE, alertTitle)
                            .add(FBAnalytics.Param.SECTION_NAME,"Alert Table")
                            .add(FBAnalytics.Param.SOURCE_ARTICLE_URL,"Alert Table")
                            .add("method","Alert")
                            .build());

                    VideoPlayerActivity.startActivity(context, 1, alertTitle, pushPermalink, "", AppConfig.getPrerollUrl());
                } else if (pushType == 2) {
                    //Show progressbar
                    ((Activity) context).runOnUiThread(() -> {
                        UIUtils.setAppColor(((Activity) context).findViewById(R.id.progressBar));
                        ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    });
                    // A shortened link is expanded first. An empty result keeps the original
                    // permalink.
                    String bitlyUrl = Utils.getExpandedBitlyURL(context, pushPermalink);
                    pushPermalink = !TextUtils.isEmpty(bitlyUrl) ? bitlyUrl : pushPermalink;
                    boolean isStoryFound = false;
                    if (!TextUtils.isEmpty(pushPermalink)) {
                        SectionHandler.initSections(MFApp.getContext(), null);

                        // get the chosen section
                        SectionHandler.NewsSection section = null;
                        // sectionId 0 or below, including the -1 default, skips the lookup.
                        if (sectionId > 0) {
                            section = SectionHandler.getSection(sectionId);
                        }

                        // otherwise get the first section that will show a page of stories
                        if (section == null) {
                            section = SectionHandler.getFirstListSection();
                        }

                        //Querying the db
                        ContentTable table = new ContentTable();
                        // Stored content is searched first; the network is queried only when the
                        // database returns null. A story matches only when its URI equals the
                        // permalink exactly.
                        ArrayList<ContentTable.ContentItem> content = table.getAllContentList(section.mSectionId, false);
                        if (content == null) {
                            content = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                            if (content != null) {
                                for (int i = 0; i < content.size(); i++) {
                                    if (content.get(i).getUri().equals(pushPermalink)) {
                                        StoryViewActivity.launchActivity(context, section, content, i);
                                        isStoryFound = true;
                                        break;
                                    }
                                }
                            }

                        } else {
                            for (int i = 0; i < content.size(); i++) {
                                if (content.get(i).getUri().equals(pushPermalink)) {
                                    StoryViewActivity.launchActivity(context, section, content, i);
                                    isStoryFound = true;
                                    break;
                                }
                            }
                        }

                        // Cancel progressbar
                        ((Activity) context).runOnUiThread(() -> ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.GONE));

                        // The progress bar is already hidden here. A permalink with no matching
                        // story is opened as a URL.
                        if (!isStoryFound) { // Show content in Webview as tabbed
                            // queried by permalink and didn't find it so load
                                Utils.launchUrl(context, pushPermalink, "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * The limit comes from the alert_table_max_items resource. The height assumes every row is as
     * tall as the first: a limit of 4 with a 60 px row gives 240 px. The more indicator shows only
     * when the item count reaches the limit.
     */
    private void limitHeightOfListView(AlertTableAdapter adapter, ListView listView, View parentView, Context context) {

            int limit = context.getResources().getInteger(R.integer.alert_table_max_items);
            if (adapter.getCount() >= limit) {

                View listItemView = adapter.getView(0, null, listView); // Fetch the first list item
                // measure(0, 0) passes UNSPECIFIED for both dimensions, so the row reports its
                // natural height.
                listItemView.measure(0, 0);

                int listItemHeight = listItemView.getMeasuredHeight();

                int listHeight = limit * listItemHeight;  // Height of the First List Item X The Limit

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, listHeight);
                // A value of 0 turns the ALIGN_PARENT_END rule off.
                lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);

                listView.setLayoutParams(lp);


                parentView.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
            }
            else {
                parentView.findViewById(R.id.moreVertical).setVisibility(View.GONE);
            }
    }

    /**
     * Returns an instance of {@link AlertTable} class. If no instance exists
     * yet, one is created, unless no alert table URL is configured, in which
     * case null is returned.
     *
     * @param parent The parent {@link Activity} from where currently the
     *            AlertTable is occurring.
     * @param alertTableResId The id of the layout {@link View} in the above
     *            parent Activity layout which contains the alert table.
     * @return An instance of AlertTable class, or null
     */
    public static AlertTable getInstance(final Activity parent, final int alertTableResId) {
        // After the first successful call, later calls return the same instance and ignore their
        // arguments. It returns null while no alert table URL is configured.
        try {
            if (alertTable == null) {
                String alertTableUrl = AppConfig.getAlertTableUrl();
                if (!TextUtils.isEmpty(alertTableUrl)) {
                    alertTable = new AlertTable(parent, alertTableResId);
                    // The task reads the static field on every run, so after destroy() a pending
                    // run does nothing.
                    TimerTask alertTableUpdaterTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (alertTable != null) {
                                alertTable.updateAlertTable();
                            }
                        }
                    };
                    // Must be set before startAlertTable; otherwise scheduleAutoUpdate throws and
                    // startAlertTable only logs it.
                    alertTable.setUpdaterTask(alertTableUpdaterTask);

                } else {
                    return null;
                }
            }

            return alertTable;

        } catch (Exception e) {
            e.printStackTrace();

            return alertTable;
        }
    }

    /**
     * Skips while a fetch is running. It also skips when the last successful fetch was under
     * UPDATE_INTERVAL ago, unless the user closed the table. Example: last fetch at t = 0, timer
     * run at t = 119000 gives 0 + 120000 > 119000, so it skips.
     */
    private void updateAlertTable() {

        if (isUpdating)
            return;

        if (lastUpdatedTimestamp > 0 && !isClosedByUser) {
            if ((lastUpdatedTimestamp + UPDATE_INTERVAL) > new Date().getTime()) {
                return;
            }
        }

        Log.d("", "Checking alert table...");
        new Thread() {
            @Override
            public void run() {


                try {
                    isUpdating = true;

                    final Activity parent = getParent();
                    // Replaces the shared list that updateUI re-shows. A null or empty result
                    // hides the divider, reports GONE and leaves the timestamp unchanged, so the
                    // next run fetches again.
                    alertTableList = NetworkHelper.getAlertsTableFeed(parent);
                    parent.runOnUiThread(() -> {
                        if (alertTableList == null || alertTableList.size() == 0) {
                            parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
                            if (onVisibilityChangedListener != null) {
                                onVisibilityChangedListener.onVisibilityChanged(alertTable,
                                        View.GONE);
                            }
                        } else {
                            show(alertTableList);
                            // Has no effect on the schedule when the timer already exists.
                            startAlertTable();
                            lastUpdatedTimestamp = new Date().getTime();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared once the fetch returns, even after an exception, which can be before
                    // the posted UI update runs.
                    isUpdating = false;
                }
            }
        }.start();
    }

    /**
     * brings the alert table view to the front of the others.
     */
    public void bringToFront() {
        parent.findViewById(alertTableResId).bringToFront();
    }

    /**
     * Starts the periodic update of the alert table.
     */
    public void startAlertTable() {
        isStopped = false;
        try {
            scheduleAutoUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the alert table if it is running.
     */
    public void stopAlertTable() {
        disableAutoUpdate();
        isStopped = true;
    }

    /**
     * Only drops the shared reference.
     */
    public static void destroy() {
        alertTable = null;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setUpdaterTask(TimerTask timerTask) {
        this.updaterTask = timerTask;
    }

    /**
     * One Timer per instance. A delay of 0 runs the task at once, then every UPDATE_INTERVAL. A
     * call while the timer exists does nothing. Each schedule wraps the updater task in a new
     * TimerTask, since a Timer refuses a task that was scheduled or cancelled before.
     */
    private void scheduleAutoUpdate() throws Exception {
        if (updateTimer == null) {
            if (updaterTask != null) {
                updateTimer = new Timer();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updaterTask.run();
                    }
                }, 0, UPDATE_INTERVAL);
            } else {
                throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");
            }
        }
    }

    /**
     * Exceptions are ignored, including the ones raised when nothing was ever scheduled, so
     * stopping an idle table is harmless.
     */
    private void disableAutoUpdate() {
        try {
            updaterTask.cancel();
            updateTimer.cancel();
            updateTimer = null;
        } catch (Exception e) {

        }
    }
}

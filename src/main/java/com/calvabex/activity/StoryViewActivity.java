/*
 * Shows a swipeable series of content items (stories, galleries, video and audio) from one
 * section, with one pager page per item and a side list of titles on tablets in landscape. The
 * item list comes from the launching intent, the cached timeline, the content database or a single
 * pushed item. onResume reads login and ad settings from AppConfig and builds the UI whenever a
 * needed piece is missing. Each page change runs updateIndexText, which logs analytics, refreshes
 * the save, share, comments and font buttons for the current item, and requests ads. Saving,
 * sharing, comments, login flows and full-screen video are driven by click handlers and by
 * callbacks that fragments and dialogs invoke on this activity.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.FBAnalytics.EventBuilder;
import com.calvabex.analytics.FBAnalytics.Param;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryViewActivity extends MFFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener, LoginDialogFragment.LoginStatusListener, PayMeterFragment.OnPaymeterDialogClosedListener,
        onAdContainerReadyListener, FontSettingsFragment.OnFontSizeChangedListener {
    /**
     * Hides Activity.RESULT_OK inside this class, so every setResult(RESULT_OK) here reports 2
     * rather than the platform's -1. Callers checking the result must compare against this
     * constant.
     */
    public static final int RESULT_OK = 2;
    /**
     * One fragment per entry of mContentList. Its current item is the index used by every
     * current-story lookup in this class.
     */
    private ViewPagerForImageZoom mPager;
    /**
     * Visible only on tablets in landscape; tapping a row moves the pager to the same index.
     */
    private ListView mStoriesList;
    /**
     * Rebuilt whenever the list size changes, because its count is fixed when it is constructed.
     */
    private StoryPagerAdapter mAdapter;
    private View mHeader;

    /**
     * Holds the brief "n of m" label, faded in on each page change and hidden again after four
     * seconds.
     */
    private TextView txtStoryIndex;
    /**
     * Filled by readPrefValues from AppConfig each time the UI is rebuilt.
     */
    public String loginUrl;
    public String subscribeHtml;
    public String loginHtml;
    public String bannerAdScript;
    public String htmlCopyrightText;
    public String timeZone;
    public boolean isYouTubeAppInstalled;
    /**
     * True between onPause and onResume, so a login that succeeds in the background defers the
     * story reload.
     */
    private boolean isPaused = false;
    /**
     * Set when an Auth0 login succeeds while paused; onResume reloads the story fragments once and
     * clears it.
     */
    private boolean isStoryReloadNeeded = false;
    private InlineVideoPlayer inlineVideoPlayer;

    /**
     * Items in pager order; pager positions, list rows and getSection all index straight into this
     * list, and saveStory may remove entries.
     */
    private ArrayList<ContentItem> mContentList = null;
    private SectionHandler.NewsSection mSFSection = null;
    /**
     * True only for launches through launchActivityForPushNotification; leaving then opens the
     * section front instead of just finishing.
     */
    private boolean mIsLaunchedFromUA = false;
    /**
     * Set once a story is unsaved, so leaving reports RESULT_OK to the caller.
     */
    private boolean mIsSavedStatusChanged = false;
    /**
     * Read from the PushNotification extra. It forces one UI rebuild in onResume even when the
     * views exist, and is then cleared.
     */
    private boolean whizPushFlag = false;

    /**
     * When true, each item's own section is looked up for analytics and ads instead of the
     * launching section.
     */
    private boolean mIsFromTimeline = false;
    /**
     * Set by OnAllFreeUsed. The next updateIndexText refreshes the pager pages, skips view logging
     * and the banner request, and then clears it.
     */
    private boolean mNotifyDataSetChanged = false;
    private boolean isSingleStoryPush = false;
    private ListArrayAdapter mStoryAdapter = null;
    private FrameLayout adHolder = null;
    /**
     * Computed once in onCreate by canShowArticleAd; it gates banner sizing and every article
     * banner request.
     */
    private boolean shouldDisplayArticleAd;
    /**
     * Assigned in setupUI. Full-screen players are added to it, and a view with id my_player
     * inside it marks a player on screen.
     */
    private RelativeLayout rootView;
    /**
     * Stays null until the FirebaseInstallations task succeeds.
     */
    private String firebaseInstanceId = null;

    /**
     * Retrieve Firebase Installation ID
     */
    public String getFirebaseInstanceId() {
        return firebaseInstanceId;
    }

    /**
     * Refreshes the YouTube flag and the HTML, time zone and login strings from AppConfig.
     */
    public void readPrefValues(Context context) {
        isYouTubeAppInstalled = isYouTubeAppInstalled(context);
        bannerAdScript = AppConfig.getBannerAdCode();
        htmlCopyrightText = AppConfig.getCopyright();
        timeZone = AppConfig.getTimeZone();

        // The assignment inside the condition stores AppConfig's login URL first. Only when it is
        // empty does the login type choose a fallback: "piano" takes the authentication URL and
        // "auth0" the authorization URL, both matched case-insensitively. Any other type leaves
        // loginUrl empty.
        if (TextUtils.isEmpty(loginUrl = AppConfig.getLoginUrl()) && !TextUtils.isEmpty(AppConfig.getLoginType())
                && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            loginUrl = AppConfig.getAuthenticationUrl();
        } else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType())
                && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            loginUrl = AppConfig.getAuthorizationUrl();
        }

        AppConfig.getAuthenticationUrl();
        loginHtml = AppConfig.getLoginStubCode();
        subscribeHtml = AppConfig.getAuthStubCode();

    }

    /**
     * Returns the field itself rather than a copy, so changes a caller makes show up in the pager
     * and the title list.
     */
    public List<ContentItem> getContentList() {
        return mContentList;
    }

    /**
     * Asks the package manager whether any activity matches a vnd.youtube view intent under
     * MATCH_DEFAULT_ONLY. Any exception counts as not installed.
     */
    private boolean isYouTubeAppInstalled(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("vnd.youtube://" + "dummyVideoId"));
            if ((context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size()) > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The fragment variant always passes the list and sets no intent flags.
     * Fragment.startActivityForResult sends the result to that fragment's own onActivityResult.
     */
    public static void launchActivityForResult(Fragment fragment, NewsSection section,
                                               ArrayList<ContentItem> contentList, int contentId, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), StoryViewActivity.class);
        intent.putExtra("SECTION", section);
        intent.putExtra("SECTION-CONTENT", contentList);
        intent.putExtra("ContentIdPosition", contentId);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * No list is passed, so onCreate loads the items from the timeline cache or the content
     * database for the section.
     */
    public static void launchActivityForResult(Context context, NewsSection section, int contentId, int requestCode) {
        launchActivity(context, section, null, contentId, requestCode, false);
    }

    /**
     * Request code 0 makes the private launcher use plain startActivity, so no result comes back.
     */
    public static void launchActivity(Context context, NewsSection section, ArrayList<ContentItem> contentList, int contentId) {
        launchActivity(context, section, contentList, contentId, 0, false);
    }

    /**
     * Marks the launch as coming from a push, which changes the intent flags and later sends back
     * navigation to the section front.
     */
    public static void launchActivityForPushNotification(Context context, NewsSection section,
                                                         ArrayList<ContentItem> contentList, int contentId) {
        launchActivity(context, section, contentList, contentId, 0, true);
    }

    /**
     * Builds the intent shared by the public launchers. A request code above zero requires the
     * context to be an Activity, because it is cast for startActivityForResult; zero or below uses
     * startActivity.
     */
    private static void launchActivity(Context context, NewsSection section, ArrayList<ContentItem> contentList,
                                       int contentId, int requestCode, boolean fromPush) {
        Intent intent = new Intent(context, StoryViewActivity.class);
        intent.putExtra("SECTION", section);
        if (contentList != null) {
            intent.putExtra("SECTION-CONTENT", contentList);
        }
        intent.putExtra("ContentIdPosition", contentId);

        // Push launches start a new task and clear the activities above an existing instance.
        // Other launches add NEW_TASK only when the caller is not a SectionFrontActivity.
        if (fromPush) {
            intent.putExtra("isLaunchedFromUA", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            if (!(context instanceof SectionFrontActivity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        if (requestCode > 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Loads the section and item list and prepares the ad slot. The pager and header views are
     * wired later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        setTheme(R.style.MFTheme2);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.story_view);
        UIUtils.setAppColor(findViewById(android.R.id.progress));

        // The ID arrives asynchronously, so getFirebaseInstanceId returns null until this listener
        // runs. The lambda parameter shadows the field, hence the explicit this.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(firebaseInstanceId -> {
            Log.d("MF", "StoryViewActivity - FirebaseInstallations.getInstance().getId() - " + firebaseInstanceId);
            this.firebaseInstanceId = firebaseInstanceId;
        });

        adHolder = findViewById(R.id.dfp_banner_ad);
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            ChromeCastUtils.setUpChromecastButton(this, true);
        } else
            findViewById(R.id.media_route_button).setVisibility(View.GONE);

        final Intent intent = getIntent();
        // Consumed in onResume to force one rebuild for a push launch.
        whizPushFlag = intent.getBooleanExtra("PushNotification", false);
        mSFSection = (NewsSection) intent.getSerializableExtra("SECTION");
        // section type 11 is the timeline
        mIsFromTimeline = mSFSection != null &&

                (mSFSection.mSectionType == 11);

        try {
            // An item list in the intent takes priority. Otherwise the timeline section reads the
            // cached timeline and any other section reads its rows from ContentTable. With no
            // section and no extra, the list stays null unless initActivity later fills it from a
            // single pushed story.
            if (intent.hasExtra("SECTION-CONTENT")) {
                mContentList = (ArrayList<ContentItem>) intent.getSerializableExtra("SECTION-CONTENT");
            } else {
                if (mSFSection != null) {
                    if (mSFSection.mSectionType == 11) {
                        mContentList = TimeLineHelper.getTimelineContentFromCache(this);
                    } else {
                        ContentTable db = new ContentTable();
                        mContentList = db.getAllContentList(mSFSection.mSectionId, false);
                    }
                }
            }
        } catch (Exception e) {
            mContentList = null;
            e.printStackTrace();
        }

        // Must come after the section is read, because canShowArticleAd inspects mSFSection's
        // banner JSON; setupBannerAd then depends on the result.
        shouldDisplayArticleAd = canShowArticleAd();

        setupBannerAd();
    }

    /**
     * Hides the status bar, lays the given player over rootView at full size and forces landscape
     * on phones; exitFullScreen reverses each step. addView throws if the player already has a
     * parent. That exception is caught and printed, but the orientation still changes.
     */
    public void enterFullScreen(final PlayerView vdoPlayer) {
        try {
            try {
                // API 30 and later use the window insets controller; older versions use the
                // FULLSCREEN window flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            vdoPlayer.setLayoutParams(layoutParams);
            rootView.addView(vdoPlayer);
            // Raises the player above the pager and header, which come earlier in rootView's
            // drawing order.
            vdoPlayer.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Restores the status bar, detaches the player from rootView and returns phones to portrait.
     */
    public void exitFullScreen(final PlayerView vdoPlayer) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        rootView.removeView(vdoPlayer);
        if (MFApp.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Android calls this only when the activity handles the change itself instead of being
     * recreated. On tablets it re-lays out the pager, index label and ad area for the new
     * orientation, clears the ad holder, and sizes and requests a fresh banner. Phones skip all of
     * it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!MFApp.isPhone()) {
            setupStoryList();
            try {

                adHolder.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                setupBannerAd();
                getArticleAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds when a push flag is pending or when any of the section, pager adapter, pager,
     * header or item list is missing, which covers the first resume after onCreate. On later
     * resumes with everything in place, the existing pager and its position are kept.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Performs a reload that an Auth0 login finishing in the background put off.
        if (isStoryReloadNeeded) {
            reloadStories();
            isStoryReloadNeeded = false;
        }
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            ChromeCastUtils.setUpChromecastButton(this, true);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }
        if (whizPushFlag) {
            // Cleared first so later resumes do not reset the pager to the launch position.
            whizPushFlag = false;
            readPrefValues(this);
            initActivity();
            // ContentIdPosition is the pager index to open; without it the first item opens.
            int position = getIntent().getIntExtra("ContentIdPosition", 0);
            setupUI(false, position);
        } else {
            if (mSFSection == null || mAdapter == null || mPager == null || mHeader == null || mContentList == null) {
                readPrefValues(this);
                initActivity();
                int position = getIntent().getIntExtra("ContentIdPosition", 0);
                setupUI(false, position);
            }
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    /**
     * Clears the story keys set in updateIndexText so crash reports raised after leaving are not
     * tagged with the last story viewed.
     */
    @Override
    protected void onDestroy() {
        FirebaseCrashlytics.getInstance().setCustomKey("STORY_URL", null);
        FirebaseCrashlytics.getInstance().setCustomKey("STORY_TITLE", null);

        super.onDestroy();
    }

    /**
     * Reads the push-origin flag. For a single pushed story, it replaces the list with just that
     * item and swaps in a section built from the story's XML URL.
     */
    private void initActivity() {
        Intent intent = getIntent();
        mIsLaunchedFromUA = intent.getBooleanExtra("isLaunchedFromUA", false);

        String singleStoryPushXmlUrl = intent.getStringExtra(KEY_PUSH_STORY_XML_URL);
        if (!TextUtils.isEmpty(singleStoryPushXmlUrl)) {
            isSingleStoryPush = true;

            ContentItem singleStory = (ContentItem) intent.getSerializableExtra(KEY_PUSH_STORY_ITEM);
            mContentList = new ArrayList<>(1);
            mContentList.add(singleStory);

            mSFSection = createSingleStoryPushSection(this, singleStoryPushXmlUrl);
        }
    }

    /**
     * Finds the header views, tints them with the app color, wires the click handlers and then
     * builds the adapters through setupViews. Any exception, such as a null section when reading
     * its label, is printed. If that leaves the adapter unset, the next onResume tries again.
     */
    private void setupUI(boolean onConfigurationChange, int position) {
        Utils.log("setupUI(" + onConfigurationChange + ")");
        try {
            rootView = findViewById(R.id.root);
            mHeader = findViewById(R.id.header);
            txtStoryIndex = findViewById(R.id.storyIndex);
            TextView titlebar = findViewById(R.id.sectionName);
            UIUtils.setAppColor(titlebar);
            titlebar.setText(mSFSection.mLabel);
            mStoriesList = findViewById(R.id.storylist);
            // The title list and the font button are null-checked; when either is absent, its
            // setup is skipped.
            if (mStoriesList != null) {
                mStoriesList.setOnItemClickListener(this);
            }
            setupStoryList();

            ImageView button = findViewById(R.id.save);
            button.setOnClickListener(this);
            UIUtils.setAppColor(button);

            button = findViewById(R.id.share);
            button.setOnClickListener(this);
            UIUtils.setAppColor(button);

            button = findViewById(R.id.fontSize);
            if (button != null) {
                button.setOnClickListener(this);
                UIUtils.setAppColor(button);
            }

            ImageView backButton = findViewById(R.id.back);
            UIUtils.setAppColor(backButton);
            ProgressBar pb = findViewById(R.id.busyIcon);
            UIUtils.setAppColor(pb);
            ImageView comments = findViewById(R.id.comments);
            UIUtils.setAppColor(comments);

            setupViews(onConfigurationChange, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates fresh adapters on every call. The pager adapter's count is the list size at this
     * moment. The boolean is stored in the pager's tag, so the first updateIndexText after a
     * rebuild can tell it came from a rebuild.
     */
    private void setupViews(final boolean onConfigurationChange, final int position) {
        Utils.log("setupViews(" + onConfigurationChange + ")");

        //Create the ArrayList Adapter and adapter to be used with pagerAdapter
        mStoryAdapter = new ListArrayAdapter(StoryViewActivity.this);
        // Needs a non-null mContentList; otherwise the exception ends setupUI and onResume retries
        // later.
        mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mContentList.size());

        mPager = findViewById(R.id.pager);
        mPager.setTag(onConfigurationChange);
        mPager.addOnPageChangeListener(this);
        // runOnUiThread runs the block at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(() -> {
            try {
                mStoriesList.setAdapter(mStoryAdapter);
                mPager.setAdapter(mAdapter);

                // A position of -1 leaves the pager on its default page without a label update.
                if (position != -1) {
                    //This is required to load image in current view you are watching
                    mPager.setCurrentItem(position);

                    //onPageSelected is not called for the first item, so update the label here
                    if (position == 0) {
                        updateIndexText(onConfigurationChange, position);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Switches between two layouts by editing RelativeLayout rules in place. On a tablet in
     * landscape, the list shows, the pager and index label sit to its start, and the ad container
     * aligns to the end at the list's width. Otherwise the list is hidden and the pager and label
     * sit above a full-width ad container. Each branch removes the rules the other adds, so
     * repeated calls on rotation do not pile up conflicting rules.
     */
    private void setupStoryList() {
        // setupUI calls this before setupViews assigns mPager, so both views are looked up on
        // demand.
        if (mPager == null)
            mPager = findViewById(R.id.pager);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
        RelativeLayout.LayoutParams indexParams = (RelativeLayout.LayoutParams) findViewById(R.id.storyIndex).getLayoutParams();
        RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) findViewById(R.id.adContainer).getLayoutParams();

        if (mStoriesList == null)
            mStoriesList = findViewById(R.id.storylist);

        if (!MFApp.isPhone() && UIUtils.isLandscape()) {
            mStoriesList.setVisibility(View.VISIBLE);
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.START_OF, R.id.storylist);

            indexParams.removeRule(RelativeLayout.ABOVE);
            indexParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            indexParams.bottomMargin = Utils.scalePixels(this, 4);
            indexParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indexParams.addRule(RelativeLayout.START_OF, R.id.storylist);

            adParams.width = getResources().getDimensionPixelSize(R.dimen.storyListWidth);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            mStoriesList.setVisibility(View.GONE);
            params.removeRule(RelativeLayout.START_OF);
            params.addRule(RelativeLayout.ABOVE, R.id.adContainer);

            indexParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indexParams.removeRule(RelativeLayout.START_OF);
            indexParams.addRule(RelativeLayout.ABOVE, R.id.adContainer);
            indexParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            indexParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sideMargin);

            adParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            adParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
    }

    public void setInlineVideoPlayer(InlineVideoPlayer inlineVideoPlayer) {
        this.inlineVideoPlayer = inlineVideoPlayer;
    }

    /**
     * Passes the new size to each StoryDetailFragment the fragment manager currently holds. With
     * the state pager that means the retained pages near the current one; other fragment types are
     * skipped.
     */
    private void notifyFragments(int newFontSize) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        int count = fragmentList.size();
        Log.d("notifyFragments", "Fragment Count: " + count);
        for (int i = 0; i < count; i++) {
            Fragment frag = fragmentList.get(i);
            if (frag instanceof StoryDetailFragment) {
                ((StoryDetailFragment) frag).updateFontSize(newFontSize);
            }
        }
    }

    /**
     * Counts and reads rows from mContentList, bypassing ArrayAdapter's own item storage. getView
     * inflates its own row layout.
     */
    private class ListArrayAdapter extends ArrayAdapter<ContentItem> {
        /**
         * Cached row views, kept in the row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            public int position;
            public View type, thumbsLayout;
            public ImageView thumb;
            public TextView title;
        }

        public ListArrayAdapter(Context context) {
            super(context, -1);
        }

        @Override
        public int getCount() {
            //If the arraylist has no elements return size 0 else return the size of arraylist
            return mContentList != null ? mContentList.size() : 0;
        }

        /**
         * Returns true only when the JSON array is non-empty and every non-null entry has type
         * video or audio, ignoring case. For example, [{"type":"video"},null,{"type":"audio"}]
         * gives true, while an empty array, an image entry or an entry without a type gives false.
         * An array holding only nulls gives true. Invalid JSON throws, and getView catches it.
         */
        private boolean hasAllVideos(String mediaList) throws JSONException {
            JSONArray array = new JSONArray(mediaList);
            int size = array.length();
            if (size == 0)
                return false;
            for (int i = 0; i < size; ++i) {
                JSONObject object;
                if (!array.isNull(i)) {
                    object = array.getJSONObject(i);
                    String type = object.optString("type");
                    if (!type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("audio"))
                        return false;
                }
            }
            return true;
        }

        /**
         * Reuses the recycled row's holder or inflates a new row, then fills in the title,
         * thumbnail and media badge. The badge shows only when the item reports video and all of
         * its media are video or audio.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            try {


                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (convertView == null) {
                    convertView = View.inflate(StoryViewActivity.this, R.layout.quick_story_list_row, null);
                    holder = new ViewHolder();
                    holder.position = position;
                    holder.title = convertView.findViewById(R.id.title);
                    holder.thumb = convertView.findViewById(R.id.thumbnail);
                    holder.type = convertView.findViewById(R.id.type);
                    holder.thumbsLayout = convertView.findViewById(R.id.thumbsLayout);

                    convertView.setTag(holder);
                }
                ContentItem item = mContentList.get(position);
                // A null item leaves the row showing whatever the recycled view last held.
                if (item != null) {
                    holder.title.setText(Utils.stripHTMLTags(item.getTitle()));
                    String iconPath = item.getIconPath();
                    // Items without an icon hide the whole thumbnail area, badge included.
                    if (!TextUtils.isEmpty(iconPath)) {
                        holder.thumbsLayout.setVisibility(View.VISIBLE);
                        Glide.with(holder.thumb).load(iconPath).into(holder.thumb);
                        if (item.hasVideo() && hasAllVideos(item.getMediaList()))
                            holder.type.setVisibility(View.VISIBLE);
                        else holder.type.setVisibility(View.GONE);
                    } else {
                        holder.thumbsLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns an empty View when inflation failed, so the list never receives null.
            if (convertView == null)
                convertView = new View(StoryViewActivity.this);
            return convertView;
        }

    }

    /**
     * Chooses the page fragment from the item's type: gallery, then video or audio, and any other
     * type, such as story, becomes a StoryDetailFragment. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
     * keeps only the visible page resumed.
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction; when the list shrinks, a new adapter has to be set, as saveStory
         * does.
         */
        private final int mSize;

        public StoryPagerAdapter(FragmentManager fm, int size) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            ContentItem item = mContentList.get(position);
            String type = item.getType();
            // These type checks are exact and case-sensitive, unlike the "story" check in
            // updateIndexText.
            if (type.equals("gallery")) {
                return GalleryDetailFragment.newInstance(position, item.getSectionID());
            } else if (type.equals("video") || type.equals("audio")) {
                try {
                    Intent intent = getIntent();
                    boolean isPush = intent.getBooleanExtra("PushNotification", false);
                    VideoDetailFragment videoFragment = VideoDetailFragment.newInstance(position);
                    // isPush is static and shared by all VideoDetailFragment instances, so it
                    // holds the flag set for the most recently built video page.
                    VideoDetailFragment.isPush = isPush;
                    return videoFragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only if reading the flag or creating the fragment throws; it builds the
                // fragment without touching isPush.
                return VideoDetailFragment.newInstance(position);
            }

            return StoryDetailFragment.newInstance(position);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and recreate all live pages. Login
         * and the paymeter rely on this to refresh the current story.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Switches on the result code only, so a success code from any request reloads the story
     * fragments. Failure and other codes do nothing here before the superclass handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (resultCode) {
            case WebkitActivity.RESULT_CODE_SUCCESS:
                reloadStories();
                break;
            case WebkitActivity.RESULT_CODE_FAILURE:
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Forwards the previous and new media positions to every StoryDetailFragment held by the
     * fragment manager.
     */
    public void reloadMediaFragments(final int prevPos, final int position) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof StoryDetailFragment) {
                ((StoryDetailFragment) fragment).reloadMediaFragments(prevPos, position);
            }
        }
    }

    /**
     * Reports RESULT_OK if a story was unsaved. It then returns to the section front for push
     * launches, or finishes otherwise.
     */
    public void finishOnBackPress() {
        if (mIsSavedStatusChanged)
            setResult(RESULT_OK);
        if (mIsLaunchedFromUA) {
            Log.d("", "StoryViewActivity::onBackPressed()");
            goBackToSectionFront();
        } else {
            finish();
        }
    }

    /**
     * Delegates to the active media fragment's onBackPressed; true means the fragment consumed the
     * press and the activity stays open.
     */
    private boolean isFullScreen() {
        if (activeVideoFragment != null)
            return activeVideoFragment.onBackPressed();
        else
            return false;
    }

    /**
     * Set by media fragments through setActiveVideoFragment; null means no fragment can consume
     * back.
     */
    private StoryMediaFragment activeVideoFragment;

    public void setActiveVideoFragment(StoryMediaFragment activeVideoFragment) {
        this.activeVideoFragment = activeVideoFragment;
    }

    /**
     * An on-screen player and the active media fragment get the back press first; only when they
     * decline does the activity leave.
     */
    @Override
    public void onBackPressed() {
        if (rootView.findViewById(R.id.my_player) != null) {
            if (isFullScreen()) {
                return;
            }
        }

        finishOnBackPress();
        super.onBackPressed();
    }

    /**
     * The button is made visible on each call because updateIndexText hides it on non-story pages.
     */
    private void updateSaveButton(boolean isSaved) {
        try {
            ImageView img = findViewById(R.id.save);
            img.setVisibility(View.VISIBLE);
            if (isSaved) {
                img.setImageResource(R.drawable.saved);
            } else {
                img.setImageResource(R.drawable.unsaved);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the current item's saved state in ContentTable and logs the matching analytics
     * event. Checking and removing use the item's own section ID, while saving records the story
     * under the section ID from getSection.
     */
    private void saveStory() {
        try {
            int currentPosition = mPager.getCurrentItem();
            String storyId = mContentList.get(currentPosition).getAssetId();
            NewsSection section = getSection(currentPosition);
            ContentTable CT = new ContentTable();
            boolean isSaved = CT.isSaved(storyId, mContentList.get(currentPosition).getSectionID());
            ContentTable table = new ContentTable();
            if (isSaved) {
                // removeSavedStory returns success, so a successful removal turns isSaved false.
                isSaved = !table.removeSavedStory(storyId, mContentList.get(currentPosition).getSectionID());
                if (!isSaved) {
                    mIsSavedStatusChanged = true;
                    showToast("Removed from saved stories");

                    ContentItem story = getStory();
                    FBAnalytics.logEvent(new EventBuilder("ArticleUnsaved")
                            .add(Param.CONTENT_URL, story.getUri())
                            .add(Param.ARTICLE_TITLE, story.getTitle())
                            .add(Param.SECTION_NAME, section.mLabel)
                            .add("search_term", section.mSearchTerm)
                            .build());

                    Analytics.logEvent("Article UnSaved", "Selection", story.getUri());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Unsave", story.getUri(), section.mLabel, null, section.mSearchTerm);
                    // section type 4 is the saved stories folder
                    if (mSFSection.mSectionType == 4) {
                        mContentList.remove(currentPosition);
                        mStoryAdapter.notifyDataSetChanged();
                        mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mContentList.size());
                        mPager.setAdapter(mAdapter);
                        if (mContentList.size() > 0) {
                            // For example, with 3 saved items, unsaving index 1 leaves 2 items;
                            // since 1 < 2 the pager stays at index 1, now the next story, sliding
                            // in from the right. Unsaving index 2 leaves 2 items, so the pager
                            // moves to index 1 from the left.
                            if (currentPosition < mContentList.size()) {
                                Animation rtm = AnimationUtils.loadAnimation(StoryViewActivity.this, R.anim.slide_right_to_middle);
                                mPager.setAnimation(rtm);
                                mPager.setCurrentItem(currentPosition, true);
                            } else {
                                Animation rtm = AnimationUtils.loadAnimation(StoryViewActivity.this, R.anim.slide_left_middle);
                                mPager.setAnimation(rtm);
                                mPager.setCurrentItem(currentPosition - 1, true);
                            }
                            // Refreshes the label, buttons, analytics and ads for whichever page
                            // is now current.
                            updateIndexText(false, mPager.getCurrentItem());
                        } else {
                            // Removing the last saved story closes the viewer and reports
                            // AllRemoved to the caller, with a fade-out.
                            Intent intent = new Intent();
                            intent.putExtra("AllRemoved", true);
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(0, R.anim.fade_out);
                        }
                    } else {
                        // Outside the saved folder, only the icon flips to unsaved.
                        updateSaveButton(isSaved);
                    }
                } else {
                    showToast("Error removing current story");
                }

            } else {
                isSaved = table.saveStory(storyId, section.mSectionId);
                if (isSaved) {
                    ContentItem story = getStory();
                    FBAnalytics.logEvent(new EventBuilder("ArticleSaved")
                            .add(Param.CONTENT_URL, story.getUri())
                            .add(Param.ARTICLE_TITLE, story.getTitle())
                            .add(Param.SECTION_NAME, section.mLabel)
                            .add("search_term", section.mSearchTerm)
                            .build());

                    Analytics.logEvent("Article Saved", "Selection", story.getUri());
                    WhizGoogleAnalytics.logEvent("Article Interaction", "Save", story.getUri(), section.mLabel, null, section.mSearchTerm);
                    showToast("Saved current story");
                } else {
                    showToast("Error saving current story");
                }
                updateSaveButton(isSaved);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 before the pager exists.
     */
    public int getCurrentStoryIndex() {
        return mPager == null ? -1 : mPager.getCurrentItem();
    }

    /**
     * Returns null when the list or pager is not ready or the index is out of range; the exception
     * is printed and swallowed. getStory behaves the same way.
     */
    public String getStoryUrl() {
        String url = null;
        try {
            url = mContentList.get(mPager.getCurrentItem()).getUri();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public ContentItem getStory() {
        ContentItem item = null;
        try {
            item = mContentList.get(mPager.getCurrentItem());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Fades the index label out and hides it; showStoryIndexToast schedules it four seconds after
     * each page change.
     */
    private Runnable hideStoryIndexToast = new Runnable() {
        @Override
        public void run() {
            Animation out = AnimationUtils.loadAnimation(StoryViewActivity.this, android.R.anim.fade_out);
            txtStoryIndex.startAnimation(out);
            txtStoryIndex.setVisibility(View.GONE);
        }
    };

    /**
     * The label is 1-based, so position 0 of 12 items reads "1 of 12". Cancelling the pending hide
     * first means quick swipes restart the four-second timer instead of hiding the label early.
     */
    private void showStoryIndexToast(int position) {
        txtStoryIndex.clearAnimation();
        txtStoryIndex.removeCallbacks(hideStoryIndexToast);
        txtStoryIndex.setText(position + 1 + " of " + mContentList.size());
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        txtStoryIndex.startAnimation(in);
        txtStoryIndex.setVisibility(View.VISIBLE);
        txtStoryIndex.postDelayed(hideStoryIndexToast, 4000);
    }

    /**
     * Routes header taps by view id. Back and the section title act like the back key but do not
     * call the superclass.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            int position = mPager.getCurrentItem();
            if (id == R.id.back || id == R.id.sectionName) {
                if (rootView.findViewById(R.id.my_player) != null) {
                    if (isFullScreen()) {
                        return;
                    }
                }
                if (mIsSavedStatusChanged)
                    setResult(RESULT_OK);
                if (mIsLaunchedFromUA) {
                    goBackToSectionFront();
                } else {
                    finish();
                }
            } else if (id == R.id.save) {
                saveStory();
            } else if (id == R.id.comments) {
                try {
                    ContentItem story = getStory();
                    String commentsUrl = story.getCommentsUrl();
                    if (commentsUrl != null && commentsUrl.length() > 0) {
                        // status 2 means the content can be accessed
                        int subscription = !PayMeterFragment.isPayMeterEnabled(this) ? 2 :
                                Subscription.getStatus(this, story);
                        if (subscription == 2) {
                            NewsSection section = getSection(position);
                            FBAnalytics.logEvent(new EventBuilder("ArticleCommentsViewed")
                                    .add(Param.CONTENT_URL, story.getUri())
                                    .add(Param.ARTICLE_TITLE, story.getTitle())
                                    .add(Param.SECTION_NAME, section.mLabel)
                                    .add(Param.ARTICLE_COMMENTS_URL, commentsUrl)
                                    .add("search_term", section.mSearchTerm)
                                    .build());

                            Analytics.logEvent("Article Comments Viewed", "Selection", story.getUri());
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Comments", story.getUri(), section.mLabel, null, section.mSearchTerm);
                            Utils.launchUrl(this, commentsUrl, "Comments");

                        } else {
                            // Locked content offers a dialog whose login button opens
                            // showLoginPage without the confirmation-dialog route.
                            Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login,
                                    android.R.string.cancel,
                                    () -> showLoginPage(false), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == R.id.share) {
                shareContent();
            } else if (id == R.id.fontSize) {
                // The new size comes back through onFontSizeChanged.
                FontSettingsFragment fragment = new FontSettingsFragment();
                fragment.show(getSupportFragmentManager(), "FONT_SETTINGS_DIALOG_FRAGMENT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the current item's title, URL and icon under the section resolved for its position.
     */
    private void shareContent() {
        ContentItem story = getStory();
        int position = getCurrentStoryIndex();
        NewsSection section = getSection(position);
        new SharingHelper(this)
                .setTitle(story.getTitle())
                .setContentUrl(story.getUri())
                .setImageUrl(story.getIconPath())
                .setSectionName(section.mLabel)
                .setContentType("Article")

                .share();
    }

    /**
     * Records this section as the last one open, brings SectionFrontActivity forward while
     * clearing the activities above it, then finishes.
     */
    private void goBackToSectionFront() {
        UserPrefs prefs = new UserPrefs(this);
        if (mSFSection != null) {
            prefs.setLastOpenSectionId(mSFSection.mSectionId);
        }
        Intent intent = new Intent(this, SectionFrontActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A timeline mixes sections, so each item's section is looked up by the item's section ID.
     * Other views return the launching section for every position.
     */
    public NewsSection getSection(int position) {
        if (mIsFromTimeline)
            return SectionHandler.getSection(mContentList.get(position).getSectionID());
        else return mSFSection;
    }

    /**
     * Stories always show the share button; video, audio and gallery items show it only when they
     * carry a share URL.
     */
    private void updateSharingButton() {
        ContentItem item = mContentList.get(mPager.getCurrentItem());
        if (item.getType().equals("video") || item.getType().equals("audio") || item.getType().equals("gallery")) {
            if (TextUtils.isEmpty(item.getShareUrl())) {
                findViewById(R.id.share).setVisibility(View.GONE);
            } else {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs for each newly shown page. Unless the call comes from a rebuild or a data refresh, it
     * logs a view and may show the full-page ad or the paymeter overlay. It then updates the index
     * label, the tablet list selection, the per-type buttons and the ads.
     */
    private void updateIndexText(boolean onConfigurationChange, int position) {
        Utils.log("updateIndexText(" + onConfigurationChange + ")");
        try {
            showHeader(View.VISIBLE);
            if (mNotifyDataSetChanged)
                mAdapter.notifyDataSetChanged();
            NewsSection section = getSection(position);
            ContentItem item = mContentList.get(position);
            // The tag set in setupViews marks the first call after a rebuild. Clearing it means
            // only that first call counts as a configuration change.
            if (mPager.getTag() != null && (boolean) mPager.getTag()) {
                mPager.setTag(null);
                onConfigurationChange = true;
            }
            // Skipping these keeps a rotation or a paymeter refresh from counting as a second view
            // of the same story.
            if (!mNotifyDataSetChanged && !onConfigurationChange) {
                String url = getStoryUrl();

                FirebaseCrashlytics.getInstance().setCustomKey("STORY_URL", url);
                FirebaseCrashlytics.getInstance().setCustomKey("STORY_TITLE", item.getTitle());

                FBAnalytics.logEvent(new EventBuilder("ArticleViewed")
                        .add(Param.CONTENT_URL, url)
                        .add(Param.ARTICLE_TITLE, item.getTitle())
                        .add(Param.SECTION_NAME, section.mLabel)
                        .add("search_term", section.mSearchTerm)
                        .build());

                WhizGoogleAnalytics.logScreenView(url, section.mSearchTerm, null, null);
                Analytics.logEvent("Article Viewed", "Selection", url);
                Parsely.trackPageView(this, url);
                AdUtils.showFullPageAdIfRequired(this, section);
                PayMeterFragment.showOverlayIfRequired(this, item);
            }
            showStoryIndexToast(position);

            // The list scrolls only when the item is at or above the first visible row, or past
            // the second-to-last one. For example, with rows 3 to 10 visible, position 9 does not
            // scroll; position 10 does, since 10 - 1 < 10, and position 3 does too.
            if (!MFApp.isPhone() && UIUtils.isLandscape()) {
                mStoriesList.setSelection(position);
                mStoriesList.setItemChecked(position, true);
                if (mStoriesList.getFirstVisiblePosition() >= position
                        || mStoriesList.getLastVisiblePosition() - 1 < position) {
                    mStoriesList.smoothScrollToPosition(position);
                }
            }
            // Matched case-insensitively; only stories get save, font and comments buttons, and
            // comments appear only with a comments URL.
            if (item.getType().equalsIgnoreCase("story")) {
                String storyId = item.getAssetId();
                ContentTable table = new ContentTable();
                updateSaveButton(table.isSaved(storyId,item.getSectionID()));
                findViewById(R.id.fontSize).setVisibility(View.VISIBLE);
                View commentsBtn = findViewById(R.id.comments);
                String commentsUrl = item.getCommentsUrl();
                if (commentsUrl != null && commentsUrl.length() > 0) {
                    commentsBtn.setVisibility(View.VISIBLE);
                } else commentsBtn.setVisibility(View.GONE);
            } else {
                findViewById(R.id.comments).setVisibility(View.GONE);
                findViewById(R.id.save).setVisibility(View.GONE);
                findViewById(R.id.fontSize).setVisibility(View.GONE);
            }
            updateSharingButton();
            // A refresh pass clears the flag and skips the banner request; the interstitial
            // waterfall still runs on every call.
            if (mNotifyDataSetChanged) {
                mNotifyDataSetChanged = false;
            } else {
                getArticleAd();
            }
            AdUtils.startInterstitialAdWaterfall(this, section);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String KEY_PUSH_STORY_XML_URL = "whizStoryXmlUrl";
    public static final String KEY_PUSH_STORY_ITEM = "StoryFromPush";

    /**
     * Builds a section for one pushed story. It has the fixed push section ID, a localized title,
     * an empty product code, the story's XML URL as its URL and the app-wide DFP banner setting.
     */
    public static SectionHandler.NewsSection createSingleStoryPushSection(Context context, String singleStoryPushXmlUrl) {
        SectionHandler.NewsSection singleStoryPushSection = new SectionHandler.NewsSection();
        // section type 9 is a single pushed story
        singleStoryPushSection.mSectionType = 9;
        singleStoryPushSection.mSectionId = SectionHandler.NewsSection.PUSH_STORY_SECTION_ID;
        singleStoryPushSection.mLabel = context.getString(R.string.push_section_title);
        singleStoryPushSection.mProductCode = "";
        singleStoryPushSection.mUrl = singleStoryPushXmlUrl;
        singleStoryPushSection.mDfpBannerAd = AppConfig.getDfpBannerAd();
        return singleStoryPushSection;
    }

    /**
     * After the header and buttons are updated for the new page, every StoryDetailFragment
     * receives onPageSelected(-1), not the selected position.
     */
    @Override
    public void onPageSelected(int position) {
        updateIndexText(false, position);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StoryDetailFragment) {
                ((StoryDetailFragment) fragment).onPageSelected(-1);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Does nothing while a player is on screen, or when the header already has the requested
     * visibility, which avoids replaying the slide on every page change. Showing pins the title
     * list below the header; hiding pins it to the top. A 0 anchor removes a rule.
     */
    public void showHeader(int visibility) {
        if (rootView.findViewById(R.id.my_player) != null) {
            return;
        }
        if (mHeader.getVisibility() == visibility) return;
        Animation anim;
        RelativeLayout.LayoutParams params = null;
        if(mStoriesList != null) {
            params = (RelativeLayout.LayoutParams) mStoriesList.getLayoutParams();
        }
        if (visibility == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            if (params != null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.BELOW, R.id.header);
            }
        } else {
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            if (params != null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.BELOW, 0);
            }
        }
        if (params != null) {
            mStoriesList.setLayoutParams(params);
        }
        mHeader.startAnimation(anim);
        mHeader.setVisibility(visibility);
    }

    /**
     * Picks the login route. In-app purchase opens the subscription screen unless the call comes
     * from the confirmation dialog. Otherwise the login type decides: piano opens the web login
     * page, auth0 proceeds only when NetworkHelper reports a connection, and anything else shows
     * the built-in login dialog. Returns true on every path.
     */
    public boolean showLoginPage(boolean fromConfirmationDialog) {
        boolean useIAP = IABConfig.useIAP(this);

        if (!fromConfirmationDialog && useIAP) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("CallerActivity", StoryViewActivity.class);

            startActivityForResult(intent, 108);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            leaveCalled = true;
            Utils.openLoginPage(this, AppConfig.getAuthenticationUrl(), 108);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(this, true)) {
                return true;
            }
            doAuth0Login();
        } else {
            LoginDialogFragment dialogFragment = new LoginDialogFragment();
            dialogFragment.setLoginStatusListener(this);
            dialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }

        return true;
    }

    /**
     * Asks each StoryDetailFragment held by the fragment manager to reload, for example after a
     * login.
     */
    public void reloadStories() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for (Fragment frag : frags) {
            if (frag instanceof StoryDetailFragment) {
                ((StoryDetailFragment) frag).reload();
            }
        }
    }

    @Override
    public void onLoginStatusChanged(boolean loginSuccess) {
        if (loginSuccess) {
            runOnUiThread(() -> mAdapter.notifyDataSetChanged());
        }
    }

    @Override
    public void OnPaymeterDialogClosed(boolean loginClicked) {
        if (loginClicked) {
            // Login opens on the UI thread 500 ms after the paymeter dialog closes.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                        runOnUiThread(() -> showLoginPage(false));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }

    @Override
    public void OnAllFreeUsed() {
        mNotifyDataSetChanged = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FBAnalytics.logEvent("ArticleListTapped");
        mPager.setCurrentItem(position);
    }

    @Override
    public void onFontSizeChanged(int newFontSize) {
        notifyFragments(newFontSize);
    }

    /**
     * Requests a banner for the current item's section, passing this activity, which implements
     * onAdContainerReadyListener.
     */
    private void getArticleAd() {
        if (shouldDisplayArticleAd) {
            NewsSection section = getSection(getCurrentStoryIndex());
            runOnUiThread(() -> AdUtils.initBannerAdWaterFall(this, section, this, true));
        }
    }

    /**
     * Sizes the ad holder in density-independent pixels. Portrait tablets get 468x60 on 7-inch
     * models and 728x90 otherwise; phones and landscape tablets get 320x50. For example, at
     * density 2.0, 320x50 dp becomes 640x100 px, with fractions truncated by the int cast.
     */
    private void setupBannerAd() {
        if (shouldDisplayArticleAd) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            ViewGroup.LayoutParams adDimensions = adHolder.getLayoutParams();
            if (!MFApp.isPhone() && !isLandscape) {
                if (MFApp.is7InchTab()) {
                    adDimensions.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 468, getResources().getDisplayMetrics());
                    adDimensions.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                } else {
                    adDimensions.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 728, getResources().getDisplayMetrics());
                    adDimensions.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                }
            } else {
                adDimensions.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                adDimensions.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            }
            adHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false outright when AppConfig turns article ads off. Otherwise the section's banner
     * JSON decides through article_banner_show_ads, and the app-wide banner JSON is read only when
     * the section has no parseable value. A value above zero enables ads: "1" gives true, "0" or
     * "-1" false, and "yes" is ignored. With neither source set, the field keeps its prior value,
     * false on first use.
     */
    private boolean canShowArticleAd() {
        if (!AppConfig.showArticleAds()) {
            return false;
        }
        try {
            boolean found = false;
            if (mSFSection != null && !TextUtils.isEmpty(mSFSection.mBannerAdJson)) {
                JSONObject adJson = new JSONObject(mSFSection.mBannerAdJson);

                String str = adJson.optString("article_banner_show_ads");

                if (!TextUtils.isEmpty(str)) {
                    try {
                        shouldDisplayArticleAd = Integer.parseInt(str) > 0;
                        found = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // fall back to the app-wide banner ad settings
            if (!found) {
                String adsJson = AppConfig.getBannerAds();
                if (!TextUtils.isEmpty(adsJson)) {
                    JSONObject adJson = new JSONObject(adsJson);
                    String str = adJson.optString("article_banner_show_ads");

                    if (!TextUtils.isEmpty(str)) {
                        try {
                            shouldDisplayArticleAd = Integer.parseInt(str) > 0;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shouldDisplayArticleAd;
    }

    /**
     * Replaces whatever ad was showing with the new container and makes the holder visible.
     */
    @Override
    public void onAdContainerReady(View adContainer) {
        try {
            adHolder.removeAllViews();
            adHolder.addView(adContainer);
            adHolder.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While disabled, the window ignores touches and the progress spinner shows. The change is run
     * through runOnUiThread, so it can be called from any thread.
     */
    private void enableActivity(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    findViewById(android.R.id.progress).setVisibility(View.GONE);
                } else {
                    findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }

    /**
     * Blocks input while Auth0 login runs. On success it reloads the stories, or defers the reload
     * to onResume when paused, and re-enables input; failure only re-enables input. The last
     * argument passes whether UserPrefs already records an Auth0 login.
     */
    public void doAuth0Login() {
        enableActivity(false);
        leaveCalled = true;
        MFApp application = (MFApp) getApplication();
        application.doAuth0Login(this, new Auth0LoginListener() {

            @Override
            public void onLoginSuccess() {
                if (!isPaused) {
                    reloadStories();
                } else {
                    isStoryReloadNeeded = true;
                }
                enableActivity(true);
            }

            @Override
            public void onLoginFailure() {
                enableActivity(true);
            }

            @Override
            public void onLogoutSuccess() {
            }

            @Override
            public void onLogoutFailure() {
            }
        }, new UserPrefs(this).isAuth0LoggedIn());
    }
}

/*
 * Shows one story inside a pager of stories, with a media pager above the story text and a WebView
 * that renders it. Each instance is created with a story index and uses the hosting
 * StoryViewActivity to look up its section and content item. The story HTML is built on a worker
 * thread started in onActivityCreated, and the UI work is then posted back to the root view: the
 * media pager and photo counter are set up and the WebView is configured and loaded. Page changes
 * and reloadMediaFragments tell child StoryMediaFragment pages whether they are the selected media
 * of the current story. Links tapped in the page are routed by prefix to login, email,
 * subscription, an embedded player or an external launch.
 */
package com.calvabex.pager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.YouTubePlayerActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;

public class StoryDetailFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Argument key holding the story index, so the index survives when the system recreates the
     * fragment from its arguments.
     */
    private static final String STORY_DATA_EXTRA = "resId";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private GestureDetector mGestureDetector;
    /**
     * Section for this story, looked up once in onCreate; its label and search term are sent with
     * link-tap analytics and media pages.
     */
    private SectionHandler.NewsSection mSection;
    private FrameLayout rootView;
    private ScrollView scrollView;
    /**
     * Lives either inside the scroll content or directly on rootView; the sticky player methods
     * compare its parent with rootView to tell which state it is in.
     */
    private View featureImageLayout = null;
    /**
     * Set only when the story has more than one media item; onPageSelected checks for null before
     * updating it.
     */
    private TextView photoCount=null;
    /**
     * Stays null when the story has no media, which makes getCurrentMediaIndex return -1.
     */
    private ViewPager mediaPager=null;
    /**
     * Child fragment manager, set in onActivityCreated; it owns the StoryMediaFragment pages that
     * the page-change code walks.
     */
    private FragmentManager fragmentManager=null;
    /**
     * Null until the worker thread or reload assigns it; media count, media list, subscription
     * flag and HTML are all read from here.
     */
    public StoryHtmlBuilder htmlBuilder;
    /**
     * Index into the activity's content list, taken from the arguments in onCreate.
     */
    private int mStoryNum;

    // builds the story html off the main thread, then fills in the views
    private  Runnable storyBuilderRunnable =new Runnable() {
        @Override
        public void run() {
            // read once: the fragment may be detached by the time this thread runs
            StoryViewActivity activity = (StoryViewActivity) getActivity();
            // A null activity means the fragment was detached before the thread ran, so nothing is
            // built.
            if (activity == null)
                return;
            List<ContentTable.ContentItem> contentList = activity.getContentList();
            // Index guard: story 3 needs at least 4 items in the list, otherwise the thread exits
            // without building.
            if (contentList == null || contentList.size() < mStoryNum + 1)
                return;
            ContentTable.ContentItem item = contentList.get(mStoryNum);

            // The builder is created on this worker thread; its fields are read only inside the
            // block posted to the UI thread below.
            htmlBuilder =new StoryHtmlBuilder(activity,mSection,item.getAssetId());
            // View changes must run on the UI thread, so the rest is queued on rootView.
            rootView.post(()->{
                if(htmlBuilder.mediaCount>0){


                    // The counter and photos marker appear only for two or more items; with 3
                    // items the counter starts at "1 of 3".
                    if(htmlBuilder.mediaCount>1){
                        photoCount=rootView.findViewById(R.id.photoCount);
                        photoCount.setVisibility(View.VISIBLE);
                        photoCount.setText("1 of "+htmlBuilder.mediaCount);
                        rootView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
                    }

                    if(htmlBuilder.hasVideo)
                        rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);

                    // The pager is wired only when there is media, so mediaPager and photoCount
                    // stay null for stories without any.
                    mediaPager=rootView.findViewById(R.id.mediaPager);
                    setupMediaPager();


                }
                try {
                    setupWebView();

                    // The feature block is hidden only when there is neither a video nor an image
                    // URL.
                    if(!htmlBuilder.hasVideo && TextUtils.isEmpty(htmlBuilder.imgUrl)){
                        featureImageLayout.setVisibility(View.GONE);
                    }else
                        featureImageLayout.setVisibility(View.VISIBLE);

                    // setupWebView runs first so the settings and clients apply to this load.
                    loadWebView(mWebView, htmlBuilder.storyHtml);

                }catch(Exception e){
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * The story index goes into the arguments rather than a field, so it is restored when the
     * fragment is recreated.
     */
    public static StoryDetailFragment newInstance(int storyNum) {
        StoryDetailFragment fragment = new StoryDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Rebuilds the HTML on the UI thread and reloads the WebView, then tells the media pages that
     * media 0 of this story is the visible one; the host must be a StoryViewActivity.
     */
    public void reload() {
        List<ContentTable.ContentItem> contentList = ((StoryViewActivity)getActivity()).getContentList();
        if (contentList != null && contentList.size() >= mStoryNum + 1) {
            ContentTable.ContentItem item = contentList.get(mStoryNum);
            htmlBuilder = new StoryHtmlBuilder(getActivity(), mSection, item.getAssetId());
            loadWebView(mWebView, htmlBuilder.storyHtml);

            reloadMediaFragments(mStoryNum,0);
        }
    }
    /**
     * Calls onFragmentVisible on the page whose media index matches when the given story is this
     * one, and onFragmentHidden on every other page; passing another story index hides them all.
     */
    public void reloadMediaFragments(int currentStoryIndex,int currentMediaIndex){
        List<Fragment>fragList= fragmentManager.getFragments();
        for(Fragment fragment:fragList){
            if(fragment instanceof StoryMediaFragment){
                if(currentStoryIndex==mStoryNum && ((StoryMediaFragment)fragment).getMediaIndex() == currentMediaIndex) {
                    ((StoryMediaFragment) fragment).onFragmentVisible(htmlBuilder.isSubscribed);
                }else
                    ((StoryMediaFragment) fragment).onFragmentHidden(htmlBuilder.isSubscribed);
            }
        }
    }

    private void loadWebView(WebView webView,String storyHtml){
        try {
            String baseUrl= AppConfig.getPublisherWebsite();
            // Fallback base URL when the publisher website is not configured; the base URL gives
            // the loaded HTML its origin for relative links and scripts.
            if (TextUtils.isEmpty(baseUrl)) baseUrl = "https://www.newsapp.example";
            // A null MIME type lets the WebView treat the data as text/html.
            webView.loadDataWithBaseURL(baseUrl, storyHtml, null, "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to story 0.
        mStoryNum = getArguments() != null ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        // The host activity must be a StoryViewActivity, or this cast throws.
        mSection = ((StoryViewActivity)getActivity()).getSection(mStoryNum);
        // Used by the WebView touch listener so that a double tap finishes the activity.
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here; the pager attaches the returned view itself.
        rootView = (FrameLayout) inflater.inflate(
                    R.layout.story_detail_fragment, container, false);
        scrollView = rootView.findViewById(R.id.scrollLayout);
        // show the header when scrolling up, hide it when scrolling down
        scrollView.setOnScrollChangeListener((view,scrollX,scrollY,oldScrollX,oldScrollY)-> {
            // Only moves larger than 10 pixels count: scrolling from 300 to 285 shows the header,
            // while 300 to 305 changes nothing.
            if(oldScrollY-scrollY>10)
                ((StoryViewActivity)getActivity()).showHeader(View.VISIBLE);
            else if(scrollY-oldScrollY>10)
                ((StoryViewActivity)getActivity()).showHeader(View.GONE);
            // When a pixel tracker script URL is configured, every scroll event runs initPixel in
            // the page with its refLink variable.
            if(!TextUtils.isEmpty(getString(R.string.pixel_tracker_cookies_js_url)))
                mWebView.loadUrl("javascript:initPixel(refLink);");
        });
        featureImageLayout=rootView.findViewById(R.id.featureImageLayout);

        mWebView = rootView.findViewById(R.id.webView);
        // The busy icon belongs to the activity layout, so every story page shows and hides the
        // same one.
        mProgressBar = getActivity().findViewById(R.id.busyIcon);


        return rootView;
    }
    private void setupMediaPager(){
        try {
            // Registers this fragment, so each page change updates the counter and the media
            // pages.
            mediaPager.addOnPageChangeListener(this);
            // Uses the child manager so the media pages belong to this story fragment and not to
            // the outer pager.
            MediaPagerAdapter adapter = new MediaPagerAdapter(fragmentManager);
            mediaPager.setAdapter(adapter);
            mediaPager.setCurrentItem(0);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void onPageSelected(int position) {
        try {
            // A negative position falls back to the pager's current item, or 0 without a pager.
            if (position < 0) {
                if (mediaPager != null)
                    position = mediaPager.getCurrentItem();
                else
                    position = 0;
            }
            // The counter is 1-based: position 2 in a story with 5 items shows "3 of 5".
            if (photoCount != null)
                photoCount.setText((position + 1) + " of " + htmlBuilder.mediaCount);
            // When this story is not the one the activity currently shows, no page matches and
            // every media page is hidden.
            int currentStoryIndex = ((StoryViewActivity) getActivity()).getCurrentStoryIndex();
            // First pass stops every page except the selected one, so a stop always comes before
            // the play below.
            List<Fragment> fragList = fragmentManager.getFragments();
            for (Fragment fragment : fragList) {
                if (fragment instanceof StoryMediaFragment) {
                    if (currentStoryIndex != mStoryNum || ((StoryMediaFragment) fragment).getMediaIndex() != position) {
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected STOP (" + position + ")");

                        ((StoryMediaFragment) fragment).onFragmentHidden(htmlBuilder.isSubscribed);
                    }
                }
            }

            // Second pass plays only the first page whose media index matches the selected
            // position.
            fragList = fragmentManager.getFragments();
            for (Fragment fragment : fragList) {
                if (fragment instanceof StoryMediaFragment) {
                    if (currentStoryIndex == mStoryNum && ((StoryMediaFragment) fragment).getMediaIndex() == position) {
                        ((StoryMediaFragment) fragment).onFragmentVisible(htmlBuilder.isSubscribed);
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected PLAY (" + position + ")");
                        break;
                    }
                }
            }
        }catch(Exception e){}
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPause() {
        // Media in the page is paused before the fragment itself pauses.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.resumeWebviewMediaPlayback(mWebView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading a blank page drops the story content and anything still playing in it.
        mWebView.loadUrl("about:blank");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager reports page visibility here: media in the page pauses when the page leaves
        // view and resumes when it returns.
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            Utils.pauseWebviewMediaPlayback(mWebView);

        } else {
            Utils.resumeWebviewMediaPlayback(mWebView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before the thread starts, because the posted block uses it through
        // setupMediaPager and the page-change code.
        fragmentManager=getChildFragmentManager();
        // Each call starts a new worker thread that builds the story and fills in the views.
        new Thread(storyBuilderRunnable).start();

    }

    /**
     * Double-tap handler for the WebView: onDoubleTap only consumes the gesture, and
     * onDoubleTapEvent finishes the host activity.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            getActivity().finish();
            return true;
        }

    }

    public void showStickyVideoPlayer() {
        // Already pinned on rootView, so repeated calls do nothing.
        if (featureImageLayout.getParent() == rootView)
            return;

        int featureImgHeight = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.headerHeight);
        int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);

        // When not pinned, the feature block's parent is expected to be the LinearLayout inside
        // the scroll view.
        LinearLayout parent = (LinearLayout) featureImageLayout.getParent();
        parent.removeView(featureImageLayout);

        // Top padding equal to the feature height keeps the scroll content from starting under the
        // pinned block.
        parent.setPadding(0, featureImgHeight, 0, footerHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, featureImgHeight);
        // The header-height top margin places the pinned block just below the header.
        params.setMargins(0, headerHeight, 0, 0);
        featureImageLayout.setLayoutParams(params);
        rootView.addView(featureImageLayout);
    }

    public void removeStickyVideoPlayer() {
        // Runs only while the block is pinned; otherwise it is already in the scroll content.
        if (featureImageLayout.getParent() != rootView)
            return;
        rootView.removeView(featureImageLayout);

        int footerHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);
        // The scroll view's first child is the content layout; resetting its padding removes the
        // top gap that showStickyVideoPlayer added.
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        linearLayout.setPadding(0, 0, 0, footerHeight);

        int featureImgHeight = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, featureImgHeight);
        params.setMargins(0, 0, 0, 0);
        featureImageLayout.setLayoutParams(params);
        // Index 0 puts the feature block back at the top of the content.
        linearLayout.addView(featureImageLayout, 0);

        scrollView.scrollTo(0, 0);
    }

    /**
     * Has no effect before the view is created, when mWebView is still null.
     */
    public void updateFontSize(int fontSize){
        if(mWebView!=null){
            WebSettings settings = mWebView.getSettings();
            UIUtils.setWebViewTextSize(settings, fontSize);
        }
    }

    public void setupWebView() {
        try {
            // The busy icon stays visible until the page reports 100% progress.
            mProgressBar.setVisibility(View.VISIBLE);

            WebSettings settings = mWebView.getSettings();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Adds " Whiz" to the default user agent, so pages can recognise requests from the
            // app.
            settings.setUserAgentString(settings.getUserAgentString() + " Whiz");
            settings.setAppCacheEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            UserPrefs prefs = new UserPrefs(getActivity());
            int fontSize = prefs.getFontSize();
            // A font size of 0 or less means none is saved, so the default integer resource is
            // used.
            if (fontSize <= 0)
                fontSize = getActivity().getResources().getInteger(R.integer.defaultFont);
            UIUtils.setWebViewTextSize(settings, fontSize);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

            });


            // Returns the detector's result, so the event is consumed when the detector reports it
            // handled and otherwise is left for the WebView to scroll.
            mWebView.setOnTouchListener((View v, MotionEvent event) -> {
                return mGestureDetector.onTouchEvent(event);
            });


            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();

                    // Prefixes are checked in this order, and the login marker may appear anywhere
                    // in the URL.
                    if (url.contains("_login_activity_")) {
                        // login button clicked in the page
                        ((StoryViewActivity)getActivity()).getStory();
                        FBAnalytics.logEvent("ArticleLoginButtonClicked");
                        WhizGoogleAnalytics.logEvent("Article Interaction","Login Button",((StoryViewActivity)getActivity()).getStoryUrl());
                        ((StoryViewActivity)getActivity()).showLoginPage(true);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        try {
                            // If building or starting the email intent throws, control reaches the
                            // default handling at the end.
                            Intent mailIntent = Utils.createEmailIntent(url);
                            startActivity(mailIntent);
                            return true;
                        } catch (Exception e) {
                        }
                    } else if (url.startsWith("whiz:restore")) {
                        // Restore runs only when in-app purchases are enabled; otherwise the URL
                        // gets default handling.
                        if (IABConfig.useIAP(getActivity())) {
                            try{
                                restoreSubscription(view);
                                return true;
                            }catch(Exception e){

                            }
                        }
                        return super.shouldOverrideUrlLoading(view, request);

                    } else if (url.startsWith("whiz:subscribe")) {
                        if (IABConfig.useIAP(getActivity())) {
                            FBAnalytics.logEvent("IAP_Subscribe");
                            Analytics.logEvent("Subscription Interaction","Subscribe","");
                            WhizGoogleAnalytics.logEvent("Subscription Interaction","Subscribe","");
                            try {
                                // The result of showLoginPage decides whether the WebView skips
                                // loading the URL.
                                return ((StoryViewActivity) getActivity()).showLoginPage(false);
                            }catch(Exception e){

                            }
                        }else
                            return super.shouldOverrideUrlLoading(view, request);

                    } else if(url.startsWith("whiz://iframe-")) {
                        try {
                            Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class);
                            intent.putExtra("youTubeUrl", url.substring(14));
                            startActivity(intent);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        try {
                            // Analytics are logged before navigating; an exception anywhere here
                            // skips navigation and falls to the default handling.
                            ContentTable.ContentItem listItem=((StoryViewActivity)getActivity()).getStory();
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleLinkTapped")
                                        .add(FBAnalytics.Param.CONTENT_URL, listItem.getUri())
                                        .add(FBAnalytics.Param.ARTICLE_TITLE, listItem.getTitle())
                                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                                        .add(FBAnalytics.Param.ARTICLE_NAV_URL,url)
                                        .add("search_term",mSection.mSearchTerm)
                                        .build());

                            Analytics.logEvent("Article Link Tapped","Selection",url);

                            String listItemUrl=((StoryViewActivity)getActivity()).getStoryUrl();
                            WhizGoogleAnalytics.logEvent("Article Interaction","Article Link Tapped",url,mSection.mLabel,listItemUrl,mSection.mSearchTerm);


                            // vnd.youtube links open in an external app through ACTION_VIEW, and 5
                            // seconds later a toast explains how to come back.
                            if (url.startsWith("vnd.youtube:")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                view.postDelayed(()->{
                                    Toast.makeText(view.getContext(), "Press back button to go back to " + getString(R.string.appName), Toast.LENGTH_LONG).show();
                                }, 5000);
                                return true;
                            }
                            // Any other link goes to Utils.launchUrl, and returning true keeps the
                            // WebView from navigating away from the story.
                            Utils.launchUrl(getActivity(), url, "");
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    // Reached only when a branch threw or did not return.
                    return super.shouldOverrideUrlLoading(view, request);
                }


            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void restoreSubscription(View v) {
        // The progress dialog stays up until the callback r dismisses it on the UI thread.
        final ProgressDialog progDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        progDialog.setMessage("Restoring your subscriptions on this device...");
        progDialog.setTitle("Restore");
        progDialog.show();

        // After a 2-second delay, a message dialog is shown with r passed to Utils.showDialog.
        v.postDelayed(()->{
            Runnable r = () -> {
                UserPrefs prefs = new UserPrefs(getActivity());
                // Saves subscription state in preferences, then logs the restore to all three
                // analytics services.
                prefs.setSubscribedToFreeContent(true);
                prefs.setRestoreSubscription(false);
                FBAnalytics.logEvent("IAP_Restore");
                Analytics.logEvent("Subscription Interaction","Restore","");
                WhizGoogleAnalytics.logEvent("Subscription Interaction","Restore","");
                // The dialog is dismissed and the stories are reloaded on the UI thread, since
                // both touch views.
                getActivity().runOnUiThread(()-> {
                    progDialog.dismiss();
                    ((StoryViewActivity)getActivity()).reloadStories();
                });
            };
            Utils.showDialog(getActivity(), Utils.getAppName(getActivity()), "Subscription Restored Successfully", null, "Ok", null, r);
        },2000);
    }
    public int getCurrentMediaIndex(){
        // Returns -1 when the story has no media pager, otherwise the selected page index.
        return mediaPager==null? -1: mediaPager.getCurrentItem();
    }
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {


        public MediaPagerAdapter(FragmentManager fm) {
            // With this behaviour only the current media page is moved to the resumed state.
            super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // The page count comes straight from the builder's media count.
            return htmlBuilder.mediaCount;
        }

        @Override
        public Fragment getItem(int position) {

            MediaViewerActivity.Media media = htmlBuilder.mediaList.get(position);

            // A photo uses its own URL as the preview; video and audio use the thumbnail.
            String previewUrl=media.type.equalsIgnoreCase("photo")?htmlBuilder.mediaList.get(position).url:htmlBuilder.mediaList.get(position).thumbnail;
            // Both video and audio count as playable, and only playable items get a media URL.
            boolean isVideo=media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio");
            String videoUrl=isVideo?media.url:null;
            return StoryMediaFragment.newInstance(mStoryNum,htmlBuilder.storyTitle,media.caption,position,previewUrl,isVideo,videoUrl,
                    mSection.mLabel, ((StoryViewActivity)(getActivity())).getStoryUrl(),htmlBuilder.isSubscribed);

        }

        @Override public int getItemPosition(Object object) {

            // POSITION_NONE makes every page be recreated whenever the adapter's data set changes.
            return POSITION_NONE;
        }
    }

}

/*
 * Shows a story's media in a swipeable full-screen pager, or sends the opened item straight to the
 * video player when it is video or audio. The media list is held in a static field that callers
 * fill through setMediaList before starting the activity, and pager positions index straight into
 * it. onCreate reads the story extras, then either starts the player and finishes, or builds the
 * views and the pager. Each page selection calls updatePhotoText to refresh the footer and log
 * view events. Taps anywhere on screen go through one shared gesture detector, which hides or
 * shows the header and footer.
 */
package com.calvabex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class MediaViewerActivity extends MFFragmentActivity
        implements GestureDetector.OnGestureListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance shares it; it must be set through setMediaList before this
     * activity starts, since pager positions read from it directly.
     */
    private static ArrayList<Media> mediaList;
    public GestureDetector mGestureScanner;
    private ImageView mPlayButton = null;
    private ImageView mHasMorePhotos = null;
    private ImageView mHasVideo = null;
    private TextView mImageDesc = null;
    private TextView mImageIndex = null;
    private View mHeader = null;
    private View footerLayout = null;
    private ViewPagerForImageZoom mPager;
    private ImagePagerAdapter mAdapter;
    private PhotosWorker mImageWorker;
    private String storyUrl;
    private String storyTitle;
    /**
     * Read from the "section" extra; its label goes into every analytics event, and the section
     * itself is passed to the ad check and the player.
     */
    private SectionHandler.NewsSection mSection;

    public static void setMediaList(ArrayList<Media> mediaList) {
        MediaViewerActivity.mediaList = mediaList;
    }

    public static ArrayList<Media> getMediaList() {
        return mediaList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyUrl = getIntent().getStringExtra("storyUrl");
        storyTitle = getIntent().getStringExtra("storyTitle");
        storyTitle = Utils.stripHTMLTags(storyTitle);
        mSection = (SectionHandler.NewsSection) getIntent().getSerializableExtra("section");
        // Defaults to 0, the first item, when the extra is absent.
        int index = getIntent().getIntExtra("mediaIndex", 0);
        // Runs before setContentView: when the chosen item is playable, no viewer layout is ever
        // built and only the player remains on screen.
        if (launchPlayerIfSingleMedia(index)) {
            finish();
            return;
        }

        setPortraitOnlyOnPhone();
        setContentView(R.layout.media_viewer);
        setupUI();
        setupPhotoViewer(index);
    }

    /**
     * Returns true only when the list is non-empty and the item at index has type video or audio,
     * compared without case. It then fills an empty caption with the story title, logs VideoPlayed
     * or AudioPlayed, and starts the player. Photo items and a null or empty list return false.
     */
    private boolean launchPlayerIfSingleMedia(int index) {
        if (mediaList != null && mediaList.size() > 0) {
            Media media = mediaList.get(index);
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                if (TextUtils.isEmpty(media.caption)) {
                    // This writes into the shared list entry, so the story title stays as that
                    // item's caption for later pages and later launches.
                    media.caption = storyTitle;
                }
                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();

                builder.setEventName(media.type.equalsIgnoreCase("video") ? "VideoPlayed" : "AudioPlayed");

                builder.add(FBAnalytics.Param.CONTENT_URL, media.url)
                        .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                        .add(FBAnalytics.Param.VIDEO_TITLE, media.caption)
                        .add("method", "Article");
                FBAnalytics.logEvent(builder.build());

                VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);
                return true;
            }
        }
        return false;
    }

    /**
     * Views are looked up once and cached in fields; updatePhotoText and toggleFullScreen read
     * these fields, so this runs before setupPhotoViewer.
     */
    private void setupUI() {
        mHeader = findViewById(R.id.header);
        mImageDesc = findViewById(R.id.imageDesc);
        mImageIndex = findViewById(R.id.imageIndex);
        mPlayButton = findViewById(R.id.play);
        mHasMorePhotos = findViewById(R.id.photos);
        mHasVideo = findViewById(R.id.video);
        footerLayout = findViewById(R.id.footer);
        mPlayButton.setOnClickListener(this);
    }

    private void setupPhotoViewer(int index) {
        // Created before setPhotoPager, because both the pager's touch listener and onTouchEvent
        // forward events to this detector.
        mGestureScanner = new GestureDetector(getApplicationContext(), this);
        mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        setPhotoPager(index);
    }

    private void setPhotoPager(int index) {
        try {
            mImageWorker = new PhotosWorker(this);
            mImageWorker.setAdapter(MediaPhotos.imageWorkerUrlsAdapter);
            // The page count comes from the photo worker's adapter, not from mediaList, so the two
            // need to hold the same items in the same order.
            mAdapter = new ImagePagerAdapter(
                    getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = findViewById(R.id.imagepager);
            // onDown, onScroll and onSingleTapUp all return false, so the detector reports events
            // as unhandled and the pager still swipes; the detector only adds tap-to-toggle.
            mPager.setOnTouchListener((v, event) -> mGestureScanner.onTouchEvent(event));
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            mPager.addOnPageChangeListener(this);
            // Called before setCurrentItem only for page 0, because selecting page 0 on a new
            // pager fires no onPageSelected. A different index fires it, which shows its text.
            if (index == 0)
                updatePhotoText();
            mPager.setCurrentItem(index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the worker built in setPhotoPager; it is null until the pager has been set up.
     */
    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    /**
     * Refreshes the footer for the current pager position: the play button for video or audio, the
     * page counter, the video badge, the caption and the story title. Photos log PhotoMediaViewed,
     * and every item logs a Multimedia_Photo event. An exception is printed and the remaining
     * steps for that page are skipped.
     */
    public void updatePhotoText() {
        try {
            // Called on every page selection, so the ad check runs on each swipe as well as on the
            // first page.
            AdUtils.showFullPageAdIfRequired(this, mSection);
            Media media = mediaList.get(mPager.getCurrentItem());
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.INVISIBLE);
                FBAnalytics.logEvent(
                        new FBAnalytics.EventBuilder("PhotoMediaViewed")
                                .add(FBAnalytics.Param.CONTENT_URL, media.url)
                                .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                                .add("method", "Article")
                                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyUrl)
                                .build());
            }

            // With one item the counter is hidden and the caption is pinned to the bottom in its
            // place. With three items, page position 1 reads "2 of 3".
            if (mediaList.size() == 1) {
                mImageIndex.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) mImageDesc.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mHasMorePhotos.setVisibility(View.GONE);
            } else {
                mHasMorePhotos.setVisibility(View.VISIBLE);
                mImageIndex.setText((mPager.getCurrentItem() + 1) + " of " + mediaList.size());
            }

            // i is declared outside the loop so the check below can tell whether the break fired:
            // i equals the size only when no entry is video or audio. The badge reflects the whole
            // list, not the current page.
            int i = 0;
            for (; i < mediaList.size(); i++) {
                Media m = mediaList.get(i);
                if (m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                    mHasVideo.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if (i == mediaList.size()) {
                mHasVideo.setVisibility(View.INVISIBLE);
            }

            String caption = mediaList.get(mPager.getCurrentItem()).caption;
            if (caption != null) {
                caption = caption.trim();
            }

            mImageDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (TextUtils.isEmpty(caption)) {
                mImageDesc.setVisibility(View.GONE);
                // The divider takes the counter's visibility, so with no caption and a single
                // item, both disappear.
                findViewById(R.id.line1).setVisibility(mImageIndex.getVisibility());
            } else {
                mImageDesc.setText(Utils.stripHTMLTags(caption));
                mImageDesc.setVisibility(View.VISIBLE);
            }

            // Only a non-empty title is written; otherwise the title view keeps whatever it
            // already shows.
            if (!TextUtils.isEmpty(storyTitle)) {
                TextView tv = findViewById(android.R.id.title);
                tv.setText(storyTitle);
            }

            String url = mediaList.get(mPager.getCurrentItem()).url;
            String photoCaption = mediaList.get(mPager.getCurrentItem()).caption;
            Analytics.logMediaEvent("Multimedia_Photo", mSection.mLabel,
                    url, photoCaption, "Photo", "View");

            Utils.log("Multimedia_Photo: " + url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays the current page's item. An empty caption is first replaced by the story title, which
     * also changes the shared list entry.
     */
    private void playVideo() {
        try {
            Media media = mediaList.get(mPager.getCurrentItem());
            if (TextUtils.isEmpty(media.caption)) {
                media.caption = storyTitle;
            }
            VideoPlayerActivity.startActivity(this, storyUrl, media, mSection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super so that the closing slide replaces the default
        // animation.
        super.onBackPressed();
        int enterAnim = R.anim.slide_left_middle;
        int exitAnim = R.anim.slide_middle_to_right;
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * The header's current visibility decides the direction. A visible header means both bars
     * slide out; a hidden header means both slide in. The footer always takes the header's new
     * state, so the two stay in step.
     */
    public void toggleFullScreen() {
        int visibility = mHeader.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        Animation headerAnimation;
        Animation footerAnimation;
        if (visibility == View.VISIBLE) {
            headerAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            footerAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            headerAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            footerAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }

        // Each animation starts before its visibility change, so the hide animation still plays as
        // the view goes.
        mHeader.startAnimation(headerAnimation);
        mHeader.setVisibility(visibility);
        footerLayout.startAnimation(footerAnimation);
        footerLayout.setVisibility(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureScanner.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A single tap anywhere toggles the bars; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleFullScreen();
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the title acts like back: the activity closes with the same slide animation that
        // onBackPressed uses.
        if (id == R.id.back || id == android.R.id.title) {
            finish();
            int enterAnim = R.anim.slide_left_middle;
            int exitAnim = R.anim.slide_middle_to_right;
            overridePendingTransition(enterAnim, exitAnim);
        } else if (id == R.id.prev) {
            // Guarded at 0, so prev on the first page does nothing.
            if (mPager.getCurrentItem() > 0) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        } else if (id == R.id.next) {
            if (mPager.getCurrentItem() < mediaList.size()) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        } else if (id == R.id.play) {
            playVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Turning to landscape toggles the bars once; turning back to portrait does not toggle
        // them again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePhotoText();
    }

    /**
     * Builds one PhotoDetailFragment per position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means
     * only the visible page reaches the resumed state.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoDetailFragment.newInstance(position);
        }

        /**
         * The page's work is cancelled first, then the base class removes the fragment, so
         * off-screen pages stop their pending work.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((PhotoDetailFragment) object).cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Plain data holder for one media item. type is matched without case against video and audio,
     * and caption may be replaced by the story title when the player starts.
     */
    public static class Media {
        public String type;
        public String share_url;
        public String url;
        public String thumbnail;
        public String caption;
    }
}

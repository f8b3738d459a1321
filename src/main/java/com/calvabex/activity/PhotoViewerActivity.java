/*
 * An Android activity that shows the photos of one story in a swipeable pager, with a scrollable
 * strip of thumbnails below it. On creation it reads a section id and an asset id from the intent,
 * loads that story and parses its JSON media list into items. Those items are held both in its own
 * list and in a static list that onResume points back at them. Paging, thumbnail taps and the next
 * and prev buttons all move one pager, and each page change runs updatePhotoText to refresh the
 * caption and share button, log analytics and move the thumbnail highlight. Single taps, routed
 * through a GestureDetector, slide the header and footer in or out.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.ui.ViewPagerForImageZoom;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple image pager showing the photo gallery of a story.
 */
public class PhotoViewerActivity extends MFFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener {

    /**
     * Shared statically so other gallery code can read the current photos. Each gallery builds its
     * own list, kept in mPhotos, and points this at it again when it resumes.
     */
    public static List<ContentTable.ContentItem> mPhotoList;
    /**
     * This gallery's own photo list, built once in initActivity; onResume restores the static list
     * from it.
     */
    private List<ContentTable.ContentItem> mPhotos;
    private String galleryTitle = null;
    private ImagePagerAdapter mAdapter;
    private PhotosWorker mImageWorker;
    private ViewPagerForImageZoom mPager;
    /**
     * Index of the currently highlighted thumbnail, which setSelectedThumbnail resets to the plain
     * background before highlighting the new one.
     */
    private int mOldPhotoId = 0;
    private SectionHandler.NewsSection mSection;

    /**
     * Created in onCreate, one per gallery. Both the pager's touch listener and this activity's
     * onTouchEvent feed it.
     */
    public GestureDetector mGestureScanner;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.photo_viewer);
        adjustHeaderHeight(getResources().getConfiguration());

        // Created before initActivity so the pager's touch listener, added there, has a detector
        // to forward to.
        mGestureScanner = new GestureDetector(getApplicationContext(), this);
        initActivity();
    }

    /**
     * Create gallery from Content list
     */
    private void initActivity() {
        // Falls back to section 0 when the extra is missing.
        long sectionId = getIntent().getLongExtra("SECTION-ID", 0);
        mSection = SectionHandler.getSection(sectionId);
        String storyId = getIntent().getStringExtra("ASSET-ID");
        // The story is looked up by its asset id within the resolved section's id.
        ContentTable.ContentItem story = new ContentTable().getStoryContent(storyId, mSection.mSectionId);
        // Both fields point at one new list, so items added through mPhotoList also fill mPhotos.
        mPhotoList = mPhotos = new ArrayList<ContentTable.ContentItem>();
        try {
            String mediaList = story.getMediaList();
            // A null or empty media list leaves the gallery empty, but the pager, thumbnails and
            // title are still set up.
            if (mediaList != null && mediaList.length() > 0) {
                JSONArray listArray = new JSONArray(mediaList);
                int count = listArray.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        // Null entries are skipped, so indexes close up; for example [a, null, b]
                        // yields two photos at indexes 0 and 1.
                        if (!listArray.isNull(i)) {
                            ContentTable.ContentItem photo = new ContentTable.ContentItem();
                            JSONObject mediaItem = listArray.getJSONObject(i);
                            // optString gives a default instead of throwing, so a media object
                            // with missing keys still becomes a photo.
                            photo.setUrl(mediaItem.optString("media"));
                            photo.setIconPath(mediaItem.optString("thumbnail"));
                            photo.setDescription(mediaItem.optString("caption"));
                            // Every photo gets the story's share URL; updatePhotoText hides the
                            // share button when it is empty.
                            photo.setShareUrl(story.getShareUrl());

                            mPhotoList.add(photo);
                        }
                    }
                }
            }

            UIUtils.setAppColor(findViewById(R.id.share));
            UIUtils.setAppColor(findViewById(R.id.progress));
            // The pager is built first, then setupThumbnails fills the strip and highlights index
            // 0.
            setPhotoPager();
            setupThumbnails();

            galleryTitle = story.getTitle();
            ((TextView) findViewById(R.id.sectionName)).setText(Utils.stripHTMLTags(galleryTitle));

            WhizGoogleAnalytics.logScreenView(story.getTitle(), story.getTitle(), null, null);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Thumbnails Viewed", story.getTitle(), story.getTitle(), null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launch Photo Gallery from given content
     * 
     * @param context
     * @param data
     */
    public static void openPhotoGallery(Context context, long sectionId, ContentTable.ContentItem data) {
        // Only the ids travel in the intent; the activity reloads the story itself from the
        // content table.
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra("SECTION-ID", sectionId);
        intent.putExtra("ASSET-ID", data.getAssetId());
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A gallery opened over this one pointed the shared list at its own photos.
        mPhotoList = mPhotos;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape while the header shows hides both header and footer.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View header = findViewById(R.id.header);
            if (header.getVisibility() == View.VISIBLE) {
                toggleFullScreen();
            }
        }
        adjustHeaderHeight(newConfig);
        // Rebuilding the strip highlights index 0, so the next line moves the highlight back to
        // the page on screen.
        setupThumbnails();
        if (mPager != null) {
            setSelectedThumbnail(mPager.getCurrentItem());
        }
    }

    /**
     * Phones only: the header is 40 scaled pixels tall in landscape and 50 in portrait.
     */
    private void adjustHeaderHeight(Configuration newConfig) {
        if (MFApp.isPhone()) {
            RelativeLayout header = findViewById(R.id.header);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) header.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param.height = Utils.scalePixels(this, 40.0f);
            } else {
                param.height = Utils.scalePixels(this, 50.0f);
            }
            header.setLayoutParams(param);
        }
    }

    /**
     * Thumbnail view at the bottom
     */
    private void setupThumbnails() {
        try {
            LinearLayout thumbs = findViewById(R.id.thumbnails);
            // Clears the old strip so a rebuild after rotation does not duplicate thumbnails.
            thumbs.removeAllViews();
            int itemCount = mPhotoList.size();
            for (int photoId = 0; photoId < itemCount; photoId++) {
                View thumbnail = View.inflate(this, R.layout.photo_thumbnail, null);
                // The Integer index doubles as the page number for onClick and as the lookup key
                // in setSelectedThumbnail.
                thumbnail.setTag(photoId);
                thumbnail.setOnClickListener(this);

                String iconPath = mPhotoList.get(photoId).getIconPath();
                final ImageView imgView = thumbnail.findViewById(R.id.thumb);
                final View busy = thumbnail.findViewById(R.id.busyIcon);
                UIUtils.setAppColor(busy);

                // The busy indicator rides on the image view's tag, so the listener can hide it
                // whether the load fails or succeeds.
                imgView.setTag(busy);
                Glide.with(imgView).load(iconPath).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        View busy = (View) imgView.getTag();
                        if (busy != null) {
                            busy.setVisibility(View.GONE);
                        }
                        // Returning false lets Glide carry on with its normal handling of the
                        // failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        View busy = (View) imgView.getTag();
                        if (busy != null) {
                            busy.setVisibility(View.GONE);
                        }
                        return false;
                    }
                }).into(imgView);
                thumbs.addView(thumbnail);

                // Margin
                View margin = new View(this);
                // A 10-pixel untagged spacer with no click listener, so it never reaches onClick
                // or the tag lookup.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT);
                margin.setLayoutParams(param);
                thumbs.addView(margin);
            }
            setSelectedThumbnail(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set thumbnail selection
     * 
     * @param photoId
     */
    private void setSelectedThumbnail(int photoId) {
        try {
            View thumbs = findViewById(R.id.thumbnails);
            // Tags are compared with equals, so the boxed Integer index matches the tag set in
            // setupThumbnails.
            View previous = thumbs.findViewWithTag(mOldPhotoId);
            previous.setBackgroundResource(R.drawable.bg_photo_thumbnail);
            previous.setPadding(3, 3, 3, 3);
            View current = thumbs.findViewWithTag(photoId);
            current.setBackgroundResource(R.drawable.bg_photo_thumbnail_selected);
            current.setPadding(3, 3, 3, 3);
            mOldPhotoId = photoId;

            HorizontalScrollView layout = findViewById(R.id.thumbsLayout);
            // Scrolls by index times one thumbnail's width; for example, index 3 with 100-pixel
            // thumbnails scrolls to x = 300.
            layout.smoothScrollTo(photoId * previous.getWidth(), 0);
        } catch (Exception e) {
            // If either thumbnail is not found, as with an empty strip, the exception lands here
            // and nothing is highlighted or scrolled.
            e.printStackTrace();
        }
    }

    /**
     * Instantiate the pager
     */
    private void setPhotoPager() {
        try {
            findViewById(R.id.back).setOnClickListener(this);
            findViewById(R.id.sectionName).setOnClickListener(this);

            mImageWorker = new PhotosWorker(this);
            // The pager's page count comes from this shared adapter's size, not from mPhotoList.
            mImageWorker.setAdapter(Photos.imageWorkerUrlsAdapter);
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = findViewById(R.id.imagepager);
            // When the detector reports the event unhandled, returning false lets the pager still
            // handle it, so swiping keeps working.
            mPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent me) {
                    return mGestureScanner.onTouchEvent(me);
                }
            });
            mPager.setAdapter(mAdapter);

            final int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
            mPager.setPageMargin(pageMargin);
            mPager.addOnPageChangeListener(this);
            // Runs once for the first page, since no page-change event fires before the user
            // pages.
            updatePhotoText();

            // Hides the status bar for the whole gallery.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mPager.setCurrentItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there could be a large number
     * of items in the ViewPager and we don't want to retain them all in memory at once but create/destroy them on the
     * fly.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            // Only the visible photo fragment is resumed; neighbouring pages stay in a lower
            // lifecycle state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives only its index and looks up its image from that.
            return PhotoDetailFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((PhotoDetailFragment) object).cancelWork();
            // The fragment's pending work is cancelled before the state adapter removes it and
            // saves its state.
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void onClick(View v) {
        // Thumbnails carry an Integer tag; the header and footer buttons have none and fall
        // through to the id checks.
        Object photoId = v.getTag();
        if (photoId != null) {
            int pageId = (Integer) photoId;
            mPager.setCurrentItem(pageId);
        } else {
            int vId = v.getId();
            if (vId == R.id.next) {
                // ViewPager clamps an index past the last page, so at the end this leaves the page
                // unchanged.
                if (mPager.getCurrentItem() < mPhotoList.size()) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            } else if (vId == R.id.prev) {
                if (mPager.getCurrentItem() > 0) {
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            } else if (vId == R.id.share) {
                ContentTable.ContentItem item = mPhotoList.get(mPager.getCurrentItem());

                String title = item.getTitle();
                // A photo with no title is shared under the gallery's title instead.
                if (title == null || title.length() == 0) {
                    title = galleryTitle;
                }
                // Shares the current photo's share URL and image URI under the section label.
                new SharingHelper(this).setTitle(title)
                        .setContentUrl(item.getShareUrl())
                        .setImageUrl(item.getUri())
                        .setSectionName(mSection.mLabel)
                        .setContentType("Photo")
                        .share();
            } else if (vId == R.id.back || vId == R.id.sectionName) {
                this.finish();
            }
        }
    }

    @Override
    public void onPageSelected(final int position) {
        updatePhotoText();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private void toggleFullScreen() {
        View header = findViewById(R.id.header);
        View footer = findViewById(R.id.footer);
        // The footer always follows the header's state, so both show or hide together.
        int newVisibility = (header.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE;
        Animation topAnim;
        Animation bottomAnim;
        if (newVisibility == View.VISIBLE) {
            topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
            bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_show);
        } else {
            topAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            bottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_hide);
        }
        // Each animation is started on its view just before its visibility changes, so it plays as
        // the view appears or leaves.
        header.startAnimation(topAnim);
        header.setVisibility(newVisibility);

        footer.startAnimation(bottomAnim);
        footer.setVisibility(newVisibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return mGestureScanner.onTouchEvent(me);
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

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returns false after toggling, so the tap is still reported as unhandled.
        toggleFullScreen();
        return false;
    }

    /**
     * Update the description caption and log the photo view
     */
    public void updatePhotoText() {
        try {
            // Checked on every page view, so paging can bring up a full-page ad.
            AdUtils.showFullPageAdIfRequired(this, mSection);

            View headerView = findViewById(R.id.header);
            // Keeps the header drawn above the pager.
            headerView.bringToFront();

            // TextUtils.isEmpty treats both null and empty URLs as missing.
            if (TextUtils.isEmpty(mPhotoList.get(mPager.getCurrentItem()).getShareUrl())) {
                findViewById(R.id.share).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.share).setVisibility(View.VISIBLE);
            }

            String description = mPhotoList.get(mPager.getCurrentItem()).getDescription();
            if (description != null) {
                description = description.trim();
            }

            TextView caption = findViewById(R.id.imageDesc);
            // Long captions can scroll inside the fixed-height text view.
            caption.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (description == null || description.length() == 0) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setVisibility(View.VISIBLE);
                caption.setText(Utils.stripHTMLTags(description));
            }

            final String uri = mPhotoList.get(mPager.getCurrentItem()).getUri();
            final String mediaName = Utils.stripHTMLTags(mPhotoList.get(mPager.getCurrentItem()).getTitle());
            Analytics.logMediaEvent("Photo", mSection.mLabel, uri, mediaName, "Photo", "View");
            Parsely.trackPageView(this, uri);

            // This view holds the gallery title set in initActivity, so that title is what is
            // logged as the section.
            String section = ((TextView) findViewById(R.id.sectionName)).getText().toString();
            WhizGoogleAnalytics.logScreenView(uri, section, null, null);

            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("PhotoMediaViewed")
                    .add(FBAnalytics.Param.CONTENT_URL, uri)
                    .add(FBAnalytics.Param.SECTION_NAME, section)
                    .add("method", "Gallery")
                    .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "DIRECT")
                    .build());
            Utils.log("Photo: " + uri);
            // Moves the highlight and scrolls the strip to the current page.
            setSelectedThumbnail(mPager.getCurrentItem());
        } catch (Exception e) {
            // Any failure, such as an empty list when indexing the current page, skips the
            // remaining updates and logging.
            e.printStackTrace();
        }
    }
}

/*
 * Turns a mixed list of alerts, sections, content items and marker values, copied from
 * MyHomeSectionModel, into the typed rows of a RecyclerView home feed. getItemViewType works out
 * each row's type from the class and fields of its entry. onCreateViewHolder and onBindViewHolder
 * then dispatch on that type to the inner view holders, whose click handlers look up the shared
 * list by adapter position and report through OnAdapterCallbackListener. The constructor inserts
 * Integer AD_CELL markers into the copied list at computed positions and asks AdUtils for one
 * banner per marker, up to a cap. Loaded banners come back through onAdContainerReady into
 * arrBannerAdViews, and BannerAdViewHolder hands them out in turn using the shared nextAdIndex
 * cursor.
 */
package com.calvabex.adapter;

import static com.calvabex.adapter.MyHomeSectionAdapter.RowType.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Weather;
import com.calvabex.weather.HourlyForecastViewAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself as the ad container listener, so each banner requested in the constructor is
 * delivered back to this adapter instance.
 */
public class MyHomeSectionAdapter extends RecyclerView.Adapter implements onAdContainerReadyListener, View.OnClickListener {

    /**
     * These values are the RecyclerView view types. An Integer stored directly in the list is
     * returned unchanged by getItemViewType, which is how inserted AD_CELL markers are recognised.
     * SOURCE retention means the annotation only drives lint checks.
     */
    @IntDef({UNKNOWN, ALERT_ITEM, LIST_HEADER, SECTION_HEADER, FEATURE_STORY, SMALL_STORY, WEATHER,
            MEDIA_ITEM, AUDIO_ITEM, AD_CELL, OTHER_SECTION, ADD_SECTIONS, EMPTY_CELL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RowType {
        // Returned for positions outside the list and for content items whose type string is null.
        // onCreateViewHolder gives it a list header cell, and onBindViewHolder binds nothing.
        int UNKNOWN = 0;
        int ALERT_ITEM = 1;
        int LIST_HEADER = 2;
        int SECTION_HEADER = 3;
        int FEATURE_STORY = 4;
        int SMALL_STORY = 5;
        int WEATHER = 6;
        int MEDIA_ITEM = 7;
        int AUDIO_ITEM = 8;
        // Besides inserted markers, this is also the fallback for any list entry of an
        // unrecognised class, and for content items whose type string is not one of the handled
        // story or media values.
        int AD_CELL = 9;
        int OTHER_SECTION = 10;
        int ADD_SECTIONS = 11;
        int EMPTY_CELL = 12;
    }

    /**
     * Has one slot per requested banner, and onAdContainerReady fills the slots in arrival order.
     * It stays null when no ads were requested or when the ad setup threw.
     */
    private final View[] arrBannerAdViews;
    private final Context mContext;
    private final OnAdapterCallbackListener adapterCallbackListener;
    /**
     * The adapter's own list, so the AD_CELL markers inserted below change this list and not the
     * model's. Every position-based lookup in the view holders reads from it.
     */
    private final ArrayList<Object> myHomeSectionContentList;
    /**
     * A round-robin cursor into arrBannerAdViews that all BannerAdViewHolders share. Each
     * successful attach moves it forward, and it wraps to 0.
     */
    private int nextAdIndex = 0;

    /**
     * Builds the row list and decides where ads go. The first ad goes after the opening block of
     * alerts and headlines, and after that one ad is placed before a section after every
     * normalItemCount sections. The frequency and start row come first from the section of type
     * 17, then from the app-wide banner config, then from integer resources.
     */
    public MyHomeSectionAdapter(Context context, OnAdapterCallbackListener listener) {
        mContext = context;
        adapterCallbackListener = listener;
        myHomeSectionContentList = new ArrayList<>();
        myHomeSectionContentList.addAll(MyHomeSectionModel.getInstance().getContentList());
        // May return null, in which case the section-level config is replaced by an empty
        // AdProperties and the app-wide values decide.
        SectionHandler.NewsSection homeSection = SectionHandler.findSectionByType(17);

        int bannerAdCount = 0;
        try {
            AdProperties homeSectionAdProperties = null;

            if (homeSection != null && !TextUtils.isEmpty(homeSection.mBannerAdJson)) {
                homeSectionAdProperties = new AdProperties(homeSection.mBannerAdJson);
            } else {
                homeSectionAdProperties = new AdProperties("");
            }

            AdProperties appAdProperties = null;

            if (!TextUtils.isEmpty(AppConfig.getBannerAds())) {
                appAdProperties = new AdProperties(AppConfig.getBannerAds());
            } else {
                appAdProperties = new AdProperties("");
            }

            String bannerAdSectionFreq;

            // A non-empty section-level frequency wins over the app-wide one. Only when both are
            // empty does the resource default below apply.
            if (!TextUtils.isEmpty(homeSectionAdProperties.getSectionInlineFreq())) {
                bannerAdSectionFreq = homeSectionAdProperties.getSectionInlineFreq();
            } else {
                bannerAdSectionFreq = appAdProperties.getSectionInlineFreq();
            }

            int normalItemCount = 0;

            if (!TextUtils.isEmpty(bannerAdSectionFreq)) {
                // A non-numeric string throws NumberFormatException here, which skips all ad setup
                // via the catch below.
                normalItemCount = Integer.parseInt(bannerAdSectionFreq);
            } else {
                normalItemCount = context.getResources().getInteger(R.integer.adFrequency);
            }

            // A frequency of zero or less turns off inline ads entirely: no markers are inserted
            // and no ads are requested.
            if (normalItemCount > 0) {
                String rowCountBeforeFirstAd;

                // Uses the same precedence as the frequency, written the other way round: the
                // section start row is used whenever it is non-empty.
                if (TextUtils.isEmpty(homeSectionAdProperties.getSectionInlineStartRow())) {
                    rowCountBeforeFirstAd = appAdProperties.getSectionInlineStartRow();
                } else {
                    rowCountBeforeFirstAd = homeSectionAdProperties.getSectionInlineStartRow();
                }

                int firstAdIndex = 0;
                if (TextUtils.isEmpty(rowCountBeforeFirstAd)) {
                    firstAdIndex = context.getResources().getInteger(R.integer.firstAdRowNumber);
                } else {
                    firstAdIndex = Integer.parseInt(rowCountBeforeFirstAd);
                }

                // This size is captured before any insertion. The two scans below use it, while
                // the insertion loop further down reads the live size.
                int contentListSize = myHomeSectionContentList.size();
                int adCount = 0;
                // Scanning starts at 1, so the row at position 0 is never examined for alerts.
                int index = 1;

                // skip alerts list
                for (; index < contentListSize; index++) {
                    @RowType int itemViewType = getItemViewType(index);

                    if (itemViewType == ALERT_ITEM) {
                        continue;
                    }
                    break;
                }
                index += 2;

                // Moves on to the first weather, section header or other-section row. If there is
                // none, index ends equal to contentListSize.
                for (; index < contentListSize; index++) {
                    @RowType int itemViewType = getItemViewType(index);

                    // We need to skip the headlines list
                    if (itemViewType == WEATHER ||
                            itemViewType == SECTION_HEADER ||
                            itemViewType == OTHER_SECTION) {
                        break;
                    }
                }

                // The first ad is placed only when the configured start row is at or before the
                // found position. For example, firstAdIndex 4 and index 7 put the marker at 7,
                // which pushes the section row to 8. Math.min keeps the insertion inside the list
                // when the scan ran to the end.
                if (firstAdIndex <= index) {
                    myHomeSectionContentList.add(Math.min(index, myHomeSectionContentList.size() - 1), AD_CELL);
                    adCount = 1;
                }

                // Put an ad before a section after every normalItemCount sections
                int sectionCount = 0;
                // After an insert at index, the section row has moved to index + 1, so the next
                // getNextSectionIndex call finds that same section again. Trace with
                // normalItemCount 2, starting with an ad before S1: S1 and S2 raise sectionCount
                // to 2, then an ad goes before S3 and the count resets. S3 and S4 follow, then an
                // ad goes before S5, giving two sections between ads.
                while (index < myHomeSectionContentList.size()) {
                    index = getNextSectionIndex(index);

                    if (index >= myHomeSectionContentList.size()) {
                        break;
                    }

                    if (sectionCount == normalItemCount) {
                        // When the section found is the last row, the marker goes one position
                        // earlier, in front of the row just before that section.
                        if (index >= myHomeSectionContentList.size() - 1) {
                            myHomeSectionContentList.add(index - 1, AD_CELL);
                        } else {
                            myHomeSectionContentList.add(index, AD_CELL);
                        }

                        adCount++;
                        sectionCount = 0;
                    } else {
                        sectionCount++;
                    }
                }

                // Extra markers beyond the cap stay in the list. They share the capped set of ad
                // views through the wrap-around in BannerAdViewHolder.
                adCount = Math.min(adCount, AdUtils.MAX_ADS);
                bannerAdCount = adCount;
                // Load at most 5 ads
                for (int adLoadIndex = 0; adLoadIndex < adCount; adLoadIndex++) {
                    // Passes this adapter as the listener, so each finished ad view arrives
                    // through onAdContainerReady.
                    AdUtils.initBannerAdWaterFall(mContext, homeSection, this, false);
                }
            }
        } catch (Exception e) {
            // A malformed frequency or start-row string makes parseInt throw and lands here.
            // bannerAdCount then stays 0, no ad views exist, and any AD_CELL rows already
            // inserted bind to empty containers.
            e.printStackTrace();
        }

        // Assigned last because the final field depends on the count worked out above. The
        // getItemViewType calls made earlier in the constructor do not touch it.
        arrBannerAdViews = bannerAdCount > 0 ? new View[bannerAdCount] : null;
    }

    /**
     * Returns the first position after startPosition that holds a weather, section header or
     * other-section row, or the list size if none follows. For example, with section rows at 3 and
     * 8, a start of 3 returns 8.
     */
    private int getNextSectionIndex(int startPosition) {
        while (true) {
            startPosition++;
            if (startPosition < myHomeSectionContentList.size()) {
                @RowType int itemViewType = getItemViewType(startPosition);

                if (itemViewType == SECTION_HEADER ||
                        itemViewType == WEATHER ||
                        itemViewType == OTHER_SECTION) {
                    return startPosition;
                } else {
                    continue;
                }
            } else {
                return myHomeSectionContentList.size();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @RowType int viewType) {
        // Inflates one layout per row type. The default branch covers UNKNOWN, LIST_HEADER and
        // EMPTY_CELL, all of which get the list header layout, whose tap opens home editing.
        switch (viewType) {
            case ALERT_ITEM: {
                return new AlertViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_alert_item, parent, false));
            }
            case SECTION_HEADER: {
                return new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_section_header_item, parent, false));
            }
            case FEATURE_STORY: {
                return new FeatureStoryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_feature_story_item, parent, false));
            }
            case MEDIA_ITEM: {
                return new MediaItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_media_item, parent, false));
            }
            case AUDIO_ITEM: {
                return new AudioItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_audio_item, parent, false));
            }
            case SMALL_STORY: {
                return new SmallStoryViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_small_story_item, parent, false));
            }
            case AD_CELL: {
                return new BannerAdViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_banner_ad_item, parent, false));
            }
            case ADD_SECTIONS: {
                return new AddSectionsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_add_section_item, parent, false));
            }
            case WEATHER: {
                return new WeatherViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_weather_item, parent, false));
            }
            case OTHER_SECTION: {
                return new OtherSectionViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_other_section_item, parent, false));
            }

            default: {
                return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myhome_list_header_item, parent, false));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The instanceof checks before each cast match the class tests that getItemViewType used
        // to choose the type. Story, media, audio and weather holders receive only the position
        // and read the list entry themselves.
        if (position < 0) {
            return;
        }

        switch (getItemViewType(position)) {
            case ALERT_ITEM: {
                if (myHomeSectionContentList.get(position) instanceof AlertTableItem) {
                    ((AlertViewHolder) holder).bindViewHolder((AlertTableItem) myHomeSectionContentList.get(position));
                }
            }
            break;
            case SECTION_HEADER: {
                if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                    SectionHandler.NewsSection section = ((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                    ((SectionHeaderViewHolder) holder).bindViewHolder(section);
                }
            }
            break;
            case WEATHER: {
                ((WeatherViewHolder) holder).bindViewHolder(position);
            }
            break;
            case FEATURE_STORY: {
                ((FeatureStoryViewHolder) holder).bindViewHolder(position);
            }
            break;
            case SMALL_STORY: {
                ((SmallStoryViewHolder) holder).bindViewHolder(position);
            }
            break;
            case MEDIA_ITEM: {
                ((MediaItemViewHolder) holder).bindViewHolder(position);
            }
            break;
            case AUDIO_ITEM: {
                ((AudioItemViewHolder) holder).bindViewHolder(position);
            }
            break;
            case AD_CELL: {
                // The log shows the cursor value before the bind moves it forward.
                Log.d("MF", "Trying to load banner ad: " + nextAdIndex + " at position: " + position);
                // Ad view holder
                BannerAdViewHolder adViewHolder = (BannerAdViewHolder) holder;
                // Takes the next ready banner from the shared pool. It does nothing when the
                // container already holds a tagged ad.
                adViewHolder.bindViewHolder();
            }
            break;
            case OTHER_SECTION: {
                // Other Section item view holder
                if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                    ((OtherSectionViewHolder) holder).bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                }
            }
            break;
            case ADD_SECTIONS:
            case EMPTY_CELL:
            case LIST_HEADER:
            case UNKNOWN:
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Works out the type from the entry itself: Integers pass through, alerts map directly,
        // and sections are split by type code and attached weather data. Content items depend on
        // their type string and on where they sit relative to the rows above.
        if (myHomeSectionContentList != null && position >= 0 && position < myHomeSectionContentList.size()) {
            Object object = myHomeSectionContentList.get(position);

            if (object instanceof Integer) {
                return (int) object;
            } else if (object instanceof AlertTableItem) {
                return ALERT_ITEM;
            } else if (object instanceof SectionHandler.NewsSection) {
                SectionHandler.NewsSection newsSection = (SectionHandler.NewsSection) object;

                // A section of type code 2 is a header no matter what it carries. A section
                // becomes a weather row only when its extra info is a WeatherInfo and its type
                // code is 13 or 10, and every other section is an other-section row.
                if (newsSection.mSectionType == 2) {
                    return SECTION_HEADER;
                }

                if (newsSection.mExtraInfo instanceof Weather.WeatherInfo &&
                        (newsSection.mSectionType == 13 ||
                                newsSection.mSectionType == 10)) {
                    return WEATHER;
                } else {
                    return OTHER_SECTION;
                }
            } else if (object instanceof ContentTable.ContentItem) {
                ContentTable.ContentItem contentItem = (ContentTable.ContentItem) object;

                // If section id is -1, use the type of a content item above it
                if (contentItem.getSectionID() == -1) {
                    Object above = myHomeSectionContentList.get(position - 1);

                    if (above instanceof ContentTable.ContentItem) {
                        ContentTable.ContentItem itemAbove = (ContentTable.ContentItem) above;
                        if (itemAbove.getSectionID() != -1) {
                            return getContentItemType(itemAbove, position - 1);
                        }

                        above = myHomeSectionContentList.get(position - 2);

                        if (above instanceof ContentTable.ContentItem) {
                            itemAbove = (ContentTable.ContentItem) above;
                            if (itemAbove.getSectionID() != -1) {
                                return getContentItemType(itemAbove, position - 2);
                            }
                        }
                    }
                }

                return getContentItemType(contentItem, position);
            } else if (object instanceof String && object.equals("ADD_SECTION")) {
                return ADD_SECTIONS;
            } else {
                return AD_CELL;
            }
        }

        return UNKNOWN;
    }

    /**
     * Chooses between feature, small, media and audio cells. Only the story choice depends on
     * neighbouring rows, on the device being a phone, and on orientation.
     */
    private int getContentItemType(ContentTable.ContentItem contentItem, int position) {
        String contentType = contentItem.getType();

        if (contentType == null) {
            return UNKNOWN;
        }

        SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());

        // Reads position - 1 without a bounds check, so the caller must not pass position 0.
        Object above = myHomeSectionContentList.get(position - 1);

        switch (contentType) {
            case "story": {
                // On phones a story becomes a feature only when the row above is not a content
                // item and its section exists with mUseFeatureStory set. Otherwise it is small.
                if (MFApp.isPhone()) {
                    if (above instanceof ContentTable.ContentItem ||
                            section == null ||
                            !section.mUseFeatureStory) {
                        return SMALL_STORY;
                    }

                    return FEATURE_STORY;
                }

                // On larger devices, in a section that uses feature stories, the story right below
                // a section row is a feature. In landscape the one two rows below is a feature
                // too. For example, with Header, A and B in order: A is a feature, and B is a
                // feature in landscape but small in portrait.
                if (section != null && section.mUseFeatureStory) {
                    boolean isLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if (above instanceof SectionHandler.NewsSection) {
                        return FEATURE_STORY;
                    } else if (isLandscape) {
                        above = myHomeSectionContentList.get(position - 2);
                        if (above instanceof SectionHandler.NewsSection) {
                            return FEATURE_STORY;
                        }
                    }
                }

                return SMALL_STORY;
            }
            case "gallery":
            case "video":
            case "photo": {
                return MEDIA_ITEM;
            }
            case "audio": {
                return AUDIO_ITEM;
            }
        }

        // Any other non-null type string falls through to an ad cell.
        return AD_CELL;
    }

    @Override
    public int getItemCount() {
        // Counts the inserted ad markers as well as the model's own entries.
        return myHomeSectionContentList.size();
    }

    public Object getItem(int i) {
        // Returns the entry only for indices below size - 1. The final position and anything past
        // it give null.
        if (i < myHomeSectionContentList.size() - 1) {
            return myHomeSectionContentList.get(i);
        } else {
            return null;
        }
    }

    @Override
    public void onAdContainerReady(View view) {
        // Fills the first empty slot, so ads are stored in arrival order, and rebinds every row so
        // that waiting AD_CELL rows can take the new view. Once every slot is filled, further
        // views are not stored.
        for (int i = 0; i < arrBannerAdViews.length; i++) {
            if (arrBannerAdViews[i] == null) {
                arrBannerAdViews[i] = view;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Shared binder for feature, small, media and audio cells. Views that a given layout may lack
     * are null-checked before use, and the instanceof checks on this holder pick the icon handling
     * for media and audio.
     */
    public abstract class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView tvTitle, tvPhotoCount;
        private ImageView ivThumbnail, ivVideoIcon, ivGalleryIcon;
        protected ImageView ivPlayIcon;
        private TextView tvPubDate;

        public StoryViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPhotoCount = itemView.findViewById(R.id.tvPhotoCount);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            ivPlayIcon = itemView.findViewById(R.id.ivPlayIcon);
            ivVideoIcon = itemView.findViewById(R.id.ivVideoIcon);
            ivGalleryIcon = itemView.findViewById(R.id.ivGalleryIcon);
            itemView.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            // The cast holds because getItemViewType gives story, media and audio types only to
            // ContentItem entries.
            ContentTable.ContentItem contentItem = (ContentTable.ContentItem) myHomeSectionContentList.get(position);

            // Placeholder items with section id -1 keep their cell but show nothing. INVISIBLE
            // keeps the cell's size, unlike GONE.
            if (contentItem.getSectionID() == -1) {
                hideAllViews(View.INVISIBLE);
                return;
            } else {
                // Restores visibility, because a recycled holder may have been blanked by an
                // earlier placeholder bind.
                hideAllViews(View.VISIBLE);
            }

            if (ivThumbnail != null) {
                String iconPath = contentItem.getIconPath();

                // The literal text null counts as a missing icon path, the same as an empty one.
                if (TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null")) {
                    ivThumbnail.setVisibility(View.GONE);
                } else {
                    ivThumbnail.setVisibility(View.VISIBLE);
                    Glide.with(ivThumbnail).load(iconPath).into(ivThumbnail);
                }
            }

            tvTitle.setText(contentItem.getTitle());
            // The modified publication date takes priority, with the original date as the
            // fallback.
            Timestamp itemTimeStamp = contentItem.getModifiedPubDate();

            if (itemTimeStamp == null) {
                itemTimeStamp = contentItem.getPubDate();
            }

            if (itemTimeStamp != null) {
                String timeZone = AppConfig.getTimeZone();

                SectionHandler.NewsSection parentItem = SectionHandler.getSection(contentItem.getSectionID());
                // Shifts the time into the configured zone only when a zone is set, the parent
                // section is found, and that section has no URL.
                if (!TextUtils.isEmpty(timeZone) && parentItem != null && parentItem.mUrl == null)
                    itemTimeStamp = ArticleTimeStamp.convertToLocalTime(itemTimeStamp, timeZone);
                String timeStamp = ArticleTimeStamp.getTimeStamp(mContext, itemTimeStamp, false);

                tvPubDate.setText(timeStamp);
            }

            if (tvPhotoCount != null) {
                int mediaCount = contentItem.getMediaCount();
                // The count badge appears from one media item upward, while the gallery icon
                // further down needs more than one.
                if (mediaCount > 0) {
                    tvPhotoCount.setVisibility(View.VISIBLE);
                    tvPhotoCount.setText(String.valueOf(mediaCount));
                } else {
                    tvPhotoCount.setVisibility(View.GONE);
                }
            }

            String contentType = contentItem.getType();

            // Gallery items get the photos icon tinted white plus the gallery badge. Video items
            // get the play arrow without the badge.
            if (this instanceof MediaItemViewHolder) {
                if (contentType.equals("gallery")) {
                    ivPlayIcon.setImageResource(R.drawable.photos);
                    ivPlayIcon.setColorFilter(Color.WHITE);
                    ivGalleryIcon.setVisibility(View.VISIBLE);
                } else if (contentType.equals("video")) {
                    ivPlayIcon.setImageResource(R.drawable.ic_play_arrow);
                    ivGalleryIcon.setVisibility(View.GONE);
                }
            } else {
                if (ivThumbnail != null) {
                    String iconPath = contentItem.getIconPath();
                    ivThumbnail.setVisibility(TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null") ? View.GONE : View.VISIBLE);
                }

                // Audio cells are excluded, so their play icon keeps the visibility set by
                // hideAllViews instead of following the video flag.
                if (ivPlayIcon != null && !(this instanceof AudioItemViewHolder)) {
                    ivPlayIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                }

                if (ivVideoIcon != null) {
                    ivVideoIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                }

                if (ivGalleryIcon != null) {
                    ivGalleryIcon.setVisibility(contentItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Despite its name, this applies whatever visibility it is given. It is used both to blank
         * placeholder cells and to restore normal ones.
         */
        private void hideAllViews(int visibility) {
            if (ivPlayIcon != null) {
                ivPlayIcon.setVisibility(visibility);
            }

            if (tvPhotoCount != null) {
                tvPhotoCount.setVisibility(visibility);
            }

            if (tvTitle != null) {
                tvTitle.setVisibility(visibility);
            }

            if (ivThumbnail != null) {
                ivThumbnail.setVisibility(visibility);
            }

            if (ivVideoIcon != null) {
                ivVideoIcon.setVisibility(visibility);
            }

            if (ivGalleryIcon != null) {
                ivGalleryIcon.setVisibility(visibility);
            }

            if (tvPubDate != null) {
                tvPubDate.setVisibility(visibility);
            }
        }

        @Override
        public void onClick(View view) {
            // Clicks on placeholder items are ignored. userIndex counts the unbroken run of
            // ContentItem rows directly above this one, stopping at a non-content row or at
            // position 1. For example, with a header at 3 and items at 4, 5 and 6, clicking 6
            // gives 2. The holder's own view type then decides which callback fires.
            if (adapterCallbackListener != null && getAdapterPosition() >= 0) {
                int userIndex = 0;
                Object clicked = myHomeSectionContentList.get(getAdapterPosition());

                if (clicked instanceof ContentTable.ContentItem) {
                    ContentTable.ContentItem contentItem = (ContentTable.ContentItem) clicked;
                    if (contentItem.getSectionID() == -1) {
                        return;
                    }

                    for (int index = getAdapterPosition() - 1;
                         index > 0;
                         index--) {
                        if (myHomeSectionContentList.get(index) instanceof ContentTable.ContentItem) {
                            userIndex++;
                        } else {
                            break;
                        }
                    }

                    if (getItemViewType() == MEDIA_ITEM) {
                        adapterCallbackListener.onMediaItemClicked(contentItem);
                    } else if (getItemViewType() == AUDIO_ITEM) {
                        adapterCallbackListener.onAudioItemClicked(contentItem);
                    } else {
                        adapterCallbackListener.onStoryClicked((int) contentItem.getSectionID(), userIndex);
                    }

                }
            }
        }
    }

    /**
     * Behaves exactly like the base class. Only its layout, and the FEATURE_STORY type it is
     * created for, set it apart from SmallStoryViewHolder.
     */
    public class FeatureStoryViewHolder extends StoryViewHolder {

        public FeatureStoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SmallStoryViewHolder extends StoryViewHolder {
        public SmallStoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Being this class switches the base bind to the gallery and video icon handling, and switches
     * onClick to onMediaItemClicked.
     */
    public class MediaItemViewHolder extends StoryViewHolder {

        public MediaItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Being this class keeps the play icon out of the video-flag toggle, and routes onClick to
     * onAudioItemClicked.
     */
    public class AudioItemViewHolder extends StoryViewHolder {

        public AudioItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatTextView
                tvSectionTitle,
                tvParentSectionTitle,
                tvMore;
        private AppCompatImageView
                ivMore;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            tvMore = itemView.findViewById(R.id.tvMore);
            ivMore = itemView.findViewById(R.id.ivMore);
            // Tints the more arrow with the app colour once, when the holder is created.
            UIUtils.setAppColor(ivMore);
        }

        /**
         * With a parent label the title aligns to the top and the parent line shows. Without one
         * the title is centred vertically and the parent line is removed from the layout.
         */
        public void bindViewHolder(SectionHandler.NewsSection section) {
            tvSectionTitle.setText(section.mLabel);

            if (TextUtils.isEmpty(section.mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(section.mParentLabel);
            }

            // Only the more text and the more arrow respond to taps; the rest of the header row
            // does not.
            tvMore.setOnClickListener(this);
            ivMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Requires a position above 0, so a header bound at row 0 reports no clicks.
            if (adapterCallbackListener != null && getAdapterPosition() > 0) {
                Object clicked = myHomeSectionContentList.get(getAdapterPosition());
                if (clicked instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onSectionClicked((SectionHandler.NewsSection) clicked);
                }
            }
        }
    }

    public class OtherSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatTextView
                tvSectionTitle,
                tvParentSectionTitle;
        private AppCompatImageView
                ivPreviewImage;

        public OtherSectionViewHolder(View itemView) {
            super(itemView);
            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            AppCompatImageView ivMore = itemView.findViewById(R.id.ivMore);
            UIUtils.setAppColor(ivMore);
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            // Shows the map thumbnail only for type code 10 with the URL exactly map. Every other
            // section gets the app icon.
            if (section.mSectionType == 10 && !TextUtils.isEmpty(section.mUrl) && section.mUrl.equals("map")) {
                ivPreviewImage.setImageResource(R.drawable.map_thumb);
            } else {
                ivPreviewImage.setImageResource(R.drawable.app_icon);
            }

            tvSectionTitle.setText(section.mLabel);

            if (TextUtils.isEmpty(section.mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(section.mParentLabel);
            }

            // Unlike the section header, the whole row is the tap target here.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (adapterCallbackListener != null && getAdapterPosition() > 0) {
                Object clicked = myHomeSectionContentList.get(getAdapterPosition());
                if (clicked instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onOtherSectionClicked((SectionHandler.NewsSection) clicked);
                }
            }
        }
    }

    /**
     * Shows current conditions and a horizontal hourly strip. lastAutoScrollTimestamp belongs to
     * each holder, so the animated scroll throttling follows the recycled view, not the data.
     */
    public class WeatherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView ivWeatherThumbnail;
        private final AppCompatTextView tvLocation, tvConditionText, tvTemperature, tvMinMaxTemp;
        private final RecyclerView rvHourlyForecast;
        private long lastAutoScrollTimestamp = 0;

        public WeatherViewHolder(View itemView) {
            super(itemView);
            ivWeatherThumbnail = itemView.findViewById(R.id.ivWeatherThumbnail);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvConditionText = itemView.findViewById(R.id.tvConditionText);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
            tvMinMaxTemp = itemView.findViewById(R.id.tvMinMaxTemp);
            rvHourlyForecast = itemView.findViewById(R.id.rvHourlyForecast);
            rvHourlyForecast.setHasFixedSize(true);
            SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(rvHourlyForecast.getContext());
            // Stacking from the end lays the strip out from its far edge, so the later scroll back
            // to position 0 has visible distance to travel.
            layoutManager.setStackFromEnd(true);
            rvHourlyForecast.setLayoutManager(layoutManager);
            itemView.setOnClickListener(this);
            rvHourlyForecast.setClickable(true);
            // The row and the hourly strip both send taps to this holder, and the holder is also
            // handed to the hourly adapter at bind time.
            rvHourlyForecast.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            Object object = myHomeSectionContentList.get(position);
            if (object instanceof SectionHandler.NewsSection) {
                Object extraInfoObj = ((SectionHandler.NewsSection) object).mExtraInfo;

                if (extraInfoObj instanceof Weather.WeatherInfo) {
                    Weather.WeatherInfo weatherInfo = (Weather.WeatherInfo) extraInfoObj;
                    Glide.with(ivWeatherThumbnail).load(weatherInfo.currentWeatherInfo.weatherIconUrl).into(ivWeatherThumbnail);
                    // Uses %s, so whatever the temperature fields hold is printed followed by a
                    // degree sign.
                    tvTemperature.setText(String.format("%s\u00B0", weatherInfo.currentWeatherInfo.tempF));
                    tvConditionText.setText(weatherInfo.currentWeatherInfo.weatherDesc);
                    tvLocation.setText(weatherInfo.currentWeatherInfo.location);
                    tvMinMaxTemp.setText(String.format("%s\u00B0 / %s\u00B0", weatherInfo.currentWeatherInfo.tempLow, weatherInfo.currentWeatherInfo.tempHigh));
                    // A new hourly adapter is created on every bind from the section's current
                    // weather data.
                    rvHourlyForecast.setAdapter(new HourlyForecastViewAdapter(weatherInfo.hourWeathers, this));
                    // Animates only on the first bind or when more than 120000 ms (2 × 60 × 1000)
                    // have passed since the last animated scroll. Any other bind jumps straight to
                    // position 0. The timestamp is recorded inside the delayed task, when the
                    // scroll actually starts.
                    if (lastAutoScrollTimestamp == 0 || new Date().getTime() - lastAutoScrollTimestamp > 2 * 60 * 1000) {
                        rvHourlyForecast.postDelayed(() -> {
                            rvHourlyForecast.smoothScrollToPosition(0);
                            lastAutoScrollTimestamp = new Date().getTime();
                        }, 100);
                    } else {
                        rvHourlyForecast.scrollToPosition(0);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null && getAdapterPosition() > 0) {
                Object clicked = myHomeSectionContentList.get(getAdapterPosition());
                // The cast relies on weather rows being created only for NewsSection entries.
                adapterCallbackListener.onWeatherSectionClicked((SectionHandler.NewsSection) clicked);
            }
        }

        /**
         * A horizontal, non-reversed manager whose only change is a slower smooth scroll.
         */
        public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
            public SmoothScrollLinearLayoutManager(Context context) {
                super(context, RecyclerView.HORIZONTAL, false);
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Sets milliseconds per pixel from screen density, so larger values scroll
                        // more slowly. At 480 dpi this gives 150 / 480 = 0.3125 ms per pixel, so
                        // 1000 pixels take about 312 ms.
                        return 150f / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        }
    }

    /**
     * The inflated item view itself is the FrameLayout that receives the ad.
     */
    public class BannerAdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout adContainer;

        public BannerAdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView;
        }

        public void bindViewHolder() {
            // When no ads were requested, the container stays empty.
            if (arrBannerAdViews != null) {
                // The AD tag marks a container that already holds a banner. Rebinding the same
                // holder keeps that banner and leaves the cursor where it is.
                View overlay = adContainer.findViewWithTag("AD");

                if (overlay == null) {
                    View bannerAdView = arrBannerAdViews[nextAdIndex];

                    // Slots fill in order, so an empty slot at the cursor means no later slot is
                    // filled either. The cursor wraps to the first ad. For example, with 3 slots,
                    // only 2 ready and the cursor at 2, slot 0 is reused. If slot 0 is empty too,
                    // nothing is attached.
                    if (bannerAdView == null) {
                        if (nextAdIndex > 0) {
                            nextAdIndex = 0;
                            bannerAdView = arrBannerAdViews[nextAdIndex];
                        }
                    }

                    if (bannerAdView != null) {

                        int width = -1;
                        int height = -1;
                        // An AdView is sized to 320 × 50 dp converted to pixels, which gives 640 ×
                        // 100 at density 2.0. Other views keep -1, which equals MATCH_PARENT, in
                        // both directions.
                        if (bannerAdView instanceof AdView) {
                            Log.d("MF", "Load facebook banner ad");
                            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
                            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
                        } else {
                            Log.d("MF", "Load dfp banner ad");
                        }

                        // The tag is set before attaching, so any container that later holds this
                        // view is recognised as filled.
                        bannerAdView.setTag("AD");

                        if (adContainer.getChildCount() > 0) {
                            adContainer.removeAllViews();
                        }

                        try {
                            // addView throws if the shared view is still attached to another
                            // container. The exception is caught, the view stays where it is, and
                            // the cursor still moves on.
                            adContainer.addView(bannerAdView);

                            // The size is applied after addView because adding supplies the layout
                            // params that are then adjusted.
                            if (bannerAdView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) bannerAdView.getLayoutParams();
                                lp.height = height;
                                lp.width = width;
                                bannerAdView.setLayoutParams(lp);
                            } else if (bannerAdView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerAdView.getLayoutParams();
                                lp.height = height;
                                lp.width = width;
                                bannerAdView.setLayoutParams(lp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Wraps to 0 after the last slot, so more ad rows than views cycle through
                        // the same banners.
                        nextAdIndex++;
                        if (nextAdIndex == arrBannerAdViews.length) {
                            nextAdIndex = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown for the list header, UNKNOWN and EMPTY_CELL types. The edit icon is tinted with the
     * app colour scheme and the whole row opens home editing.
     */
    public class ListHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ListHeaderViewHolder(View itemView) {
            super(itemView);
            AppCompatImageView ivEdit = itemView.findViewById(R.id.ivEdit);
            ivEdit.setColorFilter(AppConfig.getAppColorScheme());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null) {
                adapterCallbackListener.onEditHomeClicked();
            }
        }
    }

    /**
     * Has the same tap target and callback as the list header, with the title's compound drawable
     * tinted in the app colour.
     */
    public class AddSectionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AddSectionsViewHolder(View itemView) {
            super(itemView);
            AppCompatTextView view = itemView.findViewById(R.id.tvTitle);
            TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null) {
                adapterCallbackListener.onEditHomeClicked();
            }
        }
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatTextView
                tvAlertText;
        private View
                vLeftView,
                vRightView;

        public AlertViewHolder(View itemView) {
            super(itemView);
            tvAlertText = itemView.findViewById(R.id.tvAlertText);
            vLeftView = itemView.findViewById(R.id.leftView);
            vRightView = itemView.findViewById(R.id.rightView);
        }

        /**
         * Color.parseColor throws on a malformed colour string, and that exception leaves the
         * bind.
         */
        public void bindViewHolder(AlertTableItem item) {
            int alertBgColor = Color.parseColor(item.getAlertBgColor());
            int alertTitleColor = Color.parseColor(item.getAlertTitleColor());
            int alertTextColor = Color.parseColor(item.getTextColor());
            int alertTableBgColor = Color.parseColor(item.getAlertTableBgColor());

            String alertTitle = item.getAlertTitle();

            if (!TextUtils.isEmpty(alertTitle)) {
                // The extra 4 covers the two leading spaces and the first two of the four gap
                // spaces. For the title Storm the length is 9, so the title styling spans indices
                // 0 to 8. The description colour starts at 10, which leaves index 9 without either
                // colour span.
                int titleLength = alertTitle.length() + 4;
                SpannableString spannableString = new SpannableString
                        ("  " + alertTitle + "    " + item.getAlertDescriptionText());

                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, titleLength, 0);

                // The false flag makes the size pixels, so the title is 4 px larger than the
                // view's current text size.
                spannableString.setSpan(new AbsoluteSizeSpan((int) tvAlertText.getTextSize() + 4, false), 0, titleLength, 0);
                spannableString.setSpan(new BackgroundColorSpan(alertBgColor), 0, titleLength, 0);
                spannableString.setSpan(new ForegroundColorSpan(alertTitleColor), 0, titleLength, 0);

                spannableString.setSpan(null, titleLength, spannableString.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(alertTextColor), titleLength + 1, spannableString.length(), 0);

                tvAlertText.setText(spannableString);
                tvAlertText.setBackgroundColor(alertTableBgColor);
            }

            // The side strips use the title band colour on one side and the table background on
            // the other. Each is rounded by the sidePadding dimension on mirrored corners, so the
            // strips frame the text.
            int sidePadding = vLeftView.getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
            vLeftView.setBackground(new DrawableUtils.RectDrawable(alertBgColor).setCorners(sidePadding, 0, 0, sidePadding));
            vRightView.setBackground(new DrawableUtils.RectDrawable(alertTableBgColor).setCorners(0, sidePadding, sidePadding, 0));

            // The click listener is attached at bind time, not when the holder is created.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() >= 0) {
                Object clicked = myHomeSectionContentList.get(getAdapterPosition());
                if (clicked instanceof AlertTableItem) {
                    if (adapterCallbackListener != null) {
                        adapterCallbackListener.onAlertItemClicked((AlertTableItem) clicked);
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host screen. Every callback is skipped when the listener passed to the
     * constructor is null.
     */
    public interface OnAdapterCallbackListener {
        void onMediaItemClicked(ContentTable.ContentItem mediaItem);

        void onAudioItemClicked(ContentTable.ContentItem audioItem);

        /**
         * Receives the clicked item's section id and the number of content rows directly above it
         * within its run, not its adapter position.
         */
        void onStoryClicked(int sectionId, int index);

        void onSectionClicked(SectionHandler.NewsSection newsSection);

        /**
         * Fired by both the list header cell and the add-sections cell.
         */
        void onEditHomeClicked();

        void onAlertItemClicked(AlertTableItem alertItem);

        void onWeatherSectionClicked(SectionHandler.NewsSection newsSection);

        void onOtherSectionClicked(SectionHandler.NewsSection newsSection);
    }

    @Override
    public void onClick(View v) {

    }
}

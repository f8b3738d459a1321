/*
 * Runs a search screen: the user types a term and starts a search with the keyboard's search
 * action or by tapping the field's right-hand drawable. doSearch saves the term and the time in
 * UserPrefs, logs analytics events and stores the term, with spaces turned into slashes, in a
 * section built by getSearchSection. It then fetches results through NetworkHelper on a background
 * thread. The results are posted back to the UI thread, where mContentList is replaced and a new
 * ListArrayAdapter draws the rows. A row tap opens StoryViewActivity with the same section and
 * list, and onResume adds a banner ad when the section has an ad unit and restores the last search
 * time.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SEARCH_FRAGMENT";

    /**
     * Root view kept across onCreateView calls, so the layout is inflated and wired only once for
     * each fragment instance.
     */
    private View mViewParent = null;
    private EditText mEditSearchText = null;
    private ListView mListStories = null;
    private TextView mTvMsg = null;
    private TextView mTvPubDate = null;
    private ProgressBar mProgressBar = null;
    /**
     * Built once in onCreateView; doSearch overwrites its mSearchTerm before each fetch, and the
     * adapter and onItemClick read it.
     */
    private SectionHandler.NewsSection mSection = null;
    /**
     * Null until the first search returns; it is replaced only on the UI thread, together with the
     * adapter that reads it.
     */
    private ArrayList<ContentTable.ContentItem> mContentList = null;
    private ListArrayAdapter mListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Later calls return the same view, so the typed text, listeners and last results survive
        // without running initialiseUI again.
        if (mViewParent == null) {
            mViewParent = inflater.inflate(R.layout.fragment_search, container, false);
            mSection = getSearchSection();
            initialiseUI();
        }
        return mViewParent;
    }

    /**
     * Runs on every resume, so the ad container is emptied before a new AdView is added; otherwise
     * banners would stack up. mSection is already set because onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        try {
            FrameLayout dfpBannerAdLayout = mViewParent.findViewById(R.id.dfp_banner_ad_search);
            if(!TextUtils.isEmpty(mSection.mDfpBannerAd)) {

                dfpBannerAdLayout.setVisibility(View.VISIBLE);
                dfpBannerAdLayout.removeAllViews();
                dfpBannerAdLayout.addView(getDFPBannerAd(getActivity(), mSection));
            } else {
                dfpBannerAdLayout.setVisibility(View.GONE);
            }

            try {
                UserPrefs userPrefs = new UserPrefs(getActivity());
                // Shows the time string that doSearch saved, so the time of the last search is
                // visible after the app restarts.
                String dateAsString = userPrefs.getLastSearchedDate();
                if (!TextUtils.isEmpty(dateAsString)) {
                    mTvPubDate.setText(dateAsString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    private void initialiseUI() {
        mEditSearchText = mViewParent.findViewById(R.id.searchText);

        mEditSearchText.setOnEditorActionListener((view, actionId, keyEvent) -> {
            // IME_ACTION_SEARCH comes from the keyboard's search key and IME_NULL from a hardware
            // enter key. The listener returns doSearch's result, so the event is consumed only
            // when a search actually started.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_NULL) {
                try {
                    return doSearch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        });

        // Restores the previous term and puts the cursor after its last character, ready for
        // editing.
        String lastSearch = new UserPrefs(getActivity()).getLastSearchText();
        if (lastSearch != null) {
            mEditSearchText.setText(lastSearch);
            mEditSearchText.setSelection(lastSearch.length());
        }
        mEditSearchText.setOnTouchListener((view, motionEvent) -> {
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 2
            // is the right-hand drawable.
            final int DRAWABLE_RIGHT = 2;

            EditText editText = (EditText) view;
            Drawable drawableRight = editText.getCompoundDrawables()[DRAWABLE_RIGHT];
            if (drawableRight == null)
                return false;
            // A touch counts as a tap on the right drawable when it falls inside its width at the
            // right edge. Example: width 600, right padding 16 and a 48 px drawable give a hit for
            // x above 536. Only the lift of the finger searches, so one tap searches once.
            if (motionEvent.getX() > editText.getMeasuredWidth() - editText.getPaddingRight()
                    - drawableRight.getIntrinsicWidth()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    doSearch();
                return true;
            }
            return false;
        });

        mTvMsg = mViewParent.findViewById(android.R.id.message);
        mTvPubDate = mViewParent.findViewById(R.id.pubDate);
        mProgressBar = mViewParent.findViewById(android.R.id.progress);
        UIUtils.setAppColor(mProgressBar);
        mListStories = mViewParent.findViewById(android.R.id.list);
        // The list selector paints pressed rows white.
        DrawableUtils.DrawableStateList sl = new DrawableUtils.DrawableStateList();
        sl.addState(android.R.attr.state_pressed, Color.WHITE, true);
        mListStories.setSelector(sl);
        mListStories.setOnItemClickListener(this);
    }

    /**
     * Builds a NewsSection for search from AppConfig values. The ad unit id is read from the
     * banner-ads JSON under "dfp_search_banner_code". If the string is empty or cannot be parsed,
     * or the key is missing, getString throws, the exception is caught and mDfpBannerAd stays
     * null, which onResume treats as "no banner". Section type 7 makes the adapter skip the
     * first-row highlight.
     */
    private SectionHandler.NewsSection getSearchSection() {
        String searchDFPBannerAdId = null;
        SectionHandler.NewsSection newsSection = new SectionHandler.NewsSection();
        newsSection.mSectionId = SectionHandler.NewsSection.SEARCH_SECTION_ID;
        newsSection.mLabel = getString(R.string.search_results);
        newsSection.mParentLabel = null;
        newsSection.mAType = "";

        //Get DFP Banner IDs
        try {

            final String searchBannerAdsString = AppConfig.getBannerAds();
            if(!TextUtils.isEmpty(searchBannerAdsString)) {

                    final JSONObject jonSearchBannerAds = new JSONObject(searchBannerAdsString);
                    searchDFPBannerAdId = jonSearchBannerAds.getString("dfp_search_banner_code");

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        newsSection.mDfpBannerAd = searchDFPBannerAdId;
        newsSection.mUrl = AppConfig.getSearchUrl();
        newsSection.mProductCode = AppConfig.getSearchProductCode();
        newsSection.mUseFeatureStory = false;
        newsSection.mInlineAdFrequency = 0;
        newsSection.mSectionType = 7;
        return newsSection;
    }

    /**
     * Posts to the message view's queue, so it can be called from the background thread; the text
     * changes on the UI thread.
     */
    private void setMessage(final String message) {
        mTvMsg.post(() -> mTvMsg.setText(message));

    }

    /**
     * Returns true only when the text is non-empty and nothing threw before the thread started.
     * Example: "red sox" is saved, logged and shown as "red sox", while mSearchTerm becomes
     * "red/sox". Text made only of spaces also passes the length check; for example, " " becomes
     * "/".
     */
    private boolean doSearch() {
        try {
            String searchText = mEditSearchText.getText().toString();
            if (searchText.length() > 0) {
                mProgressBar.setVisibility(View.VISIBLE);

                setMessage("Searching for \"" + searchText + "\"...");

                String sKeyword = searchText;

                UserPrefs userPrefs = new UserPrefs(getActivity());
                userPrefs.setLastSearchText(searchText);

                FBAnalytics.EventBuilder eb = new FBAnalytics.EventBuilder("SearchContent");
                eb.add("search_term", sKeyword);
                FBAnalytics.logEvent(eb.build());

                Analytics.onSearchEvent("Search", mSection.mUrl, sKeyword);
                WhizGoogleAnalytics.logEvent("Search", "Selection", sKeyword);

                if (searchText.contains(" ")) {
                    searchText = searchText.replaceAll(" ", "/");
                }
                mSection.mSearchTerm = searchText;

                // Hides the soft keyboard so the results list is not covered.
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(
                            mEditSearchText.getWindowToken(), 0);
                }

                // The network call runs off the UI thread, and its result is posted back through
                // the list view. Until the post runs, the old list and adapter stay in place.
                new Thread("Search") {
                    @Override
                    public void run() {
                        ArrayList<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(getActivity(),
                                mSection,
                                false);
                        mListStories.post(() -> {
                            // Replaced here, with the adapter, so the old adapter never reads the new list.
                            mContentList = contentList;
                            if (mContentList == null || mContentList.size() == 0) {
                                setMessage("No results for \"" + sKeyword + "\"");
                            } else {
                                setMessage("Results for \"" + sKeyword + "\"");
                            }
                            mListStories.setAdapter(new ListArrayAdapter());
                            mProgressBar.post(() ->
                                    mProgressBar.setVisibility(View.GONE));

                        });
                    }
                }.start();
                // Formats the time as weekday, month, day, comma, year, then 12-hour time with an
                // AM/PM marker and time zone. It is stamped when the search starts, not when
                // results arrive, and the same string is saved for onResume.
                SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("EEE MMM dd,yyyy hh:mm a z");
                Date currentTime =new Date();
                mTvPubDate.setText(simpleDateTimeFormat.format(currentTime ));

                userPrefs.setLastSearchedDate(simpleDateTimeFormat.format(currentTime ));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The position indexes mContentList directly. This matches the visible rows because the list
     * and adapter are replaced together.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        StoryViewActivity.launchActivity(getActivity(), mSection, mContentList, position);
    }

    /**
     * Generates a Dynamic DFP Ad
     *
     * @param context activity that hosts the ad view
     * @param section section whose DFP banner ad unit is loaded
     */
    private AdView getDFPBannerAd(Activity context, SectionHandler.NewsSection section) {
        // Every call creates a new AdView. If setup throws, the view is still returned and the
        // error is only printed.
        AdView dfpBannerAd = new AdView(context);
        try {
            dfpBannerAd.setAdUnitId(section.mDfpBannerAd);
            dfpBannerAd.setAdSize(AdSize.BANNER);
            AdRequest adRequest = AdUtils.createDFPAdRequest();
            dfpBannerAd.loadAd(adRequest);
            // Keeps the AdRequest as the view's tag, so it can be read back from the view later.
            dfpBannerAd.setTag(adRequest);

            dfpBannerAd.setAdListener(new AdListener() {
                // Opening the ad logs the tap to both Analytics and FBAnalytics, with the type
                // marked as banner and the provider as DFP.
                @Override
                public void onAdOpened() {
                    Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");

                    FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("AdTapped");
                    evtBuilder.add(FBAnalytics.Param.AD_TYPE, "Banner");
                    evtBuilder.add(FBAnalytics.Param.AD_PROVIDER, "DFP");

                    FBAnalytics.logEvent(evtBuilder.build());
                    super.onAdOpened();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dfpBannerAd;
    }

    /**
     * Passes -1 as the layout to ArrayAdapter because getView inflates its own two row layouts.
     * The adapter's own item store is never filled: getCount and getItem read mContentList
     * instead.
     */
    private class ListArrayAdapter extends ArrayAdapter<ContentTable.ContentItem> {

        private final Context mContext = getActivity();
        private final int count;
        private boolean canUsePaidContentIcon;
        private String timeZone;

        public ListArrayAdapter() {
            super(getActivity(), -1);
            this.canUsePaidContentIcon = canUsePaidContentIcon(mSection);
            timeZone = AppConfig.getTimeZone();
            // The row count is taken once at construction, which is why a new adapter is created
            // for every new result list.
            count = mContentList != null ? mContentList.size() : 0;
        }

        /**
         * Requires a product code that is non-empty and is not the text "null". The
         * forcePaidContentIcon resource then allows the icon outright; otherwise a login URL is
         * needed. An empty login URL falls back to the authentication URL for the "piano" login
         * type or the authorization URL for "auth0". Example: product code set, no login URL, type
         * "auth0" and a non-empty authorization URL gives true.
         */
        private boolean canUsePaidContentIcon(SectionHandler.NewsSection section) {
            boolean canUse = (section != null && section.mProductCode != null
                    && section.mProductCode.length() > 0 && !section.mProductCode.equalsIgnoreCase("null"));

            if (canUse) {
                boolean forcePaidContentIcon = getResources().getBoolean(R.bool.forcePaidContentIcon);
                if (forcePaidContentIcon) {
                    return true;
                }
                String loginUrl = AppConfig.getLoginUrl();
                if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                        AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                    loginUrl = AppConfig.getAuthenticationUrl();
                } else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) &&
                        AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                    loginUrl = AppConfig.getAuthorizationUrl();
                }


                canUse = (loginUrl != null && loginUrl.length() > 0 && !loginUrl.equalsIgnoreCase("null"));

            }
            return canUse;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ContentTable.ContentItem getItem(int i) {
            return (mContentList.get(i));
        }

        @Override
        public boolean isEnabled(int position) {
            // Null entries are disabled so they cannot be tapped into StoryViewActivity.
            if (mContentList.get(position) == null)
                return false;
            return super.isEnabled(position);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup target) {
            // Rows come in two kinds: type 1 has an icon and type 2 has text only. A recycled view
            // is reused only when its holder's rowType matches the kind needed; otherwise the
            // matching layout is inflated.
            View view = null;
            try {
                ContentTable.ContentItem contentItem = getItem(i);
                ViewHolder viewHolder = null;
                String iconUrl = contentItem.getIconPath();
                boolean isVideo = false;
                // Without an icon path, the first media entry supplies one: its thumbnail for
                // video or audio, which also marks the row as video, or its media URL otherwise.
                if (TextUtils.isEmpty(iconUrl) || iconUrl.equalsIgnoreCase("null")) {
                    // Check whether user uploaded content has an image
                    String mediaList = contentItem.getMediaList();
                    if (mediaList != null) {
                        try {
                            JSONArray jaMedia = new JSONArray(mediaList);
                            if (jaMedia.length() > 0 && !jaMedia.isNull(0)) {
                                JSONObject jsonObject = jaMedia.getJSONObject(0);
                                String type = jsonObject.optString("type");
                                if (type.equalsIgnoreCase("video") ||
                                        type.equalsIgnoreCase("audio")) {
                                    iconUrl = jsonObject.optString("thumbnail");
                                    isVideo = true;
                                } else {
                                    iconUrl = jsonObject.optString("media");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                final boolean hasIcon = (!TextUtils.isEmpty(iconUrl) && !iconUrl.equalsIgnoreCase("null"));
                if (!hasIcon) {
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder != null && viewHolder.rowType == 2) {
                            view = convertView;
                        }
                    }
                    if (view == null) {
                        view = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);
                        viewHolder = new ViewHolder();
                        viewHolder.rowType = 2;
                        viewHolder.title = view.findViewById(R.id.title);
                        viewHolder.desc = view.findViewById(R.id.description);
                        view.setTag(viewHolder);
                    }
                } else {
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder != null && viewHolder.rowType == 1) {
                            view = convertView;
                            // A reused icon row is cleared before Glide loads the new image, so
                            // the previous item's picture is not left on the row while loading.
                            viewHolder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
                        }
                    }
                    if (view == null) {
                        view = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);
                        viewHolder = new ViewHolder();
                        viewHolder.rowType = 1;
                        viewHolder.title = view.findViewById(R.id.title);
                        viewHolder.desc = view.findViewById(R.id.description);
                        viewHolder.icon = view.findViewById(R.id.icon);
                        viewHolder.contentType = view.findViewById(R.id.type);
                        view.setTag(viewHolder);
                    }
                    Glide.with(viewHolder.icon)
                            .load(iconUrl)
                            .into(viewHolder.icon);

                    // The content-type badge shows for video or audio items and is hidden
                    // otherwise, since a recycled row may still carry the last item's setting.
                    if ((isVideo) || contentItem.getType().equals("video") || contentItem.getType().equals("audio")) {
                        viewHolder.contentType.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.contentType.setVisibility(View.GONE);
                    }

                }
                // Sections of type 4 and 7 never highlight the first row
                if ((mSection.mSectionType == 4)
                        || (mSection.mSectionType == 7)
                        || (i != 0) || !hasIcon) {
                    viewHolder.title.setTextColor(Color.BLACK);
                    viewHolder.desc.setTextColor(Color.DKGRAY);
                } else {
                    viewHolder.title.setTextColor(Color.WHITE);
                    viewHolder.desc.setTextColor(Color.LTGRAY);
                }
                // The paid icon is an ImageSpan over the first of two leading spaces, and the
                // second space separates it from the title. ALIGN_CENTER is used only from Android
                // Q onward.
                if (viewHolder.title != null && contentItem.getTitle() != null) {
                    String title = contentItem.getTitle();
                    title = Utils.stripHTMLTags(title);
                    boolean isPaidContent = contentItem.isPaid();
                    if (canUsePaidContentIcon && isPaidContent) {
                        // For type 4 the check is repeated against the item's own section. The
                        // result is written to the adapter field, so later rows start from that
                        // value.
                        if (mSection.mSectionType == 4) {
                            SectionHandler.NewsSection savedContentSection = SectionHandler.getSection(contentItem.getSectionID());
                            canUsePaidContentIcon = canUsePaidContentIcon(savedContentSection);
                        }
                        if (canUsePaidContentIcon) {
                            ImageSpan is;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                is = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
                            } else {
                                is = new ImageSpan(mContext, R.drawable.paid_content);
                            }
                            SpannableString ss = new SpannableString("  " + title);
                            ss.setSpan(is, 0, 1, 0);
                            viewHolder.title.setText(ss);
                        } else {
                            viewHolder.title.setText(title);
                        }
                    } else {
                        viewHolder.title.setText(title);
                    }
                }
                // The modified publication date is preferred, with the plain publication date as
                // fallback.
                Timestamp noteDate = contentItem.getModifiedPubDate();
                if (noteDate == null) {
                    noteDate = contentItem.getPubDate();
                }
                if (viewHolder.desc != null && noteDate != null) {
                    // The date is converted to local time only when the section has no URL and a
                    // time zone is configured. The timestamp color then replaces the description
                    // color set above.
                    if (mSection.mUrl == null && timeZone != null && timeZone.length() > 0) {
                        noteDate = ArticleTimeStamp.convertToLocalTime(noteDate, timeZone);
                    }
                    int timeStampColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, noteDate));
                    String timeStampValue = ArticleTimeStamp.getTimeStamp(mContext, noteDate, false);
                    timeStampValue = Utils.stripHTMLTags(timeStampValue);
                    viewHolder.desc.setText(timeStampValue);
                    viewHolder.desc.setTextColor(timeStampColor);
                }
                viewHolder.position = i;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If building the row failed, an empty View is returned so the ListView never gets
            // null. Every real row gets the fixed height savedSectionRowHeight.
            if (view == null) {
                Log.w("MFApp", "Something went wrong here...");
            } else {
                int rowHeight = (int) getResources().getDimension(R.dimen.savedSectionRowHeight);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            }
            return view == null ? new View(getActivity()) : view;
        }

        /**
         * Holds a row's views, found once when the row is inflated. rowType decides whether a
         * recycled row can be reused. icon and contentType are set only for type 1 rows.
         */
        private class ViewHolder {

            int rowType;
            public TextView title;
            public TextView desc;
            public View view;
            public TextView pubDate;
            public ImageView icon;
            public ImageView contentType;
            public TextView photoCount;
            public int position;

        }
    }
}

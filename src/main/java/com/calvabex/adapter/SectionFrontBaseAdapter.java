/*
 * Lays out a section's stories as a grid of list rows, one story per cell, and takes the column
 * count from device type and orientation on every call. getCount and getItem map row positions to
 * content indexes by that count. getView either returns a subclass-supplied row layout or builds a
 * weighted horizontal row of cells from createStoryCell. Each cell picks its layout by whether an
 * image URL can be found, marks paid stories with a lock image when a login is configured, and
 * shows a coloured timestamp. The content list is kept by reference and read on each call.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The story list of a section front. Each list row holds one item per column (more than one column
 * on tablets). A cell's tag is the item's index in the content list and its click goes to the host
 * activity, which opens that item.
 */
public class SectionFrontBaseAdapter extends BaseAdapter {

    protected final Context mContext;
    protected final SectionHandler.NewsSection mSection;
    protected final ArrayList<ContentTable.ContentItem> mContentList;
    private final ListView mListView;
    // Cell layouts for stories with and without an image; -1 when a subclass sets its own row layout.
    private final int mRowWithIconResId;
    private final int mRowWithoutIconResId;
    private int mRowLayoutResId = -1;
    /**
     * Read once at construction, so a later change in AppConfig does not reach this adapter.
     */
    private final String mTimeZone;

    public static class ViewHolder {
        public TextView title;
        public TextView pubDate;
        public TextView desc;
        public TextView segmentTitle;
        public ImageView icon;
        public ImageView contentType;
        public ImageView downloadIcon;
        public ImageView playSegmentIcon;
        public LinearLayout linearLayout;
        public View view;
    }

    public SectionFrontBaseAdapter(Context context, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList,
                                   ListView listView, int rowWithIconResId, int rowWithoutIconResId) {
        mContext = context;
        mSection = section;
        // A null list becomes an empty one, so the counts below never meet null.
        mContentList = contentList != null ? contentList : new ArrayList<>();
        mListView = listView;
        mRowWithIconResId = rowWithIconResId;
        mRowWithoutIconResId = rowWithoutIconResId;
        mTimeZone = AppConfig.getTimeZone();
    }

    /**
     * A row layout holding the cells col1..col3, which the subclass fills itself.
     */
    public void setRowLayoutResource(int rowLayoutResId) {
        mRowLayoutResId = rowLayoutResId;
    }

    // One column on phones; two on tablets in portrait and three in landscape.
    public int getListColumnCount() {
        if (MFApp.isPhone())
            return 1;
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /**
     * The paid-content icon shows only for a section with a product code when a login is
     * configured (the piano or auth0 URL standing in for a missing login URL).
     */
    public boolean canShowLockIcon(SectionHandler.NewsSection section) {
        // The literal text "null" counts as no product code, as it does for the login URL below.
        if (section == null || TextUtils.isEmpty(section.mProductCode) || section.mProductCode.equalsIgnoreCase("null"))
            return false;
        String loginUrl = AppConfig.getLoginUrl();
        String loginType = AppConfig.getLoginType();
        // A configured login URL wins. Only when it is empty does the login type pick a fallback
        // URL, and any other type leaves it empty, so no lock shows.
        if (TextUtils.isEmpty(loginUrl) && "piano".equalsIgnoreCase(loginType))
            loginUrl = AppConfig.getAuthenticationUrl();
        else if (TextUtils.isEmpty(loginUrl) && "auth0".equalsIgnoreCase(loginType))
            loginUrl = AppConfig.getAuthorizationUrl();
        return !TextUtils.isEmpty(loginUrl) && !loginUrl.equalsIgnoreCase("null");
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public View getParentView() {
        return mListView;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        int colCount = getListColumnCount();
        // Ceiling division: 7 items over 3 columns give (7 + 2) / 3 = 3 rows, the last holding one
        // story; an empty list gives 0 rows.
        return (mContentList.size() + colCount - 1) / colCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's first story: row 2 with 3 columns is content index 6.
        return mContentList.get(position * getListColumnCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mRowLayoutResId != -1) {
            // A recycled row carrying a ViewHolder tag is returned as is; filling its cells
            // col1..col3 is left to the subclass.
            if (convertView != null && convertView.getTag() instanceof ViewHolder)
                return convertView;
            View row = LayoutInflater.from(mContext).inflate(mRowLayoutResId, parent, false);
            row.setTag(new ViewHolder());
            return row;
        }

        int colCount = getListColumnCount();
        // convertView is not reused on this path; each call builds a fresh row for the current
        // column count.
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals the column count and each cell has width 0 and weight 1, so the
        // columns share the width equally.
        row.setWeightSum(colCount);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.sectionFrontRowHeight)));
        for (int col = 0; col < colCount; col++) {
            // Row 2, column 1 with 3 columns is index 7; past the list's end an empty View fills
            // the cell so the stories before it keep their width.
            int contentIndex = position * colCount + col;
            View cell = contentIndex < mContentList.size() ? createStoryCell(contentIndex, row) : new View(mContext);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return row;
    }

    private View createStoryCell(int contentIndex, ViewGroup row) {
        ContentTable.ContentItem item = mContentList.get(contentIndex);
        // Without an icon path the first media entry gives the image: the thumbnail of a video or
        // audio, else the photo itself.
        String iconUrl = item.getIconPath();
        boolean isMedia = "video".equals(item.getType()) || "audio".equals(item.getType());
        // An empty path and the text "null" both count as missing. A mediaList that is not a JSON
        // array is logged, and the icon path keeps its value.
        if ((TextUtils.isEmpty(iconUrl) || iconUrl.equalsIgnoreCase("null")) && item.getMediaList() != null) {
            try {
                JSONArray media = new JSONArray(item.getMediaList());
                if (media.length() > 0 && !media.isNull(0)) {
                    JSONObject first = media.getJSONObject(0);
                    String type = first.optString("type");
                    boolean isVideo = type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio");
                    // A video or audio entry gives its "thumbnail" field and any other type its
                    // "media" field; optString yields "" for a missing field, which hasIcon then
                    // treats as no image.
                    iconUrl = first.optString(isVideo ? "thumbnail" : "media");
                    // The type badge shows when either the item or its first media entry is video
                    // or audio.
                    isMedia |= isVideo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean hasIcon = !TextUtils.isEmpty(iconUrl) && !iconUrl.equalsIgnoreCase("null");

        View cell = LayoutInflater.from(mContext).inflate(hasIcon ? mRowWithIconResId : mRowWithoutIconResId, row, false);
        ViewHolder holder = new ViewHolder();
        holder.title = cell.findViewById(R.id.title);
        holder.desc = cell.findViewById(R.id.description);
        if (hasIcon) {
            holder.icon = cell.findViewById(R.id.icon);
            // The icon and type badge are looked up only in the with-icon layout; the without-icon
            // layout is never asked for them.
            holder.contentType = cell.findViewById(R.id.type);
            Glide.with(holder.icon).load(iconUrl).into(holder.icon);
            holder.contentType.setVisibility(isMedia ? View.VISIBLE : View.GONE);
        }
        holder.title.setTextColor(Color.BLACK);
        holder.desc.setTextColor(Color.DKGRAY);

        if (item.getTitle() != null) {
            String title = Utils.stripHTMLTags(item.getTitle());
            if (item.isPaid() && canShowLockIcon(SectionHandler.getSection(item.getSectionID()))) {
                // ImageSpan centre alignment exists only from API 29 (Q); earlier versions use the
                // default bottom alignment.
                ImageSpan imageSpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER)
                        : new ImageSpan(mContext, R.drawable.paid_content);
                SpannableString spannable = new SpannableString("  " + title);
                // The span covers the first of the two leading spaces, so the lock image replaces
                // it and the second space separates it from the title.
                spannable.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(spannable);
            } else {
                holder.title.setText(title);
            }
        }

        Timestamp pubDate = item.getModifiedPubDate() != null ? item.getModifiedPubDate() : item.getPubDate();
        if (pubDate != null) {
            // Dates are converted to the configured time zone only for sections without a feed
            // URL.
            if (mSection.mUrl == null && !TextUtils.isEmpty(mTimeZone))
                pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, mTimeZone);
            holder.desc.setText(Utils.stripHTMLTags(ArticleTimeStamp.getTimeStamp(mContext, pubDate, false)));
            holder.desc.setTextColor(Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, pubDate)));
        }

        // The tag is the content index, not the row position, so the click handler opens the exact
        // story.
        cell.setTag(contentIndex);
        // Cells respond to taps only when the context itself is a click listener.
        if (mContext instanceof View.OnClickListener)
            cell.setOnClickListener((View.OnClickListener) mContext);
        return cell;
    }
}

/*
 * Creates and reads a SQLite table of publication sections, one row per section with its feed
 * settings, ad unit strings and a last-download time. Rows go in through addSection with
 * caller-built ContentValues and are cleared by deleteAllSections. getSectionList maps rows into
 * Section objects, while getColumn serves the single-value lookups by section id behind
 * getLastUpdated and getVideoChatInfo. Database errors are caught and printed, and the methods
 * fall back to null or -1 instead of throwing.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The "category" table: the sections of the publication, as Database.saveSections writes them,
 * plus the time each section's stories were last downloaded.
 */
public class SectionTable {

    public static final String SECTION_TABLE = "category";

    /**
     * _id is an INTEGER without PRIMARY KEY or UNIQUE, so duplicate ids can be inserted;
     * setLastUpdated then updates every matching row and getColumn reads whichever row comes
     * first.
     */
    public static final String KEY_SECTION_ID = "_id";
    /**
     * Rows inserted without a parent get 0 from the column default; getSectionList filters on this
     * column unless it is given -1.
     */
    public static final String KEY_PARENT_ID = "parent_id";
    /**
     * Stored exactly as setLastUpdated receives it; the column default of 0 reads back as never
     * updated.
     */
    public static final String KEY_LAST_UPDATED = "last_updated";
    public static final String KEY_VIDEO_CHAT_INFO = "video_chat_info";

    public void createSectionTable(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS leaves an existing table untouched, so a table created earlier with
            // fewer columns is not altered here. getSectionList would then throw on a missing
            // column, which its catch turns into a null or partial list. The column "order" is
            // quoted because ORDER is an SQL keyword, and an orderBy naming it must quote it too.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SECTION_TABLE + " ("
                    + KEY_SECTION_ID + " INTEGER, "
                    + KEY_PARENT_ID + " INTEGER DEFAULT 0, "
                    + "name TEXT, atype TEXT, label TEXT, source_uri TEXT, "
                    + "\"order\" INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, favorite_order INTEGER DEFAULT 0, "
                    + "product_code TEXT, device TEXT, use_feature_story INTEGER DEFAULT 0, "
                    + "inline_ad_frequency INTEGER DEFAULT 0, parser_type TEXT, dfp_banner_ad TEXT, "
                    + "dfp_banner_ad_json TEXT, dfp_interstitial_ad_json TEXT, dfp_fullpage_ad_portrait TEXT, "
                    + "dfp_fullpage_ad_landscape TEXT, dfp_article_ad_landscape TEXT, dfp_article_ad_portrait TEXT, "
                    + "preroll_url_phone TEXT, icon_url TEXT, " + KEY_VIDEO_CHAT_INFO + " TEXT, extra_info TEXT, "
                    + KEY_LAST_UPDATED + " INTEGER DEFAULT 0)");
        } catch (Exception e) {
            // A failed CREATE is only printed; later queries on the missing table fail inside
            // their own catches.
            e.printStackTrace();
        }
    }

    /**
     * Takes the database from the caller instead of Database.getDB(), so it runs on whatever
     * handle the caller passes, including one inside the caller's transaction.
     */
    public long addSection(SQLiteDatabase db, ContentValues values) {
        try {
            // Returns the new row id. SQLiteDatabase.insert returns -1 when the insert fails, and
            // the catch gives -1 for a thrown error as well. Keys in values must be column names
            // of this table.
            return db.insert(SECTION_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void deleteAllSections() {
        try {
            // Removes every row, last-updated times included, but keeps the table.
            Database.getDB().delete(SECTION_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows of one parent, or all rows for -1, in the given order. Null when there are none.
     */
    public ArrayList<Section> getSectionList(int parentId, String orderBy) {
        // Stays null unless the cursor has a first row, so a parent with no children yields null
        // rather than an empty list.
        ArrayList<Section> list = null;
        Cursor cursor = null;
        try {
            // -1 is the only sentinel; any other value, including 0, is matched against parent_id,
            // so getSectionList(0, null) returns the rows inserted without a parent id. A null
            // orderBy leaves the row order to SQLite.
            if (parentId == -1)
                cursor = Database.getDB().query(SECTION_TABLE, null, null, null, null, null, orderBy);
            else
                cursor = Database.getDB().query(SECTION_TABLE, null, KEY_PARENT_ID + "=?",
                        new String[]{String.valueOf(parentId)}, null, null, orderBy);
            if (cursor.moveToFirst()) {
                list = new ArrayList<>(cursor.getCount());
                do {
                    // Fields are assigned directly, which works because Section is a nested class
                    // and its private fields are visible here. The order, favorite_order and
                    // last_updated columns are not read into it.
                    Section section = new Section();
                    // getColumnIndexOrThrow throws when a column is absent; the catch then returns
                    // the list built so far, which is null if the first row fails.
                    section.mSectionId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SECTION_ID));
                    section.mParentId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PARENT_ID));
                    section.mSectionName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    section.mSectionAType = cursor.getString(cursor.getColumnIndexOrThrow("atype"));
                    section.mSectionLabel = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                    section.mSourceUri = cursor.getString(cursor.getColumnIndexOrThrow("source_uri"));
                    // Integer flags become booleans by a non-zero test: 0 is false, 1 or any other
                    // value is true.
                    section.mFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0;
                    section.mProductCode = cursor.getString(cursor.getColumnIndexOrThrow("product_code"));
                    section.mDevice = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                    section.mUseFeatureStory = cursor.getInt(cursor.getColumnIndexOrThrow("use_feature_story")) != 0;
                    section.mInlineAdFrequency = cursor.getInt(cursor.getColumnIndexOrThrow("inline_ad_frequency"));
                    section.mParserType = cursor.getString(cursor.getColumnIndexOrThrow("parser_type"));
                    section.mDfpBannerAd = cursor.getString(cursor.getColumnIndexOrThrow("dfp_banner_ad"));
                    // The two JSON ad columns are kept as raw text; nothing here parses them.
                    section.mBannerAds = cursor.getString(cursor.getColumnIndexOrThrow("dfp_banner_ad_json"));
                    section.mInterstitialAds = cursor.getString(cursor.getColumnIndexOrThrow("dfp_interstitial_ad_json"));
                    section.mDfpFullPageAdPortrait = cursor.getString(cursor.getColumnIndexOrThrow("dfp_fullpage_ad_portrait"));
                    section.mDfpFullPageAdLandscape = cursor.getString(cursor.getColumnIndexOrThrow("dfp_fullpage_ad_landscape"));
                    section.mDfpArticleAdLandscape = cursor.getString(cursor.getColumnIndexOrThrow("dfp_article_ad_landscape"));
                    section.mDfpArticleAdPortrait = cursor.getString(cursor.getColumnIndexOrThrow("dfp_article_ad_portrait"));
                    section.mPrerollAdUrl = cursor.getString(cursor.getColumnIndexOrThrow("preroll_url_phone"));
                    section.mIconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
                    section.mVideoChatInfo = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VIDEO_CHAT_INFO));
                    section.mExtraInfo = cursor.getString(cursor.getColumnIndexOrThrow("extra_info"));
                    list.add(section);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released even when mapping throws partway.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return list;
    }

    // 0 when the section is unknown or its stories were never stored.
    public long getLastUpdated(int sectionId) {
        // getColumn gives null both for an unknown section and for a NULL value, and both read as
        // 0. Otherwise the stored text is parsed as a long, so "12345" gives 12345.
        String value = getColumn(sectionId, KEY_LAST_UPDATED);
        return value == null ? 0 : Long.parseLong(value);
    }

    public void setLastUpdated(int sectionId, long time) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_LAST_UPDATED, time);
            // Only rows whose _id matches are changed; for an unknown id nothing is updated and
            // getLastUpdated keeps returning 0.
            Database.getDB().update(SECTION_TABLE, values, KEY_SECTION_ID + "=?", new String[]{String.valueOf(sectionId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVideoChatInfo(int sectionId) {
        // Null when no section has this id or its video_chat_info is NULL.
        return getColumn(sectionId, KEY_VIDEO_CHAT_INFO);
    }

    /**
     * Returns the given column of the first row with this _id as a string, reading INTEGER columns
     * such as last_updated through getString. The result is null when there is no row, the value
     * is NULL, or the query fails.
     */
    private String getColumn(int sectionId, String column) {
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query(SECTION_TABLE, new String[]{column}, KEY_SECTION_ID + "=?",
                    new String[]{String.valueOf(sectionId)}, null, null, null);
            if (cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * One category of the publication feed.
     */
    public static class Section {
        /**
         * Filled from the table by getSectionList or through the setters; a setter changes only
         * this object, and nothing here writes it back to the table.
         */
        private int mSectionId;
        private int mParentId;
        private boolean mFavorite;
        private boolean mUseFeatureStory;
        private String mProductCode;
        private String mSectionName;
        private String mSectionLabel;
        /**
         * Read from the atype column.
         */
        private String mSectionAType;
        private String mParserType;
        private String mSourceUri;
        private String mIconUrl;
        private String mDevice;
        private String mVideoChatInfo;
        private String mExtraInfo;
        /**
         * Read straight from inline_ad_frequency, whose column default is 0.
         */
        private int mInlineAdFrequency;
        private String mDfpBannerAd;
        private String mDfpFullPageAdLandscape;
        private String mDfpFullPageAdPortrait;
        private String mDfpArticleAdLandscape;
        private String mDfpArticleAdPortrait;
        private String mPrerollAdUrl;
        /**
         * Holds the dfp_banner_ad_json text, apart from mDfpBannerAd, which holds dfp_banner_ad.
         */
        private String mBannerAds;
        /**
         * Holds the dfp_interstitial_ad_json text.
         */
        private String mInterstitialAds;

        /**
         * The feed's device value names the devices a section is for: "phone", "tablet" (or
         * "ipad"), both, or "all". An empty value means all devices.
         */
        public boolean canInclude(boolean isTablet) {
            // An empty value, or the literal text "null" in any case, counts as every device.
            if (TextUtils.isEmpty(mDevice) || mDevice.equalsIgnoreCase("null"))
                return true;
            String device = mDevice.toLowerCase();
            // Matches are substrings of the lowercased value. For example, "Phone,Tablet" becomes
            // "phone,tablet" and passes on both device kinds, and any value containing "all" or
            // "both" passes everywhere.
            if (device.contains("all") || device.contains("both"))
                return true;
            // Otherwise a tablet needs "tablet" or "ipad" in the value and a phone needs "phone".
            // For example, "iPad" lowercases to "ipad", which gives true for a tablet and false
            // for a phone.
            return isTablet ? (device.contains("tablet") || device.contains("ipad")) : device.contains("phone");
        }

        public int getSectionId() {
            return mSectionId;
        }

        public void setSectionId(int sectionId) {
            mSectionId = sectionId;
        }

        public int getParentId() {
            return mParentId;
        }

        public void setParentId(int parentId) {
            mParentId = parentId;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public void setFavorite(boolean favorite) {
            mFavorite = favorite;
        }

        public boolean getUseFeatureStory() {
            return mUseFeatureStory;
        }

        public void setUseFeatureStory(boolean useFeatureStory) {
            mUseFeatureStory = useFeatureStory;
        }

        public String getProductCode() {
            return mProductCode;
        }

        public void setProductCode(String productCode) {
            mProductCode = productCode;
        }

        public String getSectionName() {
            return mSectionName;
        }

        public void setSectionName(String sectionName) {
            mSectionName = sectionName;
        }

        public String getSectionLabel() {
            return mSectionLabel;
        }

        public void setSectionLabel(String sectionLabel) {
            mSectionLabel = sectionLabel;
        }

        public String getSectionAType() {
            return mSectionAType;
        }

        public void setSectionAType(String sectionAType) {
            mSectionAType = sectionAType;
        }

        public String getParserType() {
            return mParserType;
        }

        public void setParserType(String parserType) {
            mParserType = parserType;
        }

        public String getSourceUri() {
            return mSourceUri;
        }

        public void setSourceUri(String sourceUri) {
            mSourceUri = sourceUri;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
        }

        public String getDevice() {
            return mDevice;
        }

        public void setDevice(String device) {
            mDevice = device;
        }

        public String getVideoChatInfo() {
            return mVideoChatInfo;
        }

        public void setVideoChatInfo(String videoChatInfo) {
            mVideoChatInfo = videoChatInfo;
        }

        public String getExtraInfo() {
            return mExtraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            mExtraInfo = extraInfo;
        }

        public int getInlineAdFrequency() {
            return mInlineAdFrequency;
        }

        public void setInlineAdFrequency(int inlineAdFrequency) {
            mInlineAdFrequency = inlineAdFrequency;
        }

        public String getDfpBannerAd() {
            return mDfpBannerAd;
        }

        public void setDfpBannerAd(String dfpBannerAd) {
            mDfpBannerAd = dfpBannerAd;
        }

        public String getDfpFullPageAdLandscape() {
            return mDfpFullPageAdLandscape;
        }

        public void setDfpFullPageAdLandscape(String dfpFullPageAdLandscape) {
            mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
        }

        public String getDfpFullPageAdPortrait() {
            return mDfpFullPageAdPortrait;
        }

        public void setDfpFullPageAdPortrait(String dfpFullPageAdPortrait) {
            mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
        }

        public String getDfpArticleAdLandscape() {
            return mDfpArticleAdLandscape;
        }

        public void setDfpArticleAdLandscape(String dfpArticleAdLandscape) {
            mDfpArticleAdLandscape = dfpArticleAdLandscape;
        }

        public String getDfpArticleAdPortrait() {
            return mDfpArticleAdPortrait;
        }

        public void setDfpArticleAdPortrait(String dfpArticleAdPortrait) {
            mDfpArticleAdPortrait = dfpArticleAdPortrait;
        }

        public String getPrerollAdUrl() {
            return mPrerollAdUrl;
        }

        public void setPrerollAdUrl(String prerollAdUrl) {
            mPrerollAdUrl = prerollAdUrl;
        }

        public String getBannerAds() {
            return mBannerAds;
        }

        public void setBannerAds(String bannerAds) {
            mBannerAds = bannerAds;
        }

        public String getInterstitialAds() {
            return mInterstitialAds;
        }

        public void setInterstitialAds(String interstitialAds) {
            mInterstitialAds = interstitialAds;
        }
    }
}

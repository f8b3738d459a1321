/*
 * Keeps one process-wide SQLite connection for the feed database and writes section and content
 * lists into it in batches. initDatabase must run first. It records the database folder, reads the
 * schema version from resources and lets the open helper create the tables. On a version change it
 * drops and recreates them instead, then tells the registered listener. Every save method shares
 * the static mDatabase handle, wraps its inserts in one transaction and ends it in a finally
 * block. getDB reopens that handle from the stored path when it is missing, closed or read-only.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    /**
     * File name given to the helper, and joined to DB_PATH when getDB opens the file directly.
     */
    private static final String DB_NAME = "FeedDatabase.db";

    /**
     * Set by initDB and replaced by getDB; it stays null until initDatabase has run, and
     * initDatabase checks it so that it runs only once.
     */
    private static SQLiteDatabase mDatabase;
    /**
     * Database folder with a trailing slash, filled in by initDatabase; getDB cannot build a path
     * without it.
     */
    private static String DB_PATH;

    /**
     * Does nothing once a handle exists, so repeated calls keep the first connection; the helper
     * object is not stored, only the handle its constructor opens.
     */
    public static void initDatabase(Context context){
        if(mDatabase == null) {
            DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
            // Raising this resource value makes the helper call onUpgrade on the next open.
            int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
            new Database(context, dbVersion);
        }
    }

    private Database(Context context, int dbVersion) {
        super(context, DB_NAME, null, dbVersion);
        // Opening here rather than lazily makes onCreate or onUpgrade run during initDatabase.
        initDB();
    }

    private void initDB(){
        try {
            // getWritableDatabase creates or upgrades the schema as needed; if it throws, the
            // error is printed and the open is tried again below, where a second failure
            // propagates out of initDatabase.
            mDatabase = getWritableDatabase();
            if (mDatabase == null)
                mDatabase = getDB();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mDatabase == null)
            mDatabase = getWritableDatabase();
    }

    /**
     * Static, so a listener set before initDatabase is seen by onUpgrade, the only place it is
     * called.
     */
    private static DatabaseChangeListener mDatabaseChangeListener;

    // on creation of database
    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
            // Builds the three tables through their table classes; the SQLException in the
            // signature lets creation errors leave the helper.
            new ContentTable().createContentTable(db);
            new SectionTable().createSectionTable(db);
            new ProductsTable().createProductsTable(db);
    }

    // on upgrade database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when version is changed.
        if (oldVersion != newVersion) {
            // All four tables are dropped and rebuilt from scratch, so every stored row is lost
            // when the version changes.
            db.execSQL("DROP TABLE IF EXISTS content");
            db.execSQL("DROP TABLE IF EXISTS saved_content");
            db.execSQL("DROP TABLE IF EXISTS category");
            db.execSQL("DROP TABLE IF EXISTS productCodes");
            onCreate(db);
                // Runs after the schema is rebuilt, so the listener sees the new, empty tables.
                mDatabaseChangeListener.onDatabaseChanged();
        }
    }

    //Sections

    public static ArrayList<SectionTable.Section> parseSections(final Context context, final ArrayList<SectionTable.Section> sections) {
        // Hands the list back at once while the save runs on a background thread, so the rows may
        // not be written yet when this returns; the ad section id passed is 0, so any section with
        // id 0 is skipped.
        try {
            Thread sectionsThread = new Thread("SaveSections()") {
                @Override
                public void run() {
                    saveSections(context, sections, 0);
                }
            };
            sectionsThread.start();
            return sections;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void saveSections(Context context, ArrayList<SectionTable.Section> sections, int adSectionId) {
        try {
            SectionTable sectionTable = new SectionTable();
            // Runs before the transaction starts, so this step is not rolled back if a later
            // insert fails.
            sectionTable.deleteAllSections();
            int counter = 0;
            UserPrefs userPrefs = new UserPrefs(context);
            // The cache flag stays false unless the loop finishes with a non-empty input list, so
            // a failed save leaves it off.
            userPrefs.setCacheAvailable(false);
            mDatabase.beginTransaction();
            int size = sections.size();
            for (counter = 0; counter < size; counter ++) {
                // A skipped section still advances counter, so order keeps input positions with a
                // gap: ids 5, 9, 7 with adSectionId 9 give row 5 with order 0 and row 7 with order
                // 2.
                if (sections.get(counter).getSectionId() == adSectionId) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("_id", sections.get(counter).getSectionId());
                values.put("parent_id", sections.get(counter).getParentId());
                values.put("name", sections.get(counter).getSectionName());
                values.put("atype", sections.get(counter).getSectionAType());
                values.put("label", sections.get(counter).getSectionLabel());
                values.put("source_uri", sections.get(counter).getSourceUri());
                // order is an SQL keyword, so the column name is quoted.
                values.put("\"order\"", counter);
                values.put("favorite", sections.get(counter).isFavorite());
                // favorite_order starts out equal to order.
                values.put("favorite_order", counter);
                values.put("product_code", sections.get(counter).getProductCode());
                values.put("device", sections.get(counter).getDevice());
                values.put("use_feature_story", sections.get(counter).getUseFeatureStory());
                values.put("inline_ad_frequency", sections.get(counter).getInlineAdFrequency());
                values.put("parser_type", sections.get(counter).getParserType());
                values.put("dfp_banner_ad", sections.get(counter).getDfpBannerAd());
                values.put("dfp_banner_ad_json", sections.get(counter).getBannerAds());
                values.put("dfp_interstitial_ad_json", sections.get(counter).getInterstitialAds());
                values.put("dfp_fullpage_ad_portrait", sections.get(counter).getDfpFullPageAdPortrait());
                values.put("dfp_fullpage_ad_landscape", sections.get(counter).getDfpFullPageAdLandscape());
                values.put("dfp_article_ad_landscape", sections.get(counter).getDfpArticleAdLandscape());
                values.put("dfp_article_ad_portrait", sections.get(counter).getDfpArticleAdPortrait());
                values.put("preroll_url_phone", sections.get(counter).getPrerollAdUrl());
                values.put("icon_url", sections.get(counter).getIconUrl());
                values.put("video_chat_info", sections.get(counter).getVideoChatInfo());
                values.put("extra_info", sections.get(counter).getExtraInfo());
                sectionTable.addSection(mDatabase, values);
            }
            // endTransaction in the finally block commits the batch, or rolls it back if an
            // exception skipped this line.
            mDatabase.setTransactionSuccessful();
            // counter equals size after the loop, so this holds whenever the input was non-empty,
            // even if every entry was the ad section.
            if (size > 0 && counter > 0)
                new UserPrefs(context).setCacheAvailable(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Guards the case where an exception came before beginTransaction, when there is
                // no transaction to end.
                if (mDatabase.inTransaction())
                    mDatabase.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.gc();
        }
    }
    // Insert Content
    public static boolean saveContent(ArrayList<ContentTable.ContentItem> items) {
        try {
            mDatabase.beginTransaction();
            ContentTable contentTable = new ContentTable();
            int size  = items.size();
            for (int counter = 0; counter < size; counter ++) {
                ContentTable.ContentItem contentItem = items.get(counter);
                ContentValues values = new ContentValues();
                values.put("_id", contentItem.getContentId());
                values.put("category_id", contentItem.getSectionID());
                values.put("sub_category_id", contentItem.getSubSectionID());
                values.put("paid", contentItem.isPaid());
                values.put("asset_id", contentItem.getAssetId());
                // Dates are stored as their toString text; a null date leaves the column out of
                // the row.
                if (contentItem.getPubDate() != null)
                    values.put("pub_date", contentItem.getPubDate().toString());
                if (contentItem.getModifiedPubDate() != null)
                    values.put("modified_date", contentItem.getModifiedPubDate().toString());
                values.put("author", contentItem.getAuthor());
                values.put("type", contentItem.getType());
                values.put("subtype", contentItem.getSubType());
                values.put("title", contentItem.getTitle());
                values.put("description", contentItem.getDescription());
                values.put("content", contentItem.getContent());
                values.put("comments_url", contentItem.getCommentsUrl());
                values.put("icon_uri", contentItem.getIconPath());
                values.put("caption", contentItem.getCaption());
                values.put("uri", contentItem.getUri());
                values.put("dfxp", contentItem.getDfxpUri());
                values.put("parent_id", contentItem.getParentId());
                values.put("favorite", contentItem.isFavorite());
                values.put("sticky", contentItem.isSticky());
                values.put("priority", contentItem.getPriority());
                // Records the item's list position, 0 for the first.
                values.put("sort_order", counter);
                values.put("media", contentItem.getMediaList());
                values.put("mediaCount", contentItem.getMediaCount());
                values.put("hasVideo", contentItem.hasVideo());
                values.put("share_url", contentItem.getShareUrl());
                values.put("dai_asset_key", contentItem.getDaiAssetKey());
                values.put("dai_api_key", contentItem.getDaiApikey());
                // Rows go through getDB(), which returns the same handle unless it had been closed
                // or made read-only.
                contentTable.addContent(getDB(), values);
            }
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (mDatabase.inTransaction())
                    mDatabase.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reopens from DB_PATH plus DB_NAME only when the handle is null, closed or read-only, without
     * localized collators and with no read-only flag, so the file opens writable; failures are
     * printed and the current handle, possibly null, is returned.
     */
    public static SQLiteDatabase getDB() {
        try {
            if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly())
                mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mDatabase;
    }

    public static void setDatabaseChangeListener(DatabaseChangeListener databaseChangeListener){
        mDatabaseChangeListener = databaseChangeListener;
    }

    /**
     * Callback fired once onUpgrade has rebuilt the tables.
     */
    public interface DatabaseChangeListener{
        void onDatabaseChanged();
    }
}

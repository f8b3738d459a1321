/*
 * Creates and manages two SQLite tables with the same columns: a content table of items kept per
 * category, and a saved-content table holding copies of items the user keeps. createContentTable
 * must run before the other methods touch either table. Most methods take the database from
 * Database.getDB(), but createContentTable, addContent and getGalleryContent use the one passed
 * in. Rows are read column by column into ContentItem objects, and saveStory copies one content
 * row into the saved table. Most methods catch exceptions and return null, false or -1 instead of
 * throwing, and ContentItem adds serialization, equality by asset id and newest-first ordering.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ContentTable 
{
	/**
	 * Static, unlike the other names, so it can be read without an instance; saveStory writes this
	 * table, and the saved-story lookups and deletes read it.
	 */
	public static final String SAVED_CONTENT_TABLE = "saved_content";
	
	/**
	 * Both create statements are built from the column names below, in the same order, so the two
	 * tables have identical columns.
	 */
	public final String CONTENT_TABLE = "content";
	
	// PrimaryKey: content ID
	public final String KEY_CONTENT_ID = "_id";
	/** Category/Section ID */
	public final String KEY_CATEGORY_ID = "category_id";
	/** Sub-category id if this content item is of type/subtype */
	public final String KEY_SUBCATEGORY_ID = "sub_category_id";
	/** Flag indicating if the content item is paid */
	public final String KEY_PAID = "paid";
	/** ID of this content item */
	public final String KEY_ASSET_ID = "asset_id";
	/** The date when this content item was published */
	public final String KEY_PUBDATE = "pub_date";
	/** Date when this content was modified or last published */
	public final String KEY_MODIFIED_DATE = "modified_date";
	/** Flag indicating if the video uses an offset */
	public final String KEY_OFFSET = "offset";
	/** Content item type e.g. FEATURE, GALLERY */
	public final String KEY_TYPE = "type";
	/** Content item subtype e.g. YOUTUBE, DEFAULT */
	public final String KEY_SUB_TYPE = "subtype";
	/** The title of the content item */
	public final String KEY_TITLE = "title";
	/** Content item description */
	public final String KEY_DESCRIPTION = "description";
	/** Content item icon/thumbnail URI */
	public final String KEY_ICON_URI = "icon_uri";
	/** content item URL */
	public final String KEY_URI = "uri";
	/** Flag indicating if this content item is a favorite*/
	public final String KEY_FAVORITE = "favorite";
	/** Sort order of this content item in the list */
	public final String KEY_ORDER = "sort_order";
	
	/** The name/id of the author of this content item*/
	public final String KEY_AUTHOR = "author";

	/** Content body of this content item */
	public final String KEY_CONTENT = "content";
	
	/** The url which gives the comments of this content item*/
	public final String KEY_COMMENTS_URL = "comments_url";
	
	/** Short description of the video/caption/title etc */
	public final String KEY_CAPTION = "caption";
	/** DFXP url */
	public final String KEY_DFXP_URI = "dfxp";
	/** ID of the parent content item */
	public final String KEY_PARENT_ID = "parent_id";
	/** Flag indicating if this content item is sticky*/
	public final String KEY_STICKY = "sticky";
	/** stores json multimedia records associated with this content item */
	public final String KEY_MEDIA = "media";
	/** Share URL */
	public final String KEY_SHARE_URL = "share_url";
	
	/** store priority or  ranking of a story*/
	public final String KEY_PRIORITY = "priority";
	
	/** Flag indicates whether this item has a video in it */
	public final String KEY_HAS_VIDEO = "hasVideo";
	/** Number of media items */
	public final String KEY_MEDIA_COUNT = "mediaCount";
	
	/** DAI API key */
	public final String KEY_DAI_API_KEY = "dai_api_key";
	/** DAI asset key*/
	public final String KEY_DAI_ASSET_KEY = "dai_asset_key";
	
	/**
	 * Runs two CREATE TABLE IF NOT EXISTS statements, so calling it again on an existing schema
	 * does nothing and adds no new columns to tables that already exist. In each table the primary
	 * key is the pair (category_id, asset_id), so one asset can appear once per category. Because
	 * the key has two columns, _id is an ordinary integer column and not an alias for the rowid. A
	 * failure in either statement is printed and swallowed, and any statement not yet run is
	 * skipped.
	 */
	public void createContentTable(SQLiteDatabase db)
	{
		try
		{
			// content table
			StringBuilder sql = new StringBuilder();
			// The column list ends with the composite key clause, so every column fragment ends
			// with a comma and a space.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(CONTENT_TABLE).append(" (");
			sql.append(KEY_CONTENT_ID).append(" INTEGER, ");
			// Category, sub-category and parent ids default to -1, the same value ContentItem uses
			// for ids that are not set.
			sql.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_PAID).append(" INTEGER DEFAULT 0, ");
			// asset_id, type, title and uri are NOT NULL. SQLiteDatabase.insert reports a row
			// missing any of them by returning -1 rather than by throwing.
			sql.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ");
			// Readers parse both date columns with Timestamp.valueOf, so only text in the form
			// yyyy-mm-dd hh:mm:ss with optional fraction reads back as a date; any other value
			// becomes null.
			sql.append(KEY_PUBDATE).append(" DATE, ");
			sql.append(KEY_MODIFIED_DATE).append(" DATE, ");
			// Declared TEXT, yet every reader takes this column with getInt and tests for
			// non-zero.
			sql.append(KEY_OFFSET).append(" TEXT, ");
			sql.append(KEY_AUTHOR).append(" TEXT, ");
			sql.append(KEY_TYPE).append(" TEXT NOT NULL, ");
			sql.append(KEY_SUB_TYPE).append(" TEXT, ");
			sql.append(KEY_TITLE).append(" TEXT NOT NULL, ");
			sql.append(KEY_DESCRIPTION).append(" TEXT, ");
			// The content body and the comments URL share one builder line; they are still two
			// columns.
			sql.append(KEY_CONTENT).append(" TEXT, ").append(KEY_COMMENTS_URL).append(" TEXT , ");
			sql.append(KEY_ICON_URI).append(" TEXT, ");
			sql.append(KEY_CAPTION).append(" TEXT, ");
			sql.append(KEY_URI).append(" TEXT NOT NULL, ");
			sql.append(KEY_DFXP_URI).append(" TEXT, ");
			sql.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_MEDIA).append(" TEXT, ");
			sql.append(KEY_SHARE_URL).append(" TEXT, ");
			sql.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ");
			// media count integer default 0
			sql.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ");
			// dai_api_key
			sql.append(KEY_DAI_API_KEY).append(" TEXT, ");
			// dai_asset_key
			sql.append(KEY_DAI_ASSET_KEY).append(" TEXT, ");
			// primary key
			sql.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(KEY_ASSET_ID).append(")");
			// Closes the column list opened after the table name.
			sql.append(") ");
			
			
			// If this statement fails, the catch skips the saved table as well.
			db.execSQL(sql.toString());
			
			// create saved content table
			sql = new StringBuilder();
			// Same columns, defaults and key as the content table, so saveStory can copy a row
			// into it field by field.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(SAVED_CONTENT_TABLE).append(" (");
			sql.append(KEY_CONTENT_ID).append(" INTEGER, ");
			sql.append(KEY_CATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_SUBCATEGORY_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_PAID).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_ASSET_ID).append(" TEXT NOT NULL, ");
			sql.append(KEY_PUBDATE).append(" DATE, ");
			sql.append(KEY_MODIFIED_DATE).append(" DATE, ");
			sql.append(KEY_OFFSET).append(" TEXT, ");
			sql.append(KEY_AUTHOR).append(" TEXT, ");
			sql.append(KEY_TYPE).append(" TEXT NOT NULL, ");
			sql.append(KEY_SUB_TYPE).append(" TEXT, ");
			sql.append(KEY_TITLE).append(" TEXT NOT NULL, ");
			sql.append(KEY_DESCRIPTION).append(" TEXT, ");
			sql.append(KEY_CONTENT).append(" TEXT, ").append(KEY_COMMENTS_URL).append(" TEXT , ");
			sql.append(KEY_ICON_URI).append(" TEXT, ");
			sql.append(KEY_CAPTION).append(" TEXT, ");
			sql.append(KEY_URI).append(" TEXT NOT NULL, ");
			sql.append(KEY_DFXP_URI).append(" TEXT, ");
			sql.append(KEY_PARENT_ID).append(" INTEGER DEFAULT -1, ");
			sql.append(KEY_FAVORITE).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_STICKY).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_ORDER).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_MEDIA).append(" TEXT, ");
			sql.append(KEY_SHARE_URL).append(" TEXT, ");
			sql.append(KEY_PRIORITY).append(" INTEGER DEFAULT 0, ");
			// media count integer default 0
			sql.append(KEY_MEDIA_COUNT).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_HAS_VIDEO).append(" INTEGER DEFAULT 0, ");
			sql.append(KEY_DAI_API_KEY).append(" TEXT, ");
			sql.append(KEY_DAI_ASSET_KEY).append(" TEXT, ");
			
			// primary key
			sql.append("PRIMARY KEY (").append(KEY_CATEGORY_ID).append(", ").append(KEY_ASSET_ID).append(")");
			sql.append(") ");

			
			// Creates the saved table only after the content table statement has succeeded.
			db.execSQL(sql.toString());
		}
		catch(Exception excp)
		{
			// The exception is printed and not rethrown, so the caller cannot tell that a table is
			// missing.
			excp.printStackTrace();
		}
	}
	
	/**
	 * Inserts one prepared row and returns its rowid, or -1 on failure. db.insert itself returns
	 * -1 on a constraint conflict, such as a repeated (category_id, asset_id) pair, and any
	 * exception that is thrown is swallowed into the same -1.
	 */
	public long addContent(SQLiteDatabase db,ContentValues contentRecord)
	{
		try
		{
			return db.insert(CONTENT_TABLE, null, contentRecord);
		}
		catch(Exception excp)
		{
		}
		
		return -1;
	}	
	
	/**
	 * The saved branch of getStoryContent filters on asset id alone, so categoryId has no effect
	 * here and the first saved row with that id is returned.
	 */
	public ContentItem getSavedStoryContent(String storyId, int categoryId)
	{
		return getStoryContent(storyId, true, categoryId);
	}
	
	/**
	 * Looks up the row for this asset within the given category of the content table.
	 */
	public ContentItem getStoryContent(String storyId, int categoryId)
	{
		return getStoryContent(storyId, false, categoryId);
	}
	
	/**
	 * Returns the first matching row as a ContentItem with most fields filled, or null when
	 * nothing matches or the read fails. The category is concatenated into the selection as a
	 * number, while the asset id is bound as a query argument. The finally block closes the cursor
	 * on every path, including the early return from inside the try.
	 */
	private ContentItem getStoryContent(String storyId, boolean isSaved, int categoryId)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			
			// The saved-table query binds only the asset id, while the content-table query also
			// fixes the category.
			if(isSaved)
			{
				cursor = db.query(SAVED_CONTENT_TABLE, null, KEY_ASSET_ID+"=?", new String[]{storyId}, null, null, null);
			}
			else
			{
				cursor = db.query(CONTENT_TABLE, null,KEY_CATEGORY_ID+"="+categoryId+" AND "+ KEY_ASSET_ID+"=?", new String[]{storyId}, null, null, null);
			}
			
			if(cursor!=null)
			{
				// moveToFirst returns false for an empty result, which falls through to the null
				// return.
				if(cursor.moveToFirst())
		        {
		        	ContentItem content = new ContentItem();
		        	content.setContentId(cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID)));
		        	content.setAssetId(cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
		        	content.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
		        	content.setSubType(cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
		        	content.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
		        	content.setIsPaid(cursor.getInt(cursor.getColumnIndex(KEY_PAID))!=0);
		        	Timestamp mDate = null;
		        	// A null or badly formed date string makes Timestamp.valueOf throw, and the
		        	// empty catch leaves mDate null.
		        	try{mDate = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));}catch(Exception excp){}
		        	content.setPubDate(mDate);
		        	// This catch resets mDate explicitly because it still holds the publish date
		        	// from the step above; without the reset, a bad modified date would copy the
		        	// publish date.
		        	try{mDate = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));}catch(Exception excp){mDate = null;}
		        	content.setModifiedPubDate(mDate);
		        	// A null or non-numeric offset reads as 0, which gives false.
		        	content.setUseOffset(cursor.getInt(cursor.getColumnIndex(KEY_OFFSET))!=0);
		        	
		        	content.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
		        	content.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
		        	content.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
		        	content.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
		        	content.setCommentsUrl(cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
		        	content.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
		        	content.setCaption(cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
		        	
		        	content.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
		        	content.setDfxpUrl(cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
		        	content.setShareUrl(cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));

		        	// Assigned directly rather than through setMediaList, so scanMediaList does
		        	// not run and mediaCount and hasVideo come from their stored columns
		        	// unchanged.
		        	content.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
		        	
		        	content.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
		        	// Any non-zero stored value counts as having video.
		        	content.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO))==0?false:true;
		        	
		        	
		        	content.setDaiApiKey(cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY)));
		        	content.setDaiAssetKey(cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY)));

		        	// Returning inside the try still runs the finally block, so the cursor is
		        	// closed before the item reaches the caller.
		        	return content;
		        }	
			}
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
			{
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Reverse lookup that returns the asset id of the row in this section whose uri matches the
	 * given URL exactly, or null. Only asset_id is projected, so column 0 is that value. If
	 * several rows in the section share the URL, the first row the cursor returns is used, because
	 * the query sets no order.
	 */
	public String getAssetIdFromStoryUrl(String storyUrl, int sectionId)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			cursor = db.query(CONTENT_TABLE, 
					new String[]{KEY_ASSET_ID},
					KEY_CATEGORY_ID+"="+sectionId+" AND "+ KEY_URI+"=?", 
					new String[]{storyUrl}, null, null, null);
			
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
		        {
					return cursor.getString(0);
					
				}	
			}
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
			{
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * True when the saved table has a row for this section and asset id, and false when it has
	 * none or the query throws.
	 */
	public boolean isSaved(String assetId, long sectionId)
	{
		// Database.getDB() runs before the try, so an exception from it reaches the caller instead
		// of producing false.
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		try
		{
			String sql = KEY_CATEGORY_ID+"="+sectionId+" AND " + KEY_ASSET_ID+"=?";
			cursor = db.query(SAVED_CONTENT_TABLE, 
					new String[]{KEY_ASSET_ID}, 
					sql, new String[]{assetId}, null, null, null);
			
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
		        {
					return true;
				}	
			}
		}
		catch(Exception excp)
		{
		}
		finally
		{
			if(cursor!=null)
			{
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Copies the matching content row into the saved table and returns true once the insert has
	 * been issued; the insert result is not checked. Returns false when no content row matches or
	 * when an exception occurs. The offset and sort_order columns are not in the copied values, so
	 * the saved row gets NULL and 0 for them.
	 */
	public boolean saveStory(String storyId,int categoryId)
	{
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		try
		{
			cursor = db.query(CONTENT_TABLE, null, KEY_CATEGORY_ID+"="+categoryId+" AND " + KEY_ASSET_ID+"=?", new String[]{storyId}, null, null, null);
		
	        // Both checks sit in one condition, so a missing row and an empty cursor both lead to
	        // the false return.
	        if(cursor!=null && cursor.moveToFirst())
	        {
	        	ContentValues values = new ContentValues();
	        	// Each value is read from the cursor by column name, so the copy does not depend
	        	// on column order.
	        	values.put(KEY_CONTENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
	        	values.put(KEY_CATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
	        	values.put(KEY_SUBCATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
	        	values.put(KEY_PAID, cursor.getInt(cursor.getColumnIndex(KEY_PAID)));
	        	values.put(KEY_ASSET_ID, cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
	        	values.put(KEY_PUBDATE, cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
	        	values.put(KEY_MODIFIED_DATE, cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
	        	values.put(KEY_AUTHOR, cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
	        	values.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
	        	values.put(KEY_SUB_TYPE, cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
	        	values.put(KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
	        	values.put(KEY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
	        	values.put(KEY_CONTENT, cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
	        	values.put(KEY_COMMENTS_URL, cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
	        	values.put(KEY_ICON_URI, cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
	        	values.put(KEY_CAPTION, cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
	        	values.put(KEY_URI, cursor.getString(cursor.getColumnIndex(KEY_URI)));
	        	values.put(KEY_DFXP_URI, cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
	        	values.put(KEY_PARENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
	        	values.put(KEY_FAVORITE, cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)));
	        	values.put(KEY_STICKY, cursor.getInt(cursor.getColumnIndex(KEY_STICKY)));
	        	values.put(KEY_PRIORITY, cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
	        	values.put(KEY_MEDIA, cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
	        	values.put(KEY_SHARE_URL, cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
	        	
	        	values.put(KEY_MEDIA_COUNT, cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT)));
	        	values.put(KEY_HAS_VIDEO, cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)));
	        	
	        	values.put(KEY_DAI_API_KEY,  cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY)));
	        	values.put(KEY_DAI_ASSET_KEY,  cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY)));
	        	
	        	// If this (category_id, asset_id) pair is already saved, insert returns -1 without
	        	// throwing, and the method still returns true.
	        	db.insert(SAVED_CONTENT_TABLE, null, values);

	        	return true;
	        }
		}
		catch(Exception excp)
		{
		}
		finally
		{
			if(cursor!=null)
			{
				if(!cursor.isClosed())
					cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when at least one saved row was deleted. With the (category_id, asset_id)
	 * key, at most one row can match.
	 */
	public boolean removeSavedStory(String storyId, long categoryId)
	{
		try
		{
			return Database.getDB().delete(SAVED_CONTENT_TABLE,
				KEY_CATEGORY_ID+"="+categoryId+" AND "+KEY_ASSET_ID+"=?", new String[]{storyId})>0;
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Lists the children of a gallery: content rows whose parent_id equals galleryId. Only id,
	 * title, description, icon and URL are filled. Returns null, not an empty list, when no child
	 * exists or the query fails.
	 */
	public ArrayList<ContentItem> getGalleryContent(SQLiteDatabase db, long galleryId, Context context)
	{
		Cursor cursor = null;
		ArrayList<ContentItem> galleryList = null;
		try
		{
			cursor = db.query(CONTENT_TABLE, new String[]{KEY_CONTENT_ID, KEY_TITLE, KEY_DESCRIPTION, KEY_ICON_URI, KEY_URI, KEY_PARENT_ID },
					KEY_PARENT_ID+"="+galleryId,null, null, null, null);
			
			
			if(cursor!=null) 
		        {
		        	if(cursor.moveToFirst())
		        	{
		        		// The list is sized to the row count before the loop.
		        		galleryList = new ArrayList<ContentItem>(cursor.getCount());
		        		do
		                {
		                	ContentItem content = new ContentItem();
		                	
		                	// The id is read with getInt, unlike the getLong used by the other
		                	// readers.
		                	content.setContentId(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
		                	content.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
		                	content.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
		                	content.setIconPath(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
		                	content.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
		                	
		                	galleryList.add(content);
		                	
		                }while(cursor.moveToNext());
		        	}
		        }	
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		finally
		{
			if(cursor!=null)
			{
				if(!cursor.isClosed())
					cursor.close();
			}
			
			// Runs whether or not the read succeeded.
			System.gc();
		}
		return galleryList;
	}
	
	/**
	 * A section id that getAllContentList treats as no category filter, so rows from every
	 * category are returned.
	 */
	private final static int SECTION_ALL=-1;
	
	/**
	 * Always reads the content table, for one section or, with -1, for all sections.
	 */
	public ArrayList<ContentItem> getAllContentList(int sectionID, boolean fullDetails)
	{
		return getAllContentList(sectionID, false, fullDetails);
	}
	
	/**
	 * The 0 is ignored on the saved branch, which returns every saved row with full details and
	 * with no ORDER BY.
	 */
	public ArrayList<ContentItem> getSavedContentList()
	{
		return getAllContentList(0, true, true);
	}
	
	/**
	 * Builds one ContentItem per row; content-table rows are ordered by sort_order ascending. With
	 * fullDetails false, the sub-section, author, parent, favorite, sticky and priority fields
	 * keep their ContentItem defaults. The content body and caption are read on neither path.
	 * Returns null, not an empty list, when no row matches or the query fails.
	 */
	public ArrayList<ContentItem> getAllContentList(int sectionID, boolean isSaved, boolean fullDetails)
	{
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		ArrayList<ContentItem> list = null;
		try
		{
			// A null selection means no WHERE clause.
			String sql = null;
		
			if(isSaved)
			{
				// sql is still null here, so every saved row is returned.
				cursor = db.query(SAVED_CONTENT_TABLE, null,sql, null, null, null, null,null);
			}
			else
			{
				// For example, sectionID 5 gives the selection category_id=5, while -1 leaves sql
				// null and reads every category.
				if(sectionID!=SECTION_ALL)
					sql = KEY_CATEGORY_ID+"="+sectionID;
				cursor = db.query(CONTENT_TABLE, null,sql, null, null, null, KEY_ORDER,null);
			}
			// The inner try closes the cursor in its finally block; the outer catch handles a
			// query that fails before any cursor exists.
			try
			{
		        if(cursor.moveToFirst())
		        {
		        	list = new ArrayList<ContentItem>(cursor.getCount());
		        	do
		        	{
		        		ContentItem record = new ContentItem();
		        		// The outer class can set ContentItem's private fields directly; setting
		        		// mMediaList this way skips scanMediaList.
		        		record.mContentId = cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID));
		        		record.mSectionId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));
		        		record.mIconPath = cursor.getString(cursor.getColumnIndex(KEY_ICON_URI));
		        		
		        		Timestamp mDate = null;
		        		try{mDate = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));}catch(Exception excp){}
		        		record.mPubDate=mDate;
		        		
		        		// Reset so that a failed modified-date parse leaves null instead of the
		        		// publish date parsed just above.
		        		mDate = null;
		        		try{mDate = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));}catch(Exception excp){}
		        		record.mModifiedDate=mDate;
		        		
		        		record.mUseOffset= cursor.getInt(cursor.getColumnIndex(KEY_OFFSET))!=0;
		        		
		        		record.mUrl = cursor.getString(cursor.getColumnIndex(KEY_URI));
		        		record.mDfxpUrl = cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI));
		        		
		        		record.mType = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
		        		record.mSubType = cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE));
		        		
		        		record.mTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
		        		record.mDescription=cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
		        		
		        		record.mAssetId = cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID));
		        		
		        		// Any stored value above 0 counts as paid.
		        		record.mIsPaid = cursor.getInt(cursor.getColumnIndex(KEY_PAID))>0;
		        		record.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
		        		
		        		record.mCommentsUrl = cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL));
		        		record.mShareUrl = cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL));
		        		
		        		record.mDaiApiKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_API_KEY));
		        		record.mDaiAssetKey = cursor.getString(cursor.getColumnIndex(KEY_DAI_ASSET_KEY));
		        		
		        		record.mediaCount = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT));
		        		record.hasVideo = cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO))!=0;
		        		
		        		// The fields below are read only for full-detail lists; without it they
		        		// keep their defaults, such as -1 for mParentId.
		        		if(fullDetails)
		        		{
		        			record.mSubSectionId = cursor.getLong(cursor.getColumnIndex(KEY_SUBCATEGORY_ID));
		        			
		        			
		        			record.mAuthor = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
		        			
		        			record.mParentId = cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID));
		        			record.mIsFavorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE))>0;
		        			record.mIsSticky = cursor.getInt(cursor.getColumnIndex(KEY_STICKY))>0;
		        			
		        			record.mPriority = cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY));
		        		}
		        		
		        		list.add(record);
		        		
		        		
		        	}while(cursor.moveToNext());
		        	
		        }	
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
			finally
			{
				if(cursor!=null)
				{
					if(!cursor.isClosed())
						cursor.close();
				}
				
				// Runs after each list read, whether or not it succeeded.
				System.gc();
			}	
			
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
			System.gc();
		}
		
		return list;
	}
	
	/**
	 * Returns the uri of every content row in the given section as an array sized from the cursor
	 * count. Returns null when the section is empty or the read fails. The query sets no order, so
	 * the rows come back in whatever order SQLite returns them.
	 */
	public String[] getVideoAdUrls(long videoAdsSectionId)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = Database.getDB();
			cursor = db.query(CONTENT_TABLE, new String[]{KEY_URI},KEY_CATEGORY_ID+"="+videoAdsSectionId, null, null, null, null);
			try
			{
		        if(cursor!=null && cursor.moveToFirst())
		        {
		        	String []adUrlList =new String[cursor.getCount()]; 
		        	// The row count bounds the loop, so the final moveToNext past the last row is
		        	// never followed by a read.
		        	for(int i=0; i<adUrlList.length;i++)
		        	{
		        		adUrlList[i] = cursor.getString(0);
		        		cursor.moveToNext();
		        	}
		        	
		        	return adUrlList;
		        }	
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
			finally
			{
				if(cursor!=null)
				{
					if(!cursor.isClosed())
						cursor.close();
				}
			}	
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * True only if at least one row of that category was removed, so an empty section and a
	 * failure both give false. The saved table is not touched. Passing -1 matches every row left
	 * at the default category_id.
	 */
	public boolean deleteSectionContent(long sectionID)
	{
		try
		{
			SQLiteDatabase db = Database.getDB();
			
			if(db.delete(CONTENT_TABLE,
				KEY_CATEGORY_ID+"="+sectionID, null)>0)
			{
				return true;
			}
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Removes rows whose parent_id equals galleryId; the gallery's own row stays unless its
	 * parent_id also matches. Passing -1 matches every row left at the default parent_id.
	 */
	public boolean deleteGalleryContent(long galleryId)
	{
		try
		{
			SQLiteDatabase db = Database.getDB();
			
			if(db.delete(CONTENT_TABLE,
					KEY_PARENT_ID+"="+galleryId, null)>0)
			{
				return true;
			}
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Removes one asset from one section of the content table and discards the deleted-row count.
	 * A saved copy of the item is kept.
	 */
	public void delete(String storyId, long sectionID)
	{
		try
		{
			Database.getDB().delete(CONTENT_TABLE,
					KEY_ASSET_ID+"=? AND "+KEY_CATEGORY_ID+"="+sectionID, new String[]{storyId});
			
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
	}
	
	/**
	 * A null where clause deletes every row of the content table; saved stories remain.
	 */
	public void deleteAllContent()
	{
		try
		{
			Database.getDB().delete(CONTENT_TABLE,null, null);
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes every saved row and leaves the content table unchanged.
	 */
	public void deleteAllSavedContent()
	{
		try
		{
			Database.getDB().delete(SAVED_CONTENT_TABLE,null, null);
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		
	}
	
	
	/**
	 * A single content item record
	 */
	public static class ContentItem implements Serializable, Comparable<ContentItem>{
		

		/**
		 * Kept fixed so that serialized items still deserialize after compatible field changes.
		 */
		private static final long serialVersionUID = 1L;
		
		/** local content ID */
		private long mContentId = -1;
		/** category/section ID */
		private long mSectionId = -1;
		/** sub-category/sub section ID */
		private long mSubSectionId = -1;
		/** Flag indicating whether this content item is PAID or not */
		private boolean mIsPaid = false;
		
		/** Global ID of this content item*/
		private String mAssetId = null;
		/** Date when content item was published */
		private Timestamp mPubDate = null;
		/** Date when content was modified or last published. Use pub date if null*/
		private Timestamp mModifiedDate = null;
		
		/**
		 * Set from the offset column when it holds a non-zero value.
		 */
		private boolean mUseOffset = false;
		/** Author name*/
		private String mAuthor = null;
		private String mType = null;
		private String mSubType = null;
		
		/**
		 * getTitle turns a null title into an empty string, but the other text getters return null
		 * as stored.
		 */
		private String mTitle = null;
		private String mDescription = null;
		private String mContent = null;
		private String mCommentsUrl = null;
		private String mIconPath = null;
		private String mCaption = null;
		/** Content detail URI */
		private String mUrl = null;
		
		/** DFXP URL */
		private String mDfxpUrl = null;
		/** DAI Asset key */
		private String mDaiAssetKey = null;
		/** DAI API KEY */
		private String mDaiApiKey = null;
		
		/** id of the parent content item given this item is the child */
		private long mParentId = -1;
		/** Flag indicating if this content item is Favorite */
		private boolean mIsFavorite = false;
		/** Flag indicating if this content item is Sticky */
		private boolean mIsSticky = false;
		/** content item priority */
		private int mPriority = 0;
		/** The order id or position this item must be placed when displayed in a list*/
		private int mSortOrder = 0;
		
		/** Flag indicating if this item has video or audio media */
		private boolean hasVideo = false;
		/**
		 * Either read from the media_count column or recomputed by scanMediaList from the length
		 * of the JSON array.
		 */
		private int mediaCount = 0;
		/**
		 * JSON array text of media records, taken from the media column.
		 */
		private String mMediaList = null;
		private String mShareUrl =null;
		
		
		
		/**
		 * Create mini copy of basic data
		 * @param content item to copy
		 * @return the copy
		 */
		public static ContentItem createMiniCopy(ContentItem content)
		{
			// Copies field values only, so the Timestamp objects are shared with the source item.
			// Sub-section, author, content body, parent, favorite, sticky, priority and sort order
			// are left at their defaults.
			ContentItem data = new ContentItem();
			data.mContentId = content.mContentId;
			data.mSectionId = content.mSectionId;
			data.mIsPaid = content.mIsPaid;
			data.mAssetId = content.mAssetId;
			data.mPubDate = content.mPubDate;
			data.mModifiedDate = content.mModifiedDate;
			data.mUseOffset = content.mUseOffset;
			data.mType = content.mType;
			data.mSubType = content.mSubType;
			data.mTitle = content.mTitle;
			data.mDescription = content.mDescription;
			data.mIconPath = content.mIconPath;
			data.mUrl = content.mUrl;
			data.mDaiApiKey = content.mDaiApiKey;
			data.mDaiAssetKey = content.mDaiAssetKey;
			data.mDfxpUrl = content.mDfxpUrl;
			data.mCaption = content.mCaption;
			data.mCommentsUrl = content.mCommentsUrl;
			data.mMediaList = content.mMediaList;
			data.mediaCount = content.mediaCount;
			data.hasVideo = content.hasVideo;
			data.mShareUrl = content.mShareUrl;
			
			return data;
		}
		
		/**
		 * Parses mMediaList as a JSON array and sets mediaCount to its length. It sets hasVideo
		 * when any record's type is video or audio, ignoring case, and fills mIconPath from the
		 * first record that supplies one if no icon is set. hasVideo is only ever set true here,
		 * never cleared. For example, an image record with media A followed by a video record with
		 * thumbnail B, and no icon set, gives mediaCount 2, hasVideo true and icon A.
		 */
		private void scanMediaList()
		{
			if(mMediaList!=null)
			{
				try
				{
					// Text that is not a JSON array throws here and leaves every field unchanged.
					// An element that is not an object throws inside the loop after mediaCount has
					// already been updated.
					JSONArray mediaRecords = new JSONArray(mMediaList);
					mediaCount = mediaRecords.length();
					
					if(mediaCount>0)
					{
						JSONObject record = null;
						String type = null;
						for(int i=0;i<mediaCount;i++)
						{
							 record = mediaRecords.getJSONObject(i);
							 // optString returns an empty string for a missing key, so the type
							 // checks below never see null.
							 type = record.optString("type");
							
							// check for icon if there is no icon yet
							if(type.equalsIgnoreCase("video") ||
									type.equalsIgnoreCase("audio"))
							{
								hasVideo =true;
								if(StringUtils.isEmpty(mIconPath))
								{
									// Audio and video records supply their icon from thumbnail,
									// and all other records from media. A missing key sets an
									// empty string, so a later record can still fill the icon.
									mIconPath = record.optString("thumbnail");
								}
							}
							else
							{
								if(StringUtils.isEmpty(mIconPath))
								{
									mIconPath = record.optString("media");
								}
							}
						}
					}
				}
				catch(Exception excp)
				{
					excp.printStackTrace();
				}
			
			}
			
		}
		
		public String getShareUrl() {
			return mShareUrl;
		}

		public void setShareUrl(String mShareUrl) {
			this.mShareUrl = mShareUrl;
		}

		public void setSectionId(long sectionId)
		{
			this.mSectionId = sectionId;
		}
		
		public void setSubSectionId(long subSectionID)
		{
			this.mSubSectionId = subSectionID;
		}
		
		public void setIsPaid(boolean isPaid)
		{
			this.mIsPaid = isPaid;
		}
		
		public void setUrl(String url)
		{
			this.mUrl = url;
		}
		
		public void setDfxpUrl(String dfxpUrl)
		{
			this.mDfxpUrl = dfxpUrl;
		}
		
		
		public void setIsFavorite(boolean isFavorite)
		{
			this.mIsFavorite = isFavorite;
		}
		
		public void setIsSticky(boolean isSticky)
		{
			this.mIsSticky = isSticky;
		}
		
		public long getContentId()
		{
			return mContentId;
		}
		
		public void setContentId(long contentID)
		{
			mContentId = contentID;
		}
		
		public long getSectionID()
		{
			return mSectionId;
		}
		
		public long getSubSectionID()
		{
			return mSubSectionId;
		}
		
		public boolean isPaid()
		{
			return mIsPaid;
		}
		
		public String getAssetId()
		{
			return mAssetId;
		}
		
		public void setAssetId(String assetId)
		{
			this.mAssetId = assetId;
		}
		
		/**
		 * @return the pubDate
		 */
		public Timestamp getPubDate() {
			return mPubDate;
		}

		/**
		 * @param pubDate the pubDate to set
		 */
		public void setPubDate(Timestamp pubDate) {
			this.mPubDate = pubDate;
		}
		
		/**
		 * @return the modified date
		 */
		public Timestamp getModifiedPubDate() {
			return mModifiedDate;
		}

		/**
		 * @param pubDate the modified date to set
		 */
		public void setModifiedPubDate(Timestamp pubDate) {
			this.mModifiedDate = pubDate;
		}

		
		
		/**
		 * Returns the primitive flag boxed as a Boolean, so callers comparing with == get
		 * reference semantics.
		 */
		public Boolean getUseOffset() {
			return mUseOffset;
		}
		
		public void setUseOffset(boolean useOffset)
		{
			mUseOffset= useOffset;
		}
		
		
		
		/**
		 * @return the author
		 */
		public String getAuthor() {
			return mAuthor;
		}

		/**
		 * @param author the author to set
		 */
		public void setAuthor(String author) {
			this.mAuthor = author;
		}
		
		
		/**
		 * @return the type
		 */
		public String getType() {
			return mType;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.mType = type;
		}
		
		public String getSubType() {
			return mSubType;
		}
		/**
		 * @param subtype the subtype to set
		 */
		public void setSubType(String subtype) {
			this.mSubType = subtype;
		}

		/**
		 * @return the title
		 */
		public String getTitle() {
			// Never returns null, so callers can use the title without a null check.
			return (mTitle==null)? StringUtils.EMPTY : mTitle;
		}

		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.mTitle = title;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return mDescription;
		}

		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.mDescription = description;
		}

		
		/**
		 * @return the content
		 */
		public String getContent() {
			return mContent;
		}

		/**
		 * @param content the content to set
		 */
		public void setContent(String content) {
			this.mContent = content;
		}
		
		/**
		 * @return the comments url
		 */
		public String getCommentsUrl() {
			return mCommentsUrl;
		}

		/**
		 * @param commentsUrl the comments url to set
		 */
		public void setCommentsUrl(String commentsUrl) {
			this.mCommentsUrl = commentsUrl;
		}
		
		/**
		 * @return the iconPath
		 */
		public String getIconPath() {
			return mIconPath;
		}

		/**
		 * @param iconPath the iconPath to set
		 */
		public void setIconPath(String iconPath) {
			this.mIconPath = iconPath;
		}
		
		/**
		 * @return the caption
		 */
		public String getCaption() {
			return mCaption;
		}

		/**
		 * @param caption the caption to set
		 */
		public void setCaption(String caption) {
			this.mCaption = caption;
		}

		/**
		 * @return the uri
		 */
		public String getUri() {
			// Returns the value stored through setUrl; there is no setUri.
			return mUrl;
		}
		
		public String getDfxpUri() {
			return mDfxpUrl;
		}
		
		
		public String getDaiAssetKey() {
			return mDaiAssetKey;
		}

		public void setDaiAssetKey(String mDaiAssetKey) {
			this.mDaiAssetKey = mDaiAssetKey;
		}

		public String getDaiApikey() {
			return mDaiApiKey;
		}
		

		public void setDaiApiKey(String mDaiApiKey) {
			this.mDaiApiKey = mDaiApiKey;
		}

		
		/**
		 * @return the parentId
		 */
		public long getParentId() {
			return mParentId;
		}

		/**
		 * @param parentId the parentId to set
		 */
		public void setParentId(long parentId) {
			this.mParentId = parentId;
		}

		/**
		 * @return the isFavorite
		 */
		public boolean isFavorite() {
			return mIsFavorite;
		}
		
		public boolean isSticky() {
			return mIsSticky;
		}

		/**
		 * @return the priority
		 */
		public int getPriority() {
			return mPriority;
		}

		/**
		 * @param priority the priority to set
		 */
		public void setPriority(int priority) {
			this.mPriority = priority;
		}

		/**
		 * @return the sortOrder
		 */
		public int getSortOrder() {
			return mSortOrder;
		}

		/**
		 * @param sortOrder the sortOrder to set
		 */
		public void setSortOrder(int sortOrder) {
			this.mSortOrder = sortOrder;
		}
		
		public String getMediaList() {
			return mMediaList;
		}

		/**
		 * Unlike the direct field assignments in the table readers, this setter recomputes
		 * mediaCount, hasVideo and possibly the icon from the JSON. A null list leaves those
		 * fields as they were.
		 */
		public void setMediaList(String mMediaList) {
			this.mMediaList = mMediaList;
			
			scanMediaList();
		}
		

		
		public boolean hasVideo()
		{
			return hasVideo;
		}
		
		public int getMediaCount()
		{
			return mediaCount;
		}

		@Override
		public boolean equals(Object o) {

		    // Equality uses the asset id alone, matching hashCode, so one asset from two sections
		    // counts as one item in sets. A null argument fails instanceof and gives false; an
		    // unset asset id equals only another unset one.
		    if(o instanceof ContentItem)
		    {
		    	return StringUtils.equals(this.mAssetId, ((ContentItem)o).mAssetId);
		    }
		    
		    return false;
		}
		
		@Override
		public int hashCode() {

			// Only mAssetId is hashed, matching equals. A null asset id is appended as 0, so every
			// item without an asset id hashes to 17 * 31 = 527.
			return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
			     append(mAssetId).
			     toHashCode();
		}

		
		// newest first, using the modified date or else the pub date
		@Override
		public int compareTo(ContentItem another) {
			// The modified date takes precedence whenever it is set, even if it is earlier than
			// the publish date.
			Timestamp t1 = this.mModifiedDate;
			if(t1 == null)
				t1 = this.mPubDate;
			
			// An item with neither a modified nor a publish date compares as greater, so it sorts
			// after dated ones; two such items compare as equal.
			if(t1 == null)
				return (another.mModifiedDate == null && another.mPubDate == null) ? 0 : 1;	
			 
			
			Timestamp t2 = another.mModifiedDate;
			if(t2 == null)
				t2 = another.mPubDate;
			
			// Here this item has a date and the other does not, so this item sorts first.
			if(t2 == null)
				return -1;	
			 
			
			try
			{
			
				// A later time means a newer item, so it gets -1 and comes first; for example, t1
				// one hour after t2 gives -1.
				if(t1.after(t2))
				{
					return -1;
				}
				else if(t1.equals(t2))
					return 0;
				else
					return 1;
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
			
			
			 
			// Reached only if the comparison above throws; the item then sorts after the other.
			return 1;
		}
		
		
	}
}

/*
 * Builds the mixed list shown on a home screen: optional alert items, an Integer 17 marker, each
 * chosen section followed by its content items padded or trimmed to a layout-dependent count, and
 * a trailing "ADD_SECTION" string. The constructor reads the home config once, taking the minimum
 * item count, alert visibility and the section order from saved user ids or the config's
 * section_ids. getContentListAsync either re-notifies observers through a Handler when data is
 * under two minutes old, or starts a thread running prepareContentList, which notifies observers
 * with the new timestamp. Observers then read getContentList.
 */
package com.calvabex.myhome_section;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.model.AlertTableModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeSectionModel extends Observable {

	private static MyHomeSectionModel myHomeSectionHelper = null;
	private ArrayList<SectionHandler.NewsSection> sectionList;
	private long lastUpdated;
	private ArrayList<Object> myHomeSectionContentList;
	private final int UPDATE_INTERVAL = 120000;// 2 min
	private boolean isDownloading = false;
	/**
	 * Set only by the constructor; false when the config string is empty or its parsing fails
	 * before hide_alerts is read.
	 */
	private final boolean showAlerts;
	private final int minItems;// Default 3 items for phone display and 6
								// for tablet display

	private MyHomeSectionModel() {
		boolean hideAlerts = true;// alerts stay hidden unless the config is read
		// Stays 0 when the config string is empty or parsing fails first.
		int minItems = 0;
		String configString = AppConfig.getMyHomeConfig();
		if (!TextUtils.isEmpty(configString)) {
			try {
				JSONObject jsonObj = new JSONObject(configString);
				// A non-numeric min_items throws NumberFormatException into the outer catch, so
				// minItems stays 0, alerts stay hidden and no section list is built.
				if (MFApp.isPhone()) {
					String minItemsStr = jsonObj.optString("min_items");
					if (TextUtils.isEmpty(minItemsStr)
							|| Integer.parseInt(minItemsStr) <= 0)
						minItems = 3;
					else
						minItems = Integer.parseInt(minItemsStr);
				} else {
					String minItemsTab = null;
					try {
						// getString throws when the key is absent, which leaves minItemsTab null
						// so the phone key is read instead.
						minItemsTab = jsonObj.getString("min_items_tablet");
					} catch (Exception ex) {
					}

					if (minItemsTab == null)
						minItemsTab = jsonObj.optString("min_items");// fall back to the phone value

					if (TextUtils.isEmpty(minItemsTab)
							|| Integer.parseInt(minItemsTab) <= 0)
						minItems = 6;
					else
						minItems = Integer.parseInt(minItemsTab);
				}
				// Reached only after min items parsed; alerts then show unless hide_alerts is
				// exactly 1, and a non-numeric value is caught here and keeps them shown.
				hideAlerts = false;
				try {
					String hideAlertsStr = jsonObj.optString("hide_alerts");
					if (!TextUtils.isEmpty(hideAlertsStr)
							&& Integer.parseInt(hideAlertsStr) == 1)
						hideAlerts = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// handle user custom home sections order

				String userSections = new UserPrefs(MFApp.getContext())
						.getMyHomeUserSectionIds();
				// Saved ids are a JSON array string, and the list keeps their order.
				if (!TextUtils.isEmpty(userSections)) {
					JSONArray jsonArray = new JSONArray(userSections);

					if (jsonArray.length() > 0) {
						sectionList = new ArrayList<SectionHandler.NewsSection>();

						for (int i = 0; i < jsonArray.length(); i++) {
							int sectionId = jsonArray.getInt(i);
							// A saved id whose section is gone from the config is left out.
							SectionHandler.NewsSection section = SectionHandler
									.getSection(sectionId);
							if (section != null)
								sectionList.add(section);
						}
					}
				}

				// Config ids are used only when no saved id resolved to a section; getJSONArray
				// throws if section_ids is missing, which leaves sectionList null or empty.
				if (sectionList == null || sectionList.size() == 0) {
					JSONArray arr = jsonObj.getJSONArray("section_ids");
					if (arr.length() > 0) {
						sectionList = new ArrayList<SectionHandler.NewsSection>();
						for (int i = 0; i < arr.length(); i++) {
							String strId = arr.getString(i);
							if (!TextUtils.isEmpty(strId)
									&& Integer.parseInt(strId) > 0) {
								SectionHandler.NewsSection section = SectionHandler
										.getSection(Integer.parseInt(strId));
								// Sections that have subsections are not added from the config.
								if (section != null
										&& (section.mSubSectionList == null || section.mSubSectionList
												.size() == 0))
									sectionList.add(section);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		this.showAlerts = !hideAlerts;
		this.minItems = minItems;
	}

	/**
	 * Returns null, before any instance is created, when no section of type 17 exists.
	 */
	public static MyHomeSectionModel getInstance() {
		if (SectionHandler.getSectionList() == null) {
			SectionHandler.initSections(MFApp.getContext(), null);
		}

		if (SectionHandler.findSectionByType(17) == null) {
			return null;
		}

		if (myHomeSectionHelper == null)
			myHomeSectionHelper = new MyHomeSectionModel();
		return myHomeSectionHelper;
	}

	/**
	 * Clearing both timestamps makes the next getContentListAsync rebuild and download alerts
	 * again.
	 */
	public MyHomeSectionModel forceRefresh() {
		AlertTableModel.getInstance().forceRefresh();
		lastUpdated = 0;
		return this;
	}

	public ArrayList<SectionHandler.NewsSection> getSectionList() {
		return sectionList;
	}

	/**
	 * The new order takes effect and a rebuild starts before the ids are saved; the saved ids are
	 * read back only when the constructor runs again.
	 */
	public void saveUserHomeSections(Context context,
			ArrayList<SectionHandler.NewsSection> sec) {
		this.sectionList = sec;
		lastUpdated = 0; // force to reload on return

		// reload home
		getContentListAsync(context);

		// Analytic tracking
		int i;
		SectionHandler.NewsSection ns;
		StringBuilder slist = new StringBuilder();
		JSONArray jarr = new JSONArray();
		int size = sec.size();

		// Each non-null section is logged with its list index as item_id, and its id goes into the
		// array that is saved.
		for (i = 0; i < size; i++) {
			ns = sec.get(i);
			if (ns == null)
				continue;

			jarr.put(ns.mSectionId);
			FBAnalytics.logEvent(new FBAnalytics.EventBuilder(
					"MyHomeSectionAdded").add(FBAnalytics.Param.SECTION_NAME,
					ns.mLabel).add("item_id",
					String.valueOf(i)).build());
			WhizGoogleAnalytics.logEvent("MyHome",
					"Section", ns.mLabel);

			slist.append(ns.mLabel);
			if (i < size - 1) {
				slist.append(",");
			}
		}

		new UserPrefs(context).setMyHomeUserSectionIds(jarr.toString());

		FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add(
				"item_name", "Save").build());
		WhizGoogleAnalytics.logEvent("MyHome",
				"SectionList", slist.toString());
		WhizGoogleAnalytics.logEvent("MyHome", "Save",
				null);

	}

	/**
	 * The fresh path posts to a Handler tied to the calling thread's Looper and notifies with no
	 * argument, while a rebuild notifies with the timestamp from the worker thread.
	 */
	public MyHomeSectionModel getContentListAsync(final Context context) {
		if (lastUpdated != 0
				&& (new Date().getTime() - lastUpdated) <= UPDATE_INTERVAL) {// if
																				// most
																				// recent
																				// update
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					setChanged();
					notifyObservers();
				}
			});

		} else { // lastUpdate is 0 or exceeds 2 min
			if (!isDownloading) { // Check if downloading thread is running, if
									// no
				Thread getContentThread = new Thread(getClass().getName()) {
					public void run() {
						prepareContentList(context, false);
					}
				};
				// Set before the start, so a second call right after this one starts no build.
				isDownloading = true;
				getContentThread.start();
			}
		}
		return this;
	}

	/**
	 * Runs on the worker thread for async loads and on the caller's thread for recreate;
	 * isRecreate uses the cached alerts and local database content only, with no network.
	 */
	private void prepareContentList(Context context, boolean isRecreate) {
		try {
			if (SectionHandler.getSectionList() == null) {
				SectionHandler.initSections(context, null);
			}

			isDownloading = true;

			ArrayList<Object> contentList = new ArrayList<Object>();
			// Index for the Integer 17 marker, just after the alerts; with two alerts it goes at
			// index 2, and with none at 0.
			int ftrAlertPos = 0;

			if (isShowAlerts()) {
				ArrayList<AlertTableItem> alertList = AlertTableModel
						.getInstance().getAlerts(isRecreate);
				if (alertList != null) {
					contentList.addAll(alertList);
					ftrAlertPos = alertList.size();
				}
			}

			if (sectionList != null && sectionList.size() > 0) {
				for (NewsSection sec : sectionList) {
					// Sections with subsections are skipped here as well.
					if (sec.mSubSectionList != null && sec.mSubSectionList.size() > 0)
						continue;

					if (sec.mSectionType == 2) {
						ArrayList<ContentItem> arrItem = isRecreate ? getLocalContent(sec)
								: getSectionContent(context, sec);

						if (arrItem != null && arrItem.size() > 0) {
							String displayType = arrItem.get(0).getType();
							int listSize = arrItem.size();
							boolean isPhotoVideo = !TextUtils.isEmpty(displayType)
									&& (displayType
											.equalsIgnoreCase("photo")
											|| displayType
													.equalsIgnoreCase("gallery") || displayType
												.equalsIgnoreCase("video"));

							contentList.add(sec);

							// Example with a phone story section: minItems 3 and two items gives
							// minItem 2, so nothing is padded and both items are added.
							boolean isTablet = MFApp.isPhone() ? false : true;
							boolean isLandscape = isTablet
									&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
							int minItem = getMinItems(sec.mUseFeatureStory == true
									&& "story"
											.equalsIgnoreCase(displayType),
									isPhotoVideo, isTablet, isLandscape, listSize);

							// Blank ContentItems pad the list up to minItem, and subList trims
							// longer lists; with three items and minItem 4, one blank is added.
							for (int j = listSize; j < minItem; j++)
								arrItem.add(new ContentItem());// Insert empty
																// items for blank
																// entries in
																// stories
							contentList.addAll(arrItem.subList(0, minItem));
						} else {
							contentList.add(sec);// Add even if no items to show
						}
					} else if (sec.mSectionType == 13
							|| (sec.mSectionType == 10 && !TextUtils
									.isEmpty(sec.mUrl) && sec.mUrl
									.equals("forecast"))) {

						// Weather sections get the current weather attached when it is available,
						// and are added either way.
						Weather.WeatherInfo info = WeatherModel.getInstance()
								.getWeatherImmediate(null);
						if (info != null) {
							sec.mExtraInfo = info;
						}
						contentList.add(sec);
					} else {
						contentList.add(sec);
					}
				}
			}

			// An empty list stores nothing and keeps lastUpdated, yet observers are still notified
			// in finally.
			if (contentList.size() > 0) {
				contentList.add(ftrAlertPos,
						Integer.valueOf(17));
				contentList.add(contentList.size(), "ADD_SECTION");

				// Identical content keeps the old list and old timestamp, so the next call after
				// two minutes rebuilds again.
				if (isContentChanged(contentList)) {
					myHomeSectionContentList = contentList;
					lastUpdated = new Date().getTime();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isDownloading = false;
			setChanged();
			notifyObservers(this.lastUpdated);
		}
	}

	/**
	 * Compares entries by position and kind: strings and alert items with equals, sections by id,
	 * content items by asset id; entries of other types are not compared.
	 */
	private boolean isContentChanged(ArrayList<Object> newArr) {
		if (lastUpdated == 0 || myHomeSectionContentList == null
				|| myHomeSectionContentList.size() != newArr.size())
			return true;

		int i = 0;
		for (int s = newArr.size(); i < s; i++) {
			Object n = newArr.get(i);
			Object o = myHomeSectionContentList.get(i);

			if (n instanceof Integer) {
				if ((o instanceof Integer) == false)
					return true;
				if (n != o)
					return true;
			} else if (n instanceof String) {
				if ((o instanceof String) == false)
					return true;
				if (n.equals(o) == false)
					return true;
			} else if (n instanceof AlertTableItem) {
				if ((o instanceof AlertTableItem) == false)
					return true;
				if (n.equals(o) == false)
					return true;
			} else if (n instanceof NewsSection) {
				if ((o instanceof NewsSection) == false)
					return true;
				if (((NewsSection) n).mSectionId != ((NewsSection) o).mSectionId)
					return true;
			} else if (n instanceof ContentItem) {
				if ((o instanceof ContentItem) == false)
					return true;
				if (TextUtils.equals(((ContentItem) n).getAssetId(),
						((ContentItem) o).getAssetId()) == false)
					return true;
			}
		}

		return false;
	}

	public boolean isShowAlerts() {
		return showAlerts;
	}

	/**
	 * The section table's stored timestamp decides, through Utils.isUpdateNeeded, between network
	 * and database.
	 */
	private ArrayList<ContentItem> getSectionContent(Context context,
			SectionHandler.NewsSection section) {
		SectionTable sectionTable = new SectionTable();
		long last_updated = sectionTable.getLastUpdated(section.mSectionId);
		if (Utils.isUpdateNeeded(last_updated)) {
			// If update needed for this section then fetch it from the network
			return getRemoteContent(context, section);

		} else {
			return getLocalContent(section);
		}
	}

	/**
	 * Method to get remote/network content
	 * 
	 * @param section
	 *            - Section to which content belong
	 * @return
	 */
	private ArrayList<ContentItem> getRemoteContent(Context context,
			SectionHandler.NewsSection section) {
		// An empty network result falls back to local content; an exception returns null, which
		// prepareContentList treats as a section with no items.
		try {
			ArrayList<ContentItem> arrData = NetworkHelper.getSectionContents(
					context, section, false);
			if (arrData != null && arrData.size() > 0) {
				return arrData;
			}

			// if data not found on server then get local content
			return getLocalContent(section);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Method to get local database content
	 * 
	 * @param section
	 *            - Section to which content belong
	 * @return
	 */
	private ArrayList<ContentItem> getLocalContent(
			SectionHandler.NewsSection section) {
		ContentTable contentTable = new ContentTable();
		return contentTable.getAllContentList(section.mSectionId, false);
	}

	/**
	 * Example with a phone photo section: colNum 2, minItems 3 and five items gives howMany 3,
	 * rounded up to 4. With a portrait tablet story section, minItems 6 and four items, howMany
	 * becomes 4, is already even, and returns 3. With a landscape tablet photo section and two
	 * items, it returns 3, so one blank is padded.
	 */
	private int getMinItems(boolean isStory, boolean isPhotoVideo,
			boolean isTablet, boolean isLandscape, int numItems) {
		int howMany = minItems;
		int colNum;

		// home settings
		if (isTablet)// what show, photo/video 2/3 cols , story 2 cols
			colNum = (isPhotoVideo) ? ((isLandscape) ? 3 : 2) : 2;
		else
			colNum = (isPhotoVideo) ? 2 : 1;

		// On a phone story list, fewer items than the minimum are all shown with no padding.
		if (colNum == 1 && numItems < howMany) // phone story list, show all items
			return numItems;

		if (numItems <= colNum) // too few items
			return (isTablet && !isLandscape && isStory) ? 1 : colNum;

		if (isTablet && numItems < howMany) { // tablet with fewer items than
												// the minimum, show less
			howMany = numItems;
		}

		// Rounds up to a whole number of rows for the column count.
		while (howMany % colNum != 0)
			howMany++;

		if (isTablet && !isLandscape && isStory) {
			return howMany - 1;
		}

		return howMany;
	}

	/**
	 * Synchronous, and uses only cached alerts and local database content.
	 */
	public void recreateContentList(Context context) {
		prepareContentList(context, true);
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public ArrayList<Object> getContentList() {
		return myHomeSectionContentList;
	}

}

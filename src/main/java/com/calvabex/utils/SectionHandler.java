/*
 * Builds and holds a static, app-wide two-level list of news sections from stored section rows,
 * and tracks which section is current. initSections must run before the lookups. It turns
 * top-level rows into NewsSection objects, appends app-defined sections, attaches children by
 * parent id, drops parents whose children were all excluded, and puts a timeline section first
 * when no myhome section exists. The lookups search each parent and then its children in list
 * order. loadSection and the setCurrentSection variants update the current section and notify the
 * single registered listener.
 */
package com.calvabex.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLineHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SectionHandler {
    /**
     * Only one listener is kept; registering another replaces it, and passing null stops
     * notifications.
     */
    private static OnSectionChangeListener mOnSectionChangeListener;
    /**
     * Null until initSections runs; most lookups then hit a NullPointerException, catch it and
     * return null.
     */
    protected static List<NewsSection> mMainSectionList;
    protected static NewsSection mCurrentSection;
	/**
	 * Set to true only by createSection when it meets a "menu" row; nothing in this class resets
	 * it, so it stays true across later initSections calls.
	 */
	private static boolean showHomePage = false;
	/**
	 * Label of the last "menu" row processed.
	 */
	private static String homePageTitle;
    
	public static boolean showHomePage()
	{
		return showHomePage;
	}
	
	public static String getHomePageTitle()
	{
		return homePageTitle;
	}
	
    public static List<NewsSection> getSectionList() {
    	return mMainSectionList;
    }

    /**
     * The sections that open a page of their own, in menu order: the children of a parent, or the
     * parent itself when it has none.
     */
    public static List<NewsSection> getOpenableSections() {
        // Example: parents A (children A1, A2) and B (no children) give [A1, A2, B]. An empty
        // child list counts as no children, so the parent itself is added.
        List<NewsSection> sections = new ArrayList<>();
        if (mMainSectionList != null) {
            for (NewsSection parent : mMainSectionList) {
                if (parent.mSubSectionList != null && parent.mSubSectionList.size() > 0)
                    sections.addAll(parent.mSubSectionList);
                else
                    sections.add(parent);
            }
        }
        return sections;
    }
    
    public static void setOnSectionChangeListener(OnSectionChangeListener l)
    {
        mOnSectionChangeListener = l;
    }
    
    /**
     * Returns false when the fallback table read gives null or any step throws. The list is reset
     * before reading, so a failure leaves an empty or partly built list rather than the previous
     * one.
     */
    public static boolean initSections(Context context, List<SectionTable.Section> sections) {

        try
        {
            mMainSectionList = new ArrayList<NewsSection>(0);
            if (sections == null) {
                SectionTable sectionTable = new SectionTable();
                sections = sectionTable.getSectionList(-1, "\"order\"");
                if (sections == null) return false;
            }
            int size = sections.size();

            for (int i = 0; i < size; i++)
            {
                SectionTable.Section section = sections.get(i);
                // A parent id of zero or less marks a top-level row; other rows are matched to
                // their parent in the second pass.
                if (section.getParentId() <= 0) {
                    // parent
                    NewsSection newsSection = createSection(section, null);
                    if (newsSection != null) {
                        mMainSectionList.add(newsSection);

                        // populate section icon
                        if (showHomePage && TextUtils.isEmpty(newsSection.mIconUrl)
                                && !(context instanceof SectionFrontActivity) && Looper.myLooper() != Looper.getMainLooper()) {
                            newsSection.mIconUrl = NetworkHelper.getSectionImage(context, newsSection, false);
                            // Logged at error level whenever a fetch is attempted, whatever it
                            // returns.
                            Log.e("MF-DEBUG", "NO-SECTION-THUMBNAIL: " + newsSection.mLabel);
                        }
                    }
                }
            }

            // sections defined by the app itself
            NewsSection[] pinnedSections = MFApp.createSections();
            // App-defined sections get type 12 and fresh negative ids. They are added before the
            // child pass, so rows whose parent id matches an allocated id would attach to them.
            if (pinnedSections != null) {
                for (NewsSection newsSection : pinnedSections) {
                    newsSection.mSectionType = 12;
                    // Ids count down from -88: the first pinned section gets -88, the next -89.
                    newsSection.mSectionId = NewsSection.getNextSectionId();
                    mMainSectionList.add(newsSection);
                }
            }

            // now add section children
            size = mMainSectionList.size();
            // Each remaining parent scans every row again, collecting rows whose parent id equals
            // its id.
            for (int i = 0; i < size; i++) {

                List<NewsSection> subSectionList = new ArrayList<NewsSection>(0);
                boolean foundChild = false;
                int parentSectionId = mMainSectionList.get(i).mSectionId;

                for (SectionTable.Section section : sections) {

                    if (section.getParentId() == parentSectionId) {
                        NewsSection newsSection = createSection(section, mMainSectionList.get(i));
                        if (newsSection != null) {
                            subSectionList.add(newsSection);
                            foundChild = true;
                        } else {
                            // A rejected child still counts as found, which tells "all children
                            // excluded" apart from "no children at all".
                            foundChild = true;
                        }
                    }
                }

                // a parent whose children were all excluded is dropped
                if (foundChild && subSectionList.size() > 0) {
                    mMainSectionList.get(i).mSubSectionList = subSectionList;
                } else if (foundChild == true && subSectionList.size() == 0) {
                    // Removing shifts later parents left. Decrementing i and size keeps the next
                    // parent from being skipped and the loop inside the list. Example: size 3,
                    // remove index 1, i goes back to 0, and the loop's increment then visits the
                    // former index 2 with size 2.
                    mMainSectionList.remove(i);
                    i--;
                    size--;
                } else {
                    // A parent with no matching rows gets an empty list rather than null.
                    mMainSectionList.get(i).mSubSectionList = subSectionList;
                }
            }

            // if no myhome section is defined, add the timeline section
            if(findSectionByType(17) == null) {
                NewsSection homeSection = TimeLineHelper.getTimelineSection(context);
                if (homeSection != null)
                    mMainSectionList.add(0, homeSection);
            }

            // The current section is reset on every init, with the timeline excluded from the
            // choice.
            mCurrentSection = getDefaultSection();
        	return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when canInclude rejects the row, its type string is not listed, it is a "menu"
     * row, or anything throws. A null type string makes equalsIgnoreCase throw, so that row also
     * yields null.
     */
    private static NewsSection createSection(SectionTable.Section section, NewsSection parentSection) {

        try {
            // The argument is true on non-phone devices.
            if (section.canInclude(!MFApp.isPhone())){

                int type = 0;
                String secType = section.getSectionAType();

                if (secType.equalsIgnoreCase("myhome")) {
                    type = 17;
                } else if (secType.equalsIgnoreCase("isay")) {
                    type = 5;
                } else if (secType.equalsIgnoreCase("webkit")) {
                    type = 6;
                } else if (secType.equalsIgnoreCase("list")) {
                    type = 2;
                } else if (secType.equalsIgnoreCase("liveaudio")) {
                    type = 3;
                } else if (secType.equalsIgnoreCase("baronweather")) {
                    type = 10;
                } else if (secType.equalsIgnoreCase("nativeweather")) {
                    type = 13;
                } else if(secType.equalsIgnoreCase("videochat")) {
                    type = 16;
                } else if (secType.equalsIgnoreCase("menu")) {
                    // A "menu" row produces no section. It records the title and flag, which
                    // affect icon fetching for rows processed after it and let
                    // initHomePageSections run.
                    homePageTitle = section.getSectionLabel();
                    showHomePage = true;
                    return null;
                } else {
                    return null;
                }

                NewsSection sectionModel = new NewsSection();

                sectionModel.mSectionId = section.getSectionId();
                sectionModel.mLabel = section.getSectionLabel();
                sectionModel.mParentLabel = parentSection == null ? null : parentSection.mLabel;
                sectionModel.mAType = section.getSectionAType();
                sectionModel.mSectionType = type;
                sectionModel.mUrl = getSectionUrl(section, type);
                sectionModel.mProductCode = section.getProductCode();
                sectionModel.mUseFeatureStory = section.getUseFeatureStory();
                sectionModel.mInlineAdFrequency = section.getInlineAdFrequency();
                // With DFP ads on, each ad field takes the row's value, else the parent's value
                // for a child, else the AppConfig default for a top-level section. Parents are
                // built before their children, so a child inherits the parent's already resolved
                // values.
                if (AppConfig.useDfpAds()) {
                	sectionModel.mBannerAdJson = section.getBannerAds();
                	if (TextUtils.isEmpty(sectionModel.mBannerAdJson)) {
                		sectionModel.mBannerAdJson = parentSection == null ? AppConfig.getBannerAds() : parentSection.mBannerAdJson;
                	}
                	sectionModel.mInterstitialAdJson = section.getInterstitialAds();
                	if (TextUtils.isEmpty(sectionModel.mInterstitialAdJson)) {
                		sectionModel.mInterstitialAdJson = parentSection == null ? AppConfig.getInterstitialAds() : parentSection.mInterstitialAdJson;
                	}
                    sectionModel.mDfpBannerAd = section.getDfpBannerAd();
                    if (TextUtils.isEmpty(sectionModel.mDfpBannerAd)) {
                        sectionModel.mDfpBannerAd = parentSection == null ? AppConfig.getDfpBannerAd() : parentSection.mDfpBannerAd;
                    }
                    sectionModel.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
                    if (TextUtils.isEmpty(sectionModel.mDfpFullPageAdPortrait)) {
                        sectionModel.mDfpFullPageAdPortrait = parentSection == null ? AppConfig.getDfpFullPagePortraitAd() : parentSection.mDfpFullPageAdPortrait;
                    }
                    sectionModel.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
                    if (TextUtils.isEmpty(sectionModel.mDfpFullPageAdLandscape)) {
                        sectionModel.mDfpFullPageAdLandscape = parentSection == null ? AppConfig.getDfpFullPageAdLandscape() : parentSection.mDfpFullPageAdLandscape;
                    }
                }
                // The preroll URL is resolved in the same three steps whether or not DFP ads are
                // on.
                sectionModel.mPrerollAdUrl = section.getPrerollAdUrl();
                if (TextUtils.isEmpty(sectionModel.mPrerollAdUrl)) {
                    sectionModel.mPrerollAdUrl = parentSection == null ? AppConfig.getPrerollUrl() : parentSection.mPrerollAdUrl;
                }
                sectionModel.mIconUrl = section.getIconUrl();
                // Same icon fetch as in initSections, using the application context; it is skipped
                // on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper() && showHomePage && TextUtils.isEmpty(sectionModel.mIconUrl)) {
                    sectionModel.mIconUrl = NetworkHelper.getSectionImage(MFApp.getContext(), sectionModel, false);
                    Log.e("MF-DEBUG", "NO-SECTION-THUMBNAIL: " + sectionModel.mLabel);
                }

                return sectionModel;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // webkit, weather, native weather, live audio, video chat and whiz rss sections load from their source uri
    private static String getSectionUrl(SectionTable.Section section, int sectionType) {
        // Other types get a null URL, except that any type whose parser type is whiz_rss_stories
        // takes its source URI.
        if (sectionType == 6
                || sectionType == 10
                || sectionType == 13
                || sectionType == 3
                || sectionType == 16
                || (section.getParserType() != null && section.getParserType().equals("whiz_rss_stories"))) {
            return section.getSourceUri();
        } else {
            return null;
        }
    }

    public static NewsSection findSectionByType(int sectionType) {
        // Returns the first match in list order, checking each parent before its children. It
        // returns null when nothing matches or before initSections has run.
        try {
            if (sectionType == NewsSection.BREAKING_NEWS_SECTION_ID)
                return BreakingNewsAlertBar.getSection();

            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mSectionType == sectionType) {
                    return mMainSectionList.get(i);
                } else {
                    List<NewsSection> sublist = mMainSectionList.get(i).mSubSectionList;
                    if (sublist != null) {
                        int subsize = sublist.size();
                        for (int j = 0; j < subsize; j++) {
                            if (sublist.get(j).mSectionType == sectionType) {
                                return sublist.get(j);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Copies each row's icon URL from the matching built section, then saves every row, matched or
     * not, through Database.saveSections. It calls size() on each parent's child list without a
     * null check, so it relies on every parent having a list.
     */
    public static void initHomePageSections(Context context, List<SectionTable.Section> sectionList) {
    	if(showHomePage == true) {
    		ArrayList<SectionTable.Section> db_sec_list = new ArrayList<SectionTable.Section>();
    		for(int i=0; i < sectionList.size(); i++) {
    			SectionTable.Section section = sectionList.get(i);
    			for(int j=0; j < mMainSectionList.size(); j++) {
    				int list_sec_id = section.getSectionId();
    				int main_sec_id = mMainSectionList.get(j).mSectionId;
    				// For a parent with children only the children are compared, never the
    				// parent's own id. The inner break leaves only the child loop, so later
    				// parents are still scanned; the break below ends the parent scan.
    				if(mMainSectionList.get(j).mSubSectionList.size() != 0) {
    					List<NewsSection> tempList = mMainSectionList.get(j).mSubSectionList;
    					for(int k=0; k < tempList.size(); k++) {
    						if(section.getSectionId() == tempList.get(k).mSectionId) {
    							section.setIconUrl(tempList.get(k).mIconUrl);
    							break;
	                        }
    					}
    				} else if(list_sec_id == main_sec_id){
    					section.setIconUrl(mMainSectionList.get(j).mIconUrl);
    					break;
                    }
    			}
            	db_sec_list.add(section);
    		}
    		Database.saveSections(context, db_sec_list, -1);
    	}
    }

	/**
	 * Uses the default section with the timeline allowed. Type 11 is the timeline, which loads
	 * through TimeLineHelper; any other type goes to NetworkHelper. It needs a non-null default
	 * section.
	 */
	public static void downloadFirstSectionContentIfNotTimeline(Context context) {
    	NewsSection section = getDefaultSection(true);
    	if (section.mSectionType == 11)
    		TimeLineHelper.getTimelineContent(context, true);
    	else
    		NetworkHelper.getSectionContents(context, section, false);
	}

	public static NewsSection getDefaultSection() {
        return getDefaultSection(false);
    }

	// list, myhome, live audio and video chat sections, plus the timeline when included
	private static boolean canLoadAsDefaultSection(NewsSection section, boolean includeTimeLine) {

		// Types are list 2, myhome 17, live audio 3, video chat 16 and timeline 11.
		return section.mSectionType == 2 || 
				section.mSectionType == 17 || 
				section.mSectionType == 3 ||
				section.mSectionType == 16 ||
                ( includeTimeLine && section.mSectionType == 11 );
	}

    // falls back to the last top-level section when none can be loaded as default
    public static NewsSection getDefaultSection(boolean includeTimeline) {

        NewsSection newsSection = null;
        NewsSection defaultSection = null;

        try {
            // When no parent qualifies, the loop leaves newsSection at the last parent. If that
            // chosen parent has children, only a qualifying child can be returned, else null.
            // Example: [Timeline(11), News(2) with children Local(6), Sports(2)], timeline
            // excluded: News is chosen and Sports returned.
            for (int i = 0; i < mMainSectionList.size(); i++) {
                newsSection = mMainSectionList.get(i);
                if ( canLoadAsDefaultSection( newsSection, includeTimeline) ) {
                    break;
                }
            }

            if (newsSection != null) {

                defaultSection = newsSection;
                List<NewsSection> sublist = defaultSection.mSubSectionList;
                if (sublist != null && sublist.size() != 0) {
                    defaultSection = null;
                    for (int j = 0; j < sublist.size(); j++) {
                        newsSection = sublist.get(j);
                        if ( canLoadAsDefaultSection( newsSection, includeTimeline) ) {
                            defaultSection = newsSection;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also reached before initSections, when the list is still null.
            return null;
        }

        return defaultSection;
    }
    
    // falls back to the last top-level section when none is a list section
    public static NewsSection getFirstListSection() {

        NewsSection newsSection = null;
        NewsSection defaultSection = null;

        try {
            // Same selection as getDefaultSection, but only list sections (type 2) qualify.
            for (int i = 0; i < mMainSectionList.size(); i++) {
                newsSection = mMainSectionList.get(i);
                if (newsSection.mSectionType == 2) {
                    break;
                }
            }

            if (newsSection != null) {

                defaultSection = newsSection;
                List<NewsSection> sublist = defaultSection.mSubSectionList;
                if (sublist != null && sublist.size() != 0) {
                    defaultSection = null;
                    for (int j = 0; j < sublist.size(); j++) {
                        newsSection = sublist.get(j);
                        if (newsSection.mSectionType == 2) {
                            defaultSection = newsSection;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return defaultSection;
    }
    
    public static NewsSection getSection(long sectionId) {
        try {

            // The breaking-news id is served by the alert bar, not by the section list.
            if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID)
                return BreakingNewsAlertBar.getSection();

            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mSectionId == sectionId) {
                    return mMainSectionList.get(i);
                } else {
                    List<NewsSection> sublist = mMainSectionList.get(i).mSubSectionList;
                    if (sublist != null) {
                        int subsize = sublist.size();
                        for (int j = 0; j < subsize; j++) {
                            if (sublist.get(j).mSectionId == sectionId) {
                                return sublist.get(j);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	public static List<String> getAllWebkitUrls() {
		List<String> list = new ArrayList<String>();
		try {
			// A parent with children contributes only its webkit children; a childless parent
			// contributes its own URL if it is webkit. Returns null on any exception, including
			// before init.
			for (NewsSection parent : mMainSectionList) {
				List<NewsSection> sublist = parent.mSubSectionList;
				if (sublist != null && sublist.size() > 0) {
					for (NewsSection child : sublist) {
						if (child.mSectionType == 6)
							list.add(child.mUrl);
					}
				} else if (parent.mSectionType == 6)
					list.add(parent.mUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	public static NewsSection getSection(String sectionName) {
		try {
			for (int i = 0; i < mMainSectionList.size(); i++) {
				// The label match ignores case. A null label throws, which ends the search with
				// null.
				if (mMainSectionList.get(i).mLabel.equalsIgnoreCase(sectionName))
					return mMainSectionList.get(i);
				else {
					List<NewsSection> sublist = mMainSectionList.get(i).mSubSectionList;
					if (sublist != null) {
						int subsize = sublist.size();
						for (int j = 0; j < subsize; j++) {
							if (sublist.get(j).mLabel.equalsIgnoreCase(sectionName))
								return sublist.get(j);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static NewsSection getLiveAudioSection() {
		try {
			// Unlike findSectionByType(3), a parent that has children is never itself returned
			// here.
			for (NewsSection parent : mMainSectionList) {
				List<NewsSection> sublist = parent.mSubSectionList;
				if (sublist != null && sublist.size() > 0) {
					for (NewsSection child : sublist) {
						if (child.mSectionType == 3)
							return child;
					}
				} else if (parent.mSectionType == 3)
					return parent;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Equality and hash use only mSectionId, so sections built by separate initSections runs with
     * the same id are equal.
     */
    public static class NewsSection implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * Shared by all instances and never reset here, so each initSections run gives its pinned
         * sections new, lower ids.
         */
        private static int lastAllocatedSectionId = -88;

        public static final int BREAKING_NEWS_SECTION_ID = -98;
        public static int PUSH_STORY_SECTION_ID = -97;
        public static final int SEARCH_SECTION_ID = -99;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NewsSection)) return false;
            NewsSection news = (NewsSection) o;
            return mSectionId == news.mSectionId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mSectionId);
        }

        private static int getNextSectionId() {
            // Post-decrement returns the current value and then lowers the counter by one.
            return lastAllocatedSectionId --;
        }

        public int mSectionId;
        public String mParentLabel;
        public String mLabel;
        public String mAType;
        /**
         * Type 1 stays only on sections not built by createSection.
         */
        public int mSectionType = 1;
        public String mUrl;
        public String mSearchTerm = null;
        public String mProductCode;
        public boolean mUseFeatureStory;
        public String mBannerAdJson;
        public String mInterstitialAdJson;
        public String mPrerollAdUrl;
        public String mDfpBannerAd;
        public String mDfpFullPageAdPortrait;
        public String mDfpFullPageAdLandscape;
        public int mInlineAdFrequency;
        public String mIconUrl;

        /**
         * Each parent that initSections keeps gets a list; children keep null.
         */
        public List<NewsSection> mSubSectionList = null;
        public Object mExtraInfo = null; // extra info that points to other data structures

        public String toString() {
            // Example: child "Sports" under "News" prints as "[News] Sports".
            if (mParentLabel ==  null)
                return mLabel;
            else
                return "[" + mParentLabel + "] " + mLabel;
        }

        /**
         * An overload, not an override: it is chosen only when the argument's static type is
         * NewsSection, and collections use equals(Object). A null argument throws.
         */
        public boolean equals(NewsSection info) {
            return mSectionId == info.mSectionId;
        }
    }

    public interface OnSectionChangeListener
    {
        /**
         * isSlideChange is passed through unchanged from the load methods.
         */
        void onSectionChanged(NewsSection section, boolean isSlideChange);
    }

    public static void loadSection(NewsSection section, boolean isSlideChange)
    {
        // The current section is updated even with no listener registered; null is passed through
        // as is.
        mCurrentSection = section;
        if(mOnSectionChangeListener!=null)
            mOnSectionChangeListener.onSectionChanged(section, isSlideChange);
    }

    public static void loadDefaultSection(boolean isSlideChange)
    {
    	// The timeline can be chosen here; loadSection assigns mCurrentSection again.
    	mCurrentSection = getDefaultSection(true);
        loadSection(mCurrentSection, isSlideChange);
    }

     public static boolean hasRadioSection()
     {
         NewsSection section_radio = null;
         try
         {
             // A parent of type 3 is matched before its children are checked. Its child list is
             // iterated without a null check, and the caught exception ends the search with only
             // the sections already seen.
             for (NewsSection parent : mMainSectionList) {
                 if (parent.mSectionType == 3) {
                     section_radio = parent;
                     break;
                 }
                 else {
                     for (NewsSection sub : parent.mSubSectionList) {
                         if (sub.mSectionType == 3) {
                             section_radio = sub;
                             break;
                         }
                     }
               }
               // The inner break leaves only the child loop; this ends the parent loop.
               if (section_radio != null)
                 break;
             }
         }
         catch (Exception e) {
             e.printStackTrace();
         }

         if (section_radio != null)
             return true;
         else
             return false;
     }

     public static void loadRadioSection()
     {
         NewsSection section_radio = null;
         try
         {
             // Same search as hasRadioSection.
             for (NewsSection parent : mMainSectionList) {
                 if (parent.mSectionType == 3) {
                     section_radio = parent;
                     break;
                 }
                 else {
                     for (NewsSection sub : parent.mSubSectionList) {
                         if (sub.mSectionType == 3) {
                             section_radio = sub;
                             break;
                         }
                     }
               }
               if (section_radio != null)
                 break;
             }
         }
         catch (Exception e) {
             e.printStackTrace();
         }

         // Nothing changes and no listener is called when no live audio section exists.
         if (section_radio != null) {
             mCurrentSection = section_radio;
             loadSection(mCurrentSection, false);
         }
     }

    public static void reloadCurrentSection(boolean isSlideChange)
    {
        // Notifies again with the same section, which is null if none has been set.
        loadSection(mCurrentSection, isSlideChange);
    }
    
    public static NewsSection getCurrentSection()
    {
        return mCurrentSection;
    }

    public static void setCurrentSection(NewsSection section)
    {
        // Always reports isSlideChange as true; the id variant reports false.
        mCurrentSection = section;
        loadSection(section, true);
    }

    public static void setCurrentSection(long sectionId)
    {
        try
        {
            // Unlike getSection(long), the breaking-news id gets no special case. An id that
            // matches nothing leaves the current section unchanged.
            for (int i = 0; i < mMainSectionList.size(); i++) {
                if (mMainSectionList.get(i).mSectionId == sectionId) {
                    mCurrentSection = mMainSectionList.get(i);
                    loadSection(mCurrentSection, false);
                    return;
                } else {
                    List<NewsSection> sublist = mMainSectionList.get(i).mSubSectionList;
                    if (sublist != null) {
                        int subsize = sublist.size();
                        for (int j = 0; j < subsize; j++) {
                            if (sublist.get(j).mSectionId == sectionId) {
                                mCurrentSection = sublist.get(j);
                                loadSection(mCurrentSection, false);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

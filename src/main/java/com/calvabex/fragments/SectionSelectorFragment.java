/*
 * Shows a two-level section menu: a ViewSwitcher flips between a parent list and a child list.
 * onCreateView reads the section list from SectionHandler and finds where the current section
 * sits, storing that in static indexes that both adapters read for highlighting. The tapped
 * parent's position is kept as the parent ListView's tag. Tapping a parent with subsections fills
 * the child list and slides to it. Tapping any other row goes to the static loadSection, which
 * logs analytics and then acts according to the section type.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SectionSelectorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "SECTION_SELECTOR_FRAGMENT";
	// Static, so they are shared by every instance and outlive the fragment. Only
	// setCurrentSection writes them, and only on a match; with no match they keep earlier values,
	// or 0 if never set, which highlights the first parent.
	private static int mParentIndex, mChildIndex;
	private View mViewParent = null;
	private ListView mParentListView, mChildListView;
	private ParentSectionAdapter mParentAdapter;
	private ChildSectionAdapter mChildAdapter;
	private ViewSwitcher mSectionSelector = null;
    protected List<NewsSection> mMainSectionList;
    private int appColor = AppConfig.getAppColorScheme();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached in the field and returned as is on later calls, so the
		// lists, adapters and current-section indexes are built only once per fragment instance.
		if (mViewParent != null)
			return mViewParent;
		mViewParent = inflater.inflate(R.layout.section_selector, container, false);
		mSectionSelector = mViewParent.findViewById(R.id.sectionSelector);
		final View backButton = mSectionSelector.findViewById(R.id.back);
		backButton.setOnClickListener(this);

		// Any failure here, such as an empty section list at get(0), is only printed, and the
		// partly wired view is still returned.
		try {
			setCurrentSection();
			mParentListView = mViewParent.findViewById(android.R.id.list);
			mParentAdapter = new ParentSectionAdapter(getActivity());
			mParentAdapter.addAll(mMainSectionList);
			mParentListView.setAdapter(mParentAdapter);	
			mParentListView.setOnItemClickListener(this);
			mChildListView = mViewParent.findViewById(R.id.childList);
			mChildAdapter = new ChildSectionAdapter(getActivity());
			mChildListView.setAdapter(mChildAdapter);
			mChildListView.setOnItemClickListener(this);
			
			//set click style.
			final StateListDrawable stld = new StateListDrawable();
			// A single drawable is shared by both lists: pressed rows show the app color at alpha
			// 100 of 255, and other states have no drawable.
			stld.setAlpha(100);
			final ColorDrawable cd = new ColorDrawable(appColor);
			stld.addState(new int[] { android.R.attr.state_pressed }, cd);
			mParentListView.setSelector(stld);
			mChildListView.setSelector(stld);
			
			// The tag starts as 0 when the first parent has children and null otherwise;
			// ChildSectionAdapter.getParentIndex and setupChildSectionList read this tag.
			final NewsSection parent = mMainSectionList.get(0);
			final List<NewsSection> children = parent.mSubSectionList;
			if (children != null && children.size() > 0) {
				mParentListView.setTag(0);
			} else {
				mParentListView.setTag(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mViewParent;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.back) {
			// These are the reverse of the animations in handleParentSectionClick, so the parent
			// list slides back in from the left.
			mSectionSelector.setInAnimation(getActivity(), R.anim.slide_left_middle);
			mSectionSelector.setOutAnimation(getActivity(), R.anim.slide_middle_to_right);
			mSectionSelector.showPrevious();
		}
	}
	
	// Checks each parent first, then its children. A parent match records child index -1, so no
	// child is highlighted. The inner break only leaves the child loop, so later parents are still
	// scanned and a later match overwrites the indexes.
	private void setCurrentSection() {
		//set section selector
        mMainSectionList = SectionHandler.getSectionList();
        final NewsSection currentSection = SectionHandler.getCurrentSection();
        for (int i = 0; i < mMainSectionList.size(); i++) {
        	final NewsSection parent = mMainSectionList.get(i);
        	if (parent.equals(currentSection)) {
				mParentIndex = i;
				mChildIndex = -1;
				break;
        	} else { //check if it is child
                final List<NewsSection> subList = parent.mSubSectionList;
        		if (subList != null && subList.size() > 0) {
	                for (int j = 0; j < subList.size(); j++) {
	                	final NewsSection child = subList.get(j);
		        		if (child.equals(currentSection)) {
		        			mParentIndex = i;
		        			mChildIndex = j;
		        			break;
		        		}
	                }	                        				        			
        		}
				
        	}
        }
	}

	public static void loadSection(final NewsSection section, final Context context) {
		loadSection(section, context, false);
	}
	
	// Returns true only for types 2, 3, 11, 16 and 17, which load through SectionHandler; every
	// other type, including unknown ones, returns false. The context is cast to
	// SectionFrontActivity, so any other context throws ClassCastException before any branch runs.
	private static boolean loadSection(final NewsSection section, final Context context, final boolean hideSectionSelector) {
		//Log to facebook analytics
		FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("SectionViewed")
				.add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
				.add("method", "Menu");
		FBAnalytics.logEvent(builder.build());
		
		Log.d("", "SectionSelectorFragment::loadSection()");
		Analytics.logEvent("Section Selected", "Selection", section.mLabel);
		WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);
		final SectionFrontActivity frontActivity = (SectionFrontActivity) context;
    	if (section.mSectionType == 2 || section.mSectionType == 17
    				|| section.mSectionType == 16 || section.mSectionType == 3 
				|| section.mSectionType == 11) {
    		// List clicks pass true to close the selector first; the public overload passes false
    		// and leaves it open.
    		if (hideSectionSelector)
    			frontActivity.onBackPressed();
    		// SectionHandler.loadSection is always run on the main thread, posted through
    		// runOnUiThread when called from another thread.
    		if (Looper.myLooper() == Looper.getMainLooper()) {
    			SectionHandler.loadSection(section, false);
    		} else {
    			frontActivity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    	    		SectionHandler.loadSection(section, false);
	    			}
	    		});
    		}
    		frontActivity.showHomePageToolTip();
    		return true;
    	} else if (section.mSectionType == 5) {
    		if (hideSectionSelector)
    			frontActivity.onBackPressed();
    		final ISayFragment newFragment = ISayFragment.newInstance(section.mLabel);
            newFragment.show(frontActivity.getSupportFragmentManager(), "ISAY_DIALOG_FRAGMENT");
    		return false;
    	} else if (section.mSectionType == 6) {
    		if (hideSectionSelector)
    			frontActivity.onBackPressed();
    		// The flag is set before launching; if launchWebContent returns false, Utils.launchUrl
    		// opens the URL instead.
    		MFFragmentActivity.leaveCalled = true;
    		MFFragmentActivity fragmentActivity = (MFFragmentActivity)context;
    		if (!fragmentActivity.launchWebContent(section.mUrl)) {
				Utils.launchUrl(context, section.mUrl, section.mLabel);
			}
    		return false;
    	} else if (section.mSectionType == 12) {
    		// Unlike types 2, 5, 6 and 13, types 12 and 10 never call onBackPressed, even when
    		// hideSectionSelector is true.
    		MFApp.onSectionSelected(section);
    		return false;
    	} else if (section.mSectionType == 10) {
			try {
				SectionFrontActivity baseActivity = (SectionFrontActivity) context;
				boolean result = false;

				// On Android 10 and later, a URL of "alerts" (any case) needs both checks to pass;
				// && skips the background check when the fine check fails. If either check fails,
				// nothing opens and leaveCalled stays unchanged.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && section.mUrl.equalsIgnoreCase("alerts")){
					result = baseActivity.checkFineLocationPermissions(true) && baseActivity.checkBGLocationPermissionsV29(true);
				} else {
					result = baseActivity.checkFineLocationPermissions(false);
				}
				if(result){
					Weather.openBaronWeather(context,section);
					MFFragmentActivity.leaveCalled = true;
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			return false;
    	} else if(section.mSectionType == 13) {
			if (hideSectionSelector)
				frontActivity.onBackPressed();
			Weather.showWeatherDetailPage(context, section.mUrl);
			return false;
		}
    	return false;
	}

	// Expects the parent position to be in the tag already, as handleParentSectionClick sets it
	// just before the call; the back button then shows that parent's label.
	private void setupChildSectionList(final List<NewsSection> children) {
		try {
			final Integer parentIndex = (Integer)mParentListView.getTag();
			final NewsSection section = mMainSectionList.get(parentIndex);
			final Button back = mSectionSelector.findViewById(R.id.back);
			back.setText(section.mLabel);

			mChildAdapter.clear();
			mChildAdapter.addAll(children);
			mChildAdapter.notifyDataSetChanged();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	// A parent with children records its position as the tag and slides the child list in from the
	// right; a parent without children clears the tag and loads at once.
	private void handleParentSectionClick(final int position) {
		final NewsSection section = mMainSectionList.get(position);
        final List<NewsSection> sections = section.mSubSectionList;
		if (sections != null && sections.size() > 0) {
			mParentListView.setTag(position);
			setupChildSectionList(sections);
	        mSectionSelector.setInAnimation(getActivity(), R.anim.slide_right_to_middle);
	        mSectionSelector.setOutAnimation(getActivity(), R.anim.slide_middle_to_left);
	        mSectionSelector.showNext();
		} else {
			mParentListView.setTag(null);
			loadSection(mParentAdapter.getItem(position), getActivity(), true);
		}
	}

	private void handleChildSectionClick(final int position) {
		loadSection(mChildAdapter.getItem(position), getActivity(), true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mParentListView) {
			handleParentSectionClick(position);
		} else if (parent == mChildListView) {
			handleChildSectionClick(position);
		}

	}

	private class ParentSectionAdapter extends ArrayAdapter<NewsSection>{

		public ParentSectionAdapter(Context context) {
			super(context, -1);
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// A new row is inflated on every call and the recycled view is ignored, so a row never
			// keeps a highlight from an earlier position.
			final View view = View.inflate(getActivity(), R.layout.section_selector_group_item, null);
			try {
				final NewsSection section = getItem(position);
				final TextView label = view.findViewById(R.id.label);

				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(section.mLabel);
				if (section.mSubSectionList != null && section.mSubSectionList.size() != 0) {
					view.findViewById(R.id.hasChildren).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
				}
				// The parent holding the current section is highlighted even when the current
				// section is one of its children; text turns white only on a dark app color.
				if (position == mParentIndex) {
					view.setBackgroundColor(appColor);
					if (UIUtils.isColorDark(appColor)) {
						label.setTextColor(Color.WHITE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		
	}

	private class ChildSectionAdapter extends ArrayAdapter<NewsSection> {

		public ChildSectionAdapter(Context context) {
			super(context, -1);
		}

		/**
		 * A null tag makes the unboxing cast throw NullPointerException, and the catch then
		 * returns mParentIndex, so the highlight check in getView still has an index to compare.
		 */
		private int getParentIndex() {
			int parentIndex = -1;
			try {
				parentIndex = (int)mParentListView.getTag();
			} catch (Exception e) {
				parentIndex = mParentIndex;
			}
			return parentIndex;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			final View view = View.inflate(getActivity(), R.layout.section_selector_group_item, null);
			final TextView label = view.findViewById(R.id.label);
			try {
				label.setBackgroundColor(Color.TRANSPARENT);
				label.setText(getItem(position).mLabel);
				view.findViewById(R.id.hasChildren).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// highlight the current section when it belongs to the shown parent
			if (getParentIndex() == mParentIndex && position == mChildIndex) {
				view.setBackgroundColor(appColor);
				if (UIUtils.isColorDark(appColor)) {
					label.setTextColor(Color.WHITE);
				}
			}
			return view;
		}
	}
}

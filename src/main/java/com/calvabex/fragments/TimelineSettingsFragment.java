/*
 * Shows a dialog for choosing which type-2 sections feed the timeline. It flattens the sections
 * from SectionHandler into sectionList and pre-selects those whose ids TimeLineHelper returns. It
 * keeps the working selection next to an unchanged snapshot; grid taps toggle entries in the
 * working list. In onDestroy, if the two differ, the ids are saved to UserPrefs and the host
 * activity is notified. onAttach requires that host to implement
 * OnTimelineSettingsChangedListener. The dialog's size and position come from the arguments given
 * to newInstance.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class TimelineSettingsFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private View rootView;	
	private SectionAdapter sectionAdapter;
	private List<NewsSection> sectionList;
	private final List<NewsSection> userSectionList =  new ArrayList<>();
	private final List<NewsSection> originalUserSectionList =  new ArrayList<>();
	private OnTimelineSettingsChangedListener timelineSettingsChangedListener;
	/**
	 * Read from the arguments in onCreate; they stay 0 when no arguments were set.
	 */
	int height,width, dialogTopPosition;
	private TextView tvSelectedSectionsCount=null;
	
	public static TimelineSettingsFragment newInstance(int height, int width, int top) {
		Bundle args = new Bundle();
		args.putInt("HEIGHT", height);
		args.putInt("WIDTH", width);
		args.putInt("TOP", top);
		TimelineSettingsFragment f = new TimelineSettingsFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments()!=null){
			height = getArguments().getInt("HEIGHT");
			width = getArguments().getInt("WIDTH");
			dialogTopPosition = getArguments().getInt("TOP");
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		//setup settings changed listener.
        if (!(context instanceof OnTimelineSettingsChangedListener)) {
            throw new RuntimeException(context.toString() + " must implement OnTimelineSettingsChangedListener");
        }
        this.timelineSettingsChangedListener = (OnTimelineSettingsChangedListener) context;		
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
							
        // requestFeature must run before the dialog gets its content, so it is done here, before
        // the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialog;
    }
	
	@Override
	public void onResume() {
	    // Size and position are applied on every resume and again on each configuration change.
	    setupDialogWindow();
	    super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setupDialogWindow();
		super.onConfigurationChanged(newConfig);
	}
	
	private void setupDialogWindow() {
		try{
			//set the height and width.
		    int width =  (int) (this.width * 0.8F);
		    int height = this.height-this.getResources().getDimensionPixelOffset(R.dimen.section_filter_bottom_margin);
		    
		    Window window = getDialog().getWindow();	
		    window.setLayout(width, height);
		    window.setGravity(Gravity.TOP | Gravity.END);
		    
		    WindowManager.LayoutParams wlp = window.getAttributes();
	        wlp.x = 10;
	        wlp.y = dialogTopPosition;
	        window.setAttributes(wlp);
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.section_filter, container,	false);
		rootView.setOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());
		tvSelectedSectionsCount = rootView.findViewById(R.id.label2);
		// createSectionList must run first, because createTimelineSectionList scans sectionList;
		// both must finish before the adapter and the count label read them.
		createSectionList();
		createTimelineSectionList();
		sectionAdapter = new SectionAdapter(getActivity());
		GridView sectionListView = rootView.findViewById(R.id.sectionList);
		sectionListView.setAdapter(sectionAdapter);
		sectionListView.setOnItemClickListener(this);
		updateSelectedCount();
		return rootView;
	}
	
	/**
	 * A parent with a non-empty subsection list adds only its type-2 subsections, never itself;
	 * parents without subsections are added when they are type 2. Only one level is scanned.
	 */
	private void createSectionList(){
		sectionList = new ArrayList<>();
		List<NewsSection> mainSectionList = SectionHandler.getSectionList();
		for (int i = 0; i < mainSectionList.size(); i++) {
			NewsSection section = mainSectionList.get(i);
			if(section.mSubSectionList!=null && section.mSubSectionList.size()!=0){
				for(int j=0;j<section.mSubSectionList.size(); j++){
					NewsSection subSection=section.mSubSectionList.get(j);
					if(subSection.mSectionType==2){
						sectionList.add(subSection);
					}
				}
			}else{
				if(section.mSectionType==2){
					sectionList.add(section);
				}
			}
		}
	}
	
	private void createTimelineSectionList(){
		List<Integer> userSectionList = TimeLineHelper.getUserSectionList(getActivity());
		if(userSectionList!=null){
			int size = sectionList.size();
			for(int i=0;i<size;i++){
				NewsSection newssection = sectionList.get(i);
				// Both lists receive the same objects in sectionList order. A null saved list
				// leaves both empty, and a saved id with no matching section is dropped.
				if(userSectionList.contains(newssection.mSectionId)){
					this.userSectionList.add(newssection);
					this.originalUserSectionList.add(newssection);
				}
			}
		}
	}
	
	private void updateSelectedCount(){
		// Picks "section" for exactly one and "sections" otherwise, including zero.
		if(userSectionList.size()==0){
			tvSelectedSectionsCount.setText("0 sections selected");
		}else if(userSectionList.size()==1){
			tvSelectedSectionsCount.setText(userSectionList.size()+" section selected");
		}else{
			tvSelectedSectionsCount.setText(userSectionList.size()+" sections selected");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		//check if anything is changed
		//if changed save the selections and then refresh the timeline.
		super.onDestroy();
		// This runs after super.onDestroy. The listener is still set here, because onDetach, which
		// clears it, runs after onDestroy.
		if(isChanged()) {
			//Settings are changed
			//save the changes.
			//notify parent to refresh.
			saveSelection();
			timelineSettingsChangedListener.onTimelineSettingsChanged(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		timelineSettingsChangedListener = null;
	}
	
	/**
	 * onItemClick never adds duplicates, so equal sizes plus every current item found in the
	 * snapshot means the same set. For example, {A, B} against a snapshot of {B, A} counts as
	 * unchanged. Any exception counts as a change.
	 */
	private boolean isChanged() {
		try {
			if(userSectionList.size()!=originalUserSectionList.size()){
				return true;
			}
			
			int size = userSectionList.size();
			for(int i=0;i<size;i++){
				NewsSection section = userSectionList.get(i);
				if(!originalUserSectionList.contains(section)){
					return true;
				}
			}
		} catch (Exception e) {
			return true;
		}
		return false;	
	}
	
	private void saveSelection(){
		int size = userSectionList.size();
		String userSectionListString="";
		for(int i=0;i<size;i++){
			// Ids are joined with a trailing space, e.g. ids 4 and 7 give "4 7 "; an empty
			// selection saves an empty string.
			userSectionListString += userSectionList.get(i).mSectionId+" ";
		}
		
		UserPrefs userPrefs = new UserPrefs(getActivity());
		userPrefs.setUserSections(userSectionListString);
		userPrefs.setTimelineLastUpdated(0L);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes sectionList directly because getCount returns its size; contains and remove
		// use NewsSection.equals, so a tap toggles the section in or out.
		NewsSection section = sectionList.get(pos);
		if(userSectionList.contains(section)){
			userSectionList.remove(section);
		}else{
			userSectionList.add(section);
		}
		
		updateSelectedCount();
		sectionAdapter.notifyDataSetChanged();
	}
	
	private class SectionAdapter extends ArrayAdapter<NewsSection> {

		private final Context mContext;

		public SectionAdapter(Context context) {
			super(context, -1);
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// The count comes from the outer sectionList, and the adapter's own item storage is
			// never filled, so rows are drawn only from sectionList.
			return sectionList.size();
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			NewsSection section;
			ViewHolder holder = null;
			try {
				// A recycled view without a ViewHolder tag is discarded and inflated again.
				if (cv != null) {
					holder = (ViewHolder) cv.getTag();
					if (holder == null) {
						cv = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			try {
				section = sectionList.get(position);
				if (cv == null) {
					cv = View.inflate(mContext, R.layout.section_filter_item, null);
					holder = new ViewHolder();
					holder.parentName = cv.findViewById(android.R.id.text2);
					holder.sectionName = cv.findViewById(android.R.id.text1);
					cv.setTag(holder);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			}
			try {
				holder.sectionName.setText(section.mLabel);
				if(TextUtils.isEmpty(section.mParentLabel)){
					holder.parentName.setVisibility(View.GONE);
					holder.sectionName.setGravity(Gravity.CENTER);
				}else{
					holder.parentName.setVisibility(View.VISIBLE);
					holder.parentName.setText(section.mParentLabel);
					holder.sectionName.setGravity(Gravity.TOP | Gravity.START);
				}
				// The row layout's background must be a GradientDrawable, or the cast throws and
				// is only printed. Each row gets a 2 px app-color border and is filled with the
				// app color when selected, white otherwise.
				GradientDrawable gradientDrawable = (GradientDrawable)cv.getBackground();
				gradientDrawable.setStroke(2, AppConfig.getAppColorScheme());
				
				//if section is selected set the app color, otherwise white.
				if(userSectionList.contains(section)){
					gradientDrawable.setColor(AppConfig.getAppColorScheme());
				}else{
					gradientDrawable.setColor(Color.WHITE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cv;
		}

		private class ViewHolder {
			public int position = -1;
			public TextView parentName;
			public TextView sectionName;
		}
	}
	
	/**
     * Implement this interface to be notified when the timeline section selection changes.
     */
    public interface OnTimelineSettingsChangedListener {
        /**
         * The code here calls it only with true, from onDestroy, and only when the selection
         * changed.
         */
        public void onTimelineSettingsChanged(boolean settingsChanged);
    }
}

/*
 * Holds the section and content list from setData and the loading flag from setLoading. Either
 * call may come before the view exists; onViewCreated then replays both. showData picks the
 * adapter. When the first item is audio, it adds a child AudioPlayerFragment once and uses
 * AudioSectionAdapter; otherwise it removes that player and uses SectionFrontBaseAdapter with its
 * two row layouts.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.adapter.AudioSectionAdapter;
import com.calvabex.adapter.SectionFrontBaseAdapter;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;

/**
 * The story list of a list (type 2) or timeline (type 11) section. A section of audio items gets
 * the podcast player under its list. Pull-to-refresh and list scrolling are handed to the host
 * activity, which also opens a tapped item.
 */
public class SectionFrontFragment extends Fragment {

    /**
     * Stays null until onCreateView runs. setData and setLoading use it to tell whether the view
     * exists yet.
     */
    private View rootView = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ProgressBar progressBar;
    private SectionFrontBaseAdapter adapter = null;
    private AudioPlayerFragment audioPlayerFragment = null;
    private NewsSection mSection = null;
    private ArrayList<ContentItem> mContentList = null;
    private boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.section_front_fragment, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(AppConfig.getAppColorScheme());
        if (getActivity() instanceof SwipeRefreshLayout.OnRefreshListener)
            swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getActivity());
        listView = rootView.findViewById(android.R.id.list);
        if (getActivity() instanceof AbsListView.OnScrollListener)
            listView.setOnScrollListener((AbsListView.OnScrollListener) getActivity());
        progressBar = rootView.findViewById(android.R.id.progress);
        UIUtils.setAppColor(progressBar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null section means setData ran before the view existed.
        if (mSection != null)
            showData();
        // Reapplies whatever loading state was set while the view was missing.
        setLoading(isLoading);
    }

    /**
     * Shows the list; data given before the view exists is shown once it does.
     */
    public void setData(NewsSection section, ArrayList<ContentItem> contentList) {
        mSection = section;
        mContentList = contentList;
        // New data always ends loading, even while the view does not exist yet.
        isLoading = false;
        if (rootView != null) {
            showData();
            setLoading(false);
        }
    }

    private void showData() {
        // Callers reach here only with mSection set.
        Log.d("SectionFrontFragment", "showData() " + mSection.mLabel);
        // A null list and an empty one both show the empty view. The plain adapter is still built
        // with that list.
        boolean isEmpty = mContentList == null || mContentList.size() == 0;
        rootView.findViewById(android.R.id.empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        View playerContainer = rootView.findViewById(R.id.audioPlayerContainer);
        // The host treats a list as audio by its first item, and so does this.
        if (!isEmpty && "audio".equals(mContentList.get(0).getType())) {
            // The player is created once and kept across later setData calls. commitNow adds it at
            // once, before the adapter receives it.
            if (audioPlayerFragment == null) {
                audioPlayerFragment = new AudioPlayerFragment();
                getChildFragmentManager().beginTransaction().add(R.id.audioPlayerContainer, audioPlayerFragment).commitNow();
            }
            playerContainer.setVisibility(View.VISIBLE);
            adapter = new AudioSectionAdapter(getActivity(), mSection, mContentList, listView, audioPlayerFragment);
        } else {
            if (audioPlayerFragment != null) {
                // When a section that is not audio replaces an audio one, the player is removed
                // and forgotten, so a later audio section makes a new one.
                getChildFragmentManager().beginTransaction().remove(audioPlayerFragment).commitNow();
                audioPlayerFragment = null;
            }
            playerContainer.setVisibility(View.GONE);
            adapter = new SectionFrontBaseAdapter(getActivity(), mSection, mContentList, listView,
                    R.layout.section_front_row_with_icon, R.layout.section_front_row_without_icon);
        }
        listView.setAdapter(adapter);
    }

    /**
     * While loading, a spinner shows unless pull-to-refresh shows its own.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        if (rootView == null)
            return;
        // The spinner shows only while loading and pull-to-refresh is not spinning. For example,
        // loading during a pull shows just the refresh indicator.
        progressBar.setVisibility(loading && !swipeRefreshLayout.isRefreshing() ? View.VISIBLE : View.GONE);
        // The refresh indicator is turned off only when loading ends.
        if (!loading)
            swipeRefreshLayout.setRefreshing(false);
    }

    public boolean isAudioPlayerVisible() {
        // Is false before the player fragment is attached and while it is hidden.
        return audioPlayerFragment != null && audioPlayerFragment.isVisible();
    }

    public void scrollToTop() {
        if (listView != null)
            listView.smoothScrollToPosition(0);
    }

    /**
     * Redraws the rows, e.g. after downloaded podcasts were deleted.
     */
    public void refreshAdapters() {
        // Does nothing until showData has built an adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}

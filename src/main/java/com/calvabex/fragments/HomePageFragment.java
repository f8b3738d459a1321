package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.List;

/**
 * The home page that a "menu" row of the section list turns on: a tile with image and label for
 * every section that can be opened (the children of a parent, or the parent itself when it has
 * none). The images are the section icons found when the sections were loaded.
 */
public class HomePageFragment extends Fragment {

    private GridView gridView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = (GridView) inflater.inflate(R.layout.home_page_fragment, container, false);
        gridView.setAdapter(new SectionTileAdapter(getActivity(), SectionHandler.getOpenableSections()));
        gridView.setOnItemClickListener((adapterView, view, position, id) ->
                SectionSelectorFragment.loadSection((NewsSection) adapterView.getItemAtPosition(position), getActivity()));
        return gridView;
    }

    public void scrollToTop() {
        if (gridView != null)
            gridView.smoothScrollToPosition(0);
    }

    private static class SectionTileAdapter extends ArrayAdapter<NewsSection> {

        SectionTileAdapter(Context context, List<NewsSection> sections) {
            // The resource id is -1 because getView inflates its own tile layout.
            super(context, -1, sections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.home_page_tile, parent, false);
            NewsSection section = getItem(position);
            ((TextView) view.findViewById(R.id.label)).setText(section.mLabel);
            ImageView icon = view.findViewById(R.id.icon);
            if (TextUtils.isEmpty(section.mIconUrl))
                Glide.with(icon).clear(icon);
            else
                Glide.with(icon).load(section.mIconUrl).into(icon);
            return view;
        }
    }
}

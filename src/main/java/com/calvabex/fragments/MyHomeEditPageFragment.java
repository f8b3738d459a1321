/*
 * Builds one working list of sections: the current My Home sections first, all checked, then the
 * other openable sections. The reader checks rows and moves them up or down; the adapter and the
 * save handler share the same sections list and selectedIds set. Save keeps the checked sections
 * in list order and stores them through MyHomeSectionModel. Both Save and Cancel report to the
 * listener, with refresh true only for Save.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets the reader choose the sections of "My Home" and their order. The chosen sections, in list
 * order, are saved as the reader's own My Home sections.
 */
public class MyHomeEditPageFragment extends DialogFragment {

    public interface OnSectionChangedListener {
        void onSectionChanged(boolean refresh);
    }

    private OnSectionChangedListener onSectionChangedListener;
    // The current My Home sections first, in their order, then every other section that can be shown.
    private final ArrayList<NewsSection> sections = new ArrayList<>();
    /**
     * A section counts as chosen by its mSectionId, so sections that share an id are checked and
     * unchecked together.
     */
    private final Set<Integer> selectedIds = new HashSet<>();
    private SectionListAdapter adapter;

    public void setOnSectionChangedListener(OnSectionChangedListener listener) {
        onSectionChangedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.myhome_edit_page_fragment, container, false);
        // The list lives in the fragment, not the view, so a rebuilt view keeps the reader's order
        // and checks. Loading only when the list is empty avoids adding everything twice.
        if (sections.isEmpty())
            loadSections();
        adapter = new SectionListAdapter(getActivity());
        ((ListView) rootView.findViewById(android.R.id.list)).setAdapter(adapter);
        rootView.findViewById(R.id.cancel).setOnClickListener(v -> close(false));
        rootView.findViewById(R.id.save).setOnClickListener(v -> {
            ArrayList<NewsSection> chosen = new ArrayList<>();
            // Walking the list rather than the id set keeps the on-screen order. For example, with
            // rows [A,B,C] and A and C checked, moving C up twice gives [C,A,B], and [C,A] is
            // saved.
            for (NewsSection section : sections) {
                if (selectedIds.contains(section.mSectionId))
                    chosen.add(section);
            }
            // The new list is stored before close runs, so the listener is told only after the
            // save.
            MyHomeSectionModel.getInstance().saveUserHomeSections(getActivity(), chosen);
            close(true);
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here because the dialog exists by onStart. The resize makes it fill
        // the screen.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sections that can be opened (children, or parents without children) with a stored id;
     * My Home itself is left out.
     */
    private void loadSections() {
        // A null list adds nothing. Null entries and repeated ids are skipped, and the first
        // occurrence is kept.
        ArrayList<NewsSection> current = MyHomeSectionModel.getInstance().getSectionList();
        if (current != null) {
            for (NewsSection section : current) {
                // During this loop selectedIds also serves as the set of ids already taken, so
                // each current section starts checked.
                if (section != null && !selectedIds.contains(section.mSectionId)) {
                    sections.add(section);
                    selectedIds.add(section.mSectionId);
                }
            }
        }
        for (NewsSection section : SectionHandler.getOpenableSections()) {
            // The id and type checks apply only to this loop; current My Home sections are kept
            // whatever their id or type. Sections already added above are skipped through
            // contains.
            if (section.mSectionId > 0 && section.mSectionType != 17 && !sections.contains(section))
                sections.add(section);
        }
    }

    /**
     * Both buttons end here. The listener runs before the dialog is dismissed.
     */
    private void close(boolean refresh) {
        if (onSectionChangedListener != null)
            onSectionChangedListener.onSectionChanged(refresh);
        dismiss();
    }

    private class SectionListAdapter extends ArrayAdapter<NewsSection> {

        /**
         * The adapter wraps the fragment's own list, so move reorders the list that Save reads.
         */
        SectionListAdapter(Context context) {
            // The resource id is -1 because getView inflates its own row layout.
            super(context, -1, sections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.myhome_edit_page_item, parent, false);
            NewsSection section = getItem(position);
            CheckBox checkBox = view.findViewById(R.id.sectionCheckBox);
            // A recycled row still carries the previous row's listener. Clearing it first stops
            // setChecked from changing another section's selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setText(section.toString());
            checkBox.setChecked(selectedIds.contains(section.mSectionId));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    selectedIds.add(section.mSectionId);
                else
                    selectedIds.remove(section.mSectionId);
            });
            // The lambdas capture the position at bind time. notifyDataSetChanged after a move
            // rebinds the rows, so the positions stay current.
            view.findViewById(R.id.moveUp).setOnClickListener(v -> move(position, position - 1));
            view.findViewById(R.id.moveDown).setOnClickListener(v -> move(position, position + 1));
            return view;
        }

        private void move(int from, int to) {
            // Up on the first row and Down on the last row do nothing.
            if (to < 0 || to >= sections.size())
                return;
            // The row is removed, then inserted at the target. For example, moving 2 to 1 in
            // [A,B,C] gives [A,B] and then [A,C,B].
            sections.add(to, sections.remove(from));
            notifyDataSetChanged();
        }
    }
}

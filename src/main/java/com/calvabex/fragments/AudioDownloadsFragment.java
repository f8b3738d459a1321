package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvabex.adapter.AudioDownloadsAdapter;
import com.calvabex.mflib_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the podcasts downloaded into the app's files directory and lets the reader delete them.
 * The host is told when the list is closed, so it can redraw the download marks.
 */
public class AudioDownloadsFragment extends Fragment implements AudioDownloadsAdapter.OnDownloadDeleteListener {

    public interface OnDownloadEventListener {
        void onDownloadFragmentClosed();
    }

    private OnDownloadEventListener onDownloadEventListener;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDownloadEventListener)
            onDownloadEventListener = (OnDownloadEventListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.audio_downloads_fragment, container, false);
        rootView.findViewById(R.id.close).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        loadDownloads();
        return rootView;
    }

    /**
     * Downloaded podcasts are the files named "section::caption::file", as the audio list names
     * them; the newest comes first.
     */
    private void loadDownloads() {
        ArrayList<File> audioFiles = new ArrayList<>();
        File[] files = requireContext().getFilesDir().listFiles();
        if (files != null) {
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
            for (File file : files) {
                if (file.isFile() && file.getName().contains("::"))
                    audioFiles.add(file);
            }
        }
        ((ListView) rootView.findViewById(android.R.id.list)).setAdapter(new AudioDownloadsAdapter(getActivity(), this, audioFiles));
        rootView.findViewById(android.R.id.empty).setVisibility(audioFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDownloadDeleted() {
        loadDownloads();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (onDownloadEventListener != null)
            onDownloadEventListener.onDownloadFragmentClosed();
    }
}

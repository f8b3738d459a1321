/*
 * Shows downloaded audio files in a list, one row per file, with a title and a file label parsed
 * from each file's name. Each row's delete icon opens a confirmation dialog. On confirm, the file
 * of that name is removed from the app's internal files directory and the listener is notified so
 * the caller can refresh. Row count and contents come from the caller's list, not from
 * ArrayAdapter's own storage.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class AudioDownloadsAdapter extends ArrayAdapter {

    /**
     * Must be an Activity, because the delete handler casts it to show a dialog.
     */
    Context mContext;
    /**
     * Kept by reference and indexed directly, so changes the caller makes to it appear on the next
     * redraw.
     */
    ArrayList<File> mFilesList;
    OnDownloadDeleteListener downloadDeleteListener;

    public AudioDownloadsAdapter(Context context, OnDownloadDeleteListener downloadDeleteListener, ArrayList<File> audioFilesList) {
        // No layout resource or items are passed up; rows come from getView and the count from
        // mFilesList.
        super(context, 0);
        this.mContext = context;
        this.downloadDeleteListener = downloadDeleteListener;
        this.mFilesList = audioFilesList;
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            // A recycled row is reused only if it carries a holder tag; otherwise a new row is
            // inflated and its views are looked up once.
            AudioDowloadsHolder holder = convertView != null ? (AudioDowloadsHolder) convertView.getTag() : null;
            if (holder == null) {
                view = View.inflate(mContext, R.layout.audio_downloads_cell, null);
                holder = new AudioDowloadsHolder();
                holder.title = view.findViewById(R.id.title);
                holder.filename = view.findViewById(R.id.fileName);
                holder.deleteIcon = view.findViewById(R.id.delete_icon);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            // Downloaded file names hold the title and the file name separated by "::"
            String fileName = mFilesList.get(position).getName();
            if (!TextUtils.isEmpty(fileName)) {
                String[] splitString = fileName.split("::");
                holder.title.setText(splitString[0]);
                String fn = splitString[1];
                // "Song::a.mp3::Album" shows "Album (a.mp3)", while an empty third part leaves
                // just "a.mp3".
                if (splitString.length > 2 && splitString[2] != null && splitString[2].length() > 0) {
                    fn = splitString[2] + " (" + fn + ")";
                }
                holder.filename.setText(fn);
            }
            holder.deleteIcon.setOnClickListener(v -> {

                        Runnable deleteAction = () -> {
                            String name = mFilesList.get(position).getName();
                            // Resolves the name against getFilesDir rather than using the listed
                            // File itself.
                            File file = new File(mContext.getFilesDir(), name);
                            if (file.exists()) {
                                file.delete();
                                // The listener fires only when the file existed at click time.
                                if (downloadDeleteListener != null) {
                                    downloadDeleteListener.onDownloadDeleted();
                                }
                            }
                        };

                        // deleteAction runs on confirm; cancel has no action.
                        Utils.showDialog((Activity) mContext,
                                R.string.delete,
                                R.string.delete_podacst_msg,
                                R.string.delete,
                                android.R.string.cancel,
                                deleteAction,
                                null);

                    }

            );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public interface OnDownloadDeleteListener {
        void onDownloadDeleted();
    }

    public class AudioDowloadsHolder {
        public TextView title;
        public TextView filename;
        public ImageView deleteIcon;

    }

}

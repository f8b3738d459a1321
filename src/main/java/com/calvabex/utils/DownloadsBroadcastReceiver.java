/*
 * Handles the system download-complete broadcast by matching the finished download against the
 * queue that UserPrefs keeps as JSON strings, each with a fileName and a downloadId. If
 * DownloadManager reports success, exportFile moves the file from the app's external downloads
 * folder into its internal files folder and sets SectionFrontActivity.refreshAudioDownloadStatus.
 * The matched entry is then dropped from the stored queue whatever the outcome. A
 * "DOWNLOAD_COMPLETE" broadcast's showToast extra reports whether the file was moved.
 */
package com.calvabex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d("MF", "DownloadsBroadcastReceiver(ACTION_DOWNLOAD_COMPLETE)");

            // A missing extra yields 0, which matches no saved entry unless one was stored with
            // that ID.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            boolean showToast = false;
            long savedDownloadId;
            String savedFileName;
            UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
            int downloadQueuePosition = -1;
            ArrayList<DownloadUtils> downloadQueue = new ArrayList<>();
            Set<String> downloadStrings = userPrefs.getDownloadQueue();
            if (downloadStrings != null) {
                // The try wraps the whole loop, so a malformed entry stops parsing there; entries
                // read before it stay in the list.
                try {
                    // Convert json strings back into DownloadUtils object and add to download list
                    for (String jsonString : downloadStrings) {
                        JSONObject downloadObj = new JSONObject(jsonString);
                        savedFileName = downloadObj.getString("fileName");
                        savedDownloadId = downloadObj.getLong("downloadId");
                        DownloadUtils utils = new DownloadUtils();
                        utils.setDownloadId(savedDownloadId);
                        utils.setFileName(savedFileName);
                        downloadQueue.add(utils);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("MF", "DownloadsBroadcastReceiver() download queue is null");
            }
            // Only the first entry with a matching ID is handled, because of the break below.
            // Example: a queue holding IDs 5 and 7 and a broadcast for 7 finds 7's position in the
            // list. If the status is successful and the move works, showToast stays true and the
            // queue is saved back holding only 5.
            for (DownloadUtils utils : downloadQueue) {
                savedDownloadId = utils.getDownloadId();
                if (savedDownloadId == downloadId) {
                    downloadQueuePosition = downloadQueue.indexOf(utils);
                    showToast = true;
                    query.setFilterById(downloadId);
                    DownloadManager manager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = manager.query(query);
                    // An empty cursor means DownloadManager no longer knows the ID. As with a
                    // failed or unfinished status, showToast is turned off but the entry is still
                    // removed.
                    if (cursor.moveToFirst()) {
                        int colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(colIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            savedFileName = downloadQueue.get(downloadQueuePosition).getFileName();
                            // The file is looked up by its saved name in the external downloads
                            // folder, so the download must have been written there under that
                            // name.
                            File downloadedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), savedFileName);
                            if (exportFile(MFApp.getContext(), downloadedFile, savedFileName)) {
                                SectionFrontActivity.refreshAudioDownloadStatus = true;
                            } else {
                                // Not moved: the file stays in the downloads folder and the
                                // download is not reported as done.
                                showToast = false;
                            }
                        } else {
                            showToast = false;
                        }
                    } else {
                        showToast = false;
                    }
                    break;
                }
            }
            // -1 means no saved entry matched, and the stored queue is then left untouched.
            if (downloadQueuePosition == -1) {
                Log.d("MF", "DownloadsBroadcastReceiver() could not find download details in download queue");
            } else {
                // The remaining entries are serialized again with toJSON into a new HashSet, so
                // their order is not kept and identical strings collapse into one.
                downloadQueue.remove(downloadQueuePosition);
                Set<String> pref = new HashSet<>();

                // Convert downloadQueue items back to json strings and place in downloadquque preference
                for (int i = 0; i < downloadQueue.size(); i++) {
                    pref.add(downloadQueue.get(i).toJSON());
                }
                userPrefs.setDownloadQueue(pref);
            }

            // Sent for every download-complete broadcast, including when no entry matched.
            // showToast is false unless the file was moved.
            Intent it = new Intent();
            it.putExtra("showToast", showToast);
            it.setAction("DOWNLOAD_COMPLETE");
            MFApp.getContext().sendBroadcast(it);
        }
    }

    /**
     * Moves the file: it is copied to getFilesDir() under the same name, which overwrites any file
     * already there, and then the source is deleted. A failed copy keeps the source, removes the
     * partial copy and returns false.
     */
    private boolean exportFile(Context context, File src, String fileName) {
        Log.d("MF", "DownloadsBroadcastReceiver() trying to move downloaded file to app's private folder");

        File dst = new File(context.getFilesDir(), fileName);

        Log.d("MF", "" + src.getPath() + "  TO  " + dst.getPath());
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean copied = false;
        try {
            // If either stream fails to open, its channel stays null and no copy is tried. The
            // finally block still closes whichever channel did open.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (inChannel != null && outChannel != null) {
                // transferTo may move fewer bytes than requested in one call, so the copy counts
                // only when the returned count equals the source size.
                copied = inChannel.transferTo(0, inChannel.size(), outChannel) == inChannel.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The external copy is removed only once the copy is complete.
            if (copied) {
                src.delete();
            } else if (outChannel != null) {
                dst.delete();
            }
        }
        return copied;
    }

}

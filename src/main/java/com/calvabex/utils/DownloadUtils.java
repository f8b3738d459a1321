package com.calvabex.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio download queue (UserPrefs DOWNLOAD_QUEUE): a DownloadManager id and the
 * file name it is written to.
 */
public class DownloadUtils {

    private long downloadId;
    private String fileName;

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // {"fileName":...,"downloadId":...}, the form the queue readers parse
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileName);
            json.put("downloadId", downloadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

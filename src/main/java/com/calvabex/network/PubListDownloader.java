/*
 * Fetches the group's publication list over HTTP and parses it into Paper objects. Both entry
 * points share the same fetch. downloadPubList blocks and returns null on any failure. download
 * runs the fetch on a new thread and reports success or a fixed error message to the listener on
 * the main thread.
 */
package com.calvabex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvabex.model.Paper;
import com.calvabex.utils.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the group's publication list: {"publications":[{"id","name","logo","latitude","longitude"}]}.
 */
public class PubListDownloader {
    public interface DownloadListener {
        void onDownloadComplete(List<Paper> paperList);

        void onDownloadError(String errMsg);
    }

    private final DownloadListener mListener;

    public PubListDownloader(DownloadListener listener) {
        mListener = listener;
    }

    /**
     * Synchronous; returns null when the list cannot be fetched or read.
     */
    public static ArrayList<Paper> downloadPubList(Context context) {
        try {
            return fetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches on a worker thread and reports to the listener on the main thread.
     */
    public void download() {
        new Thread("PubListDownloader") {
            @Override
            public void run() {
                // Lets the worker thread hand both outcomes back to the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    ArrayList<Paper> paperList = fetch();
                    // A successful fetch always hands over a list, which may be empty when the
                    // server lists no publications.
                    handler.post(() -> mListener.onDownloadComplete(paperList));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure, whether HTTP, network or JSON, gives the listener the same
                    // message; the cause is only printed.
                    handler.post(() -> mListener.onDownloadError("Error fetching data from server. Please try again later..."));
                }
            }
        }.start();
    }

    private static ArrayList<Paper> fetch() throws Exception {
        // Plain concatenation, so BaseUrl must end with the path separator. With GroupId 12 the
        // URL ends in publications?group_id=12.
        String url = RemoteConfig.getString("BaseUrl") + "publications?group_id=" + RemoteConfig.getLong("GroupId");
        Log.d("MF", url);
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response, and its body with it, on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx status becomes an exception such as "HTTP Error 404".
            if (!response.isSuccessful()) {
                throw new Exception("HTTP Error " + response.code());
            }
            // A body without a "publications" array throws a JSONException, which takes the error
            // path.
            JSONArray array = new JSONObject(response.body().string()).getJSONArray("publications");
            ArrayList<Paper> paperList = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // id and name are required, and a missing one aborts the whole list. A missing
                // logo reads as "", and a missing latitude or longitude reads as 0.
                paperList.add(new Paper(obj.getInt("id"), obj.getString("name"), obj.optString("logo"),
                        obj.optDouble("latitude", 0), obj.optDouble("longitude", 0)));
            }
            return paperList;
        }
    }
}

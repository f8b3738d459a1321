/*
 * Sends form-encoded POSTs to the feed server and reports each outcome through the listener once,
 * after the connection is closed. createAccount and setReceipt differ only in path and field list;
 * post builds the body, reads the JSON reply and turns every failure into a message.
 */
package com.calvabex.useraccount;

import android.os.Bundle;
import android.util.Log;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.RemoteConfig;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Creates a user account, or links an in-app purchase receipt to an existing one, on the feed
 * server. Both calls are synchronous: run them off the main thread. The listener is called on the
 * calling thread.
 */
public class UserAccount {
    private static final String TAG = "UserAccount";
    private final NetworkResponseListener mListener;

    public interface NetworkResponseListener {
        void onResponseReceived(boolean success, String displayMessage);
    }

    public UserAccount(NetworkResponseListener listener) {
        mListener = listener;
    }

    /**
     * @param params firstname, lastname, email, username, password, receipt
     */
    public void createAccount(Bundle params) {
        post("account/create", params, "firstname", "lastname", "email", "username", "password", "receipt");
    }

    /**
     * @param params username, password, receipt
     */
    public void setReceipt(Bundle params) {
        post("account/receipt", params, "username", "password", "receipt");
    }

    /**
     * The keys fix both which Bundle entries are sent and their order; a missing entry is sent
     * empty, e.g. keys username, password with no password give "username=a&password=".
     */
    private void post(String path, Bundle params, String... keys) {
        boolean success = false;
        String message;
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (String key : keys) {
                String value = params.getString(key);
                if (body.length() > 0) body.append('&');
                // Values are URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c".
                body.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            }

            // The path is appended directly, so the BaseUrl value must end with a slash.
            conn = (HttpURLConnection) new URL(RemoteConfig.getString("BaseUrl") + path).openConnection();
            conn.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);
            conn.setReadTimeout(NetworkHelper.CONNECTION_TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Any status but 200 fails with the server's reason phrase, without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                message = "Server error: " + conn.getResponseMessage();
            } else {
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) response.append(line);
                }
                // Lines are joined without separators, which JSON parsing tolerates; a non-JSON
                // body throws and ends in the generic message.
                JSONObject json = new JSONObject(response.toString());
                // Success needs a result of exactly 1; a missing result reads as 0, and the
                // server's message is passed on either way.
                success = json.optInt("result") == 1;
                message = json.optString("message");
            }
        } catch (Exception ex) {
            Log.e(TAG, "POST " + path + " failed", ex);
            message = "Unable to reach the server. Please try again later.";
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Reached on every path, including after an exception, so each post gives the listener
        // exactly one call.
        mListener.onResponseReceived(success, message);
    }
}

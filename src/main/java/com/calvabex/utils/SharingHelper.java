/*
 * Collects share details through chainable setters; share then builds a plain-text send intent,
 * logs a social event and opens the system chooser. The setters may be called in any order, and
 * any value may stay null.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calvabex.analytics.WhizGoogleAnalytics;

/**
 * Shares a story, photo or video link through the system share sheet.
 */
public class SharingHelper {

    private final Activity activity;
    private String title;
    private String contentUrl;
    private String imageUrl;
    private String sectionName;
    private String contentType;

    public SharingHelper(Activity activity) {
        this.activity = activity;
    }

    public SharingHelper setTitle(String title) {
        this.title = title;
        return this;
    }

    public SharingHelper setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    // the link shared when there is no content URL (e.g. a photo)
    public SharingHelper setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public SharingHelper setSectionName(String sectionName) {
        this.sectionName = sectionName;
        return this;
    }

    // "Article", "Photo", "Video", ...
    public SharingHelper setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public void share() {
        // The image URL is used only when the content URL is null or empty; if both are empty, no
        // link is added.
        String link = TextUtils.isEmpty(contentUrl) ? imageUrl : contentUrl;
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(title))
            text.append(title);
        if (!TextUtils.isEmpty(link))
            text.append(text.length() > 0 ? "\n\n" : "").append(link);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(title))
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // With neither a title nor a link, the text extra is an empty string and the chooser still
        // opens.
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // The event is logged before the chooser appears, whether or not the user then picks a
        // target.
        WhizGoogleAnalytics.logSocialEvent(contentType, link, sectionName, null);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }
}

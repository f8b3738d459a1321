/*
 * Sends named events with string parameters, and two user properties, to Firebase Analytics
 * through the application context. An event is assembled with EventBuilder, frozen into an Event
 * by build, then handed to logEvent, which unpacks its name and bundle for the shared log method.
 */
package com.calvabex.analytics;

import android.os.Bundle;

import com.calvabex.utils.MFApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics events and user properties. A failure to log is printed and ignored.
 */
public class FBAnalytics {

    /**
     * Parameter keys for EventBuilder.add; each key reaches Firebase exactly as written here.
     */
    public static final class Param {
        public static final String AD_PROVIDER = "ad_provider";
        public static final String AD_TYPE = "ad_type";
        public static final String ARTICLE_COMMENTS_URL = "article_comments_url";
        public static final String ARTICLE_NAV_URL = "article_nav_url";
        public static final String ARTICLE_TITLE = "article_title";
        public static final String CCPA_ITEM = "ccpa_item";
        public static final String CHOICE = "choice";
        public static final String CONTENT_URL = "content_url";
        public static final String PUSH_TOPIC_NAME = "push_topic_name";
        public static final String SECTION_NAME = "section_name";
        public static final String SETTINGS_ITEM = "settings_item";
        public static final String SOURCE_ARTICLE_URL = "source_article_url";
        public static final String VIDEO_TITLE = "video_title";
    }

    /**
     * Immutable carrier of a name and a bundle; its constructor is private, so only
     * EventBuilder.build creates one.
     */
    public static final class Event {
        private final String name;
        private final Bundle params;

        private Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class EventBuilder {
        /**
         * Null until the one-argument constructor or setEventName sets it; build passes it on
         * unchecked.
         */
        private String eventName;
        private final Bundle params = new Bundle();

        public EventBuilder() {
        }

        public EventBuilder(String eventName) {
            this.eventName = eventName;
        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder add(String param, String value) {
            // putString replaces any earlier value under the same key, so the last add of a
            // parameter wins.
            params.putString(param, value);
            return this;
        }

        public Event build() {
            // Copies the bundle, so adds made after build change neither this Event nor any built
            // earlier, and one builder can emit several events.
            return new Event(eventName, new Bundle(params));
        }
    }

    public static void logEvent(String eventName) {
        // The event goes out with a null bundle, meaning no parameters.
        log(eventName, null);
    }

    public static void logEvent(Event event) {
        log(event.name, event.params);
    }

    public static void setLoggedInProperty(boolean loggedIn) {
        // Sent as the string "true" or "false".
        setUserProperty("logged_in", String.valueOf(loggedIn));
    }

    public static void setVideoAutoPlayProperty(String value) {
        setUserProperty("video_autoplay", value);
    }

    private static void log(String eventName, Bundle params) {
        try {
            // The instance is looked up on each call, and an exception while logging is printed
            // here instead of reaching the caller.
            FirebaseAnalytics.getInstance(MFApp.getContext()).logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setUserProperty(String name, String value) {
        try {
            FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty(name, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

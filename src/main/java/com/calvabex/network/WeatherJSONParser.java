/*
 * Copies a weather JSON object into a Weather.WeatherInfo: the header fields are always read by
 * key, and the native page is built only when a "current" object is present. fill copies each
 * public String field of a Weather class whose name appears as a key, and readList applies fill to
 * every object of an array, so a new String field on those classes is enough to read a new key.
 */
package com.calvabex.network;

import android.text.TextUtils;

import com.calvabex.utils.Weather;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the weather feed: top-level location, temperature, condition, image, image_large,
 * details_url and radar for the header widget; the optional "current", "hourly", "daily" and
 * "station" parts carry the native weather page, keyed by the field names of the Weather classes.
 */
public class WeatherJSONParser {

    public static void parseWeather(JSONObject json, boolean largeIcon, Weather.WeatherInfo info) {
        info.mLocation = json.optString("location");
        info.mTemperature = json.optString("temperature");
        info.mConditionText = json.optString("condition");
        String largeImage = json.optString("image_large");
        // The large image is used only when asked for and non-empty; when image_large is missing,
        // optString gives "" and the plain image is used.
        info.mWeatherImage = largeIcon && !TextUtils.isEmpty(largeImage) ? largeImage : json.optString("image");
        // isNull is true both for a missing key and for JSON null, so either case stores null
        // rather than the empty string optString would return.
        info.mWeatherDetailsUrl = json.isNull("details_url") ? null : json.optString("details_url");
        info.radar = json.optString("radar");

        JSONObject current = json.optJSONObject("current");
        if (current != null) {
            info.currentWeatherInfo = fill(new Weather.CurrentWeather(), current);
            // The native page reads the station forecast without a null check.
            info.stationForecast = fill(new Weather.StationForecast(), json.optJSONObject("station"));
            info.hourWeathers = readList(json.optJSONArray("hourly"), Weather.HourWeather.class);
            info.dayWeathers = readList(json.optJSONArray("daily"), Weather.DayWeather.class);
            info.hasNativeWeatherInfo = true;
        }
    }

    private static <T> T fill(T target, JSONObject src) {
        if (src != null) {
            for (Field field : target.getClass().getFields()) {
                // Only String fields whose name is a key are set; others keep their defaults, and
                // a null src returns the target untouched.
                if (field.getType() == String.class && src.has(field.getName())) {
                    try {
                        field.set(target, src.optString(field.getName()));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return target;
    }

    private static <T> ArrayList<T> readList(JSONArray array, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        // A missing array yields an empty list; entries that are not objects, or whose type cannot
        // be built through a public no-argument constructor, are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                try {
                    list.add(fill(type.getDeclaredConstructor().newInstance(), obj));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}

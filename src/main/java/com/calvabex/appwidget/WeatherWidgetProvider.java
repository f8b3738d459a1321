/*
 * Drives a home-screen weather widget. onUpdate hands the refresh to WeatherService, a
 * JobIntentService that runs off the main thread. The service fetches weather, keeps the previous
 * reading in the shared static weatherInfo when the fetch returns null, and calls setupWeather if
 * any reading exists. setupWeather fills a RemoteViews with text and a click broadcast and pushes
 * it to every instance of this widget. Meanwhile Glide loads the icon asynchronously and pushes
 * the same views again once the bitmap arrives. onEnabled and onDisabled only log analytics, when
 * the first instance is added or the last one removed.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Weather;

public class WeatherWidgetProvider extends AppWidgetProvider
{
    /**
     * Last good reading, shared between service runs and read by setupWeather; only a non-null
     * fetch result replaces it.
     */
    public static Weather.WeatherInfo weatherInfo;

    public static class WeatherService extends JobIntentService
    {
        /**
         * JobIntentService needs the same job ID for every enqueue of this service class.
         */
        final static int JOB_ID = 1000;

        static void enqueueWork(Context context, Intent work)
        {
            enqueueWork(context, WeatherService.class, JOB_ID, work);
        }

        @Override
        protected void onHandleWork(Intent intent)
        {
            try
            {
                Weather.WeatherInfo newWeatherInfo = getLatestWeather(getApplicationContext());
                // A failed fetch keeps the older reading, so the widget still shows the last known
                // weather.
                if (newWeatherInfo != null) weatherInfo = newWeatherInfo;

                if (weatherInfo != null)
                    setupWeather(getApplicationContext());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                WeatherWidgetProvider.log("onStartCommand::" + e.getMessage());
            }
        }
    }

    private static void log(String msg)
    {
        Log.w("WeatherWidgetProvider", "WIDGET::" + msg);
    }

    private static void setupWeather(final Context context)
    {
        log("setupWeather()");

        try
        {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            try
            {
                // The image load finishes after this method returns. Its callback applies the
                // bitmap to the same views object and updates the widget a second time, so the
                // icon appears after the text.
                Glide.with(context)
                        .asBitmap()
                        .load(weatherInfo.mWeatherImage)
                        .into(new CustomTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                            {
                                views.setImageViewBitmap(R.id.weather_imageview, resource);
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                ComponentName widget = new ComponentName(context, WeatherWidgetProvider.class);
                                appWidgetManager.updateAppWidget(widget, views);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder)
                            {

                            }
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // For example, an mTemperature of 21 shows as "21°".
            views.setTextViewText(R.id.temperature_textview, weatherInfo.mTemperature + "°");
            views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
            views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);

            // Hides the loading indicator now that real data is in place.
            views.setViewVisibility(R.id.loading, View.GONE);

            // register for onClick() events
            ComponentName widget = new ComponentName(context, WeatherWidgetProvider.class);

            Intent intentOnWidgetClick = Weather.getIntentOnWidgetClick(context, weatherInfo);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the newest weather on each update.
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, intentOnWidgetClick, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.weather_widget, onClickPendingIntent);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Updating by ComponentName applies these views to all placed instances of this
            // widget.
            appWidgetManager.updateAppWidget(widget, views);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("setupWeather() " + e.getMessage());
        }
    }

    private static Weather.WeatherInfo getLatestWeather(final Context context)
    {
        log("getLatestWeather()");

        Weather.WeatherInfo newWeatherInfo = null;
        try
        {
            // Any error here is swallowed and yields null, which the service treats as a signal to
            // keep the old reading.
            newWeatherInfo = NetworkHelper.getWeather(context, true, "");
            if (newWeatherInfo != null)
            {
                // Prefetch the weather image
                Glide.with(MFApp.getContext())
                        .download(newWeatherInfo.mWeatherImage)
                        .submit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return newWeatherInfo;
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        log("Weather Widget Created");
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget").add(FBAnalytics.Param.CHOICE, "CREATED").build());
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        log("Weather Widget Removed");
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget").add(FBAnalytics.Param.CHOICE, "REMOVED").build());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        log("onUpdate()");

        // The work runs in WeatherService rather than here because onUpdate runs on the main
        // thread and the fetch is a network call.
        Intent weatherServiceIntent = new Intent(context, WeatherService.class);
        weatherServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        WeatherService.enqueueWork(context, weatherServiceIntent);
    }

}

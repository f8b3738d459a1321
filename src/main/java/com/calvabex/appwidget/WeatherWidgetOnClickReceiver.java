package com.calvabex.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvabex.pushnotification.SchemeUrlHandler;
import com.calvabex.utils.Weather;

/**
 * Handles a tap on the home-screen weather widget (action "<package>.APPWIDGET_ONCLICKED"). The
 * extra "url" is a "scheme://" details link, routed like any deep link, or "nativeWeather" for
 * the app's own weather page. Without it the tap does nothing.
 */
public class WeatherWidgetOnClickReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String url = intent.getStringExtra("url");
        Log.w("WeatherWidgetProvider", "WIDGET::onClick " + url);

        if ("nativeWeather".equals(url))
        {
            Weather.showWeatherDetailPage(context, "");
        }
        else if (url != null && url.startsWith("scheme://"))
        {
            // A story link may look the story up in the database and on the network.
            final Context appContext = context.getApplicationContext();
            final PendingResult pendingResult = goAsync();
            new Thread("WidgetOnClick")
            {
                @Override
                public void run()
                {
                    try
                    {
                        SchemeUrlHandler.processUrl(appContext, url, null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        pendingResult.finish();
                    }
                }
            }.start();
        }
    }
}

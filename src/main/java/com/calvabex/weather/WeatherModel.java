/*
 * Keeps one shared cached weather result and tells registered observers when it is refreshed or
 * reconfirmed. Callers either fetch synchronously through getWeatherImmediate, or register as
 * observers and call getWeatherAsync, which downloads on a background thread when the cache is
 * older than three minutes and otherwise just notifies again after 200 ms. The fields lastUpdated
 * and isDownloading are the shared state that decide whether a new fetch starts.
 */
package com.calvabex.weather;

import android.os.Handler;
import android.os.Looper;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.Weather;

import java.util.Date;
import java.util.Observable;

public class WeatherModel extends Observable {
    private static WeatherModel weatherModel = null;
    /**
     * 60000 ms times 3 gives 180000 ms, so cached weather counts as fresh for three minutes.
     */
    private final int UPDATE_INTERVAL = (60000 * 3);
    private Weather.WeatherInfo weatherInfo = null;
    /**
     * Zero means nothing has been fetched yet, which forces a fetch on the first call.
     */
    private long lastUpdated = 0;
    /**
     * Set while a background fetch runs, so repeated async calls during it start no second
     * download.
     */
    private boolean isDownloading = false;

    public static WeatherModel getInstance() {
        if(weatherModel == null) {
            weatherModel = new WeatherModel();
        }
        return weatherModel;
    }

    public Weather.WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public WeatherModel getWeatherAsync(String weatherUrl) {
        // If the cache is stale but a download is already running, nothing happens here; observers
        // are notified when that download finishes.
        if((lastUpdated == 0) || (new Date().getTime() - lastUpdated > UPDATE_INTERVAL)) {
            if(isDownloading == false) {
                startDownloadAsync(weatherUrl);
            }
        } else {
            // With fresh cached data, observers still get a notification after 200 ms, on the
            // current thread's looper, and read the cached weatherInfo.
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                setChanged();
                notifyObservers();
            }, 200);
        }
        return this;
    }

    public Weather.WeatherInfo getWeatherImmediate(String weatherUrl) {
        if((lastUpdated ==0) || (new Date().getTime() - lastUpdated > UPDATE_INTERVAL)) {
            try {
                Weather.WeatherInfo info = NetworkHelper.getWeather(null, true, weatherUrl);
                if(info != null) {
                    // The cache and the timestamp move only on a non-null result, so a failed
                    // fetch keeps the cached weather and is retried on the next call.
                    weatherInfo = info;
                    lastUpdated = new Date().getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return weatherInfo;
    }

    private void startDownloadAsync(String weatherUrl) {
        // On the main thread the method re-enters itself on a new thread, which takes the else
        // branch, so the network call leaves the main thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(getClass().getName()) {
                @Override
                public void run() {
                    startDownloadAsync(weatherUrl);
                }
            }.start();
        } else {
            isDownloading = true;
            try {
                weatherInfo =getWeatherImmediate(weatherUrl);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isDownloading = false;
                // Notifying in finally means observers hear back even after a failed fetch, and
                // then see the previous cached value.
                setChanged();
                notifyObservers();
            }
        }
    }

    private WeatherModel() {}

}

/*
 * Fetches weather data on background threads through NetworkHelper.getWeather, keeps the latest
 * result in the static weatherInfo, and renders its icon, temperature and city into an activity's
 * views. weatherInfo and lastUpdated are shared by every overload of setWeather, and the click and
 * timestamp helpers read them too. A new fetch runs only on a pull refresh, on the first call, or
 * once five minutes have passed; otherwise the cached data is reused. The icon is loaded as a
 * bitmap by Glide and drawn on the UI thread. Other helpers route weather taps, build widget click
 * intents, and start forecast, alerts or map screens after location permission checks.
 */
package com.calvabex.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvabex.activity.NativeWeatherActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.appwidget.WeatherWidgetOnClickReceiver;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Weather {
	
    /**
     * 5*60*1000 = 300000 ms, so the cache is reused when the last update was less than five
     * minutes ago.
     */
    private static final int UPDATE_INTERVAL = 5*60*1000;	// in milliseconds

    /**
     * The URL overload calls onWeatherLoaded(WeatherInfo) and the pull-refresh overload calls the
     * no-argument onWeatherLoaded; both call onWeatherNotLoaded on the UI thread when the fetch
     * returns null.
     */
    public static interface OnWeatherLoadedListner {
		public void onWeatherLoaded(WeatherInfo weatherInfo);
		public void onWeatherNotLoaded();
		public void onWeatherLoaded();
	}
	
	@Keep
	public static class WeatherInfo {
		public String mWeatherImage;
		public String mTemperature;
		public String mConditionText;
		public String mLocation;
		public String mWeatherDetailsUrl = null;

		public CurrentWeather currentWeatherInfo = null; 
		public StationForecast stationForecast = null;
		public String radar = null;
		public ArrayList<HourWeather> hourWeathers;
		public ArrayList<DayWeather> dayWeathers;
		public boolean hasNativeWeatherInfo = false;
	}
	
	/**
	 * Written from background fetch threads and read on the UI thread when rendering and handling
	 * taps; it stays null until the first successful fetch.
	 */
	public static WeatherInfo weatherInfo;
    /**
     * Epoch milliseconds of the last successful update; 0 means never updated, which forces the
     * next fetch.
     */
    private static long lastUpdated;
	
	/**
	 * Returns at once when UIUtils says the widget can't be shown. Otherwise it fetches or reuses
	 * the cache, then hands the data to setWeatherInfo for the icon load.
	 */
	public static void setWeather(final Context activityContext,final int weatherLayoutId, boolean isPullRefresh ) {
		if(!UIUtils.canShowWeatherWidgetOnSectionFront(activityContext)){
			return;
		}
        
        // Example: lastUpdated is 1,000,000 and now is 1,200,000; the gap is 200,000, which is
        // below 300,000, so the cache is used unless isPullRefresh is true.
        if(isPullRefresh || lastUpdated==0 || (new Date().getTime() - lastUpdated) >= UPDATE_INTERVAL) {
        	new Thread("GetWeather") {
        		@Override
        		public void run() {
        			try{
        			// First get weatherinfo from server
        			// A failed fetch (null) keeps the cached weatherInfo
        			WeatherInfo info = NetworkHelper.getWeather(activityContext,true,"");
        			
                        if(info != null) {
                        	weatherInfo = info;
                        	// Pass it to setWeatherInfo for loading the weather image from Glide  
                        	setWeatherInfo(activityContext,weatherInfo);
                        }
        			}
        			catch(Exception e){
        	    		// An exception ends the thread with only a stack trace, and the views keep
        	    		// their previous content.
        	    		e.printStackTrace();
        	    	} 
        		}
        	}.start();
        } else {
        	// Loading from cache. Pass the cached weatherInfo to setWeatherInfo for loading the weather image from Glide  
        	setWeatherInfo(activityContext, weatherInfo);
        }	
	}

    /**
     * The parameter shadows the static field. It is only checked for null here; the later
     * rendering step reads the static weatherInfo. Because of the cast in the callback, the
     * context must be an Activity.
     */
    private static void setWeatherInfo(final Context activityContext, WeatherInfo weatherInfo) {
    	new Thread("setWeatherInfo") {
    		@Override
    		public void run() {
    			try{
    				if(weatherInfo != null) {
    					Glide.with(activityContext)
    						.asBitmap()
    						.load(weatherInfo.mWeatherImage)
    					.into(new CustomTarget<Bitmap>() {
    				        @Override
    				        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
    				            if(resource != null) {
    				            	// pass the image bitmap to the setWeather
    			                    final Activity activity = (Activity)activityContext;
    			                    // Views may only be changed on the main thread, so rendering
    			                    // is posted through runOnUiThread.
    			                    activity.runOnUiThread(() -> setWeather(activityContext, activity, resource));
    				            }
    				        }

    				        @Override
    				        public void onLoadCleared(@Nullable Drawable placeholder) { }
    				    });
    				}
    			}
    			catch(Exception e){
    	    		e.printStackTrace();
    	    	} 
    		}
		}.start();
    }
    
	/**
	 * lastUpdated is stamped only after every view is set. If the image never loads, or a view is
	 * missing, the five-minute window is not restarted and the next call fetches again.
	 */
	private static void setWeather(Context context, Activity activity, Bitmap bitmap) {
    	try {
    		// Set the weatherimage bitmap to weatherImageView 
            ImageView weatherImageView = activity.findViewById(R.id.weatherImage);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics()); // Set targetDensity based on DisplayMetrics. The default targetDensity value equals to DisplayMetrics.DENSITY_DEFAULT which is equal to 160
            weatherImageView.setImageDrawable(bitmapDrawable);
            // Set the location as the city name
        	if(!MFApp.isPhone()){
	            // The city name is shown only when MFApp.isPhone() is false.
	            TextView cityName = activity.findViewById(R.id.cityName);
	            cityName.setText(weatherInfo.mLocation);
	            cityName.setTextColor(0xFF000000);
        	}
            // Set the temperature text
            TextView temperature = activity.findViewById(R.id.temperature);
            // Example: a temperature of "72" is displayed as "72°".
            temperature.setText(weatherInfo.mTemperature + "\u00b0");
            temperature.setTextColor(0xFF000000);
            // Set the weatherLayout container visible
            activity.findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
            // Set the lastUpdated
            lastUpdated = new Date().getTime();
            Log.d("setWeather","lastUpdate: " + lastUpdated);
    	} catch(Exception e) {
    		// A null view from findViewById throws before lastUpdated is set, and the exception is
    		// caught here.
    		e.printStackTrace();
    	}
	}
	

	/**
	 * Every value is held as a String, so any caller needing numbers must parse them.
	 */
	@Keep
    public static class HourWeather{
		public String time;
		public String temp;
		public String weatherDesc;
		public String precipMM;
		public String humidity;
		public String windspeedMiles;
		public String winddirection;
		public String weatherIconUrl;
		public String date;
	}

	/**
	 * As with the hourly type, every value is a String, including the paired Fahrenheit and
	 * Celsius temperatures.
	 */
	@Keep
	public static class DayWeather{
		public String date;
		public String tempMaxF;
		public String tempMaxC;
		public String tempMinF;
		public String tempMinC;
		public String precipMM;
		public String windspeedMiles;
		public String windspeedKmph;
		public String winddirDegree;
		public String winddir16Point;
		public String weatherCode;
		public String weatherDesc;
		public String weatherIconUrl;
		public String winddirection;
	}

	/**
	 * All values are Strings. The paired tempC and tempF, and windspeedMiles and windspeedKmph,
	 * let a view pick its unit without converting.
	 */
	@Keep
	public static class CurrentWeather {
		public String location;
		public String tempC;
		public String tempF;
		public String obsTime;
		public String weatherDesc;
		public String titleDescription;
		public String windspeedMiles;
		public String windspeedKmph;
		public String winddirDegree;
		public String winddir16Point;
		public String precipMM;
		public String humidity;
		public String visibility;
		public String pressure;
		public String cloudcover;
		public String sunrise;
		public String sunset;
		public String moonrise;
		public String moonset;
		public String moonPhase;
		public String tempHigh;
		public String tempLow;
		public String weatherIconUrl;
		public String tempRealFeel;
	}

	/**
	 * A plain holder of strings for the forecast presenter, detail text and video links.
	 */
	@Keep
	public static class StationForecast {
		public String anchorPhoto;
		public String forecastDetail;
		public String anchorName;
		public String videoForecastUrl;
		public String videoForecastThumbnailUrl;
		public String lastUpdatedTime;
	}

	/**
	 * Fetches from the given URL without replacing the static weatherInfo. On success, lastUpdated
	 * is set and the listener gets the data on the UI thread. On a null result, onWeatherNotLoaded
	 * runs on the UI thread.
	 */
	public static void setWeather(final Context activityContext, final OnWeatherLoadedListner listener,String weatherUrl) {
        
        	// No cache check is made, so each call fetches from weatherUrl.
        	new Thread("GetWeather") {
        		@Override
        		public void run() {
        			try{
        				WeatherInfo weatherInfo = NetworkHelper.getWeather(activityContext,true, weatherUrl);
        				if(weatherInfo!=null){
        					((Activity)activityContext).runOnUiThread(() -> {
								lastUpdated = new Date().getTime();
								listener.onWeatherLoaded(weatherInfo);
							});
        				}
        				else {
        					((Activity)activityContext).runOnUiThread(listener::onWeatherNotLoaded);
        				}
        			}
        			catch(Exception e){
        	    		// A failed Activity cast or network exception only prints a trace; the
        	    		// listener then gets no callback at all.
        	    		e.printStackTrace();
        	    	}
        		}
        	}.start();
	}
		
	/**
	 * Same 5-minute rule as the layout overload, but it stores the result in the static
	 * weatherInfo and signals through the no-argument callback, or onWeatherNotLoaded on the UI
	 * thread when the fetch fails. On the cached path, that callback runs at once on the caller's thread.
	 */
	public static void setWeather(final Context activityContext,final OnWeatherLoadedListner listener, boolean isPullRefresh) {
        // Uses the same three-way test as the layout overload, with the same 300000 ms window.
        if(isPullRefresh || lastUpdated==0 || (new Date().getTime() - lastUpdated) >= UPDATE_INTERVAL) {
        	new Thread("GetWeather") {
        		@Override public void run() {
        			try{
        				// First get weatherinfo from server
        				// A failed fetch (null) keeps the cached weatherInfo
        				WeatherInfo info = NetworkHelper.getWeather(activityContext,true, "");
        				if(info != null) {
        					weatherInfo = info;
        					((Activity)activityContext).runOnUiThread(() -> {
								lastUpdated = new Date().getTime();
								listener.onWeatherLoaded();
							});
                        } else {
                    		((Activity)activityContext).runOnUiThread(listener::onWeatherNotLoaded);
                        }	
        			}
        			catch(Exception e){e.printStackTrace();} 
        		}
        	}.start();
        } else {
        	// weatherInfo may still be null here if no earlier fetch succeeded, since this branch
        	// does no null check.
        	listener.onWeatherLoaded();
        }
	}

	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen. FLAG_ACTIVITY_CLEAR_TOP
	 * brings back an existing instance in the task by closing activities above it.
	 */
	public static void showWeatherDetailPage(Context context,String mWeatherURL){
		Intent intent=new Intent(context,NativeWeatherActivity.class);
		intent.putExtra("weatherUrl",mWeatherURL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static Intent getIntentOnWidgetClick(Context context,WeatherInfo weatherInfoLocal){
		Intent intent = new Intent(context, WeatherWidgetOnClickReceiver.class);
        if(weatherInfoLocal!=null
                &&weatherInfoLocal.mWeatherDetailsUrl!=null
                &&weatherInfoLocal.mWeatherDetailsUrl.startsWith("scheme://")){
            intent.putExtra("url",weatherInfoLocal.mWeatherDetailsUrl);
        }
        else if(weatherInfoLocal.hasNativeWeatherInfo){
            intent.putExtra("url","nativeWeather");
        }
		intent.setAction(context.getPackageName()+".APPWIDGET_ONCLICKED");
		return intent;
	}
	
	/**
	 * Uses the same priority as the widget intent, but against the static cache. Nothing happens
	 * when the cache is null or neither case applies, and the scheme path needs an Activity
	 * context.
	 */
	public static void onWeatherClicked(Context context){
		if(weatherInfo!=null){
			if(weatherInfo.mWeatherDetailsUrl!=null
					&&weatherInfo.mWeatherDetailsUrl.startsWith("scheme://")){
				AlertTable.getSchemeDetails((Activity)context, weatherInfo.mWeatherDetailsUrl);
			}
			else if(weatherInfo.hasNativeWeatherInfo){
				showWeatherDetailPage(context, "");
			}
		}
	}
	
	/**
	 * Delegates to Utils.launchUrl unchanged.
	 */
	public static void openWebKit(Context context, String storyUrl, String title) {
		Utils.launchUrl(context, storyUrl, title);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getLastUpdated(Context mContext){
    	// Stays 0 when the system setting is missing, which selects the 12-hour pattern.
    	int timeFormat = 0;
    	try {
    		timeFormat = Settings.System.getInt(mContext.getContentResolver(), Settings.System.TIME_12_24);
    	} catch (Settings.SettingNotFoundException e) {
    		Log.w("MF","updateSectionTimestamp(): could not get system default time format");
    	}
		// Only a stored value of 24 gives "H:mm"; any other value gives "h:mm a", for example
		// "2:05 PM" instead of "14:05".
		String formattedDate= new SimpleDateFormat(timeFormat == 24 ? "MM/dd/yy H:mm" : "MM/dd/yy h:mm a", Locale.getDefault()).format(lastUpdated);
		return "Updated: "+formattedDate;
	}
	
	public static void openWSIWeather(Context context,SectionHandler.NewsSection section) {}

	/**
	 * Launches only when the permission checks pass, location is available, and baronSdkInitialize
	 * returns true. The section's mUrl then picks the forecast, alerts or map screen, and any
	 * other value launches nothing.
	 */
	public static void openBaronWeather(Context context, SectionHandler.NewsSection section) {
		try{
			boolean launch=true;
			if(context instanceof SectionFrontActivity){
				SectionFrontActivity activity=(SectionFrontActivity)context;
				// On API 29 and later, the alerts section requires both the fine and the
				// background location checks. Every other case inside SectionFrontActivity checks
				// fine location only.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (section.mUrl.equalsIgnoreCase("alerts"))) {
					if (!activity.checkFineLocationPermissions(true)||
							!activity.checkBGLocationPermissionsV29(true)	)
						launch= false;
				}
				else if (!activity.checkFineLocationPermissions(false)) launch = false;
			}
			else if (ActivityCompat.checkSelfPermission(MFApp.getContext(),Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
				// The toast is posted to the main looper because this method may run on any
				// thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(() -> Toast.makeText(context,"Please enable Location permission for the app!",Toast.LENGTH_LONG).show());
				launch= false;
			}
			if(launch && Utils.isLocationAvailable(context) && ((MFApp)context.getApplicationContext()).baronSdkInitialize()) {
				String dfpCode=section.mDfpBannerAd;
				// trim makes a whitespace-only code count as empty, so the JSON fallback is tried.
				if(dfpCode==null||dfpCode.trim().equals("")){
					if(section.mBannerAdJson!=null&&!section.mBannerAdJson.trim().equals("")){
						try{
							JSONObject adJSON=new JSONObject(section.mBannerAdJson);
							// optString returns an empty string for a missing key. Example: with
							// {"dfp_code_sold":"","dfp_code_remnant":"X"} and a blank
							// mDfpBannerAd, dfpCode becomes "X".
							String dfpCodeTemp=adJSON.optString("dfp_code_sold");
							if(dfpCodeTemp!=null&&!dfpCodeTemp.trim().equals("")){
								dfpCode=dfpCodeTemp;
							}
							else {
								dfpCodeTemp=adJSON.optString("dfp_code_remnant");
								if(dfpCodeTemp!=null&&!dfpCodeTemp.trim().equals("")){
									dfpCode=dfpCodeTemp;
								}
							}
						}
						catch (JSONException e){
							// Malformed JSON leaves dfpCode unchanged, and the screen still
							// launches with it.
							e.printStackTrace();
						}
					}
				}
				// Matching ignores case. The alerts screen is started without the ad code.
				if(section.mUrl.equalsIgnoreCase("forecast")) {
					((MFApp)context.getApplicationContext()).baronSdkLaunchForecastActivity(context,dfpCode);
				}
				else if(section.mUrl.equalsIgnoreCase("alerts")) {
					((MFApp)context.getApplicationContext()).baronSdkLaunchAlertsActivity(context);
				}
				else if(section.mUrl.equalsIgnoreCase("map")) {
					((MFApp)context.getApplicationContext()).baronSdkLaunchMapActivity(context,dfpCode);
				}
			}
		}catch (Exception e) {e.printStackTrace();}
	}
}

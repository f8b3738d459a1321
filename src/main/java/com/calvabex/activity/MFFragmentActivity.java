package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.Analytics;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ChromeCustomTabsHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

/**
 * Base class for all the activities in the app
 *
 */
public class MFFragmentActivity extends FragmentActivity {

	/**
	 * This is set by startActivity, startActivityForResult, finish and onBackPressed. onStop reads
	 * and clears it to tell in-app navigation apart from leaving the app.
	 */
	public static boolean leaveCalled = false;
	/**
	 * This is static, so every activity shares it. onStop sets it when the app was left some other
	 * way, and the next onResume consumes it to show the foreground ad.
	 */
	private static boolean isHomeButtonPressed = false;

	/**
	 * Incremented in onStart and decremented in onStop across all subclasses, so 0 means none of
	 * these activities is started.
	 */
	private static int mVisibleActivityCount = 0;

	protected boolean isSettingsPageOpen = false;

	private ChromeCustomTabsHelper customTabsHelper = null;

	/**
	 * Returns activity visibility count
	 * 
	 * @return Visibility count
	 */
	public static int getVisibilityCount() {
		return mVisibleActivityCount;
	}

	/**
	 * Remove a fragment with the specified tag from an activity
	 *  
	 * @param fm: FragmentManager instance
	 * @param fname: Fragment's tag
	 */
	public static void removeFragment(FragmentManager fm, String fname) {
		Fragment f = fm.findFragmentByTag(fname);
		// Only a visible fragment is removed; a hidden one with the same tag is left in place.
		// commitNow runs synchronously and throws if state was already saved, which the catch
		// absorbs.
		if (f != null && f.isVisible()) {
			try {
                fm.beginTransaction().remove(f).commitNow();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	}

	/**
	 * Whether Chrome Custom Tabs can be used, as set in remote config
	 *
	 * @return Activities can override this method to enable/disable chrome custom tab support
	 */
	protected boolean canUseChromeTabs() {
		return RemoteConfig.getBoolean("UseCustomTabs");
	}

	/**
	 * Initialize Chrome Tabs helper for this Activity
	 */
	protected void initChromeTabs() {
		customTabsHelper = new ChromeCustomTabsHelper(this);
	}

	/**
	 * Call this method to open webkit content in the specified url
	 * 
	 * @param webUrl: webkit url to open
	 */
	public boolean launchWebContent(String webUrl) {
		// Without initChromeTabs this returns false, so the caller must open the url another way.
		if (customTabsHelper != null) {
			return customTabsHelper.launchUrl(this, webUrl);
		}
		return false;
	}

	/**
	 * Call this method to notify the app about the webkit content which may be opened in future
	 * 
	 * @param webUrl: webkit url to register
	 */
	protected void addFutureUrl(String webUrl) {
		if (customTabsHelper != null) {
			customTabsHelper.addFutureUrl(webUrl);
			customTabsHelper.commit();
		}
	}

	/**
	 * Registers all webkit urls of the app's sections as content which may be opened in future
	 * 
	 * @param webUrlList: not used
	 */
	protected void addFutureUrls(List<String> webUrlList) {
		// The argument is ignored; the list always comes from SectionHandler.
		if (customTabsHelper != null) {
			customTabsHelper.addFutureUrls(SectionHandler.getAllWebkitUrls());
		}
	}

	/**
	 * Enforces portrait orientation for smart phones
	 * For tablets, this doesn't do anything
	 */
	protected void setPortraitOnlyOnPhone() {
		if(MFApp.isPhone())	{
			try	{
		        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log(this.getClass().getSimpleName() + "::onCreate()");
		// For Kindle Fire, request full screen (Hide status bar)
		if (UIUtils.isKindleFire())	{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int statusBarColor = AppConfig.getAppColorScheme();
		// Use black as backgroud in case no color scheme is specified
		if (statusBarColor == Color.TRANSPARENT)	{
			statusBarColor = Color.BLACK;
		}
		getWindow().setStatusBarColor(statusBarColor);
	}

	@Override
	protected void onDestroy() {

		if (customTabsHelper != null) {
			customTabsHelper.disconnect(this);
		}

		super.onDestroy();
		Utils.log(this.getClass().getSimpleName() + "::onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.log(this.getClass().getSimpleName() + "::onPause()");
	}

	@Override
	protected void onResume() {
		// While the settings page is open, resume skips ads, analytics and the home-button check.
		if (!isSettingsPageOpen)	{
			ForegroundAd.getInstance(this).initForegroundAd(this);
			Utils.log(this.getClass().getSimpleName() + "::onResume()");
			Analytics.logPageView((String) getTitle());
			// In the video player the flag stays set, so the ad waits until another activity
			// resumes. Clearing it first limits the ad to one showing per return.
			if (isHomeButtonPressed && !(this instanceof VideoPlayerActivity))	{	// Show foreground ad, if home is pressed
				isHomeButtonPressed = false;
				ForegroundAd.getInstance(this).showForegroundAd(this, false);
				Utils.autoStartLiveRadioPlayer(this);
			}else{
				Log.d("Foreground Ad","Home is not pressed.");
			}
		}
		super.onResume();
	}

	/**
	 * Activity is coming into view
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Utils.log(this.getClass().getSimpleName() + "::onStart()");
		setVisible(this, true);
		Analytics.startTracking(this);
	}

	/**
	 * Activity is going out of view
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A stop not preceded by one of the overridden navigation calls is treated as leaving the
		// app. The splash screen and a configuration change (e.g. rotation) are excluded.
		if (leaveCalled==false && !isChangingConfigurations()) {
			if (!(this instanceof SplashScreenActivity)) {
				isHomeButtonPressed = true;
				Log.d("Foreground Ad", "Home is pressed.");
			}
		}
		// This is cleared on every stop, so each navigation call covers only the next stop.
		leaveCalled = false;
		Utils.log(this.getClass().getSimpleName() + "::onStop()");
		setVisible(this, false);
		Analytics.stopTracking(this);
	}
	
	@Override
	public void startActivityForResult (Intent intent, int requestCode) {
		// Any in-app navigation cancels a pending home-return ad.
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad","Leave called true startActivityForResult.");
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Adjust the activity visibility count
	 * 
	 * @param a: Activity reference
	 * @param isVisible: Visibility status (true or false)
	 */
	public static void setVisible(Activity a, boolean isVisible) {
		// There is no clamp, so an unmatched false call takes the count below zero.
		if (isVisible) {
			mVisibleActivityCount++;
		}
		else {
            mVisibleActivityCount--;
		}
	}
	
	@Override
	public void startActivity (Intent intent) {
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad","Leave called true startActivity.");
		super.startActivity(intent);
	}
	
	@Override
	public void finish () {
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad","Leave called true finish.");
		super.finish();
	}
	
	@Override
	public void onBackPressed () {
		isHomeButtonPressed = false;
		leaveCalled = true;
		Log.d("Foreground Ad","Leave called true onBackPressed.");
		super.onBackPressed();
	}
	
	public void showToast(final String title) {
		// Toasts are shown on the main thread, so calls from other threads are posted there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(() -> Toast.makeText(this, title, Toast.LENGTH_LONG).show());
		} 
		else {
			Toast.makeText(this, title, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * This always posts, even from the main thread, so the toast runs after the current UI work.
	 */
	public void showToastOnUiThread(final String title) {
		runOnUiThread(() -> Toast.makeText(this, title, Toast.LENGTH_LONG).show());
	}
}

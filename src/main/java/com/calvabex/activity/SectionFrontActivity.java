/*
 * Hosts the main news screen: a header bar with weather, section name and menu sits above one
 * fragment container, and the fragment in it is swapped as the current section changes.
 * SectionHandler navigation reaches onSectionChanged, which picks a fragment by section type. For
 * list sections it loads content on a worker thread, and updateSection hands the list back on the
 * main thread. mSection and mContentList are the shared state that the click, back, scroll and
 * configuration handlers read. onCreate chains the consent, push, privacy and update prompts one
 * at a time, and onResume either builds the screen cold or refreshes the current section.
 */
package com.calvabex.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.ads.nativo.NativoAdManager;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.ProductsTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AboutDialogFragment;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.LiveAudioPlayerFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionFrontActivity extends MFFragmentActivity 
	implements View.OnClickListener, 
		SectionHandler.OnSectionChangeListener, 
		SwipeRefreshLayout.OnRefreshListener, 
		AbsListView.OnScrollListener, 
		MyHomeFragment.OnPageScrollListener,
	    SettingsPageFragment.OnSettingsMenuClosedListener,
		TimelineSettingsFragment.OnTimelineSettingsChangedListener,
		PayMeterFragment.OnPaymeterDialogClosedListener,
		VideoChatFragment.VideoChatEventListener,
		InstallStateUpdatedListener,
		AudioDownloadsFragment.OnDownloadEventListener{

	/**
	 * Action string the download receiver filters on. onResume also sends it itself, with
	 * showToast set to true, when refreshAudioDownloadStatus is set.
	 */
	public static final String NOTIFY_DOWNLOAD_COMPLETE="DOWNLOAD_COMPLETE";
	/**
	 * Static, so it outlives any single instance of the activity. It is cleared both by onResume
	 * after it sends the download broadcast and by the receiver after it refreshes an audio list.
	 */
	public static boolean refreshAudioDownloadStatus;

	/**
	 * Created once and reused: showHomePage replaces it back into the container on every visit,
	 * and it returns to null only in finish.
	 */
	private HomePageFragment homePageFragment;
	/**
	 * Created lazily by showMyHomeFragment and reused afterwards. onBackPressed only returns to My
	 * Home once this has been created.
	 */
	private MyHomeFragment myHomeSectionFragment;
	/**
	 * A new instance is made each time a list section (type 2 or 11) is entered with silent false.
	 * Silent reloads reuse this one, so it must already exist by then.
	 */
	private SectionFrontFragment sectionFrontFragment;
	private LiveAudioPlayerFragment liveAudioPlayerFragment;
	private FragmentContainerView sfListFragmentContainer;
	private VideoChatFragment videoChatFragment;
	/**
	 * Items behind the current list, indexed by the positions stored in row view tags. It is null
	 * on the home page and My Home, and updateSection replaces it only on the main thread.
	 */
	public ArrayList<ContentItem> mContentList = null;
    /**
     * Section currently shown. Null stands for the home page or for no section yet, and onResume
     * treats null with no added home fragment as a cold start.
     */
    private NewsSection mSection = null;
    /**
     * Found in setupUI, so any header call made before setupUI runs would hit null. Scrolling, the
     * settings page, full screen and configuration changes all hide or show it.
     */
    private View header = null;
    /**
     * First visible row from the previous onScroll call, compared with the new one to tell the
     * scroll direction.
     */
    private int prevFirstVisibleItem = 0;
    /**
     * Counts calls to showHomePageToolTip. The tooltip appears only on the first two calls.
     */
    private int toolTipCount = 0;
    /**
     * Only the top listener is asked about a back press, and only while the fragment back stack is
     * non-empty.
     */
    private Stack<OnBackPressedListener> onBackPressedListeners = new Stack<>();
	private AppUpdateHelper mAppUpdater = null;

	/**
	 * Return true when the listener has handled the press. Returning true stops onBackPressed from
	 * popping the back stack.
	 */
	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				if (NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())){
					if (mContentList != null && mContentList.size() != 0){
						// The first item's type alone decides whether the list counts as an audio
						// list.
						if (mContentList.get(0).getType().equals("audio")) {
							// Data is re-bound only while the section fragment's audio player is
							// visible. The flag is reset whenever the list is audio.
							boolean isAudioPlayerVisible = sectionFrontFragment != null && sectionFrontFragment.isAudioPlayerVisible();
							if (isAudioPlayerVisible)
								sectionFrontFragment.setData(mSection, mContentList);
							refreshAudioDownloadStatus = false;
						}
					}
					// The extra chooses the completed or the cancelled toast. An intent with no
					// extras throws here, ends in the catch and shows no toast.
					if (intent.getExtras().getBoolean("showToast", false)) {
						Toast.makeText(SectionFrontActivity.this, R.string.download_complete_text, Toast.LENGTH_SHORT).show();
					} else{
						Toast.makeText(SectionFrontActivity.this, R.string.download_cancel_text, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Does nothing when no about text is available. On phones an AboutFragment is added to the
	 * list container and pushed on the back stack, so back removes it. Other devices get a dialog
	 * instead.
	 */
	public void showAboutFragment() {
		if (!Utils.isAboutTextAvailable(this))
			return;

		FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
				.add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
				.build());
		WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
		if (MFApp.isPhone()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack("ABOUT_PAGE_FRAGMENT");
			transaction.add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT");
			transaction.commit();
		} else {
			AboutDialogFragment aboutDialog = new AboutDialogFragment();
			aboutDialog.show(getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// The ad check is posted to the main looper, so it runs after onCreate returns.
		showAppStartAd();
		super.onCreate(savedInstanceState);
		Log.d("", "SectionFrontActivity::onCreate()");

		setPortraitOnlyOnPhone();
		mAppUpdater = new AppUpdateHelper();
		setContentView(R.layout.section_front);

		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
		// Waits one second before prompting. Each prompt returns true when shown, and the chain
		// then continues from that dialog's own callbacks: consent accept calls the push prompt,
		// and the push dialog's close shows the CCPA message and checks for updates. So only one
		// prompt appears at a time.
		new Handler().postDelayed(() -> {
			// check if user consent is needed first
			if (!showUserConsentDialog()) {
				// check if push consent is needed
				if (!showPushConfirmationDialog()) {
					// show CCPA messaage
					if (!showCCPAMessageDialog()) {
						// If no consent dialog is shown, check for app update
						mAppUpdater.checkForUpdate(this);
					}
				}
			}
		}, 1000);

		Parsely.startTracking(getApplicationContext());

		MFApp.onCreateDefaultActivity();

		// The cast button is shown and wired only when casting is configured, and hidden
		// otherwise.
		if (ChromeCastUtils.isChromeCastConfigured(this)){
			findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
			ChromeCastUtils.setUpChromecastButton(this, true);
		} else {
			findViewById(R.id.media_route_button).setVisibility(View.GONE);
		}

		// Wrapped so that a startup failure here is logged and does not stop the rest of onCreate.
		try {
			((MFApp) getApplication()).baronSdkBeginStartup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Utils.autoStartLiveRadioPlayer(this);
		initChromeTabs();
		NativoAdManager.init(this);
		// Runs last. It returns at once when offline.
		validateAuth0User();
	}
	
	/**
	 * A null mSection with no home page shown takes the cold path: load the sections, create the
	 * alert bars and run initActivity. Otherwise the section list is refreshed in the background.
	 * isSettingsPageOpen is set before super.onResume runs.
	 */
	@Override
	public void onResume() {
		isSettingsPageOpen = isSettingsFragmentOpen();
		super.onResume();
		if (mSection == null && (homePageFragment == null || !homePageFragment.isAdded())){
			try {
				// A false result or an exception returns early. That skips weather, the alert
				// updates, the receiver registration and the pending-update check for this resume.
				if (!SectionHandler.initSections(this, null)){
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("Something went wrong. Cannot load news. Please try again later");
				return;
			}
			AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
			// The alert table is used only when there is no My Home model or My Home does not show
			// alerts itself. The same test guards every AlertTable call in this class.
			if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
				AlertTable.getInstance(this, R.id.alertTableListLayout);
			initActivity();
		} else{
			// Warm path: the section list is refreshed off the main thread, and nothing waits for
			// the result.
			new Thread("RefreshAppConfig-WarmStart"){
				@Override
				public void run(){
					NetworkHelper.getSections(SectionFrontActivity.this, false);
				}
			}.start();
			Fragment settingsPageFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
			// While the settings page is visible the current section is not reloaded, even when it
			// is stale.
			if (settingsPageFragment == null || !settingsPageFragment.isVisible()){
				if (mSection != null){
					try {
						// section type 11 is the timeline
						long lastUpdated = mSection.mSectionType == 11 ? new UserPrefs(this).getTimelineLastUpdated() : new SectionTable().getLastUpdated(mSection.mSectionId);
						// Reloads only when Utils.isUpdateNeeded judges the stored timestamp
						// stale. The timestamp comes from prefs for the timeline and from the
						// section table otherwise.
						if (Utils.isUpdateNeeded(lastUpdated))
							SectionHandler.reloadCurrentSection(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

		Weather.setWeather(this, R.id.weatherLayout, false);
		AlertBar.update();
		if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
			AlertTable.update();

		if (ChromeCastUtils.isChromeCastConfigured(this))
			ChromeCastUtils.setUpChromecastButton(this, true);
		else
			findViewById(R.id.media_route_button).setVisibility(View.GONE);

		MFApp.onResumeDefaultActivity();

		// Registered on every resume and unregistered in every onPause, so the two calls stay
		// paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NOTIFY_DOWNLOAD_COMPLETE);
		registerReceiver(audioDownloadBroadcastReceiver, intentFilter);
		// Replays a pending completion by broadcasting through the application context. The
		// receiver registered just above can receive it, with showToast set to true.
		if (refreshAudioDownloadStatus){
			Intent intent = new Intent();
			intent.putExtra("showToast", true);
			intent.setAction(SectionFrontActivity.NOTIFY_DOWNLOAD_COMPLETE);
			MFApp.getContext().sendBroadcast(intent);
			refreshAudioDownloadStatus = false;
		}

		// Recreated if missing. Then a pending update is checked against the root container view.
		if (mAppUpdater == null)
			mAppUpdater = new AppUpdateHelper();

		mAppUpdater.checkIfAppUpdateIsPending(this, findViewById(R.id.section_front_container));
	}
	
	@Override
	public void onPause() {
		Log.d("", "SectionFrontActivity::onPause()");
		// Alerts pause before the base activity is notified. super.onPause runs last.
		AlertBar.pause();
		if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
			AlertTable.pause();
		
		MFApp.onPauseDefaultActivity();

		// Unregistering a receiver that is not registered throws. The catch lets onPause reach
		// super.onPause anyway.
		try{
			if (audioDownloadBroadcastReceiver != null){
				unregisterReceiver(audioDownloadBroadcastReceiver);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		super.onPause();
	}
	
	/**
	 * Back is handled in this order: the video chat fragment, then the fragment back stack, then a
	 * return to "My Home" (not from the home page), then a return to the home page. Only when none
	 * of these apply does the activity close.
	 */
	@Override
	public void onBackPressed() {
		Log.d("", "SectionFrontActivity::onBackPressed()");
		try {
			// section type 16 is the video chat
			if (mSection != null && mSection.mSectionType == 16) {
				// The video chat fragment gets the first chance at the press, and only while it is
				// visible.
				if (videoChatFragment != null && videoChatFragment.isVisible()){
					if (videoChatFragment.onBackPressed())
						return;
				}
			}
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// The top listener is asked first. If there are no listeners, or the top one
				// returns false, the top back stack entry is popped immediately.
				if (onBackPressedListeners.isEmpty() || !onBackPressedListeners.peek().onBackPressed()) {
					getSupportFragmentManager().popBackStackImmediate();
				}
			}
			else{
				// section type 17 is "My Home"
				if (SectionHandler.findSectionByType(17) != null && myHomeSectionFragment != null && !myHomeSectionFragment.isVisible() && (homePageFragment == null || !homePageFragment.isVisible())){
					Log.d("MF", "onBackPressed => calling showMyHomeFragment()");
					showMyHomeFragment();
				} else {
					// Falls back to the home page when one is configured and it is not already
					// visible.
					if (SectionHandler.showHomePage() && homePageFragment != null && !homePageFragment.isVisible())
						showHomePage();
					else {
						// Resetting the saved section means the next cold start's initActivity
						// restores nothing.
						UserPrefs prefs = new UserPrefs(this);
						prefs.setLastOpenSectionId(0);
						super.onBackPressed();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception falls back to the default back behaviour.
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("", "SectionFrontActivity::onDestroy()");
		Parsely.stopTracking(this);
		MFApp.onDestroyDefaultActivity();
		MFApp.loadWSIWithOldValues = false;
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		Log.d("", "SectionFrontActivity::finish()");
		// Alert views are torn down here, before super.finish. The fragment references and
		// mSection are then dropped.
		AlertBar.destroy();
		if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
			AlertTable.destroy();
		
		homePageFragment = null;
		sectionFrontFragment = null;
		videoChatFragment = null;
		liveAudioPlayerFragment = null;
		mSection = null;
		super.finish();
	}

	private void initActivity() {
		Log.d("", "SectionFrontActivity::initActivity()");
		
		// The saved section id is read and reset to 0 at once, so a saved section is restored only
		// on the first initActivity after it was saved.
		int lastOpenSectionId = 0;
		try {
			UserPrefs prefs = new UserPrefs(this);
			lastOpenSectionId = prefs.getLastOpenSectionId();
			if (lastOpenSectionId > 0){
				prefs.setLastOpenSectionId(0);
				
				// Sections are loaded again only when a section is to be restored. A failure
				// aborts before setupUI runs.
				if (!SectionHandler.initSections(this, null)){
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
				// URLs are pre-registered for custom tabs only when this remote config flag is on.
				if (RemoteConfig.getBoolean("UseCustomTabs")){
					addFutureUrls(SectionHandler.getAllWebkitUrls());
					addFutureUrl(AppConfig.getFaqUrl());
					addFutureUrl(AppConfig.getLoginHelpUrl());
					addFutureUrl(AppConfig.getForgotPasswordUrl());
					addFutureUrl(AppConfig.getPrivacyPolicyUrl());
					addFutureUrl(AppConfig.getTermsConditionsUrl());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			// setupUI must run first, because the header, the container and the floating button it
			// sets up are used by everything that follows.
			setupUI();
			SectionHandler.setOnSectionChangeListener(this);
			
			Intent launchIntent = getIntent();
			boolean isPushNotificationIntent = launchIntent.getBooleanExtra("PushNotification", false);
			int pushSectionId = launchIntent.getIntExtra("SectionId", 0);

			NewsSection sectionForPush = SectionHandler.getSection(pushSectionId);

			// The push path is taken only when the push flag is set, the id is positive and the id
			// resolves to a section. The extras are removed so a later initActivity on the same
			// intent takes the normal path.
			if (isPushNotificationIntent && pushSectionId > 0 && sectionForPush != null) {
				mSection = null;
				launchIntent.removeExtra("PushNotification");
				launchIntent.removeExtra("SectionId");
				
				// For a type 5 target, the home page or a base section is set up first. The target
				// section is then loaded over it.
				if (sectionForPush.mSectionType == 5){
					if (SectionHandler.showHomePage())
						showHomePage();
					else{
						if (lastOpenSectionId > 0)
							SectionHandler.setCurrentSection(lastOpenSectionId);
						else {
							SectionHandler.loadDefaultSection(false);
							NewsSection section = SectionHandler.getDefaultSection(true);
							FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
									.add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
									.add("method", "Open")
									.build());
						}
					}
				}
				SectionSelectorFragment.loadSection(sectionForPush, this);
				return;
			} else {
				// Normal path: the home page wins when configured. Otherwise the saved section or
				// the default section is set.
				if (SectionHandler.showHomePage()){
					showHomePage();
					return;
				} else {
					if (lastOpenSectionId > 0)
						SectionHandler.setCurrentSection(lastOpenSectionId);
					else {
						NewsSection section = SectionHandler.getDefaultSection(true);
						FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
								.add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
								.add("method", "Open")
								.build());
						SectionHandler.loadDefaultSection(false);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Setting mSection to null marks the home page as current for onResume, onBackPressed and
	 * onSaveInstanceState. commitNow adds the fragment synchronously before the method returns.
	 */
	private void showHomePage() {
		mSection = null;
		mContentList = null;
		
		TextView sectionName = findViewById(R.id.sectionName);
		sectionName.setText(SectionHandler.getHomePageTitle());
		findViewById(R.id.lastUpdated).setVisibility(View.GONE);
		findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
		
		try{
			if (header != null)
				header.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if (homePageFragment == null) homePageFragment = new HomePageFragment();
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
				.replace(R.id.sfListFragmentContainer, homePageFragment)
				.commitNow();
	}

	/**
	 * Requires a type 17 section to exist, because mSectionId is read without a null check.
	 * onBackPressed checks this before calling, and onSectionChanged only calls it for a type 17
	 * section.
	 */
	private void showMyHomeFragment(){
		if(myHomeSectionFragment == null) myHomeSectionFragment = new MyHomeFragment();

		mSection = SectionHandler.findSectionByType(17);
		SectionHandler.setCurrentSection(mSection.mSectionId);
		mContentList = null;
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
				.replace(R.id.sfListFragmentContainer, myHomeSectionFragment)
				.commitNow();
		findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
		TextView sectionName = findViewById(R.id.sectionName);
		sectionName.setText(mSection != null ? mSection.mLabel : "");
		try {
			if (header != null)
				header.setVisibility(View.VISIBLE);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Any exception abandons the rest of the setup, including the floating submit button.
	 */
	private void setupUI(){
		try {
			header = findViewById(R.id.header);
			sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);
			// With the background image flag on, the header turns transparent so the container's
			// drawable shows through it.
			if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
				header.setBackgroundColor(Color.TRANSPARENT);
				findViewById(R.id.section_front_container).setBackgroundResource(R.drawable.section_front_background);
			} else {
				findViewById(R.id.section_front_container).setBackgroundColor(Color.WHITE);
			}

			findViewById(R.id.weatherLayout).setOnClickListener(this);
			ImageView appIcon = findViewById(R.id.appIcon);
			appIcon.setOnClickListener(this);
			if (getResources().getBoolean(R.bool.roundAppIcon))
				appIcon.setBackground(null);

			findViewById(R.id.sectionName).setOnClickListener(this);

			if (SectionHandler.hasRadioSection() && getResources().getBoolean(R.bool.showListenLiveButton))
				findViewById(R.id.radioSection).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.radioSection).setVisibility(View.GONE);

			View menuButton = findViewById(R.id.sectionSelector_button);
			if (menuButton != null) {
				if (!getResources().getBoolean(R.bool.showMenuIconBorder))
					menuButton.setPadding(0, 0, 0, 0);

				menuButton.setClickable(true);
				menuButton.setOnClickListener(this);
				menuButton.setBackground(UIUtils.getSelectorDrawable(this));
			}
			ImageView timelineSettings = findViewById(R.id.timeline_settings);
			UIUtils.setAppColor(timelineSettings);
			// The timeline settings background must be a GradientDrawable. It gets a 2 px border
			// in the app color.
			GradientDrawable bg = (GradientDrawable)timelineSettings.getBackground();
			bg.setStroke(2, AppConfig.getAppColorScheme());

			UIUtils.setAppColor(findViewById(android.R.id.progress));

			createFloatingSubmitButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the consent dialog is shown. The dialog is not cancelable, and its
	 * close callback goes on with the CCPA message and the update check. Nothing happens when the
	 * pushSystem resource is empty.
	 */
	private boolean showPushConfirmationDialog() {
		try{
			if (getString(R.string.pushSystem).length() > 0) {
				UserPrefs prefs = new UserPrefs(this);
				int pushSetting = prefs.getWhizPushEnabled();
				int isPushEnabledFirstTime = prefs.getWhizPushEnabledFirstTime();

				if(pushSetting == getResources().getInteger(R.integer.pushNotConfigured)) {
					// Not Configured
					PushNotificationConsentDialogFragment pushConsentDialogFragment = new PushNotificationConsentDialogFragment();
					pushConsentDialogFragment.setOnDialogClosedListener(() -> {
						prefs.setWhizPushEnabledFirstTime(1);
						showCCPAMessageDialog();
						mAppUpdater.checkForUpdate(this);
					});
					pushConsentDialogFragment.setCancelable(false);
					pushConsentDialogFragment.show(getSupportFragmentManager(), pushConsentDialogFragment.getClass().getName());
					return true;
				} else if (isPushEnabledFirstTime == 0){
					FCMTopicManager.initTopics();
					WhizFCMInterface.setPushEnabled(this, true);
					WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
					WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);
					Log.w("Push Test", "push got configured.");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true only when the fragment is added. That requires a network connection, CCPA not
	 * yet accepted, and isCCPADeviceInCA true. Both buttons mark CCPA accepted and remove the
	 * fragment, and the second one also opens the privacy settings page.
	 */
	private boolean showCCPAMessageDialog(){
		if (!NetworkHelper.isNetworkConnected(this, false))
			return false;
		CCPAMessageDialogFragment ccpaDialogFragment = new CCPAMessageDialogFragment();
		ccpaDialogFragment.setOnClickListener(new CCPAMessageDialogFragment.OnClickListener() {
			@Override
			public void onCCPAActionAccepted() {
				getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
				new UserPrefs(SectionFrontActivity.this).setIsCCPAAccepted(true);
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").build());
				WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");
			}
			@Override
			public void onCCPAClickHereClicked() {
				getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
				new UserPrefs(SectionFrontActivity.this).setIsCCPAAccepted(true);
				showDNSFragment();
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept").build());
				WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay DNS").build());
				WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
			}
		});
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_up_show, R.anim.slide_down_hide);
		try {
			UserPrefs prefs = new UserPrefs(this);
			if (!prefs.isCCPAAccepted() && prefs.isCCPADeviceInCA()) {
				FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "Overlay Display").build());
				WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Display");
				// Added straight to the root container, not to the back stack. Allowing state loss
				// lets this run from the delayed handler even after state is saved.
				ft.add(R.id.section_front_container, ccpaDialogFragment).commitNowAllowingStateLoss();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("", "SectionFrontActivity::onRestoreInstanceState()");
	}

	@Override
	public void enterFullScreen() {
		header.setVisibility(View.GONE);
	}

	@Override
	public void exitFullScreen() {
		header.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("", "SectionFrontActivity::onActivityResult()");
		switch(requestCode){
		// 102 is the request code showStory passes to the story view. Only the return animation is
		// set here.
		case 102:
			overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
			break;
		// With RESULT_OK and a stored pub id other than -1, all cached and saved content and the
		// publication prefs are wiped, then the app restarts.
		case 104:
			if (resultCode== Activity.RESULT_OK){
				int oldPubId = new UserPrefs(this).getCurrentPubId();
				if (oldPubId != -1) {
					new ContentTable().deleteAllContent();
					new ContentTable().deleteAllSavedContent();
					UserPrefs.resetPubPrefs(this);
					restartApp();
				}
			}
			break;
		// Success and failure reset the last update check date to 0. Cancelling stores the current
		// time instead.
		case 105:
			if (resultCode == Activity.RESULT_OK){
				Utils.log("App updated successfully");
				new UserPrefs(this).setAppUpdateCheckedDate(0);
			} else if (resultCode == Activity.RESULT_CANCELED){
				Utils.log("App update cancelled by user");
				new UserPrefs(this).setAppUpdateCheckedDate((new Date()).getTime());
			}else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED){
				Utils.log("App update failed");
				new UserPrefs(this).setAppUpdateCheckedDate(0);
			}
			break;
		// The check date is reset for every result. Cancelling shows a dialog whose buttons either
		// rerun the update check or close the task, and a failure reruns the check at once.
		case 106:
			new UserPrefs(this).setAppUpdateCheckedDate(0);
			if (resultCode == Activity.RESULT_OK){
				Utils.log("App updated successfully");
			} else if (resultCode == Activity.RESULT_CANCELED){
				Utils.log("App update cancelled by user");
				Runnable retryCallback = () -> new AppUpdateHelper().checkForUpdate(this);
				Runnable cancelCallback = this::finishAndRemoveTask;
				Utils.showDialog(this, "App Update Available", getString(R.string.appUpdateMandatory),
					"RESUME UPDATE", "EXIT APP", retryCallback, cancelCallback);
			}else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED){
				Utils.log("App update failed");
				new AppUpdateHelper().checkForUpdate(this);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Finishes, starts the package's launch intent, then ends the process with System.exit(0), so
	 * the next start begins with the reset prefs. If the launch intent is null, startActivity
	 * throws, the catch runs and exit is never reached.
	 */
	private void restartApp(){
		try{
			finish();
			Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			getBaseContext().startActivity(launchIntent);
			System.exit(0);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("", "SectionFrontActivity::onConfigurationChanged()");
		
		// Acts only on non-phone devices with a section. Type 16 toggles video chat full screen,
		// list sections show the header and re-bind the same data, and type 17 shows the header
		// after 200 ms.
		if (mSection != null && !MFApp.isPhone()) {
			if (mSection.mSectionType == 16
					&& videoChatFragment != null && videoChatFragment.isVisible()) {
				videoChatFragment.toggleFullScreen();
			} else if (mContentList != null && (mSection.mSectionType == 2 || mSection.mSectionType == 11)) {
				try {
					showHeader();
					if (sectionFrontFragment != null && sectionFrontFragment.isVisible())
						sectionFrontFragment.setData(mSection, mContentList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mSection.mSectionType == 17){
				Handler handler = new Handler();
				handler.postDelayed(this::showHeader, 200);
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onLowMemory() {
		Log.w("", "onLowMemory()");
		super.onLowMemory();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("", "SectionFrontActivity::onNewIntent()");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("", "SectionFrontActivity::onSaveInstanceState()");
		
		// Save app session data
		try{
			// Saved to prefs rather than the bundle: the current section id, or 0 for the home
			// page. initActivity reads it on the next cold start.
			if (mSection != null)
				new UserPrefs(this).setLastOpenSectionId(mSection.mSectionId);
			else
				new UserPrefs(this).setLastOpenSectionId(0);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){

			// Restarts tracking only when it is configured.
			case 109:
				if (Parsely.isParselyConfigured(this))
				Parsely.startTracking(getApplicationContext());
				break;

			case 110:
				// Shows a snackbar on grant, then passes the result to the base class.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					Snackbar.make(sfListFragmentContainer, "You can now download your favorite shows for offline listening!", Snackbar.LENGTH_LONG).show();
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 111:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)){
					showToast(getString(R.string.read_storage_permission_denied));
				}
				break;

			// Code 112 is used by checkFineLocationPermissions when background location is also
			// wanted, and by checkBGLocationPermissionsV29. On grant on Q or later, background
			// location is asked next without the info dialog. If that grant also arrives here, the
			// second check finds it granted and asks nothing more.
			case 112:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					if (Build.VERSION.SDK_INT >=
							Build.VERSION_CODES.Q) {
							checkBGLocationPermissionsV29(false);
						}
				} else {
					Log.d("MF", "Fine location permission denied!");
				}
				break;

			case 113:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

				} else {
					Log.d("MF", "Background location permission denied!");
				}
				break;

			// Other codes, including 0 from checkFineLocationPermissions, go to the application's
			// handler when the first permission is a location one. Then they go to the base class.
			default:
				if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
					((MFApp) getApplication()).baronSdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
	}


	/**
	 * A view whose tag is an Integer of 0 or more is treated as a list position and opens that
	 * item, except the share button, which shares it. A tag that is null or not an Integer makes
	 * the cast throw, which leaves pos at -1 and falls through to dispatch by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int pos = -1;
		try {
			pos = (Integer) view.getTag();
		} catch (Exception e) {
		}
		if (pos >= 0 && view.getId() != R.id.share){
			launchContent(view, pos);
			return;
		}

		int id = view.getId();
		// The logo goes to the home page when one is configured. Otherwise it loads the default
		// section, but only when a section other than the timeline (type 11) is shown.
		if (id == R.id.appIcon) {
			if (SectionHandler.showHomePage())
				showHomePage();
			else{
				if (mSection != null && mSection.mSectionType != 11){
					// This if Home button was pressed on section page.
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
							.add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
							.add("method", "Logo")
							.build());
					Analytics.logEvent("Section Navigation","Logo Tap", null);
					WhizGoogleAnalytics.logEvent("Section Navigation","Logo Tap", "");
					SectionHandler.loadDefaultSection(false);
				}
			}
		} else if (id == R.id.sectionName) {
			Log.d("SectionFrontActivity", "onClick() sectionName");
			// Scrolls the home page when it is visible. Otherwise it scrolls a non-empty type 2 or
			// 11 list.
			if (homePageFragment != null && homePageFragment.isVisible())
					homePageFragment.scrollToTop();
			else if (sectionFrontFragment != null && mContentList != null && mContentList.size() > 0 &&
					(mSection.mSectionType == 2 ||
					mSection.mSectionType == 11))
					sectionFrontFragment.scrollToTop();
		} else if (id == R.id.sectionSelector_button) {
			showSettingsFragment(false);
		} else if (id == R.id.radioSection) {
			SectionHandler.loadRadioSection();
		} else if (id == R.id.weatherLayout) {
			try{
				FBAnalytics.logEvent("WeatherWidgetTapped");
				Analytics.logEvent("Weather", "Selection", null);
				WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);
				Weather.onWeatherClicked(this);
				overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (id == R.id.closeNewsAlertBar) {
			AlertBar.closeNewsAlertBar();
		} else if (id == R.id.closeTVAlertBar) {
			AlertBar.closeTVAlertBar();
		} else if (id == R.id.closeAlertTable) {
			AlertTable.closeAlertTable();
		} else if (id == R.id.timeline_settings || id == R.id.selectTimelineSections) {
			showTimelineSettingsFragment();
		} else if (id == R.id.share) {
			try{
				// The tag is read again as the position. The type label comes from the item:
				// photo, video and audio map to Photo, Video and Audio, and anything else, such as
				// gallery, maps to Photo.
				int sharePos = (int)(view.getTag());
			    if (sharePos >= 0){
					ContentItem item = mContentList.get(sharePos);
					String type = item.getType().equalsIgnoreCase("photo") ? "Photo" : 
						(item.getType().equalsIgnoreCase("video") ? "Video" :
						(item.getType().equalsIgnoreCase("audio") ? "Audio" : "Photo"));
					(new SharingHelper(this)).setTitle(item.getTitle()).setContentUrl(item.getShareUrl()).setSectionName(mSection.mLabel).setContentType(type).share();
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the container size and the header bottom, so setupUI must have run first.
	 */
	private void showTimelineSettingsFragment() {
		TimelineSettingsFragment.newInstance(sfListFragmentContainer.getHeight(), sfListFragmentContainer.getWidth(), header.getBottom()).show(getSupportFragmentManager(), TimelineSettingsFragment.class.getSimpleName());
	}

	/**
	 * Added on top of the current fragment, not replaced, and pushed on the back stack. Back pops
	 * it and the list underneath stays. The header and floating button stay hidden until
	 * onSettingsMenuClosed. The tag is the one isSettingsFragmentOpen and onResume look up.
	 */
	public void showSettingsFragment(boolean isOpenSettings) {
		Analytics.logEvent("Section Navigation","Menu", null);
		WhizGoogleAnalytics.logEvent("Section Navigation","Menu","");

		Bundle bundle = new Bundle();
		bundle.putBoolean("openSettings", isOpenSettings);
		SettingsPageFragment fragment = new SettingsPageFragment();
		fragment.setArguments(bundle);
		getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack("SETTINGS_PAGE_FRAGMENT")
				.setCustomAnimations(R.anim.slide_in_left, R.anim.do_not_slide, 0, R.anim.slide_middle_to_left)
				.add(R.id.sfListFragmentContainer, fragment, "SETTINGS_PAGE_FRAGMENT")
				.commit();
		header.setVisibility(View.GONE);
		hideFloatingSubmitButton();
	}

	/**
	 * Dispatches on the item type. Audio and video need a network connection, galleries open the
	 * photo viewer, and any other type opens the story view. A bad position throws and is logged.
	 */
	private void launchContent(View view , int pos){
		try{
			String type = mContentList.get(pos).getType();
			switch(type){
			case "audio" :
			case "video" : 
				if (NetworkHelper.isNetworkConnected(this, false))
					playVideo(pos);
				else
					showToast("Device seems to be offline! Please connect to internet.");
				break;
			case "gallery" : 
				showGallery(pos);
				break;
			default :
				showStory(pos);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private void playVideo(int pos) {
		if (isSubscribed(pos)){
			NewsSection section = findSection(pos);
			VideoPlayerActivity.startActivity(this, 0, mContentList.get(pos), section);
		}
	}

	/**
	 * Timeline lists mix sections, so each item's own section id is resolved. Every other list
	 * belongs to mSection.
	 */
	private NewsSection findSection(int pos){
		return mSection.mSectionType == 11 ? SectionHandler.getSection(mContentList.get(pos).getSectionID()) : mSection;
	}

	/**
	 * Returns true only for status 2, which is also used when the paymeter is off. Any other
	 * status returns false after showing either the paymeter overlay or a locked-content dialog.
	 * The dialog's login button tries, in order, the subscription page, the piano web login,
	 * doAuth0Login and the login dialog.
	 */
	private boolean isSubscribed(int pos){
		// status 2 means the user is subscribed
		int subStatus = PayMeterFragment.isPayMeterEnabled(this) ? Subscription.getStatus(this, mContentList.get(pos)) : 2;
		if (subStatus == 2) return true;
		if (!PayMeterFragment.showOverlayIfRequired(this, mContentList.get(pos))){
			Runnable ok = () -> {
				if (IABConfig.useIAP(this)) {
					Intent subscriptionPage = new Intent(this , SubscriptionActivity.class);
					subscriptionPage.putExtra("CallerActivity", StoryViewActivity.class);
					startActivity(subscriptionPage);
				} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
					leaveCalled = true;
					Utils.openLoginPage(this, AppConfig.getAuthenticationUrl(), 0);
				} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
					if (!NetworkHelper.isNetworkConnected(this, true))
						return;
					leaveCalled = true;
					((MFApp) getApplication()).doAuth0Login(this, new Auth0LoginListener() {
						@Override
						public void onLoginSuccess() {

						}

						@Override
						public void onLoginFailure() {

						}

						@Override
						public void onLogoutSuccess() {

						}

						@Override
						public void onLogoutFailure() {

						}
					}, new UserPrefs(this).isAuth0LoggedIn());
				} else {
					LoginDialogFragment loginDialog = new LoginDialogFragment();
					loginDialog.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
				}
			};
			Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, ok, null);
		}
		return false;
	}

	/**
	 * Timeline items open with their own section id, and items in other lists open with the
	 * current section's id.
	 */
	private void showGallery(int pos) {
		if (isSubscribed(pos)) {
			ContentItem item = mContentList.get(pos);
			PhotoViewerActivity.openPhotoGallery(this, mSection.mSectionType == 11 ? item.getSectionID() : mSection.mSectionId, item);
		}
	}

	/**
	 * Passes the whole section and the position. The result comes back to onActivityResult under
	 * 102.
	 */
	private void showStory(int pos){
		StoryViewActivity.launchActivityForResult(this, mSection, pos, 102);
		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
	}

	/**
	 * showLoginPage is posted to the UI thread after a 500 ms sleep on this background thread. If
	 * the thread is interrupted, the login is skipped.
	 */
	@Override
	public void OnPaymeterDialogClosed(boolean openLoginDialog)
	{
		if (openLoginDialog) {
			// A plain thread sleeps 500 ms and then hands the call to the UI thread.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(500);
						runOnUiThread(() -> showLoginPage(false));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();
		}
	}

	/**
	 * Makes the same choice as isSubscribed's dialog, except that ignorePaymeter set to true skips
	 * the subscription page even when in-app purchase is on. It returns true on every path,
	 * including when offline stops doAuth0Login.
	 */
	public boolean showLoginPage(boolean ignorePaymeter) {
		boolean useIAP = IABConfig.useIAP(this);
		if (!ignorePaymeter && useIAP) {
			Intent subscriptionPage = new Intent(this, SubscriptionActivity.class);
			subscriptionPage.putExtra("CallerActivity", StoryViewActivity.class);
			startActivity(subscriptionPage);
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
			leaveCalled = true;
			Utils.openLoginPage(this, AppConfig.getAuthenticationUrl(), 0);
		} else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
			if (!NetworkHelper.isNetworkConnected(this, true))
				return true;
			leaveCalled = true;
			((MFApp) getApplication()).doAuth0Login(this, new Auth0LoginListener() {
				@Override
				public void onLoginSuccess() {

				}

				@Override
				public void onLoginFailure() {

				}

				@Override
				public void onLogoutSuccess() {

				}

				@Override
				public void onLogoutFailure() {

				}
			}, new UserPrefs(this).isAuth0LoggedIn());
		}
		else {
			LoginDialogFragment loginDialog = new LoginDialogFragment();
			loginDialog.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
		}
		return true;
	}
	
	public NewsSection getSection(){
		return mSection;
	}

	@Override
	public void onSectionChanged(final NewsSection section, final boolean silent) {
		Utils.log("onSectionChanged()");

		// The header is shown even when the call then returns early.
		showHeader();
		// Same section: only timeline (11), "My Home" (17) and general (2) sections reload on a forced refresh
		if (mSection != null && mSection.mSectionId == section.mSectionId && !((mSection.mSectionType == 11
				|| mSection.mSectionType == 17 || mSection.mSectionType == 2) && silent))
			return;

		// Reached for a new section id, or for the same id when it is type 2, 11 or 17 and silent
		// is true. For example, reloading the shown type 2 section with silent true gets here,
		// while silent false returns, and a type 3 section with the same id always returns.
		Weather.setWeather(this, R.id.weatherLayout, false);
		WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);
		FirebaseCrashlytics.getInstance().setCustomKey("SECTION_NAME", section.mLabel);

		// mSection is set before any fragment is built and before loadSectionContent reads it.
		mSection = section;
		if (section.mSectionType == 3) {
			// live audio
			findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);
			TextView sectionName = findViewById(R.id.sectionName);
			sectionName.setText(mSection != null ? mSection.mLabel : "");
			liveAudioPlayerFragment = LiveAudioPlayerFragment.newInstance(section);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).replace(R.id.sfListFragmentContainer, liveAudioPlayerFragment).commitNow();
		} else if (section.mSectionType == 16) {
			findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
			findViewById(R.id.lastUpdated).setVisibility(View.GONE);
			TextView sectionName = findViewById(R.id.sectionName);
			sectionName.setText(mSection != null ? mSection.mLabel : "");
			videoChatFragment = VideoChatFragment.newInstance(section);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).replace(R.id.sfListFragmentContainer, videoChatFragment).commitNow();
		} else if (section.mSectionType == 11 || section.mSectionType == 2) {
			// With silent set to true the existing list fragment is kept and only the data
			// reloads. So an earlier call with silent false must have created it.
			if (!silent) {
				sectionFrontFragment = new SectionFrontFragment();
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).replace(R.id.sfListFragmentContainer, sectionFrontFragment).commitNow();
			}
			sectionFrontFragment.setLoading(true);
			// Timeline settings are shown only for the timeline type.
			findViewById(R.id.timeline_settings_layout).setVisibility(mSection.mSectionType == 11 ? View.VISIBLE : View.GONE);
			TextView sectionName = findViewById(R.id.sectionName);
			sectionName.setText(mSection != null ? mSection.mLabel : "");
			if (mSection != null)
				loadSectionContent(silent);
		} else if (section.mSectionType == 17) {
			showMyHomeFragment();
		}
	}

	private void loadSectionContent(final boolean silent){
		// The section is read once here: the main thread may change mSection while this loads.
		final NewsSection section = mSection;
		// Fetches only when silent or stale, and only when online. A non-empty fetch moves
		// lastUpdated to now, while an empty or failed fetch keeps the old time. For example,
		// offline with a stored time T: there is no fetch, the cached list is shown, and "Updated"
		// shows T.
		new Thread() {
			public void run() {
				long lastUpdated = section.mSectionType == 11 ? new UserPrefs(SectionFrontActivity.this).getTimelineLastUpdated() : new SectionTable().getLastUpdated(section.mSectionId);
				ArrayList<ContentItem> downloadedList = null;
				if ((silent || Utils.isUpdateNeeded(lastUpdated)) && NetworkHelper.isNetworkConnected(SectionFrontActivity.this, false)) {
					downloadedList = section.mSectionType == 11 ? TimeLineHelper.getTimelineContent(SectionFrontActivity.this, silent) : NetworkHelper.getSectionContents(SectionFrontActivity.this, section, false);
					if (downloadedList != null && downloadedList.size() > 0)
						lastUpdated = new Date().getTime();
				}

				// Falls back to the local cache whenever nothing was downloaded.
				if (downloadedList == null || downloadedList.size() == 0)
					downloadedList = section.mSectionType == 11 ? TimeLineHelper.getTimelineContentFromCache(SectionFrontActivity.this) : new ContentTable().getAllContentList(section.mSectionId, false);

				updateSection(section, downloadedList, lastUpdated);
			}
		}.start();
	}

	/**
	 * loadSectionContent calls this from its worker thread, so the work is posted to the main
	 * thread. mContentList is swapped there, which keeps click handling and the list adapter on
	 * the same list. A list whose section is no longer the one shown is dropped.
	 */
	private void updateSection(final NewsSection section, final ArrayList<ContentItem> contentList, final long lastUpdated){
		Utils.log("SectionFrontActivity.updateSection()");
		runOnUiThread(() -> {
			if (mSection == null || mSection.mSectionId != section.mSectionId)
				return;
			try {
				updateSectionTimestamp(lastUpdated);
				mContentList = contentList;
				sectionFrontFragment.setData(mSection, contentList);
			}catch(Exception e){
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Only MyHomeFragment callers are honoured. The label update moves to the main thread when the
	 * call comes from another thread.
	 */
	public void updateSectionTimestamp(Fragment f, final long lastUpdated) {
		if (f instanceof MyHomeFragment){
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(() -> {
					updateSectionTimestamp(lastUpdated);
				});
			} else
				updateSectionTimestamp(lastUpdated);
		}
	}

	/**
	 * A value of -1 means look the time up: from prefs for the timeline, used only if it is above
	 * 0, or from the section table. The lookup happens only when the list is non-empty, and any
	 * other value is used directly. A null mSection hides the label.
	 */
	private void updateSectionTimestamp(final long lastUpdated) {
		TextView lastUpdatedTView = findViewById(R.id.lastUpdated);
		if (mSection == null) {
			lastUpdatedTView.setVisibility(View.GONE);
		} else {
			Date updatedTime = null;
			try {
				if (lastUpdated == -1) {
					if(mContentList!=null && mContentList.size()!=0) {
						if (mSection.mSectionType == 11) {
							long timelineLastUpdated = new UserPrefs(SectionFrontActivity.this).getTimelineLastUpdated();
							if (timelineLastUpdated > 0)
								updatedTime = new Date(timelineLastUpdated);
						} else
							updatedTime = new Date(new SectionTable().getLastUpdated(mSection.mSectionId));
					}else{
						lastUpdatedTView.setVisibility(View.GONE);
					}
				} else
					updatedTime = new Date(lastUpdated);
				if (updatedTime != null) {
					int timeFormat = 0;
					try {
						// A missing system setting leaves 0, which picks the 12 hour pattern.
						timeFormat = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.TIME_12_24);
					} catch (android.provider.Settings.SettingNotFoundException e) {
						Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
					}
					
					// 24 selects hour 0 to 23 with no marker, and anything else selects hour 1 to
					// 12 with an AM/PM marker. Both forms start with month/day/two-digit year.
					String patternFormat = timeFormat == 24 ? "MM/dd/yy H:mm" : "MM/dd/yy h:mm a";
					SimpleDateFormat formatter = new SimpleDateFormat(patternFormat, Locale.getDefault());
					String text = "Updated: " + formatter.format(updatedTime);
					lastUpdatedTView.setVisibility(View.VISIBLE);
					lastUpdatedTView.setText(text);
				} else
					lastUpdatedTView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				lastUpdatedTView.setVisibility(View.GONE);
			}
		}
	}

	public boolean isSettingsFragmentOpen(){
		Fragment settingsPage = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
		return settingsPage != null && settingsPage.isVisible();
	}

	/**
	 * Posted with zero delay, so it runs after onCreate. The frequency in minutes comes from
	 * app_foreground_freq in the interstitial JSON, or from the foreground time limit when that is
	 * empty or unparsable. For example, 30 requires more than 30 × 60 × 1000 = 1,800,000 ms since
	 * the stored ad time.
	 */
	public void showAppStartAd(){
		new Handler(getMainLooper()).postDelayed(() -> {
			String interstitialAds = AppConfig.getInterstitialAds();
			int freqMins;
			String foregroundAd = "";
			try{
				foregroundAd = new JSONObject(interstitialAds).optString("app_foreground_freq");
				freqMins = !TextUtils.isEmpty(foregroundAd) ? Integer.parseInt(foregroundAd) :
						AppConfig.getForegroundTimeLimit();
			}catch(Exception e){
				freqMins = AppConfig.getForegroundTimeLimit();
			}
			int whizPushEnabled = (new UserPrefs(this)).getWhizPushEnabled();
			Long appStartAdTimeStamp = (new UserPrefs(this)).getAppStartAdTime();
			long currentTimeStamp = System.currentTimeMillis();
			long timeDiff = currentTimeStamp - appStartAdTimeStamp;

			// Shows only when the start flag is set, push is no longer unconfigured, and either no
			// time has been stored (0) or the interval has passed. Storing now and clearing the
			// flag stops later calls from showing it again.
			if (MFApp.getAppStartAdFlag() && ((appStartAdTimeStamp == 0) || (timeDiff > freqMins * 60 * 1000L)) &&
					(whizPushEnabled != this.getResources().getInteger(R.integer.pushNotConfigured))){
				ForegroundAd.getInstance(this).showForegroundAd(this, true);
				(new UserPrefs(this)).setAppStartAdTime(System.currentTimeMillis());
				MFApp.setAppStartAdFlag(false);
			}
		}, 0);
	}

	/**
	 * Reloads the current section when there is one, and always rebuilds the alert bars. The alert
	 * table is rebuilt only under the usual My Home test.
	 */
	@Override
	public void onRefresh() {
		if (mSection != null)
			SectionHandler.reloadCurrentSection(true);
		AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
		AlertBar.update();
		if (MyHomeSectionModel.getInstance() == null ||
				!MyHomeSectionModel.getInstance().isShowAlerts()){
			AlertTable.getInstance(this, R.id.alertTableListLayout);
			AlertTable.update();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Skipped while the audio player is visible, and prevFirstVisibleItem is not updated then.
	 * Otherwise a rising first visible row, such as 3 to 5, hides the header and shrinks the
	 * button, and a falling one shows both again. An equal value does nothing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (sectionFrontFragment != null && sectionFrontFragment.isAudioPlayerVisible()){
			return;
		}
		if (prevFirstVisibleItem < firstVisibleItem) {
			// Scrolling down
			if (header.getVisibility() != View.GONE) {
				hideHeader();
				expandFloatingSubmitButton(false);
			}
		} else if (firstVisibleItem < prevFirstVisibleItem) {
			// Scrolling up
			if (header.getVisibility() != View.VISIBLE) {
				showHeader();
				expandFloatingSubmitButton(true);
			}
		}
		prevFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollUp() {
		// The header hides on MyHomeFragment's scroll-up callback.
		hideHeader();
	}

	@Override
	public void onScrollDown() {
		showHeader();
	}

	@Override
	public void onTimelineSettingsChanged(boolean isChanged) {
		if (mSection != null)
			SectionHandler.reloadCurrentSection(true);
	}

	public void showHomePageToolTip(){
		if (!SectionHandler.showHomePage())
			return;
		
		// Counted before the limit test, so calls one and two show the tooltip and later calls
		// return. Each showing hides it again after 2000 ms with a fade.
		toolTipCount++;
		final View view = findViewById(R.id.toolTip_container);
		if (toolTipCount > 2)
			return;
		
		runOnUiThread(
				new Runnable(){
					public void run() {
						view.setVisibility(View.VISIBLE);
					}});
	
		view.postDelayed(()->{
			view.setVisibility(View.GONE);
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_tooltip));
		}, 2 * 1000);
	}
	
	private void hideHeader() {
		// The guard stops the animation from replaying when the header is already hidden.
		if (header.getVisibility() != View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
			header.startAnimation(anim);
			header.setVisibility(View.GONE);
		}
	}

	private void showHeader() {
		if (header.getVisibility() != View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
			header.startAnimation(anim);
			header.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works as a push. Only the most recently added listener is consulted on back.
	 */
	public void addOnBackPressedListener(OnBackPressedListener listener) {
		onBackPressedListeners.add(listener);
	}
	
	/**
	 * Pops whatever is on top, not a particular listener, so callers must remove in the reverse
	 * order of adding.
	 */
	public void removeOnBackPressedListener() {
		if (!onBackPressedListeners.isEmpty())
			onBackPressedListeners.pop();
	}

	@Override
	public void OnAllFreeUsed() {
	}

	@Override
	public void onStateUpdate(InstallState installState) {
		// Only the downloaded state acts: a snackbar offers to finish the install.
		if (installState.installStatus() == InstallStatus.DOWNLOADED) {
			AppUpdateHelper appUpdateHelper = new AppUpdateHelper();
			appUpdateHelper.popupSnackbarForCompleteUpdate(this, findViewById(R.id.section_front_container));
		}
	}

	@Override
	public void onSettingsMenuClosed() {
		// Undoes what showSettingsFragment hid.
		header.setVisibility(View.VISIBLE);
		showFloatingSubmitButton();
	}

	@Override
	public void onDownloadFragmentClosed() {
		// Refreshes the adapters only when the list is an audio list, judged by its first item.
		if (mContentList != null && mContentList.size() != 0){
			if (mContentList.get(0).getType().equals("audio") && sectionFrontFragment != null) {
				sectionFrontFragment.refreshAdapters();
			}
		}
	}

	/**
	 * Pushed on the back stack over the list. The header stays hidden until the fragment's close
	 * listener shows it again.
	 */
	public void showDNSFragment(){
		PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();
		privacySettingsFragment.setDnsClosedListener(() -> header.setVisibility(View.VISIBLE));

		getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack("PRIVACY_SETTINGS_FRAGMENT")
				.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left)
				.add(R.id.sfListFragmentContainer, privacySettingsFragment, "PRIVACY_SETTINGS_FRAGMENT")
				.commit();
		header.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts a request and
	 * returns false, and the answer later arrives in onRequestPermissionsResult. Code 112 then
	 * chains to the background request on grant, and code 0 goes to the default branch.
	 */
	public boolean checkFineLocationPermissions(boolean isBackgroundLocationPermissionsRequired) {
		boolean fineLocationAllowed = ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!fineLocationAllowed) {
			int requestCode = (isBackgroundLocationPermissionsRequired) ? 112 : 0;
			String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
			showLocationPermissionDialog(permissions, requestCode, true);
			return false;
		} else {
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.Q)
	public boolean checkBGLocationPermissionsV29(boolean showLocationPermissionInfoDialog) {
		boolean backgroundLocationAllowed = ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!backgroundLocationAllowed) {
			String[] permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
			showLocationPermissionDialog(permissions, 112, showLocationPermissionInfoDialog);
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Without the info dialog the permission is requested directly. With it, the dialog is shown
	 * first. On Q or later, once that dialog has been shown before, a false rationale answer from
	 * the system switches the positive button from a new request to the app's settings screen.
	 * Before Q, the positive button always requests.
	 */
	private void showLocationPermissionDialog(String[] permissions, int permissionsRequestCode, boolean showLocationPermissionInfoDialog) {
		UserPrefs userPrefs = new UserPrefs(this);
		boolean canRequestPermissions = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!showLocationPermissionInfoDialog) {
				ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
				return;
			} else {
				if (userPrefs.isLocationPermissionDialogShown()) {
					canRequestPermissions = shouldShowRequestPermissionRationale(permissions[0]);
				} else {
					canRequestPermissions = true;
				}
			}
		} else {
			if (!showLocationPermissionInfoDialog) {
				ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
				return;
			}
		}
		LocationPermissionDialogFragment locationPermissionDialogFragment = new LocationPermissionDialogFragment();
		boolean finalCanRequestPermissions = canRequestPermissions;
		locationPermissionDialogFragment.setLocationPermissionDialogEventListener(new LocationPermissionDialogFragment.LocationPermissionEventListener() {
			@Override
			public void onPositiveButtonClicked() {
				userPrefs.setLocationPermissionDialogShown();
				if(finalCanRequestPermissions){
					ActivityCompat.requestPermissions(SectionFrontActivity.this, permissions, permissionsRequestCode);
				}else {
					// Permission can no longer be requested, open the app's system settings instead
					Intent intent =	new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", SectionFrontActivity.this.getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			}

			@Override
			public void onNegativeButtonClicked() {
				userPrefs.setLocationPermissionDialogShown();
				// Declining moves on to the app update check.
				mAppUpdater.checkForUpdate(SectionFrontActivity.this);
			}
		});
		locationPermissionDialogFragment.setCancelable(false);
		locationPermissionDialogFragment.show(getSupportFragmentManager(), locationPermissionDialogFragment.getClass().getName());
	}

	/**
	 * The button is added only when custom iSay is on and a type 5 section exists. A tap always
	 * opens that type 5 section and not the current one.
	 */
	private void createFloatingSubmitButton() {
		if (!RemoteConfig.useCustomISay())
			return;

		NewsSection submitSection = SectionHandler.findSectionByType(5);
		if (submitSection == null)
			return;

		int themeColor =  AppConfig.getAppColorScheme();
		ColorUtils.setAlphaComponent(themeColor, 170);

		boolean isThemeColorDark = UIUtils.isColorDark(themeColor);
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton btnSubmit = (ExtendedFloatingActionButton) LayoutInflater
				.from(this).inflate(R.layout.floating_submit_button, sfContainer, false);
		btnSubmit.setBackgroundTintList(ColorStateList.valueOf(themeColor));
		// Ripple color: theme color with lightness shifted by 0.3
		float[] hsl = new float[3];
		ColorUtils.colorToHSL(themeColor, hsl);
		// Lightness below 0.5 rises by 0.3 and lightness above 0.5 falls by 0.3, so 0.2 becomes
		// 0.5 and 0.8 becomes 0.5. Exactly 0.5 rises to 0.8.
		if (hsl[2] < 0.5f) {
			hsl[2] += 0.3;
		} else if (hsl[2] > 0.5f) {
			hsl[2] -= 0.3;
		} else {
			hsl[2] += 0.3;
		}
		btnSubmit.setRippleColor(ColorStateList.valueOf(ColorUtils.HSLToColor(hsl)));
		btnSubmit.setText(submitSection.mLabel);
		// White text and icon on dark theme colors, and black on light ones.
		btnSubmit.setTextColor(isThemeColorDark ? Color.WHITE : Color.BLACK);
		btnSubmit.setIconTint(ColorStateList.valueOf(isThemeColorDark ? Color.WHITE : Color.BLACK));
		btnSubmit.setOnClickListener(view -> SectionSelectorFragment.loadSection(submitSection, SectionFrontActivity.this));
		// Added to the root container. The show, hide and expand helpers later find it by the id
		// btnSubmit and do nothing when it is absent.
		sfContainer.addView(btnSubmit);
	}

	private void hideFloatingSubmitButton() {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton extendedFloatingActionButton = sfContainer.findViewById(R.id.btnSubmit);
		if (extendedFloatingActionButton != null)
			extendedFloatingActionButton.hide();
	}

	private void showFloatingSubmitButton() {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton extendedFloatingActionButton = sfContainer.findViewById(R.id.btnSubmit);
		if (extendedFloatingActionButton != null)
			extendedFloatingActionButton.show();
	}

	private void expandFloatingSubmitButton(boolean expand) {
		RelativeLayout sfContainer = findViewById(R.id.section_front_container);
		ExtendedFloatingActionButton extendedFloatingActionButton = sfContainer.findViewById(R.id.btnSubmit);
		if (extendedFloatingActionButton != null) {
			if (expand) {
				if (!extendedFloatingActionButton.isExtended()) {
					extendedFloatingActionButton.extend();
				}
			} else {
				if (extendedFloatingActionButton.isExtended()) {
					extendedFloatingActionButton.shrink();
				}
			}
		}
	}

	/**
	 * Returns true only when the bottom sheet is shown. That requires consent not yet accepted and
	 * a non-empty user_consent_html in the config JSON. Accepting goes on to the push prompt and
	 * restarts video chat playback when it is current, and declining finishes the activity.
	 */
	private boolean showUserConsentDialog() {
		UserPrefs userPrefs = new UserPrefs(this);
		if (!userPrefs.isUserConsentAccepted()) {
			String userConsentScreenConfig = AppConfig.getUserConsentScreen();
			if (!TextUtils.isEmpty(userConsentScreenConfig)) {
				try {
					JSONObject userConsentJsonObject = new JSONObject(userConsentScreenConfig);
					String userConsentHTML = userConsentJsonObject.optString("user_consent_html");
					if (!TextUtils.isEmpty(userConsentHTML)) {
						UserConsentBottomSheetDialogFragment bottomSheetDialogFragment = new UserConsentBottomSheetDialogFragment();
						bottomSheetDialogFragment.setUserConsentDialogEventListener(isAccepted -> {
							if (isAccepted) {
								showPushConfirmationDialog();
								if (mSection != null && mSection.mSectionType == 16) {
									if (videoChatFragment != null) {
										videoChatFragment.playVideo();
									}
								}
							} else {
								finish();
							}
						});
						bottomSheetDialogFragment.setCancelable(false);
						// Once state is saved, show would throw. So the fragment is added with
						// commitAllowingStateLoss instead.
						if (getSupportFragmentManager().isStateSaved()) {
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.add(bottomSheetDialogFragment,UserConsentBottomSheetDialogFragment.class.getSimpleName());
							transaction.commitAllowingStateLoss();
						} else {
							bottomSheetDialogFragment.show(getSupportFragmentManager(), UserConsentBottomSheetDialogFragment.class.getSimpleName());
						}
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Skipped when offline, and runs only for a stored login. If validation fails, the stored
	 * login fields, the expiry date and the product code are blanked, the login status is set to
	 * false and every stored product is deleted.
	 */
	private void validateAuth0User(){
		if (!NetworkHelper.isNetworkConnected(this, true))
			return;
		UserPrefs userPrefs = new UserPrefs(this);
		if (userPrefs.isAuth0LoggedIn()) {
			((MFApp) getApplicationContext()).validateAuth0Credentials(this, new Auth0LoginListener() {
				@Override
				public void onLoginSuccess() {
				}

				@Override
				public void onLoginFailure() {
					userPrefs.setAuth0LoggedInStatus(false);
					userPrefs.setAuth0AccessToken("");
					userPrefs.setAuth0UserEmailID("");
					userPrefs.setAuth0UserName("");
					userPrefs.setAuth0UserID("");

					userPrefs.setExpiryDate("");
					userPrefs.setProductCode("");

					ProductsTable productsTable = new ProductsTable();
					productsTable.deleteAll();
				}

				@Override
				public void onLogoutSuccess() {
				}

				@Override
				public void onLogoutFailure() {
				}
			}, false);
		}
	}
}

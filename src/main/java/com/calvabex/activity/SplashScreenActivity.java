/*
 * Runs the app's launch screen: it shows an optional animation and the paper name, then a
 * background task reads the launch intent to tell a push launch from a normal one, cancels the
 * tapped notification and logs the launch. From there it either opens a single pushed story, or
 * loads sections, asking first for a paper choice when no publication is set, and falls back to
 * cached data or a retry prompt when offline. Worker threads then wait briefly, optionally check
 * the in-app subscription, route to the home page or to a deep-linked section, video or story, and
 * finish the activity. The push fields written by DoWork and getStoryUrlFromIntent are read later
 * by finishSplash and checkForDeepLinking.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class SplashScreenActivity extends MFFragmentActivity {
	/**
	 * Billing helper created in initIAB and disposed and nulled once the inventory query ends,
	 * whether it succeeds or fails; the listeners check for null so they never use a disposed
	 * helper.
	 */
	private IabHelper mHelper;
	/**
	 * Story URL and section id taken from a push; an empty URL with a section id of 0 or less
	 * means launch the home page.
	 */
	private String mStoryUrlFromPush = null;
	private int mSectionIdFromPush = 0;
	/**
	 * Read from the "PushType" extra with default 0; checkForDeepLinking acts only on 2, 4 and 5,
	 * so any other value opens nothing.
	 */
	private int pushType;
	private boolean playServicesMissing = false;
	/**
	 * Shared by both layout listeners so that only the first layout pass starts an animation and
	 * later layout changes return early.
	 */
	private boolean isAnimationStarted = false;

	/**
	 * Picks the push target: "WhizStoryUrl" is used as given when it is non-empty or a positive
	 * SectionId is present; otherwise "StoryURL" is expanded and the raw value is kept if
	 * expansion gives nothing. Example: no WhizStoryUrl, SectionId 0, StoryURL "x", empty
	 * expansion, so mStoryUrlFromPush becomes "x".
	 */
	private void getStoryUrlFromIntent(Intent intent) {

		// Cleared first so that a URL from an earlier intent cannot survive when this intent
		// carries none.
		mStoryUrlFromPush = null;

		pushType = intent.getIntExtra("PushType", 0);
		mSectionIdFromPush = intent.getIntExtra("SectionId", 0);

		String url = intent.getStringExtra("WhizStoryUrl");

		if (TextUtils.isEmpty(url) && mSectionIdFromPush <= 0) {
			url = intent.getStringExtra("StoryURL");

			if (!TextUtils.isEmpty(url)) {
				mStoryUrlFromPush = Utils.getExpandedBitlyURL(this, url);
				if (TextUtils.isEmpty(mStoryUrlFromPush)) {
					mStoryUrlFromPush = url;
				}
			}
		} else {
			mStoryUrlFromPush = url;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("SplashScreenActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setPortraitOnlyOnPhone();
		setContentView(R.layout.splash);

		// Registered before the first layout so the listener sees the first layout pass and its
		// bounds.
		startSplashImageAnimation();

		ProgressBar progress = findViewById(android.R.id.progress);
		UIUtils.setAppColor(progress);

		setPaperName();

		RemoteConfig.init();

		// playServicesMissing is computed only when IAP is used; otherwise it stays false and
		// onResume shows no toast.
		if (IABConfig.useIAP(this)) {
			playServicesMissing = !PlayServices.available(this);
			Log.e("SplashScreenActivity", "Play Services Missing");
		}

		//Reset the last open section id
		UserPrefs prefs = new UserPrefs(this);
		prefs.setLastOpenSectionId(0);

		Intent intent = getIntent();
		// All launch routing continues from DoWork.onPostExecute once the intent has been read off
		// the main thread.
		new DoWork().execute(intent);

		// The token fetch runs on its own and does not delay or block the launch flow.
		saveFCMPushToken();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startSplashImageAnimation() {
		if(RemoteConfig.showAnimatedSplash()) {
			final ImageView splashImage = findViewById(R.id.pub_image);
			// Listening on the content view lets the animation start only once the views have real
			// bounds.
			findViewById(android.R.id.content).addOnLayoutChangeListener(
					(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

						if (isAnimationStarted) {
							return;
						}

						Log.d("SplashScreenActivity", left + ", " + top + ", , " + right + ", " + bottom);
						Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_animation);
						// 2000 ms with infinite repeats in REVERSE mode plays forward then
						// backward until the activity goes away.
						mAnimation.setDuration(2000);
						mAnimation.setRepeatCount(Animation.INFINITE);
						mAnimation.setRepeatMode(Animation.REVERSE);
						mAnimation.setFillEnabled(false);
						mAnimation.setInterpolator(new LinearInterpolator());
						splashImage.startAnimation(mAnimation);

						isAnimationStarted = true;
					}
			);
		}
	}

	/**
	 * Makes the app icon visible and slides it horizontally from 0 to the content view's right
	 * edge and back; it shares isAnimationStarted with the splash animation, so only one of the
	 * two ever starts.
	 */
	private void startAppIconAnimation() {
		if(RemoteConfig.showAnimatedSplash()) {
			ImageView appIvView = findViewById(R.id.appIcon);
			appIvView.setVisibility(View.VISIBLE);
			findViewById(android.R.id.content).addOnLayoutChangeListener(
					(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

						if (isAnimationStarted) {
							return;
						}

						Log.d("SplashScreenActivity", left + ", " + top + ", , " + right + ", " + bottom);
						// Example: with a content right edge of 1080, the icon moves 1080 px right
						// over 600 ms, then back.
						TranslateAnimation mAnimation = new TranslateAnimation(0, right, 0, 0);
						mAnimation.setDuration(600);
						mAnimation.setRepeatCount(Animation.INFINITE);
						mAnimation.setRepeatMode(Animation.REVERSE);
						mAnimation.setFillEnabled(false);
						mAnimation.setInterpolator(new LinearInterpolator());
						appIvView.startAnimation(mAnimation);

						isAnimationStarted = true;
					}
			);
		}
	}

	private void setPaperName() {
		// The name is shown only when the remote group id is positive, the view exists and the
		// name is non-empty; otherwise the view keeps its layout visibility.
		long groupId = RemoteConfig.getLong("GroupId");

		if (groupId > 0) {
			TextView paperNameView = findViewById(R.id.tvPaperName);

			if (paperNameView != null) {
				String paperName = AppConfig.getPaperName();
				if (!TextUtils.isEmpty(paperName)) {
					paperNameView.setVisibility(View.VISIBLE);
					paperNameView.setText(paperName);
				}
			}
		}
	}

	private void saveFCMPushToken() {
		// Runs asynchronously and only on success: the token is stored in prefs and reused as the
		// Crashlytics user id.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {
			Log.d("MF", "FirebaseMessaging.getInstance().getToken() - " + s);

			new UserPrefs(SplashScreenActivity.this).setPushToken(s);
			FirebaseCrashlytics.getInstance().setUserId(s);
		});

		// The installation id is only logged.
		FirebaseInstallations.getInstance().getId().addOnSuccessListener(s -> {
			Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + s);
		});

	}

	@Override
	protected void onResume() {
		Log.i("SplashScreenActivity", "onResume");
		super.onResume();

		try {
			if (playServicesMissing) {
				displayPlayServicesToast();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}

	private void displayPlayServicesToast() {
		Toast toast = Toast.makeText(getApplicationContext(),
				"Google Play Services Error: " + PlayServices.errorString(this),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// The 3500 ms wait leaves the long toast visible before the activity closes; finish sits
		// in finally so it runs even if the sleep is interrupted.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(3500);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					finish();
				}
			}
		};
		t.start();
	}

	/**
	 * With false it only waits 500 ms and finishes without opening anything; with true it starts
	 * the billing check, then opens the home page or a deep link. finish runs after the catch, so
	 * the splash closes even if launching throws.
	 */
	private void finishSplash(final boolean launchSectionFront) {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);

					if (launchSectionFront) {
						if (IABConfig.useIAP(SplashScreenActivity.this)) {
							initIAB();
						}

						// The home page is chosen only when there is neither a push URL nor a
						// positive push section id.
						if (TextUtils.isEmpty(mStoryUrlFromPush) && mSectionIdFromPush <= 0) {
							//Launch Homepage
							UIUtils.launchSectionFront(SplashScreenActivity.this);
						} else {
							checkForDeepLinking(mStoryUrlFromPush, mSectionIdFromPush);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				finish();
			}
		};
		t.start();
	}

	private void checkForDeepLinking(String url, int sectionId) {
		// Type 4 opens the section front for sectionId, clearing activities above it.
		if (pushType == 4) {
			Intent intent = new Intent(this, SectionFrontActivity.class);
			intent.putExtra("SectionId", sectionId);
			intent.putExtra("PushNotification", true);
			intent.putExtra("isLaunchedFromUA", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (pushType == 5) {
			// Type 5 plays the pushed URL in the video player.
			VideoPlayerActivity.startActivity(this, 3, "Playing Push Video", url, "", AppConfig.getLiveVideoPrerollAd());
		} else if (pushType == 2) {
			boolean launchUsingWebkit = true;

			// A section id of 0 falls back to the first list section when one exists; otherwise it
			// stays 0.
			if (sectionId == 0) {
				SectionHandler.NewsSection section = SectionHandler.getFirstListSection();
				if (section != null) {
					sectionId = section.mSectionId;
				}
			}
			SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

			// The story is looked for first in stored content, then in freshly fetched section
			// contents, and opened in a browser view only if neither holds it.
			ContentTable contentTable = new ContentTable();
			ArrayList<ContentTable.ContentItem> list = contentTable.getAllContentList(sectionId, false);
			if (list != null && list.size() > 0) {
				for (int ii = 0, size = list.size(); ii < size; ii++) {
					ContentTable.ContentItem item = list.get(ii);
					// Exact string match on the URI; the first matching index becomes the story
					// pager position.
					if (item.getUri().equals(url)) {
						StoryViewActivity.launchActivityForPushNotification(this, section, list, ii);
						launchUsingWebkit = false;
						break;
					}
				}
			}

			if (launchUsingWebkit) {
				list = NetworkHelper.getSectionContents(this, section, false);

				if (list != null) {
					for (int ii = 0; ii < list.size(); ii++) {
						ContentTable.ContentItem item = list.get(ii);
						if (item.getUri().equals(url)) {
							StoryViewActivity.launchActivityForPushNotification(this, section, list, ii);
							launchUsingWebkit = false;
							break;
						}
					}
				}
			}

			if (launchUsingWebkit) {
				// Reached when neither list contained the URL.
				Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");

				String providerName = "";
				Utils.launchUrl(this, url, providerName);
			}
		}
	}

	/**
	 * Runs on its own thread. A publication id of 0 needs the network to fetch the publication
	 * list and opens the paper picker for request 104; otherwise it fetches sections, settles CCPA
	 * state and calls finishSplash. Any exception ends in finishSplash(false), which closes the
	 * splash without navigating.
	 */
	private void downloadAppConfig() {
		Thread thread = new Thread("downloadAppConfig") {
			@Override
			public void run() {
				try {
					int currentPubId;
					currentPubId = Utils.getCurrentPubId(SplashScreenActivity.this);
					boolean cacheAvailable = true;

					if (currentPubId == 0) {

						boolean isConnected = NetworkHelper.isNetworkConnected(SplashScreenActivity.this, true);
						if (!isConnected) {
							// Offline with no publication chosen there is nothing to show, so the
							// splash closes without launching.
							finishSplash(false);
							return;
						}
						ArrayList<Paper> pubList = PubListDownloader.downloadPubList(SplashScreenActivity.this);
						Intent intent = new Intent(SplashScreenActivity.this, PaperSelectorActivity.class);
						intent.putParcelableArrayListExtra("publications", pubList);
						startActivityForResult(intent, 104);
					} else {
						UserPrefs prefs = new UserPrefs(SplashScreenActivity.this);
						ArrayList<SectionTable.Section> sections = NetworkHelper.getSections(SplashScreenActivity.this, true);

						// Location detection runs only when CCPA is enabled, not yet accepted and
						// a detector URL is set; in every other case the device is marked as not
						// in CA.
						if (AppConfig.isCCPAEnabled() && !prefs.isCCPAAccepted() && !TextUtils.isEmpty(AppConfig.getCcpaDetectorUrl()))
							NetworkHelper.detectCcpaDeviceLocation(SplashScreenActivity.this);
						else
							prefs.setIsCCPADeviceInCA(false);

						// Fresh sections are initialised, the first section's content is fetched
						// unless it is a timeline, and home page sections are set up, in that
						// order.
						if ((sections != null) && (sections.size() > 0)) {
							SectionHandler.initSections(SplashScreenActivity.this, sections);

							SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreenActivity.this);

							SectionHandler.initHomePageSections(SplashScreenActivity.this, sections);
						} else {
							// With no sections fetched, the launch goes ahead only if cached data
							// exists.
							cacheAvailable = prefs.isCacheAvailable();
						}

						finishSplash(cacheAvailable);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					finishSplash(false);
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the paper picker started in downloadAppConfig: a cancelled result or a stored id
		// of -1 closes the app, otherwise the name is refreshed and the config download runs
		// again.
		if (requestCode == 104) {
			if (resultCode == RESULT_OK) {
				UserPrefs prefs = new UserPrefs(this);
				int pos = prefs.getCurrentPubId();

				if (pos != -1) {
					//Update Paper name
					setPaperName();
					prefs.setCurrentPubId(pos);
					downloadAppConfig();
				} else {
					//User must select a paper
					finish();
				}
			} else {
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initIAB() {
		Utils.log("Creating IAB helper.");
		// getIabHelper may return null, in which case the billing check is skipped entirely.
		mHelper = Utils.getIabHelper(getApplicationContext());

		if (mHelper == null) {
			return;
		}

		mHelper.enableDebugLogging(false);
		Utils.log("Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Utils.log("Setup finished.");

				if (!result.isSuccess()) {
					showToast("Problem setting up in-app billing: " + result);
					return;
				}

				// The helper may have been disposed while setup was running.
				if (mHelper == null) {
					return;
				}

				Utils.log("Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Counts the user as a subscriber if the monthly or yearly product has a purchase in state 0
	 * that passes verifyDeveloperPayload. A subscriber keeps the linked account only if it equals
	 * the primary Google account, and has restore turned on unless already a free-content
	 * subscriber; a non-subscriber has all three prefs cleared.
	 */
	private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			Utils.log("Query inventory finished.");

			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				showToast("Failed to query inventory: " + result);
				mHelper.dispose();
				mHelper = null;
				return;
			}

			Utils.log("Query inventory was successful.");

			IABConfig iabConfig = new IABConfig(SplashScreenActivity.this);

			String product1M = iabConfig.getProductId1M();
			String product1Y = iabConfig.getProductId1Y();
			Purchase mProductMonthly = inventory.getPurchase(product1M);
			Purchase mProductYearly = inventory.getPurchase(product1Y);
			boolean isSubscriber = (mProductMonthly != null &&
					mProductMonthly.getPurchaseState() == 0 &&
					verifyDeveloperPayload(mProductMonthly)) ||
					(mProductYearly != null && mProductYearly.getPurchaseState() == 0 && verifyDeveloperPayload(mProductYearly));

			Utils.log("User " + (isSubscriber ? "HAS" : "DOES NOT HAVE")
					+ " monthly/annual subscription.");

			UserPrefs prefs = new UserPrefs(SplashScreenActivity.this);

			if (isSubscriber) {
				String linkedAccount = prefs.getLinkedGoogleAccount();

				if (TextUtils.isEmpty(linkedAccount)) {
					prefs.setLinkedGoogleAccount(null);
				} else {
					String primaryAccount = Utils.getPrimaryGoogleAccount(SplashScreenActivity.this);
					if (TextUtils.isEmpty(primaryAccount) || !primaryAccount.equals(linkedAccount)) {
						prefs.setLinkedGoogleAccount(null);
					}
				}

				boolean isFreeSubscriber = prefs.isSubscribedToFreeContent();
				if (isFreeSubscriber) {
					prefs.setRestoreSubscription(false);
				} else {
					//Restore subscription
					prefs.setRestoreSubscription(true);
				}

			} else {
				prefs.setLinkedGoogleAccount(null);
				prefs.setSubscribedToFreeContent(false);
				prefs.setRestoreSubscription(false);
			}

			Utils.log("Initial inventory query finished; enabling main UI.");
			mHelper.dispose();
			mHelper = null;
		}
	};

	/**
	 * Same 500 ms delay and billing check as finishSplash; a null item falls back to the home
	 * page, otherwise the story view gets the push URL and item, and the splash finishes
	 * afterwards.
	 */
	private void launchStoryViewForPush(final ContentTable.ContentItem storyItem) {

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
					if (IABConfig.useIAP(SplashScreenActivity.this)) {
						initIAB();
					}

					if (storyItem == null) {
						//Launch Homepage
						UIUtils.launchSectionFront(SplashScreenActivity.this);
					} else {
						Intent intent = new Intent(SplashScreenActivity.this, StoryViewActivity.class);
						intent.putExtra("whizStoryXmlUrl", mStoryUrlFromPush);
						intent.putExtra("StoryFromPush", storyItem);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("PushNotification", true);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				finish();
			}
		};
		t.start();
	}

	/**
	 * Shown when offline with no cache; Retry reruns DoWork with the same launch intent, and
	 * Cancel closes the app.
	 */
	private void showRetryOption() {
		findViewById(android.R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.errMsgLayout).setVisibility(View.VISIBLE);

		Button tvRetry = findViewById(R.id.retry);
		Button tvCancel = findViewById(R.id.cancel);

		tvRetry.setOnClickListener(v -> {
			findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			findViewById(R.id.errMsgLayout).setVisibility(View.GONE);
			new DoWork().execute(getIntent());
		});
		tvCancel.setOnClickListener(v -> finish());
	}

	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Reads the launch intent off the main thread; storyItem and isSingleStoryPush carry its
	 * findings to onPostExecute.
	 */
	public class DoWork extends AsyncTask<Intent, Void, Boolean> {
		ContentTable.ContentItem storyItem = null;
		boolean isSingleStoryPush = false;

		@Override
		protected Boolean doInBackground(Intent... params) {

			boolean isPushNotification = false;
			Intent intent = params[0];
			int notificationId = -1;
			String notificationTag = "";
			String storyXmlUrl = null;

			if (intent != null) {
				// A non-empty "whizStoryXmlUrl" marks a single-story push; the item comes from the
				// intent or, if absent, is downloaded.
				storyXmlUrl = intent.getStringExtra("whizStoryXmlUrl");
				if (!TextUtils.isEmpty(storyXmlUrl)) {
					mStoryUrlFromPush = storyXmlUrl;
					storyItem = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
					if (storyItem == null) {
						SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(SplashScreenActivity.this, storyXmlUrl);
						storyItem = NetworkHelper.getSingleStoryPushContent(SplashScreenActivity.this, section);
					}
					isSingleStoryPush = true;
					isPushNotification = true;
				} else {
					isPushNotification = intent.getBooleanExtra("PushNotification", false);
				}
				notificationId = intent.getIntExtra("NotificationId", -1);
				notificationTag = intent.getStringExtra("NotificationTag");
			}

			// The notification is cancelled only when an id was passed; the tag may be null.
			if (notificationId != -1) {
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationTag, notificationId);
			}

			// Other push launches take their URL and section from getStoryUrlFromIntent;
			// single-story pushes skip it because storyXmlUrl is set.
			if (isPushNotification && storyXmlUrl == null) {
				getStoryUrlFromIntent(intent);
			}

			return isPushNotification;
		}

		@Override
		protected void onPostExecute(Boolean isPushNotification) {

			// Push launches log either a plain push event or a deep link event carrying the URL;
			// user launches log a home-screen event.
			if (isPushNotification) {
				if (TextUtils.isEmpty(mStoryUrlFromPush)) {
					FBAnalytics.logEvent("AppLaunchPush");
				} else {
					FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchDeepLink")
							.add(FBAnalytics.Param.CONTENT_URL, mStoryUrlFromPush)
							.build());
				}
				Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
				WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
			} else {
				FBAnalytics.logEvent("AppLaunchUser");
				Analytics.logEvent("Application Launch", "Home Screen", null);
				WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
			}

			if (isSingleStoryPush) {
				launchStoryViewForPush(storyItem);
			} else {
				// Online launches load the config; offline ones go on with cache if present, or
				// offer a retry.
				boolean networkConnected = NetworkHelper.isNetworkConnected(SplashScreenActivity.this, false);

				if (networkConnected) {
					downloadAppConfig();
				} else {
					UserPrefs prefs = new UserPrefs(SplashScreenActivity.this);
					if (!prefs.isCacheAvailable()) {
						showRetryOption();
					} else {
						showToast("Error fetching data from server. " +
								"Loading app with cached data...");
						// Sections are initialised with a null list before finishing with a
						// launch.
						SectionHandler.initSections(SplashScreenActivity.this, null);
						finishSplash(true);
					}
				}
			}


			super.onPostExecute(isPushNotification);
		}
	}

}

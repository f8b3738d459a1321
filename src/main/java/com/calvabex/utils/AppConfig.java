/*
 * Turns a server-supplied JSON config into a SharedPreferences snapshot and exposes it through
 * static fields. readFromJson first trims the push-notification tag list and hands it to
 * FCMTopicManager. It then wipes the preference file, copies every top-level key as a trimmed
 * string, and adds derived entries for colour, paper name, login and CCPA. It ends by calling
 * init, which reloads every static field from the file, so the getters reflect a config only after
 * init has run and return null, zero or false before that. Keys that differ between phone and
 * tablet are picked through MFApp.isPhone() when the fields are loaded.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig
{
	/**
	 * Name of the private preference file that readFromJson rewrites and that init and
	 * setPaperName use.
	 */
	private static final String PREF_ID = "WHIZ_APP_PREFS";

	@Nullable
	private static String push_notification;
	private static int photos_per_ad;
	@Nullable
	private static String banner_adcode;
	@Nullable
	private static String paper_name;
	@Nullable
	private static String about_text;
	@Nullable
	private static String publication_wsm_name;
	@Nullable
	private static String publisher_website;
	@Nullable
	private static String feedback_email;
	@Nullable
	private static String terms_conditions_url;
	@Nullable
	private static String privacy_policy_url;
	@Nullable
	private static String zipcode;
	@Nullable
	private static String login_stub_code;
	@Nullable
	private static String auth_stub_code;
	@Nullable
	private static String weather_url;
	@Nullable
	private static String login_url;
	@Nullable
	private static String login_type;
	@Nullable
	private static String authentication_url;
	@Nullable
	private static String authorization_url;
	@Nullable
	private static String timezone;
	@Nullable
	private static String copyright;
	@Nullable
	private static String google_analytics_key_android;
	@Nullable
	private static String google_analytics_key_rollup;
	@Nullable
	private static String isay_email;
	@Nullable
	private static String isay_title;
	@Nullable
	private static String search_url;
	@Nullable
	private static String search_product_code;
	private static boolean android_inapp_parsing;
	@Nullable
	private static String paymeter_config_android;
	/**
	 * Holds an ARGB colour int, which readFromJson stores as an int entry rather than as a string
	 * like most other keys.
	 */
	private static int ios_colorscheme;
	private static boolean dfp_ads;
	private static boolean article_ads;
	@Nullable
	private static String phone_dfp_banner;
	@Nullable
	private static String phone_dfp_fullpage;
	@Nullable
	private static String dfp_fullpage_portrait;
	@Nullable
	private static String dfp_foreground;
	private static int foreground_time_limit;
	@Nullable
	private static String native_ads;
	@Nullable
	private static String banner_ads;
	@Nullable
	private static String interstitial_ads;
	@Nullable
	private static String preroll_url_phone;
	@Nullable
	private static String breakingnews_url;
	private static boolean offline_mode_enabled;
	@Nullable
	private static String live_video_url;
	@Nullable
	private static String alerts_table_url;
	@Nullable
	private static String live_video_preroll_ad;
	@Nullable
	private static String breakingnews_product_code;
	@Nullable
	private static String timeline;
	@Nullable
	private static String forgot_password_url;
	@Nullable
	private static String login_help_url;
	@Nullable
	private static String faq_url;
	@Nullable
	private static String inapp_params;
	@Nullable
	private static String user_consent_screen;
	@Nullable
	private static String myhome;
	@Nullable
	private static String extra;
	/**
	 * Loaded from the derived EnableCCPA entry, not from a key copied out of the JSON.
	 */
	private static boolean enable_ccpa;
	@Nullable
	private static String ccpa_email;
	@Nullable
	private static String ccpa_detector_url;
	@Nullable
	private static String ccpa_data_url;

	/**
	 * Does nothing when data.keys() yields null. Otherwise every preference from the previous
	 * config is discarded, so a key missing from data reads back afterwards as null, 0 or false,
	 * unless this method writes a default for it.
	 */
	public static boolean readFromJson(JSONObject data)
	{
		Iterator<String> keys = data.keys();
		if (keys != null)
		{
			Context ctx = MFApp.getContext();
			// isNull is also true for an absent key, so both cases clear the topics by passing
			// null.
			if (data.isNull("push_notification")) FCMTopicManager.processNewTopics(null);
			else
			{
				String pushConfig = data.optString("push_notification").trim();
				// A blank value counts as no config and is passed on as null.
				if (pushConfig.length() == 0) pushConfig = null;
				else
				{
					try
					{
						JSONObject pushNotificationJSONObject = new JSONObject(pushConfig);
						JSONArray pushNotificationTagsArray = pushNotificationJSONObject.optJSONArray("tags");
						if (pushNotificationTagsArray != null && pushNotificationTagsArray.length() > 0)
						{
							// Tags are trimmed only when maxTags is set to a positive value
							int maxTags = pushNotificationJSONObject.optInt("maxTags", -1);
							if (maxTags > 0)
							{
								// Removes entries from the end until at most maxTags - 1 remain;
								// for example, maxTags 3 with five tags leaves the first two, and
								// maxTags 1 leaves none.
								for (int i = maxTags - 1; pushNotificationTagsArray.length() > i; )
									pushNotificationTagsArray.remove(pushNotificationTagsArray.length() - 1);
								// The config is re-serialised only when it was trimmed; otherwise
								// the raw trimmed string is passed on, and that includes the case
								// where parsing failed.
								pushConfig = pushNotificationJSONObject.toString();
							}
						}
					}
					catch (JSONException exception)
					{
						exception.printStackTrace();
					}
				}
				FCMTopicManager.processNewTopics(pushConfig);
			}

			SharedPreferences prefs = ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// clear().commit() runs synchronously before any put, so keys from the previous config
			// are gone before the new ones are staged on the same editor.
			editor.clear().commit();
			while (keys.hasNext())
			{
				try
				{
					String key = keys.next();
					// getString also accepts numbers, booleans and nested objects and yields their
					// string form, which is why readInt and readBoolean fall back to parsing
					// strings. A key that throws is skipped and the loop moves on.
					String value = data.getString(key);
					// The stored copy gets the same trimming as the value sent to FCMTopicManager,
					// so both keep maxTags - 1 tags.
					if (key.equals("push_notification"))
					{
						try
						{
							JSONObject pushNotificationJSONObject = new JSONObject(value);
							JSONArray pushNotificationTagsArray = pushNotificationJSONObject.optJSONArray("tags");
							if (pushNotificationTagsArray != null && pushNotificationTagsArray.length() > 0)
							{
								// Tags are trimmed only when maxTags is set to a positive value
								int maxTags = pushNotificationJSONObject.optInt("maxTags", -1) - 1;
								if (maxTags >= 0)
								{
									for (int i = maxTags; pushNotificationTagsArray.length() > i; )
										pushNotificationTagsArray.remove(pushNotificationTagsArray.length() - 1);
									value = pushNotificationJSONObject.toString();
								}
							}
						}
						catch (JSONException exception)
						{
							exception.printStackTrace();
						}
					}
					// Each copied value is stored as a trimmed string; a later put on this editor
					// for the same key replaces it before the commit.
					editor.putString(key, value.trim());
				}
				catch (JSONException exception)
				{
					exception.printStackTrace();
				}
			}
			String colorStr;
			int collorInt = 0;
			boolean needDefaultColor = true;
			if (!data.isNull("ios_colorscheme"))
			{
				try
				{
					colorStr = data.getString("ios_colorscheme");
					collorInt = Color.parseColor(colorStr);
					needDefaultColor = false;
				}
				catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException exception)
				{
					// fall back to the default color scheme
				}
			}

			// This default applies when ios_colorscheme is missing, JSON null, not readable as a
			// string or not a colour.
			if (needDefaultColor) collorInt = Color.parseColor(ctx.getResources().getString(R.string.defaultColorScheme));
			// Replaces the string copy of ios_colorscheme from the loop with an int, which readInt
			// then reads without a fallback.
			editor.putInt("ios_colorscheme", collorInt);

			// Falls back to the app name resource when paper_name is missing, null or empty,
			// replacing whatever the loop stored.
			if (data.isNull("paper_name") || TextUtils.isEmpty(data.optString("paper_name")))
				editor.putString("paper_name", ctx.getString(R.string.appName));

			// login is a nested object; only the URLs its type needs are stored, as flat keys that
			// init reads.
			if (!data.isNull("login"))
			{
				try
				{
					String login = data.getString("login");

					// An empty login removes the raw entry the loop stored, so it reads as absent.
					if ( ! TextUtils.isEmpty(login))
					{
						JSONObject loginObj = new JSONObject(login);

						// A missing type throws and skips every login entry, leaving only the raw
						// login string from the loop; an unrecognised type stores just login_type.
						String type = loginObj.getString("type");
						editor.putString("login_type", type);

						if (type.equals("whiz"))
						{
							editor.putString("login_url", loginObj.getString("login_url"));
						}
						else if (type.equals("piano"))
						{
							editor.putString("authentication_url", loginObj.getString("authentication_url"));
							editor.putString("authorization_url", loginObj.getString("authorization_url"));
						}
						else if (type.equals("auth0"))
							editor.putString("authorization_url", loginObj.getString("authorization_url"));

					}
					else
						editor.remove("login");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!data.isNull("ccpa"))
			{
				try
				{
					String ccpa = data.getString("ccpa");
					if ( ! TextUtils.isEmpty(ccpa) )
					{
						JSONObject ccpaObj = new JSONObject(ccpa);
						// CCPA is switched on only when ccpa_display is the string "1"; any other
						// value writes nothing, so isCCPAEnabled reads false after init.
						if (ccpaObj.has("ccpa_display") && ccpaObj.getString("ccpa_display").equals("1")){
							editor.putString("ccpa_display", ccpaObj.getString("ccpa_display"));
							// Stored as a real boolean, which readBoolean reads on its first
							// attempt.
							editor.putBoolean("EnableCCPA", true);

							if (ccpaObj.has("ccpa_email"))
								editor.putString("ccpa_email", ccpaObj.getString("ccpa_email"));

							if (ccpaObj.has("ccpa_detector_url"))
								editor.putString("ccpa_detector_url", ccpaObj.getString("ccpa_detector_url"));

							if (ccpaObj.has("ccpa_data_url"))
								editor.putString("ccpa_data_url", ccpaObj.getString("ccpa_data_url"));

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// All derived entries must be committed before init reads the file back.
			editor.commit();

			init();

			try
			{
				// A missing or empty timeline also wipes the user's own sections kept by
				// UserPrefs.
				if (data.isNull("timeline") || TextUtils.isEmpty(data.getString("timeline")))
				{
					// Remove user defined sections
					UserPrefs userPrefs = new UserPrefs(ctx);
					userPrefs.clearUserSections();
				}
			}
			catch (JSONException exception)
			{
				exception.printStackTrace();
			}

			try
			{
				// Under the same rule, a config without myhome resets the user's My Home
				// selection.
				if (data.isNull("myhome") || TextUtils.isEmpty(data.getString("myhome")))
				{
					// Clear the user's My Home section ids
					UserPrefs userPrefs = new UserPrefs(ctx);
					userPrefs.setMyHomeUserSectionIds( null );
				}
			}
			catch (JSONException exception)
			{
				exception.printStackTrace();
			}
		}
		// The result is false on every path, including a successful load.
		return false;
	}

	/**
	 * Reads a flag stored as a boolean, a string or an int. A string counts as true only when it
	 * is exactly "1", so "true" reads false. If getString also fails, a positive int is true, and
	 * a missing key reads false.
	 */
	private static boolean readBoolean(final SharedPreferences prefs, String key)
	{
		boolean val;
		try
		{
			val = prefs.getBoolean(key, false);
		}
		catch (ClassCastException exception1)
		{
			try
			{
				String valStr = prefs.getString(key, null);
				val = valStr != null && valStr.equals("1");
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				val = prefs.getInt(key, 0) > 0;
			}
		}
		return val;
	}

	/**
	 * Reads an int stored either as an int or as a decimal string; a missing key, or a string
	 * Integer.parseInt rejects such as "3.5", reads 0.
	 */
	private static int readInt(final SharedPreferences prefs, String key)
	{
		int val;
		try
		{
			val = prefs.getInt(key, 0);
		}
		catch (ClassCastException exception)
		{
			String valStr = prefs.getString(key, null);
			if (valStr == null) val = 0;
			else
			{
				try
				{
					val = Integer.parseInt(valStr);
				}
				catch (NumberFormatException exceptionp)
				{
					val = 0;
					exceptionp.printStackTrace();
				}
			}
		}
		return val;
	}

	/**
	 * Reloads every static field from the preference file, so changes to the file reach the
	 * getters only after this runs. Fields with phone and tablet variants read the phone key when
	 * MFApp.isPhone() is true; for example, banner_adcode comes from ipad_banner_adcode on a
	 * tablet.
	 */
	public static void init()
	{
		Log.d("MF", "AppConfig.init()");
		SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		push_notification = prefs.getString("push_notification", null);
		photos_per_ad = readInt(prefs, "photos_per_ad");
		banner_adcode = prefs.getString(MFApp.isPhone() ? "banner_adcode" : "ipad_banner_adcode", null);
		paper_name = prefs.getString("paper_name", null);
		paper_name = prefs.getString("paper_name", null);
		about_text = prefs.getString("about_text", null);
		publication_wsm_name = prefs.getString("publication_wsm_name", null);
		publisher_website = prefs.getString("publisher_website", null);
		feedback_email = prefs.getString("feedback_email", null);
		terms_conditions_url = prefs.getString("terms_conditions_url", null);
		privacy_policy_url = prefs.getString("privacy_policy_url", null);
		zipcode = prefs.getString("zipcode", null);
		login_stub_code = prefs.getString("login_stub_code", null);
		auth_stub_code = prefs.getString("auth_stub_code", null);
		weather_url = prefs.getString("weather_url", null);
		login_url = prefs.getString("login_url", null);
		login_type = prefs.getString("login_type", null);
		authentication_url = prefs.getString("authentication_url", null);
		authorization_url = prefs.getString("authorization_url", null);
		timezone = prefs.getString("timezone", null);
		copyright = prefs.getString("copyright", null);
		google_analytics_key_android = prefs.getString("google_analytics_key_android", null);
		google_analytics_key_rollup = prefs.getString("google_analytics_key_rollup", null);
		isay_email = prefs.getString("isay_email", null);
		isay_title = prefs.getString("isay_title", null);
		search_url = prefs.getString("search_url", null);
		search_product_code = prefs.getString("search_product_code", null);
		// Boolean and int settings go through readBoolean and readInt because readFromJson stores
		// most values as strings.
		android_inapp_parsing = readBoolean(prefs, "android_inapp_parsing");
		paymeter_config_android = prefs.getString("paymeter_config_android", null);
		ios_colorscheme = readInt(prefs, "ios_colorscheme");
		dfp_ads = readBoolean(prefs, "dfp_ads");
		article_ads = readBoolean(prefs, "article_ads");
		phone_dfp_banner = prefs.getString(MFApp.isPhone() ? "phone_dfp_banner" : "ipad_dfp_banner", null);
		phone_dfp_fullpage = prefs.getString(MFApp.isPhone() ? "phone_dfp_fullpage" : "ipad_dfp_fullpage_landscape",
				null);
		dfp_fullpage_portrait = prefs.getString(MFApp.isPhone() ? "dfp_fullpage_portrait" :
				"ipad_dfp_fullpage_portrait", null);
		dfp_foreground = prefs.getString("dfp_foreground", null);
		foreground_time_limit = readInt(prefs, "foreground_time_limit");
		native_ads = prefs.getString("native_ads", null);
		banner_ads = prefs.getString("banner_ads", null);
		interstitial_ads = prefs.getString("interstitial_ads", null);
		preroll_url_phone = prefs.getString(MFApp.isPhone() ? "preroll_url_phone" : "preroll_url_ipad", null);
		breakingnews_url = prefs.getString("breakingnews_url", null);
		offline_mode_enabled = readBoolean(prefs, "offline_mode_enabled");
		live_video_url = prefs.getString("live_video_url", null);
		alerts_table_url = prefs.getString("alerts_table_url", null);
		live_video_preroll_ad = prefs.getString("live_video_preroll_ad", null);
		breakingnews_product_code = prefs.getString("breakingnews_product_code", null);
		timeline = prefs.getString("timeline", null);
		forgot_password_url = prefs.getString("forgot_password_url", null);
		login_help_url = prefs.getString("login_help_url", null);
		faq_url = prefs.getString("faq_url", null);
		inapp_params = prefs.getString("inapp_params", null);
		user_consent_screen = prefs.getString("user_consent_screen", null);
		myhome = prefs.getString("myhome", null);
		extra = prefs.getString("extra", null);
		enable_ccpa = readBoolean(prefs, "EnableCCPA");
		ccpa_email = prefs.getString("ccpa_email", null);
		ccpa_detector_url = prefs.getString("ccpa_detector_url", null);
		ccpa_data_url = prefs.getString("ccpa_data_url", null);
	}

	/**
	 * Holds the stored config, with its tags already trimmed when the JSON parsed.
	 */
	public static String getPushNotificationConfig()
	{
		return push_notification;
	}

	/**
	 * Returns 0 when photos_per_ad is missing or not an integer.
	 */
	public static int getPhotosPerAd()
	{
		return photos_per_ad;
	}

	/**
	 * Returns banner_adcode on a phone and ipad_banner_adcode otherwise, as chosen by the last
	 * init.
	 */
	public static String getBannerAdCode()
	{
		return banner_adcode;
	}

	@Nullable
	public static String getPaperName()
	{
		return paper_name;
	}

	/**
	 * Writes to both the preference file and the field, so no init is needed. The next
	 * readFromJson clears it and replaces it with the server value or the app name.
	 */
	public static void setPaperName(String paperName)
	{
		SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("paper_name", paperName);
		editor.commit();
		paper_name = paperName;
	}

	@Nullable
	public static String getAboutText()
	{
		return about_text;
	}

	@Nullable
	public static String getPubWsmName()
	{
		return publication_wsm_name;
	}

	@Nullable
	public static String getPublisherWebsite()
	{
		return publisher_website;
	}

	@Nullable
	public static String getFeedbackEmail()
	{
		return feedback_email;
	}

	@Nullable
	public static String getTermsConditionsUrl()
	{
		return terms_conditions_url;
	}

	@Nullable
	public static String getPrivacyPolicyUrl()
	{
		return privacy_policy_url;
	}

	@Nullable
	public static String getZipCode()
	{
		return zipcode;
	}


	@Nullable
	public static String getLoginStubCode()
	{
		return login_stub_code;
	}

	@Nullable
	public static String getAuthStubCode()
	{
		return auth_stub_code;
	}

	@Nullable
	public static String getWeatherUrl()
	{
		return weather_url;
	}

	@Nullable
	public static String getLoginUrl()
	{
		return login_url;
	}

	@Nullable
	public static String getLoginType()
	{
		return login_type;
	}

	@Nullable
	public static String getAuthenticationUrl()
	{
		return authentication_url;
	}

	@Nullable
	public static String getAuthorizationUrl()
	{
		return authorization_url;
	}

	@Nullable
	public static String getTimeZone()
	{
		return timezone;
	}

	@Nullable
	public static String getCopyright()
	{
		return copyright;
	}

	@Nullable
	public static String getGoogleAnalyticsKey()
	{
		return google_analytics_key_android;
	}

	@Nullable
	public static String getGoogleAnalyticsKeyRollup()
	{
		return google_analytics_key_rollup;
	}

	@Nullable
	public static String getISayEmail()
	{
		return isay_email;
	}

	@Nullable
	public static String getISayTitle()
	{
		return isay_title;
	}

	@Nullable
	public static String getSearchUrl()
	{
		return search_url;
	}

	@Nullable
	public static String getSearchProductCode()
	{
		return search_product_code;
	}

	public static boolean useInAppParsing()
	{
		return android_inapp_parsing;
	}

	@Nullable
	public static String getPaymeterConfig()
	{
		return paymeter_config_android;
	}

	/**
	 * Returns the colour from ios_colorscheme or from the default colour resource, or 0 when the
	 * preference file has no entry yet.
	 */
	public static int getAppColorScheme()
	{
		return ios_colorscheme;
	}

	public static boolean useDfpAds()
	{
		return dfp_ads;
	}

	public static boolean showArticleAds()
	{
		return article_ads;
	}

	@Nullable
	public static String getDfpBannerAd()
	{
		return phone_dfp_banner;
	}

	@Nullable
	public static String getDfpFullPageAdLandscape()
	{
		// Returns phone_dfp_fullpage on a phone and ipad_dfp_fullpage_landscape otherwise.
		return phone_dfp_fullpage;
	}

	@Nullable
	public static String getDfpFullPagePortraitAd()
	{
		// Returns dfp_fullpage_portrait on a phone and ipad_dfp_fullpage_portrait otherwise.
		return dfp_fullpage_portrait;
	}

	@Nullable
	public static String getDfpForegroundAd()
	{
		return dfp_foreground;
	}

	/**
	 * Returns 0 when the key is missing or not an integer.
	 */
	public static int getForegroundTimeLimit()
	{
		return foreground_time_limit;
	}

	@Nullable
	public static String getNativeAds()
	{
		return native_ads;
	}

	@Nullable
	public static String getBannerAds()
	{
		return banner_ads;
	}

	@Nullable
	public static String getInterstitialAds()
	{
		return interstitial_ads;
	}

	/**
	 * Returns preroll_url_phone on a phone and preroll_url_ipad otherwise.
	 */
	@Nullable
	public static String getPrerollUrl()
	{
		return preroll_url_phone;
	}

	@Nullable
	public static String getBreakingNewsUrl()
	{
		return breakingnews_url;
	}

	/**
	 * Read through readBoolean, so among string values only "1" counts as enabled.
	 */
	public static boolean isOfflineModeEnabled()
	{
		return offline_mode_enabled;
	}

	@Nullable
	public static String getLiveVideoUrl()
	{
		return live_video_url;
	}

	@Nullable
	public static String getAlertTableUrl()
	{
		return alerts_table_url;
	}

	@Nullable
	public static String getLiveVideoPrerollAd()
	{
		return live_video_preroll_ad;
	}

	@Nullable
	public static String getBreakingNewsProductCode()
	{
		return breakingnews_product_code;
	}

	/**
	 * Null or empty after a config without timeline, in which case readFromJson has also cleared
	 * the user's sections.
	 */
	@Nullable
	public static String getTimeline()
	{
		return timeline;
	}

	@Nullable
	public static String getForgotPasswordUrl()
	{
		return forgot_password_url;
	}

	@Nullable
	public static String getLoginHelpUrl()
	{
		return login_help_url;
	}

	@Nullable
	public static String getFaqUrl()
	{
		return faq_url;
	}

	@Nullable
	public static String getIAPconfig()
	{
		return inapp_params;
	}

	@Nullable
	public static String getUserConsentScreen() { return user_consent_screen; }

	@Nullable
	public static String getMyHomeConfig()
	{
		return myhome;
	}

	public static String getExtra()
	{
		return extra;
	}

	/**
	 * True only after a config whose ccpa object had ccpa_display "1".
	 */
	public static boolean isCCPAEnabled()
	{
		return enable_ccpa;
	}
	/**
	 * Filled from the nested ccpa object when it enabled CCPA, or from a top-level key of the same
	 * name copied by the loop.
	 */
	public static String getCcpaEmail()
	{
		return ccpa_email;
	}

	public static String getCcpaDetectorUrl()
	{
		return ccpa_detector_url;
	}

	public static String getCcpaDataUrl()
	{
		return ccpa_data_url;
	}

}

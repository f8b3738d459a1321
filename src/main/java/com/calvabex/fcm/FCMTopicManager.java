package com.calvabex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMTopicManager {
	private static final String TAG = "FCMTopicManager";

	/**
	 * Subscribes or unsubscribes each topic by its userSelected flag. Null or empty input does
	 * nothing.
	 */
	private static void subscribeToTopics(JSONArray jTopics, boolean isWhizPush) {
		try {
			if(jTopics == null) return;
			
			int len = jTopics.length();
			if(len <= 0) return;

			Topic topic;
			for(int i=0; i<len; i++) {
				// The per-item catch keeps one malformed entry from stopping the rest of the
				// array.
				try {
					JSONObject jObj = jTopics.getJSONObject(i);
					topic = new Topic(jObj);
					if(topic.userSelected) {
						if(isWhizPush) {
							subscribeToTopic(topic.topicName);
						} else {
							// For 3rd party push notifications
							sendPushTopicSubscribedBroadcast(topic.topicName, true);
						}
					} else {
						if(isWhizPush) {
							unsubscribeFromTopic(topic.topicName);
						} else {
							// For 3rd party push notifications
							sendPushTopicSubscribedBroadcast(topic.topicName, false);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies each topic's selection, then saves the whole list as the user's prefs.
	 */
	public static void saveUserPushTopicPrefs(List<Topic> tags) {
		Context context = MFApp.getContext();
		boolean isWhizPush = context.getResources().getString(R.string.pushSystem).equals("fcm");

		// An empty list writes nothing, so earlier saved prefs stay in place.
		if(tags == null) return;

		int len = tags.size();
		Topic topic;
		if(len > 0) {
			JSONArray userPushSettings = new JSONArray();
			for(int i=0; i<len; i++) {
				try {
					topic = tags.get(i);
					// Each topic is stored whatever its selection, so the saved list keeps the
					// full topic set for later comparisons.
					userPushSettings.put(topic.toJson());
					Utils.log(topic.displayName + ": " + topic.userSelected);
					if(topic.userSelected) {
						if(isWhizPush) {
							subscribeToTopic(topic.topicName);
						} else {
							// For 3rd party push notifications
							sendPushTopicSubscribedBroadcast(topic.topicName, true);
						}
					} else {
						if(isWhizPush) {
							unsubscribeFromTopic(topic.topicName);
						} else {
							// For 3rd party push notifications
							sendPushTopicSubscribedBroadcast(topic.topicName, false);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
			userPrefs.setNotificationTopicsUserPrefs(userPushSettings);
		}
	}

	public static void enablePush(boolean enable) {
		boolean isWhizPush = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
		
		// The enabled flag is stored before any topic work, so it is set even if the topic calls
		// below fail.
		WhizFCMInterface.setPushEnabled(MFApp.getContext(), enable);
		ArrayList<Topic> topics = getPushTopicList();
		// Third-party push learns the overall state here, and the per-topic state from the
		// broadcasts below.
		if(!isWhizPush) {
			Utils.sendPushEnabledBroadcast(enable);
		}
		if(enable) {
			if(isWhizPush) {
				subscribeToTopic("all");
				subscribeToTopic("all_android");
			}
			
			if (null != topics && topics.size() > 0) {
				for (Topic topic : topics) {
					if (topic.userSelected) {
						if (isWhizPush) {
							subscribeToTopic(topic.topicName);
						} else {
							// For 3rd party push notifications
							sendPushTopicSubscribedBroadcast(topic.topicName, true);
						}
					}
				}
			}
		} else {
			if(isWhizPush) {
				unsubscribeFromTopic("all");
				unsubscribeFromTopic("all_android");
			}
			
			// Disabling unsubscribes every topic, selected or not. Enabling below subscribes only
			// the selected ones.
			if (null != topics && topics.size() > 0) {
				for (Topic topic:topics) {
					if (isWhizPush) {
						unsubscribeFromTopic(topic.topicName);
					} else {
						// For 3rd party push notifications
						sendPushTopicSubscribedBroadcast(topic.topicName, false);
					}
				}
			}
		}
	}
	
	public static void unsubscribeAllTopics() {
		boolean isWhizPush = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
		
		List<Topic> topics = getPushTopicList();
		if (null != topics && topics.size() > 0) {
			for (Topic topic : topics) {
				if (isWhizPush) {
					unsubscribeFromTopic(topic.topicName);
				} else {
					// For 3rd party push notifications
					sendPushTopicSubscribedBroadcast(topic.topicName, false);
				}
			}
		}
	}
	
	public static ArrayList<Topic> getPushTopicList() {
		try {
			ArrayList<Topic> topicList = new ArrayList<>();
	
			JSONArray jUserTopicPrefs = new UserPrefs(MFApp.getContext()).getNotificationTopicsUserPrefs();
			JSONArray settings = null;
			String strNewSettings;
			// Saved user prefs take precedence over the server config.
			if(jUserTopicPrefs == null) {
		    	strNewSettings = AppConfig.getPushNotificationConfig();
		    	if (!TextUtils.isEmpty(strNewSettings)) {
					JSONObject jObj = new JSONObject(strNewSettings);
					settings = jObj.optJSONArray("tags");
				}
			} else {
				settings = jUserTopicPrefs;
			}
	
			if (settings != null) {
				int len = settings.length();
				for (int i = 0; i < len; i++) {
					topicList.add(new Topic(settings.getJSONObject(i)));
				}
				return topicList;
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		// Null, not an empty list, when neither source has a "tags" array or parsing fails. An
		// empty "tags" array gives an empty list. Callers check for null.
		return null;
	}
	
	public static void initTopics() {
		// Null makes the private overload read the topics from the server config.
		initTopics(null);
	}
	
	/**
	 * This method takes topics and subscribes to them (or broadcasts them for 3rd party push)
	 * @param topicsToSubscribe If null, it gets topics from default settings and subscribes
	 * 				else it subscribes to topicsToSubscribe
	 */
	private static void initTopics(JSONArray topicsToSubscribe) {
		Utils.logPush("FCMTopicManager.initTopics()");
		boolean isWhizPush = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");

		try {
			if(topicsToSubscribe == null) {
				String strNewSettings = AppConfig.getPushNotificationConfig();
				if (!TextUtils.isEmpty(strNewSettings)) {
					JSONObject jObj = new JSONObject(strNewSettings);
					topicsToSubscribe = jObj.optJSONArray("tags");
				}
			}

			if(topicsToSubscribe != null) {
				subscribeToTopics(topicsToSubscribe, isWhizPush);
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		// These run even when parsing the config failed, because they sit outside the try.
		if(isWhizPush) {
			subscribeToTopic("all");
			subscribeToTopic("all_android");
		}
	}

	/**
	 * Reconciles topic subscriptions when a new server config arrives. This must run before that
	 * config is saved, because the saved copy is read here as the old settings.
	 */
	public static void processNewTopics(String strNewDefaultSettings) {
		try {
			JSONArray jNewSettings = null;
			boolean isNewSettingsEmpty;
			if(TextUtils.isEmpty(strNewDefaultSettings)) {
				isNewSettingsEmpty = true;
			} else {
				JSONObject jObj = new JSONObject(strNewDefaultSettings);
				jNewSettings = jObj.optJSONArray("tags");
				if(jNewSettings == null || jNewSettings.length() == 0) {
					isNewSettingsEmpty = true;
				} else {
					isNewSettingsEmpty = false;
				}
			}
			
			UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
			JSONArray userPushSettings = userPrefs.getNotificationTopicsUserPrefs();
			String oldPushSettingsFromSave = AppConfig.getPushNotificationConfig();
			JSONObject jObj;
			JSONArray oldSettings = null;
			
			if(!TextUtils.isEmpty(oldPushSettingsFromSave)) {
				jObj = new JSONObject(oldPushSettingsFromSave);
				oldSettings = jObj.optJSONArray("tags"); 
			}

			//if new default settings have made settings empty
			if(isNewSettingsEmpty) {
				if(userPushSettings == null) {
					if(oldSettings != null) {
						int len = oldSettings.length();
						JSONObject jOldTopic;
						
						//if user had not select any other settings then need to unsubscribe to
						//old subscribed topics
						for(int i=0;i<len; i++) {
							jOldTopic = oldSettings.getJSONObject(i);
							unsubscribeFromTopic(jOldTopic.getString("tag"));
						}
					}
				} else {
					int len = userPushSettings.length();
					//if user had selected some other settings then need to unsubscribe to
					// that topics only
					JSONObject jSavedTopic;
					// Every saved topic is unsubscribed whatever its userSelected value. A missing
					// "tag" throws and the outer catch skips the remaining topics.
					for(int i=0;i<len; i++) {
						jSavedTopic = userPushSettings.getJSONObject(i);
						unsubscribeFromTopic(jSavedTopic.getString("tag"));
					}
					//removing if user preferences are available and now new default settings empty
					new UserPrefs(MFApp.getContext()).setNotificationTopicsUserPrefs(null);
				}
			} else {
				if(TextUtils.isEmpty(oldPushSettingsFromSave)) {
					// Register for push notifications during startup
					if (WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
						initTopics(jNewSettings);
					}
				} else if(!oldPushSettingsFromSave.equalsIgnoreCase(strNewDefaultSettings)) {

					// if both old and new settings are not the same. New or old default topic subscriptions
					//Need to compare and unsubscribe to old topics and subscribe to new default topics
					if(userPushSettings == null) {
						if(oldSettings == null) {
							if(WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
								initTopics(jNewSettings);
							}
						} else {
							//need to unsubscribe
							compareAndUnsubscribeFromOldTopics(jNewSettings, oldSettings);
							//need to subscribe new topics, only while push is enabled
							if(WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
								compareAndSubscribeToNewTopics(jNewSettings, oldSettings);
							}
						}
					} else {
						// Saved user prefs are the baseline when present. Topics already in them
						// are not subscribed again, so a user's earlier opt-out survives a config
						// refresh.
						compareAndUnsubscribeFromOldTopics(jNewSettings, userPushSettings);
						if(WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
							compareAndSubscribeToNewTopics(jNewSettings, userPushSettings);
						}
						// The saved prefs take the new topic set: a topic already saved keeps the
						// user's choice, a new one starts at its default.
						JSONArray newUserPushSettings = new JSONArray();
						for(int i=0; i<jNewSettings.length(); i++) {
							Topic topic = new Topic(jNewSettings.getJSONObject(i));
							for(int j=0; j<userPushSettings.length(); j++) {
								Topic savedTopic = new Topic(userPushSettings.getJSONObject(j));
								if(savedTopic.topicName.equals(topic.topicName)) {
									topic.userSelected = savedTopic.userSelected;
								}
							}
							newUserPushSettings.put(topic.toJson());
						}
						userPrefs.setNotificationTopicsUserPrefs(newUserPushSettings);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method checks new topics which are status 'Default = 1'
	 * and then subscribes to it if not already subscribed to
	 */
	//method suscribes to new the topics when new topics comes from server with default = 1
	private static void compareAndSubscribeToNewTopics(JSONArray newTopics, JSONArray existingTopics) {
		boolean isWhizPush = MFApp.getContext().getResources().getString(R.string.pushSystem).equals("fcm");
		
		try {
			//getting length
			int newLen, oldLen, i, j;
			if(newTopics == null) {
				newLen = 0;
			} else {
				newLen = newTopics.length();
			}
			
			if(existingTopics == null) {
				oldLen = 0;
			} else {
				oldLen = existingTopics.length();
			}
			
			JSONObject jObjNew, jObjOld;
			String tag;
			boolean isAlreadyPresent;
			for(i=0; i<newLen; i++) {
				jObjNew = newTopics.getJSONObject(i);
				tag = jObjNew.getString("tag");
				isAlreadyPresent = false;
				//checking whether the tag is already present
				for(j=0; j<oldLen; j++) {
					jObjOld = existingTopics.getJSONObject(j);
					if(jObjOld.getString("tag").equals(tag)) {
						isAlreadyPresent = true;
						break;
					}
				}
				//if topic not already similar and status is default = 1
				//then subscribe to new topic
				if(!isAlreadyPresent && jObjNew.getString("default").equals("1")) {
					if(isWhizPush){
						subscribeToTopic(jObjNew.getString("tag"));
					} else {
						// For 3rd party push notifications
						sendPushTopicSubscribedBroadcast(jObjNew.getString("tag"), true);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unsubscribes from existing tags that no longer appear in newTopics. A null array counts as
	 * empty.
	 */
	private static void compareAndUnsubscribeFromOldTopics(JSONArray newTopics, JSONArray existingTopics) {
		try {
			int len, newLen, i, j;
			if(existingTopics == null) {
				len = 0;
			} else {
				len = existingTopics.length();
			}
			
			if(newTopics == null) {
				newLen = 0;
			} else {
				newLen = newTopics.length();
			}
			
			JSONObject jObjExisting;
			String tag;
			boolean isNewlyAdded;
			
			//for every existing topic, we are comparing with new recieved data from service
			for(i=0; i<len; i++) {
				jObjExisting = existingTopics.getJSONObject(i);
				tag = jObjExisting.getString("tag");
				isNewlyAdded = false;
				// isNewlyAdded is true when the existing tag still appears in the new list. Only
				// tags absent from the new list are unsubscribed.
				for(j=0; j<newLen; j++) {
					if(tag.equals(newTopics.getJSONObject(j).getString("tag"))) {
						isNewlyAdded = true;
						break;
					}
				}
				//if topic tag is removed from last saved data then need to unsubscribe from that topic
				if(!isNewlyAdded) {
					// This always goes through FCM, with no broadcast for third-party push.
					unsubscribeFromTopic(jObjExisting.getString("tag"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static void subscribeToTopic(final String topicName) {
		//to subscribe topic with name topicName
		try {
			// Subscription is asynchronous. This returns before the topic is registered, and the
			// catch only covers errors raised while starting the call.
			FirebaseMessaging.getInstance()
					.subscribeToTopic(topicName)
					.addOnCompleteListener(task -> {
						Utils.logPush("subscribeToTopic(" + topicName + ") " + task.isSuccessful());

						FBAnalytics.logEvent(
								new FBAnalytics.EventBuilder("NotificationTopicOptIn")
										.add(FBAnalytics.Param.PUSH_TOPIC_NAME, topicName)
										.build());
					})
					.addOnFailureListener(e -> Utils.logPush("FAILED: subscribeToTopic(" + topicName + ") "));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void unsubscribeFromTopic(final String topicName) {
		//to unsubscribe topic with name topicName
		try {
			FirebaseMessaging.getInstance()
					.unsubscribeFromTopic(topicName)
					.addOnCompleteListener(task -> {
						Utils.logPush("unsubscribeFromTopic(" + topicName + ") " + task.isSuccessful());

						//analytics event NotificationTopicOptOut
						FBAnalytics.logEvent(
								new FBAnalytics.EventBuilder("NotificationTopicOptOut")
										.add(FBAnalytics.Param.PUSH_TOPIC_NAME, topicName)
										.build());
					})
					.addOnFailureListener(e -> Utils.logPush("FAILED: unsubscribeFromTopic(" + topicName + ") "));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class Topic {
		public String displayName;
		public String topicName;
		public boolean defaultSelected;
		public boolean userSelected;

		/**
		 * Copies all four fields one by one.
		 */
		public Topic(Topic topic) {
			displayName = topic.displayName;
			topicName = topic.topicName;
			defaultSelected = topic.defaultSelected;
			userSelected = topic.userSelected;
		}

		//{"name":"All","tag":"all","default":"1"}",//old JSONObject
		Topic(JSONObject jObj) {
			if(jObj != null) {
				displayName = jObj.optString("name", "");
				topicName = jObj.optString("tag", "");
				if(jObj.has("default")) {
					defaultSelected = jObj.optString("default", "0").equals("1");
					userSelected = defaultSelected;
				} else if(jObj.has("userSelected")){//userdefaultJsonObject
					defaultSelected = jObj.optBoolean("defaultSelected");
					userSelected = jObj.optBoolean("userSelected");
				}
			}
		}

		public JSONObject toJson() {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("name", displayName);
				jObj.put("tag", topicName);
				// This writes the saved-prefs shape with no "default" key, so a saved topic is
				// read back through the "userSelected" branch. A false value is still present as a
				// key.
				jObj.put("defaultSelected", defaultSelected);
				jObj.put("userSelected", userSelected);
				return jObj;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public static void createDefaultChannel(Context context) {
		// Create channel to show notifications. We create this channel irrespective
		// of Push Notification state
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Utils.logPush("createDefaultChannel()");
			NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelName = context.getString(R.string.notificationChannelName);
			// The channel id and the user-visible name are the same string.
			NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("Channel: " + channelName);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// subscribe to update config
		FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");
	}

	public static void createCustomSoundChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Utils.logPush("createCustomSoundChannel()");
			boolean customSound = context.getResources().getBoolean(R.bool.customNotificationSound);
			NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelToDeleteId = context.getString(R.string.oldNotifChannelIdToDelete);
			// An empty id skips deletion. A channel is deleted only if it exists.
			if (channelToDeleteId.length() > 0 && notificationManager.getNotificationChannel(channelToDeleteId) != null) {
				notificationManager.deleteNotificationChannel(channelToDeleteId);
			}
			String notificationSoundId = context.getString(R.string.notifCustomSoundChannelId);
			String notificationSoundName = context.getString(R.string.notifCustomSoundChannelName);
			// Android ignores a new sound on a channel id that already exists. A sound change
			// needs a new id, with the old id set up for deletion.
			NotificationChannel notificationChannel = new NotificationChannel(notificationSoundId, notificationSoundName, NotificationManager.IMPORTANCE_HIGH);
			if(customSound) {
				// This points at the raw resource named "notification" in this app's package.
				Uri path = Uri.parse("android.resource://"+context.getPackageName()+"/raw/notification");
				notificationChannel.setSound(path, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			}
			notificationChannel.setDescription("Channel: " + notificationSoundName);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void createDNDChannel(Context context) {
		// Create channel to show notifications. We create this channel irrespective
		// of Push Notification state
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Utils.logPush("createDNDChannel()");
			NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String channelName = context.getString(R.string.notificationChannelDND);
			NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("Channel: " + channelName);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationChannel.setSound(null, null);
			// This overrides the IMPORTANCE_HIGH given to the constructor, so the channel is
			// created with low importance.
			notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	// For sending broadcasts to 3rd party push notifications
	// This is to notify 3rd party push notifications that we have subscribed (or unsubcribed) to
	// topics from inside the app (we do this for the app's own push notifications, but not for 3rd party push
	// notifications)
	private static void sendPushTopicSubscribedBroadcast(String topic, boolean isEnabled) {
		// The action is prefixed with the package name and setPackage limits delivery to this app.
		// Receivers must register for the same prefixed action.
		Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_TOPIC_SUBSCRIBED");
		intent.setPackage(MFApp.getContext().getPackageName());
		intent.putExtra("TOPIC_NAME", topic);
		intent.putExtra("TOPIC_ENABLED", isEnabled);
		MFApp.getContext().sendBroadcast(intent);
	}
}

package com.drarono.hydra.unity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges GCM callbacks to a Unity game object. One static instance is kept, and it is rebuilt
 * from saved preferences when a push starts the process without the game.
 */
public class GCM {

	protected static final String TAG = "Hydra GCM Helper";

	/**
	 * Set by initNotifications, or lazily by getGcmInstance. It stays null until all four settings
	 * have been saved.
	 */
	protected static GCM gcmInstance = null;	

	
	protected static final String PREFERENCES_FILE = "GCM_PREFS";
	protected static final String PREFERENCES_GAME_OBJECT = "GAME_OBJECT";
	protected static final String PREFERENCES_NOTIFICATION_ACTIVITY = "NOTIFICATION_ACTIVITY";
	protected static final String PREFERENCES_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	protected static final String PREFERENCES_NOTIFICATION_ICON = "NOTIFICATION_ICON";
	
	protected String gameObjectName;
	protected Class<?> notificationActivityClass;
	protected String notificationTitle;
	protected String notificationIconName;

	
	public GCM(String gameObjectName, String notificationActivityClassName,
			   String notificationTitle, String notificationIconName) {
		
		this.gameObjectName = gameObjectName;
		this.notificationTitle = notificationTitle;
		this.notificationIconName = notificationIconName;
		
		// A class that cannot be found is only logged. The field then stays null, and
		// notifications are posted with no tap action.
		try {
			notificationActivityClass = Class.forName(notificationActivityClassName);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Could not find class " + notificationActivityClassName, e);
		}
		
	}
	
	public void sendUnityMessage(String method, String params) {
		UnitySendMessage(gameObjectName, method, params);		
	}
	
	public void sendUserNotification(String notificationMsg, Context context) {

		Log.d(TAG, "sendUserNotification: " + notificationMsg);
		// Unity gets the message first, so a running game handles it itself and no system
		// notification is posted.
		try {
			UnityPlayer.UnitySendMessage(gameObjectName, "OnMessage", notificationMsg);
			Log.d(TAG, "Notification sent to " + gameObjectName);
		} catch (UnsatisfiedLinkError e) {
			// The Unity app is not running, so the native UnitySendMessage cannot be found.

			Log.d(TAG, "Unity app is not running, we will handle OnMessage ourselves.");

			// We need to display the alert ourselves, using the provided string for the alert text.
			// NOTE: The notification JSON may contain multiple fields so we optionally extract them here.
			String notificationText = getNotificationText(notificationMsg);

			
	        Context appContext = context.getApplicationContext();
	        Resources resources = appContext.getResources();
	        // getIdentifier returns 0 when no drawable has this name; the system's default app icon
	        // stands in then, as notify rejects a notification without a valid small icon.
	        int notificationIcon = resources.getIdentifier(notificationIconName, "drawable",
	        												appContext.getPackageName());
	        if (notificationIcon == 0) {
	        	notificationIcon = android.R.drawable.sym_def_app_icon;
	        }
	        
			Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setAutoCancel(true)
				.setSmallIcon(notificationIcon);
			
			if (notificationActivityClass != null) {
				Intent notificationIntent = new Intent(context, notificationActivityClass);
				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the
				// front instead of stacking a new one.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
											Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
																		notificationIntent, 0);
				notificationBuilder.setContentIntent(pendingIntent);
			}
			
			Notification notification = notificationBuilder.build();
			NotificationManager notificationManager = (NotificationManager) 
					context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id is always 0, so each new notification replaces the previous one rather than
			// adding another.
			notificationManager.notify(0, notification);			
		}

	}

	// Need to extract the "header" field out of the JSON string.
	
	protected String getNotificationText(String jsonMsg) {
		String notificationText = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonMsg);
			if (jsonObject.has("header")) {
				notificationText = jsonObject.getString("header");
			}
		} catch (JSONException | NullPointerException e) {
			Log.w(TAG, "Invalid JSON notification: " + jsonMsg, e);
		}
		// Falls back to "Update" when the message is missing, not valid JSON or has no "header" field.
		if (notificationText == null) {
			notificationText = "Update";
		}
		return notificationText;
	}
	
	public static void initNotifications(Activity unityActivity, String gameObjectName, String senderId,
			   							String notificationActivityClassName, String notificationTitle,
			   							String notificationIconName) {

		Log.d(TAG, "initNotifications");

		// If the notification title is null, then use the application name as the title.

		if (notificationTitle == null) {
			notificationTitle = unityActivity.getApplication().getApplicationInfo()
											 .loadLabel(unityActivity.getPackageManager()).toString();
		}

		// If the notification activity class name is null, then use the Unity activity class name.

		if (notificationActivityClassName == null) {
			notificationActivityClassName = unityActivity.getClass().getName();
		}

		// The instance is created before saving, so this process can deliver messages at once. The
		// saved copy is for later processes.
		gcmInstance = new GCM(gameObjectName, notificationActivityClassName,
						      notificationTitle, notificationIconName);


		// Persist the relevant notification parameters.
		
		SharedPreferences settings = unityActivity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREFERENCES_GAME_OBJECT, gameObjectName);
		editor.putString(PREFERENCES_NOTIFICATION_ACTIVITY, notificationActivityClassName);
		editor.putString(PREFERENCES_NOTIFICATION_TITLE, notificationTitle);
		editor.putString(PREFERENCES_NOTIFICATION_ICON, notificationIconName);
		// commit writes synchronously, so the values are stored before registration starts and
		// later getGcmInstance calls can read them.
		editor.commit();

		// Any exception thrown while checking the device and manifest or registering with GCM
		// is sent back to the OnError handler.

		try {

			GCMRegistrar.checkDevice(unityActivity);
			GCMRegistrar.checkManifest(unityActivity);

			String regId = GCMRegistrar.getRegistrationId(unityActivity);

			// getRegistrationId returns an empty string when the device is not registered yet.
			if (regId.equals("")) {

				// Not registered yet, so register with GCM.

				GCMRegistrar.register(unityActivity, new String[]{senderId});

			} else {

				// Already registered: send back the existing registration ID.

				UnitySendMessage(gameObjectName, "OnRegistered", regId);

			}
		} catch (Exception e) {

			UnitySendMessage(gameObjectName, "OnError", e.toString());

		}
	}

	
	public static GCM getGcmInstance(Context context) {
		// The instance is rebuilt only if every value was saved. If any key is missing, null is
		// returned and callers log an error.
		if (gcmInstance == null) {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			String gameObjectName = settings.getString(PREFERENCES_GAME_OBJECT, null);
			String notificationActivityClassName = settings.getString(PREFERENCES_NOTIFICATION_ACTIVITY, null);
			String notificationTitle = settings.getString(PREFERENCES_NOTIFICATION_TITLE, null);
			String notificationIconName = settings.getString(PREFERENCES_NOTIFICATION_ICON, null);

			if ((gameObjectName != null) &&
				(notificationActivityClassName != null) &&
				(notificationTitle != null) &&
				(notificationIconName != null)) {
			
				gcmInstance = new GCM(gameObjectName, notificationActivityClassName,
									  notificationTitle, notificationIconName);
			}
		}
		return gcmInstance;
	}
	
	/**
	 * UnsatisfiedLinkError is swallowed, so calls made while Unity is not loaded are only logged.
	 */
	public static void UnitySendMessage(String gameObject, String methodName,
										   String parameter) {
		try {
			UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
		} catch (UnsatisfiedLinkError e) {
			Log.w(TAG, "Unity app is not running, " + methodName + " cannot be reached.");
		}
	}
	
	/**
	 * For service callbacks, where the static instance may first need restoring from preferences.
	 */
	public static void UnitySendMessage(String methodName, String param, Context context) {
		GCM gcmInstance = getGcmInstance(context);
		if (gcmInstance != null) {
			gcmInstance.sendUnityMessage(methodName, param);
		} else {
			Log.e(TAG, "UnitySendMessage - GCM helper instance is null!");
		}
	}

	public static void UnitySendUserNotification(String notificationMsg, Context context) {
		
		GCM gcmInstance = getGcmInstance(context);
		if (gcmInstance != null) {
			gcmInstance.sendUserNotification(notificationMsg, context);
		} else {
			Log.e(TAG, "UnitySendUserNotification - GCM helper instance is null!");
		}
	}

}

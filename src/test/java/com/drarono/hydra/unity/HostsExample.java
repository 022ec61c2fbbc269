/*
 * Walks once through both plug-ins and asserts nothing. A heading is printed before each step, and
 * ShadowLog.stream sends every Android log line, including the Unity messages, to standard output
 * between the headings.
 */
package com.drarono.hydra.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.a.AuthManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the hosts' part (the Unity game, Android, the game's server and an auth
 * request's caller) and prints what comes back. Run it with mvn test -Dtest=HostsExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostsExample {

	/**
	 * Runs GCMIntentService on the intent synchronously, as Android would on delivery.
	 */
	private static void deliver(Intent intent) {
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();

		System.out.println("1. The Unity game registers for push");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// A non-empty sender id lets registration start the service intent that step 2 delivers.
		GCM.initNotifications(activity, "PushReceiver", "1234567890", null, null, "app_icon");

		System.out.println("2. Android delivers the registration that GCM started");
		deliver(shadowOf(application).getNextStartedService());

		System.out.println("3. The game's server pushes while the game runs, then after the process restarted");
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "{\"header\": \"Your turn\"}"));
		// Clearing both makes the next push find neither a running game nor a helper, so it is
		// posted as a notification titled Hydra with the header as text.
		UnityPlayer.currentActivity = null;
		GCM.gcmInstance = null;
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "{\"header\": \"Still your turn\"}"));
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));

		System.out.println("4. An auth request's caller hands its result to AuthManager's callback");
		Bundle bundle = new Bundle();
		bundle.putString("data", "{\"access_token\": \"abc123\", \"scope\": \"profile,friends\"}");
		// Result code 2 with a data JSON holding access_token is the success case, so abc123 is
		// printed next.
		AuthManager.newAuthCallback().onResult(2, null, bundle);
		System.out.println("Access token kept: " + AuthManager.getAccessToken());
	}
}

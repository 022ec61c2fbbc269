/*
 * Drives the GCM plug-in under Robolectric: each test calls GCM.initNotifications or builds a GCM
 * intent, runs GCMIntentService on it synchronously, then checks what reached the game object, the
 * saved preferences, the next started service or the posted notification. Registration takes two
 * steps, since GCMRegistrar.register only starts the service with the new id, so register() pops
 * that intent and delivers it. Game messages are read back from the Unity log tag.
 * UnitySendMessage throws while UnityPlayer.currentActivity is null, and tests use that to act as
 * if no game runs.
 */
package com.drarono.hydra.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private Application application;
	private Activity activity;

	@Before
	public void setUp() {
		// Static fields survive between Robolectric tests, so a helper left by an earlier test is
		// dropped first.
		GCM.gcmInstance = null;
		application = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What the game object got, as the Unity stand-in logs it. */
	private static List<String> unityMessages() {
		return logged("Unity");
	}

	private void runService(Intent intent) {
		// create() then handleIntent() runs onHandleIntent on the test thread, so its effects are
		// visible as soon as this returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/** Registers, and has Android deliver the registration that the GCM stand-in started. */
	private String register() {
		GCM.initNotifications(activity, "Game", "1234", null, null, "icon");
		// Pops the REGISTRATION intent that GCMRegistrar.register started; the id in it is made
		// from the package name and sender 1234.
		Intent registration = shadowOf(application).getNextStartedService();
		runService(registration);
		return registration.getStringExtra("registration_id");
	}

	private Notification postedNotification() {
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void initNotificationsSavesSettingsAndRegisters() {
		GCM.initNotifications(activity, "Game", "1234", "some.Activity", "Title", "icon");

		SharedPreferences preferences = application.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
		assertEquals("Game", preferences.getString("GAME_OBJECT", null));
		assertEquals("some.Activity", preferences.getString("NOTIFICATION_ACTIVITY", null));
		assertEquals("Title", preferences.getString("NOTIFICATION_TITLE", null));
		assertEquals("icon", preferences.getString("NOTIFICATION_ICON", null));
		Intent registration = shadowOf(application).getNextStartedService();
		assertEquals(REGISTRATION, registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void initNotificationsWhenRegisteredSendsIdAtOnce() {
		String id = register();
		GCM.initNotifications(activity, "Game", "1234", null, null, "icon");

		// Already registered, so the test expects no new registration and OnRegistered sent at
		// once; get(1) skips the message from register().
		assertNull(shadowOf(application).getNextStartedService());
		assertEquals("Game.OnRegistered(" + id + ")", unityMessages().get(1));
	}

	@Test
	public void initNotificationsSendsExceptionsToOnError() {
		GCM.initNotifications(activity, "Game", "", null, null, "icon");

		// An empty sender id makes GCMRegistrar.register throw IllegalArgumentException before it
		// starts any service, and the test expects that exception's text to arrive as OnError.
		assertNull(shadowOf(application).getNextStartedService());
		assertTrue(unityMessages().get(0).startsWith("Game.OnError(java.lang.IllegalArgumentException"));
	}

	@Test
	public void registrationReachesGameObject() {
		String id = register();

		assertEquals(List.of("Game.OnRegistered(" + id + ")"), unityMessages());
	}

	@Test
	public void newProcessRebuildsHelperFromPreferences() {
		GCM.initNotifications(activity, "Game", "1234", null, null, "icon");
		// Dropping the helper between registration and delivery checks that OnRegistered still
		// reaches Game, expected as exactly one message.
		GCM.gcmInstance = null;
		runService(shadowOf(application).getNextStartedService());

		assertEquals(1, unityMessages().size());
	}

	@Test
	public void missingSettingSendsNothing() {
		// With the icon left null, nothing may reach Game once the helper is dropped; the expected
		// error is the second line logged under the helper's tag.
		GCM.initNotifications(activity, "Game", "1234", null, null, null);
		GCM.gcmInstance = null;
		runService(shadowOf(application).getNextStartedService());

		assertTrue(unityMessages().isEmpty());
		assertEquals("UnitySendMessage - GCM helper instance is null!",
				ShadowLog.getLogsForTag("Hydra GCM Helper").get(1).msg);
	}

	@Test
	public void unregistrationReachesGameObject() {
		String id = register();
		runService(new Intent(REGISTRATION).putExtra("unregistered", "com.drarono.hydra.unity"));

		assertEquals("Game.OnUnregistered(" + id + ")", unityMessages().get(1));
	}

	@Test
	public void messageWhileGameRunsGoesToGameOnly() {
		register();
		runService(new Intent(RECEIVE).putExtra("msg", "{\"header\": \"Hi\"}"));

		assertEquals("Game.OnMessage({\"header\": \"Hi\"})", unityMessages().get(1));
		assertNull(postedNotification());
	}

	/** Also covers the defaults: register() passes no title and no activity. */
	@Test
	public void messageWithoutGamePostsNotification() {
		register();
		// With both cleared, UnitySendMessage would throw and the helper must be rebuilt, so the
		// push has to become a notification whose text comes from the message's header field.
		UnityPlayer.currentActivity = null;
		GCM.gcmInstance = null;
		runService(new Intent(RECEIVE).putExtra("msg", "{\"header\": \"Hi\"}"));

		Notification notification = postedNotification();
		assertEquals("Hydra", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TEXT));
		// register() passed no title and no activity, so the expected title Hydra and a tap that
		// opens the activity passed in are the defaults.
		assertEquals(android.R.drawable.sym_def_app_icon, notification.icon);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());
	}

	@Test
	public void notificationFallsBackToUpdateWithoutTapForUnknownActivity() {
		UnityPlayer.currentActivity = null;
		GCM.initNotifications(activity, "Game", "1234", "no.such.Activity", "Title", "icon");
		// Text that is not JSON, JSON without header, and a missing msg each must give the text
		// Update; each run replaces notification 0.
		for (String message : new String[] {"not json", "{\"other\": 1}", null}) {
			runService(new Intent(RECEIVE).putExtra("msg", message));

			Notification notification = postedNotification();
			assertEquals("Update", notification.extras.getString(Notification.EXTRA_TEXT));
			assertNull(notification.contentIntent);
		}
	}

	@Test
	public void errorsReachGameObjectOrAreRetried() {
		String id = register();
		runService(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
		// SERVICE_NOT_AVAILABLE is expected to start a new registration rather than reach the
		// game, so only INVALID_SENDER adds a second message.
		runService(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		runService(new Intent(RECEIVE).putExtra("message_type", "deleted_messages"));

		assertEquals("Game.OnError(INVALID_SENDER)", unityMessages().get(1));
		assertEquals(2, unityMessages().size());
		// The same package and senders give the same derived id.
		assertEquals(id, shadowOf(application).getNextStartedService().getStringExtra("registration_id"));
		List<String> logged = logged("Hydra GCMIntentService");
		assertTrue(logged.contains("Received recoverable error: SERVICE_NOT_AVAILABLE"));
		assertTrue(logged.contains("Received deleted messages notification"));
	}
}

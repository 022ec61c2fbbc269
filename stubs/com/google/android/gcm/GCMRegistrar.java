// Stand-in for Google's old GCM client library, which no registry serves. The GCM server's part is
// played here too: register issues an id at once and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES_FILE = "com.google.android.gcm";
	static final String REGISTRATION_ID = "regId";
	static final String SENDER_IDS = "senderIds";

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** Returns "" until the device is registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id");
		}
		for (String senderId : senderIds) {
			if (TextUtils.isEmpty(senderId)) {
				throw new IllegalArgumentException("Missing or empty sender id");
			}
		}
		String senders = TextUtils.join(",", senderIds);
		preferences(context).edit().putString(SENDER_IDS, senders).commit();
		// Makes the id itself from package name and senders and starts the app's service at once;
		// the GCM library sends the request to Google's service, and the id arrives later by
		// broadcast.
		String registrationId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senders).getBytes())
				.toString();
		context.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra("registration_id", registrationId));
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}
}

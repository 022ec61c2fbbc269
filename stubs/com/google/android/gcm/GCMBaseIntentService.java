// Stand-in for Google's old GCM client library, which no registry serves: turns GCM's intents into
// the callbacks that the app's GCMIntentService overrides.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		SharedPreferences preferences = GCMRegistrar.preferences(this);
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				preferences.edit().putString(GCMRegistrar.REGISTRATION_ID, registrationId).commit();
				onRegistered(this, registrationId);
			} else if (intent.hasExtra("unregistered")) {
				String oldId = GCMRegistrar.getRegistrationId(this);
				preferences.edit().remove(GCMRegistrar.REGISTRATION_ID).commit();
				onUnregistered(this, oldId);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				if (onRecoverableError(this, error)) {
					// Registers again at once in this stub; the GCM library instead schedules the
					// retry for later, with a delay that grows on each failure.
					GCMRegistrar.register(this, preferences.getString(GCMRegistrar.SENDER_IDS, "").split(","));
				}
			} else if (error != null) {
				onError(this, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, intent.getIntExtra("total_deleted", 0));
			} else {
				onMessage(this, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/** Returns true to register again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}

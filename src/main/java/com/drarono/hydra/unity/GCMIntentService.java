/*
 * Receives GCM callbacks and forwards them to the Unity game object through GCM's static helpers,
 * which rebuild the helper from saved preferences when this process has none yet. Registration,
 * unregistration and errors become OnRegistered, OnUnregistered and OnError messages. Incoming
 * messages take the notification path, which posts a system notification itself when Unity can't
 * be reached.
 */
package com.drarono.hydra.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "Hydra GCMIntentService";
	
	protected String[] mSenderIds = new String[1];
	
	public GCMIntentService() {
		Log.i(TAG, "Constuctor called");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCM.UnitySendMessage("OnRegistered", registrationId, context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		GCM.UnitySendMessage("OnUnregistered", registrationId, context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		// A missing "msg" extra yields null, which the notification path turns into the text
		// "Update" when it has to show the notification itself.
		String msgString = intent.getStringExtra("msg");
		GCM.UnitySendUserNotification(msgString, context);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);		
		GCM.UnitySendMessage("OnError", errorId, context);		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
	    // log message
	    Log.i(TAG, "Received recoverable error: " + errorId);
	    // Returns the base class's answer, so whether to retry is left to GCMBaseIntentService.
	    return super.onRecoverableError(context, errorId);
	}
	
}

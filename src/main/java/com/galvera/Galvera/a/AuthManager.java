package com.galvera.Galvera.a;

import android.util.Log;

import com.galvera.Galvera.communication.ResultCallback;

/**
 * Keeps the access token of the last auth request.
 */
public final class AuthManager {
    private static final String TAG = "AuthManager";

    private static String accessToken;

    /** The callback to hand the result of an auth request to. */
    public static ResultCallback newAuthCallback() {
        return new AuthCallbackHandler();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    static void handleAccessToken(String token) {
        accessToken = token;
    }

    static void handleError(Exception e) {
        accessToken = null;
        Log.e(TAG, "Auth error", e);
    }
}

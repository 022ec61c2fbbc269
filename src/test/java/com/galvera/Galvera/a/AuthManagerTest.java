/*
 * Checks the callback from AuthManager.newAuthCallback by result code. Code 2 with JSON holding
 * access_token keeps that token. Bad or token-less JSON under code 2, and codes 1 and 0, each
 * clear the token and log an exception under the AuthManager tag. Any other code leaves both the
 * token and the log alone.
 */
package com.galvera.Galvera.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private static Bundle data(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        return bundle;
    }

    private static void succeed() {
        AuthManager.newAuthCallback().onResult(2, null, data("{\"access_token\": \"tok\", \"scope\": \"a,b\"}"));
    }

    @Test
    public void successKeepsAccessToken() {
        succeed();

        assertEquals("tok", AuthManager.getAccessToken());
    }

    @Test
    public void failuresDropTokenAndLogError() {
        String[][] cases = {
                {"2", "not json", "org.json.JSONException"},
                {"2", "{\"scope\": \"a\"}", "No value for access_token"},
                {"1", null, "Auth failed"},
                {"0", null, "Auth canceled"}};
        for (String[] failure : cases) {
            // Starting from a kept token lets the null check prove that this failure cleared it.
            succeed();
            // Clearing the log makes entry 0 this failure's error.
            ShadowLog.clear();
            AuthManager.newAuthCallback().onResult(Integer.parseInt(failure[0]), null, data(failure[1]));

            assertNull(AuthManager.getAccessToken());
            List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("AuthManager");
            // failure[2] doubles as the assertion message, naming the case that failed.
            assertTrue(failure[2], logged.get(0).throwable.toString().contains(failure[2]));
        }
    }

    @Test
    public void otherCodeChangesNothing() {
        succeed();
        ShadowLog.clear();
        AuthManager.newAuthCallback().onResult(3, null, data("{\"access_token\": \"other\"}"));

        // Still tok: code 3 ignored the bundle's other token.
        assertEquals("tok", AuthManager.getAccessToken());
        assertTrue(ShadowLog.getLogsForTag("AuthManager").isEmpty());
    }
}

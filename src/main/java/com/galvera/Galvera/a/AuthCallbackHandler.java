/*
 * Turns the result of an auth flow into a call on AuthManager. On result code 2 it parses the JSON
 * string under the bundle's "data" key and passes its access_token on. Codes 1 and 0 become
 * failure and cancel errors, and any other code is ignored.
 */
package com.galvera.Galvera.a;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ResultCallback;

import java.util.ArrayList;

import org.json.JSONObject;

final class AuthCallbackHandler implements ResultCallback {
    @Override
    public final void onResult(int resultCode, Intent resultData, Bundle bundle) {
        // 2 = success, 1 = failure, 0 = canceled
        switch (resultCode) {
            case 2:
                String dataString = bundle.getString("data");
                // If the data is not valid JSON or lacks access_token or scope, handleError
                // receives the exception and handleAccessToken is not called.
                try {
                    JSONObject jsonObject = new JSONObject(dataString);
                    String accessToken = jsonObject.getString("access_token");
                    String scopeString = jsonObject.getString("scope");
                    String[] scopeList = scopeString.split(",");
                    final ArrayList<String> authScope = new ArrayList<String>();
                    for (String scopeItem : scopeList) {
                        authScope.add(scopeItem);
                    }
                    AuthManager.handleAccessToken(accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    AuthManager.handleError(e);
                }
                break;
            case 1:
                AuthManager.handleError(new Exception("Auth failed"));
                break;
            case 0:
                AuthManager.handleError(new Exception("Auth canceled"));
                break;
            // Other codes return without calling AuthManager, so neither its token nor its error
            // handler runs.
            default:
                break;
        }
    }
}

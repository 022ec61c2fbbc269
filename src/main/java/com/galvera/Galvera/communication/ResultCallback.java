package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the result of an auth request.
 */
public interface ResultCallback {
    void onResult(int resultCode, Intent resultData, Bundle bundle);
}

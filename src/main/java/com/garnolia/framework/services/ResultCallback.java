/*
 * Single-method callback that ServiceLauncher invokes on the main thread with whatever code and
 * bundle the task sends.
 */
package com.garnolia.framework.services;

import android.os.Bundle;

/**
 * Receives the result of a request started through ServiceLauncher. resultData holds the
 * CommandResult under "result" and the caller's key under "key".
 */
public interface ResultCallback {
    void onResult(int resultCode, Bundle resultData);
}

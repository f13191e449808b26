/*
 * Generates a new run id in the shared app state and returns it to the caller, so that a later
 * getRunId request can succeed.
 */
package com.oracle.ofsc.mobile;

import org.apache.cordova.CallbackContext;

import unnamed.AppState;

public final class InitRunIdTask implements Runnable {
    public final CallbackContext callbackContext;

    public InitRunIdTask(CallbackContext context) {
        this.callbackContext = context;
    }

    @Override
    public final void run() {
        AppState.generateRunId();
        callbackContext.success(AppState.getRunId());
    }
}

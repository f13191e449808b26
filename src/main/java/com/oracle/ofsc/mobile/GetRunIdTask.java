/*
 * Runs on a worker thread and answers the JavaScript caller with the current run id, or with an
 * error when no run id has been generated yet.
 */
package com.oracle.ofsc.mobile;

import org.apache.cordova.CallbackContext;

import unnamed.AppState;

public final class GetRunIdTask implements Runnable {
    public final CallbackContext callbackContext;

    public GetRunIdTask(CallbackContext context) {
        this.callbackContext = context;
    }

    @Override
    public final void run() {
        String runId = AppState.getRunId();
        if (runId != null) {
            this.callbackContext.success(runId);
        } else {
            this.callbackContext.error("Run Id is not generated yet");
        }
    }
}

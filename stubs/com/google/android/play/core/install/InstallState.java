// Stand-in for Play Core's InstallState: the status of an in-app update's install.
package com.google.android.play.core.install;

public class InstallState {

    private final int status;

    public InstallState(int status) {
        this.status = status;
    }

    public int installStatus() {
        return status;
    }
}

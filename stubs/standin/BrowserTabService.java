// Stand-in for a browser's Custom Tabs service (the one the package com.android.chrome exports): this
// host has no browser. It takes warmup, sessions and prefetch hints, and reports navigation events to
// the session that opened the tab, as a browser does while a tab loads.
package standin;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

public class BrowserTabService extends CustomTabsService {
    public final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    /** The session that opened the tab in front (the one its custom tab intent names), or null. */
    public CustomTabsSessionToken tab;

    /** The browser reports a navigation event (CustomTabsCallback.NAVIGATION_*) to the tab's session. */
    public void navigationEvent(int event) {
        for (CustomTabsSessionToken session : sessions) {
            if (session.equals(tab)) {
                session.getCallback().onNavigationEvent(event, new Bundle());
            }
        }
    }

    @Override
    protected boolean warmup(long flags) {
        // Reports success without warming anything, unlike a browser, whose warmup starts its
        // process ahead of a launch.
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        sessions.add(session);
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}

// Stand-in for Firebase Cloud Messaging's message (firebase-messaging): a message as the push service
// delivers it, a bundle whose "google."/"gcm." keys are the service's own ("google.message_id",
// "gcm.n.title", "gcm.n.body") and whose other keys are the sender's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("collapse_key")) {
                // Non-string values are turned into text here; the real getData skips them and
                // also drops message_type.
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Notification getNotification() {
        if (bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body")) {
            return new Notification(bundle.getString("gcm.n.title"), bundle.getString("gcm.n.body"));
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

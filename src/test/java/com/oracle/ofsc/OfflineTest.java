/*
 * Drives the Offline plugin's actions through AppHost.exec, each test on a fresh host, and checks
 * the answers. Each call passes an action name and its arguments as a JSON array string, then
 * reads the answer with value or checks the error text with assertError. The tests cover three
 * things: the saved offline-ready instance with its timeout, the instance entry URL, and feedback
 * dates kept per key.
 */
package com.oracle.ofsc;

import static com.oracle.ofsc.MobileTest.assertError;
import static com.oracle.ofsc.MobileTest.value;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void instanceReadiness() throws Exception {
        AppHost host = new AppHost().start(null);
        // With no instance saved yet, the answer is an empty JSON object rather than an error.
        assertEquals("{}", value(host.exec("Offline", "getOfflineReadyInstance", "[]", 0)).toString());
        assertEquals("Instance is set as ready for offline",
                value(host.exec("Offline", "setInstanceReadiness", "[\" /inst \", 3600]", 0)));
        JSONObject saved = (JSONObject) value(host.exec("Offline", "getOfflineReadyInstance", "[]", 0));
        assertEquals("/inst", saved.getString("instance"));
        assertEquals(3600, saved.getLong("timeout"));

        // Cancelling with a path that differs from the stored one is refused and leaves the saved
        // instance in place, so the next cancel with "/inst" still succeeds.
        assertError("Given instance is not the same as one stored for offline",
                host.exec("Offline", "cancelInstanceReadiness", "[\"/other\"]", 0));
        assertEquals("Instance is not ready for offline mode any more",
                value(host.exec("Offline", "cancelInstanceReadiness", "[\"/inst\"]", 0)));
        assertEquals("{}", value(host.exec("Offline", "getOfflineReadyInstance", "[]", 0)).toString());
        // An empty path is refused before anything is stored.
        assertError("Instance path is not set or empty", host.exec("Offline", "setInstanceReadiness", "[\"\"]", 0));
    }

    @Test
    public void negativeTimeoutIsStoredAsZero() throws Exception {
        AppHost host = new AppHost().start(null);
        // A timeout of -5 is clamped, so the saved timeout reads back as 0.
        host.exec("Offline", "setInstanceReadiness", "[\"/inst\", -5]", 0);
        JSONObject saved = (JSONObject) value(host.exec("Offline", "getOfflineReadyInstance", "[]", 0));
        assertEquals(0, saved.getLong("timeout"));
    }

    @Test
    public void instanceEntryUrl() throws Exception {
        AppHost host = new AppHost().start(null);
        assertEquals("Instance entry URL is saved", value(host.exec("Offline", "setInstanceEntryUrl", "[\"https://inst/e\"]", 0)));
        assertEquals("https://inst/e", value(host.exec("Offline", "getInstanceEntryUrl", "[]", 0)));
        assertEquals("Instance entry URL is cleared", value(host.exec("Offline", "clearInstanceEntryUrl", "[]", 0)));
        // After clearing, the getter answers an empty string, not an error.
        assertEquals("", value(host.exec("Offline", "getInstanceEntryUrl", "[]", 0)));
        // A JSON null argument counts as unset and is refused.
        assertError("Instance entry URL is not set or empty", host.exec("Offline", "setInstanceEntryUrl", "[null]", 0));
    }

    @Test
    public void feedbackDate() throws Exception {
        AppHost host = new AppHost().start(null);
        assertEquals("", value(host.exec("Offline", "getFeedbackDate", "[\"survey\"]", 0)));
        assertEquals("Date Saved to the DB", value(host.exec("Offline", "setFeedbackDate", "[\"survey\", \"2024-05-01\"]", 0)));
        host.exec("Offline", "setFeedbackDate", "[\"other\", \"2024-06-01\"]", 0);
        assertEquals("2024-05-01", value(host.exec("Offline", "getFeedbackDate", "[\"survey\"]", 0)));
        // With only one argument the call fails, because the date is missing.
        assertError("setFeedbackDate missing expected arguments", host.exec("Offline", "setFeedbackDate", "[\"survey\"]", 0));
    }
}

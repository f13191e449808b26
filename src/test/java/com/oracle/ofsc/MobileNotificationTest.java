/*
 * Drives the legacy MobileNotification plugin through its exec actions. These are sending a local
 * notification from a JSON config, receiving taps, deleting by id list or by group, and the error
 * answers for bad requests. Helpers wait until a sent notification is really active and find it
 * among the manager's active notifications by id. Each test gets a fresh host.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

import com.oracle.ofsc.notification.legacy.MobileNotification;

import unnamed.NotificationDatabase;
import unnamed.NotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class MobileNotificationTest {

    /**
     * The appearance values map to secret lock-screen visibility and high channel importance; the
     * group is named "visits"; the main-tap URL is what a tap delivers.
     */
    private static final String CONFIG = "{\"content\":{\"title\":\"Visit\",\"body\":\"Customer waiting\"},\"icons\":{},"
            + "\"appearance\":{\"vibrate\":true,\"lights\":true,\"sound\":false,\"lockScreenVisibility\":\"secret\",\"priority\":\"high\"},"
            + "\"group\":{\"name\":\"visits\",\"summaryText\":\"Visits\"},\"actions\":{\"mainTap\":{\"url\":\"https://x/a\"}}}";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    /** The JSON object a result's string carries, in one spelling. */
    private static String json(AppHost.Callback cb) throws Exception {
        return new JSONObject(new JSONObject("{\"v\":" + cb.last().message + "}").getString("v")).toString();
    }

    /**
     * The answer can arrive before the notification is posted, so this polls up to 400 times with
     * 50 ms settles. It stops once the callback has answered and that id is active. It returns "0"
     * if no answer ever came.
     */
    private String send(String config, String source) throws Exception {
        AppHost.Callback cb = host.exec("MobileNotification", "sendLocalNotification",
                "[" + config + (source == null ? "" : ",\"" + source + "\"") + "]", 0);
        // The id is answered before the notification is posted.
        for (int i = 0; i < 400 && (cb.last() == null || posted(Integer.parseInt(id(cb))) == null); i++) {
            host.settle(50);
        }
        return id(cb);
    }

    /**
     * The answer may be a number or a string. Wrapping it as {"v":...} and calling getString reads
     * either as text, so 77 becomes "77". A missing answer gives "0".
     */
    private static String id(AppHost.Callback cb) throws Exception {
        return cb.last() == null ? "0" : new JSONObject("{\"v\":" + cb.last().message + "}").getString("v");
    }

    private NotificationManager manager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Scans the active notifications for a matching id and returns null if none matches.
     */
    private Notification posted(int id) {
        for (StatusBarNotification sbn : manager().getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    @Test
    public void sendPostsGroupedNotificationAndTapReachesHandler() throws Exception {
        AppHost.Callback tapHandler = host.exec("MobileNotification", "initNotificationLocalTapReceiver", "[]", 0);
        int id = Integer.parseInt(send(CONFIG, "ofs"));

        Notification n = posted(id);
        assertEquals("Visit", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Customer waiting", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("visits", n.getGroup());
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager().getNotificationChannel("com.oracle.ofsc.mobile.notification.channel.default").getImportance());
        // One send with a group name leaves two active entries.
        assertEquals(2, manager().getActiveNotifications().length);

        // After the tap, 300 ms of settling lets the broadcast, the handler and ResultActivity run
        // to completion.
        PushHost.tap(host, id);
        host.settle(300);

        // The expected tap payload holds the mainTap action, the notification id and the source
        // "ofs". The same object is later returned by getTappedNotification, and the URL is
        // written to the handle-url file.
        String tap = new JSONObject("{\"mainTap\":{\"url\":\"https://x/a\"},\"notificationId\":" + id + ",\"source\":\"ofs\"}").toString();
        assertEquals(tap, json(tapHandler));
        // The tap handler callback is kept open, so it can receive later taps.
        assertTrue(tapHandler.last().keepCallback);
        assertTrue(host.log.contains("activity ResultActivity finished with result 0"));
        assertEquals(tap, json(host.exec("MobileNotification", "getTappedNotification", "[]", 0)));
        assertEquals("https://x/a", new String(Files.readAllBytes(new File(host.app.getFilesDir(), "handle-url").toPath())));
    }

    @Test
    public void tapReceiverTakesOnlyTheAppsOwnBroadcasts() throws Exception {
        host.exec("MobileNotification", "initNotificationLocalTapReceiver", "[]", 0);
        int notExported = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof NotificationReceiver) {
                notExported += receiver.flags & Context.RECEIVER_NOT_EXPORTED;
            }
        }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, notExported);
    }

    @Test
    public void payloadIdIsAnsweredAndItsTapRecorded() throws Exception {
        // This config carries its own id, 77, and a null group name. Send answers with that id.
        // Since no source is passed, the recorded tap has no source key, and its URL appears under
        // "url".
        String config = CONFIG.replace("{\"content\"", "{\"id\":77,\"content\"").replace("\"name\":\"visits\"", "\"name\":null");
        assertEquals("77", send(config, null));

        PushHost.tap(host, 77);
        host.settle(300);

        assertEquals(new JSONObject("{\"url\":\"https://x/a\",\"notificationId\":77}").toString(),
                json(host.exec("MobileNotification", "getTappedNotification", "[]", 0)));
    }

    @Test
    public void deleteByIdsAndByGroupReturnCounts() throws Exception {
        String first = send(CONFIG, null);
        String second = send(CONFIG, null);
        String other = send(CONFIG.replace("visits", "other"), null);

        // Deleting by an id list answers with the count removed, here 1.
        AppHost.Callback byIds = host.exec("MobileNotification", "deleteNotifications", "[[" + first + "]]", 0);
        assertEquals("1", byIds.last().message);
        assertEquals(null, posted(Integer.parseInt(first)));

        AppHost.Callback byGroup = host.exec("MobileNotification", "deleteNotificationsByGroup", "[\"visits\"]", 0);
        // After one member was removed by id, the group delete still reports 2; an unknown group
        // reports 0.
        assertEquals("2", byGroup.last().message);
        assertEquals(null, posted(Integer.parseInt(second)));
        assertNotNull(posted(Integer.parseInt(other)));

        assertEquals("0", host.exec("MobileNotification", "deleteNotificationsByGroup", "[\"none\"]", 0).last().message);
    }

    @Test
    public void badRequestsAreReported() throws Exception {
        // Each bad request answers with a quoted error message: no arguments, a config missing
        // required parts (allowed 300 ms), no id list, and an unknown action. None of them posts a
        // notification.
        assertEquals("\"Unable to get configuration\"",
                host.exec("MobileNotification", "sendLocalNotification", "[]", 0).last().message);
        assertEquals("\"Error occurs while JSON parsing\"",
                host.exec("MobileNotification", "sendLocalNotification", "[{\"content\":{\"title\":\"t\",\"body\":\"b\"},\"icons\":{}}]", 300).last().message);
        assertEquals("\"Unable to get ID list\"",
                host.exec("MobileNotification", "deleteNotifications", "[]", 0).last().message);
        assertEquals("\"Unable to get the action\"",
                host.exec("MobileNotification", "bogus", "[]", 0).last().message);
        assertEquals(0, manager().getActiveNotifications().length);

        // a failing query gives no pending group id
        NotificationDatabase store = ((MobileNotification) host.plugin("MobileNotification")).store;
        // Dropping the table makes the lookup query fail; getPendingIdByGroup then returns 0
        // instead of throwing.
        store.writableDb.execSQL("DROP TABLE notification");
        assertEquals(0, store.getPendingIdByGroup("visits"));
    }
}

/*
 * Checks the RemoteNotification plugin: the app token and its optional RSA public key, validation
 * of the key expiry, and decrypting pushes into notifications with a group summary. It also covers
 * taps reaching the tap handler, a later push replacing an earlier one with the same mainTap, and
 * deleting notifications by key. Pushes are built by encrypted with the public key read from the
 * token, then delivered through PushHost, usually after host.home puts the app in the background;
 * host.settle lets the service post. A message's notification id is the String hashCode of its id,
 * and a group summary's id is the hashCode of the group name.
 */
package com.oracle.ofsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {

    /**
     * The decrypted payload: title and body, group name "jobs" with summary text, and a mainTap
     * action with id "42"; some tests swap "42" for "43" to make a second mainTap.
     */
    private static final String MESSAGE = "{\"content\":{\"title\":\"Job 42\",\"body\":\"New activity\"},"
            + "\"group\":{\"name\":\"jobs\",\"summaryText\":\"Jobs\"},"
            + "\"actions\":{\"mainTap\":{\"id\":\"42\",\"module\":\"activity\"}}}";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    private JSONObject token() throws Exception {
        AppHost.Callback cb = host.exec("RemoteNotification", "getAppToken", "[]", 100);
        assertEquals(PluginResult.Status.OK, cb.last().status);
        // The token sits in the answer's "android" object.
        return new JSONObject(cb.last().message).getJSONObject("android");
    }

    private String publicKey() throws Exception {
        long expiry = System.currentTimeMillis() + 3600_000;
        host.exec("RemoteNotification", "generateAsymmetricKey", "[" + expiry + "]", 0);
        return token().getJSONObject("asymmetricKey").getString("public");
    }

    /** What the sender does: an AES key wrapped with RSA-OAEP to the app's key, the message AES-CBC with the IV first. */
    static JSONObject encrypted(String publicKey, String id, String message) throws Exception {
        // The public key arrives as Base64 of an X.509 SubjectPublicKeyInfo encoding.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        // 32 bytes make an AES-256 key, and the IV is one 16-byte AES block.
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // OAEP here pairs a SHA-256 digest with MGF1 over SHA-1, so the app's unwrap must use the
        // same pair or decryption fails.
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(message.getBytes("UTF-8"));
        // PKCS5 padding rounds the body up to whole 16-byte blocks, so for a 100-byte message the
        // body is 112 bytes and the whole buffer is 128 bytes.
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        // Along with the wrapped key and the message, the push carries "source" and "id"; the id
        // later gives the notification id.
        return new JSONObject().put("source", "ofs").put("id", id)
                .put("encryptedCipher", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)))
                .put("encryptedMessage", Base64.getEncoder().encodeToString(all));
    }

    private Notification posted(int id) {
        for (StatusBarNotification sbn : PushHost.active(host)) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        // Null means no active notification has that id.
        return null;
    }

    @Test
    public void appTokenCarriesKeyAndReachesTokenHandler() throws Exception {
        // The token handler is registered first, so it is present when the token is issued.
        AppHost.Callback handler = host.exec("RemoteNotification", "initReceiveAppTokenHandler", "[]", 0);

        JSONObject first = token();
        // Before any key is generated, public and expTime are JSON null.
        assertEquals(JSONObject.NULL, first.getJSONObject("asymmetricKey").get("public"));
        assertEquals(JSONObject.NULL, first.getJSONObject("asymmetricKey").get("expTime"));
        // The handler has two results by now, and the last one is kept open and carries the same
        // device token.
        assertEquals(2, handler.results.size());
        assertTrue(handler.last().keepCallback);
        assertEquals(first.getString("appDeviceToken"),
                new JSONObject(handler.last().message).getJSONObject("android").getString("appDeviceToken"));

        // The extra 999 ms shows that expTime is truncated to seconds: for an expiry of 1000999 ms
        // it reads 1000.
        long expiry = System.currentTimeMillis() + 3600_999;
        host.exec("RemoteNotification", "generateAsymmetricKey", "[" + expiry + "]", 0);
        JSONObject second = token();
        assertEquals(first.getString("appDeviceToken"), second.getString("appDeviceToken"));
        assertEquals(expiry / 1000, second.getJSONObject("asymmetricKey").getLong("expTime"));
        assertNotNull(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(second.getJSONObject("asymmetricKey").getString("public")))));
        // Generating a key leaves the device token unchanged and sends nothing more to the
        // handler.
        assertEquals("the token is issued once", 2, handler.results.size());

        // Dismissing the key makes public JSON null again.
        host.exec("RemoteNotification", "dismissAsymmetricKey", "[]", 0);
        assertEquals(JSONObject.NULL, token().getJSONObject("asymmetricKey").get("public"));
    }

    @Test
    public void generateAsymmetricKeyRejectsMissingZeroAndPastExpiry() throws Exception {
        // No argument, zero, a time one second past and a non-number are each refused with the
        // RemoteNotificationException prefix, and no key is left stored.
        for (String args : new String[]{"[]", "[0]", "[" + (System.currentTimeMillis() - 1000) + "]", "[\"soon\"]"}) {
            AppHost.Callback cb = host.exec("RemoteNotification", "generateAsymmetricKey", args, 0);
            assertEquals(args, PluginResult.Status.ERROR, cb.last().status);
            assertTrue(cb.last().message.startsWith("\"RemoteNotification execute - RemoteNotificationException : "));
        }
        assertEquals(JSONObject.NULL, token().getJSONObject("asymmetricKey").get("public"));
    }

    @Test
    public void pushInBackgroundPostsAndTapReachesTapHandler() throws Exception {
        AppHost.Callback tapHandler = host.exec("RemoteNotification", "initTapNotificationHandler", "[]", 0);
        JSONObject push = encrypted(publicKey(), "m1", MESSAGE);
        host.home();

        PushHost.push(host, push);
        host.settle(100);

        Notification single = posted("m1".hashCode());
        assertEquals("Job 42", single.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New activity", single.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("jobs", single.getGroup());
        // The group summary is posted under the hashCode of "jobs".
        Notification summary = posted("jobs".hashCode());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("Jobs", summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT));

        // The tap sends the content intent: MainActivity comes to the front, and the tap handler
        // receives the source with the mainTap object.
        PushHost.tap(host, "m1".hashCode());
        host.settle(100);

        String tap = "{\"source\":\"ofs\",\"mainTap\":{\"id\":\"42\",\"module\":\"activity\"}}";
        assertEquals(tap, tapHandler.last().message);
        assertTrue(host.log.contains("MainActivity brought to the front with a new intent"));
        // The tapped notification is gone because it was auto-cancel.
        assertEquals(null, posted("m1".hashCode()));
        assertEquals(tap, host.exec("RemoteNotification", "getTappedNotification", "[]", 0).last().message);
        // getTappedNotification hands out the tap once; the next call gets an empty object.
        assertEquals("{}", host.exec("RemoteNotification", "getTappedNotification", "[]", 0).last().message);
    }

    @Test
    public void pushInForegroundIsDroppedAndUndecryptableGetsDefaultBody() throws Exception {
        JSONObject push = encrypted(publicKey(), "m1", MESSAGE);
        PushHost.push(host, push);
        host.settle(100);
        assertEquals(0, PushHost.active(host).length);

        host.home();
        // A new key replaces the one the push was encrypted to, so decryption fails and one
        // notification with the default body and no title is posted, without a summary.
        host.exec("RemoteNotification", "generateAsymmetricKey", "[" + (System.currentTimeMillis() + 60_000) + "]", 0);
        PushHost.push(host, push);
        host.settle(100);
        Notification single = posted("m1".hashCode());
        assertEquals("You have a new notification", single.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(null, single.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, PushHost.active(host).length);
    }

    @Test
    public void laterPushWithSameMainTapReplacesEarlierOne() throws Exception {
        String key = publicKey();
        host.home();
        PushHost.push(host, encrypted(key, "m1", MESSAGE));
        host.settle(100);
        PushHost.push(host, encrypted(key, "m2", MESSAGE));
        host.settle(100);

        // m1 and m2 share mainTap id 42, so m2 replaces m1 while the group summary stays.
        assertEquals(null, posted("m1".hashCode()));
        assertNotNull(posted("m2".hashCode()));
        assertNotNull(posted("jobs".hashCode()));
    }

    @Test
    public void deleteNotificationsByKeyCancelsMatchesAndClearsMatchingTap() throws Exception {
        String key = publicKey();
        host.home();
        PushHost.push(host, encrypted(key, "m1", MESSAGE));
        // m2 carries mainTap id 43, and its tap becomes the stored tapped notification.
        PushHost.push(host, encrypted(key, "m2", MESSAGE.replace("\"42\"", "\"43\"")));
        host.settle(100);
        PushHost.tap(host, "m2".hashCode());
        host.settle(100);
        PushHost.push(host, encrypted(key, "m3", MESSAGE.replace("\"42\"", "\"43\"")));
        host.settle(100);

        // The filter is one string holding a JSON object: a slash path into the message and the
        // value to match, here mainTap id 43.
        String filter = "[\"{\\\"name\\\":\\\"actions/mainTap/id\\\",\\\"value\\\":\\\"43\\\"}\"]";
        assertEquals(PluginResult.Status.OK,
                host.exec("RemoteNotification", "deleteNotificationsByKey", filter, 0).last().status);

        // m1 has id 42 and stays; m3 matches and is cancelled, and the stored tap from m2 is
        // cleared as well.
        assertNotNull(posted("m1".hashCode()));
        assertEquals(null, posted("m3".hashCode()));
        assertEquals("{}", host.exec("RemoteNotification", "getTappedNotification", "[]", 0).last().message);

        // one shown with a tag, as the push service shows a notification message
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).notify("FCM-Notification:7", 0,
                new Notification.Builder(host.app, "fcm_fallback_notification_channel").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // A null filter cancels all active notifications, tagged ones included.
        host.exec("RemoteNotification", "deleteNotificationsByKey", "[null]", 0);
        assertEquals(0, PushHost.active(host).length);
        // A filter that isn't JSON is answered with an error.
        assertEquals(PluginResult.Status.ERROR,
                host.exec("RemoteNotification", "deleteNotificationsByKey", "[\"not json\"]", 0).last().status);
    }
}

/*
 * Turns a Firebase RemoteMessage into the fields used to build a notification. A message with a
 * notification payload supplies the title, body and message id directly. Otherwise the data map is
 * read, and when it carries both encryptedCipher and encryptedMessage, the AES key is unwrapped
 * with the private key from AsymmetricKeyManager. The message is then AES-decrypted, parsed as
 * JSON and read section by section for display, appearance, group and action values. Decryption
 * and parsing failures are logged through EventLogger and leave the affected fields null or false
 * rather than throwing, and both paths end by giving the message a random id when none was found.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationDataProvider {

    public final Context context;

    public String source;
    public String messageId;
    public String title;
    public String body;
    public String summaryText;
    public String largeIcon;
    public String priority;
    public boolean sound;
    public boolean vibrate;
    public boolean lights;
    public String lockScreenVisibility;
    /**
     * Created only on the data-map path; it stays null for notification-payload messages.
     */
    public JSONObject extras;
    public String mainTap;
    public String groupName;
    public String defaultChannelName;
    public String defaultChannelId;

    /**
     * Only a null context or message throws here; every other failure is logged and leaves fields
     * at their defaults.
     */
    public RemoteNotificationDataProvider(Context context, RemoteMessage remoteMessage) throws NotificationException {

        if (context == null || remoteMessage == null) {
            throw new NotificationException(context, "RemoteNotificationDataProvider", "RemoteNotificationDataProvider - context/remoteMessage is null.");
        }
        this.context = context;

        // Resource names are resolved at run time. If a name is absent, getIdentifier returns 0
        // and getString then throws Resources.NotFoundException out of the constructor.
        defaultChannelId = context.getString(context.getResources().getIdentifier("default_notification_channel_id", "string", context.getPackageName()));
        defaultChannelName = context.getString(context.getResources().getIdentifier("default_notification_channel_name", "string", context.getPackageName()));

        Map<String, String> messageData = remoteMessage.getData();
        // A notification payload takes priority, so for such messages source, extras and the
        // encrypted fields are not read and no default body is applied.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            messageId = remoteMessage.getMessageId();

        } else if (messageData != null) {

            extras = new JSONObject();

            String encryptedCipher = messageData.get("encryptedCipher");
            String encryptedMessage = messageData.get("encryptedMessage");

            source = messageData.get("source");
            try {
                extras.put("source", source);
            } catch (JSONException e) {
                EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "RemoteNotificationDataProvider parseRemoteMessage : Unable to add extra info to remote notification");
            }
            messageId = messageData.get("id");
            // Both encrypted parts must be non-empty; otherwise title and body stay null and the
            // default body below is used.
            if (!TextUtils.isEmpty(encryptedCipher) && !TextUtils.isEmpty(encryptedMessage)) {
                JsonMessageParser jsonMessageParser = null;
                // Each helper returns null on failure, and that null is passed straight to the
                // next step rather than stopping the chain.
                PrivateKey privateKey = getPrivateKey(context);
                String secretKey = decryptRSABase64(context, encryptedCipher, privateKey);

                String decryptedMessageString =
                    decryptAES(context, secretKey, encryptedMessage);

                try {
                    // Only IllegalStateException from the parser is caught; when it is thrown,
                    // jsonMessageParser stays null and every decrypted field is skipped.
                    jsonMessageParser = new JsonMessageParser(decryptedMessageString);
                } catch (IllegalStateException e) {
                    EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "RemoteNotificationDataProvider parseRemoteMessage : Unable to parse decrypted message data");
                }
                if (jsonMessageParser != null) {
                    // The middle argument is 1 wherever the value is cast to String and 3 wherever
                    // it is cast to Boolean; changing one without the other makes the cast fail.
                    title = (String) jsonMessageParser.getValue("title", 1, "content");
                    body = (String) jsonMessageParser.getValue("body", 1, "content");
                    largeIcon = (String) jsonMessageParser.getValue("large", 1, "icons");
                    groupName = (String) jsonMessageParser.getValue("name", 1, "group");
                    summaryText = (String) jsonMessageParser.getValue("summaryText", 1, "group");
                    priority = (String) jsonMessageParser.getValue("priority", 1, "appearance");
                    // A missing flag comes back null and is turned into false.
                    sound = isBooleanTrue((Boolean) jsonMessageParser.getValue("sound", 3, "appearance"));
                    vibrate = isBooleanTrue((Boolean) jsonMessageParser.getValue("vibrate", 3, "appearance"));
                    lights = isBooleanTrue((Boolean) jsonMessageParser.getValue("lights", 3, "appearance"));
                    lockScreenVisibility = (String) jsonMessageParser.getValue("lockScreenVisibility", 1, "appearance");

                    mainTap = (String) jsonMessageParser.getValue("mainTap", 1, "actions");
                    try {
                        // With a null section, the whole actions, content and group values are
                        // copied into extras; JSONObject.put removes the key instead of storing it
                        // when the value is null.
                        extras.put("actions", jsonMessageParser.getValue("actions", 1, null));
                        extras.put("content", jsonMessageParser.getValue("content", 1, null));
                        extras.put("group", jsonMessageParser.getValue("group", 1, null));
                    } catch (JSONException e) {
                        EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "parseRemoteMessage : Unable to add extra info to remote notification -" + e.getLocalizedMessage());

                    }
                }
            }
            // Applies only on the data-map path: when neither title nor body was found, a
            // localized default body is loaded from resources.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
                body = context.getString(context.getResources().getIdentifier("NOTIFICATION_DEFAULT_BODY", "string", context.getPackageName()));
            }
        }
        if (TextUtils.isEmpty(messageId)) {
            Random random = new Random();
            // nextInt(50) gives 0 to 49, so the id is one of "1" to "50", and a drawn 0 becomes
            // "1"; with only 50 values, two messages can share an id.
            messageId = Integer.toString(random.nextInt(50) + 1);
        }
    }

    /**
     * Returns null when the key pair cannot be loaded. An AsymmetricKeyException is logged here and again
     * by the null check below.
     */
    private PrivateKey getPrivateKey(Context context) {
        PrivateKey privateKey;
        AsymmetricKeyManager keyPairProvider = new AsymmetricKeyManager(context);
        KeyPair keyPair = null;
        try {
            keyPair = keyPairProvider.getKeyPair();
        } catch (AsymmetricKeyException e1) {

            EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "RemoteNotificationDataProvider getPrivateKey - Unable to get key pair");
        }
        if (keyPair == null) {
            EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "getPrivateKey - Unable to get key pair");
            privateKey = null;
        } else {
            privateKey = keyPair.getPrivate();
        }
        return privateKey;
    }

    /**
     * Base64-decodes the wrapped key, decrypts it with RSA-OAEP and returns the raw key bytes
     * Base64-encoded again; any listed exception is logged and null is returned.
     */
    private String decryptRSABase64(Context context, String secretCipher, PrivateKey privateKey) {
        String secretKey = null;

        try {
            byte[] data = Base64.decode(secretCipher, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
            // The explicit spec uses SHA-256 for the OAEP digest but SHA-1 inside MGF1, so the
            // sender has to encrypt with the same pair or doFinal fails with BadPaddingException.
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
            data = cipher.doFinal(data, 0, data.length);

            secretKey = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException | NoSuchAlgorithmException
            | InvalidKeyException | NoSuchPaddingException
            | BadPaddingException | IllegalBlockSizeException
            | InvalidAlgorithmParameterException | UnsupportedOperationException | ProviderException e) {
            EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "decryptRSABase64 : Unable to decrypt RSA - " + e.getLocalizedMessage());
        }
        return secretKey;
    }

    /**
     * Base64-decodes the message and decrypts it with AesDecryptor using the Base64 key string.
     * The text is built with the platform default charset, which is UTF-8 on Android, and the
     * listed exceptions are logged and give null.
     */
    private String decryptAES(Context context, String secretKey, String encryptedMessage) {
        String decryptedMessageString = null;
        try {
            byte[] decodedMessage = AesDecryptor.decrypt(secretKey, Base64.decode(encryptedMessage, Base64.NO_WRAP));
            decryptedMessageString = new String(decodedMessage);
        } catch (IllegalArgumentException | NoSuchAlgorithmException
            | NoSuchPaddingException | InvalidAlgorithmParameterException
            | InvalidKeyException | BadPaddingException
            | IllegalBlockSizeException e) {
            EventLogger.logErrorEvent(context, "remote_notification_event", "RemoteNotificationDataProvider", "decryptAES : Unable to decrypt AES - " + e.getLocalizedMessage());
        }
        return decryptedMessageString;
    }

    private static boolean isBooleanTrue(Boolean o) {
        return o != null && o;
    }
}

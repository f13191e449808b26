/*
 * Builds and posts one notification from a NotificationData payload with MobileNotification
 * helpers, and answers the Cordova callback with the notification id. The builder is filled in
 * this order: content, icons, alert options, then importance or priority, then the tap intent and
 * group handling; only after that is it built and posted. JSON and illegal-argument errors are
 * reported through the callback instead of being thrown.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.oracle.ofsc.notification.legacy.MobileNotification;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

public final class NotifyTask implements Runnable {

   public final CallbackContext callback;
   public final NotificationData data;
   public final MobileNotification notification;

   @Override
   public final void run() {
      try {
         final NotificationCompat.Builder builder = notification.createBuilder();

         // dismiss the notification when it is tapped
         builder.setAutoCancel(true);

         MobileNotification.applyContent(notification, builder, data.getContent());

         notification.applyIconAndImage(builder, data.getIcons());

         // appearance is read lazily into the NotificationData field shared with other users of
         // data, and a missing key throws JSONException.
         if (null == data.appearanceJson) {
            data.appearanceJson = data.json.getJSONObject("appearance");
         }
         MobileNotification.applyAlertOptions(notification, builder, data.appearanceJson);

         // After the first read this check finds the value already cached and reuses it.
         if (null == data.appearanceJson) {
            data.appearanceJson = data.json.getJSONObject("appearance");
         }
         // getString throws if priority is missing, but an empty string is accepted.
         final String priority = data.appearanceJson.getString("priority");
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On Android O and later, priority maps to channel importance. An empty string gives
            // IMPORTANCE_NONE, the four known names give their matching level, and any other text
            // stays at IMPORTANCE_DEFAULT, so "urgent" becomes the default.
            if (!priority.isEmpty()) {
               switch (priority) {
                  case "low":
                     importance = NotificationManager.IMPORTANCE_LOW;
                     break;
                  case "min":
                     importance = NotificationManager.IMPORTANCE_MIN;
                     break;
                  case "high":
                     importance = NotificationManager.IMPORTANCE_HIGH;
                     break;
                  case "max":
                     importance = NotificationManager.IMPORTANCE_MAX;
                     break;
               }
            } else {
               importance = NotificationManager.IMPORTANCE_NONE;
            }
            MobileNotification.createDefaultChannel(notification, importance);
         } else {
            // Before O, the raw priority string goes to the builder instead of a channel.
            MobileNotification.applyPriority(notification, builder, priority);
         }

         // An id of 0 means the payload had none. A new row id is used instead. The id is sent
         // back to the caller as a string.
         long notificationId = data.getId();
         if (0 == notificationId) {
            notificationId = data.getRowId();
         }
         // Success is sent before the tap intent, group and post steps, so an exception in those
         // steps reaches reportError after the caller already has the id.
         callback.success(notificationId + "");

         MobileNotification.buildTapIntent(notification, builder, notificationId, data);

         MobileNotification.showGroupNotification(notification, builder, notificationId, data.getGroup());

         // The long id is folded into an int with a remainder: 2147483650 % 2147483647 = 3, and
         // ids below Integer.MAX_VALUE pass through unchanged.
         notification.getNotificationManager().notify((int) (notificationId % Integer.MAX_VALUE), builder.build());
      } catch (final JSONException e) {
         notification.reportError("Error occurs while JSON parsing", e.getMessage(), callback);
      } catch (final IllegalArgumentException e) {
         notification.reportError("Unable to get a legal or appropriate argument", e.getMessage(), callback);
      }
   }

   public NotifyTask(final MobileNotification notification,
                     final NotificationData data,
                     final CallbackContext callback) {
      this.notification = notification;
      this.data = data;
      this.callback = callback;
   }
}

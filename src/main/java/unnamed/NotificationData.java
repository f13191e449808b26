package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily read parts of a notification JSON payload.
 */
public final class NotificationData {

   /**
    * Zero means "not read yet", so an id or row id that really is 0 is recomputed on every
    * call.
    */
   public long cachedId;
   public long cachedRowId;

   public String tag;
   public final JSONObject json;
   public final NotificationDatabase store;

   public JSONObject contentJson;
   public JSONObject iconsJson;
   public JSONObject groupJson;
   public JSONObject appearanceJson;
   public JSONObject extrasJson;

   public NotificationData(final JSONObject json, final NotificationDatabase store) {
      this.json = json;
      this.store = store;
   }

   public NotificationData(final JSONObject json, final NotificationDatabase store, final String tag) {
      this(json, store);
      this.tag = tag;
   }

   public final JSONObject getContent() throws JSONException {
      if (null == this.contentJson) {
         // getJSONObject throws JSONException when the key is missing or not an object. The cache
         // then stays null and the next call tries again.
         this.contentJson = this.json.getJSONObject("content");
      }
      return this.contentJson;
   }

   public final long getRowId() {
      if (0 == this.cachedRowId) {
         // If the call returns 0, it runs again on the next getRowId().
         this.cachedRowId = this.store.insertNotification();
      }
      return this.cachedRowId;
   }

   public final JSONObject getGroup() throws JSONException {
      if (null == this.groupJson) {
         this.groupJson = this.json.getJSONObject("group");
      }
      return this.groupJson;
   }

   public final JSONObject getIcons() throws JSONException {
      if (null == this.iconsJson) {
         this.iconsJson = this.json.getJSONObject("icons");
      }
      return this.iconsJson;
   }

   public final long getId() throws JSONException {
      if (0 == this.cachedId) {
         // A missing or null id gives 0, which NotifyTask treats as having no id.
         this.cachedId = !this.json.isNull("id") ? this.json.getLong("id") : 0;
      }
      return this.cachedId;
   }
}

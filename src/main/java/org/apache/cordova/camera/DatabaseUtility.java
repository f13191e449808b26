/*
 * Static helpers that keep the local image table and the upload event table in step with capture
 * and upload work. Captured images and per-chunk rows are inserted into ImageDatabase as JSON
 * payloads, and those rows later get their server upload details. Image rows are removed together
 * with their local image and thumbnail files, either on request or once they pass the retention
 * period. Event rows in UploadEventDatabase are removed after an upload. Most helpers catch their
 * exceptions and report failure only through a null or false return, or not at all.
 */
package org.apache.cordova.camera;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.camera.multipicture.StorageHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageDatabase;
import unnamed.UploadBatchSizes;
import unnamed.UploadEvent;
import unnamed.UploadEventDatabase;
import unnamed.UploadStatus;

public class DatabaseUtility {
    private static final String TAG = "DatabaseUtility";
    /**
     * Set by the constructor; the static helpers ignore it and use the context passed to each
     * call.
     */
    Context mContext;

    public DatabaseUtility(Context mContext) {
        this.mContext = mContext;
    }

    private static DatabaseUtility databaseUtility;

    /**
     * Creates the instance on the first call only; later calls return that instance even when
     * given a different context.
     */
    public static DatabaseUtility getInstance(Context mContext) {
        if (databaseUtility == null)
            databaseUtility = new DatabaseUtility(mContext);
        return databaseUtility;
    }
    /**
     * Builds the Image row for a newly captured picture from the configuration and the image and
     * thumbnail URIs, flagged as upload in progress and not yet to be uploaded. Returns the image
     * id derived from the image URI, or null when a JSON put fails or the insert returns 0.
     */
    public static String saveImageIntoLocalDB(Context context, final Uri imageUri, final Uri thumbnailUri, PropertyConfiguration propertyConfiguration) {
        JSONObject payload = new JSONObject();
        String imageId = null;
        long resultCode;
        try {
            imageId = CameraUtils.getImageID(imageUri);

            payload.put("imageID", imageId);
            payload.put("uploadIn_progress",Constants.TRUE);
            payload.put("ImagePath", imageUri.toString());
            payload.put("ThumbnailPath", thumbnailUri.toString());
            payload.put("toBeUploaded", Constants.FALSE);
            payload.put("Entity", propertyConfiguration.getEntity());
            payload.put("EntityID", propertyConfiguration.getEntityID());
            payload.put("PropertyID", propertyConfiguration.getPropertyID());
            payload.put("MaxCount", propertyConfiguration.getMaxCount());
            payload.put("UserID", propertyConfiguration.getUserID());
            payload.put("size", CameraUtils.getImageFileSize(imageUri));
            payload.put("storage_provider", propertyConfiguration.getStorageProvider());
            payload.put("application_label", propertyConfiguration.getApplicationLabel());
            payload.put("token_api", propertyConfiguration.getTokenApi());

            payload.toString();

            ImageDatabase pwaDB = ImageDatabase.getInstance(context);
            resultCode = pwaDB.insert(payload);

        } catch (JSONException ex) {
            ex.getMessage();
            return null;
        }

        if (resultCode==0)
            return null;

        return imageId;
    }

    /**
     * Looks up the row by image id and deletes the local file at its absolute_path, then the row.
     * A missing row does nothing. Any exception is swallowed, including one for a row without
     * absolute_path, so the row survives if the file step throws.
     */
    public static void deleteUploadedImage(Context context, String imageId) {
        try {
            ImageDatabase pwaDB = ImageDatabase.getInstance(context);
            JSONObject result = pwaDB.getImage(imageId);
            if (result!=null) {
                String filePath = result.getString("absolute_path");
                if (filePath != null) {
                    Uri mImageUri = Uri.parse(filePath);
                    CameraUtils.getImageFileName(mImageUri);
                    //To delete local file
                    StorageHandler.deleteUploadedImage(filePath);
                    //To delete uploaded image in db
                    pwaDB.deleteImage(imageId);
                }
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * Returns true when at least one Image row has exactly this absolute_path; any query error
     * leaves the result false.
     */
    public static boolean checkImageExistInLocalDB(Context context, final String imagePath) {
        ImageDatabase pwaDB = ImageDatabase.getInstance(context);
        boolean exists = false;
        Cursor cursor = null;
        try {
            if (!pwaDB.isOpen()) {
                pwaDB.open();
            }
            // The finally block ends the transaction only when it was begun, so a failed begin
            // is not followed by endTransaction.
            pwaDB.database.beginTransactionNonExclusive();
            cursor = pwaDB.database.rawQuery("select * from Image where absolute_path= ?", new String[]{imagePath});
            pwaDB.database.setTransactionSuccessful();
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            SQLiteDatabase database = pwaDB.database;
            // endTransaction runs only inside a transaction that was begun; because
            // setTransactionSuccessful ran after the query, the read commits normally.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        }
        return exists;
    }

    /**
     * Stores the file id, upload URL and upload info on each listed image's row, in array order.
     * It returns false at the first entry without file_id or uploadURL, which leaves earlier
     * entries already updated and later ones untouched. It also returns false on any JSON or URL
     * error.
     */
    public static boolean updateImageDetailsBasedImageID( Context context,JSONArray attachmentJSON) {
        try {

            int batchsize = attachmentJSON.length();
            for (int index = 0; index < batchsize; index++) {
                JSONObject attachmentDetails = null;
                try {
                    attachmentDetails = attachmentJSON.getJSONObject(index);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                String imageId = attachmentDetails.getString("imageID");
                String fileId,uploadUrl;
                JSONObject upload_info = null;
                if (attachmentDetails.has("file_id"))
                    fileId = attachmentDetails.getString("file_id");
                else
                    return false;

                if (attachmentDetails.has("uploadURL"))
                    uploadUrl = attachmentDetails.getString("uploadURL");
                else
                    return false;

                // When uploadInfo is present, the full upload URL is kept inside it as
                // attachmentInfo, and the stored URL is cut to the protocol, "://", the host and a
                // trailing "/".
                if (attachmentDetails.has("uploadInfo")) {
                    upload_info = attachmentDetails.getJSONObject("uploadInfo");
                    upload_info.put("attachmentInfo",uploadUrl);
                    URL protocolNHost = new URL(attachmentDetails.getString("uploadURL"));
                    uploadUrl= protocolNHost.getProtocol() + "://" + protocolNHost.getHost() + "/";
                }
                String PropertyId = attachmentDetails.getString("propertyID");
                // byPropertyId is shared static state. The first batch seen for a property sets
                // that property's size to the whole array length, for example 3 for a three-entry
                // array, and later batches for the same property leave it unchanged.
                HashMap<String, Integer> property = UploadBatchSizes.byPropertyId;
                if (!property.containsKey(PropertyId)) {
                    property.put(PropertyId, batchsize);
                }
                ImageDatabase pwaDB = ImageDatabase.getInstance(context);
                pwaDB.updateUploadDetails(imageId, fileId,uploadUrl,upload_info);
            }
        } catch (JSONException | MalformedURLException ex) {
            ex.getLocalizedMessage();
            return false;
        }
        return true;
    }

    /**
     * Inserts a separate Image row for one chunk of a parent upload. It copies the parent's
     * entity, user, server and provider fields and points both the image and thumbnail paths at
     * the chunk file. Returns ImageName, or null on a JSON error or an insert result of 0.
     */
    public static String createImageForChunk(JSONObject payload, int chunkSize, int chunkOffset, String dirFilePath, Context context, String ImageName) {

        JSONObject aData = new JSONObject();
        JSONObject aUploadInfo = new JSONObject();
        long resultCode;
        try {
            String parentId = payload.getString("image_id");
            aData.put("imageID", ImageName);
            aData.put("uploadIn_progress",Constants.TRUE);
            aData.put("ImagePath", dirFilePath);
            aData.put("ThumbnailPath", dirFilePath);
            aData.put("toBeUploaded",Constants.FALSE);
            aData.put("Entity", payload.getString("entity"));
            aData.put("EntityID",payload.getString("entity_id"));
            aData.put("PropertyID", payload.getString("property_id"));
            aData.put("UserID", payload.getString("user_id"));
            aData.put("size", chunkSize + "");
            aData.put("parent_id",parentId);
            aData.put("server_url_to_upload",payload.getString("server_url_to_upload"));
            aData.put("storage_provider", payload.getString("storage_provider"));
            // A fresh copy of the parent's upload_info string gets totalsize (the parent's full
            // size) and chunkoffset, so each chunk row records where it sits; the parent payload
            // is not changed.
            JSONObject upload_info = new JSONObject(payload.getString("upload_info"));
            upload_info.put("totalsize", payload.getString("size"));
            upload_info.put("chunkoffset", chunkOffset);
            aData.put("upload_info", upload_info.toString());
            aData.put("application_label", payload.getString("application_label"));
            aData.put("token_api", payload.getString("token_api"));

            ImageDatabase pwaDB = ImageDatabase.getInstance(context);

            resultCode = pwaDB.insert(aData);
        } catch (JSONException ex) {
            ex.getMessage();
            return null;

        }
        if (resultCode == 0)
            return null;
        else
            return ImageName;
    }

    /**
     * Derives the thumbnail path from the image path instead of reading it from the row. For
     * "/d/img.jpg" the parent is "/d" and the name without ".jpg" is "img", giving
     * "/d/thumbnail/img_thumbnail.jpg". Every ".jpg" in the name is removed, not only the
     * extension.
     */
    private static String getThumbnailPathFor(final String fullImagePath)
    {
        Uri mFileUri = Uri.parse(fullImagePath);
        File mFile = new File(mFileUri.getPath());
        return new StringBuilder(mFile.getParent())
                .append("/")
                .append(Constants.THUMBNAIL_PATH)
                .append("/")
                .append(mFile.getName().replace(Constants.JPEG_EXTENSION, ""))
                .append("_")
                .append(Constants.THUMBNAIL_PATH)
                .append(Constants.JPEG_EXTENSION)
                .toString();
    }

    /**
     * Deletes the Event rows whose event_id matches the stored event; when no event exists,
     * nothing happens. Lock and other errors are swallowed, and ending the transaction without
     * marking it successful rolls the delete back.
     */
    public static void cleanupUpload(Context context,String eventID)
    {
        UploadEventDatabase eventDatabase = UploadEventDatabase.getInstance(context);
        UploadEvent eventDetails = eventDatabase.getEvent(eventID);
        if(eventDetails != null)
        {
            String storedEventId = eventDetails.eventId;
            try {
                if (!eventDatabase.isOpen()) {
                    eventDatabase.open();
                }
                eventDatabase.database.beginTransaction();
                eventDatabase.database.delete("Event", "event_id= ?", new String[]{storedEventId});
                eventDatabase.database.setTransactionSuccessful();
            } catch (SQLiteDatabaseLockedException ex) {
                ex.getMessage();
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                SQLiteDatabase database = eventDatabase.database;
                if (database != null && database.inTransaction()) {
                    eventDatabase.database.endTransaction();
                }
            }
        }
    }

    /**
     * Local files are deleted only if the upload status allows it. The database row is
     * deleted in every case. A JSON error is rethrown unchecked.
     */
    public static void deleteImagesFromLocalStorageAndDB(Context context,String imageID,String entityID, String propertyID, String userID) {
        try {
            JSONObject imageData = ImageDatabase.getInstance(context).getImage(imageID);

            if (imageData != null && imageData.length() > 0) {
                UploadStatus uploadStatus = UploadStatus.getInstance(context);
                if (uploadStatus.mayDeleteLocalFiles(imageData)) {
                    final String imageLocalPath = imageData.getString("absolute_path");
                    // The thumbnail path is rebuilt from the image path, so a thumbnail stored at
                    // any other path is not removed here.
                    final String thumbnailLocalPath = getThumbnailPathFor(imageLocalPath);
                    // Delete image from local folder
                    StorageHandler.deleteFileAndParentFoldersIfEmpty(Uri.parse(imageLocalPath).getPath());
                    // Delete thumbnail from local folder
                    StorageHandler.deleteFileAndParentFoldersIfEmpty(Uri.parse(thumbnailLocalPath).getPath());
                }
            }

            // The row is matched by user, image, property and entity ids, and it is deleted even
            // when the status check kept the files.
            ImageDatabase.getInstance(context).deleteImage(userID, imageID, propertyID, entityID);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sweeps saved images and removes those older than the retention period. created_at is read as
     * epoch milliseconds and whole days are counted by integer division. With the limit of 41
     * days, an image 42.5 days old counts as 42 and is removed, while one 41.9 days old counts as
     * 41 and is kept.
     */
    public static void deleteSavedActivitiesBasedOnRetentionPeriod(Context context) {
        JSONArray savedActivities = ImageDatabase.getInstance(context).getSavedImages();
        if (savedActivities != null && savedActivities.length() > 0) {
            for (int i = 0; i < savedActivities.length(); i++) {
                try {
                    JSONObject kvp = savedActivities.getJSONObject(i);
                    String entityID = kvp.getString("entity_id");
                    String timeStamp = kvp.getString("created_at");
                    String imageID = kvp.getString("image_id");
                    String propertyID = kvp.getString("property_id");
                    String userID = kvp.getString("user_id");

                    long savedTime = Long.parseLong(timeStamp);

                    long elapsedDays = (System.currentTimeMillis() - savedTime) / DateUtils.DAY_IN_MILLIS;

                    if (elapsedDays > Constants.RETENTION_PERIOD_IN_DAYS) {
                        deleteImagesFromLocalStorageAndDB(context, imageID, entityID,propertyID,userID);
                    }
                } catch (JSONException ex) {
                    // A row missing any of the five keys is skipped, and the sweep moves on to the
                    // next row.
                    ex.getLocalizedMessage();
                }
            }
        }
    }
}

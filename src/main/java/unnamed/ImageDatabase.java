/*
 * Keeps one row per image in the "Image" table of "camera_images.db" behind a singleton. COLUMNS
 * maps incoming payload keys to column names and drives both CREATE TABLE and insert. Every method
 * reaches the database through db(), which opens it on first use, and rows are found by image_id
 * for reading, updating and deleting. Every column except created_at holds text.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local table "Image": one row per captured image (or upload chunk) waiting for upload.
 */
public final class ImageDatabase extends SQLiteOpenHelper {

    /** Payload keys and the columns they are stored in. */
    private static final String[][] COLUMNS = {
            {"imageID", "image_id"}, {"uploadIn_progress", "upload_in_progress"}, {"ImagePath", "absolute_path"},
            {"ThumbnailPath", "thumbnail_path"}, {"toBeUploaded", "to_be_uploaded"}, {"Entity", "entity"},
            {"EntityID", "entity_id"}, {"PropertyID", "property_id"}, {"MaxCount", "max_count"},
            {"UserID", "user_id"}, {"size", "size"}, {"storage_provider", "storage_provider"},
            {"application_label", "application_label"}, {"token_api", "token_api"}, {"parent_id", "parent_id"},
            {"server_url_to_upload", "server_url_to_upload"}, {"upload_info", "upload_info"}};

    /**
     * Set once by getInstance and built from the application context.
     */
    public static ImageDatabase instance;

    /**
     * Stays null until db() opens it on the first query.
     */
    public SQLiteDatabase database;

    private ImageDatabase(Context context) {
        super(context, "camera_images.db", null, 1);
    }

    public static synchronized ImageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ImageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The first pair adds "image_id TEXT, " and the fixed tail closes the statement, giving 20
        // columns: 17 from COLUMNS plus file_id, upload_url and created_at. image_id has no UNIQUE
        // constraint, so one id can occupy several rows.
        StringBuilder sql = new StringBuilder("CREATE TABLE Image (");
        for (String[] column : COLUMNS) {
            sql.append(column[1]).append(" TEXT, ");
        }
        db.execSQL(sql.append("file_id TEXT, upload_url TEXT, created_at INTEGER)").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void open() {
        database = getWritableDatabase();
    }

    /**
     * A handle that is null or was closed is replaced before use, so each public method can be
     * called without opening first.
     */
    private SQLiteDatabase db() {
        if (!isOpen()) {
            open();
        }
        return database;
    }

    /**
     * Inserts a row from a payload; returns its row id, or 0 when nothing was written.
     */
    public long insert(JSONObject payload) {
        ContentValues values = new ContentValues();
        for (String[] column : COLUMNS) {
            // Keys absent from the payload are left out, so their columns stay NULL. Present
            // values, numbers and booleans included, go in as their String.valueOf text; for
            // example, MaxCount 5 is stored as "5".
            if (payload.has(column[0])) {
                values.put(column[1], String.valueOf(payload.opt(column[0])));
            }
        }
        // created_at is the only column written as a number, in milliseconds since the epoch.
        values.put("created_at", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 on failure, and max turns that into 0, the value
        // callers test for.
        return Math.max(db().insert("Image", null, values), 0);
    }

    /**
     * The row of an image with every column, or null.
     */
    public JSONObject getImage(String imageId) {
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor cursor = db().rawQuery("SELECT * FROM Image WHERE image_id = ?", new String[]{imageId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // getString returns null for a NULL column, and JSONObject.put with a null value
                // drops the key, so unset columns are absent from the row object rather than
                // present as null.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            return row;
        } catch (JSONException e) {
            return null;
        }
    }

    public void deleteImage(String imageId) {
        // Removes every row with that image_id, since the column is not unique.
        db().delete("Image", "image_id = ?", new String[]{imageId});
    }

    public void deleteImage(String userId, String imageId, String propertyId, String entityId) {
        db().delete("Image", "user_id = ? AND image_id = ? AND property_id = ? AND entity_id = ?",
                new String[]{userId, imageId, propertyId, entityId});
    }

    public void updateUploadDetails(String imageId, String fileId, String uploadUrl, JSONObject uploadInfo) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        values.put("upload_url", uploadUrl);
        // upload_info is replaced only when one is given, so passing null keeps the stored value
        // while file_id and upload_url are still overwritten.
        if (uploadInfo != null) {
            values.put("upload_info", uploadInfo.toString());
        }
        db().update("Image", values, "image_id = ?", new String[]{imageId});
    }

    /**
     * Every saved row: entity_id, created_at (ms), image_id, property_id, user_id.
     */
    public JSONArray getSavedImages() {
        // created_at is read with getString, so the page receives the millisecond count as a
        // string; rows come in the database's own order.
        JSONArray rows = new JSONArray();
        try (Cursor cursor = db().rawQuery(
                "SELECT entity_id, created_at, image_id, property_id, user_id FROM Image", null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return rows;
    }
}

package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fix as the page gets it (time in seconds), and the reset of the users' active state before a
 * new user becomes the active one.
 */
public final class LocationPoint {
    public Location location;
    public SQLiteDatabase database;

    public LocationPoint(Location location) {
        this.location = location;
    }

    public LocationPoint(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Needs the Location constructor. After the database constructor, location is null.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Milliseconds become whole seconds, rounded: 1500 ms gives 2 and 1499 ms gives 1.
            json.put("time", Math.round(location.getTime() / 1000.0));
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("altitude", location.getAltitude());
            json.put("speed", location.getSpeed());
            json.put("accuracy", location.getAccuracy());
            json.put("bearing", location.getBearing());
            json.put("provider", location.getProvider());
        } catch (JSONException e) {
            e.getMessage();
        }
        return json;
    }

    /**
     * Stops every active user; their unsent points stay to be sent.
     */
    public final void reset() {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        // Needs the database constructor. Only rows in state 1 change, so finished rows (state 2)
        // keep their state.
        database.update("user", values, "state = ?", new String[] {"1"});
    }
}

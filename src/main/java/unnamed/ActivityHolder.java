/*
 * Keeps an activity handed in as an AppCompatActivity in a final field typed as a plain Activity.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(AppCompatActivity activity) {
        this.activity = activity;
    }
}

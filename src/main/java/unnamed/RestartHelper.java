package unnamed;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.oracle.geolocation.workManager.RouteActivationTask;

/**
 * Starts the geolocation services through WorkManager: type 1 the gatherer, 2 both, 3 the sender.
 * The work carries the tags that deactivate cancels.
 */
public final class RestartHelper {

    public static void restart(Context context, int type) {
        // Every type other than 1 or 3 means both services.
        String serviceType = type == 1 ? "GathererService" : type == 3 ? "SenderService" : "GeoLocationService";
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RouteActivationTask.class)
                .setInputData(new Data.Builder().putString("SERVICE_TYPE", serviceType).build());
        // Type 1 gets only the gatherer tag, type 3 only the sender tag, and all others get both.
        // Cancelling one tag then stops only its own work.
        if (type != 3) {
            builder.addTag("work_tag_gatherer");
        }
        if (type != 1) {
            builder.addTag("work_tag_sender");
        }
        WorkManager.getInstance(context).enqueue(builder.build());
    }
}

package unnamed;

import android.app.AlertDialog;

/**
 * Shows an error message in a dialog with an OK button over the held activity.
 */
public final class ShowErrorDialogRunnable implements Runnable {
    public final ActivityHolder activityHolder;
    public final String message;

    public ShowErrorDialogRunnable(ActivityHolder activityHolder, String message) {
        this.activityHolder = activityHolder;
        this.message = message;
    }

    /**
     * Run on the main thread while the activity is alive. The OK button has no listener, so
     * tapping it only dismisses the dialog.
     */
    @Override
    public void run() {
        new AlertDialog.Builder(activityHolder.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

/*
 * write creates the public Downloads folder when needed and writes the bytes to a file of that
 * name. run reports the outcome: a failed write goes to the plugin's download error display
 * together with the callback, which may be null. Success answers the callback only when there is
 * one.
 */
package unnamed;

import android.os.Environment;

import com.oracle.ofsc.file.File;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;

/**
 * Writes the given bytes into the public Downloads folder under fileName. With no callback (a
 * download whose call was already answered) only a failure is shown.
 */
public final class SaveFileTask implements Runnable {
    public final File plugin;
    public final String fileName;
    public final byte[] data;
    public final CallbackContext callbackContext;

    public SaveFileTask(File plugin, String fileName, byte[] data, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.data = data;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        try {
            write(fileName, data);
        } catch (IOException e) {
            plugin.showDownloadError("Error during saving file to Download folder", callbackContext);
            return;
        }
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    public static java.io.File write(String fileName, byte[] data) throws IOException {
        java.io.File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false when the folder already exists, so its result is ignored; a folder
        // that could not be made shows up as a failing open below.
        folder.mkdirs();
        java.io.File file = new java.io.File(folder, fileName);
        // An existing file with the same name is overwritten. try-with-resources closes the stream
        // even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}

/*
 * Runs one of three NFC actions for NfcPlugin, picked by the action code, and answers through the
 * Cordova callback. Code 0 closes plugin.a if it is connected, code 1 clears plugin.h and disables
 * reader mode, and any other value registers the plugin's NDEF push message and completion
 * callback. The push case stores the callback in plugin.j and keeps it open for later results.
 */
package unnamed;

import android.nfc.NfcAdapter;
import android.util.Log;

import com.chariotsolutions.nfc.plugin.NfcPlugin;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Runs one NFC plugin action: close the tag connection, disable reader mode, or start NDEF push sharing.
 */
public final class NfcTask implements Runnable {

   public final int action;
   public final NfcPlugin plugin;
   public final CallbackContext callback;

   @Override
   public final void run() {
      switch (action) {
         default:
            // Push needs an adapter and push enabled; if either is missing, its own error code is
            // sent and nothing is registered.
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(plugin.c());
            // Check for available NFC Adapter
            if (null == adapter) {
               callback.error("NO_NFC");
               return;
            } else if (!adapter.isNdefPushEnabled()) {
               callback.error("NDEF_PUSH_DISABLED");
               return;
            }
            adapter.setNdefPushMessage(plugin.e, plugin.c());
            adapter.setOnNdefPushCompleteCallback(plugin, plugin.c());
            // NO_RESULT with keepCallback leaves the callback open, so a later result can still go
            // out through the one kept in plugin.j.
            final PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            plugin.j = callback;
            callback.sendPluginResult(result);
            break;
         case 1:
            // plugin.h is cleared even when the device has no adapter, and success is reported
            // either way.
            plugin.h = null;
            final NfcAdapter adapter2 = NfcAdapter.getDefaultAdapter(plugin.c());
            if (null != adapter2) {
               adapter2.disableReaderMode(plugin.c());
            }
            callback.success();
            break;
         case 0:
            try {
               // Having nothing to close still counts as success. plugin.a is set to null only
               // after close returns, so a close that throws leaves it in place.
               if (null != plugin.a && plugin.a.isConnected()) {
                  plugin.a.close();
                  plugin.a = null;
               }
               callback.success();
            } catch (IOException e) {
               Log.e("NfcPlugin", "Error closing nfc connection", e);
               callback.error("Error closing nfc connection " + e.getLocalizedMessage());
            }
            break;
      }
   }

   public NfcTask(NfcPlugin plugin,
                  CallbackContext callback,
                  int action) {
      this.action = action;
      this.plugin = plugin;
      this.callback = callback;
   }
}

package unnamed;

import android.webkit.ValueCallback;

/**
 * Receives the result of injected script; nothing uses it.
 */
public final class ScriptResultCallback implements ValueCallback<String> {

    @Override
    public void onReceiveValue(String value) {
    }
}

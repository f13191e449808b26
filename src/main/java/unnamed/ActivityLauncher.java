/*
 * Launches an activity-result request under a fixed key. It looks that key up in the registry's
 * c_2 map and passes the stored Integer, the contract and the input to registry.b; unregister()
 * passes the key to registry.f.
 */
package unnamed;

import java.util.HashMap;

public final class ActivityLauncher extends ResultLauncher<Object> {

    public final String key;
    public final ActivityResultContract contract;
    public final androidx.activity.result.a registry;

    public ActivityLauncher(androidx.activity.result.a registry, String key, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    public final void launch(Object input) {
        androidx.activity.result.a registry = this.registry;
        HashMap hashMap = registry.c_2;
        String str = this.key;
        Integer num = (Integer) hashMap.get(str);
        ActivityResultContract contract = this.contract;
        if (num != null) {
            // The key is added to e before b runs and removed again if b throws, so a failed
            // launch does not leave it in e; an unregistered key throws before e is touched.
            registry.e.add(str);
            try {
                registry.b(num.intValue(), contract, input);
            } catch (Exception e) {
                registry.e.remove(str);
                throw e;
            }
        } else {
            throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
        }
    }

    public final void unregister() {
        this.registry.f(this.key);
    }
}

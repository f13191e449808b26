package unnamed;

/**
 * Small state helpers shared by the plugins.
 */
public final class StateUtils {

    /**
     * The app's visibility as stored under APP_VISIBILITY_KEY: 1 is "FOREGROUND", 2 is "BACKGROUND".
     */
    public static String visibilityState(int state) {
        return state == 1 ? "FOREGROUND" : "BACKGROUND";
    }
}

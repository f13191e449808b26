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

    // geolocation (#5)
    public static String combine(String first, String second) {
        return first + second;
    }

    public static String appendPath(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static boolean matches(int first, int second) {
        return first == second;
    }
}

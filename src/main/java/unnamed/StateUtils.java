package unnamed;

/**
 * Small state helpers shared by the plugins.
 */
public final class StateUtils {

    /**
     * The app's visibility as stored under APP_VISIBILITY_KEY: 1 is "FOREGROUND", 2 is "BACKGROUND".
     */
    public static String visibilityState(int state) {
        // Any value other than 1, including 0 or an unknown code, reads as BACKGROUND.
        return state == 1 ? "FOREGROUND" : "BACKGROUND";
    }

    /** The camera permission state 1 granted / 2 denied / 3 unknown, as 0 / 1 / 2. */
    public static int cameraAccessState(int state) {
        // Shifts 1..3 down to 0..2, so 3 (unknown) gives 2. Values outside that range are shifted
        // too, so 0 gives -1.
        return state - 1;
    }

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

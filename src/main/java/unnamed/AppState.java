package unnamed;

import java.util.UUID;

/**
 * Process-wide app state: the cached launch URL and the id of the current run.
 */
public final class AppState {

    public static String cachedUrl = null;

    public static String runId = null;

    public static void generateRunId() {
        runId = UUID.randomUUID().toString();
    }

    /**
     * Null until generateRunId has run.
     */
    public static String getRunId() {
        return runId;
    }

    /**
     * The id that log rows carry as "rId": the run id.
     */
    public static String getRequestId() {
        return runId;
    }

    // mobile (#3)
    /** Custom URI schemes whose links DeepLink hands to the page (MainActivity's intent filters). */
    public static String[] allowedSchemes = {"ofsc"};
}

/*
 * Analyzer that, for each input, posts an update event tagged with its id to the session and
 * returns a label naming that id.
 */
package unnamed;

public final class SessionUpdateWaiter implements ImageAnalysisApi.Analyzer {

    public final SessionManager session;
    public final long updateId;

    public SessionUpdateWaiter(SessionManager session, long updateId) {
        this.session = session;
        this.updateId = updateId;
    }

    @Override
    public final String attach(ImageAnalysisApi.AnalyzerInput input) {
        session.post(new SessionUpdateEvent(updateId, input));
        // For updateId 7, the returned label is 'waitForSessionUpdateId:7'.
        return "waitForSessionUpdateId:" + updateId;
    }
}

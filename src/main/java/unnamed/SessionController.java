/*
 * Interface to enable, disable, cancel and release a session and to read its mode, status and
 * request state.
 */
package unnamed;

public interface SessionController {
    void cancel();
    void disable();
    void enable();
    int getMode();
    RequestState getRequestState();
    int getStatus();
    void release();
}

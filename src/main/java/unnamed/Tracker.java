package unnamed;

/**
 * Read access to a count, timestamp and dispatcher, plus a listener setter.
 */
public interface Tracker {

   int getCount();

   Bundle2 getDispatcher();

   long getTimestamp();

   void setListener(final Actions.ActionListener listener);
}

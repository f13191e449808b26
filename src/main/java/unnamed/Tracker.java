package unnamed;

/**
 * Read access to a count, timestamp and dispatcher, plus writing into an exif builder.
 */
public interface Tracker {

   int getCount();

   Bundle2 getDispatcher();

   long getTimestamp();

   void setListener(final ExifData.Builder builder);
}

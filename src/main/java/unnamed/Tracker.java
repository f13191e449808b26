package unnamed;

/**
 * Read access to a rotation, timestamp and dispatcher, plus writing into an exif builder.
 */
public interface Tracker {

   int getRotationDegrees();

   Bundle2 getDispatcher();

   long getTimestamp();

   void populateExifData(final ExifData.Builder builder);
}

/*
 * Copies a fixed set of EXIF tags from one image to another in three steps. First the caller sets
 * an in file and an out file, then readExifData loads the tags into a map, then writeExifData sets
 * them on the out file and saves it. getOrientation and resetOrientation work on that map between
 * the read and the write. This lets a caller read the source orientation and then write a normal
 * one after rotating the pixels.
 */
package org.apache.cordova.camera;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the EXIF tags of one JPEG (a file, its bytes or an open ExifInterface) onto another file.
 */
public class ExifHelper {

    /**
     * Only these tags are copied; any other tag on the in file is left behind.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD};

    private ExifInterface inFile;
    private ExifInterface outFile;
    /**
     * Maps tag name to value from the last readExifData; it stays filled after a write, so one
     * read can feed several writes.
     */
    private final Map<String, String> values = new HashMap<>();

    public void createInFile(String filePath) throws IOException {
        inFile = new ExifInterface(filePath);
    }

    public void createInFile(ExifInterface exif) {
        inFile = exif;
    }

    public void createInFile(byte[] jpeg) throws IOException {
        inFile = new ExifInterface(new ByteArrayInputStream(jpeg));
    }

    public void createOutFile(String filePath) throws IOException {
        outFile = new ExifInterface(filePath);
    }

    /**
     * Reads the tags of the in file; a missing in file reads none.
     */
    public void readExifData() {
        values.clear();
        if (inFile != null) {
            for (String tag : TAGS) {
                String value = inFile.getAttribute(tag);
                if (value != null) {
                    values.put(tag, value);
                }
            }
        }
    }

    /**
     * The EXIF orientation value read (1 is normal), 0 when there is none.
     */
    public int getOrientation() {
        String orientation = values.get(ExifInterface.TAG_ORIENTATION);
        return orientation == null ? 0 : Integer.parseInt(orientation);
    }

    public void resetOrientation() {
        // Puts the normal orientation into the map even when the in file had none, so the next
        // write always sets it.
        values.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }

    public void writeExifData() throws IOException {
        if (outFile == null) {
            // Calling writeExifData before createOutFile fails here with an IOException rather
            // than with a null reference.
            throw new IOException("No EXIF out file");
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            outFile.setAttribute(entry.getKey(), entry.getValue());
        }
        // Tags already on the out file that are not in the map keep their values; only the mapped
        // tags are overwritten.
        outFile.saveAttributes();
    }
}

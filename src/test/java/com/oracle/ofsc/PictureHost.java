/*
 * Prints to the host console two things: every .jpg under the app's external "images" folder and
 * under its cache directory, each with its pixel size and byte length; then every row of the Image
 * table. images walks both folders through the recursive list, then opens the ImageDatabase if it
 * is closed and dumps each row.
 */
package com.oracle.ofsc;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;

import java.io.File;

import unnamed.ImageDatabase;

/**
 * Console help for the camera area: shows the pictures the app wrote and its Image table rows.
 */
public class PictureHost {

    public static void images(AppHost host) {
        list(host, new File(host.app.getExternalFilesDir(null), "images"));
        list(host, host.app.getCacheDir());
        ImageDatabase images = ImageDatabase.getInstance(host.app);
        // The database is opened only when it isn't open already.
        if (!images.isOpen()) {
            images.open();
        }
        try (Cursor cursor = images.database.rawQuery("SELECT * FROM Image", null)) {
            while (cursor.moveToNext()) {
                // Runs of whitespace collapse to one space, so each row prints on a single line.
                host.print("row " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
            }
        }
    }

    private static void list(AppHost host, File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder or one that isn't a directory, so such a
        // folder is skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders are walked depth first, so pictures at any depth are listed.
                list(host, file);
            } else if (file.getName().endsWith(".jpg")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                host.print("file " + file + " " + options.outWidth + "x" + options.outHeight + " " + file.length() + " bytes");
            }
        }
    }
}

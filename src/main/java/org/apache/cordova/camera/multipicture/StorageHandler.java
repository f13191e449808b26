/*
 * Lays out and manages the on-device folders for a multi-picture capture session, and estimates
 * whether enough storage is free. createMultiplePictureDirectory must run first: it chooses the
 * session folder under the app's external files directory, sets imagePath, thumbnailPath and
 * spritePath, and creates those folders. Later calls such as createNewFile, createSpriteImage,
 * deleteImage, getImages, getThumbnails and getImageCount read these paths. File names begin with
 * a millisecond timestamp, so sorting by name lists images in capture order. The static helpers
 * delete files or folders recursively by path and need no instance.
 */
package org.apache.cordova.camera.multipicture;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.camera.DatabaseUtility;

import unnamed.StorageProviderFactory;

public class StorageHandler {
    private static final long AVERAGE_IMAGE_SIZE = 5 * 1024 * 1024;                     // 5 MB
    /**
     * Floor on the space required for a multi-picture session, however few images are planned.
     */
    private static final long MULTIPLE_PICTURE_MIN_STORAGE = 50 * 1024 * 1024;          // 50 MB
    private static final String TAG = "StorageHandler";
    public static final String THUMB_IMAGE_NAME_SUFFIX = "thumbnail";
    private static final String SPRITE_IMAGE_NAME_SUFFIX = "sprite";

    /**
     * These identify the record the photos belong to, and they are joined into both the folder
     * name and each file name.
     */
    String entity;
    String entityID;
    String propertyID;
    String workOrder;

    /**
     * Set by createMultiplePictureDirectory; null before it runs.
     */
    String imagePath;
    String thumbnailPath;
    String spritePath;

    Context context;

    public StorageHandler(Context context, String entity, String entityID, String propertyID, String workOrder) {
        this.context = context;
        this.entity = entity;
        this.entityID = entityID;
        this.propertyID = propertyID;
        this.workOrder = workOrder;
    }

    /**
     * Only the first file whose name contains "jpg", in the order listFiles returns, is checked
     * against the local database; a folder with no such file counts as not recorded.
     */
    private boolean checkSubDirectory(File[] files) {

        for (File file : files) {
            if (file.isFile()) {
                if (file.getName().contains("jpg")) {

                    DatabaseUtility dbUtility = DatabaseUtility.getInstance(context);
                    return dbUtility.checkImageExistInLocalDB(context, Uri.fromFile(file).toString());
                }
            }
        }

        return false;
    }

    public static boolean deleteFileAndParentFoldersIfEmpty(String uploadedMediaUrl) {

        // The result reflects only this first deletion; empty parents are removed regardless, and
        // that step is not reported.
        boolean isFileDeleted = deleteFileOrDirectoryUsingPath(uploadedMediaUrl);

        final String parentFolderPath = new File(uploadedMediaUrl).getParent();
        File parentFile = new File(parentFolderPath);
        String[] files = parentFile.list();

        // Recurses on the parent, so each ancestor is removed in turn while it is left empty. It
        // stops at the first ancestor that still has entries or cannot be listed.
        if(parentFile.exists() && files != null && files.length == 0) {
            deleteFileAndParentFoldersIfEmpty(parentFile.getPath());
        }

        return isFileDeleted;
    }

    public static boolean deleteFileOrDirectoryUsingPath(String filePath) {
        File directory = new File(filePath);

        // Directories are emptied depth-first because File.delete fails on a non-empty directory.
        if (directory.isDirectory())
        {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteFileOrDirectoryUsingPath(new File(directory, children[i]).getPath());
                // Stops at the first child that cannot be deleted, leaving the remaining children
                // and the directory in place.
                if (!success)
                {
                    return false;
                }
            }
        }

        return directory.delete();
    }

    public static boolean deleteSpriteAndThumbnailsUsingSpriteUrl(String spriteUrl) {

        // The sprite's whole parent folder is deleted, not just the one file.
        final String spritesPath = new File(spriteUrl).getParent();

        //Delete Sprite
        File spritesFolder = new File(spritesPath);
        boolean isSpriteDeleted = deleteFileOrDirectoryUsingPath(spritesPath);

        //Delete thumbnails folder
        final String thumbnailPath = spritesFolder.getParent() + "/thumbnail";
        boolean isThumbNailDeleted = deleteFileOrDirectoryUsingPath(thumbnailPath);

        // Both deletions are attempted even if the first fails; the result is true only if both
        // succeed.
        return isSpriteDeleted && isThumbNailDeleted;
    }

    public static boolean deleteUploadedImage(String filePath) {

        return deleteFileOrDirectoryUsingPath(Uri.parse(filePath).getPath());
    }

    private long getAvailableStorage() {
        long availableSpace = 0;

        // On API 26 and later, the free bytes of the data volume come from StorageStatsManager;
        // older versions read them from StatFs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            try {
                UUID id = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getUuidForPath(Environment.getDataDirectory());
                availableSpace = storageStatsManager.getFreeBytes(id);
            } catch (IOException e) {
                e.getMessage();
                // A failed lookup reports 0 bytes free, so isStorageAvailable then returns false.
                availableSpace = 0;
            }
        } else {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            availableSpace = statFs.getAvailableBytes();
        }

        return availableSpace;
    }

    private String getFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale, so names sort the same on
        // every device.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        String imageName = format.format(new Date()) + "_";

        StorageProviderFactory providerFactory = StorageProviderFactory.getInstance(context);

        // The work order prefix is added only when it is non-empty. For example, work order W1,
        // entity E, id 7 and property a.b give W1_E_7_a-b after the replacements below.
        String entityFileName = (workOrder != null && workOrder.length() > 0) ?
                String.format("%s_%s_%s_%s", workOrder, entity, entityID, propertyID) :
                String.format("%s_%s_%s", entity, entityID, propertyID);

        // Dots and slashes become hyphens so the name cannot add an extension or a subfolder;
        // Uri.encode then escapes any other reserved characters.
        return imageName + Uri.encode(entityFileName.replace(".", "-").replace("/", "-"));
    }

    private List<String> getImageFilesPath(String folderPath) {
        File directory = new File(folderPath);
        File[] files = directory.listFiles();

        // Sorted so the files come in name (timestamp) order
        Arrays.sort(files);

        List<String> filePaths = new ArrayList<>();


        for (int i = 0; i < files.length; i++) {
            // isFile skips the thumbnail and sprite subfolders, and any name containing "jpg" is
            // kept.
            if (files[i].isFile()) {
                if (files[i].getName().contains("jpg")) {
                    filePaths.add(files[i].getAbsolutePath());
                }
            }
        }

        return filePaths;
    }

    private List<Bitmap> getImagesFiles(String folderPath) {
        File directory = new File(folderPath);
        File[] files = directory.listFiles();

        // Sorted so the files come in name (timestamp) order
        Arrays.sort(files);

        List<Bitmap> listOfImages = new ArrayList<>();


        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().contains("jpg")) {
                    try {
                        // Each image is decoded fully into memory. A file that cannot be opened is
                        // logged and skipped, so the list can be shorter than the file count.
                        listOfImages.add(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(Uri.fromFile(new File(folderPath + "/" + files[i].getName())))));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return listOfImages;
    }

    private long getTotalStorage() {
        long availableSpace = 0;

        // Uses the same source selection and error handling as getAvailableStorage, but reports
        // the volume's total capacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            try {
                UUID id = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getUuidForPath(Environment.getDataDirectory());
                availableSpace = storageStatsManager.getTotalBytes(id);
            } catch (IOException e) {
                e.getMessage();
                availableSpace = 0;
            }
        } else {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            availableSpace = statFs.getTotalBytes();
        }

        return availableSpace;
    }

    public void createMultiplePictureDirectory() {
        // Dots in propertyID are spelled out and slashes replaced so it stays a single folder
        // name. This root is shared by every session for the same entity, id and property.
        imagePath = context.getExternalFilesDir(null) + "/images/OFSCCamera/" + entity + "_" + entityID + "_" + propertyID.replace(".", "dot").replace("/", "%23") + "/";

        // Reuse the latest timestamp folder unless its image is already recorded in the local database
        File imageFolder = new File(imagePath);
        File[] subDirectory = imageFolder.listFiles();
        File latestFolder = null;
        if(imageFolder.exists() && imageFolder.isDirectory() && subDirectory != null && subDirectory.length > 0) {
            // Timestamp folders are sorted by name, and the last entry is taken as the latest.
            Arrays.sort(subDirectory);

            latestFolder = subDirectory[subDirectory.length - 1];
            if(latestFolder.isDirectory()) {
                boolean imageRecorded = checkSubDirectory(latestFolder.listFiles());

                // true : the folder's first image is already in the local database
                if(imageRecorded) {
                    latestFolder = null;
                } else {
                    latestFolder = new File(latestFolder.getAbsoluteFile().getAbsolutePath());
                }
            } else {
                latestFolder = null;
            }
        }

        if(latestFolder == null) {
            // Create a new folder with the current timestamp
            long timeStamp = new Date().getTime() / 1000;
            imagePath += timeStamp;
        } else {
            // Reuse the latest folder
            imagePath = latestFolder.getAbsolutePath();
        }

        thumbnailPath = imagePath + "/" + THUMB_IMAGE_NAME_SUFFIX;
        spritePath = imagePath + "/" + SPRITE_IMAGE_NAME_SUFFIX;

        File imagePathFile = new File(imagePath);
        File thumbnailPathFile = new File(thumbnailPath);
        File spritePathFile = new File(spritePath);


        // mkdirs also creates any missing parents; existing folders are left as they are.
        if (!imagePathFile.exists())
            imagePathFile.mkdirs();

        if (!thumbnailPathFile.exists())
            thumbnailPathFile.mkdirs();

        if (!spritePathFile.exists())
            spritePathFile.mkdirs();
    }

    public File[] createNewFile() {
        String fileName = getFileName();
        // The image and its thumbnail share one base name, which is how deleteImage later finds
        // the thumbnail. These File objects are only paths; nothing is written to disk here.
        File imageFile = new File(imagePath, fileName + ".jpg");
        File thumbnailFile = new File(thumbnailPath, fileName + "_" + THUMB_IMAGE_NAME_SUFFIX + ".jpg");
        return new File[]{imageFile, thumbnailFile};
    }

    public File createSpriteImage() {
        String fileName = getFileName();
        // Returns a path in the sprite folder with a fresh timestamped name; no file is created.
        return new File(spritePath, fileName + "_" + SPRITE_IMAGE_NAME_SUFFIX + ".jpg");
    }

    public void deleteImage(final String imageName) {
        File file = new File(imagePath + "/" + imageName);
        deleteFileOrDirectoryUsingPath(file.getAbsolutePath());

        // For "x.jpg", fileNames[0] is "x", and the sprite and thumbnail names are rebuilt from it
        // with the suffixes createNewFile and createSpriteImage use.
        String[] fileNames = imageName.split(".jpg");

        File spriteFile = new File(spritePath + "/" + fileNames[0] + "_" + SPRITE_IMAGE_NAME_SUFFIX + ".jpg");
        deleteFileOrDirectoryUsingPath(spriteFile.getAbsolutePath());

        File thumbnailFile = new File(thumbnailPath + "/" + fileNames[0] + "_" + THUMB_IMAGE_NAME_SUFFIX + ".jpg");
        deleteFileOrDirectoryUsingPath(thumbnailFile.getAbsolutePath());
    }

    public int getImageCount() {
        File directory = new File(imagePath);
        if (directory.exists()) {
            String[] imgs = directory.list();
            // Subtracts 2 for the thumbnail and sprite subfolders inside imagePath: 3 photos plus
            // those folders list 5 entries, giving 3.
            return imgs.length - 2;
        }
        return 0;
    }

    public List<String> getImageFileName() {
        File directory = new File(imagePath);
        File[] files = directory.listFiles();

        // Sorted so the files come in name (timestamp) order
        Arrays.sort(files);

        List<String> filesName = new ArrayList<>();


        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().contains("jpg")) {
                    // Only bare names are returned, the form deleteImage takes.
                    filesName.add(files[i].getName());
                }
            }
        }

        return filesName;
    }

    public boolean isStorageAvailable() {
        long availableStorage = getAvailableStorage();

        // Single-picture check: more than one average image (5 MB) must be free.
        return availableStorage > AVERAGE_IMAGE_SIZE;
    }

    public boolean isStorageAvailable(int imageCount) {
        long availableStorage = getAvailableStorage();

        // An int times a long is computed as a long. For example, 4 images estimate 20 MB, which
        // is raised to the 50 MB floor, while 20 images need more than 100 MB free.
        long estimatedImageSize = imageCount * AVERAGE_IMAGE_SIZE;
        if(estimatedImageSize <= MULTIPLE_PICTURE_MIN_STORAGE) {
            estimatedImageSize = MULTIPLE_PICTURE_MIN_STORAGE;
        }

        return availableStorage > estimatedImageSize;
    }

    public List<String> getImages() {
        return getImageFilesPath(imagePath);
    }

    public List<String> getThumbnails() {
        return getImageFilesPath(thumbnailPath);
    }

}

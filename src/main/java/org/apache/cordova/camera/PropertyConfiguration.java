/*
 * Carries one property's capture settings between Android components as a Parcelable. The settings
 * are image size and quality, minimum and maximum photo count, ids, a title, a geolocation flag,
 * and storage and token values. Values are set once, by the constructor or from a Parcel, and
 * afterward are only read through getters. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order, and both put height before width.
 */
package org.apache.cordova.camera;

import android.os.Parcel;
import android.os.Parcelable;

public class PropertyConfiguration implements Parcelable {
    /**
     * Host Module Name
     */
    private String entity;

    /**
     * Image Width(pixels) required to store in the backend setup
     */
    private int imageWidth;

    /**
     * Image Height(pixels) required to store in the backend setup
     */
    private int imageHeight;

    /**
     * Image Quality(%) required to store in the backend setup
     */
    private int imageQuality;

    /**
     * Host UserID
     */
    private String userID;

    /**
     * Entity ID
     */
    private String entityID;

    /**
     * Property ID
     */
    private String propertyID;

    /**
     * CloudStorage Application Label
     */
    private String applicationLabel;

    /**
     * Minimum number of photos to be captured
     */
    private int minCount;

    /**
     * Maximum number of photos to be captured
     */
    private int maxCount;

    /**
     * Screen title
     */
    private String propertyTitle;

    /**
     * Flag to indicate Geolocation availability
     */
    private boolean isGeolocationEnabled;

    /**
     * Passed through unchanged and returned by getWo; nothing else here reads it.
     */
    private String wo;

    /**
     * DatabaseUtility.saveImageIntoLocalDB copies this into the image row as storage_provider.
     */
    private String storageProvider;

    private String tokenApi;

    /**
     * Takes width before height, unlike the Parcel order, so callers must pass arguments in this
     * signature's order.
     */
    public PropertyConfiguration(int imageWidth, int imageHeight, int imageQuality, String userID, String entity,
                                 String entityID, String propertyID, String applicationLabel, int minCount,
                                 int maxCount, String propertyTitle, boolean isGeolocationEnabled, String wo, String storageProvider, String tokenApi) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageQuality = imageQuality;
        this.userID = userID;
        this.entity = entity;
        this.entityID = entityID;
        this.propertyID = propertyID;
        this.applicationLabel = applicationLabel;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.propertyTitle = propertyTitle;
        this.isGeolocationEnabled = isGeolocationEnabled;
        this.wo = wo;
        this.storageProvider = storageProvider;
        this.tokenApi = tokenApi;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty array
     * of the given size.
     */
    public static final Creator<PropertyConfiguration> CREATOR = new Creator<PropertyConfiguration>() {
        @Override
        public PropertyConfiguration createFromParcel(Parcel in) {
            return new PropertyConfiguration(in);
        }

        @Override
        public PropertyConfiguration[] newArray(int size) {
            return new PropertyConfiguration[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reading out of order would
     * silently assign one field's value to another field of the same type.
     */
    public PropertyConfiguration(Parcel in) {
        imageHeight = in.readInt();
        imageWidth = in.readInt();
        imageQuality = in.readInt();
        userID = in.readString();
        entity = in.readString();
        entityID = in.readString();
        propertyID = in.readString();
        applicationLabel = in.readString();
        minCount = in.readInt();
        maxCount = in.readInt();
        propertyTitle = in.readString();
        // The flag travels as an int, and any nonzero value reads back as true.
        isGeolocationEnabled = in.readInt() != 0;
        wo = in.readString();
        storageProvider = in.readString();
        tokenApi=in.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Height is written before width to match the Parcel constructor; reordering only one side
        // swaps the two values.
        dest.writeInt(imageHeight);
        dest.writeInt(imageWidth);
        dest.writeInt(imageQuality);
        dest.writeString(userID);
        dest.writeString(entity);
        dest.writeString(entityID);
        dest.writeString(propertyID);
        dest.writeString(applicationLabel);
        dest.writeInt(minCount);
        dest.writeInt(maxCount);
        dest.writeString(propertyTitle);
        // Written as 1 or 0 because the Parcel constructor reads it back with readInt.
        dest.writeInt(isGeolocationEnabled ? 1 : 0);
        dest.writeString(wo);
        dest.writeString(storageProvider);
        dest.writeString(tokenApi);
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public String getUserID() {
        return userID;
    }

    public String getEntity() {
        return entity;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getPropertyID() {
        return propertyID;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMinCount() {
        return minCount;
    }

    public String getPropertyTitle() {
        return propertyTitle;
    }

    public boolean isGeolocationEnabled() {
        return isGeolocationEnabled;
    }

    public String getWo() {
        return wo;
    }

    public String getStorageProvider() {
        return storageProvider;
    }

    public String getTokenApi() {
        return tokenApi;
    }

}

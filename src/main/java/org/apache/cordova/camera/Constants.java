package org.apache.cordova.camera;

/**
 * This class has all the constants that is used across the application
 */
public final class Constants {
    /**
     * Retention period is the number of days after which saved images are deleted.
     */
    public static final int RETENTION_PERIOD_IN_DAYS = 41;
    /**
     * It will contain content type
     */
    public static final String CONTENT_TYPE = "image/jpeg";
    /**
     * Image Thumbnail width
     */
    public static final int THUMBNAIL_IMG_WIDTH = 300;
    /**
     * Image Thumbnail height
     */
    public static final int THUMBNAIL_IMG_HEIGHT = 300;
    /**
     * Quality of image compressed
     */
    public static final int SUGGESTED_IMAGE_QUALITY_IN_PERCENTAGE = 50;
    /**
     * Initial length of image when loaded
     */
    public static final int EXPECTED_BUFFER_LENGTH = 100 * 1024;

    /**
     * Request code for permissions.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1001;

    /**
     * Tag value for cordova app
     */
    public static final String LOG_TAG = "CameraX_LOG";

    /**
     * Host Url key
     */
    public static final String CAMERAX_HOST_URL_KEY = "host-url-key";

    /**
     * Application Label key
     */
    public static final String CAMERAX_APPLICATION_LABEL = "application-label-key";

    /**
     * Shared preference name
     */
    public static final String CAMERAX_DATA_PREFERENCES_NAME = "org.apache.cordova.camera";

    /**
     * Token api key
     */
    public static final String CAMERAX_APPSERVER_API_KEY = "app-server-api-key";

    /**
     * Token Name key
     */
    public static final String CAMERAX_KEY_NAME_KEY = "jwt-token-multiimage-key-name";

    /**
     * Token Secret/Value Key
     */
    public static final String CAMERAX_JWT_TOKEN_KEY = "jwt-token-multiimage-key";

    /**
     * Upload Status Api key
     */
    public static final String CAMERAX_UPLOAD_STATUS_API_KEY = "upload-status-api-key";

    /**
     * App specific preference name
     */
    public static final String OFSCMOBILE_PREFERENCE = "ofscMobilePref";

    /**
     * Camera focus mode key
     */
    public static final String CAMERAX_FOCUS_MODE_KEY = "camera-focus-key";

    /**
     * Camera focus mode "focus_auto"
     */
    public static final String CAMERAX_FOCUS_AUTO = "focus_auto";

    /**
     * Camera focus mode "focus_off"
     */
    public static final String CAMERAX_FOCUS_OFF = "focus_off";

    /**
     * Camera focus mode "focus_on"
     */
    public static final String CAMERAX_FOCUS_ON = "focus_on";

    /**
     * Initiate capture tag
     */
    public static final String INITIATE_CAPTURE_TAG = "MultiplePicCamOpen";

    /**
     * Capture in progress tag
     */
    public static final String CAPTURE_IN_PROGRESS_TAG = "MultiplePicCamInProgress";

    /**
     * jpg image extension
     */
    public static final String JPEG_EXTENSION = ".jpg";

    /**
     * Max retry count for a multiple picture activity
     */
    public static final int MULTIPLE_PICTURE_EVENT_MAX_RETRIES = 3;

    /**
     * Max retry count for camera setup
     */
    public static final int CAMERA_SETUP_RETRY_LIMIT = 2;

    /**
     * Separator String for delimiter
     */
    public static final String DELIMITER = "]";

    /**
     * This param key is to send the count of the images captured as a part of the activity
     */
    public static final String COUNT_PARAM_KEY = "cnt";

    /**
     * This is to send the events from within the app
     */
    public static final String EVENT_CAMERA_LOG = "camera";

    /**
     * This is to send the multiple picture events from within the app
     */
    public static final String EVENT_MULTI_CAMERA_LOG = "multiple_picture_camera";

    /**
     * This param key is to send the event
     */
    public static final String EVENT_CODE_PARAM_KEY = "code";

    /**
     * This is to receive the value of file id from inside the app.
     */
    public static final String FILE_NAME_PARAM_KEY = "fId";

    /**
     * This key used to send uid
     */
    public static final String UID_PARAM_KEY = "uid";

    /**
     * This key used to send pid
     */
    public static final String PROPERTY_ID_PARAM_KEY = "propId";

    /**
     * This key used to send aid
     */
    public static final String ENTITY_ID_PARAM_KEY = "aid";

    /**
     * This key used to send message
     */
    public static final String MESSAGE_PARAM_KEY = "msg";

    /**
     * This key used to send runId
     */
    public static final String RUN_ID_PARAM_KEY = "rId";

    /**
     * JSON content type with UTF-8 charset.
     */
    public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=utf-8";

    /**
     * This is to save the user agent preference
     */
    public static final String USER_AGENT_PREFERENCE_KEY = "AppendUserAgentWithDeviceInfo";

    /**
     * String format in which the output image name is to be saved.
     */
    public static final String FORMAT_IMAGE_DATE = "yyyyMMddHHmmssSSS";

    /**
     * Value of camera log created from app's camera.
     */
    public static final String LOG_APP_CAMERA = "a";

    /**
     * Value of camera log created from device's camera.
     */
    public static final String LOG_DEVICE_CAMERA = "d";

    /**
     * Value of camera log created from app's device gallery.
     */
    public static final String LOG_DEVICE_GALLERY = "g";

    /**
     * Value of camera log created from multiple pictures app's camera.
     */
    public static final String LOG_MP_APP_CAMERA = "mp";

    /**
     * Property Configuration tag
     */
    public static final String EXTRA_PROPERTY_CONFIGURATION = "property_config";

    /**
     * Log tag shared by the camera utility code.
     */
    public static final String TAG = "CameraUtils";

    /**
     * Folder name and file-name suffix for thumbnails. An image "a.jpg" gets
     * "thumbnail/a_thumbnail.jpg" next to it.
     */
    public static final String THUMBNAIL_PATH = "thumbnail";

    /**
     * Stored as int flags because the image records keep uploadIn_progress and toBeUploaded as 1
     * or 0, not as booleans.
     */
    public static int TRUE = 1;

    public static int FALSE = 0;

    /**
     * Aspect ratios held as doubles so that a preview size can be compared with its width/height
     * quotient, for example 1920/1080 ≈ 1.778.
     */
    public static double RATIO_16_9_VALUE = 16.0 / 9.0;
    public static double RATIO_4_3_VALUE = 4.0 / 3.0;

    /**
     * Intent extra keys and the request code used to start and return from the image drawing
     * activity.
     */
    public static final String DRAW_IMAGE_EXTRA_SOURCE = "DRAW_IMAGE_EXTRA_SOURCE";
    public static final String DRAW_IMAGE_EXTRA_BUNDLE = "DRAW_IMAGE_EXTRA_BUNDLE";
    public static final int DRAW_IMAGE_ACTIVITY_REQUEST_CODE = 1003;

    /**
     * Value of Portrait camera mode.
     */
    public static final int ORIENTATION_PORTRAIT_NORMAL = 6;

    /**
     * Value of Portrait inverted camera mode.
     */
    public static final int ORIENTATION_PORTRAIT_INVERTED = 8;

    /**
     * Value of landscape camera mode.
     */
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 1;

    /**
     * Value of landscape inverted camera mode.
     */
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 3;

    /**
     * String to find sprite image URL in the input data.
     */
    public static final String EXTRA_SPRITE_URL = "sprite_url";

    /**
     * Request code for location permission.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Background color given as a "#RRGGBB" hex string for icons.
     */
    public static final String ICON_BG_COLOR = "#FCFBFA";

    /**
     * Gap between images inside a sprite sheet, used when computing each icon's offset.
     */
    public static final int SPRITE_IMG_GAP = 5;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private Constants() {
    }

}

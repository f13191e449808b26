/*
 * Cordova plugin that saves files to the device through three actions. downloadFromServer hands a
 * URL, user agent and optional name to a ServerDownloadTask, downloadFromBrowserStorage hands
 * binary data from JavaScript to a SaveFileTask, and initDownloadListener keeps a callback open
 * and registers a listener on the UI thread. Both save paths check a storage permission chosen by
 * Android version. When it is missing, they park their arguments in pendingRequests under the
 * action name and ask for it with a request code that onRequestPermissionResult maps back to the
 * parked entry. Argument checks throw FileOperationException, which execute turns into an error
 * dialog plus an error reply through showDownloadError.
 */
package com.oracle.ofsc.file;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import unnamed.DownloadListenerRegistrar;
import unnamed.ServerDownloadTask;
import unnamed.SaveFileTask;
import unnamed.ActivityHolder;
import unnamed.FileOperationException;
import unnamed.ShowErrorDialogRunnable;

public class File extends CordovaPlugin {

    /**
     * Keyed by action name, so each kind of request holds one parked entry at a time, and a newer
     * request of the same kind overwrites the older one.
     */
    public final HashMap pendingRequests = new HashMap();

    /**
     * Holds the callback from the latest initDownloadListener call; it is kept open so it can
     * receive more than one result.
     */
    public CallbackContext listenerCallback = null;

    @Override
    public final boolean execute( String action, CordovaArgs args, CallbackContext callbackContext ) {
        // A null action is rejected before the switch, since switching on a null String throws
        // NullPointerException.
        if ( action == null ) {
            callbackContext.error( "Given action is null" );
            return false;
        }

        try {
            switch ( action ) {
                case "downloadFromServer" :
                    downloadFromServer( args, callbackContext );
                    break;
                case "initDownloadListener" :
                    listenerCallback = callbackContext;
                    // Registration is posted to the UI thread, so it may complete after execute
                    // has already returned.
                    cordova.getActivity().runOnUiThread( new DownloadListenerRegistrar( this, this ) );
                    PluginResult result = new PluginResult( PluginResult.Status.OK );
                    // keepCallback leaves the JavaScript callback alive after this first OK, so
                    // later results can still be delivered through listenerCallback.
                    result.setKeepCallback( true );
                    listenerCallback.sendPluginResult( result );
                    break;
                case "downloadFromBrowserStorage" :
                    saveFile( args, callbackContext );
                    break;
                default:
                    callbackContext.error( "Given action is unknown" );
                    return false;
            }
        } catch ( FileOperationException fileOperationException ) {
            showDownloadError( fileOperationException.getMessage(), callbackContext );
        }

        return true;
    }

    /**
     * Index 0 (URL) and index 1 (user agent) are both required and trimmed; index 2 (file name) is
     * optional and becomes an empty string when absent.
     */
    public final void downloadFromServer( CordovaArgs args, CallbackContext callbackContext ) throws FileOperationException {
        String sourceUri;
        try {
            sourceUri = args.getString( 0 ).trim();
        } catch( JSONException jsonException ) {
            throw new FileOperationException( "Unable to get URL from arguments" );
        }
        if ( sourceUri.isEmpty() ) {
            throw new FileOperationException( "Given URL is empty" );
        }
        String userAgent;
        try {
            userAgent = args.getString( 1 ).trim();
        } catch( JSONException jsonException ) {
            throw new FileOperationException( "Unable to get UserAgent from arguments" );
        }
        if ( userAgent.isEmpty() ) {
            throw new FileOperationException( "Given UserAgent is empty" );
        }
        String fileName = args.optString( 2 ).trim();
        String permission;
        // Up to S_V2 the write-storage permission is required; on later releases READ_MEDIA_IMAGES
        // is checked instead.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if ( cordova.hasPermission( permission ) ) {
            ExecutorService cordovaThreadPool = cordova.getThreadPool();
            cordovaThreadPool.execute( new ServerDownloadTask( this, sourceUri, userAgent, "", "", fileName ) );
            // ServerDownloadTask is not given this callback, so success here only reports that the
            // download was queued, not that it finished.
            callbackContext.success();
        } else {
            HashMap request = new HashMap();
            request.put( "callbackContext", callbackContext );
            request.put( "sourceUri", sourceUri );
            request.put( "userAgent", userAgent );
            request.put( "fileName", fileName );
            pendingRequests.put( "downloadFromServer", request );
            // 65545 ties the grant back to the downloadFromServer entry in
            // onRequestPermissionResult.
            cordova.requestPermission( this, 65545, permission );
        }
    }

    /**
     * Saves a file whose binary data comes from browser storage.
     * When download occurs:
     *   if permission is granted - start SaveFileTask.
     *   if permission is not granted - request it. Call SaveFileTask in onRequestPermissionResult.
     * @param args CordovaArgs
     * @param callbackContext CallbackContext
     */
    public final void saveFile( CordovaArgs args, CallbackContext callbackContext ) throws FileOperationException {
        byte[] binaryData;
        try {
            binaryData = args.getArrayBuffer( 0 );
        } catch( JSONException jsonException ) {
            throw new FileOperationException( "Unable to get file binary data from arguments" );
        }
        // An empty ArrayBuffer is rejected before any permission work starts.
        if ( binaryData.length == 0 ) {
            throw new FileOperationException( "Given file binary data is empty" );
        }
        String fileName;
        try {
            fileName = args.getString( 1 ).trim();
        } catch( JSONException jsonException ) {
            throw new FileOperationException( "Unable to get file name from arguments" );
        }
        if ( fileName.isEmpty() ) {
            throw new FileOperationException( "Given file name is empty" );
        }

        String permission;
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if ( cordova.hasPermission( permission ) ) {
            ExecutorService cordovaThreadPool = cordova.getThreadPool();
            // SaveFileTask receives the callback, so the reply to JavaScript comes from the task
            // rather than from this method.
            cordovaThreadPool.execute( new SaveFileTask( this, fileName, binaryData, callbackContext ) );
        } else {
            String fileData;
            try {
                // While the prompt is open, the bytes are kept as a Base64 string;
                // onRequestPermissionResult decodes them with the same DEFAULT flags before
                // saving.
                fileData = Base64.encodeToString( binaryData, Base64.DEFAULT );
            } catch ( Exception exception ) {
                throw new FileOperationException( "Unable to convert binary data to encoded string" );
            }

            HashMap request = new HashMap();
            request.put( "callbackContext", callbackContext );
            request.put( "fileData", fileData );
            request.put( "fileName", fileName );
            pendingRequests.put( "downloadFromBrowserStorage", request );
            // 65546 selects the downloadFromBrowserStorage entry when the result arrives.
            cordova.requestPermission( this, 65546, permission );
        }
    }

    @Override
    public final void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Any denied entry ends the request with the generic dialog and a null error message; an
        // empty grantResults array skips this loop, and the parked request runs as if granted.
        for( int i = 0, len = grantResults.length; i < len; i++ ) {
            if ( grantResults[ i ] == PackageManager.PERMISSION_DENIED ) {
                if ( requestCode == 65545 ) {
                    CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "downloadFromServer" ) ).get( "callbackContext" );
                    // An entry that carries a downloadFromListener key gets only the dialog and no
                    // callback reply; downloadFromServer in this class never adds that key, so its
                    // entries always get the reply.
                    if ( ( (Map) pendingRequests.get( "downloadFromServer" ) ).containsKey( "downloadFromListener" ) ) {
                        showDownloadError( null, null );
                    } else {
                        showDownloadError( null, callbackContext );
                    }
                } else if( requestCode == 65546 ) {
                    CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "downloadFromBrowserStorage" ) ).get( "callbackContext" );
                    showDownloadError( null, callbackContext );
                }
                return;
            }
        }

        // All granted, so the parked request is replayed with the values saved before the prompt.
        if ( requestCode == 65545 ) {
            String sourceUri = (String) ( (Map) pendingRequests.get( "downloadFromServer" ) ).get( "sourceUri" );
            String userAgent = (String) ( (Map) pendingRequests.get( "downloadFromServer" ) ).get( "userAgent" );
            String fileName = (String) ( (Map) pendingRequests.get( "downloadFromServer" ) ).get( "fileName" );
            ExecutorService cordovaThreadPool = cordova.getThreadPool();
            cordovaThreadPool.execute( new ServerDownloadTask( this, sourceUri, userAgent, "", "", fileName ) );
            // The same downloadFromListener test decides whether the queued download is confirmed
            // to JavaScript.
            if ( !( (Map) pendingRequests.get( "downloadFromServer" ) ).containsKey( "downloadFromListener" ) ) {
                ( (CallbackContext) ( (Map) pendingRequests.get( "downloadFromServer" ) ).get( "callbackContext" ) ).success();
            }
        } else if ( requestCode == 65546 ) {
            CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "downloadFromBrowserStorage" ) ).get( "callbackContext" );
            byte[] binaryData;
            String fileData = (String) ( (Map) pendingRequests.get( "downloadFromBrowserStorage" ) ).get( "fileData" );
            try {
                // Reverses the Base64 encoding done in saveFile; on failure the dialog is shown
                // and the message below is sent as the error.
                binaryData  = Base64.decode( fileData, Base64.DEFAULT );
            } catch( Exception exception ) {
                exception.getMessage();
                showDownloadError( "Error during saving file to Download folder", callbackContext );
                return;
            }
            String fileName = (String) ( (Map) pendingRequests.get( "downloadFromBrowserStorage" ) ).get( "fileName" );
            ExecutorService cordovaThreadPool = cordova.getThreadPool();
            cordovaThreadPool.execute( new SaveFileTask( this, fileName, binaryData, callbackContext ) );
        }
    }

    /**
     * Looks up a string resource by name in the app's own package; Resources.getIdentifier returns
     * 0 when no such resource exists.
     */
    public final int getStringResourceId( String resourceName ) {
        return cordova.getActivity().getApplicationContext().getResources().getIdentifier( resourceName, "string", cordova.getActivity().getApplicationContext().getPackageName() );
    }

    /**
     * The dialog text is always the localized ofsc_mobile_file_unable_download resource, whatever
     * message is given. message is used only for the callback's error, and with a null callback
     * the dialog is the only feedback.
     */
    public final void showDownloadError( String message, CallbackContext callbackContext ) {
        AppCompatActivity activity = cordova.getActivity();
        ActivityHolder activityHolder = new ActivityHolder( activity );
        int unableDownloadId = getStringResourceId( "ofsc_mobile_file_unable_download" );
        String errorMessage;
        Context context = cordova.getActivity().getApplicationContext();
        errorMessage = context.getString( unableDownloadId );
        // Dialogs must be shown on the UI thread, and this method is reached both from execute and
        // from permission results.
        activity.runOnUiThread( new ShowErrorDialogRunnable( activityHolder, errorMessage ) );

        if ( callbackContext != null ) {
            callbackContext.error( message );
        }
    }
}

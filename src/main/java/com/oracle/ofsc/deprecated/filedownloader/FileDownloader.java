/*
 * Cordova plugin with two actions: download hands a URL and user agent to a DownloadTask on
 * Cordova's thread pool, and getBlob reads a local file and returns its bytes to JavaScript. On
 * releases up to S_V2, each action first checks the matching storage permission. When that
 * permission is missing, the arguments and callback are parked in pendingRequests under the action
 * name and the system prompt is raised. onRequestPermissionResult then finds the parked entry by
 * request code and either replies with an error on any denial or replays the action once
 * everything is granted.
 */
package com.oracle.ofsc.deprecated.filedownloader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import unnamed.DownloadTask;
import unnamed.FileException;

public class FileDownloader extends CordovaPlugin {
    /**
     * Keyed by action name, so a second request of the same kind made before the prompt is
     * answered replaces the first, and only the latest callback gets a reply.
     */
    public final HashMap pendingRequests = new HashMap();

    @Override
    public final boolean execute( String action, CordovaArgs data, CallbackContext callbackContext ) {
        // Returns true only when the download is accepted, whether started or waiting on a prompt;
        // a missing URL or user agent, or unparsable arguments, answer the callback with an error
        // and fall through to return false.
        if ( "download".equals( action ) ) {
            try {
                if ( !data.isNull( 0 ) && !data.getString( 0 ).trim().isEmpty() ) {
                    String sourceUri = data.getString( 0 ).trim();
                    if ( !data.isNull( 1 ) && !data.getString( 1 ).trim().isEmpty() ) {
                        String userAgent = data.getString( 1 ).trim();
                        // On releases after S_V2 the permission is not checked and the task starts
                        // directly; up to S_V2 the request waits for WRITE_EXTERNAL_STORAGE.
                        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && !cordova.hasPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                            HashMap request = new HashMap();
                            request.put( "callbackContext", callbackContext );
                            request.put( "sourceUri", sourceUri );
                            request.put( "useragent", userAgent );
                            pendingRequests.put( "download", request );
                            // 65542 is the code onRequestPermissionResult matches to find this
                            // download entry, so both places must use the same value.
                            cordova.requestPermission( this, 65542, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                        } else {
                            ExecutorService cordovaThreadPool = cordova.getThreadPool();
                            // The download runs off the calling thread, and DownloadTask is given
                            // the callback so it can answer it.
                            cordovaThreadPool.execute( new DownloadTask( this, sourceUri, userAgent, callbackContext ) );
                        }
                        return true;
                    } else {
                        callbackContext.error( "UserAgent is not set" );
                    }
                } else {
                    callbackContext.error( "URL is not set" );
                }
            } catch ( JSONException jsonException ) {
                jsonException.getMessage();
                callbackContext.error( "Unable to parse input parameters" );
            }
        } else if ( "getBlob".equals( action ) ) {
            String filePath;
            try {
                // A missing or blank path makes getBlob return false after the error has already
                // been sent.
                if ( !data.isNull( 0 ) && !data.getString( 0 ).trim().isEmpty() ) {
                    filePath = data.getString( 0 ).trim();
                } else {
                    callbackContext.error( "File name is not set" );
                    return false;
                }
            } catch ( JSONException jsonException ) {
                jsonException.getMessage();
                callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Unable to parse request" ) );
                return false;
            }
            // Same version gate as download but for READ_EXTERNAL_STORAGE; the path is parked
            // under the key args with request code 65541.
            if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && !cordova.hasPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
                HashMap request = new HashMap();
                request.put( "callbackContext", callbackContext );
                request.put( "args", filePath );
                pendingRequests.put( "getBlob", request );
                cordova.requestPermission( this, 65541, Manifest.permission.READ_EXTERNAL_STORAGE );
            } else {
                // With the permission in place the file is read synchronously on the thread that
                // called execute.
                readFileContents( filePath, callbackContext );
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file into one array sized from File.length() and sends it as a binary OK
     * result. Both read failures become a FileException, so either one ends as a single ERROR
     * result with a readable message. An empty file yields a zero-length array and an OK result.
     */
    public static void readFileContents( String filePath, CallbackContext callbackContext ) {
        PluginResult result;
        try {
            File file = new File( filePath );
            byte[] blobData = new byte[ (int) file.length() ];
            // BufferedInputStream rejects a buffer size of zero, so an empty file still gets a
            // one-byte buffer.
            try ( BufferedInputStream buffer = new BufferedInputStream( new FileInputStream( file ), Math.max( blobData.length, 1 ) ) ) {
                buffer.read( blobData, 0, blobData.length );
            }
            catch ( FileNotFoundException exception ){
                exception.getMessage();
                throw new FileException( "Requested file is not found" );
            }
            catch ( IOException exception ){
                exception.getMessage();
                throw new FileException( "Unable to read file" );
            }
            result = new PluginResult( PluginResult.Status.OK, blobData );
        }
        catch ( FileException fileException ) {
            result = new PluginResult( PluginResult.Status.ERROR, fileException.getMessage() );
        }

        // Exactly one result, OK or ERROR, is sent per call.
        callbackContext.sendPluginResult( result );
    }

    @Override
    public final void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) {
        // A single denied permission rejects the whole request; an empty grantResults array skips
        // this loop, and the parked request is replayed as if granted.
        for( int i = 0, len = grantResults.length; i < len; i++ ) {
            if ( grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                // Request codes other than 65541 and 65542 are ignored both here and in the replay
                // below.
                switch ( requestCode ) {
                    case 65541: {
                        CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "getBlob" ) ).get( "callbackContext" );
                        callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Required permissions are not granted" ) );
                    } break;
                    case 65542: {
                        CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "download" ) ).get( "callbackContext" );
                        callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, "Required permissions are not granted" ) );
                    } break;
                }
                // Returning after the first denial means the callback receives one error rather
                // than one per denied entry.
                return;
            }
        }

        // All granted, so the parked action re-runs with the arguments saved before the prompt:
        // getBlob reads on the thread that delivered the result, and download goes back to the
        // thread pool.
        switch( requestCode ) {
            case 65541: {
                String filePath = (String) ( (Map) pendingRequests.get( "getBlob" ) ).get( "args" );
                CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "getBlob" ) ).get( "callbackContext" );
                readFileContents( filePath, callbackContext );
            } break;
            case 65542: {
                CallbackContext callbackContext = (CallbackContext) ( (Map) pendingRequests.get( "download" ) ).get( "callbackContext" );
                String sourceUri = (String) ( (Map) pendingRequests.get( "download" ) ).get( "sourceUri" );
                String userAgent = (String) ( (Map) pendingRequests.get( "download" ) ).get( "useragent" );
                ExecutorService cordovaThreadPool = cordova.getThreadPool();
                cordovaThreadPool.execute( new DownloadTask( this, sourceUri, userAgent, callbackContext ) );
            }
        }
    }
}

/*
 * Cordova plugin that exposes a local event log to JavaScript. getEvents reads every row of the
 * logs table into a JSON array, clearEvents deletes rows by id, and addAppLaunchEvent records an
 * event through EventTracker. The error, info, debug and warning actions only check the
 * storage-write permission before TIRAMISU, raising the prompt at most once until
 * onRequestPermissionResult clears permissionRequested, and otherwise report success. The callback
 * of the most recent execute call is kept in a field so a permission result can be reported to it.
 * initialize sets up the logger and flushes launch data, and onDestroy closes the database and
 * drops its shared instance.
 */
package com.oracle.ofsc.logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventDatabase;
import unnamed.EventLogger;
import unnamed.EventTracker;

public class OfscMobileLogger extends CordovaPlugin {
    /**
     * Overwritten on every execute call, so a permission result goes to whichever call came last,
     * not necessarily the one that raised the prompt.
     */
    public CallbackContext callbackContext;
    /**
     * True while a prompt raised by this plugin is outstanding; it keeps repeated log calls from
     * stacking prompts.
     */
    public boolean permissionRequested = false;

    @Override
    public final boolean execute( String action, CordovaArgs args, CallbackContext callbackContext ) {
        this.callbackContext = callbackContext;

        if ( "getEvents".equals( action ) ) {
            // don't send events if logging is disabled
            if ( !EventLogger.isLoggingEnabled() ) {
                callbackContext.error( "Logging is disabled" );
                return true;
            }

            // Shared database object, opened on demand below if it is not already open.
            EventDatabase eventDatabase = EventDatabase.getInstance( cordova.getContext() );
            Context context = eventDatabase.context;
            JSONArray events = new JSONArray();
            Cursor cursor = null;
            try {
                if ( !eventDatabase.isOpen() ) {
                    eventDatabase.open();
                }
                // Every row of the table is read with no filter and no ordering, so the whole log
                // is returned in one call.
                cursor = eventDatabase.db.query( "logs", new String[]{ "_id", "event", "user", "time", "metadata" },
                        null, null, null, null, null );
                while ( cursor.moveToNext() ) {
                    JSONObject event = new JSONObject();
                    try {
                        // getColumnIndex returns -1 for a column that is not present; the five
                        // names here match the projection above, so each one is found.
                        int id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
                        String eventName = cursor.getString( cursor.getColumnIndex( "event" ) );
                        String user = cursor.getString( cursor.getColumnIndex( "user" ) );
                        long time = cursor.getLong( cursor.getColumnIndex( "time" ) );
                        String metadata = cursor.getString( cursor.getColumnIndex( "metadata" ) );
                        // The short keys i, e, u, t and m are the field names JavaScript receives
                        // for id, event, user, time and metadata.
                        event.put( "i", id );
                        event.put( "e", eventName );
                        event.put( "u", user );
                        event.put( "t", time );
                        event.put( "m", metadata );
                        events.put( event );
                    } catch ( JSONException jse ) {
                        jse.getMessage();
                        EventLogger.logRouteEvent( context, "DatabaseOperations", "getEvents events.put error: " + jse.getLocalizedMessage() );
                    }
                }
            } catch ( Exception e ) {
                e.getMessage();
                EventLogger.logRouteEvent( context, "DatabaseOperations", "getEvents error: " + e.getLocalizedMessage() );
                callbackContext.error( "Error reading events" );
                return true;
            } finally {
                // The cursor is closed on both the success and the error path; the database itself
                // stays open for later calls.
                if ( cursor != null ) {
                    cursor.close();
                }
            }
            callbackContext.success( events );

            return true;
        } else if ( "clearEvents".equals( action ) ) {
            // don't send events if logging is disabled
            if ( !EventLogger.isLoggingEnabled() ) {
                callbackContext.error( "Logging is disabled" );
                return true;
            }

            try {
                // parse ids to clear
                JSONArray ids = args.getJSONArray( 0 );
                //delete specified ids
                int deleted = EventDatabase.getInstance(cordova.getContext()).deleteEvents( ids );
                // The reply is built from the count deleteEvents returns, e.g. 3 becomes the text
                // 3 events cleared.
                callbackContext.success( deleted + " events cleared" );
            } catch ( Exception e ) {
                callbackContext.error( "Error clearing ids" );
            }

            return true;
        } else if( "addAppLaunchEvent".equals( action ) ) {
            try {
                String type = args.getString( 0 );
                // For the appLaunch type the stored value is the current time in milliseconds as a
                // decimal string; any other type takes its value from the second argument, and a
                // missing one lands in the catch below.
                EventTracker.getInstance( cordova.getContext() ).logEvent( type, type.equals( "appLaunch" ) ? Long.toString( System.currentTimeMillis() ) : args.getString( 1 ) );
                callbackContext.success();
            } catch ( JSONException jse ) {
                jse.getMessage();
                callbackContext.error( "Error adding launch event" );
            }
            return true;
        } else {
            // The four log levels are handled identically: none of them writes anything here, and
            // they only gate on the permission.
            if ( "error".equals( action ) ) {
                // The check applies only below TIRAMISU; on newer releases, or when the permission
                // is granted, the call simply succeeds.
                if ( !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
                    // While a prompt is already pending, the call returns true without answering
                    // its callback.
                    if ( !permissionRequested ) {
                        permissionRequested = true;
                        // Request code 1 is the one onRequestPermissionResult watches to reset
                        // permissionRequested.
                        PermissionHelper.requestPermission( this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                        // The error is sent right away; the outcome of the prompt arrives later
                        // through onRequestPermissionResult.
                        callbackContext.error( "There is no permission for writing on storage" );
                    }
                } else {
                    callbackContext.success();
                }
                return true;
            } else if ( "info".equals( action ) ) {
                if ( !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
                    if ( !permissionRequested ) {
                        permissionRequested = true;
                        PermissionHelper.requestPermission( this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                        callbackContext.error( "There is no permission for writing on storage" );
                    }
                } else {
                    callbackContext.success();
                }
                return true;
            } else if ( "debug".equals( action ) ) {
                if ( !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
                    if ( !permissionRequested ) {
                        permissionRequested = true;
                        PermissionHelper.requestPermission( this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                        callbackContext.error( "There is no permission for writing on storage" );
                    }
                } else {
                    callbackContext.success();
                }
                return true;
            } else if ( "warning".equals( action ) ) {
                if ( !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
                    if ( !permissionRequested ) {
                        permissionRequested = true;
                        PermissionHelper.requestPermission( this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                        callbackContext.error( "There is no permission for writing on storage" );
                    }
                } else {
                    callbackContext.success();
                }
                return true;
            }
        }

        // Reached only by actions not matched above, since every known action returns earlier.
        callbackContext.error( "Unknown action" );
        return false;
    }

    @Override
    public final void initialize( CordovaInterface cordova, CordovaWebView webView ) {
        // Called first so the plugin's cordova and webView fields are set before anything else
        // runs.
        super.initialize( cordova, webView );
        EventLogger.init( cordova.getContext() );
        // A failure to read the web view version is swallowed, so initialization still completes
        // and launch data is still flushed.
        try {
            EventLogger.initWebViewVersion( webView );
        } catch ( Exception e ) {

        }

        EventTracker.getInstance( cordova.getContext() ).flushLaunchData();
    }

    @Override
    public final void onDestroy() {
        EventDatabase eventDatabase = EventDatabase.getInstance( cordova.getContext() );
        SQLiteOpenHelper openHelper = eventDatabase.openHelper;
        // The helper is closed before the database handle, and each is skipped when null.
        if ( openHelper != null ) {
            openHelper.close();
        }
        SQLiteClosable database = eventDatabase.db;
        if ( database != null ) {
            database.close();
        }
        // Clears the static instance field so the closed object is no longer held there.
        if ( EventDatabase.instance != null ) {
            EventDatabase.instance = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults ) {
        // The request is over whether it was granted, denied or cancelled (no results), so a later
        // log call may ask again.
        if ( requestCode == 1 ) {
            permissionRequested = false;
        }
        // One ERROR result carrying the number 20 is sent for each denied entry, to the callback
        // stored by the latest execute; granted results send nothing.
        for ( int result : grantResults ) {
            if ( result == PackageManager.PERMISSION_DENIED ) {
                PluginResult pluginResult = new PluginResult( PluginResult.Status.ERROR, 20 );
                callbackContext.sendPluginResult( pluginResult );
            }
        }
    }
}

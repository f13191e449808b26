/*
 * Runs as a foreground service that uploads stored location points to a REST geolocation endpoint
 * and reports upload statistics. onCreate starts a background HandlerThread and posts one message
 * whose handler loops until it is interrupted. Each pass may send statistics, waits while offline,
 * opens the points database lazily, sends points package by package, then sleeps for the heartbeat
 * or the server-given rate. Each POST's reply can change the static rate and dynamicRate, which
 * broadcastRate announces by an intent. When no points and no pending package remain, the loop
 * stops the gatherer service and this one; onDestroy joins the loop thread and schedules a restart
 * if work is left, before closing the database.
 */
package com.oracle.geolocation;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.EventLogger;
import unnamed.LocationPermissionHelper;
import unnamed.LogManager;
import unnamed.NetworkException;
import unnamed.PackageLoader;
import unnamed.PackageRecord;
import unnamed.PointsDbManager;
import unnamed.RestartHelper;
import unnamed.ServiceStateChecker;
import unnamed.StateUtils;
import unnamed.TokenChecker;

public class SenderService
  extends Service
{
  /**
   * True only while the server's last rate lay between 1 and 60 seconds; the loop then sleeps rate
   * seconds instead of the 60-second heartbeat.
   */
  public static Boolean dynamicRate;
  public Context context;
  /**
   * Created lazily by the send loop and set back to null when it fails to open; onDestroy closes
   * it after the loop thread has ended.
   */
  public PointsDbManager pointDatabase;
  public SenderHandler handler;
  /**
   * Sleep between loop passes, recomputed at the top of each pass.
   */
  public static int sleepMillis;
  /**
   * Last known rate in seconds, 60 until broadcastRate changes it; postPoints compares each
   * reply's rate with it to decide whether to broadcast.
   */
  public static int rate;
  /**
   * Intent action built in onCreate; broadcastRate builds its intent from it, so it must be set
   * first.
   */
  public static String rateAction;
  /**
   * Set by every sendStats call; the loop sends stats again once 15 minutes have passed since this
   * time.
   */
  public static long lastStatsTime;
  /**
   * Time of the last successful post, 0 until one happens; postPoints measures its 5-minute
   * fallback from it.
   */
  public static long lastSuccessTime;
  public HandlerThread handlerThread;
  public Looper looper;
  /**
   * One instance shared by every connection opened in openConnection.
   */
  public static final OfscHostnameVerifier hostVerifier;

  public SenderService()
  {
    pointDatabase = null;
  }
  
  static
  {
    dynamicRate = false;
    rate = 60;
    lastStatsTime = 0L;

    hostVerifier = new OfscHostnameVerifier();
  }
  
  @Override
  public final void onCreate()
  {
    context = getApplicationContext();

    rateAction = StateUtils.combine(context.getPackageName(),
      "LatestRateValueNotification");

    startForegroundNotification();

    handlerThread = new HandlerThread("PointExpectant",
      Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    looper = handlerThread.getLooper();
    handler = new SenderHandler(looper);

    EventLogger.init(getApplicationContext());
    // EventLogger is initialised before sendStats, which uses EventLogger's app context and
    // database manager.
    sendStats();

    // This single message starts the loop in handleMessage, which then keeps the handler thread
    // busy until it breaks; no other message is posted.
    Message m = handler.obtainMessage();
    handler.sendMessage(m);
  }

  @Override
  public final IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public final int onStartCommand(Intent intent,
                            int flags, int startId)
  {
    // Each start request repeats the foreground promotion done in onCreate.
    startForegroundNotification();
    // START_STICKY: the system recreates the service after killing it.
    return Service.START_STICKY;
  }
  
  @Override
  public final void onDestroy()
  {
    if (handlerThread != null &&
        handlerThread.isAlive())
    {
      handlerThread.quitSafely();
      // The send loop sleeps inside handleMessage; the interrupt ends it at its next sleep, and the
      // join waits for that, so the loop no longer uses the database that is used and closed below.
      handlerThread.interrupt();
      try {
        handlerThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    // Stats are sent once more, so counters gathered since the last event are reported before the
    // service ends.
    stopForeground(true);
    sendStats();
    PackageRecord nextPackage = null;
    try {
      // If pointDatabase is still null this call throws; the catch logs it and nextPackage stays
      // null, which the check below allows for.
      nextPackage = new PackageLoader(pointDatabase.openWritableDatabase()).loadNext();
    } catch (Exception e){
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "onDestroy :" + e.getMessage());
    }
    // A restart is scheduled when a package is pending or the open database still holds points,
    // unless background starts are restricted for the app.
    if (nextPackage != null || pointDatabase != null && pointDatabase.isDatabaseOpen() && pointDatabase.getPointCount() > 0)
    {
      if (!ServiceStateChecker.checkBackgroundStartRestricted(context)) {
        RestartHelper.restart(context, 3);
      }
    }

    // Closed last, after the stats and point checks above that still use it.
    if (pointDatabase != null) {
      pointDatabase.closeAll();
    }

    super.onDestroy();
  }
  
  public final class SenderHandler extends Handler
  {
    public SenderHandler(Looper looper)
    {
      super(looper);
    }
    
    @Override
    public final void handleMessage(Message message)
    {
      // Heartbeat of 60 s and stats interval of 15 min, both in milliseconds.
      final int HEARTBIT_MILLIS = 60000;
      final long STATS_INTERVAL_MILLIS = 900000L;
      boolean shouldStop = false;
      while (true){
        try{
            // Example: a server rate of 15 with dynamicRate set gives 15000 ms; with dynamicRate
            // off the pass sleeps 60000 ms whatever rate holds.
            if (dynamicRate){
              sleepMillis = rate * 1000;
            }
            else {
              sleepMillis = HEARTBIT_MILLIS;
            }

            if (System.currentTimeMillis() - SenderService.lastStatsTime >= STATS_INTERVAL_MILLIS) {
              sendStats();
            }

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo aInfo = cm.getActiveNetworkInfo();
            // With no active network the offline counter is bumped and the database is not touched
            // this pass.
            boolean isOnline = aInfo != null && aInfo.isConnectedOrConnecting();
            if (!isOnline) {
              // do not send anything until network regained
              EventLogger.storeValue(1, "offline");
              Thread.sleep(sleepMillis);
              continue;
            }

            // The database is opened here on the loop thread, and opening is tried again on later
            // passes while it fails.
            if (pointDatabase == null) {
              pointDatabase = new PointsDbManager(context);
              if (!pointDatabase.isDatabaseOpen()) {
                pointDatabase = null;
                Thread.sleep(sleepMillis);
                continue;
              }
            }

            // With no points left, the loop ends only if no package remains either; a pending
            // package keeps it sleeping and polling.
            if (pointDatabase.getPointCount() == 0) {

              PackageRecord nextPackage = null;
              try {
                nextPackage = new PackageLoader(pointDatabase.openWritableDatabase()).loadNext();
              } catch (Exception e) {
                e.getMessage();
                EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "handleMessage :" + e.getMessage());
              }

              if (nextPackage == null) {
                shouldStop = true;
                break;
              }
              Thread.sleep(sleepMillis);
              continue;
            }

          // Sends one round of packages, then sleeps the same interval.
          sendPoints(SenderService.this);
          Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
          e.getMessage();
          EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "handleMessage :" + e.getMessage());
          Thread.currentThread().interrupt();

          break;
        }

      }


      // Only the no-points, no-package exit stops the gatherer service and this one; an
      // interrupted exit stops nothing here.
      if (shouldStop)
      {
        stopService(new Intent(SenderService.this, GathererService.class));
        stopForeground(true);
        stopSelf();
      }
    }
    
  }
  
  /**
   * Walks every package loaded from the database in order and sends each one's points, stopping
   * once the running total returned by sendPackage reaches 50. Example: packages returning 30 and
   * 25 give 55 after the second, so a third waits for the next pass. A package whose token has
   * expired has its points deleted first and is still passed to sendPackage, which then finds no
   * points and may mark it finished. Any exception ends the round and is logged.
   */
  public static void sendPoints(SenderService service)
  {
    try {
      int pointsSent = 0;
      PackageLoader loader = new PackageLoader(service.pointDatabase.openWritableDatabase());
      PackageRecord[] packages = loader.loadAll();

      for (int pkgIdx = 0; pkgIdx < packages.length; pkgIdx++)
      {
        TokenChecker tokenChecker = new TokenChecker(packages[pkgIdx].token);
        if (tokenChecker.isExpired())
        {
          service.pointDatabase.deletePointsForUser(packages[pkgIdx].packageId);
          EventLogger.storeValue(1, "tokenExpired");
        }
        pointsSent += service.sendPackage(packages[pkgIdx]);

        if (pointsSent >= 50) {
          break;
        }
      }
    } catch (Exception e) {
      e.getMessage();
      EventLogger.logRouteEvent(service.context, "OfscGeolocation Sender Service", "sendPoints :" + e.getMessage());
    }

  }
  
  /**
   * Returns the point count from sendPointsBatch, and 0 for resource-format sends, empty packages
   * and failures, so only core-format points count toward the 50-point limit in sendPoints. The
   * cursor is closed in every case.
   */
  public final int sendPackage(PackageRecord pkg)
  {
    int result = 0;
    Cursor pointsCursor = null;
    try
    {
      pointsCursor = pointDatabase.getPoints(pkg.packageId);
      
      if (pointsCursor.getCount() > 0)
      {
        // Packages with a resource id send the resource format; the others the core format.
        if (pkg.resourceId > 0L)
        {
          sendTimedPoints(pointsCursor, pkg);
        }
        else result = sendPointsBatch(pointsCursor, pkg);
      }
      else
      {
        // An empty package is marked finished unless its status is already 1.
        if (pkg.status != 1) {
          pkg.markFinished();
        }
      }
    }
    catch (Exception e)
    {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "sendPackage :" + e.getMessage());
    }
    finally
    {
      if (pointsCursor != null) {
        pointsCursor.close();
      }
    }
    return result;
  }
  
  /**
   * Builds one resource-format item per cursor row and posts them all in one request with getRate
   * set. The sent rows are deleted only when postPoints reports success; otherwise they stay for a
   * later pass.
   */
  public final void sendTimedPoints(Cursor pointsCursor, PackageRecord pkg)
  {
    int[] successfullySentPointIds = new int[pointsCursor.getCount()];
    int sentPointStorageIdx = 0;
    JSONObject geoResource = null;
    JSONArray items = new JSONArray();
    
    while (pointsCursor.moveToNext())
    {
      geoResource = new JSONObject();
      
      try
      {
        long resourceId = pkg.resourceId;
        
        long time = pointsCursor.getLong(pointsCursor.getColumnIndex("time"));
        double latitude = pointsCursor.getDouble(pointsCursor.getColumnIndex("latitude"));
        // Rounded to 5 decimals: 51.1234567 gives 5112345.67, which rounds to 5112346 and becomes
        // 51.12346.
        double latitudeRounded = Math.round(Math.pow(10.0D, 5) * latitude) / Math.pow(10.0D, 5);
        double longitude = pointsCursor.getDouble(pointsCursor.getColumnIndex("longitude"));
        double longitudeRounded = Math.round(Math.pow(10.0D, 5) * longitude) / Math.pow(10.0D, 5);
        // Altitude is rounded to a whole number, and negative values are sent as 0.
        int altitude = Math.round(pointsCursor.getFloat(pointsCursor.getColumnIndex("altitude")));
        float bearing = pointsCursor.getFloat(pointsCursor.getColumnIndex("bearing"));
        float speed = pointsCursor.getFloat(pointsCursor.getColumnIndex("speed"));
        int accuracy = pointsCursor.getInt(pointsCursor.getColumnIndex("accuracy"));
        

        
        if (altitude < 0) {
          altitude = 0;
        }

        // In this format the resource id and time are sent as strings.
        geoResource.put("resourceId", String.valueOf(resourceId));
        geoResource.put("time", String.valueOf(time));
        geoResource.put("lat", latitudeRounded);
        geoResource.put("lng", longitudeRounded);
        geoResource.put("alt", altitude);
        geoResource.put("acc", accuracy);

        // Bearing and speed are left out of the item when negative.
        if (bearing >= 0.0F) {
          geoResource.put("dir", bearing);
        }
        
        if (speed >= 0.0F) {
          geoResource.put("spd", speed);
        }
        items.put(geoResource);
      }
      catch (JSONException e)
      {
        e.getMessage();
      }
      
      // The id is stored even when building this row's JSON threw, so a successful post also
      // deletes that row.
      successfullySentPointIds[sentPointStorageIdx++] = pointsCursor.getInt(pointsCursor.getColumnIndex("_id"));
    }
    
    JSONObject jObjectData = new JSONObject();
    
    try
    {
      jObjectData.put("identifyResourceBy", "resourceInternalId");
      jObjectData.put("items", items);
    }
    catch (JSONException e)
    {
      e.getMessage();
    }
    
    try
    {
      // Asks the server to return a rate, which postPoints reads from the reply.
      jObjectData.put("getRate", true);
    }
    catch (JSONException e) {
      e.getMessage();
    }
    jObjectData.toString();
    String requestedData = jObjectData.toString();

    // The path is appended as plain text, so the base URL must already end in a slash for the two
    // to join.
    boolean isSuccess = postPoints(pkg.token, pkg.baseUrl + "rest/ofscCore/v1/geolocation", requestedData);
    
    if (isSuccess)
    {
      jObjectData.toString();

      pointDatabase.deletePointsByIds(successfullySentPointIds);
    }
  }
  
  /**
   * Core-format counterpart of sendTimedPoints, with the same loop and delete-on-success. Here
   * coordinates keep 8 decimals, and every field is numeric and always present, negative bearing
   * or speed included. It returns the cursor's row count whether or not the post succeeded.
   */
  public final int sendPointsBatch(Cursor pointsCursor, PackageRecord pkg)
  {
    int count = pointsCursor.getCount();
    int[] successfullySentPointIds = new int[count];
    int sentPointStorageIdx = 0;
    JSONObject geolocationItem = null;
    JSONArray items = new JSONArray();
    
    while (pointsCursor.moveToNext())
    {
      geolocationItem = new JSONObject();
      
      try
      {
        long time = pointsCursor.getLong(pointsCursor.getColumnIndex("time"));
        double latitude = pointsCursor.getDouble(pointsCursor.getColumnIndex("latitude"));
        double latitudeRounded = Math.round(Math.pow(10.0D, 8) * latitude) / Math.pow(10.0D, 8);
        double longitude = pointsCursor.getDouble(pointsCursor.getColumnIndex("longitude"));
        double longitudeRounded = Math.round(Math.pow(10.0D, 8) * longitude) / Math.pow(10.0D, 8);
        float altitude = pointsCursor.getFloat(pointsCursor.getColumnIndex("altitude"));
        float bearing = pointsCursor.getFloat(pointsCursor.getColumnIndex("bearing"));
        float speed = pointsCursor.getFloat(pointsCursor.getColumnIndex("speed"));
        int accuracy = pointsCursor.getInt(pointsCursor.getColumnIndex("accuracy"));
        
        geolocationItem.put("time", time);
        geolocationItem.put("lat", latitudeRounded);
        geolocationItem.put("lng", longitudeRounded);
        geolocationItem.put("alt", altitude);
        geolocationItem.put("dir", bearing);
        geolocationItem.put("spd", speed);
        geolocationItem.put("acc", accuracy);

        items.put(geolocationItem);
      }
      catch (JSONException e)
      {
        e.getMessage();
      }
      
      successfullySentPointIds[sentPointStorageIdx++] = pointsCursor.getInt(pointsCursor.getColumnIndex("_id"));
    }
    
    JSONObject requestedDataJSON = new JSONObject();
    try
    {
      requestedDataJSON.put("items", items);
    }
    catch (JSONException e)
    {
      e.getMessage();
    }
    requestedDataJSON.toString();
    // Here StateUtils.appendPath joins the base URL and path, unlike the plain concatenation in
    // sendTimedPoints.
    boolean isSuccess = postPoints(pkg.token,
      StateUtils.appendPath(
        new StringBuilder(), pkg.baseUrl, "rest/ofscCore/v1/geolocation"),
                                  requestedDataJSON.toString());
    
    if (isSuccess)
    {
      requestedDataJSON.toString();

      pointDatabase.deletePointsByIds(successfullySentPointIds);
    }
    
    return count;
  }
  
  /**
   * Sends one request and reads its JSON reply. It returns true only when the reply is non-empty
   * and itemsProcessed plus itemsFailed is above 0; network and JSON errors are logged and count
   * as failure.
   */
  public final boolean postPoints(String bearerToken, String pathAPICallURL, String requestedDataJSON)
  {
    boolean isSuccess = false;
    try
    {
      HttpsURLConnection connection = openConnection(bearerToken, pathAPICallURL, requestedDataJSON); 
      checkResponseCode(connection);
      String responseJSON = readResponse(connection);

      if (responseJSON.length() > 0)
      {
        JSONObject jObject = new JSONObject(responseJSON);
        if (jObject.getInt("itemsFailed") > 0)
        {
          JSONArray jErrorsArray = jObject.getJSONArray("errors");
          for (int i = 0; i < jErrorsArray.length(); i++)
          {
            JSONObject jError = jErrorsArray.getJSONObject(i);
            if (jError.has("itemIndex"))
            {
              int index = jError.getInt("itemIndex");
              if (jError.has("message"))
              {
                index = jError.getInt("itemIndex");
                String message = jError.getString("message");
              }
            }
          }
        }

        // Rate rules: a reply without a positive rate means 60 with dynamicRate off; 1 to 60 turns
        // dynamicRate on; a larger value is kept as rate with dynamicRate off, so the loop stays
        // on the 60 s heartbeat. Example: rate 15 sets dynamicRate and, if rate was 60, broadcasts
        // 15.
        int newRate = 60;

        if ((jObject.has("rate")) && (jObject.getInt("rate") > 0))
        {
          int receivedRate = jObject.getInt("rate");
          if ((receivedRate >= 1) && (receivedRate <= 60)) {
            dynamicRate = Boolean.valueOf(true);
          } else {
            dynamicRate = Boolean.valueOf(false);
          }

          newRate = receivedRate;
        } else {
          dynamicRate = Boolean.valueOf(false);
        }
        
        // Broadcasts only on a change, so a reply repeating the current rate sends nothing.
        if (newRate != rate) {
          broadcastRate(newRate);
        }

        int pointsSent = jObject.getInt("itemsProcessed") + jObject.getInt("itemsFailed");

        // Adds to the sent counter that sendStats later reports under key r.
        EventLogger.storeValue(pointsSent, "sent");
        if (pointsSent > 0) {
          isSuccess = true;
          lastSuccessTime = System.currentTimeMillis();
        }
      }
    }
    catch (NetworkException e)
    {
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "executePost :" + e.getMessage());
    }
    catch (JSONException e)
    {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "executePost :" + e.getMessage());
    }

    long TIMEOUT_MILLIS = 300000L;
    if (!isSuccess) {
      // Only failures for 5 minutes since the last success clear an active dynamic rate.
      if (System.currentTimeMillis() - lastSuccessTime >= TIMEOUT_MILLIS) {
        // Example: with the last success 6 minutes ago and dynamicRate on, a failed post turns it
        // off and broadcasts rate 0.
        if (dynamicRate.booleanValue())
        {
          dynamicRate = Boolean.valueOf(false);
          broadcastRate(0);
        }
      }
    }

    return isSuccess;
  }
  
  /**
   * Opens an HTTPS POST with a bearer token, a JSON body, 60-second connect and read timeouts and
   * the stored user agent, writes the body and records the send time. URL and I/O errors are
   * logged and rethrown as NetworkException; the caller reads the reply from the returned
   * connection.
   */
  public final HttpsURLConnection openConnection(String bearerToken, String pathAPICallURL, String requestedDataJSON)
    throws NetworkException
  {
    DataOutputStream writer = null;
    HttpsURLConnection connection = null;
    try
    {
      URL url = new URL(pathAPICallURL);
      connection = (HttpsURLConnection)url.openConnection();
      
      connection.setHostnameVerifier(hostVerifier);
      
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      connection.setRequestProperty("Authorization", "Bearer " + bearerToken);

      SharedPreferences prefs = getSharedPreferences("ofscMobilePref", MODE_PRIVATE);
      // The user agent comes from the ofscMobilePref preferences, with the system http.agent
      // property as the default.
      String userAgent = prefs.getString("AppendUserAgentWithDeviceInfo", System.getProperty("http.agent"));
        
      connection.setRequestProperty("User-Agent", userAgent);
      
      connection.setReadTimeout(60000);
      connection.setConnectTimeout(60000);
      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      
      writer = new DataOutputStream(connection.getOutputStream());
      writer.writeBytes(requestedDataJSON);

      writer.flush();
      writer.close();
    }
    catch (MalformedURLException e)
    {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "sendRequest :" + e.getMessage());
      throw new NetworkException("Malformed URL path");
    } catch (IOException e) {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "sendRequest :" + e.getMessage());
      throw new NetworkException("Unable to send points.");
    }

    // Saved as epoch milliseconds once the body is written; sendStats reports it under key t.
    String time = Long.toString(System.currentTimeMillis());
    SharedPreferences.Editor editor = EventLogger.appContext.getSharedPreferences("OFSLoggerPrefs", MODE_PRIVATE).edit();
    editor.putString("lastSentTime", time);
    editor.apply();
    
    return connection;
  }
  
  /**
   * Reads the status code; an IOException becomes a NetworkException, so postPoints treats the
   * request as failed.
   */
  public final void checkResponseCode(HttpsURLConnection connection)
          throws NetworkException {

    int responseCode = 0;
    try {
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "responseCode :" + e.getMessage());
      throw new NetworkException("Unable to get response code");
    }

    String.valueOf(responseCode);
  }
  
  /**
   * Reads the reply line by line into one string without line breaks, up to 102400 characters. A
   * reply that would pass that limit throws NetworkException, as does any read error.
   */
  public final String readResponse(HttpsURLConnection connection)
    throws NetworkException
  {
    final int MAX_RESPONSE_LENGTH = 102400; //100 KB

    String inputLine;
    StringBuffer content = new StringBuffer(MAX_RESPONSE_LENGTH);

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()),
      MAX_RESPONSE_LENGTH)) {
      while ((inputLine = reader.readLine()) != null) {
        if (content.length() + inputLine.length() <= MAX_RESPONSE_LENGTH)
          content.append(inputLine);
        else {
          throw new NetworkException("Response is too long. Buffer size is exceeded");
        }
      }
    } catch (IOException e) {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "response :" + e.getMessage());
      throw new NetworkException("Unable to read response.");
    }

    content.trimToSize();
    return content.toString();
  }
  
  /**
   * Puts the service in the foreground with notification id 777; a failure is logged and the
   * service carries on.
   */
  public final void startForegroundNotification()
  {
    try
    {
      Notification notification = AppState.createNotification(context);
      
      startForeground(777, notification);
    } catch (Exception e) {
      String log = "SenderService callStartForeground : " + e.getLocalizedMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", log);
    }
  }
  
  /**
   * Maps the stored permission state to one letter for stats: undefined gives n, true gives a, and
   * false gives w when fine location is still granted on Android 10 or later, else d. Any other
   * state gives an empty string.
   */
  public final String locationAuthStatus()
  {
    String permissionState = LocationPermissionHelper.getLocationPermissionState(context);
    if ("undefined".equals(permissionState)) {
      return "n";
    }
    if ("true".equals(permissionState)) {
      return "a";
    }
    if ("false".equals(permissionState))
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
          return "w";
        }
      }
      return "d";
    }
    return "";
  }
  
  /**
   * Reads the aggregated counters from the logger database, clears them, and logs a
   * geolocation_stats event with them plus permission state, last send time and GPS state.
   * lastStatsTime is set first, even when logging is off or nothing is sent, so the loop waits
   * another 15 minutes either way.
   */
  public final void sendStats()
  {
    lastStatsTime = System.currentTimeMillis();
    JSONObject mainEvent = null;
    if (EventLogger.isLoggingEnabled())
    {
      long sent = 0L;
      long refused = 0L;
      long vetoed = 0L;
      long offline = 0L;
      long failed = 0L;
      long deferred = 0L;
      long tokenExpired = 0L;

      Cursor query = null;
      try
      {
        EventLogger.manager.openDatabase();
        // Columns are read by position in the order sent, refused, vetoed, failed, offline,
        // deferred, tokenExpired, and written under keys r, v, s, fa, nr, de and te.
        query = EventLogger.manager.database.rawQuery(LogManager.STATS_QUERY, null);
        
        if (query.moveToFirst())
        {
          // The event is created whenever a row exists, so it is still logged, without counter
          // keys, when every counter is 0.
          mainEvent = new JSONObject();

          sent = query.getInt(0);
          refused = query.getInt(1);
          vetoed = query.getInt(2);
          failed = query.getInt(3);
          offline = query.getInt(4);
          deferred = query.getInt(5);
          tokenExpired = query.getInt(6);

          if ((sent > 0L) || (refused > 0L) || (vetoed > 0L) || (failed > 0L) || (offline > 0L) || (deferred > 0L) || (tokenExpired > 0L))
          {
            try
            {
              mainEvent.put("r", sent);
              mainEvent.put("v", refused);
              mainEvent.put("s", vetoed);
              mainEvent.put("fa", failed);
              mainEvent.put("nr", offline);
              mainEvent.put("de", deferred);
              mainEvent.put("te", tokenExpired);
            }
            catch (JSONException e) {
              e.getMessage();
            }
          }
        }
      }
      catch (Exception e)
      {
        e.getMessage();
        // The counters were not read, so they are kept for the next stats event.
        return;
      }
      finally
      {
        if ((query != null) && (!query.isClosed())) {
          query.close();
        }
      }
      
      try
      {
        // Counters are cleared only after a successful read; a failure here is logged and rethrown
        // to the caller.
        EventLogger.manager.deleteRows();
      }
      catch (Exception e)
      {
        EventLogger.logErrorEvent(EventLogger.appContext, "geolocation_stats_sqlite_exception", "GeolocationStatsOperations",
          "Crashing due to " + e.getMessage() + " while trying to deleteRows");

        throw e;
      }

      if (mainEvent != null) {
        mainEvent.toString();
      }
    }
    // A null event means logging is off or the query gave no row, and nothing is logged.
    if (mainEvent == null) {
      return;
    }
    
    try
    {
      mainEvent.put("p", locationAuthStatus());
      SharedPreferences prefs = EventLogger.appContext.getSharedPreferences("OFSLoggerPrefs", MODE_PRIVATE);
      String lastSentTime = prefs.getString("lastSentTime", "");
         
      // Until a send has been recorded, t is reported as 0.
      if (lastSentTime.isEmpty()) {
        lastSentTime = "0";
      }
      mainEvent.put("t", lastSentTime);

      LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
      boolean isEnabled = false;
      // If the provider query throws, GPS is reported as n.
      try { isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (RuntimeException exception) { exception.getMessage(); } finally {}
      mainEvent.put("g", isEnabled ? "y" : "n");
    }
    catch (JSONException e)
    {
      e.getMessage();
      EventLogger.logRouteEvent(context, "OfscGeolocation Sender Service", "aggregrateStats :" + e.getMessage());
    }

    mainEvent.toString();

    EventLogger.logEvent("geolocation_stats", mainEvent);
  }
  
  /**
   * Stores the new rate, logs a wmt_rate_change_event with run id, rate and a local timestamp,
   * then broadcasts rateAction with the rate and dynamicRate. LocationReceiver copies these extras
   * into the gatherer's settings when the action matches GathererService.rateAction. The 5-minute
   * failure fallback calls this with 0.
   */
  public final void broadcastRate(int receivedRate)
  {
    rate = receivedRate;
    JSONObject rIdObject = null;
    try {
      rIdObject = new JSONObject();
      rIdObject.put("os", "a");
      rIdObject.put("rId", AppState.getRunId());
    }
    catch (JSONException e) {
      Log.e("Logger", "getRunId ex:" + e.getMessage());
      rIdObject = null;
    }

    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    String dateNow = dateFormatter.format(new Date());
    try
    {
      rIdObject.put("rate", String.valueOf(receivedRate));
      rIdObject.put("timeStamp", dateNow);
    }
    catch (JSONException e)
    {
      String eventCode = "wmt_rate_change_event";
      EventLogger.logRouteEvent(context, eventCode, "pushWmtLogEvent :" + e.getMessage());
    }

    String eventCode = "wmt_rate_change_event";
    EventLogger.logEvent(eventCode, rIdObject);
    Intent intent = new Intent(rateAction);
    intent.putExtra("rate", rate);
    intent.putExtra("isDynamicRateActive", dynamicRate);
    context.sendBroadcast(intent);
  }
  
  /**
   * Delegates each check to the default hostname verifier that HttpsURLConnection holds when the
   * check runs.
   */
  private static final class OfscHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostName, SSLSession tlsSession) {

      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, tlsSession);
    }
  }
}

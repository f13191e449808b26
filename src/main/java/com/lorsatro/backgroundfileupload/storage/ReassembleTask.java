/*
 * Runs as a WorkManager job that asks the server to reassemble an uploaded file. It reads the
 * upload record from the job input as JSON and sends an empty POST with a bearer token to a URL
 * built from the server address and the tracker id inside upload_info. The response goes to the
 * storage provider chosen by the record's storage_provider value. On a status from 200 to 208 it
 * stores an UploadEvent holding the job's output data, sets the upload status message and
 * succeeds; other statuses retry for a few runs and then fail, and any exception fails at once.
 */
package com.lorsatro.backgroundfileupload.storage;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

import unnamed.af0;
import unnamed.UploadEventDatabase;
import unnamed.b80;
import unnamed.UploadStatus;
import unnamed.fe0;
import unnamed.he0;
import unnamed.ie0;
import unnamed.UploadEvent;
import unnamed.mj0;
import unnamed.StorageProviderFactory;
import unnamed.sw;

public class ReassembleTask extends Worker {

  /**
   * Stays null when the input JSON cannot be parsed; doWork checks it before reading any key.
   */
  public JSONObject params = null;

  public ReassembleTask(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    try {
      // The job input key "Image" carries the whole upload record as a JSON string. If it fails to
      // parse, params stays null and doWork() reports failure without retrying.
      this.params = new JSONObject(getInputData().getString("Image"));
    } catch (Exception ex) {
      ex.getMessage();
    }
  }

  @Override
  public final ListenableWorker.Result doWork() {
    if (params != null) {
      Context appContext = getApplicationContext();
      String imageId = "";
      af0 response;
      boolean success = false;
      mj0 storageProvider;
      try {
        // The value is discarded, but getString throws when user_id is missing, so such a record
        // fails before any request is sent.
        params.getString("user_id");
        imageId = params.getString("image_id");
        StorageProviderFactory storageFactory= StorageProviderFactory.getInstance(appContext);
        storageProvider = storageFactory.c(params.getString("storage_provider"));
        JSONObject authHeaders =storageProvider.d(params, appContext);
        // Perform the HTTP request here and wait for it to complete
        String chunkDetailsObj = new JSONObject(params.getString("upload_info")).getString("AsyncTrackerId");
        // A server value S and a tracker id T1 give S followed by
        // "/fscmRestApi/applcoreApi/v1/attachUpload/T1/cr".
        String reassembleUrl = params.getString("server_url_to_upload") + "/fscmRestApi/applcoreApi/v1/attachUpload/" + chunkDetailsObj + "/cr";
        sw reassembleTargetUrl = sw.g(reassembleUrl);

        // A null parse result throws here and is caught below, so a malformed URL ends in Failure,
        // not Retry.
        Objects.requireNonNull(reassembleTargetUrl, "Url parsing failed!");

        reassembleTargetUrl = reassembleTargetUrl.f().a();

        he0 requestBody = ie0.a_3.a("", null);

        fe0.a reassembleRequestBuilder = new fe0.a();

        // JSONObject.get throws when the provider's headers lack Authorization, which also ends in
        // Failure.
        reassembleRequestBuilder.a("Authorization", "Bearer " + authHeaders.get("Authorization"));
        reassembleRequestBuilder.a("REST-Framework-Version", "9");
        reassembleRequestBuilder.a("Host",reassembleTargetUrl.e);
        reassembleRequestBuilder.a = reassembleTargetUrl;
        reassembleRequestBuilder.d("POST", requestBody);

        fe0 request = reassembleRequestBuilder.b();
        b80 httpClient = new b80();


        response = httpClient.a(request).d();
        int statusCode = response.f;

        Data result = null;
        // Only 200 through 208 count as success; for example 204 succeeds, while 302 or 500 falls
        // to the retry path.
        if (statusCode >= 200 && statusCode <= 208) {
          response.i.m();
          HashMap<String, Object> resultMap = new HashMap<>();

          resultMap.put("output_id", imageId);
          resultMap.put("entity_id", imageId);
          resultMap.put("property_id", params.getString("property_id"));
          resultMap.put("user_id", params.getString("user_id"));
          resultMap.put("file_path", params.getString("absolute_path"));
          resultMap.put("output_is_error", false);
          resultMap.put("output_status_code", statusCode);

          result = new Data(resultMap);
          Data.toByteArrayInternal(result);
          // The event is keyed by the image id and carries the same key-value map that is returned
          // as the job's output.
          UploadEvent event = new UploadEvent(imageId, result.getKeyValueMap());

          UploadEventDatabase.getInstance(appContext).a(event);
          storageProvider.b(appContext, params.getString("image_id"), response);
          success = true;
          UploadStatus.getInstance(appContext).a(imageId, "Reassemble success!");

        } else {
          // The provider also receives the response for failure statuses, before the retry
          // decision is made.
          storageProvider.b(appContext, params.getString("image_id"), response);
        }

        if(!success) {
          // WorkManager reports 0 on the first run, so runs with counts 0, 1 and 2 return Retry
          // and the fourth run returns Failure.
          if(getRunAttemptCount() > 2) {
            params.toString();
            return new ListenableWorker.Result.Failure();
          } else {
            params.toString();
            return new ListenableWorker.Result.Retry();
          }
        } else {
          params.toString();
          return new ListenableWorker.Result.Success(result);
        }
      } catch (Exception ex) {
        // JSON, URL and network exceptions all end here with Failure, so they are never retried.
        ex.getMessage();
        return new ListenableWorker.Result.Failure();

      }
    }
    // Reached only when the input JSON did not parse in the constructor.
    return new ListenableWorker.Result.Failure();
  }
}

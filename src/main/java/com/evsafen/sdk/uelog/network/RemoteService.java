/*
 * Talks to the log server over HTTP using the OkHttpClient it is given. checkUploadTask posts the
 * device identifiers and gets the pending tasks, uploadLocalLog sends one file and returns the key
 * the server assigns, and finishUpload reports a finished task with its keys. Each call posts to
 * the shared base address plus its own path and reads the reply as JSON, where a status of 0 means
 * success. Each call closes the response in finally and turns any failure into an empty or false
 * result instead of throwing.
 */
package com.evsafen.sdk.uelog.network;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.bean.FinishTaskRequestParam;
import com.evsafen.sdk.uelog.bean.RequestParam;
import com.evsafen.sdk.uelog.bean.UploadTaskInfo;
import com.evsafen.sdk.utils.GZipUtils;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteService {
    public static final String TAG = "RemoteService";
    /**
     * The base address is picked once, when the class loads, from GlobalEnv.isProduct(). Later
     * changes to that setting do not affect it.
     */
    private static String HTTP_SERVER_URL = GlobalEnv.isProduct() ? "https://logs.example/uelog/fe/task" : "http://beta.logs.example/uelog/fe/task";

    public static String CHECK_UPLOAD_TASK = "/query/v1";
    public static String UPLOAD_LOCAL_TASK = "/upload/v1";
    public static String FINISH_UPLOAD_TASK = "/complete/upload/v1";

    private OkHttpClient okHttpClient;

    public RemoteService(OkHttpClient client) {
        this.okHttpClient = client;
    }

    /**
     * execute() blocks the calling thread until the server answers. The method returns an empty
     * list, never null, when the request fails or the status is not 0.
     */
    public ArrayList<UploadTaskInfo> checkUploadTask(RequestParam param) {
        Log.i(TAG, "开始请求 " + param);

        ArrayList<UploadTaskInfo> tasks = new ArrayList<>();

        Response response = null;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), param.toJson());
            Request req = new Request.Builder().url(HTTP_SERVER_URL + CHECK_UPLOAD_TASK).post(body).build();
            response = okHttpClient.newCall(req).execute();

            // The whole body is read into a string. A missing or non-JSON body throws and lands in
            // the catch.
            String data = response.body().string();
            Log.e(TAG, "请求成功: " + data);

            JSONObject json = new JSONObject(data);
            // A missing status or any nonzero status leaves tasks as the empty list created above.
            if (json.has("status") && json.getInt("status") == 0) {
                JSONArray array = json.getJSONArray("data");

                tasks = UploadTaskInfo.fromJsonArray(array);
            }
        } catch (Exception e) {
            Log.e(TAG, "请求失败", e);
        } finally {
            GZipUtils.closeSafe(response);
        }

        return tasks;
    }

    /**
     * 上传日志文件
     *
     * @return 返回上传文件的key
     */
    public String uploadLocalLog(String path) {
        // An empty string is the failure result, so callers test for "" rather than null.
        String key = "";
        Response response = null;
        try {
            // The file is sent as the multipart part named "file", and the full path given is also
            // used as its filename.
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(path));

            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", path, fileBody)
                    .addFormDataPart("gzip", UELogHelper.sLocalLogEnableCompression ? "1" : "0")
                    .build();

            Request request = new Request.Builder().url(HTTP_SERVER_URL + UPLOAD_LOCAL_TASK).post(body).build();
            response = okHttpClient.newCall(request).execute();

            String data = response.body().string();

            JSONObject json = new JSONObject(data);

            // As in the other calls, data is taken as the key only when status is present and 0.
            if (json.has("status") && json.getInt("status") == 0) {
                key = json.getString("data");
            }
        } catch (Exception e) {
            Log.e(TAG, "请求失败", e);
        } finally {
            GZipUtils.closeSafe(response);
        }

        return key;
    }

    /**
     * 上报日志完成
     *
     * @return 服务端返回 status 为 0 时为 true
     */
    public boolean finishUpload(FinishTaskRequestParam param) {

        Response response = null;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), param.toJson());
            Request req = new Request.Builder().url(HTTP_SERVER_URL + FINISH_UPLOAD_TASK).post(body).build();

            response = okHttpClient.newCall(req).execute();

            String data = response.body().string();
            JSONObject json = new JSONObject(data);

            // A missing status, a nonzero status and a thrown exception all give false, so callers
            // cannot tell these cases apart.
            if (!json.has("status")) {
                return false;
            }

            if (json.getInt("status") != 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "请求失败", e);
            return false;
        } finally {
            GZipUtils.closeSafe(response);
        }
    }
}

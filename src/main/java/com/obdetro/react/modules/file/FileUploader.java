/*
 * Uploads a whole file or a byte range of it as a multipart form POST, and lets JavaScript cancel
 * an upload by id. uploadFile runs on the module's single worker thread. It turns params into form
 * fields and headers into request headers, reads the chosen bytes through getFile, then enqueues
 * an OkHttp call and stores it in mHttpCalls under uploadId. The OkHttp callback removes that
 * entry and settles the promise. cancel also runs on the worker and looks the call up in the same
 * map.
 */
package com.obdetro.react.modules.file;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.common.exception.ErrorType;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader extends ReactContextBaseJavaModule {
    /**
     * Upload id to in-flight call. It is concurrent because entries are added on the worker thread
     * and removed on OkHttp callback threads. A repeated uploadId replaces the earlier entry, so
     * cancel then reaches only the newest call.
     */
    private Map<String, Call> mHttpCalls;
    public static final String TAG = "RNXFileUploader";

    /**
     * With core size 0, max 1 and an unbounded queue, submitted tasks run one at a time in
     * submission order. The idle thread exits after ten minutes.
     */
    private ThreadPoolExecutor mExecutor;

    public FileUploader(ReactApplicationContext reactContext) {
        super(reactContext);
        mHttpCalls = new ConcurrentHashMap<>();
        // 最多一个线程
        mExecutor = new ThreadPoolExecutor(0, 1,
                10L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * The file map holds fileKey and filePath, plus an optional range. Without a range, location
     * is 0 and length is the whole file length.
     */
    @ReactMethod
    // file:{fileKey,filePath,range?}
    public void uploadFile(final String uploadId, final ReadableMap file, final String url, final ReadableMap params, final ReadableMap headers, final Promise promise) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                // An empty id or url rejects before any file is read.
                if (TextUtils.isEmpty(uploadId) || TextUtils.isEmpty(url)) {
                    promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
                    return;
                }

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);

                if (params != null) {
                    ReadableMapKeySetIterator keys = params.keySetIterator();
                    while (keys.hasNextKey()) {
                        String key = String.valueOf(keys.nextKey());

                        // Values pass through getString, so numbers and booleans become text.
                        // Nested maps and arrays come back null and are sent as empty fields.
                        Object paramsVal = getString(params,key);
                        // A null value is sent as an empty field; OkHttp refuses a null one.
                        multipartBuilder.addFormDataPart(key, paramsVal == null ? "" : paramsVal.toString());
                    }
                }

                Map<String, String> headerMap = new HashMap<>();
                if(headers!=null){
                    ReadableMapKeySetIterator headerKey = headers.keySetIterator();
                    while (headerKey.hasNextKey()) {
                        String key = String.valueOf(headerKey.nextKey());
                        headerMap.put(key, getString(headers,key));
                    }
                }

                // If filePath is absent, getString returns null and new File(null) throws
                // NullPointerException, which the catch below reports as a parameter error.
                String fileKey = getString(file, "fileKey");
                String filePath = getString(file, "filePath");
                File readFile = new File(filePath);
                long lenght = readFile.length();
                long location = 0L;
                long length = lenght;
                // Range example: for a 1000-byte file with location 800 and length 500, getFile
                // clips the read to the 200 bytes that exist.
                if (file.hasKey("range")) {
                    ReadableMap map = file.getMap("range");
                    location = getLong(map, "location", 0L);
                    length = getLong(map, "length", lenght);
                }

                byte[] fileByte = getFile(readFile, location, length);
                // getFile returns an empty array for every failure: missing file, negative offset,
                // non-positive length, offset at or past the end, or a read error. All of these
                // share one rejection and a log line.
                if (fileByte.length != 0) {
                    RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileByte);
                    multipartBuilder.addFormDataPart(fileKey, readFile.getName(), fileBody);
                } else {
                    promise.reject(ErrorType.EXCEPTION.getCode(), "文件有问题，或读取文件的参数有问题");
                    Log.e(TAG, "fileLength:" + readFile.length() + " location:" + location + " length:" + length);
                    return;
                }

                // Headers.of throws on a null value, so a header whose value getString maps to
                // null ends in the catch as a parameter error.
                Request request = new Request.Builder()
                        .url(url)
                        .headers(Headers.of(headerMap))
                        .post(multipartBuilder.build())
                        .build();

                Call call = OkHttpClientProvider.getOkHttpClient().newCall(request);
                // The call is stored before enqueue, so the callback's remove can never run ahead
                // of this put.
                mHttpCalls.put(uploadId, call);

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mHttpCalls.remove(uploadId);

                        promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"网络错误");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mHttpCalls.remove(uploadId);
                        // isSuccessful means a 2xx status; the body text is what the promise
                        // resolves with.
                        if(response.isSuccessful()){
                            //上传成功
                            promise.resolve(response.body().string());
                        }else {
                            //上传失败
                            promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(),"文件上传失败");
                        }
                    }
                });

                } catch (Exception e) {
                    // Any exception thrown before enqueue ends here, so each path settles the
                    // promise once.
                    Log.e(TAG, "uploadFile failed", e);
                    promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误", e);
                }
            }
        } );
    }

    /**
     * Reads at most length bytes starting at offset, clipped at end of file. Example: a 1000-byte
     * file with offset 900 and length 300 yields 100 bytes.
     */
    public byte[] getFile(File file, long offset, long length) {
        if (file == null || offset < 0 || length <= 0 || offset >= file.length() || !file.exists()) {
            return new byte[]{};
        }

        // The length is clipped to the bytes left after offset.
        long rintSize = offset + length > file.length() ? file.length() - offset : length;
        byte[] buffer = new byte[(int) rintSize];
        RandomAccessFile afile = null;
        try {
            afile = new RandomAccessFile(file, "r");
            afile.seek(offset);
            // readFully either fills the whole buffer or throws EOFException, for instance if the
            // file shrank; that is an IOException, so an empty array is returned.
            afile.readFully(buffer);
        } catch (IOException e) {
            return new byte[]{};
        } finally {
            try {
                if (afile != null) {
                    afile.close();
                    afile = null;
                }
            } catch (IOException e) {
            }
        }
        return buffer;
    }

    @ReactMethod
    public void cancel(final String id, final Promise promise) {
        // This task queues behind pending upload tasks. A cancel for an upload whose task has not
        // yet run finds no call and rejects.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Call call = mHttpCalls.get(id);
                if (call == null) {
                    promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误");
                } else {
                    // Cancelling makes OkHttp deliver onFailure, which rejects the upload's own
                    // promise with the network error code.
                    call.cancel();
                    mHttpCalls.remove(id);
                    promise.resolve("succ");
                }
            }
        });
    }

    /**
     * Returns null for a missing key, an explicit null, or a map or array value. Booleans become
     * "true" or "false".
     */
    private String getString(ReadableMap readableMap, String key) {
        if (readableMap == null) {
            return null;
        }
        if (!readableMap.hasKey(key)) {
            return null;
        }
        String result = null;
        switch (readableMap.getType(key)) {
            case Null:
                result = null;
                break;
            case Boolean:
                result = "" + readableMap.getBoolean(key);
                break;
            case Number:
                // Whole numbers keep every digit ("1700000000000"), others keep their fraction.
                double number = readableMap.getDouble(key);
                // 3.0 becomes "3" and 2.5 stays "2.5". Infinity is excluded because rint leaves it
                // unchanged, and NaN fails the equality, so both print as doubles.
                result = number == Math.rint(number) && !Double.isInfinite(number)
                        ? String.valueOf((long) number) : String.valueOf(number);
                break;
            case String:
                result = readableMap.getString(key);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Only numbers are read; any other type, a missing key or a null map gives defValue.
     */
    private long getLong(ReadableMap readableMap, String key, long defValue) {
        if (readableMap == null) {
            return defValue;
        }
        if (!readableMap.hasKey(key)) {
            return defValue;
        }

        long result = defValue;

        if (readableMap.getType(key) == ReadableType.Number) {
            // Truncates toward zero, so 12.9 becomes 12 and -1.5 becomes -1.
            result = Double.valueOf(readableMap.getDouble(key)).longValue();
        }
        return result;
    }

    /**
     * JavaScript reaches this module under the TAG name.
     */
    @Override
    public String getName() {
        return TAG;
    }
}

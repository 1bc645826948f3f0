/*
 * At application start, this makes a gid value, as returned by GidHelper, available to logging,
 * networking and other processes. It first asks DeviceInfoHelper to request device info if needed.
 * It then registers a log data collector and an OkHttp interceptor, and both read the gid each
 * time they run rather than once. Finally it fetches the gid asynchronously, and on the result it
 * posts a task that saves the gid and the synthetic device ID as JSON in a private file shared
 * with sub processes, then overrides the matching GlobalEnv entries.
 */
package com.evsafen.sdk.uelog;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.uelogutil.ULStringUtils;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GidInitHelper {

    private static final String TAG = "GidInitHelper";

    public static final String CRASH_SUB_PROGRESS_FOLDER = "sub_progress_dir";
    public static final String CRASH_SUB_PROGRESS_PARSM = "sub_progress_param.txt";

    @OnApplicationCreate
    public static void init(final Application context) {
        final Context applicationContext = context.getApplicationContext();
        DeviceInfoHelper.getInstance(applicationContext).requestIfNeed();
        UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
            @Override
            public void addNativeKV(JSONObject entry) {
                try {
                    // This runs for each log entry, so each entry gets whatever gid GidHelper
                    // holds at that moment; on a JSONException the trace is printed and the entry
                    // goes on without the key.
                    entry.put("gid", GidHelper.getInstance(applicationContext).getGid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder newBuilder) {
                return newBuilder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // nullToEmpty makes sure the header is added with a string, empty while
                        // there is no local gid, so requests made before the gid exists still go
                        // out.
                        return chain.proceed(chain.request().newBuilder()
                                .addHeader("ws_gid", ULStringUtils.nullToEmpty(GidHelper.getLocalGid()))
                                .build());
                    }
                }).build();
            }
        });

        GidHelper.getInstance(context).getGid(new GidHelper.Callback() {
            @Override
            public void onResult(final String gid) {
                // With a zero delay this only moves the file write and the environment updates off
                // the callback and onto the shadow handler.
                HandlerProvider.getShadowHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String deviceSyntheticId = DeviceInfoUtils.getSyntheticDeviceID();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("gid", gid);
                        params.put("deviceId", deviceSyntheticId);
                        // The file is written before the environment is overridden, so both use
                        // the same gid and device ID read once here.
                        setSubProgressParams(params, context);
                        GlobalEnv.overrideEnvironment("gid", gid);
                        GlobalEnv.overrideEnvironment("deviceId", deviceSyntheticId);
                    }
                }, 0L);
            }
        });
    }

    /**
     * A null map returns without touching the file; any other map replaces the whole file content
     * with its JSON form.
     */
    public static void setSubProgressParams(Map params, Application application) {
        if (params == null) {
            return;
        }
        Log.d(TAG, "SubProcessParam:" + params.toString());
        File mDicPath = application.getDir(CRASH_SUB_PROGRESS_FOLDER, Context.MODE_PRIVATE);
        File file = new File(mDicPath, CRASH_SUB_PROGRESS_PARSM);
        RandomAccessFile raf = null;
        FileLock fileLock = null;
        FileChannel channel = null;
        try {
            // RandomAccessFile would create the file anyway; this just makes the existence step
            // explicit before opening.
            if (!file.exists()) {
                file.createNewFile();
            }
            // Mode "rws" makes every write to content and metadata go synchronously to storage, so
            // a reader in another process sees finished data.
            raf = new RandomAccessFile(file, "rws");
            String writeData = ObjectMapperProvider.getObjectMapper().writeValueAsString(params);
            byte[] writeBytes = writeData.getBytes();
            channel = raf.getChannel();
            // lock() blocks until an exclusive lock on the whole file is held, so truncating and
            // writing cannot interleave with another holder of the same lock.
            fileLock = channel.lock();
            // Truncating first matters: writing a 30 byte JSON over an old 40 byte one without it
            // would leave 10 stale bytes at the end.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(writeBytes));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        } finally {
            // The lock is released before the channel and file are closed, and each close failure
            // is only printed, so the later resources still get closed.
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

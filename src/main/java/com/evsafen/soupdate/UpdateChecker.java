/*
 * Asks a remote version-check service whether an update exists for a pid, vid and gid, picking the
 * release or beta host from GlobalEnv.isProduct(). checkUpdate enqueues a GET on a shared OkHttp
 * client, so handleResult runs later on OkHttp's callback thread, parses the JSON body and reports
 * through an optional UpdateCallback.
 */
package com.evsafen.soupdate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateChecker {

    /**
     * One client is shared by every instance and every check.
     */
    private static final OkHttpClient sClient = OkHttpClientProvider.getOkHttpClient();

    private static final String UPDATE_URL_RELEASE = "https://ms.release.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";
    private static final String UPDATE_URL_BETA = "https://ms.beta.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    private String getUpdateUrl() {
        return GlobalEnv.isProduct() ? UPDATE_URL_RELEASE : UPDATE_URL_BETA;
    }


    public void checkUpdate(final SoUpdateParam param, final UpdateCallback originCallback) {
        // A null param ends the call silently, with no callback.
        if (param == null)
            return;
        // The values fill the %s slots in the order pid, vid, gid; a null field becomes the text
        // "null".
        String url = String.format(getUpdateUrl(), param.pid, param.vid, param.gid);
        Request request = new Request.Builder()
                .url(url)
                .build();
        sClient.newCall(request)
                .enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (originCallback != null) {
                            originCallback.onFailure(null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResult(response, originCallback);
                    }

                });

    }

    private void handleResult(Response response, UpdateCallback callback) throws IOException {
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        // The body can be read only once and is read whole before parsing.
        String respStr = response.body().string();
        SoUpdateResult result = null;
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
            result = objectMapper.readValue(respStr, SoUpdateResult.class);
            // Success needs both ret true and status 0; otherwise the parsed result goes to
            // onFailure so the caller can inspect status and msg.
            if (!result.ret || result.status != 0) {
                String s = String.format("升级接口错误 错误码:%s msg:%s", result.status, result.msg == null ? "" : result.msg);
                UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(SoUpdateUtils.LOG_TAG, s);
                Log.e(SoUpdateUtils.LOG_TAG, s);
                if (callback != null) {
                    callback.onFailure(result);
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(result.data);
            }
        } catch (Exception e) {
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(SoUpdateUtils.LOG_TAG+":onResponse" + e.toString());
            Log.e(SoUpdateUtils.LOG_TAG, "onResponse: ", e);
            if (callback != null) {
                callback.onFailure(null);
            }
        } finally {
            // Closes the response on every path through the try.
            response.close();
        }
    }

    public interface UpdateCallback {
        void onSuccess(SoUpdateResult.SoInfo result);

        /**
         * errorResult is non-null only when the service replied with an error status.
         */
        void onFailure(SoUpdateResult errorResult);
    }

}

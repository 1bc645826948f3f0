/*
 * init registers two hooks, both backed by DeviceInfoUtils. One is a UE log collector that adds
 * the synthetic device ID under device_id. The other replaces the OkHttp client with one whose
 * builder gains an interceptor, and that interceptor adds a ws_cell header with the current cell
 * fields to every request.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

import com.evsafen.sdk.bean.CellInfo;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdInitHelper {

  @OnApplicationCreate
  public static void init(Application context) {
    UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
      @Override
      public void addNativeKV(JSONObject kv) {
        try {
          kv.put("device_id", DeviceInfoUtils.getSyntheticDeviceID());
        } catch (JSONException ignore) {
        }
      }
    });
    OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
      @Override
      public OkHttpClient replace(OkHttpClient.Builder builder) {
        builder.addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            // If reading cell info throws, the request proceeds unmodified. A null result still
            // sends the header, with an empty value.
            CellInfo cellInfo = null;
            try {
              cellInfo = DeviceInfoUtils.getCellInfo();
            } catch (Throwable ignore) {
              return chain.proceed(chain.request());
            }
            return chain.proceed(chain.request().newBuilder().addHeader("ws_cell",
                assembleCellString(cellInfo)).build());
          }
        });
        return builder.build();
      }
    });
  }

  private static String assembleCellString(CellInfo cellInfo) {
    if (cellInfo == null) {
      return "";
    }
    // Produces, for example, "mcc:123,mnc:45,cid:678,lac:90" from the CellInfo fields.
    return "mcc:" + cellInfo.mcc + "," + "mnc:" + cellInfo.mnc + ","
        + "cid:" + cellInfo.cid + ","
        + "lac:" + cellInfo.lac;
  }
}

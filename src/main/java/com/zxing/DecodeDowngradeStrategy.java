/*
 * Decides whether barcode decoding should switch to a downgraded strategy, from the device and a
 * JSON config read from ConfigCenter under KEY_DOWNGRADE. Devices whose hardware name starts with
 * "mt" (in any case) are downgraded unless the config sets enableDefault to false. Otherwise the
 * config's blockList entries are checked against the device's brand and model.
 */
package com.zxing;

import android.os.Build;

import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * decode降级策略
 */
public class DecodeDowngradeStrategy {

    public static final String KEY_DOWNGRADE = "barcodeScannerDowngrade"; // 条码降级配置项的key值
    public static final String KEY_DOWNGRADE_BLOCK_LIST = "blockList";

    private static final String TAG = "DecodeDowngradeStrategy";


    /**
     * 决定是否降级解码策略。
     *
     * @return true: 降级；false：不降级，依然使用原先的解码策略
     */
    public static boolean shouldDowngradeDecode() {
        JSONObject config = ConfigCenter.getInstance().getJsonObjectConfig(KEY_DOWNGRADE);

        // 1. MT 开头的硬件平台默认降级（可通过配置 enableDefault 关闭）
        if ((config == null || config.optBoolean("enableDefault", true))
                && (Build.HARDWARE != null && Build.HARDWARE.toLowerCase().startsWith("mt"))) {
            return true;
        }

        // 2. 服务器下发的是否命中降级设备列表blockList
        if (config != null && config.has("blockList")) {
            try {
                JSONArray blockList = config.getJSONArray(KEY_DOWNGRADE_BLOCK_LIST);
                if (null != blockList) {
                    for (int i = 0; i < blockList.length(); ++i) {
                        JSONObject obj = blockList.getJSONObject(i);
                        String modelRegex = obj.getString("brand");
                        // The brand must match exactly and case-sensitively, and String.matches
                        // then requires the regex to cover the whole Build.MODEL, not just part of
                        // it.
                        if (null != Build.BRAND && Build.BRAND.equals(modelRegex)) {
                            modelRegex = obj.getString("modelRegex");
                            if (null != modelRegex && !modelRegex.isEmpty() &&
                                    Build.MODEL.matches(modelRegex)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing brand or modelRegex key also ends up here, which stops the scan of the
                // remaining entries and gives a false result.
                Log.u(TAG, "Error while parse json", e);
            }
        }

        return false;
    }


}

/*
 * Runs at application creation. It reads the stored hidden flag, which defaults to true, and the
 * stored mark, which defaults to empty. Only when the watermark is not hidden and has text does it
 * register the manager's lifecycle callbacks, set the text and unhide it.
 */
package com.obdetro.watermark.modules;

import android.app.Application;

import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class WaterMarkHelper {
    private static final String IS_HIDDEN = "isHidden";
    private static final String WATER_MARK = "mark";

    /**
     * 初始化水印
     */
    @OnApplicationCreate
    public static void initWater(Application application){
        boolean isHidden = SharedPreferenceUtil.getPreferences(IS_HIDDEN, true);
        String mark = SharedPreferenceUtil.getPreferences(WATER_MARK, "");
        // With the defaults nothing is shown until a false hidden flag has been stored.
        if (isHidden || mark.equals("")){
            return;
        }
        WaterMarkManager.getInstance().registerWaterMark(application);
        WaterMarkManager.getInstance().setWaterMark(mark);
        WaterMarkManager.getInstance().setHidden(false);
    }
}

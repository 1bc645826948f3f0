/*
 * Maps a fixed set of twenty-four static startup calls, each taking the Application, to numbered
 * entries that can be looked up by annotation class and then run through invoke. getProvideList
 * builds the registry once and returns the list filed under OnApplicationCreate. Each entry's id
 * selects the matching branch in invoke, and its name, returned by toString, spells out the
 * signature of the target method. The shared static map is the only state, so a caller needs just
 * an entry and an argument array whose first element is the Application.
 */
package com.evsafen.standardwormpex.generated;

import android.app.Application;

import com.garronix.pushcenter.MessageCenter;
import com.obdetro.debugbutton.DebugButtonInitHelper;
import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.init.RnxAdrInitHelper;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.push.PushInitHelper;
import com.obdetro.react.modules.qrcode.ScannerInitHelper;
import com.obdetro.react.modules.updater.NewUpdaterIniter;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.obdetro.watermark.modules.WaterMarkHelper;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.rnx.gray.GrayIniter;
import com.evsafen.sdk.LocationInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.bdmap.BDMapSDKIniter;
import com.evsafen.sdk.config.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper;
import com.evsafen.sdk.proguard.DoNotStrip;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.uelog.GidInitHelper;
import com.evsafen.sdk.uelog.ServerTimeInitHelper;
import com.evsafen.sdk.update.OriginUpdateInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceIdInitHelper;
import com.evsafen.standardwormpex.annotation.ProvideMethodWrapper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DoNotStrip
public class ProvideMethod implements ProvideMethodWrapper {
    /**
     * Selects the branch in invoke; valid values are 0 to 23, matching the entries built in
     * getProvideList. Any other id makes invoke do nothing and return null.
     */
    private int id;
    /**
     * Readable signature of the target call, used only as the toString result; for id 0 it is
     * "com.evsafen.GlobalEnvInitHelper.init(android.app.Application)".
     */
    private String name;

    /**
     * Private, so entries come only from getProvideList, and each id it creates has a branch in
     * invoke.
     */
    private ProvideMethod(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Raw map from annotation class to its list of entries; null until the first getProvideList
     * call fills it, and never rebuilt after that.
     */
    private static Map map;

    /**
     * Builds the registry on first use, then looks up anno. Only OnApplicationCreate.class is
     * stored, so any other class, or null, yields null rather than an empty list. Every later call
     * returns the same List object, so a change made by one caller is seen by the next.
     */
    public static List getProvideList(final Class anno) {
        if (map == null) {
            map = new HashMap(1);
            // Capacity 24 matches the number of entries; ids are added in ascending order, so an
            // entry's position in the list equals its id.
            List mList = new ArrayList(24);
            mList.add(new ProvideMethod(0, "com.evsafen.GlobalEnvInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(1, "com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(2, "com.evsafen.sdk.SdkInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(3, "com.evsafen.sdk.utils.ApplicationUtil.init(android.app.Application)"));
            mList.add(new ProvideMethod(4, "com.evsafen.sdk.utils.DeviceIdInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(5, "com.evsafen.sdk.uelog.GidInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(6, "com.evsafen.sdk.config.ConfigCenterInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(7, "com.evsafen.sdk.update.OriginUpdateInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(8, "com.obdetro.reswizard.ResWizardInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(9, "com.obdetro.debugbutton.DebugButtonInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(10, "com.evsafen.sdk.uelog.ServerTimeInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(11, "com.obdetro.react.init.RnxInitHelper.onCreate(android.app.Application)"));
            mList.add(new ProvideMethod(12, "com.evsafen.rnx.gray.GrayIniter.init(android.app.Application)"));
            mList.add(new ProvideMethod(13, "com.obdetro.react.init.RnxAdrInitHelper.onCreate(android.app.Application)"));
            mList.add(new ProvideMethod(14, "com.evsafen.sdk.bdmap.BDMapSDKIniter.init(android.app.Application)"));
            mList.add(new ProvideMethod(15, "com.garronix.pushcenter.MessageCenter.init(android.app.Application)"));
            mList.add(new ProvideMethod(16, "com.obdetro.watermark.modules.WaterMarkHelper.initWater(android.app.Application)"));
            mList.add(new ProvideMethod(17, "com.evsafen.sdk.LocationInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(18, "com.evsafen.sdk.push.mipush.MiPushIniter.init(android.app.Application)"));
            mList.add(new ProvideMethod(19, "com.obdetro.react.bdmap.BDMapInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(20, "com.obdetro.react.modules.push.PushInitHelper.init(android.app.Application)"));
            // Id 21 names a different PushInitHelper from id 20, in the rnx.mipushmodule package;
            // invoke writes it out in full because the imported simple name refers to the other
            // class.
            mList.add(new ProvideMethod(21, "com.evsafen.rnx.mipushmodule.PushInitHelper.init(android.app.Application)"));
            mList.add(new ProvideMethod(22, "com.obdetro.react.modules.qrcode.ScannerInitHelper.onCreate(android.app.Application)"));
            mList.add(new ProvideMethod(23, "com.obdetro.react.modules.updater.NewUpdaterIniter.init(android.app.Application)"));
            map.put(OnApplicationCreate.class, mList);
        }
        return ((List) map.get(anno));
    }

    @Override
    public Object invoke(Object[] args) {
        switch (id) {
            case 0: {
                GlobalEnvInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 1: {
                UncaughtExceptionHandlerInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 2: {
                SdkInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 3: {
                ApplicationUtil.init(((android.app.Application) (args[0])));
                return null;
            }
            case 4: {
                DeviceIdInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 5: {
                GidInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 6: {
                ConfigCenterInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 7: {
                OriginUpdateInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 8: {
                ResWizardInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 9: {
                DebugButtonInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 10: {
                ServerTimeInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 11: {
                RnxInitHelper.onCreate(((android.app.Application) (args[0])));
                return null;
            }
            case 12: {
                GrayIniter.init(((android.app.Application) (args[0])));
                return null;
            }
            case 13: {
                RnxAdrInitHelper.onCreate(((android.app.Application) (args[0])));
                return null;
            }
            case 14: {
                BDMapSDKIniter.init(((android.app.Application) (args[0])));
                return null;
            }
            case 15: {
                MessageCenter.init(((android.app.Application) (args[0])));
                return null;
            }
            case 16: {
                WaterMarkHelper.initWater(((android.app.Application) (args[0])));
                return null;
            }
            case 17: {
                LocationInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 18: {
                MiPushIniter.init(((android.app.Application) (args[0])));
                return null;
            }
            case 19: {
                BDMapInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 20: {
                PushInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 21: {
                com.evsafen.rnx.mipushmodule.PushInitHelper.init(((android.app.Application) (args[0])));
                return null;
            }
            case 22: {
                ScannerInitHelper.onCreate(((android.app.Application) (args[0])));
                return null;
            }
            case 23: {
                NewUpdaterIniter.init(((android.app.Application) (args[0])));
                return null;
            }
        }
        // Reached only for an id outside 0 to 23, which getProvideList never creates.
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}

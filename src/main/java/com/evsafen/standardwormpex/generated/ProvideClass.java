/*
 * Registry that maps a provider type to its list of provided classes. The only key is
 * ProvideReactPackage, mapped to fourteen React package classes in a fixed order. The map is built
 * on the first call and reused after that, and any other key returns null.
 */
package com.evsafen.standardwormpex.generated;

import com.garronix.react.modules.videoplayer.VideoPlayerReactPackage;
import com.garronix.school.CustomReactPackage;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.react.bdmap.BDMapPackage;
import com.obdetro.react.init.ProvideReactPackage;
import com.obdetro.react.modules.push.PushReactPackage;
import com.obdetro.react.modules.qrcode.BarcodeReactPackage;
import com.obdetro.react.modules.qrcode.ConfigableScannerReactPackage;
import com.obdetro.react.modules.updater.UpdaterReactPackage;
import com.obdetro.react.modules.videorecorder.RecordPackage;
import com.obdetro.watermark.modules.WaterMarkPackage;
import com.evsafen.lib.login.modules.WebLoginPacakge;
import com.evsafen.sdk.proguard.DoNotStrip;
import com.evsafen.sdk.videolib.MediaPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

@DoNotStrip
public class ProvideClass {
    private static HashMap map;

    public static List getProvideList(Class cls) {
        if (map == null) {
            // The capacity is 1 because only one key is ever stored.
            map = new HashMap(1);
            List list0 = new ArrayList(14);
            list0.add(BDMapPackage.class);
            list0.add(PushReactPackage.class);
            // Fully qualified because another PushReactPackage is already imported, and both are
            // registered.
            list0.add(com.evsafen.rnx.mipushmodule.PushReactPackage.class);
            list0.add(VideoPlayerReactPackage.class);
            list0.add(ConfigableScannerReactPackage.class);
            list0.add(BarcodeReactPackage.class);
            list0.add(RecordPackage.class);
            list0.add(WebLoginPacakge.class);
            list0.add(WaterMarkPackage.class);
            list0.add(UpdaterReactPackage.class);
            list0.add(RNCameraPackage.class);
            list0.add(MediaPackage.class);
            list0.add(RNXReactPackage.class);
            list0.add(CustomReactPackage.class);
            map.put(ProvideReactPackage.class, list0);
        }
        // Returns the stored list itself, so a caller that modifies it changes what later calls
        // return.
        return (List) map.get(cls);
    }
}

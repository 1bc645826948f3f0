/*
 * Receives update broadcasts and turns the "packageId" extra into a project id by cutting at the
 * last "_android". It then forwards the whole extras bundle to that project's JS as a
 * "localPackageUpdated" event.
 */
package com.obdetro.react.modules.packageupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.obdetro.react.utils.EventUtils;

public class PackageUpdateReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obdetro.reswizard.UPDATE".equals(action)){
            Bundle bundle = intent.getExtras();
            if (bundle == null){
                return;
            }
            String projectId = bundle.getString("packageId");
            if (!TextUtils.isEmpty(projectId)){
                // Cuts at the last occurrence wherever it sits: "shop_android" gives "shop",
                // "shop" stays as is, and "_android" alone gives an empty id that the next check
                // rejects.
                int index = projectId.lastIndexOf("_android");
                if (index >= 0){
                    projectId = projectId.substring(0,index);
                }
                if (TextUtils.isEmpty(projectId)){
                    return;
                }
                EventUtils.sendEventByProjectId(context,projectId,"localPackageUpdated", Arguments.fromBundle(bundle),false);
            }
        }
    }
}

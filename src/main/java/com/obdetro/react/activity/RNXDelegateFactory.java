/*
 * Picks the delegate by the project's React Native version: RN63 projects get RN63RNXDelegate,
 * every other version gets RN30RNXDelegate.
 */
package com.obdetro.react.activity;

import android.app.Activity;

import com.obdetro.react.init.ReactIniter;
import com.obdetro.tool.RNVersion;

public class RNXDelegateFactory {
    public static ActivityDelegate create(Activity activity, ReactIniter initer) {
        if (RNVersion.get(initer.projectID) == RNVersion.Version.RN63) {
            return new RN63RNXDelegate(activity, initer);
        } else {
            return new RN30RNXDelegate(activity, initer);
        }
    }
}

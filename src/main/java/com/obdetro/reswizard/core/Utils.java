package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.NetworkUtils;

import java.io.File;

/** Helpers of the package store: the app context, file moves, md5 and resource keys. */
public class Utils {
    private static Context sContext;

    public static void registerContext(Context context) {
        // Must run before getContext or getAssetManager is used.
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static AssetManager getAssetManager() {
        return sContext.getAssets();
    }

    public static boolean renameFile(File from, File to, String err) {
        // A failure is logged with the caller's message and returned as false.
        boolean done = from.renameTo(to);
        if (!done) {
            QPLog.u("Utils", err);
        }
        return done;
    }

    public static boolean deleteFile(File file, String err) {
        boolean done = file.delete();
        if (!done) {
            QPLog.u("Utils", err);
        }
        return done;
    }

    public static String calculateMD5(File file) {
        return MD5Util.calculateMD5(file);
    }

    /**
     * The key of a resource: its URL without scheme, query and fragment, e.g.
     * "https://host/a/index.bundle?platform=android" gives "host/a/index.bundle".
     */
    public static String getUrlWithoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        // With no scheme, the key starts at index 0.
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        // The earliest of '?' and '#' ends the key, so "host/a.js#x?y" gives "host/a.js".
        for (char c : new char[]{'?', '#'}) {
            int i = url.indexOf(c, start);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return url.substring(start, end);
    }

    /** The network as a rank: 0 none, 1 2G or unknown, 2 3G, 3 4G or 5G, 4 WiFi or Ethernet. */
    public static int getCurrentNetType(Context context) {
        String type = NetworkUtils.getCurrentNetType(context);
        // Labels match exactly and case-sensitively, so any other label ranks 1.
        switch (type) {
            case "":
                return 0;
            case "3G":
                return 2;
            case "4G":
            case "5G":
                return 3;
            case "WiFi":
            case "ETHERNET":
                return 4;
            default:
                return 1;
        }
    }
}

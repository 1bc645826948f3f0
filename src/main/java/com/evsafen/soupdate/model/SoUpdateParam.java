/*
 * Serializable request parameters carrying a fixed product id, a version id passed in by the
 * caller, and a gid read once from GidHelper when the object is built.
 */
package com.evsafen.soupdate.model;

import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.Serializable;

/**
 * <p>SO升级相关请求参数</p>
 */
public class SoUpdateParam implements Serializable {
    private static final long serialVersionUID =  1L;

    public static final String SO_PID = "20001";
    public static final int SO_VID = 8010001;

    public String gid;
    public String pid = SO_PID;
    public int vid;

    public SoUpdateParam(int vid) {
        this.vid = vid;
        // The gid is looked up from the application-wide GidHelper only in the constructor and is
        // never refreshed for this instance.
        GidHelper gidHelper =GidHelper.getInstance(ApplicationUtil.getApplication());
        this.gid = gidHelper.getGid();
    }
}

package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A resource package: an entry of the update server's packageUpdateInfo, or the header of a .qp
 * file. timeout is in ms; type is the network gate of the download.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Package {
    /**
     * Jackson fills these public fields by name, and unknown JSON fields are skipped.
     */
    public String packageId;
    public int version;
    public boolean force;
    public String md5;
    public int length;
    public int type;
    public String patchUrl;
    public String url;
    public int timeout;
    public String updateMessage;
    public boolean notify;
    public List<DepPackage> depPackages;
    public Rnx rnx;

    /** Times this package was used (0 = not in use, so it may be replaced at once). */
    public int isLoaded;
    /** 0 unchecked, 1 md5 checked, 2 md5 check failed. */
    public int isSecurity;
    public int tryTimes;
    /** Whether it waits in /Prepared. */
    public boolean downloaded;

    /**
     * Jackson needs this no-argument constructor to build the object.
     */
    public Package() {
    }

    /**
     * Sets only the fields that come from the server. isLoaded, isSecurity, tryTimes and
     * downloaded start at 0 or false.
     */
    public Package(String packageId, int version, boolean force, String md5, int length, int type,
                   String patchUrl, String url, int timeout, String updateMessage, boolean notify,
                   List<DepPackage> depPackages, Rnx rnx) {
        this.packageId = packageId;
        this.version = version;
        this.force = force;
        this.md5 = md5;
        this.length = length;
        this.type = type;
        this.patchUrl = patchUrl;
        this.url = url;
        this.timeout = timeout;
        this.updateMessage = updateMessage;
        this.notify = notify;
        this.depPackages = depPackages;
        this.rnx = rnx;
    }
}

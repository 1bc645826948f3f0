/*
 * String keys for WmonitorUtils reports: one module name for local packages, and event-type keys
 * under it for running-file changes, online source requests, MD5 check failures, update-check
 * errors, full-URL downloads and breakpoint downloads.
 */
package com.obdetro.reswizard;

public class WmonitorConstants {
    public static final String MODULE_LOCALPACKAGE = "localpackage";
    /**
     * FileSecurityMonitor reports with this key and MODULE_LOCALPACKAGE when a loaded security
     * package file is changed.
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_RUNNINGFILE_MODIFIED = "localpackage_runningfile_modified";

    public static final String MODULE_TYPE_LOCALPACKAGE_SOURCE_REQUESTONLINE = "localpackage_source_requestonline";
    public static final String MODULE_TYPE_LOCALPACKAGE_PACKAGEFILE_MD5CHECKFAILED = "localpackage_packagefile_md5checkfailed";
    public static final String MODULE_TYPE_LOCALPACKAGE_CHECKUPDATE_RESULTERROR = "localpackage_checkupdate_resulterror";
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_FULLURL = "localpackage_download_fullurl";
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_MD5CHECKFAILED_FULL = "localpackage_download_md5checkfailed_full";
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_MD5CHECKFAILED_PATCH = "localpackage_download_md5checkfailed_patch";
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_BREAKPOINTOUT = "localpackage_download_breakpointout";

}

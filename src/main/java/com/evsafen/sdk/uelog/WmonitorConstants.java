/*
 * String constants used as the module and moduleType arguments of WmonitorUtils, which writes them
 * into the "module" and "moduleType" tags of each app_exception counter record. They are grouped
 * by area: each MODULE_ value names an area, and the MODULE_TYPE_ values after it name specific
 * failures within that area, such as a failed checksum, a broken database file or an oversized log
 * entry.
 */
package com.evsafen.sdk.uelog;

/**
 * Each value is written verbatim into the record tags, so renaming one changes what every later
 * record reports. UELogHelperBlogImpl passes MODULE_TYPE_UELOG_LOGSIZE_EXCEED1M with
 * WmonitorUtils.warning when an entry reaches 1,048,576 chars. Adding a new type needs only a new
 * constant, since nothing here checks values against a list.
 */
@SuppressWarnings("all")
public class WmonitorConstants {

    /**
     * appconfig
     */
    public static final String MODULE_APPCONFIG = "appconfig";
    /**
     * 直接更新appconfig传入的数据非json
     */
    public static final String MODULE_TYPE_APPCONFIG_UPDATEAPPCONFIG_NOTJSON = "appconfig_updateappconfig_notjson";

    /**
     * woempexsqlite
     */
    public static final String MODULE_SQLITE = "woempexsqlite";
    /**
     * 文件磁盘异常，无法打开文件夹，无法getDatabase开启数据库 无法获取db
     */
    public static final String MODULE_TYPE_WORMPEXSQLITE_OPEN_UNABLE = "wormpexsqlite_open_unable";
    /**
     * 创建文件夹失败
     */
    public static final String MODULE_TYPE_WORMPEXSQLITE_CREATEDIRECTORY_FAILED = "wormpexsqlite_createdirectory_failed";
    /**
     * 升级版本时出错
     */
    public static final String MODULE_TYPE_WORMPEXSQLITE_UPGRADE_VERSION_ERROR = "wormpexsqlite_upgrade_version_error";
    /**
     * 操作数据库文件过程中出错，表现为打开数据库的时候出现IO异常
     */
    public static final String MODULE_TYPE_WORMPEXSQLITE_OPEN_VERSION_ERROR = "wormpexsqlite_open_version_error";

    /**
     * 数据库文件被破坏
     */
    public static final String MODULE_TYPE_WORMPEXSQLITE_FILE_BROKEN = "wormpexsqlite_file_broken";


    /**
     * localpackage
     */
    public static final String MODULE_LOCALPACKAGE = "localpackage";
    /**
     * 运行过程中文件被意外修改，于是重下
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_RUNNINGFILE_MODIFIED = "localpackage_runningfile_modified";
    /**
     * 获取不到包的来源，否则去请求线上
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_SOURCE_REQUESTONLINE = "localpackage_source_requestonline";
    /**
     * 训检包成功，但是文件md5校验失败
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_PACKAGEFILE_MD5CHECKFAILED = "localpackage_packagefile_md5checkfailed";
    /**
     * 全量包下载成功，md5校验失败
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_MD5CHECKFAILED_FULL = "localpackage_download_md5checkfailed_full";
    /**
     * 增量包下载成功，md5校验失败
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_MD5CHECKFAILED_PATCH = "localpackage_download_md5checkfailed_patch";
    /**
     * 断点续传失败，重下全量
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_BREAKPOINTOUT = "localpackage_download_breakpointout";
    /**
     * 下载的是带host的地址
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_DOWNLOAD_FULLURL = "localpackage_download_fullurl";
    /**
     * 请求线上返回结果错误
     */
    public static final String MODULE_TYPE_LOCALPACKAGE_CHECKUPDATE_RESULTERROR = "localpackage_checkupdate_resulterror";


    /**
     * uelog
     */
    public static final String MODULE_UELOG = "uelog";
    /**
     * 单条log大于1MB,截取前200字符
     */
    public static final String MODULE_TYPE_UELOG_LOGSIZE_EXCEED1M = "uelog_logsize_exceed1M";
    /**
     * 磁盘空间不足从而导致log丢失
     */
    public static final String MODULE_TYPE_UELOG_STORAGE_HAVENOSPACE = "uelog_storage_havenospace";
    /**
     * 有log丢失
     */
    public static final String MODULE_TYPE_UELOG_LOG_LOST = "uelog_log_lost";


    /**
     * encrypt
     */
    public static final String MODULE_ENCRYPT = "encrypt";
    /**
     * 加密出错
     */
    public static final String MODULE_TYPE_ENCRYPT_ENCRYPT_ERROR = "encrypt_encrypt_error";
    /**
     * 解密出错
     */
    public static final String MODULE_TYPE_ENCRYPT_DESCRYPT_ERROR = "encrypt_descrypt_error";

}

/*
 * Holds a topic configuration inside native code and reaches it through the handle that
 * nativeCreate returns. Each getter and setter passes a fixed integer key to one of the typed
 * native accessors for integer, string, boolean or callback values, so no setting is kept in a
 * Java field. A key has to be used with the accessor type the native side expects for it.
 * setUpload passes an UpLoad object to the native side under its own key.
 */
package com.evsafen.sdk.blog;

public class BLogTopicConfig {

    /**
     * The native side identifies each setting by these numbers, so renumbering one changes which
     * native field every accessor using it reaches.
     */
    private static final int BL_TOPIC_CONFIG_KEY_TOPICTYPE = 0;
    private static final int BL_TOPIC_CONFIG_KEY_TOPICNAME = 1;
    private static final int BL_TOPIC_CONFIG_KEY_SAVEDIR = 2;
    private static final int BL_TOPIC_CONFIG_KEY_FILENAMEPREFIX = 3;
    private static final int BL_TOPIC_CONFIG_KEY_LEVELFILTER = 4;
    private static final int BL_TOPIC_CONFIG_KEY_NEEDLOGMETA = 5;
    private static final int BL_TOPIC_CONFIG_KEY_LOGTOCONSOLE = 6;
    private static final int BL_TOPIC_CONFIG_KEY_ENABLECOMPRESSION = 7;
    private static final int BL_TOPIC_CONFIG_KEY_ENABLEENCRYPTION = 8;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDTIME = 9;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDCOUNT = 10;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDLOGSIZE = 11;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDFILESIZE = 12;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDDAY = 13;
    private static final int BL_TOPIC_CONFIG_KEY_LIMITEDTOTAL = 14;
    private static final int BL_TOPIC_CONFIG_KEY_ENABLEUPLOAD = 15;
    private static final int BL_TOPIC_CONFIG_KEY_UPLOADFROMNEWTOOLD = 16;
    private static final int BL_TOPIC_CONFIG_KEY_UPLOAD = 17;

    /**
     * Opaque value from nativeCreate that every accessor passes back; the constructor sets it
     * before any accessor can run.
     */
    long nativeHandle;

    /**
     * The topic type is given to nativeCreate as well, so a new handle starts out with that type.
     */
    public BLogTopicConfig(int topicType) {
        nativeHandle = nativeCreate(topicType);
    }

    public int getTopicType() {
        // Reads the current value from the native side on each call; nothing is cached in Java.
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_TOPICTYPE);
    }

    public void setTopicType(int topicType) {
        // The status int that nativeSetInteger returns is dropped, so a rejected value goes
        // unnoticed here; the other setters drop their results the same way.
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_TOPICTYPE, topicType);
    }

    public String getTopicName() {
        // The string comes back from native code, and whether it can be null depends on that code.
        return nativeGetString(nativeHandle, BL_TOPIC_CONFIG_KEY_TOPICNAME);
    }

    public void setTopicName(final String topicName) {
        nativeSetString(nativeHandle, BL_TOPIC_CONFIG_KEY_TOPICNAME, topicName);
    }

    public String getSaveDir() {
        return nativeGetString(nativeHandle, BL_TOPIC_CONFIG_KEY_SAVEDIR);
    }

    public void setSaveDir(final String saveDir) {
        nativeSetString(nativeHandle, BL_TOPIC_CONFIG_KEY_SAVEDIR, saveDir);
    }

    public String getFilenamePrefix() {
        return nativeGetString(nativeHandle, BL_TOPIC_CONFIG_KEY_FILENAMEPREFIX);
    }

    public void setFilenamePrefix(final String filenamePrefix) {
        nativeSetString(nativeHandle, BL_TOPIC_CONFIG_KEY_FILENAMEPREFIX, filenamePrefix);
    }

    public int getLevelFilter() {
        // A plain int is passed through; this class checks neither its range nor its meaning.
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LEVELFILTER);
    }

    public void setLevelFilter(final int levelFilter) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LEVELFILTER, levelFilter);
    }

    public boolean getNeedLogMeta() {
        // Flags go through the boolean accessor pair; using an integer key with it would reach a
        // different native field.
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_NEEDLOGMETA);
    }

    public void setNeedLogMeta(final boolean needLogMeta) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_NEEDLOGMETA, needLogMeta);
    }

    public boolean getLogToConsole() {
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_LOGTOCONSOLE);
    }

    public void setLogToConsole(final boolean logToConsole) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_LOGTOCONSOLE, logToConsole);
    }

    public boolean getEnableCompression() {
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLECOMPRESSION);
    }

    public void setEnableCompression(final boolean enableCompression) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLECOMPRESSION, enableCompression);
    }

    public boolean getEnableEncryption() {
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLEENCRYPTION);
    }

    public void setEnableEncryption(final boolean enableEncryption) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLEENCRYPTION, enableEncryption);
    }

    public int getLimitedTime() {
        // The limit settings from key 9 to key 14 all go through the same integer accessor pair
        // and differ only in their key.
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDTIME);
    }

    public void setLimitedTime(final int limitedTime) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDTIME, limitedTime);
    }

    public int getLimitedCount() {
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDCOUNT);
    }

    public void setLimitedCount(final int limitedCount) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDCOUNT, limitedCount);
    }

    public int getLimitedLogSize() {
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDLOGSIZE);
    }

    public void setLimitedLogSize(final int limitedLogSize) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDLOGSIZE, limitedLogSize);
    }

    public int getLimitedFileSize() {
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDFILESIZE);
    }

    public void setLimitedFileSize(final int limitedFileSize) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDFILESIZE, limitedFileSize);
    }

    public int getLimitedDay() {
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDDAY);
    }

    public void setLimitedDay(final int limitedDay) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDDAY, limitedDay);
    }

    public int getLimitedTotal() {
        return nativeGetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDTOTAL);
    }

    public void setLimitedTotal(final int limitedTotal) {
        nativeSetInteger(nativeHandle, BL_TOPIC_CONFIG_KEY_LIMITEDTOTAL, limitedTotal);
    }

    public boolean getEnableUpload() {
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLEUPLOAD);
    }

    public void setEnableUpload(final boolean enableUpload) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_ENABLEUPLOAD, enableUpload);
    }

    public boolean getUploadFromNewToOld() {
        return nativeGetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_UPLOADFROMNEWTOOLD);
    }

    public void setUploadFromNewToOld(final boolean uploadFromNewToOld) {
        nativeSetBoolean(nativeHandle, BL_TOPIC_CONFIG_KEY_UPLOADFROMNEWTOOLD, uploadFromNewToOld);
    }

    public void setUpload(UpLoad upLoad) {
        // The UpLoad object goes to the native side under key 17; BLogUpLoadImpl is one
        // implementation, returning true only when the server accepted the file.
        nativeSetCallback(nativeHandle, BL_TOPIC_CONFIG_KEY_UPLOAD, upLoad);
    }

    /**
     * The constructor calls this method, so the native code must already be linked when the first
     * instance is created, or the constructor throws UnsatisfiedLinkError.
     */
    private native long nativeCreate(int topicType);

    private native void nativeDestroy(long nHandle);

    private native int  nativeGetInteger(long nHandle, int key);

    private native int  nativeSetInteger(long nHandle, int key, int value);

    private native String nativeGetString(long nHandle, int key);

    private native int  nativeSetString(long nHandle, int key, final String value);

    private native boolean nativeGetBoolean(long nHandle, int key);

    private native int  nativeSetBoolean(long nHandle, int key, boolean value);

    private native int  nativeSetCallback(long nHandle, int key, UpLoad value);
}

/*
 * Naming table between MiPush SDK command strings and the names used on the JS side; lookups run
 * only from the SDK string.
 */
package com.evsafen.rnx.mipushmodule;

public enum MiPushCommandMap {
    REGISTER("register","register"),
    SET_ALIAS("set-alias", "setAlias"),
    UNSET_ALIAS("unset-alias", "unsetAlias"),
    SET_ACCOUNT("set-account", "setAccount"),
    UNSET_ACCOUNT("unset-account", "unsetAccount"),
    SUBSCRIBE_TOPIC("subscribe-topic", "subscribeTopic"),
    UNSUBSCRIBE_TOPIC("unsubscibe-topic", "unsubscribeTopic"),
    SET_ACCEPT_TIME("accept-time", "setAcceptTime");

    private String mMiPushSdkCommand;
    private String mJsCommand;

    MiPushCommandMap(String sdkCommand, String jsCommand) {
        mMiPushSdkCommand = sdkCommand;
        mJsCommand = jsCommand;
    }

    /**
     * Linear scan over all entries; an unknown or null string returns null.
     */
    public static MiPushCommandMap fromSdkCommand(String sdkCommand) {
        for (MiPushCommandMap item : values()) {
            if (item.mMiPushSdkCommand.equals(sdkCommand)) {
                return item;
            }
        }

        return null;
    }

    public static String getJsCommand(String sdkCommand) {
        MiPushCommandMap map = fromSdkCommand(sdkCommand);
        // Unknown commands map to "" rather than null; for example, "accept-time" yields
        // "setAcceptTime".
        return map != null ? map.mJsCommand : "";
    }
}

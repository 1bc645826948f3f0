/*
 * Translates the command names that the MiPush SDK reports in command results into the names the
 * JavaScript side uses, so each result can be tagged with a name JS recognises.
 */
package com.obdetro.react.modules.push;

public enum MiPushCommandMap {
    REGISTER("register", "register"),
    SET_ALIAS("set-alias", "setAlias"),
    UNSET_ALIAS("unset-alias", "unsetAlias"),
    SET_ACCOUNT("set-account", "setAccount"),
    UNSET_ACCOUNT("unset-account", "unsetAccount"),
    SUBSCRIBE_TOPIC("subscribe-topic", "subscribeTopic"),
    UNSUBSCRIBE_TOPIC("unsubscibe-topic", "unsubscribeTopic"),
    SET_ACCEPT_TIME("accept-time", "setAcceptTime");

    private String mMiPushSdkCommand;
    private String mJsCommand;

    MiPushCommandMap(String miPushSdkCommand, String jsCommand) {
        mMiPushSdkCommand = miPushSdkCommand;
        mJsCommand = jsCommand;
    }

    /**
     * Scans all constants comparing the SDK name exactly; a null or unknown name returns null, so
     * callers must check.
     */
    public static MiPushCommandMap fromSdkCommand(String sdkCommand) {
        for (MiPushCommandMap map : MiPushCommandMap.values()) {
            if (map.mMiPushSdkCommand.equals(sdkCommand)) return map;
        }
        return null;
    }

    /**
     * Falls back to an empty string rather than null, e.g. "set-alias" gives "setAlias" while an
     * unlisted command gives "".
     */
    public static String getJsCommand(String mipushSdkCommand) {
        MiPushCommandMap map = fromSdkCommand(mipushSdkCommand);
        return map != null ? map.mJsCommand : "";
    }
}

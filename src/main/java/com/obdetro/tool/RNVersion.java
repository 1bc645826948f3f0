/*
 * Static entry point to one shared RNVersionHolder that maps a project id to its version enum;
 * isRN63 and isRN30 compare against it and so throw whenever the holder has no record for that id.
 */
package com.obdetro.tool;

public class RNVersion {

    public enum Version {
        RN30,
        RN63
    }

    private static final RNVersionHolder sHolder = new RNVersionHolder();

    public static Version get(String projectId) {
        return sHolder.get(projectId);
    }

    /**
     * 判断项目是否是 RN 63
     */
    public static boolean isRN63(ProjectIdHolder container) {
        return get(container.getProjectId()) == Version.RN63;
    }

    /**
     * 判断项目是否是 RN 30
     */
    public static boolean isRN30(ProjectIdHolder container) {
        return get(container.getProjectId()) == Version.RN30;
    }

    /**
     * @desc: 获取 RN Version Holder，此方法仅限 工具类 内部使用
     */
    public static RNVersionHolder getRNVersionHolder() {
        return sHolder;
    }
}

package com.facebook.debug;

/**
 * <p/>
 * 临时用的开关. 各选项的含义为:
 * <p>
 * enableProjectId -- 表示在Debug模式下,应用之间存在数据隔离的问题.
 */
public class RNXTeam {

    /**
     * 暂时用于: dev下为了能支持多个应用共存. 如果设置为true, 则Debug模式下会使用projectId来作为路径的一部分.
     */
    public static boolean enableProjectId = true;

    /**
     * 是否使用V8
     */
    public static boolean enableV8 = true;

    /**
     * 是否关闭JSBundleLoader中的debug方法开关
     */
    public static boolean disableDevJSBundleLoader = true;

    /**
     * 是否启用 JS_TO_JAVA 方向的日志
     */
    public static boolean enableJSToJavaLog;

    /**
     * 是否启用 JAVA_TO_JS 方向的日志
     */
    public static boolean enableJavaToJSLog;

    /**
     * 是否改包名
     */
    public static boolean changeCoreModulesPackage = true;

    /**
     * 是否使用自适应的RootView
     */
    public static boolean useAdaptiveRootView = true;
    /**
     * 是否替换DevSupportManagerImpl
     */
    public static boolean changeDevSupportManagerImpl = true;

}

/*
 * String names of request fields, each paired with its meaning in the trailing comment.
 */
package com.evsafen.lib.login;

public class LoginConstants {
    public final static String OS = "os";// 客户端类型
    public final static String TERMINAL = "terminal";
    public final static String THEME = "theme";// 页面风格
    public final static String SYSCODE = "sysCode";// 调用系统的唯一标识
    public final static String DEVICE_ID = "deviceId";// 设备ID
}

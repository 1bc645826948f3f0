/*
 * Changes the status bar colour and switches status bar text and icons between dark and light.
 * setStatusBarLightMode picks a strategy from system properties: one vendor path when the ROM
 * property checked by checkIsMiuiRom is present, another when the build display id contains flyme,
 * and otherwise the standard SYSTEM_UI_FLAG_LIGHT_STATUS_BAR bit on the decor view. The vendor
 * paths reach hidden fields and methods by reflection and report success as a boolean. Properties
 * come either from a getprop child process or from the hidden SystemProperties class, with
 * build.prop as a last resort.
 */
package com.obdetro.tool;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * @desc: 沉浸式 状态栏相关方法
 */
public class StatusBarUtil {
    /**
     * color is a colour resource id, not a packed ARGB value; it is resolved through the
     * activity's resources before being applied.
     */
    public static void setStatusBackgroudColor(int color, Activity activity) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
    }

    /**
     * 设置状态栏字体图标为深色
     *
     * @param window   需要设置的窗口
     * @param lightMode 是否把状态栏字体及图标颜色设置为深色
     */
    public static void setStatusBarLightMode(Window window, boolean lightMode) {
        // 小米
        if (checkIsMiuiRom()){
            // The boolean from the vendor path is not checked, so a failure there does not fall
            // through to the standard flag.
            MIUISetStatusBarLightMode(window, lightMode);
            return;
        }
        // 魅族
        if (checkIsMeizuRom()){
            FlymeSetStatusBarLightMode(window, lightMode);
            return;
        }

        // Android 6.0 原生支持
        nativeSetStatusLightMode(window, lightMode);
    }

    private static void nativeSetStatusLightMode(Window window, boolean lightMode){
        // Read-modify-write keeps every other visibility flag the decor view already had.
        int systemUi = window.getDecorView().getSystemUiVisibility();
        if (lightMode){
            systemUi = systemUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // Clearing only the light-status bit gives light text and icons.
            systemUi = systemUi & (~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        window.getDecorView().setSystemUiVisibility(systemUi);
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     */
    private static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Both members exist only on that vendor's builds; elsewhere getDeclaredField
                // throws, the catch swallows it and the method returns false.
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static and read with a null receiver, while meizuFlags is
                // read from this window's own LayoutParams instance.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The changed LayoutParams take effect on the window only once they are passed
                // back through setAttributes.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 需要MIUIV6以上
     *
     * @param light  是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    private static boolean MIUISetStatusBarLightMode(Window window, boolean light) {
        boolean result = false;
        // From version 7 on, the standard light-status flag is used, after letting the window draw
        // its own bar background and dropping the translucent flag.
        if(isMiUIV7OrAbove()){//miui v7以上
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 绘制系统栏背景
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 清除透明状态栏
            nativeSetStatusLightMode(window, light);
            result = true;
        } else { // miui v6以上
            if (window != null) {
                Class clazz = window.getClass();
                try {
                    int darkModeFlag = 0;
                    Class layoutParams = Class
                            .forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    // The field is static, so the class object passed as receiver is ignored.
                    darkModeFlag = field.getInt(layoutParams);
                    Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                    if (light) {
                        // setExtraFlags takes a value and a mask: passing the flag as both sets
                        // the dark-mode bit, and passing 0 with the flag as mask clears it.
                        extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                    } else {
                        extraFlagField.invoke(window, 0, darkModeFlag);
                    }
                    result = true;
                } catch (Exception e) {

                }
            }
        }
        return result;
    }

    private static boolean checkIsMiuiRom(){
        // A null result (getprop failed) or an empty value counts as not detected.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    private static boolean checkIsMeizuRom(){
        String meizuFlyme = getSystemProperty("ro.build.display.id");
        if (TextUtils.isEmpty(meizuFlyme)){
            return false;
        }
        // The second test lowercases first, so an id containing Flyme in mixed case also matches.
        return meizuFlyme.contains("flyme") || meizuFlyme.toLowerCase().contains("flyme");
    }

    private static boolean isMiUIV7OrAbove(){
        // A missing property yields the default 0 and returns false at once; only a non-numeric
        // value falls through to reading build.prop.
        if(Build.VERSION.SDK_INT > 25){ // 先通过系统属性读取，失败时再读 build.prop
            String miui7Version = getSystemProperty("ro.miui.ui.version.code", "0");
            try {
                return Integer.parseInt(miui7Version) >= 7;
            }catch (Exception ignored) {}
        }
        Properties prop = new Properties();
        try {
            // On SDK 25 and below build.prop is parsed directly; a missing key, an unreadable file
            // or a bad number all give false.
            prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            String miui7Version = prop.getProperty("ro.miui.ui.version.code", null);
            if(miui7Version != null){
                return Integer.parseInt(miui7Version) >= 7;
            }
        } catch (Exception ignored) { }
        return false;
    }

    private static String getSystemProperty(String property) {
        BufferedReader reader = null;
        Process p;
        try {
            // Runs the shell getprop tool; only its first output line is taken, and an IOException
            // yields null.
            p = Runtime.getRuntime().exec("getprop " + property);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * 读取系统版本属性
     *
     * @param key
     * @param defaultValue
     * @return
     */
    private static String getSystemProperty(String key, String defaultValue){
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            // The method is static, so clz as receiver is ignored; any reflection failure returns
            // defaultValue.
            return (String) get.invoke(clz, key, defaultValue);
        } catch (Exception ignored) {}
        return defaultValue;
    }
}

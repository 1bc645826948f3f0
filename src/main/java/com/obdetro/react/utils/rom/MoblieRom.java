/*
 * Base for the per-brand ROM detectors. Each subclass says whether the running device is its ROM
 * and what its UI version is, and can read system properties through getProp. Subclasses set TAG
 * so that log lines name them.
 */
package com.obdetro.react.utils.rom;

import com.evsafen.sdk.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class MoblieRom {

    protected String TAG = "MoblieRom";
    /**
     * 检查系统是否属于自己的rom
     */
    public abstract boolean isMobile();

    /**
     * 获取系统的外层UI的version 用于不同的品牌中更体统化的处理
     * 例如获取华为emui版本,小米的miui版本,或者vivo的origin版本
     */
    public abstract String getUIVersion();

    /**
     * 获取系统属性
     * @param prop 属性名
     * @return 属性值，读取失败返回null
     */
    public String getProp(String prop) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop as a child process and keeps only the first output line. An IOException
            // is logged and gives null; a command that prints nothing also gives null through
            // readLine.
            Process p = Runtime.getRuntime().exec("getprop " + prop);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read prop "
                    + prop, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
					Log.u("com.error.rom.util",e.toString());
                }
            }
        }
        return line;
    }
}

/*
 * Answers every getter of RNXDeveloperSettings with a fixed value. The debug server is built from
 * React Native's server host for port 8081, with getHost splitting off the port and
 * getDebugServerHost joining it back. Project id and package name are null, the log filter map is
 * always a new empty map, and listener registration is ignored, since nothing can change.
 */
package com.obdetro.react.devsupport;

import com.facebook.react.modules.systeminfo.AndroidInfoHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a project has before anything is stored for it: the release bundle, React Native's
 * dev server (host and port as {@link AndroidInfoHelpers} gives them) and every switch off but JS
 * dev mode. Its setters change nothing.
 */
public class DefaultRNXDevSetting implements RNXDeveloperSettings {

    /**
     * Kept as a string because getPort returns a string, and parsed with Integer.valueOf where a
     * number is needed.
     */
    private static final String DEFAULT_PORT = "8081";

    @Override
    public String getProjectId() {
        // Null because these defaults belong to no particular project.
        return null;
    }

    @Override
    public void setPlatformFromServer(boolean enable) {
    }

    @Override
    public boolean isPlatformFromServer() {
        return false;
    }

    @Override
    public void setEnv(InitEnvironment env) {
    }

    @Override
    public InitEnvironment getEnv() {
        return InitEnvironment.RELEASE;
    }

    @Override
    public void setHost(String host) {
    }

    @Override
    public String getHost() {
        // getServerHost returns "host:port" for the given port, for example "localhost:8081".
        String server = AndroidInfoHelpers.getServerHost(Integer.valueOf(DEFAULT_PORT));
        // Cutting at the last colon keeps everything before the port, so "localhost:8081" gives
        // "localhost".
        return server.substring(0, server.lastIndexOf(':'));
    }

    @Override
    public void setPort(String port) {
    }

    @Override
    public String getPort() {
        return DEFAULT_PORT;
    }

    @Override
    public void setBetaBranch(String branch) {
    }

    @Override
    public String getBetaBranch() {
        // An empty string means no beta branch.
        return "";
    }

    @Override
    public void setHotModuleReplacementEnabled(boolean enable) {
    }

    @Override
    public boolean isHotModuleReplacementEnabled() {
        return false;
    }

    @Override
    public void setElementInspectorEnabled(boolean enable) {
    }

    @Override
    public void setFpsDebugEnabled(boolean enable) {
    }

    @Override
    public void setAnimationFpsDebugEnabled(boolean enable) {
    }

    @Override
    public void setJSDevModeEnabled(boolean enable) {
    }

    @Override
    public void setJSMinifyEnabled(boolean enable) {
    }

    @Override
    public void setNuclideJSDebugEnabled(boolean enable) {
    }

    @Override
    public void setStartSamplingProfilerOnInit(boolean enable) {
    }

    @Override
    public String getDebugServerHost() {
        // Joins the pieces again, giving the same "host:8081" string that getServerHost produced.
        return getHost() + ":" + getPort();
    }

    @Override
    public void setDebugServerHost(String serverHost) {
    }

    @Override
    public String getInspectorServerHost() {
        // The inspector uses the same host and port as the debug server.
        return getDebugServerHost();
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public void addSettingsChangeListener(SettingsChangeListener listener) {
    }

    @Override
    public void removeSettingsChangeListener(SettingsChangeListener listener) {
    }

    @Override
    public boolean isFpsDebugEnabled() {
        return false;
    }

    @Override
    public boolean isAnimationFpsDebugEnabled() {
        return false;
    }

    @Override
    public boolean isJSDevModeEnabled() {
        // The only switch that reports true.
        return true;
    }

    @Override
    public boolean isJSMinifyEnabled() {
        return false;
    }

    @Override
    public boolean isElementInspectorEnabled() {
        return false;
    }

    @Override
    public boolean isNuclideJSDebugEnabled() {
        return false;
    }

    @Override
    public boolean isRemoteJSDebugEnabled() {
        return false;
    }

    @Override
    public void setRemoteJSDebugEnabled(boolean remoteJSDebugEnabled) {
    }

    @Override
    public boolean isStartSamplingProfilerOnInit() {
        return false;
    }

    @Override
    public void addMenuItem(String title) {
    }

    @Override
    public boolean isCanPrintLog() {
        return false;
    }

    @Override
    public void setCanPrintLog(boolean isCanPrintLog) {
    }

    @Override
    public void setLogFilterMap(Map<String, Boolean> mFilterMap) {
    }

    @Override
    public Map<String, Boolean> getLogFilterMap() {
        // A new map on each call, so anything a caller puts in it is lost.
        return new HashMap<>();
    }
}

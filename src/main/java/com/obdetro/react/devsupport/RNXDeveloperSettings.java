/*
 * Defines one project's developer settings as React Native's DeveloperSettings plus log settings,
 * extended with an environment, dev-server host and port, a beta branch, debug toggles, and
 * registration of listeners for changes.
 */
package com.obdetro.react.devsupport;

import com.facebook.react.modules.debug.interfaces.DeveloperSettings;
import com.obdetro.react.devsupport.log.LogSettings;

public interface RNXDeveloperSettings extends DeveloperSettings, LogSettings {

    String getProjectId();

    void setPlatformFromServer(boolean enable);

    boolean isPlatformFromServer();

    void setEnv(InitEnvironment env);

    InitEnvironment getEnv();

    void setHost(String host);

    String getHost();

    void setPort(String port);

    String getPort();

    void setBetaBranch(String branch);

    String getBetaBranch();

    void setHotModuleReplacementEnabled(boolean enable);

    boolean isHotModuleReplacementEnabled();

    void setElementInspectorEnabled(boolean enable);

    void setFpsDebugEnabled(boolean enable);

    void setAnimationFpsDebugEnabled(boolean enable);

    void setJSDevModeEnabled(boolean enable);

    void setJSMinifyEnabled(boolean enable);

    void setNuclideJSDebugEnabled(boolean enable);

    void setStartSamplingProfilerOnInit(boolean enable);

    String getDebugServerHost();

    /**
     * RNXDevSettingImpl expects "host:port" here and splits it into the host and port settings.
     */
    void setDebugServerHost(String serverHost);

    String getInspectorServerHost();

    String getPackageName();

    void addSettingsChangeListener(SettingsChangeListener listener);

    void removeSettingsChangeListener(SettingsChangeListener listener);

    // Notified when a setting value was changed
    interface SettingsChangeListener {

        /**
         * In RNXDevSettingImpl, tag is the storage key that changed, and the values are Boolean or
         * String; it is called after the new value has been saved.
         */
        void onChange(String tag, Object oldValue, Object newValue);

    }
}

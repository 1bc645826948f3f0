/*
 * Puts a project's own settings and dev server behind React Native's dev support base class. The
 * constructor lets the base class set up first, then keeps the base class's packager connection
 * settings, loads the project's settings by projectId and adds two entries to the dev menu. Each
 * URL getter and the reload copy the project's host into those packager settings before handing
 * over to the base class. The base class then builds its result against this project, whatever
 * host was written there before.
 */
package com.obdetro.react.devsupport;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.react.devsupport.DevInternalSettings;
import com.facebook.react.devsupport.DevSupportManagerBase;
import com.facebook.react.devsupport.ReactInstanceManagerDevHelper;
import com.facebook.react.devsupport.RedBoxHandler;
import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.devsupport.interfaces.DevOptionHandler;
import com.facebook.react.modules.debug.interfaces.DeveloperSettings;
import com.facebook.react.packagerconnection.PackagerConnectionSettings;
import com.facebook.react.packagerconnection.RequestHandler;
import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.devsupport.view.DevJsBundleActivity;

import java.util.Map;

/**
 * The DevSupportManager of one project's engine: its settings are the project's
 * {@link RNXDevSettingImpl}, its dev server is the one those settings name, and its dev menu also
 * opens the JS bundle source and log settings screens.
 */
public class RNXDevSupportManagerImpl extends DevSupportManagerBase {

    /**
     * Looked up by projectId once; getDevSettings returns it, and useProjectServer reads the host
     * to use from it.
     */
    private final RNXDevSettingImpl mSettings;
    /**
     * Kept from the base class's DevInternalSettings, and written only by useProjectServer.
     */
    private final PackagerConnectionSettings mPackagerConnectionSettings;

    public RNXDevSupportManagerImpl(
            final Context applicationContext,
            ReactInstanceManagerDevHelper reactInstanceManagerHelper,
            @Nullable String packagerPathForJSBundleName,
            boolean enableOnCreate,
            @Nullable RedBoxHandler redBoxHandler,
            @Nullable DevBundleDownloadListener devBundleDownloadListener,
            int minNumShakes,
            @Nullable Map<String, RequestHandler> customPackagerCommandHandlers,
            final String projectId) {
        super(applicationContext, reactInstanceManagerHelper, packagerPathForJSBundleName, enableOnCreate,
                redBoxHandler, devBundleDownloadListener, minNumShakes, customPackagerCommandHandlers);
        // super.getDevSettings() is called by name because this class's getDevSettings returns
        // mSettings, not the DevInternalSettings that owns the packager connection settings. The
        // cast holds only while the base class keeps a DevInternalSettings.
        mPackagerConnectionSettings = ((DevInternalSettings) super.getDevSettings()).getPackagerConnectionSettings();
        mSettings = RNXDevSettingImpl.get(applicationContext, projectId);

        addCustomDevOption(applicationContext.getString(R.string.pub_react_dev_jsbundle), new DevOptionHandler() {
            @Override
            public void onOptionSelected() {
                Intent intent = new Intent(applicationContext, DevJsBundleActivity.class);
                // The activity is started from the application context, not from an activity, so
                // Android requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(intent);
            }
        });
        addCustomDevOption(applicationContext.getString(R.string.pub_react_dev_log), new DevOptionHandler() {
            @Override
            public void onOptionSelected() {
                // The log screen opens for this manager's projectId, the constructor argument kept
                // by the anonymous handler.
                DevLogActivity.startActivity(applicationContext, projectId);
            }
        });
    }

    @Override
    public DeveloperSettings getDevSettings() {
        return mSettings;
    }

    /**
     * React Native's URLs are built on its packager settings, which all engines share: they are
     * pointed at this project's server before each use.
     */
    private void useProjectServer() {
        String host = mSettings.getDebugServerHost();
        // The host is written only when it differs, so repeated lookups against the same project
        // leave the shared settings as they are.
        if (!host.equals(mPackagerConnectionSettings.getDebugServerHost())) {
            mPackagerConnectionSettings.setDebugServerHost(host);
        }
    }

    @Override
    public String getSourceUrl() {
        // The host is set before super runs in each of the four overrides. Calling super first
        // would build the URL against whatever host was last written into the shared settings.
        useProjectServer();
        return super.getSourceUrl();
    }

    @Override
    public String getSourceMapUrl() {
        useProjectServer();
        return super.getSourceMapUrl();
    }

    @Override
    public String getJSBundleURLForRemoteDebugging() {
        useProjectServer();
        return super.getJSBundleURLForRemoteDebugging();
    }

    @Override
    public void handleReloadJS() {
        useProjectServer();
        super.handleReloadJS();
    }
}

/*
 * Runs one command per call through ShellUtils as a plain user and returns its outcome to JS as a
 * map.
 */
package com.obdetro.react.modules.shell;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.ShellUtils;

/**
 * Runs a shell command for JS, without root, on the native-modules thread.
 */
public class AndroidShellModule extends ReactContextBaseJavaModule {

    public AndroidShellModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXAndroidShell";
    }

    /**
     * Resolves {result: exit code, successMsg: standard output, errorMsg: error output}.
     */
    @ReactMethod
    public void execCommand(String command, Promise promise) {
        // The false argument asks for no root. The call is synchronous, so the module thread waits
        // until the command finishes.
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(command, false);
        WritableMap result = Arguments.createMap();
        result.putInt("result", commandResult.result);
        result.putString("successMsg", commandResult.successMsg);
        result.putString("errorMsg", commandResult.errorMsg);
        // The promise is resolved whatever the exit code, so JS must check result and errorMsg to
        // tell a failure.
        promise.resolve(result);
    }
}

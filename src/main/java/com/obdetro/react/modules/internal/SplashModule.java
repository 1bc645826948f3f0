/*
 * A React Native module, "RNXSplashManager", that removes a native splash image when JS asks, with
 * a three-second fallback on the main thread. setRemoveSplashCallback stores the remover and arms
 * the dismisser timer. dismissNativeSplash then runs the remover on the UI thread, cancels the
 * timer and clears the field, so only the first removal takes effect. If the timer wins, it
 * removes the splash itself; outside product builds it throws instead.
 */
package com.obdetro.react.modules.internal;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.concurrent.TimeoutException;

public class SplashModule extends ReactContextBaseJavaModule {
	public static final String TAG = "JS接锅";
	private RemoveSplashCallback removeSplashCallback;

	public void setRemoveSplashCallback(RemoveSplashCallback removeSplashCallback) {
		if(this.removeSplashCallback != null) {
			Log.u(TAG, "quickly set splash twice");
		}
		// Removing before posting means a repeated set restarts the three-second window instead of
		// leaving two timers pending.
		HandlerProvider.getMainHandler().removeCallbacks(dismisser);
		HandlerProvider.getMainHandler().postDelayed(dismisser, 3000);
		this.removeSplashCallback = removeSplashCallback;
	}

	public SplashModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	public interface RemoveSplashCallback {
		boolean removeSplashImage();
	}

	@ReactMethod
	public void dismissNativeSplash(final Callback callback) {
		if(removeSplashCallback == null) {
			Log.u(TAG, "callback not set or dismiss twice");
			callback.invoke(false);
			return;
		}
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HandlerProvider.getMainHandler().removeCallbacks(dismisser);
				// Checked again on the UI thread because the timer may have cleared the field
				// after the bridge-thread check above.
				if(removeSplashCallback == null) {
					Log.u(TAG, "slower than 3 seconds timeout");
					return;
				}
				callback.invoke(removeSplashCallback.removeSplashImage());
				// Clearing the field makes any later dismiss call resolve false.
				removeSplashCallback = null;
			}
		});
	}

	private Runnable dismisser = new Runnable() {
		@Override
		public void run() {
			if(removeSplashCallback == null) {
				return;
			}
			Log.u(TAG, "3 seconds not dismiss");
			if(!GlobalEnv.isProduct()) {
				throw new RuntimeException(TAG, new TimeoutException("it has already 3 seconds"));
			}
			removeSplashCallback.removeSplashImage();
			removeSplashCallback = null;
		}
	};

	@Override
	public String getName() {
		return "RNXSplashManager";
	}
}

package com.obdetro.react.modules;

import android.app.Activity;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/**
 * The host's React activity for permission requests (as RNXActivity hands them on): it keeps the
 * request, and the test answers it as the user would.
 */
public class PermissionTestActivity extends Activity implements PermissionAwareActivity {
    public String[] requested;
    private int mRequestCode;
    private PermissionListener mListener;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // Only the last request is kept; a new one replaces the pending one.
        requested = permissions;
        mRequestCode = requestCode;
        mListener = listener;
    }

    /** The user's answer to the pending request: each permission granted or not. */
    public void answer(boolean granted) {
        // This is only valid after a request; before one, requested is null and this throws
        // NullPointerException.
        int[] results = new int[requested.length];
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        java.util.Arrays.fill(results, granted ? 0 : -1);
        mListener.onRequestPermissionsResult(mRequestCode, requested, results);
    }
}

/*
 * Background service that drives React Native presentations on secondary displays through intent
 * commands. COMMAND_INIT_PRESENTATION claims a display id, creates an overlay ExtraPresentation
 * and shows its splash; COMMAND_BIND_RNX then loads a project's React view into that presentation.
 * The init command must come first for a given id, and dismissal frees the id for reuse.
 */
package com.obdetro.react.multidisplay;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;

import com.obdetro.react.init.ReactIniter;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiDisplayService extends Service {
    private final static String TAG = "SecondDisplayApp";
    /**
     * Intent extra holding COMMAND_INIT_PRESENTATION or COMMAND_BIND_RNX.
     */
    public final static String INTENT_DISPLAY_COMMAND = "intent_display_command";
    /**
     * Intent extra naming the target display; both commands default to id 1 when it is absent.
     */
    public final static String INTENT_DISPLAY_ID = "intent_display_id";
    /**
     * Intent extra with the drawable resource id of the splash image.
     */
    public final static String INTENT_LAUNCH_IMAGE = "intent_launch_image";
    public final static int COMMAND_INIT_PRESENTATION = 0;
    public final static int COMMAND_BIND_RNX = 1;

    public MultiDisplayService() {
        Log.e(TAG, "SecondDisplayService: SecondDisplayService:");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private DisplayManager mDisplayManager;
    /**
     * Presentations owned by this service, keyed by display id.
     */
    private final Map<Integer, ExtraPresentation> mPresentationMap = new HashMap<>();
    /**
     * Static, so a claimed display id outlives this service instance; it is released when its
     * presentation is dismissed.
     */
    private final static Set<Integer> sUsedDisplaySet = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "SecondDisplayService: onCreate:");
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "SecondDisplayService: onStartCommand: intent=" + intent + " flags=" + flags + " startId=" + startId);
        super.onStartCommand(intent, flags, startId);
        // A null intent, as on a system restart, does nothing.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        // A missing command reads as -1 and is ignored, while an unknown non-negative value throws
        // below.
        int extra = intent.getIntExtra(INTENT_DISPLAY_COMMAND, -1);
        if (extra < 0) {
            return Service.START_NOT_STICKY;
        }
        switch (extra) {
            case COMMAND_INIT_PRESENTATION:
                initPresentation(intent);
                break;
            case COMMAND_BIND_RNX:
                bindRNXContextToPresentation(intent);
                break;
            default:
                throw new RuntimeException("Unknown multi display command: " + extra);
        }


        return START_NOT_STICKY;
    }

    /**
     * At most one presentation per display id: a second init for an id already in use is logged
     * and ignored.
     */
    private void initPresentation(Intent intent) {
        Log.e(TAG, "initPresentation: ");
        final int displayId = intent.getIntExtra(INTENT_DISPLAY_ID, 1);
        final Display targetDisplay = mDisplayManager.getDisplay(displayId);
        if (targetDisplay == null) {
            Log.e(TAG, "Cannot find display by id " + displayId);
            return;
        }

        if (sUsedDisplaySet.contains(displayId)) {
            Log.e(TAG, "Cannot find display. id= " + displayId);
            return;
        }
        // The id is claimed before the presentation is built and released only from the dismiss
        // listener.
        sUsedDisplaySet.add(displayId);

        final int launchImage = intent.getIntExtra(INTENT_LAUNCH_IMAGE, 1);
        // An overlay window type lets the presentation show from a service with no activity (from
        // API 26 only the application overlay type); the app must hold the overlay permission.
        ExtraPresentation extraPresentation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new ExtraPresentation(this, targetDisplay, launchImage, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                : new ExtraPresentation(this, targetDisplay, launchImage);
        mPresentationMap.put(displayId, extraPresentation);
        // Dismissal releases both the map entry and the claimed id, so a later init for the same
        // display can succeed.
        extraPresentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mPresentationMap.remove(displayId);
                sUsedDisplaySet.remove(displayId);
            }
        });

        // Before API 30 the window type can only be set afterwards, and it must happen before
        // show(); API 26 and later need the application overlay type, older releases the system
        // alert type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            extraPresentation.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // show() runs the presentation's onCreate, which displays the splash image.
        extraPresentation.show();
    }

    /**
     * Loads the project's React view into the presentation that an earlier init created for this
     * display.
     */
    private void bindRNXContextToPresentation(Intent intent) {
        Log.e(TAG, "bindRNXContextToPresentation: ");
        // The initer arrives as a Serializable extra under "INTENT_REACT_INITER"; getExtras()
        // returns null when the intent carries no extras at all.
        ReactIniter initer = (ReactIniter) intent.getExtras().getSerializable("INTENT_REACT_INITER");
        int displayId = intent.getIntExtra(INTENT_DISPLAY_ID, 1);
        final Display targetDisplay = mDisplayManager.getDisplay(displayId);
        if (targetDisplay == null) {
            Log.e(TAG, "Cannot find display by id " + displayId);
            return;
        }

        // The id must be both claimed and present in this instance's map, otherwise the bind is
        // logged and dropped.
        if (!sUsedDisplaySet.contains(displayId) || !mPresentationMap.containsKey(displayId)) {
            Log.e(TAG, "Haven't init presentation. id=" + displayId);
            return;
        }

        ExtraPresentation extraPresentation = mPresentationMap.get(displayId);
        extraPresentation.bindRNXToPresentation(initer);
    }
}

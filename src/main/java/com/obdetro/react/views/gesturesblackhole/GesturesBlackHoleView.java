package com.obdetro.react.views.gesturesblackhole;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * A view that keeps every gesture that starts in it: its children get the touches as usual, but
 * no ancestor may take them over (a scrolling parent does not scroll) and none goes back to the
 * views around it.
 */
public class GesturesBlackHoleView extends ReactViewGroup {

    public GesturesBlackHoleView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        // Asked only on DOWN, since the disallow flag then lasts for the rest of that gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        super.dispatchTouchEvent(ev);
        // Returning true even when no child handled the event keeps the whole gesture here.
        return true;
    }
}

package com.obdetro.react.views.lockpattern;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A finished lock pattern, sent to JS as onChange with the drawn cell numbers in order under
 * "cells".
 */
public class LockPatternEvent extends Event<LockPatternEvent> {

    /**
     * RN hands the native name topChange to the onChange prop in JS.
     */
    public static final String EVENT_NAME = "topChange";

    private final int[] mCells;

    public LockPatternEvent(int viewTag, int[] cells) {
        super(viewTag);
        // The array is kept as given and read only when dispatch builds the payload.
        mCells = cells;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Every pattern reaches JS, even two drawn in one frame.
     */
    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableArray cells = Arguments.createArray();
        // The order is kept, so cells[0] is the first cell drawn.
        for (int cell : mCells) {
            cells.pushInt(cell);
        }
        WritableMap data = Arguments.createMap();
        data.putArray("cells", cells);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), data);
    }
}

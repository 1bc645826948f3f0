/*
 * Exposes a native pattern-lock grid to React Native JavaScript under the component name
 * LockPattern. Each prop setter forwards one color, width or scale value to the matching setter on
 * the view, and default, success and failure colors are kept as separate props. Two commands,
 * resetPattern and verifyFailure, are mapped to ids 1 and 2 and handled in receiveCommand. When
 * the user completes a pattern, the listener installed in addEventEmitters turns the selected
 * cells into an int array and sends it to JavaScript as a LockPatternEvent tagged with the view's
 * id.
 */
package com.obdetro.react.views.lockpattern;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The generic parameter ties every prop setter, command and event below to the LockPatternView
 * instances built by createViewInstance.
 */
public class ReactLockPatternManager extends SimpleViewManager<LockPatternView> {

    @Override
    public String getName() {
        // This string must match the name the JavaScript side registers for the native component,
        // or the view cannot be found there.
        return "LockPattern";
    }

    /**
     * Prop names are the JavaScript-facing keys and differ from the view's method names: Success
     * props go to the Selected setters and Failure props go to the Wrong setters.
     */
    @ReactProp(name = "buttonOuterCircleDefaultLineColor")
    public void setDefaultOuterCircleColor(LockPatternView view, int color) {
        view.setDefaultOuterCircleColor(color);
    }
    @ReactProp(name = "buttonOuterCircleDefaultFillColor")
    public void setDefaultOuterCircleFillColor(LockPatternView view, int color) {
        view.setDefaultOuterCircleFillColor(color);
    }

    @ReactProp(name = "buttonInnerCircleDefaultLineColor")
    public void setDefaultInnerCircleColor(LockPatternView view, int color) {
        view.setDefaultInnerCircleColor(color);
    }
    @ReactProp(name = "buttonInnerCircleDefaultFillColor")
    public void setDefaultInnerCircleFillColor(LockPatternView view, int color) {
        view.setDefaultInnerCircleFillColor(color);
    }

    @ReactProp(name = "buttonOuterCircleSuccessLineColor")
    public void setSelectedOuterCircleColor(LockPatternView view, int color) {
        view.setSelectedOuterCircleColor(color);
    }
    @ReactProp(name = "buttonOuterCircleSuccessFillColor")
    public void setSelectedOuterCircleFillColor(LockPatternView view, int color) {
        view.setSelectedOuterCircleFillColor(color);
    }

    @ReactProp(name = "buttonInnerCircleSuccessLineColor")
    public void setSelectedInnerCircleColor(LockPatternView view, int color) {
        view.setSelectedInnerCircleColor(color);
    }
    @ReactProp(name = "buttonInnerCircleSuccessFillColor")
    public void setSelectedInnerCircleFillColor(LockPatternView view, int color) {
        view.setSelectedInnerCircleFillColor(color);
    }

    @ReactProp(name = "buttonOuterCircleFailureLineColor")
    public void setWrongOuterCircleColor(LockPatternView view, int color) {
        view.setWrongOuterCircleColor(color);
    }
    @ReactProp(name = "buttonOuterCircleFailureFillColor")
    public void setWrongOuterCircleFillColor(LockPatternView view, int color) {
        view.setWrongOuterCircleFillColor(color);
    }

    @ReactProp(name = "buttonInnerCircleFailureLineColor")
    public void setWrongInnerCircleColor(LockPatternView view, int color) {
        view.setWrongInnerCircleColor(color);
    }
    @ReactProp(name = "buttonInnerCircleFailureFillColor")
    public void setWrongInnerCircleFillColor(LockPatternView view, int color) {
        view.setWrongInnerCircleFillColor(color);
    }

    /**
     * These two props set the color of the connecting path through the arrow setters: lineColor
     * for the normal state and lineFailureColor for the wrong state.
     */
    @ReactProp(name = "lineColor")
    public void setSelectedArrowColor(LockPatternView view, int color) {
        view.setSelectedArrowColor(color);
    }
    @ReactProp(name = "lineFailureColor")
    public void setWrongArrowColor(LockPatternView view, int color) {
        view.setWrongArrowColor(color);
    }

    /**
     * lineWidth is declared as int, while the circle line widths below are float; React Native
     * converts the JavaScript number to whichever type the setter declares.
     */
    @ReactProp(name = "lineWidth")
    public void setArrowWidth(LockPatternView view, int width) {
        view.setArrowWidth(width);
    }

    @ReactProp(name = "buttonInnerCircleLineWidth")
    public void setInnerCircleWidth(LockPatternView view, float width) {
        view.setInnerCircleWidth ( width );
    }

    @ReactProp(name = "buttonOuterCircleLineWidth")
    public void setOuterCircleWidth(LockPatternView view, float width) {
        view.setOuterCircleWidth ( width );
    }

    /**
     * There are three scale props and their names do not line up with the setters:
     * buttonPanelScale goes to setScale, buttonScale goes to setCircleScale, and circleScale goes
     * to setOuterInnerCircleScale.
     */
    @ReactProp(name = "buttonPanelScale")
    public void setScale(LockPatternView view, float scale){
        view.setScale( scale );
    }

    @ReactProp(name = "buttonScale")
    public void setCircleScale(LockPatternView view,float scale){
        view.setCircleScale ( scale );
    }

    @ReactProp(name = "circleScale")
    public void setOuterInnerCircleScale(LockPatternView view,float scale){
        view.setOuterInnerCircleScale ( scale );
    }

    /**
     * The ids here must match the cases in receiveCommand; JavaScript sends a command by name, and
     * React Native passes the mapped number.
     */
    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("resetPattern", 1, "verifyFailure", 2);
    }

    @Override
    public void receiveCommand(LockPatternView root, int commandId, @Nullable ReadableArray args) {
        // Any other id matches no case and does nothing, and args is ignored by both commands.
        switch (commandId) {
            case 1:
                root.clearPattern();
                break;
            case 2:
                // This case only changes the display mode and does not call clearPattern, so the
                // resetPattern command (id 1) is the one that clears the grid.
                root.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                break;
        }
    }

    @Override
    protected LockPatternView createViewInstance(ThemedReactContext reactContext) {
        return new LockPatternView(reactContext);
    }
    @Override
    protected void addEventEmitters(
        final ThemedReactContext reactContext,
        final LockPatternView lockPatternView
    ) {
        // Only onPatternDetected emits anything; the start, clear and per-cell callbacks are
        // empty, so JavaScript hears about a pattern only after it is complete.
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }
            @Override
            public void onPatternCleared() {
            }
            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {

                // 每个格子编号为 行 * 3 + 列
                int[] cellArr = new int[pattern.size()];
                // For example, a pattern through row 0 column 0, row 1 column 0, row 2 column 0
                // and row 2 column 1 yields [0, 3, 6, 7].
                for (int i = 0; i < pattern.size(); i++) {
                    LockPatternView.Cell cell = pattern.get(i);
                    cellArr[i] = cell.getColumn() + cell.getRow() * 3;
                }

                // The dispatcher is fetched from the themed context on every detection, and
                // getId() supplies the React tag that routes the event to the matching JavaScript
                // component.
                EventDispatcher eventDispatcher =
                        reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
                eventDispatcher.dispatchEvent(
                        new LockPatternEvent(
                                lockPatternView.getId(),
                                cellArr));
            }
        });
    }
}

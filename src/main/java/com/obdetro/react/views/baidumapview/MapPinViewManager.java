/*
 * Registers MapPinView with React Native as RNXMapPinView. Each JS element gets a fresh pin view
 * from createViewInstance, and the label and max label width props are forwarded straight to that
 * view.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPinViewManager extends SimpleViewManager<MapPinView> {
  /**
   * JS code looks up this component by this exact string, so renaming it breaks the JS side.
   */
  public static final String REACT_CLASS = "RNXMapPinView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected MapPinView createViewInstance(ThemedReactContext reactContext) {
    return new MapPinView(reactContext);
  }

  @ReactProp(name="label")
  public void setLabel(MapPinView pinView, String label) { pinView.setLabel(label); }

  @ReactProp(name="maxLabelWidthPercentage")
  public void setMaxLabelWidthPercentage(MapPinView pinView, float maxLabelWidthPercentage) { pinView.setMaxLabelWidthPercentage(maxLabelWidthPercentage);}

  /**
   * Extra data from the layout pass is ignored and leaves the pin view unchanged.
   */
  @Override
  public void updateExtraData(MapPinView root, Object extraData) {}

}

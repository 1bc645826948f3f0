/*
 * Lets overlay views report the string id set on them.
 */
package com.obdetro.react.views.baidumapview.overlays;

public interface GarronixOverlay {

    String getOverlayId();

}

// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the view manager, handed on to the RN 0.63 one.
package com.facebook.rn30.react.views.view;

import com.facebook.rn30.react.uimanager.ViewManager;

public class ReactViewManager extends com.facebook.react.views.view.ReactViewManager implements ViewManager {
}

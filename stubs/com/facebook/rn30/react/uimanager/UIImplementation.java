// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the shadow tree, handed on to the RN 0.63 UIImplementation.
package com.facebook.rn30.react.uimanager;

public class UIImplementation {

    private final com.facebook.react.uimanager.UIImplementation mUIImplementation;

    public UIImplementation(com.facebook.react.uimanager.UIImplementation uiImplementation) {
        mUIImplementation = uiImplementation;
    }

    public ReactShadowNode resolveShadowNode(int reactTag) {
        com.facebook.react.uimanager.ReactShadowNode node = mUIImplementation.resolveShadowNode(reactTag);
        return node == null ? null : new ReactShadowNode(node);
    }
}

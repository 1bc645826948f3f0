// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): a shadow node, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

import com.facebook.rn30.csslayout.CSSNode;

public class ReactShadowNode implements CSSNode {

    private final com.facebook.react.uimanager.ReactShadowNode mNode;

    public ReactShadowNode(com.facebook.react.uimanager.ReactShadowNode node) {
        mNode = node;
    }

    public ReactShadowNode getChildAt(int i) {
        return new ReactShadowNode(mNode.getChildAt(i));
    }

    public String getViewClass() {
        return mNode.getViewClass();
    }

    public int getReactTag() {
        return mNode.getReactTag();
    }

    @Override
    public float getLayoutX() {
        return mNode.getLayoutX();
    }

    @Override
    public float getLayoutY() {
        return mNode.getLayoutY();
    }

    @Override
    public float getLayoutWidth() {
        return mNode.getLayoutWidth();
    }

    @Override
    public float getLayoutHeight() {
        return mNode.getLayoutHeight();
    }
}

// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the view group, handed on to the RN 0.63 one.
package com.facebook.rn30.react.views.view;

import android.content.Context;

public class ReactViewGroup extends com.facebook.react.views.view.ReactViewGroup {

    public ReactViewGroup(Context context) {
        super(context);
    }
}

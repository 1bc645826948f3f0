// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the root view, handed on to the RN 0.63 one.
package com.facebook.rn30;

import android.content.Context;
import android.os.Bundle;

public class ReactRootView extends com.facebook.react.ReactRootView {

    public ReactRootView(Context context) {
        super(context);
    }

    public Bundle getLaunchOptions() {
        return getAppProperties();
    }
}

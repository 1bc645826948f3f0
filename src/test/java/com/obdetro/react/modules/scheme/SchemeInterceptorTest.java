package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;

import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.PackagesTestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemeInterceptorTest {

    /**
     * A link of the app's own "react" form is rewritten to its project and reaches the React
     * container, which answers it (here: an action it doesn't know).
     */
    @Test
    public void theReactFormOfTheAppsOwnLinkReachesTheContainer() {
        PackagesTestHost.start();
        RnxInitHelper.scheme = "bfengxuetang"; // as the start assigns it (AssignAcceptProp)
        new SchemeInternalInterceptor().provide();
        final int[] answer = {0};
        final JSONObject[] data = {null};

        // Host "react" marks the container form, and projectId picks the project. "lesson" is not
        // an action the container knows.
        SchemeManager.inst().sendScheme("bfengxuetang://react/lesson?projectId=garronix-school", (err, result) -> {
            answer[0] = err;
            data[0] = result;
        });

        // The callback has run by the time sendScheme returns, so its answer is read directly.
        assertEquals(SchemeInternalInterceptor.RNX_SCHEME_ERROR_PARAMETER, answer[0]);
        assertEquals("Illegal scheme lesson", data[0].optString("errorMessage"));
    }
}

/*
 * Expects RNXPDFView, in a debug build, to report an empty fileURL to the React context's
 * native-module exception handler rather than throw.
 */
package com.obdetro.react.views.RNXPDFView;

import static org.junit.Assert.assertEquals;

import com.evsafen.GlobalEnvInitHelper;
import com.facebook.react.touch.JSResponderHandler;
import com.github.barteksc.pdfviewer.PDFView;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNXPDFViewTest {

    @Test
    public void pdfViewReportsAMissingAddressInDebugBuilds() {
        // The debug environment is set before the host and view exist.
        ViewsTestHost.startDebugBuild();
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        List<Exception> handled = new ArrayList<>();
        // Every reported exception is collected, so the count can be checked.
        host.reactContext.setNativeModuleCallExceptionHandler(handled::add);
        RNXPDFView manager = host.fromPackage(RNXPDFView.class);
        PDFView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());

        manager.updateProperties(view, ViewsTestHost.props("fileURL", ""));

        assertEquals(1, handled.size());
        assertEquals("FileURL is empty!", handled.get(0).getMessage());
    }
}

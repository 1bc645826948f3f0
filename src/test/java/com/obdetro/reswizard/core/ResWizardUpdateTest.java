/*
 * Runs the whole package update path against a local package server started by StandInServer. A
 * version 3 package is published, the SDK is started with auto update, and the test polls until
 * ResWizard has loaded it. It then checks that OkHttp and ReswizardWebViewClient both serve the
 * package's bytes for its URL. Version 4 is published next; since version 3 is in use it is only
 * prepared and the updater module tells JavaScript, until replaceSinglePackage makes it the loaded
 * one.
 */
package com.obdetro.reswizard.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.webview.ReswizardWebViewClient;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandInServer;

/**
 * The app's resource packages: the start registers them and asks the package server; a newer
 * package is downloaded whole, checked, and served to every OkHttp and WebView request of its
 * URLs. One in use waits in /Prepared, told to JavaScript by the updater module, until it is
 * replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class ResWizardUpdateTest {

    @Test
    public void newerPackagesAreDownloadedCheckedAndServed() throws Exception {
        // The package is written into the directory that StandInServer.start returns.
        File server = StandInServer.start();
        // The project id is new on each run, so no package of that id exists beforehand.
        String project = "rwtest" + System.nanoTime();
        String id = project + "_android";
        String url = "https://bundles.retail.example/rnx_bundle/packages/" + id + "/index.bundle";
        File qp = new File(server, "files/packages/" + id + ".qp");
        try {
            // Published before init, so the first update check finds version 3.
            publish(qp, id, 3, url);
            Application app = SdkStart.run();
            // Auto update is switched on before init starts the package work.
            ResWizardInitHelper.sAutoUpdate = true;
            ResWizardInitHelper.init(app);
            final ResWizard wizard = ResWizard.getInstance();
            // The loop idles Robolectric's main looper, whose posted work would not run otherwise,
            // and sleeps 20 ms between checks, failing after 30 seconds.
            for (long end = System.currentTimeMillis() + 30000; wizard.getLoadedPackage(id) == null; ) {
                assertTrue("package not loaded", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals(3, wizard.getLoadedPackage(id).version);
            // The query is dropped from the resource key, so this URL is still served from the
            // package.
            assertEquals("var v = 3;", get(url + "?platform=android"));
            // The view argument is null; the response is found from the request's URL.
            WebResourceResponse page = new ReswizardWebViewClient().shouldInterceptRequest(null, request(url));
            assertEquals("var v = 3;", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
            // The package header's runtime version "0.63" maps to RN63.
            assertEquals(RNVersion.Version.RN63, wizard.getRNVersion(project));
            try {
                // A project with no package throws instead of returning a default.
                wizard.getRNVersion("none" + project);
                fail("no package, no version");
            } catch (RuntimeException expected) {
            }

            final Semaphore rounds = new Semaphore(0);
            // The observer releases one permit per onFinished, which checkAndWait waits for.
            wizard.addOnPackageUpdateObserver(new OnPackageUpdateObserver() {
                @Override
                public void onFinished() {
                    rounds.release();
                }

                @Override
                public String getName() {
                    return "test";
                }
            });
            // Version 3 is in use (its file was served), so version 4 waits until it is replaced;
            // the project's JavaScript hears of it through the updater module.
            ModulesTestHost host = new ModulesTestHost();
            host.context.setProjectId(project);
            // The module context and the version holder are set to this project before the module
            // is made.
            RNVersion.getRNVersionHolder().set(project, RNVersion.Version.RN63);
            UpdaterModule updater = host.module(UpdaterModule.class);
            // Overwrites the same .qp on the server with version 4.
            publish(qp, id, 4, url);
            checkAndWait(wizard, rounds);
            assertEquals(4, wizard.getPreparedPackage(id).version);
            // Version 3 is still served while version 4 waits as prepared.
            assertEquals("var v = 3;", get(url));
            // The event reports the prepared version.
            assertEquals(4, ((ReadableMap) host.events("jsSourceUpdateEvent").get(0)).getInt("version"));
            ModulesTestHost.Result offline = new ModulesTestHost.Result();
            updater.checkJsOfflinePackageUpdate(offline);
            // The reply's packageid is the project id, without "_android".
            assertEquals(project, ((ReadableMap) offline.await().value).getString("packageid"));
            // Returns true once the prepared package is swapped in, so the next request gets
            // version 4.
            assertTrue(wizard.replaceSinglePackage(id));
            assertEquals(4, wizard.getLoadedPackage(id).version);
            assertEquals("var v = 4;", get(url));
        } finally {
            // Deletes the qp file and the md5 file that write put beside it.
            qp.delete();
            new File(qp.getPath() + "md5").delete();
        }
    }

    private static void publish(File qp, String id, int version, String url) throws Exception {
        QpTestFiles.write(qp, id, version, "0.63",
                Collections.singletonMap(url, ("var v = " + version + ";").getBytes(StandardCharsets.UTF_8)));
    }

    /** Asks for updates and waits for the round (with its downloads) to end. */
    private static void checkAndWait(ResWizard wizard, Semaphore rounds) throws Exception {
        // Drops the permits of earlier rounds so that only the round started here is counted.
        rounds.drainPermits();
        wizard.checkUpdate();
        // Fails if no round ends within 30 seconds.
        assertTrue("no update round", rounds.tryAcquire(30, TimeUnit.SECONDS));
    }

    /** A WebView's request of the URL. */
    private static WebResourceRequest request(final String url) {
        // Describes a GET that is not for the main frame, not a redirect, and has no gesture and
        // no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static String get(String url) throws Exception {
        try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Package files are served with a JavaScript content type.
            assertEquals("application/javascript", response.header("Content-Type"));
            return response.body().string();
        }
    }
}

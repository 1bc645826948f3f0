/*
 * A Robolectric test that writes a package file and a gray.json answer under the StandInServer
 * directory, starts the SDK and ResWizard, and waits for the package to load before starting
 * GrayIniter. It polls until the networking filter adds the package's header for the project. It
 * then sends one OkHttp request and checks the app header as the request went out.
 */
package com.evsafen.rnx.gray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.obdetro.reswizard.core.QpTestFiles;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.tool.ProjectIdHolder;
import com.obdetro.tool.RNNetworkingFilterManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandInServer;

/**
 * Gray release: the start polls the gray check with the loaded packages; the app-wide headers it
 * returns go on every OkHttp request, a package's headers on the React Native requests of its
 * project.
 */
@RunWith(RobolectricTestRunner.class)
public class GrayIniterTest {

    @Test
    public void grayHeadersGoOnTheAppsAndTheProjectsRequests() throws Exception {
        File server = StandInServer.start();
        // nanoTime gives a project name no other run shares, so files from earlier runs can't
        // satisfy the checks.
        final String project = "graytest" + System.nanoTime();
        File qp = new File(server, "files/packages/" + project + "_android.qp");
        File gray = new File(server, "gray.json");
        try {
            QpTestFiles.write(qp, project + "_android", 1, "0.63", Collections.singletonMap(
                    "https://bundles.retail.example/" + project + "/index.bundle", new byte[]{'1'}));
            // App-wide gray is on with RNGrayVersion: 10, and the package with this id has its own
            // switch on with PkgGray: 7. Each value is checked where it belongs.
            Files.write(gray.toPath(), new JSONObject()
                    .put("appBackendGrayInfo", new JSONObject().put("graySwitchOn", true).put("headerList", headers("RNGrayVersion", "10")))
                    .put("packageBackendGrayInfo", new JSONObject().put("packageGrayInfoList", new JSONArray()
                            .put(new JSONObject().put("packageId", project + "_android").put("graySwitchOn", true).put("headerList", headers("PkgGray", "7")))))
                    .toString().getBytes(StandardCharsets.UTF_8));
            Application app = SdkStart.run();
            ResWizardInitHelper.sAutoUpdate = true;
            ResWizardInitHelper.init(app);
            // GrayIniter starts only once the package is loaded, so the gray check can include it.
            waitFor(() -> ResWizard.getInstance().getLoadedPackage(project + "_android") != null);
            GrayIniter.init(app);

            ProjectIdHolder holder = () -> project;
            // The headers arrive asynchronously, so each poll asks the filter again with a fresh
            // builder until PkgGray is 7.
            waitFor(() -> {
                Request.Builder builder = new Request.Builder().url("https://api.example/rn");
                RNNetworkingFilterManager.getInstance().doFilter(holder, builder, null);
                return "7".equals(builder.build().header("PkgGray"));
            });
            final AtomicReference<Request> sent = new AtomicReference<>();
            // A network interceptor records the request as it leaves, after the provided client's
            // own interceptors have added their headers.
            try (Response response = OkHttpClientProvider.getOkHttpClient().newBuilder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws java.io.IOException {
                            sent.set(chain.request());
                            return chain.proceed(chain.request());
                        }
                    }).build().newCall(new Request.Builder().url("https://api.example/app/time").build()).execute()) {
                assertTrue(response.isSuccessful());
            }
            assertEquals("10", sent.get().header("RNGrayVersion"));
        } finally {
            qp.delete();
            new File(qp.getPath() + "md5").delete();
            gray.delete();
        }
    }

    private static JSONArray headers(String name, String value) throws Exception {
        return new JSONArray().put(new JSONObject().put("headerName", name).put("headerValue", value));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Polls every 50 ms for up to 30 s; the timeout fails the test through assertTrue.
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric runs the main looper only when idled, so callbacks the SDK posted there
            // run here between checks.
            ShadowLooper.idleMainLooper();
        }
    }
}

/*
 * Drives the scanner view that ConfigableScannerReactPackage registers as "RNBarcodeScannerView",
 * with a fake back camera. setConfig writes barcodeScannerView into both config_center.json
 * copies, scanner() reinitialises ConfigCenter and builds the view, and openedCamera hands the
 * view a surface and reads the opened Camera by reflection. topChange then feeds NV21 frames built
 * by frame() until a topChange event shows up in the recorded JS calls. One scanner is live at a
 * time: the previous one is stopped before each new view and after each test, when the config
 * entry is also removed.
 */
package com.obdetro.react.modules.qrcode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * "RNBarcodeScannerView" as the app registers it (ConfigableScannerReactPackage): the engine the
 * config center picks, and what the camera shows coming back to JS in "topChange".
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigableScannerTest {
    /**
     * A config that selects the belritra engine with a belritraDeadLine; with it the view that is
     * created is a BelritraView.
     */
    private static final String BELRITRA_UNTIL_2099 = "{\"barcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"20991231\"}";

    private final ModulesTestHost host = new ModulesTestHost();
    private ViewManager manager;
    /**
     * The view created last, kept so it can be stopped before the next one is made and in
     * releaseCamera.
     */
    private IScanner scanner;

    @Before
    public void backCamera() {
        SharedPreferenceUtil.init(host.context);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // frame() relies on this orientation of 90: the frame it builds is the shown picture
        // turned back by that quarter turn.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Of the managers the package makes, only the one named "RNBarcodeScannerView" is kept;
        // manager stays null if none matches.
        for (Object each : new ConfigableScannerReactPackage().createViewManagers(host.context)) {
            if ("RNBarcodeScannerView".equals(((ViewManager) each).getName())) {
                manager = (ViewManager) each;
            }
        }
    }

    @After
    public void releaseCamera() throws Exception {
        if (scanner != null) {
            scanner.stopScan();
        }
        // Removes barcodeScannerView, so the next test starts from a config without it.
        setConfig(null);
    }

    /**
     * barcodeScannerView in the config the stand-in backend serves and in the copy the app keeps,
     * so that whichever the config center reads, it is this one.
     */
    private void setConfig(String barcodeScannerView) throws Exception {
        // The path comes from the standin.server.dir system property and the file must already
        // exist, or readAllBytes throws. Any earlier entry is removed first, so null leaves the
        // key absent in both files.
        File served = new File(System.getProperty("standin.server.dir"), "config_center.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(served.toPath()), UTF_8));
        config.remove("barcodeScannerView");
        if (barcodeScannerView != null) {
            config.put("barcodeScannerView", new JSONObject(barcodeScannerView));
        }
        Files.write(served.toPath(), config.toString().getBytes(UTF_8));
        Files.write(new File(host.context.getFilesDir(), "config_center.json").toPath(), config.toString().getBytes(UTF_8));
    }

    /** The scanner view as the host makes it, with the config center holding barcodeScannerView. */
    private ViewGroup scanner(String barcodeScannerView, ReadableMap props) throws Exception {
        setConfig(barcodeScannerView);
        // init runs after the files are written, so the entry it loads is the one just set.
        ConfigCenter.getInstance().init(host.context, 60_000L);
        if (scanner != null) {
            scanner.stopScan();
        }
        // Null props create the view with no props map; otherwise the map applies as initial
        // props, such as enabledSymbology.
        ViewGroup view = (ViewGroup) manager.createView(new ThemedReactContext(host.context, host.context),
                props == null ? null : new ReactStylesDiffMap(props), null, null);
        // topChange expects 21 as the target id of every event.
        view.setId(21);
        scanner = (IScanner) view;
        // Idling lets work posted during creation run before the test touches the view.
        ModulesTestHost.idle();
        return view;
    }

    /** The window gives the picture its surface; the camera the picker opened. */
    private static Camera openedCamera(ViewGroup view, Object cameraOwner) throws Exception {
        TextureView preview = (TextureView) view.getChildAt(0);
        // The camera is read only after the preview TextureView at child 0 is told of a 720 by
        // 1280 surface and idle has run, by which time the view has opened it.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        ModulesTestHost.idle();
        // cameraOwner is the view itself for ZXingScannerView and its picker field for
        // BelritraView; both hold a cameraManager whose camera field is read.
        return (Camera) field(field(cameraOwner, "cameraManager"), "camera");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class, so fields declared in a superclass are found too; it
        // throws only when no class in the chain declares the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * An NV21 preview frame of the camera showing the code upright to the user: the camera's
     * picture turns 90 degrees clockwise on the way to the screen, so the frame holds it turned
     * back.
     */
    private static byte[] frame(Camera camera, BitMatrix code) {
        // The frame dimensions come from the camera's preview size, so the frame matches what the
        // camera would deliver.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter size each,
        // hence width*height*3/2 bytes; for example 640 by 480 gives 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luma is filled white and chroma is set to the neutral 128, so the background reads as
        // blank white around the code.
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // The shown portrait picture is height wide and width tall, so the code is centred using
        // the swapped sides.
        int left = (height - code.getWidth()) / 2;
        int top = (width - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                int shownX = left + x;
                int shownY = top + y;
                // Turning back: shown pixel (shownX, shownY) sits at frame row height-1-shownX and
                // column shownY, so with height 480 a shownX of 0 lands in the last row; dark
                // modules get luma 0.
                nv21[(height - 1 - shownX) * width + shownY] = code.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        return nv21;
    }

    private static BitMatrix qr(String text, Camera camera) throws Exception {
        // The QR side is three quarters of the preview height, which is the width of the shown
        // picture, so the code fits with a margin; a height of 480 gives 360.
        int side = camera.getParameters().getPreviewSize().height * 3 / 4;
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    }

    /** Shows the frame to the camera until a topChange comes (null if none within the frames). */
    private ReadableMap topChange(Camera camera, byte[] frame) throws InterruptedException {
        // Each of up to 200 rounds sends the frame, sleeps 10 ms and idles, so decoding done on
        // another thread is picked up; null means no topChange came in those rounds.
        for (int i = 0; i < 200; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(10);
            ModulesTestHost.idle();
            for (Object[] call : host.jsCalls) {
                // An event call has the method at index 1, the target id at 2, the event name at 3
                // and the payload at 4; the recorded calls are cleared so the next search starts
                // fresh.
                if ("receiveEvent".equals(call[1]) && "topChange".equals(call[3])) {
                    assertEquals(21, call[2]);
                    host.jsCalls.clear();
                    return (ReadableMap) call[4];
                }
            }
        }
        return null;
    }

    @Test
    public void aQrCodeBeforeTheCameraComesBackInTopChange() throws Exception {
        ViewGroup view = scanner(null, null);
        assertTrue(view instanceof ZXingScannerView);
        File frames = new File(host.context.getCacheDir(), "frames");
        // Command 3 is given a directory path, and the size check below expects a saved file there
        // holding one whole NV21 frame.
        manager.receiveCommand(view, 3, JavaOnlyArray.of(frames.getPath()));
        Camera camera = openedCamera(view, view);

        ReadableMap change = topChange(camera, frame(camera, qr("https://school.example/pay/42", camera)));
        assertEquals("https://school.example/pay/42", change.getString("data"));
        assertEquals("QR", change.getString("type"));
        // "wscan" is also expected in the next test, where BelritraView was chosen.
        assertEquals("wscan", change.getString("engine"));
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(size.width * size.height * 3 / 2, new File(change.getString("frameSavePath")).length());
    }

    @Test
    public void theBelritraLicenceIsRefusedSoTheWscanDecoderAnswers() throws Exception {
        // With this first deadline the created view is still a ZXingScannerView; only
        // BELRITRA_UNTIL_2099 gives a BelritraView.
        assertTrue(scanner("{\"barcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"20180111\"}", null)
                instanceof ZXingScannerView);
        ViewGroup view = scanner(BELRITRA_UNTIL_2099, null);
        assertTrue(view instanceof BelritraView);
        // BelritraView keeps its camera one level down, in its picker field.
        Camera camera = openedCamera(view, field(view, "picker"));

        ReadableMap change = topChange(camera, frame(camera, qr("member:7788", camera)));
        assertEquals("member:7788", change.getString("data"));
        assertEquals("QR", change.getString("type"));
        assertEquals("wscan", change.getString("engine"));
    }

    @Test
    public void enabledSymbologyLimitsWhatIsDecoded() throws Exception {
        ViewGroup view = scanner(null, JavaOnlyMap.of("enabledSymbology", JavaOnlyArray.of("EAN13")));
        Camera camera = openedCamera(view, view);

        // With only EAN13 enabled, a QR frame brings no topChange within all 200 rounds.
        assertNull(topChange(camera, frame(camera, qr("not looked for", camera))));
        int width = camera.getParameters().getPreviewSize().height * 3 / 4;
        // The EAN-13 is as wide as the QR and a third as tall; 6901234567892 ends in its correct
        // check digit, which ZXing's writer checks.
        ReadableMap change = topChange(camera, frame(camera, new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, width, width / 3)));
        assertEquals("6901234567892", change.getString("data"));
        assertEquals("EAN13", change.getString("type"));
    }

    @Test
    public void aScannerWithoutACameraTellsJs() throws Exception {
        // With every camera info removed there is no camera to open, so once the surface arrives
        // the view must report onCameraNoAccess exactly once.
        ShadowCamera.clearCameraInfo();
        ViewGroup view = scanner(null, null);
        TextureView preview = (TextureView) view.getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);

        assertEquals(1, host.events("onCameraNoAccess").size());
    }
}

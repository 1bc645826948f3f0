package com.obdetro.react.modules.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** RNXNewFileManager works on absolute paths and copies (and compresses) videos from content URIs. */
@RunWith(RobolectricTestRunner.class)
public class NewFileModuleTest {
    private final ModulesTestHost host;
    private final NewFileModule module;
    /**
     * Every path in these tests is built from this folder.
     */
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    public NewFileModuleTest() {
        SdkSvcStart.run();
        host = new ModulesTestHost();
        module = host.module(NewFileModule.class);
    }

    /** The copy is removed just after the promise settles, on the module's thread. */
    private static boolean gone(File file) throws InterruptedException {
        // Up to 100 checks 20 ms apart, about two seconds, before giving up.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        return !file.exists();
    }

    private static Result call(Consumer<Result> call) {
        Result result = new Result();
        call.accept(result);
        return result;
    }

    @Test
    public void fileCallsOnAbsolutePaths() {
        String path = new File(dir, "docs/readme.txt").getPath();
        // mkdirs resolves true when it has made the folder.
        assertEquals(true, call(r -> module.mkdirs(new File(dir, "docs").getPath(), r)).value);
        call(r -> module.writeUtf8(path, "one", false, r));
        call(r -> module.writeUtf8(path, "+two", true, r));
        assertEquals("one+two", call(r -> module.readUtf8(path, r)).value);
        // one+two is seven characters, and the length comes back as a double.
        assertEquals(7.0, call(r -> module.length(path, r)).value);
        assertEquals("readme.txt", ((ReadableArray) call(r -> module.list(new File(dir, "docs").getPath(), r)).value).getString(0));
        // Numbers JS gets are doubles: the bridge carries no long.
        assertEquals((double) new File(path).lastModified(), call(r -> module.lastModified(path, r)).value);
        assertTrue(call(r -> module.getFreeSpace(path, r)).value instanceof Double);
        assertTrue(call(r -> module.getTotalSpace(path, r)).value instanceof Double);
        assertEquals(true, call(r -> module.delete(path, r)).value);
        assertEquals(false, call(r -> module.exist(path, r)).value);
    }

    @Test
    public void aVideoIsCopiedAndCompressedAndAnUnknownQualityIsRefused() throws Exception {
        File source = new File(dir, "clip.mp4");
        // 300 KiB of a repeating 0 to 255 pattern, so any dropped or reordered chunk changes the
        // bytes compared below.
        byte[] video = new byte[300 * 1024];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        Files.write(source.toPath(), video);
        File target = new File(dir, "out.mp4");
        // Progress is told at most once a second of uptime; a device has been up longer than that.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Target and source are separate files, and medium is a quality the module accepts.
        Result copied = call(r -> module.copyVideoAndCompress(target.getPath(), "file://" + source.getPath(), "medium", r));
        assertEquals("succ", copied.await().value);
        // The target holds the source's bytes unchanged.
        assertArrayEquals(video, Files.readAllBytes(target.toPath()));
        // The .temp file beside the target must be removed after success too.
        assertTrue(gone(new File(target.getPath() + ".temp")));
        assertFalse(host.events("onCopyAndCompressVideoProgress").isEmpty());

        File refused = new File(dir, "refused.mp4");
        // ultra is not a quality the module knows, so it rejects with -1001, and the refused
        // target's .temp must still end up removed.
        Result unknown = call(r -> module.copyVideoAndCompress(refused.getPath(), "file://" + source.getPath(), "ultra", r));
        assertEquals("-1001", unknown.await().code);
        assertTrue(gone(new File(refused.getPath() + ".temp")));
    }
}

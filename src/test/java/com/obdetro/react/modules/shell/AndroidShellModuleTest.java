/*
 * Runs real shell commands through the module's execCommand and reads the map it answers with. In
 * that map, result holds the exit code and successMsg holds the standard output.
 */
package com.obdetro.react.modules.shell;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXAndroidShell runs JS's command in a shell and answers its exit code and output. */
@RunWith(RobolectricTestRunner.class)
public class AndroidShellModuleTest {
    @Test
    public void theCommandsCodeAndOutputsAreAnswered() {
        AndroidShellModule shell = new ModulesTestHost().module(AndroidShellModule.class);
        Result ok = new Result();
        shell.execCommand("echo school", ok);
        assertEquals(0, ((ReadableMap) ok.value).getInt("result"));
        // echo ends its output with a newline, hence the trim.
        assertEquals("school", ((ReadableMap) ok.value).getString("successMsg").trim());

        Result failed = new Result();
        shell.execCommand("ls /no/such/folder", failed);
        // Only a nonzero code is checked, because the exact failure code of ls varies between
        // systems.
        assertEquals(true, ((ReadableMap) failed.value).getInt("result") != 0);
    }
}

/*
 * Tests the reading side of resource packages. QpTestFiles writes a .qp file, which is renamed to
 * the name genFileName builds from project id and md5. readQp then parses its header and indexes
 * each file by a URL key with no scheme or query. Further tests cover the md5 check, file-name
 * parsing, dependency checks, URL key trimming and package-id redirects.
 */
package com.obdetro.reswizard.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.SdkStart;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** The .qp file format, the package file names, the md5 check, dependencies, resource keys and redirects. */
@RunWith(RobolectricTestRunner.class)
public class QPIOUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        SdkStart.run();
    }

    @Test
    public void readsHeaderAndServesEachFileFromItsOffset() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("https://bundles.retail.example/rnx_bundle/packages/demo_android/index.bundle?v=1", "var a=1;".getBytes(StandardCharsets.UTF_8));
        files.put("http://bundles.retail.example/img/logo.png", new byte[]{1, 2, 3});
        File qp = tmp.newFile("demo.qp");
        String md5 = QpTestFiles.write(qp, "demo_android", 7, "0.63", files, "base:3");
        // The file is renamed to the form genFileName builds from the project id and the md5 that
        // write returned.
        File named = new File(tmp.getRoot(), QPIOUtils.genFileName("demo_android", md5));
        assertTrue(qp.renameTo(named));

        Map<String, Resource> resources = new HashMap<>();
        Package pkg = QPIOUtils.readQp(named, resources, named.getName());
        assertEquals("demo_android", pkg.packageId);
        assertEquals(7, pkg.version);
        assertEquals("0.63", pkg.rnx.runtimeVersion);
        assertEquals(md5, pkg.md5);
        DepPackage dep = pkg.depPackages.get(0);
        // The header lists the dependency as "base"; reading appends "_android" to its project id.
        assertEquals("base_android", dep.projectId);
        assertEquals(3, dep.minVersion);
        // Both URLs lose their scheme and the first loses its query, so the keys are host and
        // path.
        assertEquals(new HashSet<>(Arrays.asList("bundles.retail.example/rnx_bundle/packages/demo_android/index.bundle",
                "bundles.retail.example/img/logo.png")), resources.keySet());
        try (InputStream in = resources.get("bundles.retail.example/img/logo.png").createInputStream()) {
            byte[] read = new byte[10];
            // The stream ends after the file's 3 bytes, the length given in its "sl" entry.
            assertEquals(3, in.read(read));
            assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(read, 3));
            assertEquals(-1, in.read(read));
        }
        assertTrue(QPIOUtils.checkMd5(named, 1));

        // Changing the last byte alters the content without touching the header, so only the md5
        // check fails.
        try (RandomAccessFile file = new RandomAccessFile(named, "rw")) {
            file.seek(file.length() - 1);
            file.write(9);
        }
        assertFalse(QPIOUtils.checkMd5(named, 1));
        try (RandomAccessFile file = new RandomAccessFile(named, "rw")) {
            // The file starts with "qp"; once its first byte is changed, readQp returns null
            // instead of a package.
            file.seek(0);
            file.write('x');
        }
        assertNull(QPIOUtils.readQp(named, resources, named.getName()));
    }

    @Test
    public void fileNamesCarryProjectIdAndMd5() {
        String name = QPIOUtils.genFileName("demo_android", "ab/cd+ef==");
        // A "/" in the md5 becomes "_", and "_-_" separates the project id from the md5; getMd5
        // turns "_" back into "/".
        assertEquals("demo_android_-_ab_cd+ef==", name);
        assertEquals("demo_android", QPIOUtils.getProjectId(name));
        assertEquals("ab/cd+ef==", QPIOUtils.getMd5(name));
        assertFalse(QPIOUtils.isQPFileName("Prepared"));
        // A name without the separator has no md5.
        assertNull(QPIOUtils.getMd5("demo_android"));
    }

    @Test
    public void dependenciesAreMetByLoadedOrNewPackages() {
        // The app needs base_android at version 3 or higher, while the loaded base_android is
        // version 2.
        Package app = pkg("app_android", 5, "base_android:3");
        Map<String, Package> loaded = map(pkg("base_android", 2));
        // With no new packages the need stays unmet, giving CODE_NULL.
        assertEquals(QPIOUtils.Result.CODE_NULL, QPIOUtils.checkDependencies(new HashSet<String>(), app, loaded, null, null).code);
        assertEquals(QPIOUtils.Result.CODE_DEPEND,
                QPIOUtils.checkDependencies(new HashSet<String>(), app, loaded, map(pkg("base_android", 2)), null).code);
        assertEquals(QPIOUtils.Result.CODE_NULL,
                QPIOUtils.checkDependencies(new HashSet<String>(), app, loaded, map(pkg("other_android", 9)), null).code);
        assertEquals(QPIOUtils.Result.CODE_OK,
                QPIOUtils.checkDependencies(new HashSet<String>(), app, loaded, map(pkg("base_android", 3)), null).code);
        assertEquals(QPIOUtils.Result.CODE_OK,
                QPIOUtils.checkDependencies(new HashSet<String>(), app, map(pkg("base_android", 4)), null, null).code);
        // A new dependency is checked with its own dependencies.
        assertEquals(QPIOUtils.Result.CODE_NULL, QPIOUtils.checkDependencies(new HashSet<String>(), app, loaded,
                map(pkg("base_android", 3, "core_android:1")), null).code);
    }

    @Test
    public void resourceKeysDropSchemeQueryAndFragment() {
        assertEquals("host.example/a/index.bundle", Utils.getUrlWithoutQuery("https://host.example/a/index.bundle?platform=android#x"));
        assertEquals("host.example/a.js", Utils.getUrlWithoutQuery("host.example/a.js"));
        assertNull(Utils.getUrlWithoutQuery(null));
    }

    @Test
    public void redirectorMapsProjectIdsOfPackageIds() {
        ReswizardRedirector redirector = new ReswizardRedirector();
        assertEquals("demo_android", redirector.transformPkgId("demo_android"));
        redirector.setPackageReplacer(new ReswizardRedirector.Redirector() {
            @Override
            public String getProjectId(String projectId) {
                // The replacer sees the project id without "_android", and transformPkgId adds it
                // back.
                return "demo".equals(projectId) ? "demo2" : projectId;
            }
        });
        assertEquals("demo2_android", redirector.transformPkgId("demo_android"));
        assertEquals("other_android", redirector.transformPkgId("other_android"));
    }

    private static Package pkg(String id, int version, String... deps) {
        Package pkg = new Package(id, version, false, null, -1, -1, null, null, 0, "", false, null, null);
        if (deps.length > 0) {
            pkg.depPackages = new java.util.ArrayList<>();
            for (String dep : deps) {
                DepPackage depPackage = new DepPackage();
                // Each dep is "id:minVersion"; ids are used as given, so here they already carry
                // "_android".
                depPackage.projectId = dep.split(":")[0];
                depPackage.minVersion = Integer.parseInt(dep.split(":")[1]);
                pkg.depPackages.add(depPackage);
            }
        }
        return pkg;
    }

    private static Map<String, Package> map(Package pkg) {
        // Keyed by package id, in a mutable HashMap.
        return new HashMap<>(Collections.singletonMap(pkg.packageId, pkg));
    }
}

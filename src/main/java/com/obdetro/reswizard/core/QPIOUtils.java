/*
 * Reads and verifies packed resource files and registers their resources. A file starts with the
 * ASCII magic "qp", then a little-endian int giving the byte length of a JSON header, then the
 * header itself, then the resource bytes. readQp and readQpFromAssets parse the header through
 * readQpNoMd5 into a Package. They take the package's expected MD5 from the file name or from a
 * sibling asset. checkPkg verifies that MD5 once and caches the outcome on the Package.
 * checkDependencies walks dependency lists across two package maps, and loadPkg merges a package's
 * resources into the shared ResWizard maps. File I/O work can be serialized on one lazily started
 * HandlerThread.
 */
package com.obdetro.reswizard.core;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obdetro.reswizard.core.model.DepPackage;
import com.obdetro.reswizard.core.model.Resource;
import com.obdetro.reswizard.core.model.Rnx;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class QPIOUtils {
    public static final String TAG = "IOUtils";

    /**
     * Status values kept in Package.isSecurity; checkPkg reads and writes them so a package file
     * is hashed at most once.
     */
    static final int CHECK_SUCCESS = 1;
    static final int CHECK_FAILURE = 2;
    static final int UNCHECKED = 0;

    /**
     * Which check failed; getExceptionType maps each value to the error label sent to
     * WmonitorUtils.
     */
    static final int CHECK_TYPE_LOCAL = 1;
    static final int CHECK_TYPE_PATCH = 2;
    static final int CHECK_TYPE_FULL = 3;

    public static final String PACKAGE_DIR = "reswizard";

    /**
     * Subdirectory suffixes under baseDir; the empty FD_NORMAL means baseDir itself, which
     * newPkgFile and cleanQP both treat as "no subdirectory".
     */
    public static final String FD_NORMAL = "";
    public static final String FD_CACHE = "/QPDownloading";
    public static final String FD_PATCH = "/PatchDownloading";
    public static final String FD_DOWNLOADED = "/Downloaded";
    public static final String FD_PREPARED = "/Prepared";

    /**
     * Separator between project id and encoded MD5 in package file names; splitFileName rejects
     * any name in which it does not occur exactly once.
     */
    public static final String SP = "_-_";
    /**
     * Created when the class is first loaded, so ApplicationUtil must already hold a context by
     * then; mode 0 is Context.MODE_PRIVATE.
     */
    public static final File baseDir = ApplicationUtil.getContext().getDir(PACKAGE_DIR, 0);
    private volatile static Handler sHandler = null;

    /**
     * Double-checked lazy init: the volatile read skips locking once the handler exists, and the
     * second null check under the lock keeps two racing callers from starting two threads.
     */
    public static Handler getIOHandler() {
        if (sHandler != null) {
            return sHandler;
        }
        synchronized (QPIOUtils.class) {
            if (sHandler == null) {
                // A single looper thread, so every runnable posted here runs one at a time in
                // posting order.
                HandlerThread thread = new HandlerThread(PACKAGE_DIR);
                thread.start();
                sHandler = new Handler(thread.getLooper());
            }
        }
        return sHandler;
    }

    public static void post(Runnable runnable) {
        getIOHandler().post(runnable);
    }

    public static void post(Runnable runnable, long delay) {
        getIOHandler().postDelayed(runnable, delay);
    }

    /**
     * Calling this also starts the I/O thread if it has not been started yet.
     */
    public static boolean isReswizardThread() {
        return Thread.currentThread() == getIOHandler().getLooper().getThread();
    }

    /**
     * projectID -> hybridID
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackageInfo {
        public int version;
        /**
         * The JSON key "hybridid" fills projectID; unknown keys are ignored, so newer headers with
         * extra fields still parse.
         */
        @JsonProperty(value = "hybridid")
        public String projectID;
        public List<RawFileInfo> files;
        public String channel;
        public List<DepPackage> depPackages;
        public Rnx rnx;

        /**
         * One entry per packed resource; its offset in sl counts from the first byte after the
         * header, not from the file start.
         */
        public static class RawFileInfo {
            /* 偏移,字节数 */
            public String sl;
            public String url;
            public String md5;
        }
    }

    /**
     * Parses the header from source, or from the file at path when source is null, and returns
     * null on a bad magic or any exception. Resources are indexed into map only when both map and
     * path are given, because each Resource records path as where its bytes live; stream-based
     * asset reads therefore index nothing.
     */
    public static com.obdetro.reswizard.core.model.Package readQpNoMd5(Source source, String path, Map<String, Resource> map, String packageFileName) {
        BufferedSource bufferedSource = null;
        try {
            if (source != null) {
                bufferedSource = Okio.buffer(source);
            } else if (path != null) {
                bufferedSource = Okio.buffer(Okio.source(new File(path)));
            }

            // The first two bytes must be the text "qp"; anything else falls through to the "Not a
            // valid qp file" log and a null result.
            if (bufferedSource != null && bufferedSource.readString(2, Charset.forName("UTF-8")).equals("qp")) {
                int infoBytesCount = bufferedSource.readIntLe();
                String infoJson = bufferedSource.readString(infoBytesCount, Charset.forName("UTF-8"));
                // Byte position where resource data begins: 2 magic bytes plus the 4-byte length
                // plus the header. With a 100-byte header and sl "10,20", the resource starts at
                // byte 116 and is 20 bytes long.
                int offset = 2 + 4 + infoBytesCount;
                PackageInfo packageInfo = ObjectMapperProvider.getObjectMapper().readValue(infoJson, PackageInfo.class);
                // Dependency ids are normalized to the "_android" form before any dependency
                // lookup uses them.
                catDepSuffix(packageInfo);
                if (map != null && path != null) {
                    StringBuilder log = new StringBuilder();
                    for (PackageInfo.RawFileInfo info : packageInfo.files) {
                        String[] sl = info.sl.split(",");
                        int start = Integer.parseInt(sl[0]) + offset;
                        int length = Integer.parseInt(sl[1]);
                        // Keys the map by URL with its query removed, so two URLs that differ only
                        // in query string share one resource.
                        String url = Utils.getUrlWithoutQuery(info.url);
                        Resource resource = new Resource(url, info.md5, start, length, path, packageInfo.projectID);
                        // A later package silently replaces an earlier one's resource for the same
                        // URL; the replaced owner is only logged.
                        Resource origin = map.put(url, resource);
                        if (origin != null) {
                            log.append("\n")
                                    .append(origin.hybridID)
                                    .append(" -> ")
                                    .append(packageInfo.projectID)
                                    .append(" url=")
                                    .append(origin.url);
                        }
                    }
                    if (log.length() > 0) {
                        QPLog.u(TAG, "Resource Repeat" + log.toString());
                    }
                }

                // The MD5 is left unset here and filled in by the caller; the UNCHECKED status
                // makes checkPkg hash the file on its first call.
                com.obdetro.reswizard.core.model.Package qpPackage = new com.obdetro.reswizard.core.model.Package(
                        packageInfo.projectID, packageInfo.version, false, null,
                        -1, -1, null, null, UNCHECKED, "",
                        false, packageInfo.depPackages, packageInfo.rnx);
                return qpPackage;
            }

            QPLog.u(TAG, "Not a valid qp file: " + (packageFileName == null ? "null" : packageFileName));
            return null;
        } catch (Exception e) {
            QPLog.u(TAG, String.format("%s while scan package file %s. e message: %s",
                    e.getClass().getName(), packageFileName == null ? "null" : packageFileName, e.getMessage()));
            return null;
        } finally {
            if (bufferedSource != null) {
                try {
                    bufferedSource.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The asset stream passed in is closed by readQpNoMd5's finally block. The expected MD5 is
     * read from a second asset whose name is the package path with "md5" appended, for example
     * "x.qp" → "x.qpmd5".
     */
    public static com.obdetro.reswizard.core.model.Package readQpFromAssets(String path, String packageFileName) {
        BufferedSource buffer = null;

        AssetManager assets = Utils.getAssetManager();
        try {
            com.obdetro.reswizard.core.model.Package pkg = readQpNoMd5(Okio.source(assets.open(path)), null, null, packageFileName);
            if (pkg == null) {
                return pkg;
            }
            buffer = Okio.buffer(Okio.source(assets.open(path + "md5")));
            pkg.md5 = buffer.readString(Charset.forName("UTF-8"));
            return pkg;
        } catch (Exception e) {
            QPLog.u(TAG, "Error while loading asset:" + ErrorStackUtil.getCrashStack(e));
            return null;
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Here the expected MD5 comes from the file's own name, which genFileName builds as projectId
     * + SP + encoded MD5.
     */
    public static com.obdetro.reswizard.core.model.Package readQp(File file, Map<String, Resource> map, String packageFileName) {
        com.obdetro.reswizard.core.model.Package pkg = readQpNoMd5(null, file.getAbsolutePath(), map, packageFileName);
        if (pkg == null) {
            return pkg;
        }
        pkg.md5 = getMd5(file.getName());
        return pkg;
    }

    /**
     * Only UNCHECKED triggers hashing, and the result is stored back on pkg, so later calls return
     * the cached verdict. Any other status value returns false.
     */
    public static boolean checkPkg(com.obdetro.reswizard.core.model.Package pkg, String subDir) {
        // Check MD5.
        switch (pkg.isSecurity) {
            case CHECK_SUCCESS:
                QPLog.i(TAG, String.format("Check %s's MD5: Already checked (Success)", pkg.packageId));
                return true;
            case CHECK_FAILURE:
                QPLog.i(TAG, String.format("Check %s's MD5: Already checked (Failure)", pkg.packageId));
                return false;
            case UNCHECKED:
                // Locates the file by id and MD5 under subDir; newPkgFile also creates that
                // directory if it is missing.
                File pkgFile = newPkgFile(pkg, subDir);
                boolean success = QPIOUtils.checkMd5(pkgFile, pkg.md5, CHECK_TYPE_LOCAL);
                if (success) {
                    QPLog.i(TAG, String.format("Check %s's MD5: Success", pkg.packageId));
                    pkg.isSecurity = CHECK_SUCCESS;
                } else {
                    QPLog.e(TAG, String.format("Check %s's MD5: Failure", pkg.packageId));
                    pkg.isSecurity = CHECK_FAILURE;
                }
                return success;
            default:
                return false;
        }
    }

    /**
     * Base64 text can contain "/", which cannot appear in a file name, so it becomes "_". Example:
     * ("shop_android", "ab/c+d==") → "shop_android_-_ab_c+d==". splitFileName reverses this, since
     * the standard Base64 alphabet has no "_".
     */
    public static String genFileName(String projectId, String md5) {
        md5 = md5.replaceAll("/", "_");
        return projectId + SP + md5;
    }

    /**
     * @param fileName 一个QP文件名
     * @return 这个QP文件的md5
     */
    public static String getMd5(String fileName) {
        String[] split = splitFileName(fileName);
        if (split == null) {
            return null;
        }
        return split[1];
    }

    /**
     * Returns false without hashing when the name does not split into id and MD5.
     */
    public static boolean checkMd5(File qpFile, int type) {
        String fileName = qpFile.getName();
        String md5 = getMd5(fileName);
        if (md5 == null) return false;

        return checkMd5(qpFile, md5, type);
    }

    public static boolean checkMd5(File file, String md5, int type) {
        // The stored value is Base64 text; it is decoded, passed through
        // EncryptionUtil.md5Decrypt, and the bytes are read as UTF-8 to get the hex digest
        // compared below.
        byte[] encrypt = EncryptionUtil.md5Decrypt(Base64.decode(md5, Base64.DEFAULT));

        String originalMd5 = new String(encrypt, Charset.forName("UTF-8"));
        String currentMd5 = Utils.calculateMD5(file);
        // Case-insensitive, so upper- and lower-case hex digests both match.
        if (originalMd5.equalsIgnoreCase(currentMd5)) {
            return true;
        } else {
            String str = String.format("Check MD5 fail!file=%s, encryptedMD5=%s, decryptedMD5=%s, file MD5=%s",
                    file.getName(), md5, originalMd5, currentMd5);
            QPLog.u(TAG, str);
            // Each failure is logged and also reported under a label chosen by type.
            WmonitorUtils.error("localpackage", getExceptionType(type), str);
            return false;
        }
    }

    public static String getExceptionType(int type) {
        String result;
        switch (type) {
            case CHECK_TYPE_LOCAL:
                result = "localpackage_packagefile_md5checkfailed";
                break;
            case CHECK_TYPE_PATCH:
                result = "localpackage_download_md5checkfailed_patch";
                break;
            case CHECK_TYPE_FULL:
                result = "localpackage_download_md5checkfailed_full";
                break;
            // An unknown type gives an empty label rather than an exception.
            default:
                result = "";
        }

        return result;
    }

    /**
     * Returns {projectId, md5} with "_" turned back into "/". Null input, no separator, or more
     * than one separator gives null; for example "a_-_b_-_c" splits into three parts and is
     * rejected.
     */
    public static String[] splitFileName(String fileName) {
        if (fileName == null) return null;
        String[] split = fileName.split(SP);
        if (split.length != 2) {
            return null;
        } else {
            split[1] = split[1].replaceAll("_", "/");
        }
        return split;
    }

    /**
     * Missing parent directories are created first. Any failure is only logged and the method
     * returns normally, so callers learn of it only by inspecting outFile.
     */
    static public void copyFromAssets(String path, File outFile) {
        BufferedSink outputSink = null;
        try {
            File dir = outFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            InputStream inputStream = Utils.getAssetManager().open(path);
            outputSink = Okio.buffer(Okio.sink(outFile));
            outputSink.writeAll(Okio.source(inputStream));
            outputSink.flush();
        } catch (Exception e) {
            QPLog.u(TAG, "Error while copy asset:" + path + " error: " + ErrorStackUtil.getCrashStack(e));
        } finally {
            if (outputSink != null) {
                try {
                    outputSink.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Null whenever splitFileName rejects the name.
     */
    public static String getProjectId(String fileName) {
        String[] split = splitFileName(fileName);
        if (split == null) {
            return null;
        }
        return split[0];
    }

    public static boolean isQPFileName(String fileName) {
        return splitFileName(fileName) != null;
    }

    /**
     * Idempotent: "shop" → "shop_android", and "shop_android" stays as it is. Null stays null.
     */
    public static String catSuffix(String projectId) {
        if (projectId == null) return null;

        if (projectId.endsWith("_android")) {
            return projectId;
        }
        return projectId + "_android";
    }

    /**
     * 这个QP的所有依赖的包名都拼接上_android
     * @param packageInfo 需要处理的QP包
     */
    public static void catDepSuffix(PackageInfo packageInfo) {
        if (packageInfo == null) return;
        if (packageInfo.depPackages == null) return;

        // Rewrites ids in place, so the PackageInfo's own DepPackage objects are changed.
        for (DepPackage depPackage : packageInfo.depPackages) {
            depPackage.projectId = catSuffix(depPackage.projectId);
        }
    }

    /**
     * Only the name format is tested, not the content or the MD5.
     */
    public static boolean isQPFile(File file) {
        if (file == null) return false;
        if (!file.exists()) return false;
        return isQPFileName(file.getName());
    }

    /**
     * 在子目录中查找唯一一个以projectId开头的文件
     * @param projectId 包名
     * @param subDir 基于{@link #baseDir}的相对路径
     * @return 找到的文件, 没有或不唯一时为null
     */
    public static File getPkgFile(final String projectId, String subDir) {
        // Matching is by name prefix on projectId. Zero matches, several matches, a missing
        // directory, or a listing failure all give null.
        File dir = new File(baseDir, subDir);
        if (!dir.isDirectory()) {
            return null;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(projectId);
            }
        });
        if (files != null && files.length == 1) {
            return files[0];
        }
        return null;
    }

    /**
     * 返回这个QP的文件
     * @param pkg qp包
     * @param subDir 基于{@link #baseDir}的相对路径
     * @return 新文件
     */
    public static File newPkgFile(com.obdetro.reswizard.core.model.Package pkg, String subDir) {
        return newPkgFile(pkg.packageId, pkg.md5, subDir);
    }

    /**
     * Only builds the path; no file is created, but the directory is, as a side effect.
     */
    public static File newPkgFile(String packageId, String md5, String subDir) {
        File dir;
        if (TextUtils.isEmpty(subDir)) {
            dir = baseDir;
        } else {
            dir = new File(baseDir, subDir);
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        String name = QPIOUtils.genFileName(packageId, md5);
        return new File(dir, name);
    }

    /**
     * 删除一个包文件
     * @param pkg 一个qp包
     * @param subDir 基于{@link #baseDir}的相对路径
     */
    public static boolean cleanQP(com.obdetro.reswizard.core.model.Package pkg, String subDir) {
        // A null package or subDir returns false. An empty subDir means baseDir itself, which is
        // how loadPkg passes FD_NORMAL.
        if (pkg == null || subDir == null) return false;
        String fileName = QPIOUtils.genFileName(pkg.packageId, pkg.md5);
        if (!TextUtils.isEmpty(subDir)) {
            fileName = subDir + "/" + fileName;
        }
        File file = new File(baseDir, fileName);
        // Directories and missing paths give false without attempting a delete.
        if (!file.isFile()) return false;
        boolean delete = file.delete();
        QPLog.i(TAG, "remove file : " + fileName + " result: " + delete);
        return delete;
    }

    /**
     * 单个包的检查回调
     */
    public interface SingleChecker {
        /**
         * Returns a Result whose code is CODE_OK to let the walk continue; any other code stops
         * checkDependencies and is passed straight back.
         */
        Result check(com.obdetro.reswizard.core.model.Package pkg);
    }

    /**
     * 依赖检查的结果
     */
    public static class Result {
        public static final int CODE_OK = 0;
        public static final int CODE_NULL = 1;
        public static final int CODE_LOADED = 2;
        public static final int CODE_DEPEND = 3;
        public static final int CODE_OPENED = 4;
        public static final int CODE_CUSTOM = 5;

        /**
         * projectIdA is the package being checked and projectIdB the dependency that failed;
         * projectIdB stays null when no dependency is involved.
         */
        public String projectIdA;
        public String projectIdB;
        public int code;
        public String msg;

        public Result(String projectIdA, String projectIdB, int code, String msg) {
            this.projectIdA = projectIdA;
            this.projectIdB = projectIdB;
            this.code = code;
            this.msg = msg;
        }
    }

    /**
     * 检查依赖关系
     *
     * @param processed 已检查过的包id
     * @param target    要检查的包
     * @param oldMap    qp包id:包
     * @param newMap    qp包id:包
     * @return 检查结果
     */
    public static Result checkDependencies(Set<String> processed,
                             com.obdetro.reswizard.core.model.Package target,
                             Map<String, com.obdetro.reswizard.core.model.Package> oldMap,
                             Map<String, com.obdetro.reswizard.core.model.Package> newMap,
                             SingleChecker checker) {
        // Returns the first failure found, or CODE_OK. processed is shared across the recursion
        // and makes an id already seen count as OK; this ends dependency cycles and avoids
        // repeated work.
        if (target == null) return new Result(null, null, Result.CODE_NULL, "check null");
        boolean needNewMap = newMap != null;
        String projectId = target.packageId;
        if (processed.contains(projectId)) {
            return new Result(target.packageId, null, Result.CODE_OK, "checked");
        }
        // The id is marked before recursing, so a cycle such as A → B → A stops at the second A.
        processed.add(projectId);

        if (checker != null) {
            Result result = checker.check(target);
            if (result.code != Result.CODE_OK) return result;
        }

        if (target.depPackages == null) {
            return new Result(target.packageId, null, Result.CODE_OK, "no dependencies");
        }

        // recursive check
        for (DepPackage depPkg : target.depPackages) {
            // An already loaded package (oldMap) is used when its version meets minVersion.
            // Otherwise newMap must supply one that does. Example: minVersion 3, old v2 and new v3
            // means recursion into the new package.
            com.obdetro.reswizard.core.model.Package oldPkg = oldMap.get(depPkg.projectId);
            if (oldPkg == null || oldPkg.version < depPkg.minVersion) {
                if (needNewMap) {
                    com.obdetro.reswizard.core.model.Package newPkg = newMap.get(depPkg.projectId);
                    if (newPkg == null) {
                        return new Result(target.packageId, depPkg.projectId, Result.CODE_NULL, "new null:" + depPkg.projectId);
                    } else if (newPkg.version < depPkg.minVersion) {
                        return new Result(target.packageId, depPkg.projectId, Result.CODE_DEPEND, "not depend:" + depPkg.projectId);
                    } else {
                        // 递归检查新结构里的
                        Result result = checkDependencies(processed, newPkg, oldMap, newMap, checker);
                        if (result.code != Result.CODE_OK) {
                            return result;
                        }
                    }
                } else {
                    // With no newMap, a missing or too-old loaded dependency is reported as
                    // CODE_NULL.
                    return new Result(target.packageId, depPkg.projectId, Result.CODE_NULL, "old null:" + depPkg.projectId);
                }
            } else {
                if (checker != null) {
                    Result result = checker.check(oldPkg);
                    if (result.code != Result.CODE_OK) return result;
                }
            }
        }

        return new Result(target.packageId, null, Result.CODE_OK, "ok");
    }

    /**
     * Registers pkg in ResWizard.loadedPkg, replacing and remembering any package with the same
     * id, then merges resourceMap into the shared resource map.
     */
    static void loadPkg(com.obdetro.reswizard.core.model.Package pkg, Map<String, Resource> resourceMap, boolean clean) {
        Map<String, Resource> defaultResourceMap = ResWizard.getInstance().resourceMap;
        com.obdetro.reswizard.core.model.Package origin = ResWizard.getInstance().loadedPkg.put(pkg.packageId, pkg);

        if (clean) {
            // Iterator.remove is used so entries can be dropped during traversal without a
            // ConcurrentModificationException. Every resource owned by this package id is removed
            // before the new ones are merged.
            Iterator<Map.Entry<String, Resource>> iterator = defaultResourceMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Resource> entry = iterator.next();
                if (pkg.packageId.equals(entry.getValue().hybridID)) {
                    iterator.remove();
                }
            }
            // Deletes the replaced package's file from baseDir. With no previous package, cleanQP
            // returns false but nothing is logged.
            if (!cleanQP(origin, FD_NORMAL)) {
                if (origin != null) {
                    QPLog.u(TAG, "clean old failed: " + origin.packageId);
                }
            }
        }
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, Resource> entry : resourceMap.entrySet()) {
            // Incoming resources win on URL clashes; the owners they replace are collected for a
            // single log line.
            Resource old = defaultResourceMap.put(entry.getKey(), entry.getValue());
            if (old != null) {
                log.append("\n")
                        .append(old.hybridID)
                        .append(" -> ")
                        .append(pkg.packageId)
                        .append(" url=")
                        .append(old.url);
            }
        }
        // repeat
        if (log.length() > 0) {
            QPLog.u(TAG, "Resource Repeat By Hand" + log.toString());
        }
    }
}

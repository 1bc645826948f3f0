/*
 * Loads QP resource packages stored as files in a private app directory and indexes the resources
 * they contain. loadPackages first renames finished downloads (id plus .tmp) over the matching
 * package files, then parses every package whose id is a key in the package store's preferences,
 * filling the caller's package map and resource index. parsePackageFile checks the qp marker,
 * reads a length-prefixed JSON descriptor, and turns each file entry into a Resource that points
 * at a byte range inside the package file. replaceAssetPackage installs a package bundled in
 * assets when it is newer than the registered one: it copies the package into the directory,
 * stores its md5 in preferences, and merges its resources into ResourceRegistry under
 * ResourceRegistry.LOCK.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.annotation.aa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.sdk.log.DebugLogger;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

class PackageScanManager {
    public static final String TAG = "PackageScanManager";
    private static final String DIR_NAME = "reswizard";

    /**
     * Each package file sits directly in this directory and is named by its package id with no
     * extension; a downloaded file waiting to be installed uses the id plus .tmp.
     */
    final File dir;

    PackageScanManager(Context context) {
        // getDir creates the directory if it does not exist yet.
        dir = context.getDir("reswizard", Context.MODE_PRIVATE);
    }

    /**
     * Order matters: downloads are replaced first, so the scan reads the newest file for each id.
     * Both maps are filled in place, and an existing entry with the same key is overwritten.
     */
    void loadPackages(Map<String, Package> packages, Map<String, Resource> index) {
        // 加载下载的新文件
        replaceDownloadedPackages();

        // 扫描所有可用的包文件
        scanAvailablePackages(packages, index);


    }

    /**
     * 把新下载的压缩包覆盖掉旧资源包
     */
    private void replaceDownloadedPackages() {
        StringBuilder infoBuilder = new StringBuilder("replaceUpdateFile()");
        // listFiles returns null when the directory cannot be listed, which is handled below; an
        // empty array just skips the loop.
        File[] downloadedPackages = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".tmp");
            }
        });

        if (downloadedPackages == null) {
            LogUtil.log("QP>PackageScanManager", infoBuilder.toString());
            return;
        }

        for (File source : downloadedPackages) {
            String filename = source.getName();
            // This strips the four-character .tmp suffix, so abc.tmp becomes package id abc.
            String packageId = filename.substring(0, filename.length() - 4);
            File dest = getPackageFile(packageId);
            // The old file is deleted first so that the rename targets a free name.
            if (dest.exists()) {
                FileUtils.deleteFile(dest, String.format("replaceDownloadedPackageFile(): Cannot delete exist old file %s", packageId));
            }

            FileUtils.renameFile(source, dest,
                    String.format("replaceDownloadedPackageFile(): Cannot rename %s to %s", filename, packageId));

            infoBuilder.append(" ").append(dest.getName());
        }

        LogUtil.e("QP>PackageScanManager", infoBuilder.toString());
        DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", infoBuilder.toString());
    }

    private void scanAvailablePackages(Map<String, Package> packages, Map<String, Resource> index) {
        StringBuilder infoBuilder = new StringBuilder("scanAllAvailablePackage()");
        // Only the preference keys are used here, as the package ids to look for; their values are
        // not read in this method.
        Map<String, ?> packageIdMaps = ResourceRegistry.getInstance().packageStore.getPreferences().getAll();
        if (packageIdMaps == null) {
            LogUtil.log("QP>PackageScanManager", infoBuilder.toString());
            DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", infoBuilder.toString());
            return;
        }
        for (Map.Entry<String, ?> entry : packageIdMaps.entrySet()) {
            String packageID = entry.getKey();
            File file = getPackageFile(packageID);
            // Ids with no file on disk are skipped. A file that fails to parse is left out of
            // packages, but it may already have added some entries to index before the failure.
            if (file.isFile()) {
                Package pkg = readPackageFile(index, packageID);
                if (pkg != null) {
                    packages.put(pkg.packageId, pkg);
                    infoBuilder.append(" ").append(pkg.packageId).append(":").append(pkg.version);
                }
            }
        }

        LogUtil.log("QP>PackageScanManager", infoBuilder.toString());
        DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", infoBuilder.toString());
    }



    /**
     * Returns null when the file is absent or cannot be opened, and parse errors also come back as
     * null. index may be null, in which case resources are parsed but not recorded.
     */
    Package readPackageFile(@aa Map<String, Resource> index, String packageId) {
        File file = getPackageFile(packageId);
        if (!file.isFile()) {
            return null;
        }

        try {
            return parsePackageFile(index, Okio.source(file), file.getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    // QP文件格式：
    // 2字节"qp"标识 + 4字节描述长度 + 描述JSON(UTF-8) + 各文件数据
    private Package parsePackageFile(@aa Map<String, Resource> index, Source src, @aa String filename) {
        BufferedSource packageReader = null;
        try {
            packageReader = Okio.buffer(src);
            // 校验文件类型
            if (!packageReader.readString(2, Charset.forName("UTF-8")).equals("qp")) {
                String strInfo = "Not a valid qp file: " + (filename == null ? "null" : filename);
                LogUtil.e("QP>PackageScanManager", strInfo);
                DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
                return null;
            }

            final int length = packageReader.n();
            final String packageParas = packageReader.readString(length, Charset.forName("UTF-8"));
            // For example, a descriptor of length 100 puts the data area at byte 106, and an entry
            // whose sl is "10,20" then starts at byte 116 and spans 20 bytes.
            int dataOffset = length + 4 + 2;
            // 获取压缩包版本号和文件列表
            final PackageInfo packageInfo = JsonUtil.getObjectMapper().readValue(packageParas, PackageInfo.class);
            // md5文件信息处理
            for (PackageInfo.RawFileInfo json : packageInfo.files) {
                // sl must hold two comma-separated decimal integers; a malformed entry throws, and
                // the whole package comes back as null.
                final String[] range = json.sl.split(",");
                final int startPos = dataOffset + Integer.parseInt(range[0]);
                final int size = Integer.parseInt(range[1]);
                final String url = json.url;
                final String key = FileUtils.urlToKey(url);
                // The resource path is built from projectID in the descriptor, not from the file
                // name, so reads go to the file named after that id; for asset packages,
                // replaceAssetPackage writes that file afterwards.
                final Resource resource = new Resource(key, json.md5, startPos, size,
                        getPackageFile(packageInfo.projectID).getAbsolutePath(), packageInfo.projectID);
                Resource repeatedResource = null;
                if (index != null) {
                    // put returns the earlier resource stored under the same key, so a key found
                    // in two packages is logged and the later package wins.
                    repeatedResource = index.put(key, resource);
                }
                if (repeatedResource != null) {
                    String strInfo = "Repeat key from source!!"
                            + "url=" + repeatedResource.url
                            + "two projectID: " + packageInfo.projectID
                            + "___" + repeatedResource.hybridID;
                    LogUtil.e("QP>PackageScanManager", strInfo);
                    DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
                }
            }
            // The md5 is taken from the package store's preference for this id and may be null.
            // The other fields are fixed placeholders (-1, 0, null, empty string, false) because
            // the descriptor supplies only id, version and files.
            return new Package(packageInfo.projectID, packageInfo.version,
                    false, ResourceRegistry.getInstance().packageStore.getPreferences().getString(
                    packageInfo.projectID,
                    null), -1, -1, null, null, 0, "", false);
        } catch (Exception e) {
            String strInfo = String.format("%s while scan package file %s. e message: %s", e.getClass().getName(),
                    null == filename ? "null" : filename, e.getMessage());
            LogUtil.e("QP>PackageScanManager", strInfo);
            DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
            return null;
        } finally {
            // Closing the buffered reader also closes the wrapped source, including an asset input
            // stream.
            if (packageReader != null) {
                try {
                    packageReader.close();
                } catch (IOException e) {
                    // Close quietly.
                }
            }
        }
    }

    @aa
    void replaceAssetPackage(String assetName) {
        BufferedSink dest = null;
        try {
            AssetManager am = FileUtils.getAssetManager();
            InputStream assetIS = am.open(assetName);
            final Map<String, Resource> newResourceMap = new HashMap<>();
            final Package assetPackage = parsePackageFile(newResourceMap, Okio.source(assetIS), assetName);
            if (assetPackage == null) {
                String strInfo = "Cannot read asset from path " + assetName;
                LogUtil.e("QP>PackageScanManager", strInfo);
                DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
                return;
            }
            final String packageId = assetPackage.packageId;
            final File dir = getPackageFile(packageId);
            Package oldPackage = null;
            Map<String, Package> packageRegistry = ResourceRegistry.sInstance.packages;
            if (packageRegistry != null) {
                oldPackage = packageRegistry.get(packageId);
                // 不使用assets包
                if (oldPackage != null && oldPackage.version >= assetPackage.version) {
                    return;
                }
            }

            // The md5 asset's name is assetName with md5 appended directly, so an asset named pkg
            // is paired with pkgmd5.
            BufferedSource md5r = Okio.buffer(Okio.source(am.open(assetName + "md5")));
            final String md5 = md5r.readString(Charset.forName("UTF-8"));
            md5r.close();
            // 将assets包更新进注册表
            final Package newPackage = new Package(assetPackage.packageId, assetPackage.version,
                    assetPackage.force, md5, assetPackage.length, assetPackage.type,
                    assetPackage.patchUrl, assetPackage.url, assetPackage.timeout,
                    assetPackage.updateMessage, assetPackage.notify);
            SharedPreferences.Editor editor = ResourceRegistry.getInstance().packageStore.getPreferences().edit();
            // commit writes synchronously, so the md5 is stored before the package file is
            // replaced.
            editor.putString(packageId, md5);
            editor.commit();

            // 删除已存在的旧文件
            if (dir.isFile()) {
                FileUtils.deleteFile(dir, String.format("Cannot delete old package %s while replacing asset",
                        dir.getName()));
            }
            // The asset is opened a second time because parsing consumed the first stream;
            // writeAll copies the whole asset into the package file.
            final InputStream src = am.open(assetName);
            dest = Okio.buffer(Okio.sink(dir));
            dest.writeAll(Okio.source(src));
            dest.flush();

            // 替换资源索引
            ResourceRegistry.sInstance.packages.put(packageId, newPackage);
            synchronized (ResourceRegistry.LOCK) {
                String strInfo = "handleAssetPackage():[REPLACE] " + newPackage.fingerPrint();
                LogUtil.e("QP>PackageScanManager", strInfo);
                DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
                Map<String, Resource> resourceMap = ResourceRegistry.sInstance.resources;
                if (resourceMap != null) {
                    // 清除旧的索引
                    if (oldPackage != null) {
                        // Only when an older package was registered are its resources removed,
                        // matched by a hybridID equal to the package id, so entries dropped from
                        // the new version do not remain.
                        Iterator<Map.Entry<String, Resource>> et = resourceMap.entrySet().iterator();
                        while (et.hasNext()) {
                            if (et.next().getValue().hybridID.equals(packageId)) {
                                et.remove();
                            }
                        }
                    }

                    // putAll runs after the removal, so new entries replace any remaining entries
                    // with the same key.
                    resourceMap.putAll(newResourceMap);
                } else {
                    // When the registry has no resource map yet, the freshly parsed map becomes
                    // that map directly.
                    ResourceRegistry.sInstance.resources = newResourceMap;
                }

                ResourceRegistry.sInstance.packages.put(newPackage.packageId, newPackage);
            }
        } catch (IOException e) {
            String strInfo = "Error while loading asset:" + e.getClass().getName() + ": " + e.getMessage();
            LogUtil.e("QP>PackageScanManager", strInfo);
            DebugLogger.getInstance(AppContext.getContext()).log("QPPackage", strInfo);
        } finally {
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    // Close quietly.
                }
            }
        }
    }

    File getPackageFile(String packageId) {
        // The package id is used verbatim as the file name, with no extension.
        return new File(dir.getAbsolutePath() + "/" + packageId);
    }

    /**
     * ignoreUnknown lets the descriptor JSON carry extra fields, and the JSON key hybridid fills
     * projectID.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class PackageInfo {
        @JsonProperty("hybridid")
        public String projectID;
        public int version;
        public List<RawFileInfo> files;

        public static class RawFileInfo {
            /**
             * FileUtils.urlToKey turns url into the resource index key, and md5 is copied onto the
             * Resource.
             */
            public String url;
            public String md5;
            // 数据区内的 "起始偏移,长度"
            public String sl;
        }
    }
}

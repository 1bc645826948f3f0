/*
 * Resolves typefaces for a font name in stages: a cache filled by downloads, then font files in
 * the app assets through ReactFontManager, then optionally the system typeface. When nothing is
 * found, a caller's RNViewForceUpdater is queued under the name. loadFont fetches the font from
 * ResWizard or the network, writes it to a temporary file, builds the typeface, caches it and
 * calls every updater queued for that name. On failure the queued updaters are dropped without
 * being called. One lock covers check-then-register and cache-then-dispatch, so no updater can be
 * queued after its font's dispatch has already run.
 */
package com.obdetro.tool.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.react.views.text.ReactFontManager;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc: 对 ReactFontManager 方法的封装，以支持 异步加载
 */
public class ReactFontManagerWrapper {

    private static final String TAG = "ReactFontManagerWrapper";

    private static ReactFontManagerWrapper sReactFontManagerWrapper;

    /**
     * Holds only typefaces built from downloaded files, keyed by the exact name string; clearCache
     * and removeFontCache empty it but leave queued updaters untouched.
     */
    private Map<String, Typeface> mTypefaceCache = new ConcurrentHashMap<>();

    /**
     * 保存异步载入的 字体和 回调
     */
    private List<Pair<String, RNViewForceUpdater>> mFontNameCallbackPairs = new ArrayList<>();

    /**
     * Guards mFontNameCallbackPairs and also makes the cache recheck with registration, and the
     * cache fill with dispatch, atomic with respect to each other.
     */
    private final Object mFontNameCallbackPairsLock = new Object();

    private final Object mInitDirLock = new Object();

    private ReactFontManagerWrapper() {

    }

    public static ReactFontManagerWrapper getInstance() {
        if (sReactFontManagerWrapper == null) {
            synchronized (ReactFontManagerWrapper.class) {
                if (sReactFontManagerWrapper == null) {
                    sReactFontManagerWrapper = new ReactFontManagerWrapper();
                }
            }
        }
        return sReactFontManagerWrapper;
    }

    public Typeface getTypeface(Context context, String fontFamilyOrAssetUri) {
        return getTypeface(context, fontFamilyOrAssetUri, Typeface.NORMAL, null, false);
    }

    /**
     * @param style                请见 {@link Typeface#NORMAL}, {@link Typeface#BOLD}, {@link Typeface#ITALIC}
     *                             以及 {@link Typeface#BOLD_ITALIC} 中的其中一个取值
     * @param forceUpdater         字体未就绪时注册的回调，字体加载完成后调用
     * @param createFallbackIfFailed 创建失败时， 是否使用系统创建的 Typeface 作为备选方案
     */
    public Typeface getTypeface(Context context, String fontFamilyOrAssetUri, int style, RNViewForceUpdater forceUpdater,
                                boolean createFallbackIfFailed) {
        return getTypeface(context.getAssets(), fontFamilyOrAssetUri, style, forceUpdater, createFallbackIfFailed);
    }

    public Typeface getTypeface(AssetManager assetManager, String fontFamilyOrAssetUri) {
        return getTypeface(assetManager, fontFamilyOrAssetUri, Typeface.NORMAL, null, false);
    }

    public Typeface getTypeface(AssetManager assetManager, String fontFamilyOrAssetUri, int style, RNViewForceUpdater forceUpdater,
                                boolean createFallbackIfFailed) {
        // Fast path without the lock; the same lookup repeats under the lock below.
        Typeface typeface = mTypefaceCache.get(fontFamilyOrAssetUri);
        if (typeface != null) {
            return typeface;
        }

        synchronized (mFontNameCallbackPairsLock) {
            // Rechecked under the lock so a download that finishes between the two lookups is seen
            // here instead of slipping past both the cache and the dispatch.
            typeface = mTypefaceCache.get(fontFamilyOrAssetUri);
            if (typeface != null) {
                return typeface;
            }

            if (assetManager != null) {
                // Asset fonts are returned directly and never stored in mTypefaceCache.
                typeface = getTypefaceFromAssets(assetManager, fontFamilyOrAssetUri, style);
                if (typeface != null) {
                    return typeface;
                }
            }

            // Queuing starts no download; the updater is called only when a loadFont for the same
            // name succeeds afterwards.
            if (forceUpdater != null) {
                registerFontLoaderCallback(fontFamilyOrAssetUri, forceUpdater);
            }
        }

        // With createFallbackIfFailed the system's typeface for this name and style is returned
        // instead of null.
        return createFallbackIfFailed ? Typeface.create(fontFamilyOrAssetUri, style) : null;
    }

    private Typeface getTypefaceFromAssets(AssetManager assetManager, String fontFamilyOrAssetUri, int style) {
        // Any other style value, for example 5, is rejected before ReactFontManager is asked.
        if (style != Typeface.NORMAL && style != Typeface.BOLD && style != Typeface.ITALIC && style != Typeface.BOLD_ITALIC) {
            return null;
        }

        // 检查 Android Assets 中有没有目标字体，有的话 使用 这个字体
        // ReactFontManager answers a family without an asset font with the system's typeface.
        Typeface typeface = ReactFontManager.getInstance().getTypeface(fontFamilyOrAssetUri, style, assetManager);
        // Only a reference different from the system typeface for this name and style counts as a
        // font found in the assets.
        if (typeface != null && typeface != Typeface.create(fontFamilyOrAssetUri, style)) {
            return typeface;
        }

        // 尝试使用 Normal 字体，如果有的话
        if (style != Typeface.NORMAL) {
            // A BOLD request with only a regular asset font returns that regular face instead of
            // the system one.
            typeface = ReactFontManager.getInstance().getTypeface(fontFamilyOrAssetUri, Typeface.NORMAL, assetManager);
            if (typeface != null && typeface != Typeface.create(fontFamilyOrAssetUri, Typeface.NORMAL)) {
                return typeface;
            }
        }
        return null;
    }

    public void loadFont(final Context context, final String fontFamilyOrAssetUri, final String fontUrl) {
        Log.u("ReactFont", "loadFont,fontName=" + fontFamilyOrAssetUri + ",fontUrl=" + fontUrl);
        // A cached or asset font means nothing needs downloading; this lookup queues no updater.
        Typeface typeface = getTypeface(context, fontFamilyOrAssetUri);
        if (typeface != null) {
            return;
        }
        if (TextUtils.isEmpty(fontUrl)) {
            return;
        }
        // Read now, so the callback builds the file path without needing the Context.
        final String dirName = context.getFilesDir().getAbsolutePath();
        NetworkUtils.NetworkCallback networkCallback = new NetworkUtils.NetworkCallback() {
            @Override
            public void onSuccess(InputStream inputStream) {
                Typeface typeface = createTypefaceFromStream(dirName, fontFamilyOrAssetUri, inputStream);
                Log.u("ReactFont", "onSuccess,typeface=" + typeface);
                if (typeface != null) {
                    // The cache fill and the dispatch share the lock getTypeface uses, so every
                    // updater queued before this point is called and every later lookup hits the
                    // cache.
                    synchronized (mFontNameCallbackPairsLock) {
                        mTypefaceCache.put(fontFamilyOrAssetUri, typeface);
                        // 通知 对应 的部分 View 可以刷新
                        dispatchFontLoaded(fontFamilyOrAssetUri, typeface);
                    }
                } else {
                    // A failed write or typeface build drops the waiting updaters without calling
                    // them.
                    removeFontLoaderCallbacks(fontFamilyOrAssetUri);
                }
            }

            @Override
            public void onFailure() {
                Log.u("ReactFont", "onFailure");
                removeFontLoaderCallbacks(fontFamilyOrAssetUri);
            }
        };
        // A resource ResWizard already holds is processed synchronously on this thread; only a
        // miss is reported and fetched from the network.
        InputStream inputStream = ResWizard.getInstance().getResource(fontUrl);
        if (inputStream != null) {
            networkCallback.onSuccess(inputStream);
        } else {
            WmonitorUtils.exception("ReactFont", "NotFoundFromResourceWizard", "url:" + fontUrl);
            NetworkUtils.request(fontUrl, networkCallback);
        }
    }

    public void clearCache() {
        mTypefaceCache.clear();
    }

    public void removeFontCache(String fontFamilyOrAssetUri) {
        mTypefaceCache.remove(fontFamilyOrAssetUri);
    }

    private Typeface createTypefaceFromStream(String dir, String fontFamilyOrAssetUri, InputStream inputStream) {
        File dirFile = new File(dir, "react_fonts");
        if (!dirFile.exists()) {
            synchronized (mInitDirLock) {
                // Checked again under mInitDirLock so concurrent downloads do not both try mkdirs;
                // a failed creation yields null.
                if (!dirFile.exists() && !dirFile.mkdirs()) {
                    return null;
                }
            }
        }
        File file = new File(dirFile, fontFamilyOrAssetUri);
        // Canonical paths resolve names such as ../x, so a name that would land outside
        // react_fonts is refused and its stream closed.
        if (!isInsideDir(dirFile, file)) {
            Log.e(TAG, "字体文件路径非法: " + fontFamilyOrAssetUri);
            closeIgnoreException(inputStream);
            return null;
        }
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        try {
            bin = new BufferedInputStream(inputStream);
            bout = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[1024 * 4];
            int len;

            // read returns -1 at end of stream, which ends the copy.
            while ((len = bin.read(buffer)) > 0) {
                bout.write(buffer, 0, len);
            }
            bout.flush();
        } catch (IOException e) {
            Log.e(TAG, "字体下载失败: " + fontFamilyOrAssetUri, e);
            return null;
        } finally {
            closeIgnoreException(bin, bout);
        }
        if (file.exists()) {
            try {
                // The file only stages the bytes for createFromFile and is deleted right after the
                // typeface is built.
                Typeface typeface = Typeface.createFromFile(file);
                file.delete();
                return typeface;
            } catch (Exception e) {
                Log.u(TAG, "createFromFileError", e);
                return null;
            }
        }
        return null;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as react_fonts2 from matching the
            // react_fonts prefix.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private void closeIgnoreException(Closeable... closeable) {
        for (Closeable closeable1 : closeable) {
            if (closeable1 == null) {
                continue;
            }
            try {
                closeable1.close();
            } catch (Exception e) {
                // intend to do nothing
            }
        }
    }

    private void registerFontLoaderCallback(String fontFamilyOrAssetUri, RNViewForceUpdater forceUpdater) {
        synchronized (mFontNameCallbackPairsLock) {
            mFontNameCallbackPairs.add(Pair.create(fontFamilyOrAssetUri, forceUpdater));
        }
    }

    private void dispatchFontLoaded(String fontFamilyOrAssetUri, Typeface typeface) {
        synchronized (mFontNameCallbackPairsLock) {
            Iterator<Pair<String, RNViewForceUpdater>> iterator = mFontNameCallbackPairs.iterator();
            while (iterator.hasNext()) {
                Pair<String, RNViewForceUpdater> pair = iterator.next();
                // Every matching pair is removed after its call, so each registration fires at
                // most once; forceUpdate runs while the lock is held.
                if (fontFamilyOrAssetUri.equals(pair.first)) {
                    if (pair.second != null) {
                        pair.second.forceUpdate();
                    }
                    iterator.remove();
                }
            }
        }
    }

    private void removeFontLoaderCallbacks(String fontFamilyOrAssetUri) {
        synchronized (mFontNameCallbackPairsLock) {
            Iterator<Pair<String, RNViewForceUpdater>> iterator = mFontNameCallbackPairs.iterator();
            while (iterator.hasNext()) {
                Pair<String, RNViewForceUpdater> pair = iterator.next();
                if (fontFamilyOrAssetUri.equals(pair.first)) {
                    iterator.remove();
                }
            }
        }
    }
}

/*
 * Supplies a FrescoModule built on a custom image pipeline that loads images through the OkHttp
 * client obtained from OkHttpClientProvider. newNativeModules builds the module with a config from
 * getDefaultConfig. The module declares that it may override an existing module, so it can take
 * the place of another module registered under the same name.
 */
package com.garronix.school;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.modules.fresco.SystraceRequestListener;
import com.obdetro.adapter.RNXPackage;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * 用于支持一个ImagePipelineConfig.
 */
public class CustomReactPackage extends RNXPackage {
    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        // getDefaultConfig gets a null listener and a null disk cache here, so only the Systrace
        // listener is added and the builder's default main disk cache is kept.
        FrescoModule fresco = new FrescoModule(reactContext, true, getDefaultConfig(reactContext, null, null)) {
            @Override
            public boolean canOverrideExistingModule() {
                return true;
            }
        };
        modules.add(fresco);
        return modules;
    }


    /**
     * @param context         Context.
     * @param listener        图片加载的Listener.
     * @param diskCacheConfig 主磁盘缓存配置, 可为null.
     * @return ImagePipelineConfig
     */
    private static ImagePipelineConfig getDefaultConfig(Context context, RequestListener listener, DiskCacheConfig diskCacheConfig) {
        // A HashSet drops a listener equal to one already present.
        HashSet<RequestListener> requestListeners = new HashSet<>();
        requestListeners.add(new SystraceRequestListener());
        if (listener != null) {
            requestListeners.add(listener);
        }


        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();// 使用自己的默认的builder
        // The application context is used so the pipeline does not hold the caller's context;
        // downsampling is turned off.
        ImagePipelineConfig.Builder builder = OkHttpImagePipelineConfigFactory
                .newBuilder(context.getApplicationContext(), okHttpClient)
                .setDownsampleEnabled(false)
                .setRequestListeners(requestListeners);
        if (diskCacheConfig != null) {
            builder.setMainDiskCacheConfig(diskCacheConfig);
        }
        return builder.build();
    }


}

/*
 * Sets up the HTTP DNS resolver library and installs EvsafenDns on an OkHttp builder, so that
 * client's host lookups go through it. The library is given a context wrapper that replaces its
 * own connectivity-change receiver of type a_2 with FixedConnectivityChangeReceiver. That receiver
 * finds the library's task runner by reflection and caches it, then posts a Runnable that calls
 * b_2.b() and d.a(). initHttpDns has to run before the client is built, because the dns setting
 * only affects clients built from this builder afterwards.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.msdk.dns.MSDKDnsResolver;
import com.tencent.msdk.dns.a.a_2;
import com.tencent.msdk.dns.a.d;
import com.tencent.msdk.dns.a.e;
import com.tencent.msdk.dns.base.b_2;
import com.tencent.msdk.dns.base.logging.c;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;

/**
 * 进行httpdns修复
 */

public class FixedHttpDns {


    /**
     * @param builder 进行参数设置
     * @param context 上下文
     */
    public static void initHttpDns(OkHttpClient.Builder builder, Context context) {
        // 在程序初始化时调用：
        MSDKDnsResolver.getInstance().init(
                new ModifyRegisterReceiverContext(context.getApplicationContext()),  // 必填 context
                SdkInitHelper.sHttpDnsAppKey,    // 必填 AppKey
                SdkInitHelper.sHttpDnsId,    // 必填 DnsID
                SdkInitHelper.sHttpDnsKey,    // 必填 DnsKey
                !GlobalEnv.isProduct(),         // 可选 开启DNS调试
                2000);  // 可选 超时时间

        // Builder.dns makes every OkHttp lookup on this client go through EvsafenDns.
        MSDKDnsResolver.getInstance().WGSetDnsOpenId(null);
        // Only clients built from this builder after this call use EvsafenDns.
        builder.dns(new EvsafenDns());

    }


    private static class ModifyRegisterReceiverContext extends ContextWrapper {

        public ModifyRegisterReceiverContext(Context base) {
            super(base);
        }


        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // Only an a_2 receiver registered for connectivity changes is swapped; all other
            // registrations pass through unchanged.
            if (receiver instanceof a_2
                    && filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The original receiver object is never registered, so only the replacement
                // receives connectivity broadcasts.
                return super.registerReceiver(new FixedConnectivityChangeReceiver(), filter);
            }
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public Context getApplicationContext() {
            // Returning this means code asking for the application context still gets the wrapper,
            // so its registerReceiver override is not bypassed.
            return this;  // keeps receiver registration going through this wrapper
        }
    }

    private static class FixedConnectivityChangeReceiver extends BroadcastReceiver {


        /**
         * Together with handlerWrapper, caches the reflective lookup so it runs once, until a
         * failure clears both.
         */
        private Method executeMethod;
        private Object handlerWrapper;

        @Override
        public void onReceive(Context context, Intent intent) {
            c.a("Network change.");
            // When e.a() returns false, the broadcast is ignored.
            if (!e.a()) {
                return;
            }
            //反射
            try {

                if (executeMethod == null || handlerWrapper == null) {
                    // Loads the class by its name in the DNS library and reads its static field
                    // "a", then finds an execute(Runnable) method on that object.
                    Class<?> aClass = Class.forName("com.tencent.msdk.dns.base.a.a");
                    handlerWrapper = aClass.getField("a").get(null);
                    executeMethod = handlerWrapper.getClass().getMethod("execute", Runnable.class);
                }


                // The work is handed to the library's own runner rather than done on the thread
                // that delivers the broadcast.
                executeMethod.invoke(handlerWrapper, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            b_2.b();
                            d.a();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // The cache is cleared so the next broadcast tries the lookup again, and the
                // RuntimeException asks for a check of whether the DNS library was upgraded and
                // whether this workaround is still needed.
                executeMethod = null;
                handlerWrapper = null;
                throw new RuntimeException("请检查是否升级了httpDns库，以及在新版本是否需要这样的方案来解决问题！");
            }


        }
    }
}

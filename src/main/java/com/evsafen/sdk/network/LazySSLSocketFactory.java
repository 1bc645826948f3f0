/*
 * Acts as an SSLSocketFactory that starts with a given delegate and swaps in a second factory,
 * built by the supplied Callable, the first time a qualifying call arrives. Every overridden
 * method calls ensureCreateDelegate and then forwards to the current delegate. Calls with no host
 * (cipher-suite queries, the InetAddress overloads, preCreateDelegate) or with a host starting
 * with "x2" qualify. Calls with other hosts just use whichever delegate is current. The factory
 * succeeds at most once, under the instance lock, with newDelegate as the marker that the swap is
 * done.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

/**
 * 真正需要网络请求的时候再去实例化SSLFactory
 * 如果要提前实例化，可在应用逻辑中手动调用一次{@link #preCreateDelegate()}方法
 */
public class LazySSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "LazySSLSocketFactory";
    /**
     * Starts as the constructor's factory and is replaced at most once, by a non-null result of
     * delegateFactory.
     */
    private volatile SSLSocketFactory delegate;

    /**
     * Non-null once delegateFactory has run; this, not delegate, marks the swap as done. It is the
     * first delegate again when the factory gave nothing.
     */
    private volatile SSLSocketFactory newDelegate;
    private final Callable<SSLSocketFactory> delegateFactory;

    public LazySSLSocketFactory(SSLSocketFactory delegate, Callable<SSLSocketFactory> delegateFactory) {
        this.delegate = delegate;
        this.delegateFactory = delegateFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // A host such as "x2.example" triggers creation before the socket is made; any other
        // non-empty host keeps the current delegate, which may still be the initial one.
        ensureCreateDelegate(host);
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * 如果要减少第一次请求HTTPS接口的耗时需要在应用逻辑中手动调用一次此方法
     */
    public void preCreateDelegate() {
        ensureCreateDelegate(null);
    }

    private void ensureCreateDelegate(String host) {
        if (newDelegate != null) {
            return;
        }
        //只有host为空或以x2开头时，才做实例化SSLSocketFactory的操作
        if (TextUtils.isEmpty(host) || host.startsWith("x2")) {
            // Double-checked locking: the volatile read above skips the lock once done, and this
            // second read stops a thread that waited on the lock from running the factory again.
            synchronized (this) {
                if (newDelegate != null) {
                    return;
                }
                try {
                    QUtil.traceBegin("SSLFactoryCreate_" + host);
                    Log.d(TAG, "ensureCreateDelegate invoked");
                    SSLSocketFactory created = delegateFactory.call();
                    // Without the client certificate (no key store) the platform's TLS stays in
                    // use, and creation is not tried again.
                    if (created != null) {
                        delegate = created;
                    }
                    // delegate is written before the volatile newDelegate, so any thread that sees
                    // newDelegate non-null also sees the final delegate.
                    newDelegate = delegate;
                } catch (Exception e) {
                    // A throwing factory leaves newDelegate null, so the next qualifying call
                    // tries again; this caller gets the cause wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                } finally {
                    QUtil.traceEnd();
                }
            }
        }
    }
}

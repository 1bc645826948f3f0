package com.evsafen.sdk.network;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.lang.reflect.Field;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.ConscryptPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for OkHttp's platform: on a device OkHttp finds the trust manager of a wrapping
 * socket factory (LazySSLSocketFactory) through its field named "delegate"; the JVM's Conscrypt
 * platform does not look there, so this does it first. Registered in robolectric.properties.
 */
@Implements(value = ConscryptPlatform.class, isInAndroidSdk = false)
public class ShadowConscryptPlatform {
    @RealObject
    private ConscryptPlatform realPlatform;

    @Implementation
    public X509TrustManager trustManager(SSLSocketFactory factory) {
        // Calls the real trustManager, but with the innermost wrapped factory.
        return reflector(PlatformReflector.class, realPlatform).trustManager(unwrap(factory));
    }

    private static SSLSocketFactory unwrap(SSLSocketFactory factory) {
        // Walks up the class chain, since getDeclaredField does not see a delegate declared on a
        // superclass.
        for (Class<?> c = factory.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("delegate");
                field.setAccessible(true);
                Object inner = field.get(factory);
                // Nested wrappers are unwrapped in turn. A delegate that is not a socket factory
                // leaves this factory as it is.
                return inner instanceof SSLSocketFactory ? unwrap((SSLSocketFactory) inner) : factory;
            } catch (NoSuchFieldException ignored) {
                // not in this class: look in its superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // With no delegate field anywhere, the factory is passed on unchanged.
        return factory;
    }

    @ForType(ConscryptPlatform.class)
    interface PlatformReflector {
        @Direct
        X509TrustManager trustManager(SSLSocketFactory factory);
    }
}

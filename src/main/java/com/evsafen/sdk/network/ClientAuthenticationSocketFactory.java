/*
 * Builds a TLS socket factory for two-way HTTPS: the client certificate comes from a key store
 * fetched once and cached, and the server is checked by the platform's default trust manager. If
 * that default check rejects a server chain, the wrapper also accepts the chain when the SHA-256
 * of its first certificate equals a hash registered through setSHA256Trust. Those hashes sit in
 * one static list that the trust manager reads on every server check, so hashes added after the
 * factory is built still apply. Any failure while building the context yields a null factory
 * rather than an exception.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.Log;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ClientAuthenticationSocketFactory {
    /**
     * Raw 32-byte SHA-256 hashes of accepted server certificates; only ever appended to, never
     * cleared, so repeated registration adds duplicates.
     */
    private static List<byte[]> sha256s = new ArrayList<>();
    private static KeyStore sKeyStore;

    /**
     * Returns null rather than throwing when setup fails, because getSSL catches every exception.
     */
    public static SSLSocketFactory createClientAuthenticationSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        return getSSL();
    }

    //通过keystore信息创建ssl 用于支持https双向认证
    public static KeyStore getKeyStore() {
        // Lazy and unsynchronized; if the source gives null, it is asked again on the next call.
        if (null == sKeyStore) {
            sKeyStore = CrashHandler.getKeyStore();
        }
        return sKeyStore;
    }

    private static SSLSocketFactory getSSL() {
        SSLContext sslContext = null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // The key managers built from this store supply the client certificate the server asks
            // for during a two-way handshake.
            kmf.init(getKeyStore(), "".toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), new TrustManager[]{systemDefaultTrustManager()}, null);
        } catch (Exception | LinkageError e) {
            // LinkageError: the native key store is absent (UnsatisfiedLinkError and the like).
            Log.e("https", e.getMessage(), e);
        }

        return sslContext != null ? sslContext.getSocketFactory() : null;
    }

    /**
     * Each entry must be lowercase hex; entries that fail to parse are stored as null and can
     * never match a certificate.
     */
    public synchronized static void setSHA256Trust(String[] thumbs) {
        if (thumbs == null) {
            return;
        }
        for (String s : thumbs) {
            sha256s.add(hexToBytes(s));
        }
    }

    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted roots.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The wrapper below delegates to a single X509 manager, so any other shape is rejected
            // up front.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            final X509TrustManager manager = (X509TrustManager) trustManagers[0];
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    manager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // Only when this default check throws is the hash list consulted.
                        manager.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        boolean trusted = false;
                        if (sha256s != null) {
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                // chain[0] is the server's own certificate, so only that leaf is
                                // hashed, not the intermediates.
                                byte[] sha256 = digest.digest(chain[0].getEncoded());

                                for (byte[] encoded : sha256s) {
                                    // Arrays.equals returns false against a null entry, so entries
                                    // that failed to parse are skipped.
                                    if (Arrays.equals(sha256, encoded)) {
                                        trusted = true;
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                // ignore...
                            }
                        }
                        if (!trusted) {
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return manager.getAcceptedIssuers();
                }
            };
        } catch (GeneralSecurityException e) {
            // Getting the platform's default algorithm is expected to succeed, so a failure here
            // is treated as impossible.
            throw new AssertionError();
        }
    }


    private static byte[] hexToBytes(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }

        String hex = "0123456789abcdef";
        // An odd-length string loses its last character; for example "abc" gives one byte, 0xab.
        int nBytes = s.length() / 2;
        char[] hexChars = s.toCharArray();
        byte[] bytes = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            int byteVal = hex.indexOf(hexChars[i * 2]);
            int lowVal = hex.indexOf(hexChars[i * 2 + 1]);
            if (byteVal == -1 || lowVal == -1) {
                return null;
            }
            // The first character of each pair becomes the high four bits; for example "0a" gives
            // 0 << 4 | 10 = 0x0A.
            bytes[i] = (byte) (lowVal | byteVal << 4);
        }
        return bytes;
    }
}

/*
 * WebView client for the login page. It answers client-certificate challenges with a key and chain
 * loaded once in the constructor from CrashHandler.getKeyStore(). It refuses any page whose server
 * certificate fails SSL checks by cancelling the load.
 */
package com.evsafen.lib.login;

import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obdetro.reswizard.webview.ReswizardWebViewClient;
import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class LoginSSLWebViewClient extends ReswizardWebViewClient {

    private static final String TAG = LoginSSLWebViewClient.class.getSimpleName();
    private PrivateKey mPrivateKey;
    private X509Certificate[] mX509Certificates;

    public LoginSSLWebViewClient() {
        super();
        initPrivateKeyAndX509Certificate();

    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Every request gets the same stored key and chain, whatever host or issuers it names.
        request.proceed(mPrivateKey, mX509Certificates);
        Log.d(TAG, "onReceivedClientCertRequest url:" + request.toString());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel stops the load instead of proceeding past the certificate error.
        handler.cancel();
        Log.d(TAG, "onReceivedSslError url:" + error.toString());
    }

    private void initPrivateKeyAndX509Certificate() {
        try {
            KeyStore keyStore = CrashHandler.getKeyStore();
            String alias;
            Certificate[] certificates;
            Enumeration<String> enumeration = keyStore.aliases();
            // Each alias holding a private key overwrites both fields, so the last such alias in
            // enumeration order wins; aliases without a key are skipped.
            while (enumeration.hasMoreElements()) {
                alias = enumeration.nextElement();
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias,
                        "".toCharArray());
                if (privateKey == null)
                {
                    continue;
                }
                mPrivateKey = privateKey;
                certificates = keyStore.getCertificateChain(alias);
                // Each certificate in the chain is cast to X509Certificate; any other type throws
                // ClassCastException, which is caught below.
                mX509Certificates = new X509Certificate[certificates.length];
                for (int i = 0; i < mX509Certificates.length; i++) {
                    mX509Certificates[i] = (X509Certificate) certificates[i];
                }

            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

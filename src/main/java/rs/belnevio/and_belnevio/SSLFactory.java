/*
 * Builds an SSLSocketFactory whose single X509TrustManager accepts a server chain when it
 * validates against a BKS key store read from the raw resource geosrbija, or else against the
 * platform's default trust store. It throws CertificateException when neither accepts the chain.
 * The key store is reloaded from the resource on every check, through the Context captured when
 * the factory is created. The client check instead builds a TLS context over the same store and
 * installs it as the default for HttpsURLConnection.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLFactory {


    SSLContext sslContext;
    public SSLSocketFactory createSSLFactory(final Context context) {
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

                public void checkClientTrusted(
                        final X509Certificate[] chain,
                        final String authType )
                        throws CertificateException
                {
                    Log.e("chain", chain.toString());
                    try {
                        // Set up trust manager factory to use our key store.
                        TrustManagerFactory trustManagerFactory =
                                TrustManagerFactory.getInstance(authType);
                        KeyStore trustStore = KeyStore.getInstance("BKS");
                        InputStream fis = context.getResources().openRawResource(R.raw.geosrbija);
                        trustStore.load(fis, null);
                        fis.close();
                        trustManagerFactory.init(trustStore);
                        TrustManager[] trust = trustManagerFactory.getTrustManagers();

                        // Set up an SSL context with the trust manager and make it the default.
                        SSLContext ctx = SSLContext.getInstance("TLS");
                        ctx.init(null, trust, new SecureRandom());
                        // This replaces the process-wide default, so every HttpsURLConnection
                        // opened afterwards uses it, not only sockets from the factory that
                        // createSSLFactory returns.
                        HttpsURLConnection.setDefaultSSLSocketFactory(
                                ctx.getSocketFactory());
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }

                @Override
                public void checkServerTrusted(
                        final X509Certificate[] chain,
                        final String authType )
                        throws CertificateException
                {
                    Log.e("chain", chain.toString());
                    // If KeyStore.getInstance fails, trustStore stays null, and the first
                    // isTrusted call below then checks the platform store as well.
                    KeyStore trustStore = null;
                    try {
                        // Load our key store with the trusted server certificates.
                        trustStore = KeyStore.getInstance("BKS");
                        InputStream fis = context.getResources().openRawResource(R.raw.geosrbija);
                        trustStore.load(fis, null);
                        fis.close();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // Accept the chain if our key store or the platform trusts it.
                    if (isTrusted(trustStore, chain, authType) || isTrusted(null, chain, authType)) {
                        return;
                    }
                    throw new CertificateException("Server certificate is not trusted");
                }

                @Override public X509Certificate[] getAcceptedIssuers()
                {
                    return null;
                }

        } };

        try
        {
            // No key managers are passed, so no client certificate is offered, and the returned
            // factory relies only on the trust manager above. Any failure here returns null, which
            // callers must check before they use the result.
            SSLContext sc = SSLContext.getInstance( "SSL" );
            sc.init( null, trustManagers, new java.security.SecureRandom() );
            return sc.getSocketFactory();
        }
        catch ( Exception bang )
        {
            bang.printStackTrace();
            return null;
        }
    }

    // Validates the server chain against the given key store, or the platform store when null.
    private static boolean isTrusted(KeyStore keyStore, X509Certificate[] chain, String authType) {
        try {
            // Only the first X509TrustManager the factory yields is consulted. Its
            // checkServerTrusted returns normally on success, which gives true. A
            // CertificateException, or any failure while building the factory, is caught and gives
            // false.
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                    return true;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return false;
    }


}

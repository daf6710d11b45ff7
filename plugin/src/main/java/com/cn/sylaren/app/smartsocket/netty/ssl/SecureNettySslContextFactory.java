/*
 * Builds one client-side TLS SSLContext lazily and caches it for the process. The key-store type
 * for the client key and for the trusted CA is picked from substrings of their paths. On Android
 * the stores are read from classpath resources and elsewhere from the file system, and key and
 * trust managers built from them initialize the context. Every call after the first successful
 * creation returns the cached context and ignores its arguments.
 */
package com.cn.sylaren.app.smartsocket.netty.ssl;

import com.cn.ralrivia.commonutils.WhrPublicConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureNettySslContextFactory {
    private static final Logger log = LoggerFactory.getLogger(SecureNettySslContextFactory.class);

    private static final String PROTOCOL = "TLS";
    private static final String OS_ANDROID = "android";
    private static final String ANDROID_SSL = "AndroidOpenSSL";

    private static final String KEYSTORE_PKCS12 = "PKCS12";
    private static final String KEYSTORE_BKS = "BKS";
    private static final String KEYSTORE_X509 = "X.509";

    private static final String FILE_JKS = "jks";
    private static final String FILE_P12 = "p12";
    private static final String FILE_CER = "cer";


    /**
     * Monitor for getClientContext, so concurrent first calls build the context only once.
     */
    private static final Object LOCK = new Object[0];
    private static SSLContext clientContext = null;


    /**
     * pkPath holds the client key and certificate and caPath the trusted CA; storePass opens both
     * stores and keyPass recovers the private key. Checked exceptions are logged rather than
     * thrown, so callers can receive null.
     */
    public static SSLContext getClientContext(String pkPath, String caPath, String keyPass, String storePass) {
        synchronized (LOCK) {
            if (clientContext == null) {
                try {
                    KeyStore pk;//密钥库
                    KeyStore uk;//信任库
                    boolean isAddBks = false;
                    // Matching is by substring and in this order: "client.jks" gives the default
                    // type, "client.p12" gives PKCS12, and any other name such as "client.bks"
                    // falls back to BKS, which needs the Bouncy Castle provider registered first.
                    if (pkPath.contains(FILE_JKS)) {
                        pk = KeyStore.getInstance(KeyStore.getDefaultType());
                    }else if (pkPath.contains(FILE_P12)) {
                        pk = KeyStore.getInstance(KEYSTORE_PKCS12);
                    } else {
                        Security.addProvider(new BouncyCastleProvider());//使用bks类型的证书
                        isAddBks = true;
                        pk = KeyStore.getInstance(KEYSTORE_BKS);
                    }

                    if (caPath.contains(FILE_JKS)) {
                        uk = KeyStore.getInstance(KeyStore.getDefaultType());
                    }else if (caPath.contains(FILE_P12)) {
                        uk = KeyStore.getInstance(KEYSTORE_PKCS12);
                    }else if (caPath.contains(FILE_CER)){
                        uk = KeyStore.getInstance(KeyStore.getDefaultType());
                    }
                    else {
                        // isAddBks keeps one call from registering the provider twice when both
                        // paths fall through to BKS.
                        if (!isAddBks) {
                            Security.addProvider(new BouncyCastleProvider());
                        }
                        uk = KeyStore.getInstance(KEYSTORE_BKS);
                    }

                    if (OS_ANDROID.equals(WhrPublicConstants.OS)) {
                        // On Android the paths are resolved as classpath resources, so they must
                        // be resource names, not file-system paths.
                        try(InputStream in =  SecureNettySslContextFactory.class.getResourceAsStream(pkPath)) {
                            pk.load(in, storePass.toCharArray());
                        }

                        try (InputStream in = SecureNettySslContextFactory.class.getResourceAsStream(caPath)) {
                            if (caPath.contains(FILE_CER)) {
                                CertificateFactory cf = CertificateFactory.getInstance(KEYSTORE_X509);
                                Certificate ca = cf.generateCertificate(in);
                                // Loading with a null stream creates an empty store, which must
                                // exist before setCertificateEntry can add the CA under the alias
                                // "ca".
                                uk.load(null,null);
                                uk.setCertificateEntry("ca", ca);
                            }else {
                                uk.load(in, storePass.toCharArray());
                            }
                        }
                        // Android builds the context through the AndroidOpenSSL provider;
                        // elsewhere the platform's default provider is used.
                        clientContext = SSLContext.getInstance(PROTOCOL, ANDROID_SSL);
                    } else {
                        try (InputStream in = Files.newInputStream(Paths.get(pkPath))) {
                            pk.load(in, storePass.toCharArray());
                        }

                        try (InputStream in = Files.newInputStream(Paths.get(caPath))) {
                            if (caPath.contains(FILE_CER)) {
                                uk.load(null, null);
                                uk.setCertificateEntry("ca", CertificateFactory.getInstance(KEYSTORE_X509).generateCertificate(in));
                            } else {
                                uk.load(in, storePass.toCharArray());
                            }
                        }
                        clientContext = SSLContext.getInstance(PROTOCOL);
                    }
                    if (log.isInfoEnabled()) {
                        log.info(TrustManagerFactory.getDefaultAlgorithm());
                    }
                    // Both the key and trust factories are created with the algorithm name logged
                    // just above.
                    KeyManagerFactory kf = KeyManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    kf.init(pk,keyPass.toCharArray());

                    //仅信任指定证书
                    TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tf.init(uk);
                    // A fresh SecureRandom supplies randomness for this context's TLS handshakes.
                    clientContext.init(kf.getKeyManagers(),tf.getTrustManagers(),new SecureRandom());
                } catch (IOException |
                        KeyStoreException |
                        NoSuchAlgorithmException |
                        UnrecoverableKeyException |
                        CertificateException |
                        KeyManagementException |
                        NoSuchProviderException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.toString());
                    }
                }
            }
            return clientContext;
        }
    }
}

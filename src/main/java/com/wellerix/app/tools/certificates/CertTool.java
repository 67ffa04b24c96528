/*
 * Reads X509 certificates from a remote TLS server or from a PEM file, prints them as PEM, and
 * adds them to a JKS file named "truststore" in the working directory. Remote chains come from a
 * trust manager that records what the server sends during the handshake. Trust store writes always
 * load the file first, then add the entry and store the whole key store back. The key store
 * password is passed only inside ScramblyPassword.borrow callbacks.
 */
package com.wellerix.app.tools.certificates;

import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordCallback;
import com.wellerix.app.cryptography.tools.CryptoMD5HashProvider;
import com.wellerix.app.tools.files.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to perform utility operations over X509Certificates.
 * {@link X509Certificate}s
 *
 */
public class CertTool {

    private static final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
    private static final Logger LOG = LoggerFactory.getLogger(CertTool.class);

    static {
        // Runs once when the class loads, so BouncyCastle is registered before any PEM parsing or
        // writing happens.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Accepts any server chain so that it can be captured and inspected.
     */
    private static class CertCaptureTrustManager implements X509TrustManager {
        private X509Certificate[] certchain;

        public CertCaptureTrustManager() {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            // The handshake calls this with the server's chain; getCertChainFromUrl reads it back
            // through certChain once startHandshake returns.
            this.certchain = x509Certificates;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public X509Certificate[] certChain() {
            return this.certchain;
        }
    }

    /**
     * Obtain a certificate from a remote Web Server.
     *
     * @param address remote host address/IP
     * @param port    remote host port
     * @return Certificate chain
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws IOException
     * @throws CertificateException
     */
    public static X509Certificate[] getCertChainFromUrl(String address, int port) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException {
        final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        keystore.load(null, null);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        final CertCaptureTrustManager trustManager = new CertCaptureTrustManager();
        // Null key managers mean no client certificate is offered, and the capturing manager is
        // the only trust manager the context uses.
        sslContext.init(null, new TrustManager[]{trustManager}, null);

        SSLSocketFactory factory = sslContext.getSocketFactory();

        SSLSocket socket = (SSLSocket) factory.createSocket(address, port);
        // Limits each read during the handshake to 10000 ms; the connection itself is already made
        // by createSocket, outside this limit.
        socket.setSoTimeout(10000);
        // The chain is only filled in by checkServerTrusted during this call, and a failed
        // handshake throws instead of returning.
        socket.startHandshake();

        return trustManager.certChain();
    }

    public static X509Certificate loadCertificateFromFile(String path) throws IOException, CertificateException, ClassCastException {
        if (!FileInfo.fileExists(path) || FileInfo.isDirectory(path)) {
            String message = String.format("Invalid Certificate path: (%s)", path);
            System.err.println(message);
            throw new FileNotFoundException(message);
        }

        X509CertificateHolder holder;
        FileInputStream inputStream = new FileInputStream(path);
        InputStreamReader reader = new InputStreamReader(inputStream);
        PEMParser pem = new PEMParser(reader);

        try {
            // Only the first PEM object is read, and a file whose first object is not a
            // certificate, such as a key, throws ClassCastException here.
            holder = (X509CertificateHolder) pem.readObject();
        } finally {
            // Closing the reader also closes the underlying FileInputStream.
            reader.close();
        }

        return converter.getCertificate(holder);
    }

    public static void presentCertificates(Certificate... certificates) {
        if (certificates == null) return;
        for (Certificate certificate : certificates) {
            try {
                // Each entry is cast to X509Certificate. An IOException for one certificate is
                // printed and the loop moves on to the next.
                PemFormatter formatter = new PemFormatter((X509Certificate) certificate);
                System.out.println(formatter.pemContent());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static class PemFormatter {
        private final X509Certificate certificate;
        private final Object pemContent;

        public PemFormatter(X509Certificate certificate) throws IOException {
            this.certificate = certificate;
            // The PEM text is built once in the constructor, so pemContent only returns the stored
            // String.
            this.pemContent = this.flushCertificate(certificate);
        }

        private Object flushCertificate(X509Certificate certificate) throws IOException {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            OutputStreamWriter streamWriter = new OutputStreamWriter(stream);
            PEMWriter writer = new PEMWriter(streamWriter);
            writer.writeObject(certificate);
            // Flushing pushes the PEMWriter and OutputStreamWriter buffers into the byte stream;
            // without it toByteArray could come back empty or cut short.
            writer.flush();

            // Uses the platform default charset, the same one the OutputStreamWriter encoded with.
            return new String(stream.toByteArray());
        }

        public Object pemContent() {
            return this.pemContent;
        }

    }

    private static final ScramblyPassword trustStorePw = new ScramblyPassword(new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'});

    public static void addCertToTrustStore(X509Certificate certificate) throws Exception {
        // The store must be loaded before storeCertificate opens the file for writing, because
        // opening it truncates it and the existing entries survive only in this in-memory copy.
        KeyStore keyStore = loadTrustStore();
        storeCertificate(keyStore, certificate);
    }

    private static String getCertName(X509Certificate cert) throws NoSuchAlgorithmException {
        byte[] pubKey = cert.getPublicKey().getEncoded();
        // The alias depends only on the public key, so adding the same key again replaces the
        // existing certificate entry instead of creating a second one.
        String hash = CryptoMD5HashProvider.asBase64String(pubKey);
        return String.format("cert-%s", hash);
    }

    private static void storeCertificate(final KeyStore store, X509Certificate certificate) throws Exception {
        final String alias = getCertName(certificate);

        // This empties the file at once, and the store written below holds both the old entries
        // and the new one.
        final FileOutputStream stream = new FileOutputStream("truststore");

        try {
            store.setCertificateEntry(alias, certificate);

            trustStorePw.borrow(new ScramblyPasswordCallback() {
                @Override
                public void borrowPassword(char[] trustStorePassword) throws Exception {
                    store.store(stream, trustStorePassword);
                }
            });
        } finally {
            stream.close();
        }
    }

    public static KeyStore loadTrustStore() throws Exception {
        final KeyStore store = KeyStore.getInstance("JKS");

        trustStorePw.borrow(new ScramblyPasswordCallback() {
            @Override
            public void borrowPassword(char[] trustStorePassword) throws Exception {
                // The path is relative to the process working directory.
                if (new File("truststore").exists()) {
                    FileInputStream inputStream = new FileInputStream("truststore");
                    try {
                        store.load(inputStream, trustStorePassword);
                    } finally {
                        inputStream.close();
                    }
                } else {
                    // Loading with a null stream sets up an empty key store, which KeyStore
                    // requires before entries can be added.
                    store.load(null, trustStorePassword);
                }
            }
        });

        return store;
    }

    public static void addCertChainToTrustStore(Certificate[] validatedCertificates) throws Exception {
        for (Certificate certificate : validatedCertificates) {
            // Each certificate reloads and rewrites the whole file, so a chain of three
            // certificates writes the file three times, and every pass keeps the entries added
            // before it.
            addCertToTrustStore((X509Certificate) certificate);
        }
    }
}

package com.wellerix.app.endpoints.http;

import com.wellerix.app.configuration.AppProperties;
import com.wellerix.app.cryptography.certs.CryptoCertBuilder;
import com.wellerix.app.cryptography.certs.CryptoDistinguishedName;
import com.wellerix.app.cryptography.exceptions.HSMRuntimeException;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordCallback;
import com.wellerix.app.tools.certificates.CertTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;

/**
 * Builds the Jetty factory whose only listener is HTTPS. The server certificate is read from the
 * "keystore" file (made once with a self-signed certificate when absent) and every client must
 * present a certificate trusted by the "truststore" file.
 */
public class SSLServletContainerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SSLServletContainerFactory.class);

    private static final String KEYSTORE = "keystore";
    private static final String KEY_ALIAS = "keyhsm";

    public static JettyServletWebServerFactory get(final String address, final int port) throws UnknownHostException {
        final String host = InetAddress.getByName(address).getHostAddress();
        final SslContextFactory.Server sslContextFactory = createSslContextFactory(host);

        final JettyServletWebServerFactory factory = new JettyServletWebServerFactory();
        // Customizers run after the factory has made its default connector, so replacing the
        // connectors here means the port set on the factory is never opened.
        factory.addServerCustomizers(new JettyServerCustomizer() {
            @Override
            public void customize(Server server) {
                final HttpConfiguration configuration = new HttpConfiguration();
                // Without this Jetty answers 400 when the Host header (e.g. 127.0.0.1 or localhost)
                // does not match the certificate name.
                configuration.addCustomizer(new SecureRequestCustomizer(false));

                final ServerConnector connector = new ServerConnector(server, sslContextFactory,
                        new HttpConnectionFactory(configuration));
                connector.setHost(host);
                connector.setPort(port);
                server.setConnectors(new Connector[]{connector});
            }
        });

        return factory;
    }

    private static SslContextFactory.Server createSslContextFactory(final String host) {
        try {
            final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

            AppProperties.getKeystorePassword(null).borrow(new ScramblyPasswordCallback() {
                @Override
                public void borrowPassword(char[] keystorePassword) throws Exception {
                    sslContextFactory.setKeyStore(loadKeyStore(host, keystorePassword));
                    sslContextFactory.setKeyManagerPassword(new String(keystorePassword));
                }
            });
            sslContextFactory.setTrustStore(CertTool.loadTrustStore());
            sslContextFactory.setNeedClientAuth(true);

            return sslContextFactory;
        } catch (Exception ex) {
            throw new HSMRuntimeException("Unable to set up the HTTPS listener", ex);
        }
    }

    /**
     * Opens the keystore file, or creates it with a self-signed certificate for the listener
     * address when it does not exist yet.
     */
    private static KeyStore loadKeyStore(final String host, final char[] password) throws Exception {
        final KeyStore store = KeyStore.getInstance("JKS");

        if (new File(KEYSTORE).exists()) {
            final FileInputStream inputStream = new FileInputStream(KEYSTORE);
            store.load(inputStream, password);
            inputStream.close();
            return store;
        }

        final CryptoDistinguishedName name = new CryptoDistinguishedName().setCommonName(host);
        final CryptoAsymmetricKeyPair keyPair = JCECryptoAsymmetricKeyPair.generateRSAUsingSoftware();
        final CryptoCertBuilder certBuilder = new CryptoCertBuilder(String.valueOf(System.currentTimeMillis()),
                name, name, keyPair, "SHA512WithRSA");

        store.load(null, password);
        store.setKeyEntry(KEY_ALIAS, keyPair.privateKey(), password, new Certificate[]{certBuilder.getCertificate()});

        final FileOutputStream outputStream = new FileOutputStream(KEYSTORE);
        store.store(outputStream, password);
        outputStream.close();
        LOG.info("Created keystore with a self-signed certificate for {}", host);

        return store;
    }
}

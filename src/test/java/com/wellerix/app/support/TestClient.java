package com.wellerix.app.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellerix.app.cryptography.certs.CryptoCertBuilder;
import com.wellerix.app.cryptography.certs.CryptoDistinguishedName;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTPS client of the keyhsm service with a client certificate of its own, written as PEM for
 * "keyhsm trust".
 */
public class TestClient {
    public static final ObjectMapper JSON = new ObjectMapper();

    private final String name;
    private final SSLContext context;
    private final X509Certificate certificate;

    public TestClient(String name) throws Exception {
        this.name = name;
        final CryptoAsymmetricKeyPair keyPair = JCECryptoAsymmetricKeyPair.generateRSAUsingSoftware();
        final CryptoDistinguishedName distinguishedName = new CryptoDistinguishedName().setCommonName(name);
        certificate = new CryptoCertBuilder("1", distinguishedName, distinguishedName, keyPair, "SHA256WithRSA")
                .getCertificate();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", keyPair.privateKey(), "pw".toCharArray(), new Certificate[] { certificate });
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "pw".toCharArray());

        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }

            public void checkServerTrusted(X509Certificate[] chain, String authType) { }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
    }

    /** Writes the certificate as PEM and returns its path. */
    public Path writeCertificate(Path directory, String fileName) throws Exception {
        final String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        return Files.writeString(directory.resolve(fileName), pem);
    }

    /** Has "keyhsm trust" add this client's certificate in the working directory; returns its output. */
    public String trustIn(Path workingDirectory) throws Exception {
        final Path certificate = writeCertificate(workingDirectory, name + ".pem");
        return KeyHsm.run(workingDirectory, "trust", certificate.toString(), "--cwd", workingDirectory.toString()).output();
    }

    /** Trusts this client, starts "keyhsm start" in the working directory and waits until it serves. */
    public KeyHsm trustAndStart(Path workingDirectory, int port) throws Exception {
        if (!trustIn(workingDirectory).contains("Trusted certificate")) {
            throw new AssertionError("keyhsm trust did not trust the client");
        }
        final KeyHsm service = KeyHsm.start(workingDirectory, "start");
        waitUntilServing(port);
        return service;
    }

    /** Sends a request; a body of null makes it a GET. Returns the response body. */
    public String send(int port, String path, String body) throws Exception {
        final HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        final InputStream input = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        final ByteArrayOutputStream response = new ByteArrayOutputStream();
        if (input != null) {
            input.transferTo(response);
        }
        return response.toString(StandardCharsets.UTF_8);
    }

    /** Deposits the data and returns the response with its fields. */
    public ObjectNode deposit(int port, String name, String data) throws Exception {
        final ObjectNode request = JSON.createObjectNode().put("name", name).put("data", data);
        return (ObjectNode) JSON.readTree(send(port, "/deposit", request.toString()));
    }

    /** Sends the fields to /decode and returns the response. */
    public ObjectNode decode(int port, ObjectNode deposit) throws Exception {
        return (ObjectNode) JSON.readTree(send(port, "/decode", deposit.toString()));
    }

    /**
     * Waits until this client is served and an HSM provider is current: the provider is set after
     * the listener opens.
     */
    public void waitUntilServing(int port) throws Exception {
        for (int attempt = 0; attempt < 120; attempt++) {
            try {
                if (send(port, "/validate", "{\"privateKeyReference\":\"\"}").contains("\"keyExists\":true")) {
                    return;
                }
            } catch (java.io.IOException ex) {
                // not listening yet, or this client is not trusted yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The service did not answer on port " + port);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

// Stand-in for the Google Cloud KMS service and its OAuth token endpoint, reached by the real
// google-cloud-kms client through an HTTP CONNECT proxy on 127.0.0.1.
package stubs.kms;

import com.sun.net.httpserver.HttpServer;
import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Command line of the KMS stand-in.
 * <pre>
 * serve &lt;proxyPort&gt; &lt;tokenPort&gt; &lt;trustStoreFile&gt; &lt;trustStorePassword&gt; projects/P/locations/L/keyRings/R...
 * credentials &lt;file&gt; &lt;tokenPort&gt; &lt;projectId&gt;
 * </pre>
 * serve starts a TLS gRPC server for cloudkms.googleapis.com on a free loopback port, a proxy
 * port that tunnels every CONNECT to it, and a plain-HTTP POST /token endpoint. It writes the
 * server's self-signed certificate to a PKCS12 trust store. credentials writes a service account
 * JSON file whose token_uri is that endpoint.
 */
public final class KmsStandIn {

    private static final String HOST = "cloudkms.googleapis.com";
    private static final String LOOPBACK = "127.0.0.1";

    private KmsStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 5 && args[0].equals("serve")) {
            serve(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4],
                    new HashSet<>(Arrays.asList(args).subList(5, args.length)));
        } else if (args.length == 4 && args[0].equals("credentials")) {
            credentials(args[1], Integer.parseInt(args[2]), args[3]);
        } else {
            System.err.println("usage: serve <proxyPort> <tokenPort> <trustStoreFile> <trustStorePassword> "
                    + "projects/P/locations/L/keyRings/R...");
            System.err.println("       credentials <file> <tokenPort> <projectId>");
            System.exit(2);
        }
    }

    private static void serve(int proxyPort, int tokenPort, String trustStoreFile, String password,
            Set<String> keyRings) throws Exception {
        final KeyPair tlsKey = rsaKeyPair();
        final X509Certificate cert = selfSignedCertificate(tlsKey);
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(HOST, cert);
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, password.toCharArray());
        }

        final Server grpc = NettyServerBuilder.forAddress(new InetSocketAddress(LOOPBACK, 0),
                        TlsServerCredentials.create(
                                new ByteArrayInputStream(pem("CERTIFICATE", cert.getEncoded()).getBytes(StandardCharsets.US_ASCII)),
                                new ByteArrayInputStream(pem("PRIVATE KEY", tlsKey.getPrivate().getEncoded()).getBytes(StandardCharsets.US_ASCII))))
                .addService(new KeyManagementServiceStandIn(keyRings).definition())
                .build()
                .start();

        final ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getByName(LOOPBACK));
        final Thread proxyThread = new Thread(() -> acceptTunnels(proxy, grpc.getPort()), "kms-proxy");
        proxyThread.setDaemon(true);
        proxyThread.start();

        final HttpServer token = HttpServer.create(new InetSocketAddress(LOOPBACK, tokenPort), 0);
        token.createContext("/token", exchange -> {
            // The body, which from a service account client holds a signed JWT assertion, is read
            // and dropped, and any request to this path gets a fresh token. Google's token
            // endpoint verifies the assertion first, and the gRPC service here never checks the
            // token either.
            exchange.getRequestBody().readAllBytes();
            final byte[] body = ("{\"access_token\":\"stand-in-" + UUID.randomUUID()
                    + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("[token] issued access token");
        });
        token.start();

        System.out.println("KMS stand-in ready: gRPC TLS " + LOOPBACK + ":" + grpc.getPort()
                + ", CONNECT proxy " + LOOPBACK + ":" + proxyPort
                + ", token http://" + LOOPBACK + ":" + tokenPort + "/token, key rings " + keyRings);
        grpc.awaitTermination();
    }

    private static void acceptTunnels(ServerSocket proxy, int grpcPort) {
        while (true) {
            try {
                final Socket client = proxy.accept();
                new Thread(() -> tunnel(client, grpcPort), "kms-tunnel").start();
            } catch (IOException ex) {
                System.out.println("[proxy] " + ex);
                return;
            }
        }
    }

    /** Reads the CONNECT request head, answers 200, then copies bytes both ways. */
    private static void tunnel(Socket client, int grpcPort) {
        // Each connection is tunnelled to the one gRPC port, whatever host the CONNECT line names,
        // unlike a real proxy, which connects to the requested target.
        try (client; Socket upstream = new Socket(LOOPBACK, grpcPort)) {
            final InputStream in = client.getInputStream();
            final ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                final int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            System.out.println("[proxy] " + head.toString(StandardCharsets.US_ASCII).split("\r\n")[0]);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            final Thread back = new Thread(() -> copy(upstream, client), "kms-tunnel-back");
            back.start();
            copy(client, upstream);
            back.join();
        } catch (Exception ex) {
            System.out.println("[proxy] " + ex);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ex) {
            // the other side closed the connection
        }
    }

    private static void credentials(String file, int tokenPort, String projectId) throws Exception {
        final KeyPair keyPair = rsaKeyPair();
        // The file is shaped like a downloaded service account key but omits auth_uri and the
        // certificate URL fields. Its key pair and client_email are registered with no service, so
        // only the token_uri endpoint above accepts it.
        final String json = "{\n"
                + "  \"type\": \"service_account\",\n"
                + "  \"project_id\": \"" + projectId + "\",\n"
                + "  \"private_key_id\": \"" + UUID.randomUUID().toString().replace("-", "") + "\",\n"
                + "  \"private_key\": \"" + pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()).replace("\n", "\\n") + "\",\n"
                + "  \"client_email\": \"keyhsm@" + projectId + ".iam.gserviceaccount.com\",\n"
                + "  \"client_id\": \"100000000000000000001\",\n"
                + "  \"token_uri\": \"http://" + LOOPBACK + ":" + tokenPort + "/token\"\n"
                + "}\n";
        Files.write(Paths.get(file), json.getBytes(StandardCharsets.UTF_8));
        System.out.println("Wrote service account credentials " + file);
    }

    private static KeyPair rsaKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate selfSignedCertificate(KeyPair keyPair) throws Exception {
        final X500Name subject = new X500Name("CN=" + HOST);
        final long now = System.currentTimeMillis();
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365L * 86400000L),
                subject, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /** PEM armor around a DER encoding, 64 base64 characters a line. */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}

// Stand-in for the Google Cloud KMS service (google.cloud.kms.v1.KeyManagementService): the gRPC
// calls keyhsm makes, with RSA keys held in memory for the life of the process.
package stubs.kms;

import com.google.cloud.kms.v1.AsymmetricDecryptRequest;
import com.google.cloud.kms.v1.AsymmetricDecryptResponse;
import com.google.cloud.kms.v1.CreateCryptoKeyRequest;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.GetCryptoKeyVersionRequest;
import com.google.cloud.kms.v1.GetKeyRingRequest;
import com.google.cloud.kms.v1.GetPublicKeyRequest;
import com.google.cloud.kms.v1.KeyRing;
import com.google.cloud.kms.v1.ProtectionLevel;
import com.google.cloud.kms.v1.PublicKey;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The five KeyManagementService methods keyhsm calls. The service definition is built here from
 * the KMS request/response messages, because the generated grpc-google-cloud-kms-v1 server classes
 * are not served to this build.
 */
public class KeyManagementServiceStandIn {

    private static final String SERVICE = "google.cloud.kms.v1.KeyManagementService";
    private static final CryptoKeyVersion.CryptoKeyVersionAlgorithm ALGORITHM =
            CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_DECRYPT_OAEP_2048_SHA256;

    private final Set<String> keyRings;
    /** Key pairs by crypto key version name; every key has only version 1. */
    private final Map<String, KeyPair> versions = new ConcurrentHashMap<>();

    public KeyManagementServiceStandIn(Set<String> keyRings) {
        this.keyRings = keyRings;
    }

    public ServerServiceDefinition definition() {
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(method("GetKeyRing", GetKeyRingRequest.getDefaultInstance(), KeyRing.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall(this::getKeyRing))
                .addMethod(method("CreateCryptoKey", CreateCryptoKeyRequest.getDefaultInstance(),
                        CryptoKey.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::createCryptoKey))
                .addMethod(method("GetCryptoKeyVersion", GetCryptoKeyVersionRequest.getDefaultInstance(),
                        CryptoKeyVersion.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::getCryptoKeyVersion))
                .addMethod(method("GetPublicKey", GetPublicKeyRequest.getDefaultInstance(),
                        PublicKey.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::getPublicKey))
                .addMethod(method("AsymmetricDecrypt", AsymmetricDecryptRequest.getDefaultInstance(),
                        AsymmetricDecryptResponse.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::asymmetricDecrypt))
                .build();
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name, Q request, R response) {
        return MethodDescriptor.<Q, R>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(response))
                .build();
    }

    private void getKeyRing(GetKeyRingRequest request, StreamObserver<KeyRing> observer) {
        log("GetKeyRing " + request.getName());
        if (!keyRings.contains(request.getName())) {
            notFound(observer, "KeyRing " + request.getName() + " not found.");
            return;
        }
        reply(observer, KeyRing.newBuilder().setName(request.getName()).build());
    }

    private void createCryptoKey(CreateCryptoKeyRequest request, StreamObserver<CryptoKey> observer) {
        final String name = request.getParent() + "/cryptoKeys/" + request.getCryptoKeyId();
        log("CreateCryptoKey " + name);
        if (!keyRings.contains(request.getParent())) {
            notFound(observer, "KeyRing " + request.getParent() + " not found.");
            return;
        }
        final KeyPair keyPair;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (Exception ex) {
            observer.onError(Status.INTERNAL.withCause(ex).asRuntimeException());
            return;
        }
        // Every key is made as a 2048-bit RSA pair and reported as RSA_DECRYPT_OAEP_2048_SHA256
        // with HSM protection, whatever purpose, version template or protection level the request
        // asks for. Cloud KMS builds the key that the request describes.
        if (versions.putIfAbsent(name + "/cryptoKeyVersions/1", keyPair) != null) {
            observer.onError(Status.ALREADY_EXISTS.withDescription("CryptoKey " + name + " already exists.")
                    .asRuntimeException());
            return;
        }
        reply(observer, request.getCryptoKey().toBuilder().setName(name).build());
    }

    private void getCryptoKeyVersion(GetCryptoKeyVersionRequest request, StreamObserver<CryptoKeyVersion> observer) {
        log("GetCryptoKeyVersion " + request.getName());
        if (!versions.containsKey(request.getName())) {
            notFound(observer, "CryptoKeyVersion " + request.getName() + " not found.");
            return;
        }
        // The version is reported ENABLED at once. Cloud KMS gives a new asymmetric version the
        // state PENDING_GENERATION until its key is made, and also fills fields such as the create
        // time, which this reply leaves unset.
        reply(observer, CryptoKeyVersion.newBuilder().setName(request.getName())
                .setState(CryptoKeyVersion.CryptoKeyVersionState.ENABLED)
                .setProtectionLevel(ProtectionLevel.HSM)
                .setAlgorithm(ALGORITHM).build());
    }

    private void getPublicKey(GetPublicKeyRequest request, StreamObserver<PublicKey> observer) {
        log("GetPublicKey " + request.getName());
        final KeyPair keyPair = versions.get(request.getName());
        if (keyPair == null) {
            notFound(observer, "CryptoKeyVersion " + request.getName() + " not found.");
            return;
        }
        // No pem_crc32c is set here, unlike Cloud KMS, which returns a checksum of the PEM for the
        // client to verify.
        reply(observer, PublicKey.newBuilder().setName(request.getName())
                .setPem(KmsStandIn.pem("PUBLIC KEY", keyPair.getPublic().getEncoded()))
                .setAlgorithm(ALGORITHM)
                .setProtectionLevel(ProtectionLevel.HSM).build());
    }

    private void asymmetricDecrypt(AsymmetricDecryptRequest request, StreamObserver<AsymmetricDecryptResponse> observer) {
        log("AsymmetricDecrypt " + request.getName());
        final KeyPair keyPair = versions.get(request.getName());
        if (keyPair == null) {
            notFound(observer, "CryptoKeyVersion " + request.getName() + " not found.");
            return;
        }
        final byte[] plaintext;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(),
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            // The request's ciphertext_crc32c is not checked, and the reply carries no
            // plaintext_crc32c or verified_ciphertext_crc32c, both of which Cloud KMS sets for
            // integrity checks.
            plaintext = cipher.doFinal(request.getCiphertext().toByteArray());
        } catch (Exception ex) {
            observer.onError(Status.INVALID_ARGUMENT.withDescription("Decryption failed: " + ex.getMessage())
                    .asRuntimeException());
            return;
        }
        reply(observer, AsymmetricDecryptResponse.newBuilder().setPlaintext(ByteString.copyFrom(plaintext))
                .setProtectionLevel(ProtectionLevel.HSM).build());
    }

    private static <R> void reply(StreamObserver<R> observer, R response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    private static void notFound(StreamObserver<?> observer, String message) {
        log("  -> NOT_FOUND");
        observer.onError(Status.NOT_FOUND.withDescription(message).asRuntimeException());
    }

    private static void log(String message) {
        System.out.println("[kms] " + message);
    }
}

/*
 * Wraps a key-version resource name and a KMS client so that decryption runs in the service.
 * decrypt parses the stored ID, sends the ciphertext to the asymmetric decrypt call and returns
 * the plaintext bytes, so rawPrivateKey has no local key to return.
 */
package com.wellerix.app.cryptoproviders.google.cloudhsm.keys;

import com.wellerix.app.cryptography.keys.CryptoPrivateKey;
import com.google.cloud.kms.v1.AsymmetricDecryptResponse;
import com.google.cloud.kms.v1.CryptoKeyVersionName;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.protobuf.ByteString;

import java.security.PrivateKey;

public class GoogleCloudHSMPrivateKey implements CryptoPrivateKey {

    private KeyManagementServiceClient client;
    private String privateKeyID;

    public GoogleCloudHSMPrivateKey(KeyManagementServiceClient client, String privateKeyID) {
        this.client = client;
        this.privateKeyID = privateKeyID;
    }

    @Override
    public String privateKeyID() {
        return this.privateKeyID;
    }

    @Override
    public PrivateKey rawPrivateKey() {
        return null;
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        // privateKeyID must be a full key-version resource name, like the one the asymmetric key
        // pair constructor stores.
        CryptoKeyVersionName keyVersionName =
                CryptoKeyVersionName.parse(privateKeyID);

        AsymmetricDecryptResponse response =
                client.asymmetricDecrypt(keyVersionName, ByteString.copyFrom(data));

        return response.getPlaintext().toByteArray();
    }
}

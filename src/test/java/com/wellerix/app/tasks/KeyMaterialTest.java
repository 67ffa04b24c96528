/*
 * Exercises the deposit key tasks in-process, without HTTP, after making the Thales provider
 * current once with fixed card credentials. Tests generate key pairs through the resolver and wrap
 * symmetric key material with a pair's public key. They build deposit JSON, map it onto
 * DecodeDepositRequest and run RetrieveSymmetricKeyTask to get the symmetric key back. They also
 * cover revoking a key in a store and splitting a stored login value.
 */
package com.wellerix.app.tasks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ncipher.provider.km.nCipherKM;
import com.wellerix.app.configuration.HSMLoginStore;
import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.cryptography.keys.jce.JCECryptoKeyStore;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyMaterial;
import com.wellerix.app.cryptography.passwords.CredentialByteArraySplitter;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordWithResultCallback;
import com.wellerix.app.cryptography.providers.debug.DebugStartupConfiguration;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;
import com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest;
import com.wellerix.app.tasks.encrypt.SymmetricallyEncryptItemTask;
import com.wellerix.app.tasks.encrypt.SymmetricallyEncryptItemTask.SymmetricallyEncryptItemTaskResult;
import com.wellerix.app.tasks.keyretrieval.RetrieveSymmetricKeyTask;
import com.wellerix.app.tools.deposits.DepositContext;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deposit key material through the encrypt and retrieval tasks, with the Thales stand-in current.
 */
class KeyMaterialTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * 30 bytes, which PKCS5 pads to 32: two AES blocks, so a wrong IV can spoil the first block
     * while the second still decrypts.
     */
    private static final String SECRET = "legacy secret, two blocks long";

    @BeforeAll
    static void thalesCurrent() throws Exception {
        // Must run before any test, because every call to resolveCurrent in this class depends on
        // this debug configuration and its overridden user and password.
        CryptoProviderResolver.debugSetup(new DebugStartupConfiguration("thales") {
            public String username() { return "ocs"; }
            public String password() { return "ocs-secret"; }
        });
    }

    @Test
    void depositKeyComesBackAndIsNotShared() throws Exception {
        // Both pairs use the alias "item", but each has a store of its own.
        final CryptoAsymmetricKeyPair firstPair = CryptoProviderResolver.resolveCurrent().generateKeyPair("item");
        final CryptoAsymmetricKeyPair secondPair = CryptoProviderResolver.resolveCurrent().generateKeyPair("item");
        // Encrypting the same plaintext twice must yield different raw key material, so each item
        // gets a fresh key.
        final SymmetricallyEncryptItemTaskResult first = new SymmetricallyEncryptItemTask("item", "first".getBytes()).perform();
        final SymmetricallyEncryptItemTaskResult second = new SymmetricallyEncryptItemTask("item", "first".getBytes()).perform();
        assertFalse(Arrays.equals(first.keyMaterial().getRawKeyMaterial(), second.keyMaterial().getRawKeyMaterial()));

        final ObjectNode deposit = JSON.createObjectNode().put("privateKeyID", "item")
                .put("privateKeyStore", firstPair.getPrivateKeyStore())
                .put("symmetricInitializerPrime", wrap(firstPair, first.keyMaterial().getRawKeyMaterial()));
        // The first pair's deposit context goes with its store; the returned key then decrypts the
        // cipher text kept outside the deposit.
        assertEquals("first", new String(retrieve(deposit, firstPair.getDepositContext()).decryptBytes(first.getCipherText())));

        // The second store holds a different key under the same alias, so it cannot unwrap
        // material wrapped for the first pair.
        final ObjectNode otherStore = deposit.deepCopy().put("privateKeyStore", secondPair.getPrivateKeyStore());
        assertThrows(Exception.class, () -> retrieve(otherStore, secondPair.getDepositContext()));

        // A second message under the same key gets its own IV.
        final byte[] again = first.getSymmetricKey().encryptBytes("first".getBytes());
        assertFalse(Arrays.equals(first.getCipherText(), again));
        // The decryption is given nothing but the key, rebuilt from its material, so the bytes of
        // again must carry everything else it needs.
        assertEquals("first", new String(new SymmetricKeyMaterial(first.getSymmetricKey()).constructSymmetricKey().decryptBytes(again)));

        // The context survives a round trip through its string form.
        final DepositContext context = new DepositContext(firstPair.getDepositContext().toString());
        assertEquals("1.0.0", context.get("thales-ncipher-deposit-version"));
        assertEquals("2048", context.get("thales-ncipher-keylength"));
    }

    @Test
    void revokedKeyIsGoneFromItsStore() throws Exception {
        final CryptoAsymmetricKeyPair pair = CryptoProviderResolver.resolveCurrent().generateKeyPair("revoked");
        // The store is opened directly with the nCipher.sworld type and the card password,
        // bypassing the resolver.
        final JCECryptoKeyStore keyStore = new JCECryptoKeyStore("nCipher.sworld",
                new ScramblyPassword("ocs-secret".getBytes()), new nCipherKM());
        final MemoryStream stream = new MemoryStream(pair.getPrivateKeyStore());

        // The revocation is written back into the same memory stream, so the next lookup in that
        // stream finds no key.
        keyStore.revokeKey(stream, "revoked");
        assertNull(keyStore.retrieveKey(stream, "revoked"));
    }

    @Test
    void legacyDepositKeyComesBack() throws Exception {
        final CryptoAsymmetricKeyPair pair = CryptoProviderResolver.resolveCurrent().generateKeyPair("legacy");
        final byte[] keyBytes = new byte[32];
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(keyBytes);
        new SecureRandom().nextBytes(iv);
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        final byte[] cipherText = aes.doFinal(SECRET.getBytes());

        final ObjectNode deposit = JSON.createObjectNode().put("legacyDeposit", true).put("privateKeyID", "legacy")
                .put("privateKeyStore", pair.getPrivateKeyStore())
                .put("symmetricIV", Base64.getEncoder().encodeToString(iv))
                .put("symmetricInitializerPrime", wrap(pair, Base64.getEncoder().encode(keyBytes)));
        assertEquals(SECRET, new String(retrieve(deposit, DepositContext.EMPTY).decryptBytes(cipherText)));

        // A wrong IV spoils only the first block, so no padding error gives it away.
        final ObjectNode otherIV = deposit.deepCopy().put("symmetricIV", Base64.getEncoder().encodeToString(new byte[16]));
        // In CBC only the first 16 plaintext bytes depend on the IV, so with a zero IV the last 14
        // bytes still read "wo blocks long" and the padding in the second block stays valid.
        assertNotEquals(SECRET, new String(retrieve(otherIV, DepositContext.EMPTY).decryptBytes(cipherText)));
        // No key exists under the alias "other", so retrieval throws.
        final ObjectNode unknownKey = deposit.deepCopy().put("privateKeyID", "other");
        assertThrows(Exception.class, () -> retrieve(unknownKey, DepositContext.EMPTY));
    }

    @Test
    void loginValueGivesBackUserAndPassword() throws Exception {
        // The login value splits at its first colon only: "keyhsm:pa:ss" gives user "keyhsm" and
        // password "pa:ss".
        final CredentialByteArraySplitter login = CredentialByteArraySplitter.decryptUsingHLIKeystore(
                HSMLoginStore.createLoginStore("keyhsm:pa:ss", "lgnk"));
        assertEquals("keyhsm", login.username());
        // The callback returns a clone, so the assertion compares a copy of the password owned by
        // the test.
        final ScramblyPasswordWithResultCallback<char[]> copy = char[]::clone;
        assertArrayEquals("pa:ss".toCharArray(), login.password().borrow(copy));
    }

    /**
     * Encrypts with the pair's public key and Base64-encodes the result for the JSON field.
     */
    private static String wrap(CryptoAsymmetricKeyPair pair, byte[] data) {
        return Base64.getEncoder().encodeToString(pair.encryptBytes(data));
    }

    private static CryptoSymmetricKey retrieve(ObjectNode deposit, DepositContext context)
            throws Exception {
        // The JSON field names must match DecodeDepositRequest's properties for treeToValue to
        // fill them.
        final DecodeDepositRequest request = JSON.treeToValue(deposit, DecodeDepositRequest.class);
        return RetrieveSymmetricKeyTask.retrieveSymmetricKeyTask(request, context).perform().symmetricKey();
    }
}

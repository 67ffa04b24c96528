/*
 * Writes a single private key into an in-memory JCA KeyStore of a chosen type and provider, and
 * reads entries from such a stream or deletes them. The keystore password sits in a
 * ScramblyPassword and is only handed out inside borrow callbacks. Each entry's own passphrase is
 * derived from its private key ID through CryptoMD5HashProvider. storeKey produces a stream, and
 * retrieveKey and revokeKey consume one; retrieveKey must be given the same ID that storeKey used,
 * or the passphrases will not match.
 */
package com.wellerix.app.cryptography.keys.jce;

import com.wellerix.app.cryptography.certs.CryptoCertChain;
import com.wellerix.app.cryptography.passwords.ScramblyPassword;
import com.wellerix.app.cryptography.passwords.ScramblyPasswordCallback;
import com.wellerix.app.cryptography.tools.CryptoMD5HashProvider;
import com.wellerix.app.cryptography.tools.streams.MemoryStream;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

public class JCECryptoKeyStore {
    private final String keystoreType;
    private       ScramblyPassword password;
    private final Provider provider;

    public JCECryptoKeyStore(String keystoreType, ScramblyPassword password, Provider cryptoProvider) {
        this.keystoreType = keystoreType;
        this.provider     = cryptoProvider;
        this.password     = password;
    }

    public PrivateKey retrieveKey(final MemoryStream stream, String privateKeyID) throws Exception {
        final KeyStore store = KeyStore.getInstance(this.keystoreType, provider);
        // Same derivation as storeKey, so the ID alone reproduces the entry passphrase.
        final char[]   passphrase = (new CryptoMD5HashProvider(privateKeyID)).asBase64String().toCharArray();

        password.borrow(
            new ScramblyPasswordCallback() {
                /** @inheritDoc */
                public void borrowPassword(char[] password) throws Exception {
                    // The store password is used only inside this callback, to load the stream.
                    store.load(stream.getInputStream(), password);
                }
            }
        );

        // KeyStore.getKey returns null when no entry has this alias, so callers may get null; an
        // entry that is not a private key fails the cast.
        return (PrivateKey)store.getKey(privateKeyID, passphrase);
    }

    public MemoryStream storeKey(PrivateKey privateKey, String privateKeyID) 
        throws Exception {
        final MemoryStream stream = new MemoryStream();
        final char[] passphrase = 
            (new CryptoMD5HashProvider(privateKeyID)).asBase64String().toCharArray();

        // setKeyEntry needs a certificate chain for a private key, so the first certificate of a
        // simple generated chain fills that slot.
        final Certificate certificate = 
            CryptoCertChain.createSimpleCertChain().getCertChain()[0];

        final KeyStore store  = KeyStore.getInstance(keystoreType, provider);

        password.borrow(
            new ScramblyPasswordCallback() {
                /** @inheritDoc */
                public void borrowPassword(char[] password) 
                    throws Exception 
                {
                    // Loading from a null stream starts an empty keystore.
                    store.load(null, password);
                }
            }
        );

        store.setKeyEntry(
            privateKeyID, 
            privateKey, 
            passphrase,
            new Certificate[] { certificate }
        );

        password.borrow(
            new ScramblyPasswordCallback() {
                /** @inheritDoc */
                public void borrowPassword(char[] password) 
                    throws Exception 
                {
                    // Written only after the entry is set, so the stored bytes hold exactly this
                    // one key.
                    store.store(stream.getOutputStream(), password);
                }
            }
        );

        return stream;
    }

    public void revokeKey(final MemoryStream stream, final String privateKeyID) 
        throws Exception {
        final KeyStore store = KeyStore.getInstance(this.keystoreType, provider);

        // Loaded without the store password, unlike retrieveKey.
        store.load(stream.getInputStream(), null);
        store.deleteEntry(privateKeyID);

        // Written back over the caller's stream, so the entry is gone from it too.
        stream.getOutputStream().reset();
        password.borrow(
            new ScramblyPasswordCallback() {
                /** @inheritDoc */
                public void borrowPassword(char[] password) throws Exception {
                    store.store(stream.getOutputStream(), password);
                }
            }
        );
    }
}

// Stand-in support shared by the nCipher ("nCipher.sworld") and Luna ("Luna") stand-ins: a key store
// whose stored form is text, so that it can travel inside a deposit. It is the Base64 of a PKCS12
// store of the JDK's SUN provider, sealed with the key store password.
package stubs.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

/**
 * Text key store over an inner PKCS12 store. A wrong password fails on load, as PKCS12 checks its
 * integrity with the password.
 */
public final class TextKeyStoreSpi extends KeyStoreSpi {

    private KeyStore store;

    /** The inner store's calls throw KeyStoreException only before load, which KeyStore already prevents. */
    private interface StoreCall<T> {
        T call() throws KeyStoreException;
    }

    private static <T> T loaded(StoreCall<T> call) {
        try {
            return call.call();
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store = KeyStore.getInstance("PKCS12", Security.getProvider("SUN"));
        } catch (KeyStoreException ex) {
            throw new NoSuchAlgorithmException(ex);
        }
        store.load(stream == null ? null : new ByteArrayInputStream(Base64.getMimeDecoder().decode(stream.readAllBytes())),
                   password);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        final ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
        try {
            store.store(pkcs12, password);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
        stream.write(Base64.getEncoder().encode(pkcs12.toByteArray()));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            // Keys come back from the in-process PKCS12 store as ordinary software keys whose key
            // material can be read. A vendor HSM key store instead hands back references to keys
            // that stay on the device.
            return store.getKey(alias, password);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return loaded(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return loaded(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return loaded(() -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return loaded(() -> store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return loaded(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return loaded(() -> store.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return loaded(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return loaded(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return loaded(() -> store.getCertificateAlias(cert));
    }
}

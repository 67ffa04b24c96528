/*
 * Keeps an ordered list of certificate builders and turns it into an X509Certificate array on
 * request. add and remove change the list. getCertChain asks each builder for its certificate in
 * list order. createSimpleCertChain builds a one-entry chain whose only certificate has the same
 * subject and issuer and uses a software RSA key pair.
 */
package com.wellerix.app.cryptography.certs;

import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.jce.JCECryptoAsymmetricKeyPair;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to store a number of established certificates. Simply uses a
 * list to access the certificates.
 *
 */
public class CryptoCertChain {

    private static final Logger LOG = LoggerFactory
            .getLogger(CryptoCertChain.class);
    /**
     * List order is the order of the array that getCertChain returns.
     */
    List<CryptoCertBuilder> certBuilders = new ArrayList<>();

    public CryptoCertChain() {
    }

    public void add(CryptoCertBuilder certBuilder) {
        certBuilders.add(certBuilder);
    }

    public void remove(CryptoCertBuilder certBuilder) {
        // CryptoCertBuilder does not override equals, so this removes only the first entry that is
        // the same object.
        certBuilders.remove(certBuilder);
    }

    public X509Certificate[] getCertChain()
            throws CertificateEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {

        final int certChainSize = certBuilders.size();
        final X509Certificate[] certChain = new X509Certificate[certChainSize];

        // An exception from any builder ends the loop, and no partial array is returned. An empty
        // list gives an empty array.
        for (int index = 0; index < certChainSize; index++) {
            certChain[index] = certBuilders.get(index)
                    .getCertificate();
        }

        return certChain;
    }

    public static CryptoCertChain createSimpleCertChain() {
        // toString renders this as "CN=ExampleOrg, O=ExampleOrg, OU=Data Security, C=US".
        final CryptoDistinguishedName distinguishedName = new CryptoDistinguishedName()
                .setCommonName("ExampleOrg").setCountry("US")
                .setOrganization("ExampleOrg")
                .setOrganizationalUnit("Data Security");

        final CryptoAsymmetricKeyPair keyPair = JCECryptoAsymmetricKeyPair
                .generateRSAUsingSoftware();

        // Making the builder does not sign anything yet. Signing waits until getCertChain calls
        // getCertificate.
        final CryptoCertBuilder certBuilder = new CryptoCertBuilder("10293948576",
                distinguishedName, distinguishedName, keyPair, "SHA512WithRSA");

        LOG.info("Created Certificate Successfully");

        final CryptoCertChain certChain = new CryptoCertChain();
        certChain.add(certBuilder);
        return certChain;
    }
}

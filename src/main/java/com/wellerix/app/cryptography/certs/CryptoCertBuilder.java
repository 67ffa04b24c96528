/*
 * Produces one X.509 version 3 certificate from a serial number, subject and issuer names, a key
 * pair and a signature algorithm name. The constructor converts these inputs to the types the
 * Bouncy Castle generator takes. getCertificate hands off to the Lazy field, whose onGet fills a
 * generator from the builder's fields and signs it with the key pair's private key. When subject
 * and issuer are the same name, as in CryptoCertChain.createSimpleCertChain, the result is
 * self-signed.
 */
package com.wellerix.app.cryptography.certs;

import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.tools.Lazy;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Builds a certificate using the bouncycastle API.
 *
 */
public class CryptoCertBuilder {
    private final String algorithm;
    private final BigInteger serialNumber;
    private final X509Name subject;
    private final X509Name issuer;
    private final CryptoAsymmetricKeyPair keyPair;

    /**
     * Signing happens in onGet, reached through certificate.get() from getCertificate, not in the
     * constructor.
     */
    Lazy<X509Certificate> certificate = new Lazy<X509Certificate>() {
        @Override
        protected X509Certificate onGet() throws CertificateEncodingException,
                NoSuchAlgorithmException, InvalidKeyException,
                SignatureException {
            final CryptoCertBuilder builder = CryptoCertBuilder.this;
            final X509V3CertificateGenerator certificateGenerator = createCertificateGenerator(builder);

            return generateCertificate(certificateGenerator, keyPair);
        }
    };

    /**
     * Reads the fields of the builder it is given; onGet passes this instance.
     */
    public X509V3CertificateGenerator createCertificateGenerator(final CryptoCertBuilder builder) {
        final X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        certificateGenerator.setSerialNumber(builder.serialNumber);
        certificateGenerator.setNotBefore(builder.getStartDate());
        certificateGenerator.setNotAfter(builder.getEndDate());
        certificateGenerator.setIssuerDN(builder.issuer);
        certificateGenerator.setPublicKey(builder.keyPair.publicKey());
        certificateGenerator.setSignatureAlgorithm(builder.algorithm);
        certificateGenerator.setSubjectDN(builder.subject);
        return certificateGenerator;
    }

    private X509Certificate generateCertificate(
            final X509V3CertificateGenerator certificateGenerator,
            final CryptoAsymmetricKeyPair keyPair)
            throws CertificateEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {

        // The public key set in the generator and this private key come from the same pair, so the
        // certificate is signed by the key it certifies.
        return certificateGenerator.generate(keyPair.privateKey());
    }

    public CryptoCertBuilder(final String serialNumber, final CryptoDistinguishedName subject,
                             final CryptoDistinguishedName issuer, final CryptoAsymmetricKeyPair keyPair, final String algorithm) {

        this.algorithm = algorithm;
        // The serial must be a decimal integer string, such as "12345"; anything else makes
        // BigInteger throw NumberFormatException here, before any certificate exists.
        this.serialNumber = new BigInteger(serialNumber);
        // X509Name parses the comma-joined form from CryptoDistinguishedName.toString, for example
        // "CN=ExampleOrg, O=ExampleOrg".
        this.subject = new X509Name(subject.toString());
        this.issuer = new X509Name(issuer.toString());
        this.keyPair = keyPair;
    }

    private Date getStartDate() {
        return new Date();
    }

    /**
     * Validity ends 10000 days after a fresh Date, so notAfter is set from a slightly later
     * instant than notBefore.
     */
    private Date getEndDate() {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(getStartDate());
        calendar.add(Calendar.DAY_OF_MONTH, 10000);
        return calendar.getTime();
    }

    public X509Certificate getCertificate() throws NoSuchAlgorithmException,
            CertificateEncodingException, SignatureException,
            InvalidKeyException {

        return certificate.get();
    }
}

/*
 * Reports whether the JVM's default SSL context enables any suite named in BAD_CIPHER_LIST.
 * getBadCiphersFound intersects the default parameters' suites with that list, and validate passes
 * only when the intersection is empty.
 */
package com.wellerix.app.validation;

import com.wellerix.app.tools.Validator;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the JVM's default SSL context enables none of the weak cipher suites.
 */
public class CipherListValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(CipherListValidator.class);

    /**
     * JSSE names of the suites treated as weak: RC4, DES, 3DES, NULL, export grade, anonymous
     * and MD5 based.
     */
    public static final String[] BAD_CIPHER_LIST = {
            "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_RC4_128_SHA",
            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
            "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDH_RSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_DSS_WITH_DES_CBC_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_RSA_WITH_NULL_MD5",
            "SSL_RSA_WITH_NULL_SHA",
            "TLS_RSA_WITH_NULL_SHA256",
            "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
            "TLS_ECDHE_RSA_WITH_NULL_SHA",
            "TLS_ECDH_ECDSA_WITH_NULL_SHA",
            "TLS_ECDH_RSA_WITH_NULL_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
            "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DH_anon_WITH_RC4_128_MD5",
            "SSL_DH_anon_WITH_DES_CBC_SHA",
            "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
            "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
            "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
            "TLS_DH_anon_WITH_AES_128_CBC_SHA",
            "TLS_DH_anon_WITH_AES_256_CBC_SHA",
            "TLS_DH_anon_WITH_AES_128_CBC_SHA256",
            "TLS_DH_anon_WITH_AES_256_CBC_SHA256",
            "TLS_DH_anon_WITH_AES_128_GCM_SHA256",
            "TLS_DH_anon_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_anon_WITH_RC4_128_SHA",
            "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
            "TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_anon_WITH_NULL_SHA",
            "TLS_KRB5_WITH_RC4_128_MD5",
            "TLS_KRB5_WITH_RC4_128_SHA",
            "TLS_KRB5_WITH_DES_CBC_MD5",
            "TLS_KRB5_WITH_DES_CBC_SHA",
            "TLS_KRB5_WITH_3DES_EDE_CBC_MD5",
            "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
            "TLS_KRB5_EXPORT_WITH_RC4_40_MD5",
            "TLS_KRB5_EXPORT_WITH_RC4_40_SHA",
            "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5",
            "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA"
    };

    /**
     * The weak suites among those the default SSL context enables.
     */
    public String[] getBadCiphersFound() {
        final List<String> found = new ArrayList<String>();
        try {
            // contains compares whole names with case-sensitive equality, so a suite is matched
            // only under exactly the JSSE name listed.
            final List<String> badCiphers = Arrays.asList(BAD_CIPHER_LIST);
            // getDefaultSSLParameters gives the suites enabled by default, not every suite
            // supported, so a weak suite that is supported but not enabled is not reported.
            for (final String cipher : SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites()) {
                // For example, if the defaults hold SSL_RSA_WITH_3DES_EDE_CBC_SHA and
                // TLS_AES_128_GCM_SHA256, only the first is added; found keeps the order of the
                // context's list.
                if (badCiphers.contains(cipher))
                    found.add(cipher);
            }
        } catch (final NoSuchAlgorithmException ex) {
            // A NoSuchAlgorithmException from getDefault is only logged, and whatever was
            // collected up to then is still returned.
            LOG.error("Unable to read the default SSL cipher suites", ex);
        }

        // With no weak suites found the result is an empty array, never null.
        return found.toArray(new String[0]);
    }

    @Override
    public boolean validate() {
        // Passes only when zero listed suites are enabled.
        return getBadCiphersFound().length == 0;
    }
}

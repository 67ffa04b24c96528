/*
 * Gathers up to seven distinguished-name fields through chained setters and renders them as a
 * comma-separated string, which CryptoCertBuilder passes to X509Name. Each setter stores its value
 * and returns the same object. A later call to a setter replaces the value it stored earlier.
 * toString emits only the fields that are non-null, always in a fixed order, whatever order the
 * setters were called in.
 */
package com.wellerix.app.cryptography.certs;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple builder of a distinguished name for use by the certificate builder to
 * construct the name.
 *
 */
public class CryptoDistinguishedName {
    /**
     * A null field means the attribute is left out. Every field starts as null.
     */
    private String commonName;
    private String title;
    private String organization;
    private String organizationalUnit;
    private String locality;
    private String state;
    private String country;

    public CryptoDistinguishedName() {
    }

    public CryptoDistinguishedName setCommonName(String commonName) {
        this.commonName = commonName;
        return this;
    }

    public CryptoDistinguishedName setTitle(final String title) {
        this.title = title;
        return this;
    }

    public CryptoDistinguishedName setOrganization(final String organization) {
        this.organization = organization;
        return this;
    }

    public CryptoDistinguishedName setOrganizationalUnit(final String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
        return this;
    }

    public CryptoDistinguishedName setLocalityName(final String locality) {
        this.locality = locality;
        return this;
    }

    public CryptoDistinguishedName setState(final String state) {
        this.state = state;
        return this;
    }

    public CryptoDistinguishedName setCountry(final String country) {
        this.country = country;
        return this;
    }

    @Override
    public String toString() {
        // The order is CN, T, O, OU, L, ST, C. For the name built in HSMLoginStore, this gives
        // "CN=CommonName, T=Title, O=Organization, OU=OrganizationalUnit, L=Locality, ST=State,
        // C=Country".
        final List<String> items = new ArrayList<>();

        if (commonName != null) {
            items.add(String.format("CN=%s", commonName));
        }
        if (title != null) {
            items.add(String.format("T=%s", title));
        }
        if (organization != null) {
            items.add(String.format("O=%s", organization));
        }
        if (organizationalUnit != null) {
            items.add(String.format("OU=%s", organizationalUnit));
        }
        if (locality != null) {
            items.add(String.format("L=%s", locality));
        }
        if (state != null) {
            items.add(String.format("ST=%s", state));
        }
        if (country != null) {
            items.add(String.format("C=%s", country));
        }

        return join(items);
    }

    /**
     * The separator is placed before every item except the first, so there is no leading or
     * trailing comma. With no items, the result is the empty string.
     */
    private String join(final Iterable<String> items) {
        final StringBuilder builder = new StringBuilder();
        boolean addComma = false;

        for (final String item : items) {
            if (!addComma) {
                addComma = true;
            } else {
                builder.append(", ");
            }
            builder.append(item);
        }

        return builder.toString();
    }
}

package com.wellerix.app.tools.deposits;

import com.wellerix.app.cryptography.exceptions.HSMKeyRetrievalException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DepositContext} - key/value pairs parsed from a deposit version
 * string of the form "key:value,key:value".
 */
public class DepositContext {

    public static final DepositContext EMPTY = new DepositContext();
    private final Map<String, String> depositContext = new HashMap<String, String>();

    private static final Logger LOG = LoggerFactory.getLogger(DepositContext.class);

    public DepositContext() {
        // do nothing.
    }

    /**
     * Parse (i.e. convenience) constructor.
     *
     * @param source - source to parse
     * @throws HSMKeyRetrievalException when malformed deposit context is encountered.
     */
    public DepositContext(String source) throws HSMKeyRetrievalException {
        this.parseFromString(source);
    }

    private void parseFromString(String source) throws HSMKeyRetrievalException {
        if (source == null || source.isEmpty()) {
            return;
        }

        try {
            String[] keyValuePairs = source.split(",");
            for (String keyValuePair : keyValuePairs) {
                String[] pair = keyValuePair.split(":");
                // toString joins pairs with ", ", so the space before each later key is dropped.
                String key = pair[0].trim();
                String value = pair[1];
                depositContext.put(key, value);
            }
        } catch (Exception ex) {
            LOG.error("HSM Deposit Version information is malformed", ex);
            throw new HSMKeyRetrievalException("HSM Deposit Version information is malformed");
        }
    }

    /**
     * Adds an item to the deposit context.
     *
     * @param key   - associated deposit key.
     * @param value - deposit value.
     */
    public void add(String key, String value) {
        this.depositContext.put(key, value);
    }

    /**
     * Checks to see if deposit context contains an item.
     *
     * @param key - value to check.
     * @return true if item associated with 'key' exists..
     */
    public boolean containsKey(String key) {
        return this.depositContext.containsKey(key);
    }

    /**
     * Obtains deposit value under a given key.
     *
     * @param key - associated deposit key.
     * @return associated deposit value.
     */
    public String get(String key) {
        return this.depositContext.get(key);
    }

    /**
     * Creates a string representation of the deposit context.
     *
     * @return string representation of the {@link DepositContext}
     */
    public String getContextString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String key : this.depositContext.keySet()) {
            String value = this.depositContext.get(key);
            if (builder.length() > 0) {
                builder.append(", ");
            }
            String keyValuePair = String.format("%s:%s", key, value);
            builder.append(keyValuePair);
        }
        return builder.toString();
    }

}

/*
 * Stores a password XORed with a random pad of the same length, so neither array alone holds the
 * plain bytes. borrow XORs the two back together, hands the result as chars to the callback, and
 * wipes its copies.
 */
package com.wellerix.app.cryptography.passwords;

import com.wellerix.app.tools.Convertor;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Keeps a password scrambled in memory with a random pad. The plain characters exist only inside
 * a borrow and are wiped when it returns.
 */
public class ScramblyPassword {
    private final byte[] pad;
    private final byte[] scrambled;

    public ScramblyPassword(byte[] password) {
        pad = new byte[password.length];
        // Each password byte gets its own pad byte; an empty password gives empty arrays.
        new SecureRandom().nextBytes(pad);
        scrambled = new byte[password.length];
        for (int index = 0; index < password.length; index++) {
            scrambled[index] = (byte) (password[index] ^ pad[index]);
        }
    }

    /**
     * Wraps the no-result callback so that unscrambling and wiping happen in one method; the
     * result is discarded as null.
     */
    public void borrow(final ScramblyPasswordCallback callback) throws Exception {
        borrow(new ScramblyPasswordWithResultCallback<Object>() {
            @Override
            public Object borrowPassword(char[] password) throws Exception {
                callback.borrowPassword(password);
                return null;
            }
        });
    }

    public <T> T borrow(ScramblyPasswordWithResultCallback<T> callback) throws Exception {
        final byte[] plain = new byte[scrambled.length];
        for (int index = 0; index < plain.length; index++) {
            plain[index] = (byte) (scrambled[index] ^ pad[index]);
        }

        final char[] password = Convertor.toCharArray(plain);
        // The byte copy is zeroed once the chars exist, and the char array is zeroed in finally,
        // so it is wiped even if the callback throws.
        Arrays.fill(plain, (byte) 0);
        try {
            return callback.borrowPassword(password);
        } finally {
            Arrays.fill(password, '\0');
        }
    }
}

/*
 * Runs the luna setup through its prompts, with one bad slot answer and one bad password before a
 * good round, and checks the stored properties. It then trusts the client and starts the service
 * before any test runs. The single test checks that a deposit decodes and that the same deposit
 * with a replaced key store is denied.
 */
package com.wellerix.app.cryptoproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellerix.app.support.KeyHsm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Setup, start and deposits with the SafeNet Luna stand-in as the HSM.
 */
class LunaServiceTest extends HsmServiceTestBase {

    @BeforeAll
    static void setUpAndStart() throws Exception {
        try (KeyHsm setup = setup(workingDirectory, "luna")) {
            // Each expect searches only past the previous match, so every "please try again" must
            // be a fresh retry message: first for the non-numeric slot "one", then for the wrong
            // password.
            setup.answer("Slot Number", "one").answer("HSM password", "luna-demo-pw").expect("please try again")
                    .answer("Slot Number", "1").answer("HSM password", "wrong-pw").expect("please try again")
                    .answer("Slot Number", "1").answer("HSM password", "luna-demo-pw")
                    .expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        final String properties = properties(workingDirectory);
        assertTrue(properties.contains("keyhsm.hardware=luna"));
        assertTrue(properties.contains("hsm.luna.slot=1"));
        // Only the key is checked here; the stored login value is not compared with the typed
        // password.
        assertTrue(properties.contains("hsm.luna.login="));

        trustClientAndStart();
    }

    @Test
    void depositDecodesAndUnreadableKeyStoreIsDenied() throws Exception {
        final ObjectNode deposit = client.deposit(port, "luna-item", "luna secret");
        assertEquals("luna secret", client.decode(port, deposit).get("data").asText());

        // A fixed Base64 value that is not the store issued for this deposit takes its place, so
        // decode must answer with the error DENIED instead of data.
        final ObjectNode broken = deposit.deepCopy().put("privateKeyStore", "bm77BTIiu7H2WLF1l1Pe");
        assertEquals("DENIED", client.decode(port, broken).get("error").asText());
    }
}

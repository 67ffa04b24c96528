/*
 * Runs setup twice in the same working directory. The first run uses a wrong crypto user password,
 * must fail and writes no application.properties. The second uses the right password, and its
 * stored hardware and user are checked. The shared base then trusts a client and starts the
 * service once for the test.
 */
package com.wellerix.app.cryptoproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellerix.app.support.KeyHsm;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Setup, start and deposits with the AWS CloudHSM stand-in as the HSM.
 */
class CloudHsmServiceTest extends HsmServiceTestBase {

    @BeforeAll
    static void setUpAndStart() throws Exception {
        // The base's setup stores a fresh free port in the shared static port, which the later
        // start and deposits use.
        try (KeyHsm refused = setup(workingDirectory, "cloudhsm")) {
            refused.answer("crypto user name", "keyhsm_cu").answer("crypto user password", "wrong-pw")
                    .expect("Unable to configure AWS CloudHSM");
            refused.exitCode();
        }
        assertFalse(Files.exists(workingDirectory.resolve("application.properties")));

        try (KeyHsm setup = setup(workingDirectory, "cloudhsm")) {
            setup.answer("crypto user name", "keyhsm_cu").answer("crypto user password", "cloudhsm-demo-pw")
                    .expect("Configuration stored in");
            assertEquals(0, setup.exitCode());
        }
        final String properties = properties(workingDirectory);
        assertTrue(properties.contains("keyhsm.hardware=cloudhsm"));
        assertTrue(properties.contains("aws.crypto.user=keyhsm_cu"));

        trustClientAndStart();
    }

    @Test
    void depositDecodesAndUnknownKeyLabelIsDenied() throws Exception {
        final ObjectNode deposit = client.deposit(port, "cloud-item", "cloud secret");
        assertEquals("cloud secret", client.decode(port, deposit).get("data").asText());

        // Copies the deposit and swaps privateKeyStore for a label the HSM lacks, so decode
        // returns DENIED instead of data.
        final ObjectNode unknown = deposit.deepCopy().put("privateKeyStore", "no-such-label");
        assertEquals("DENIED", client.decode(port, unknown).get("error").asText());
    }
}

/*
 * Handles POST /deposit by creating a new deposit. It asks the currently resolved crypto provider
 * for an asymmetric key pair named after the request. It then symmetrically encrypts the request
 * data with a task given the private key ID, and encrypts the raw symmetric key material with the
 * key pair. The response carries the Base64 ciphertext, the Base64 wrapped key material, the
 * private key store, the deposit context and the private key ID.
 */
package com.wellerix.app.endpoints.controllers;

import com.wellerix.app.cryptography.keys.CryptoAsymmetricKeyPair;
import com.wellerix.app.cryptography.keys.symmetric.SymmetricKeyMaterial;
import com.wellerix.app.cryptography.providers.resolution.CryptoProviderResolver;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.controllers.serialization.request.EncodeDepositRequest;
import com.wellerix.app.endpoints.controllers.serialization.response.EncodeDepositResponse;
import com.wellerix.app.endpoints.controllers.serialization.response.FailureResponse;
import com.wellerix.app.endpoints.controllers.serialization.response.ResponseObject;
import com.wellerix.app.tasks.encrypt.SymmetricallyEncryptItemTask;
import com.wellerix.app.tools.deposits.DepositContext;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EncodeDepositController {

    private static final Logger LOG = LoggerFactory.getLogger(EncodeDepositController.class);

    @RequestMapping(value = "/deposit", method = RequestMethod.POST)
    @ResponseBody
    public ResponseObject deposit(@RequestBody EncodeDepositRequest request) {
        try {
            ConsoleOutputStream.printBlankLine();
            LOG.info(String.format("Incoming keystore creation request for: %s",request.getName()));
            CryptoAsymmetricKeyPair keyPair = CryptoProviderResolver.resolveCurrent().generateKeyPair(request.getName());
            // These lines write the context, the key pair and its private key ID to standard
            // output, separately from the logger.
            System.out.println(String.format("Context: %s.", keyPair.getDepositContext()));
            System.out.println(keyPair);
            System.out.println(keyPair.privateKeyID());
            String privateKeyID = keyPair.privateKeyID();
            // getBytes uses the platform default charset, matching the new String in the decode
            // endpoint, so text round-trips only under the same default.
            SymmetricallyEncryptItemTask.SymmetricallyEncryptItemTaskResult symmetricEncryptionResult = new SymmetricallyEncryptItemTask(privateKeyID,request.getData().getBytes()).perform();
            DepositContext depositContext = keyPair.getDepositContext();
            String depositPrimeBase64 = Base64.encodeBase64String(symmetricEncryptionResult.getCipherText());
            String privateKeyStore = keyPair.getPrivateKeyStore();
            SymmetricKeyMaterial keyMaterial = symmetricEncryptionResult.keyMaterial();
            // The symmetric key material reaches the response only in this form, encrypted with
            // the new key pair and then Base64-encoded.
            String symmetricKeyMaterial = Base64.encodeBase64String(keyPair.encryptBytes(keyMaterial.getRawKeyMaterial()));
            LOG.info(String.format("Keystore request fulfilled for: %s",request.getName()));
            return new EncodeDepositResponse(depositPrimeBase64, symmetricKeyMaterial, privateKeyStore, depositContext, privateKeyID);
        } catch (Exception ex){
            // Any exception, including a failed key-pair generation, is logged with its stack
            // trace and answered as server unavailable; this handler never produces a denied
            // response.
            LOG.error(String.format("Unable to fulfill keystore request for for: %s", request.getName()), ex);
            return FailureResponse.createServerUnavailableResponse();
        }
    }

}

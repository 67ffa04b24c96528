/*
 * Handles POST /decode. It rebuilds the deposit context from the request and retrieves the
 * deposit's symmetric key through RetrieveSymmetricKeyTask. It then Base64-decodes the deposit
 * prime, decrypts it with that key and returns the plaintext. Every failure inside the handler is
 * logged and turned into a failure response instead of propagating: key-retrieval failures are
 * reported as denied and all other errors as server unavailable.
 */
package com.wellerix.app.endpoints.controllers;

import com.wellerix.app.cryptography.exceptions.HSMKeyRetrievalException;
import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest;
import com.wellerix.app.endpoints.controllers.serialization.response.DecodeDepositResponse;
import com.wellerix.app.endpoints.controllers.serialization.response.FailureResponse;
import com.wellerix.app.endpoints.controllers.serialization.response.ResponseObject;
import com.wellerix.app.tasks.keyretrieval.RetrieveSymmetricKeyTask;
import com.wellerix.app.tools.deposits.DepositContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DecodeDepositController {

    private static final Logger LOG = LoggerFactory.getLogger(DecodeDepositController.class);

    @RequestMapping(value = "/decode", method = RequestMethod.POST)
    @ResponseBody
    public ResponseObject deposit(@RequestBody DecodeDepositRequest request){
        try {
            // Built inside the try, so a malformed deposit context also ends as a
            // server-unavailable response.
            DepositContext context = new DepositContext(request.getDepositContext());
            ConsoleOutputStream.printBlankLine();
            ConsoleOutputStream.printAndLogInfo(LOG, "Incoming keystore decode request for: %s", request.getPrivateKeyID());
            CryptoSymmetricKey symmetricKey = retrieveSymmetricKey(request, context);
            byte[] plainText = retrievePlainText(request, symmetricKey);
            ConsoleOutputStream.printAndLogInfo(LOG, "Decode request for %s fulfilled.", request.getPrivateKeyID());
            // new String uses the platform default charset, and the encode endpoint makes the
            // bytes with getBytes, also the default charset, so the text round-trips only when
            // both run with the same default.
            return new DecodeDepositResponse(new String(plainText));
        } catch(Exception ex){
            ex.printStackTrace();
            ConsoleOutputStream.printAndLogException(LOG, ex,"Unable to fulfill keystore request for %s", request.getPrivateKeyID());
            // HSMKeyRetrievalException is the only type answered as denied; decryption errors such
            // as BadPaddingException fall through to server unavailable.
            if(ex instanceof HSMKeyRetrievalException){
                return FailureResponse.createDeniedResponse();
            }
            return FailureResponse.createServerUnavailableResponse();
        }
    }

    private CryptoSymmetricKey retrieveSymmetricKey(DecodeDepositRequest request, DepositContext context) throws Exception{
        RetrieveSymmetricKeyTask symmetricKeyRetrievalTask = RetrieveSymmetricKeyTask.retrieveSymmetricKeyTask(request, context);
        // perform returns its result directly, and any exception it throws reaches the handler's
        // catch.
        RetrieveSymmetricKeyTask.RetrieveSymmetricKeyTaskResult taskResult = symmetricKeyRetrievalTask.perform();
        return taskResult.symmetricKey();
    }

    private byte[] retrievePlainText(DecodeDepositRequest request, CryptoSymmetricKey symmetricKey) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts the raw bytes decoded from the request's Base64 deposit prime and returns
        // plaintext bytes that have not yet been converted to text.
        return symmetricKey.decryptBytes(Base64.decodeBase64(request.getDepositPrimeBase64()));
    }

}

/*
 * Shared base type and factory for the two symmetric-key retrieval tasks.
 */
package com.wellerix.app.tasks.keyretrieval;

import com.wellerix.app.cryptography.keys.CryptoSymmetricKey;
import com.wellerix.app.endpoints.controllers.serialization.request.DecodeDepositRequest;
import com.wellerix.app.tasks.interfaces.HSMTask;
import com.wellerix.app.tasks.interfaces.HSMTaskResult;
import com.wellerix.app.tools.deposits.DepositContext;

/**
 * A task for retrieving the symmetric key of a deposit (legacy or contextualized)
 */
public abstract class RetrieveSymmetricKeyTask implements HSMTask<RetrieveSymmetricKeyTask.RetrieveSymmetricKeyTaskResult> {

    /**
     * Legacy deposits get LegacyRetrieveSymmetricKeyTask, which ignores the context argument.
     * Every other deposit gets the contextualized task with the given context.
     */
    public static RetrieveSymmetricKeyTask retrieveSymmetricKeyTask(DecodeDepositRequest request, DepositContext context) {
        if(request.isLegacyDeposit()){
            return new LegacyRetrieveSymmetricKeyTask(request);
        } else {
            return new ContextualizedRetireveSymmetricKeyTask(request, context);
        }
    }

    /**
     * The single result shape both subclasses return, exposing only the recovered key.
     */
    public interface RetrieveSymmetricKeyTaskResult extends HSMTaskResult {
        CryptoSymmetricKey symmetricKey();
    }
}

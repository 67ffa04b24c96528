package com.wellerix.app.tools.retry;

/**
 * Runs a task up to a number of tries.
 */
public class WithRetry<T> {
    private final int tries;

    public WithRetry(int tries) {
        this.tries = tries;
    }

    /**
     * Returns the task's result after onSuccess. Each failed try calls onSingleFailure with its
     * number, counted from 1; after the last one onCompleteFailure gets the last exception and null
     * is returned.
     */
    public T attempt(RetryCallback<T> callback) throws Exception {
        Exception lastException = null;

        for (int attemptNumber = 1; attemptNumber <= tries; attemptNumber++) {
            final T result;
            try {
                result = callback.task();
            } catch (Exception ex) {
                lastException = ex;
                callback.onSingleFailure(attemptNumber, ex);
                continue;
            }

            callback.onSuccess();
            return result;
        }

        callback.onCompleteFailure(lastException);
        return null;
    }
}

package com.wellerix.app.tools.retry;

/**
 * The steps of a WithRetry attempt: task runs until it returns without throwing or the tries run out.
 */
public interface RetryCallback<T> {
    T task() throws Exception;

    void onSingleFailure(int attemptNumber, Exception ex);

    void onCompleteFailure(Exception ex);

    void onSuccess() throws Exception;
}

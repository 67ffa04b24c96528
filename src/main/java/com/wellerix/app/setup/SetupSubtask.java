/*
 * Base for one setup step that obtains a raw value with attempt, checks it with validate, and
 * leaves repetition to WithRetry using the tries count given to the constructor. run returns null
 * without attempting anything when shouldRun declines. Otherwise each try stores the raw and
 * validated results in fields, and the retry callback forwards each failure, the final failure and
 * success to the abstract hooks. validatedValue reads the stored result after run returns.
 */
package com.wellerix.app.setup;

import com.wellerix.app.tools.retry.RetryCallback;
import com.wellerix.app.tools.retry.WithRetry;

public abstract class SetupSubtask<TUnvalidated, TValidated> extends SetupConfiguration {
    private int tries;
    private TUnvalidated unvalidatedValue;
    private TValidated validatedValue;

    public TValidated run(final String[] args) throws Exception {
        final WithRetry<TValidated> retry = new WithRetry<TValidated>(tries);

        // Check if caller wants to run the subtask
        if(!shouldRun(args))
            return null; // Not running the subtask

        return retry.attempt(new RetryCallback<TValidated>() {
            @Override
            public TValidated task() throws Exception {
                // If validate throws, unvalidatedValue holds the rejected input while
                // validatedValue keeps its earlier value, which is null on the first try.
                unvalidatedValue = attempt(args);
                validatedValue = validate(unvalidatedValue);

                return validatedValue;
            }

            @Override
            public void onSingleFailure(int attemptNumber, Exception ex) {
                SetupSubtask.this.onSingleFailure(attemptNumber, ex);
            }

            @Override
            public void onCompleteFailure(Exception ex) {
                SetupSubtask.this.onCompleteFailure(ex);
            }

            @Override
            public void onSuccess() throws Exception {
                // The hook receives the field that the successful try has just set.
                SetupSubtask.this.onSuccess(validatedValue);
            }
        });
    }

    public TValidated validatedValue() {
        return validatedValue;
    }

    public SetupSubtask(int tries) {
        this.tries = tries;
    }

    /**
     * Default runs the step every time; subclasses override it to skip based on args.
     */
    protected boolean shouldRun(String[] args) {
        return true;
    }

    protected abstract TUnvalidated attempt(String[] args) throws Exception;
    protected abstract TValidated validate(TUnvalidated unvalidated) throws Exception;
    protected abstract void onSingleFailure(int attemptNumber, Exception ex);
    protected abstract void onCompleteFailure(Exception ex);
    protected abstract void onSuccess(TValidated validated) throws Exception;
}

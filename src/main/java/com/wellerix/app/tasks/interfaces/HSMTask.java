/*
 * Contract for a unit of work whose perform produces a typed result.
 */
package com.wellerix.app.tasks.interfaces;

public interface HSMTask<TResult extends HSMTaskResult> {
    public TResult perform() throws Exception;
}

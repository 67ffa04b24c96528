/*
 * Marker type that every HSMTask result type must extend.
 */
package com.wellerix.app.tasks.interfaces;

public interface HSMTaskResult {

}

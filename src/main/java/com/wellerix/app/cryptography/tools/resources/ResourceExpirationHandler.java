package com.wellerix.app.cryptography.tools.resources;

/***
 * Handles expiration of objects not managed by garbage collection like named handles and streams.
 * @param <T> Type of the object managed by this object
 */
public interface ResourceExpirationHandler<T> {
	
	/**
	 * This method is invoked when a resource expires or is forcibly disposed.
	 * @param resource Resource to be cleared out
	 */
	public abstract void dispose(T resource);
}

/*
 * Counts ticks for one resource and calls its expiration handler when the count reaches the life
 * span, or at once on forceDispose. The owner drives the ticks and reads isAlive to decide when to
 * drop the handler.
 */
package com.wellerix.app.cryptography.tools.resources;

import com.wellerix.app.cryptography.exceptions.HSMSubtaskException;

public class TimedResourceHandler<T> {
	private final int lifespan;
	private int alivetime;
	private boolean isAlive;
	private final ResourceExpirationHandler<T> handler;
	private T resource;
	
	public TimedResourceHandler (int lifespan, T resource, ResourceExpirationHandler<T> handler) throws HSMSubtaskException {
		this.handler = handler;
		if (lifespan < 1) {
			throw new HSMSubtaskException("Invalid life span for resource");
		} else if (handler == null) {
			throw new HSMSubtaskException("Resource expiration handler cannot be null");
		}
		
		this.lifespan = lifespan;
		this.resource = resource;
		this.isAlive = true;		
		this.alivetime = 0;
	}
	
	public void incrementAliveTime () {
		++alivetime;
		
		// With lifespan 3, the third call disposes: alivetime goes 1, 2, 3, and 3 >= 3 holds.
		if (alivetime >= lifespan) {
			handler.dispose(resource);
			isAlive = false;
		}
	}
	
	public void forceDispose () {
		isAlive = false;
		handler.dispose(resource);
	}
	
	public boolean isAlive () {
		return isAlive;
	}

	public void resetAliveTime() {
		alivetime = 0;
	}
}

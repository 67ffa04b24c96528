package com.wellerix.app.cryptography.tools.resources;

import com.wellerix.app.cryptography.exceptions.HSMSubtaskException;
import com.wellerix.app.tools.Threading;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps resources for a number of one-second ticks. Once the count is reached, it disposes each
 * one through its handler. The constructor starts a background thread that does the ticking until
 * shutdown.
 */
public class TimedResourceCache<T> {
	/* Is the resource collector thread alive? */
	private volatile boolean isAlive;
		
	/* Maintained list of resources with their expiration handlers */
	private final List<TimedResourceHandler<T>> resources;
	
	/* ctor */
	public TimedResourceCache() {
		isAlive = true;
		resources = new ArrayList<TimedResourceHandler<T>>();
		
		new Thread() {
			@Override
			public void run () {
				begin();
			}
		}.start();
	}
		
	/***
	 * Begins this TimedResouceCache's managment thread. 
	 */
	private void begin () {
		// Each pass first removes handlers that are already disposed, then ticks the rest. A
		// handler that expires during this pass stays in the list until the next pass removes it.
		while (isAlive) {
			Threading.sleep(1000); /* Check every second */
			// Takes the same lock as add, so the list does not change while it is being walked.
			synchronized (this) {
				cleanDisposedResources();
				incrementResourcesAliveTime();
			}
		}	
	}
		
	/***
	 * Adds a TimedResourceHandler to the list of watched resources.
	 * @param resource TimedResourceHandler to be managed.
	 */
	public void add (TimedResourceHandler<T> resource) {
		synchronized (this) {
			resources.add(resource);
		}
	}
	
	/***
	 * From the input arguments, creates a TimedResourceHandler and adds it to the 
	 * list of managed resources.
	 * @param lifespan Life span of the object before it is disposed
	 * @param resource Resource to be managed
	 * @param handler The disposal handler
	 * @throws HSMSubtaskException if the life span is invalid or the handler is null
	 */
	public void add (int lifespan, T resource, ResourceExpirationHandler<T> handler) throws HSMSubtaskException {
		synchronized (this) {
			add(new TimedResourceHandler<T>(lifespan, resource, handler));	
		}	
	}
	
	/***
	 * Cleans out all dispose resources from the list of managed resources.
	 */
	private void cleanDisposedResources () {
		List<TimedResourceHandler<T>> killList = new ArrayList<TimedResourceHandler<T>>();
		for (TimedResourceHandler<T> item : resources) {
			if (!item.isAlive()) {
				killList.add(item);
			}
		}
		// Removal happens after the loop, because removing from the list while iterating it would
		// throw.
		resources.removeAll(killList);
	}
	
	/***
	 * Calls the TimedResourceHandler.incrementAliveTime on each resource maintained in
	 * the list of managed resources.
	 */
	private void incrementResourcesAliveTime () {
		for (TimedResourceHandler<T> item : resources) {
			item.incrementAliveTime();
		}
	}

	/***
	 * Disposes all resources and shutdown the resource TimedResourceCache watch thread.
	 */
	public void shutdown() {
		isAlive = false;
		// The same lock as the ticking thread, so the list does not change while it is walked.
		synchronized (this) {
			for (TimedResourceHandler<T> resource : resources) {
				resource.forceDispose();
			}
		}

		/* Sleep for a 1 sec and let release all resources */
		Threading.sleep(1000);
	}

}

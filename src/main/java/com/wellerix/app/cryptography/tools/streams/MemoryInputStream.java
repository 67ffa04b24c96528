/*
 * Snapshots a MemoryOutputStream's content at construction and reads it byte by byte.
 */
package com.wellerix.app.cryptography.tools.streams;

import java.io.IOException;
import java.io.InputStream;

public class MemoryInputStream extends InputStream {
	public static final int EOF		= -1;
	
	int index = 0;
	byte[] store;
	
	public MemoryInputStream (MemoryOutputStream stream) {
		store = stream.toArray();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (index >= store.length) {
			return EOF;
		}
		
		// The 0xFF mask turns byte -1 into 255, so data never equals EOF.
		return store[index++] & 0xFF;
	}
	
	public String readToEnd () {
		return new String(store);
	}
}

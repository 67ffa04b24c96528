/*
 * Wraps one MemoryOutputStream that holds the content. Callers write through getOutputStream and
 * read through getInputStream, and the constructors seed the content from bytes, a string or
 * another input stream.
 */
package com.wellerix.app.cryptography.tools.streams;

import com.wellerix.app.cryptography.exceptions.HSMSubtaskException;

public class MemoryStream {
	private MemoryOutputStream outputStream;
	
	public MemoryStream () {
		outputStream = new MemoryOutputStream();
	}
	
	public MemoryStream (MemoryInputStream stream) throws HSMSubtaskException {
		outputStream = new MemoryOutputStream(stream);
	}
	
	public MemoryStream (byte[] stream) {
		outputStream = new MemoryOutputStream(stream);
	}
	
	public MemoryStream (String stream) {
		// The string's bytes come from the platform default charset.
		this(stream.getBytes());
	}
		
	/* Each call returns a new stream over a snapshot of the current content */
	public MemoryInputStream getInputStream () {	
		return new MemoryInputStream(outputStream);
	}
	
	public MemoryOutputStream getOutputStream () {
		return outputStream;
	}
}

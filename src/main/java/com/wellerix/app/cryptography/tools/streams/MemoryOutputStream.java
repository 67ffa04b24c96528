package com.wellerix.app.cryptography.tools.streams;

import com.wellerix.app.cryptography.exceptions.HSMSubtaskException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Growable byte buffer. Closing only blocks further writes; toArray still works afterwards.
 */
public class MemoryOutputStream extends OutputStream {
	private static final int EOF = -1;
	private boolean isWritable = true;
	
	/* Data storage in this memory stream */
	private List<Byte> stream;
	
	/***
	 * Default constructor
	 */
	public MemoryOutputStream () {
		stream = new ArrayList<Byte>();
	}
	
	/***
	 * Copies the input stream into this stream
	 * @param stream Encapsulated MemoryInputStream to be dumped to this stream
	 * @throws HSMSubtaskException if reading from the input stream fails
	 */
	public MemoryOutputStream (MemoryInputStream stream) throws HSMSubtaskException {
		this.stream = new ArrayList<Byte>();
		dumpFromInputStream(stream);
	}
	
	/***
	 * Treats the input byte-array as the content of the memory stream.
	 * @param stream Content of this memory stream
	 */
	public MemoryOutputStream (byte[] stream) {
		this.stream = new ArrayList<Byte>();
		dumpFromByteArray(stream);
	}
	
	private void dumpFromInputStream (MemoryInputStream stream) throws HSMSubtaskException {
		int data;
		try {
			// Copies until EOF. A 0xFF byte arrives as 255, so it does not end the copy early.
			while ((data = stream.read()) != EOF) {
				this.stream.add((byte)data);
			}
		} catch (IOException ex) {
			throw new HSMSubtaskException("Failed copying MemoryStream.", ex);
		}
	}
	
	private void dumpFromByteArray (byte[] stream) {
		for (byte data : stream) {
			this.stream.add(data);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int data) throws IOException {
		if (isWritable) {
			// Keeps only the low eight bits, e.g. 0x1FF is stored as (byte)0xFF.
			stream.add((byte)data);
		} else {
			throw new IOException("Memory Stream is no longer writable.");
		}
	}
	
	/**
	 * Builds a new array on each call, so later writes do not appear in an array already returned.
	 */
	public byte[] toArray() {
	    int arraySize = stream.size();
	    byte[] array = new byte[arraySize];
	    for (int index = 0; index < arraySize; index++) {
	    	array[index] = stream.get(index);
	    }
	    return array;
	}
	
	/** Drops the content, so the next writes replace it. */
	public void reset() {
		stream.clear();
	}

	@Override
	public void close() throws IOException {
		isWritable = false;
	}
}

package com.brinemex.pdfone;

import java.nio.ByteBuffer;

/**
 * A PDF stream object: its dictionary and its data
 */
public class PdfStream extends PdfObject {

	public PdfDict dictionary;

	/** The stream's data: as stored in the file until the filters have decoded it, then decoded */
	public ByteBuffer buffer;

	/** True once the filters of the dictionary's /Filter have been applied to buffer */
	public boolean decoded;

	public PdfStream(PdfDict dictionary, ByteBuffer buffer) {
		this.dictionary = dictionary;
		this.buffer = buffer;
	}

	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
}

package com.brinemex.pdfone;

/**
 * A PDF boolean object
 */
public class PdfBoolean extends PdfObject {

	public final boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}
}

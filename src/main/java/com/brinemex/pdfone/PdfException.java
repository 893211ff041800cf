package com.brinemex.pdfone;

/**
 * Thrown when a PDF document cannot be read or processed
 */
public class PdfException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfException(String message) {
		super(message);
	}
}

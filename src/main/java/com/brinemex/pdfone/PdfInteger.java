package com.brinemex.pdfone;

/**
 * A PDF integer object
 */
public class PdfInteger extends PdfNumber {

	public PdfInteger(int value) {
		super(value);
	}

	public String toString() {
		return " " + (int) value + " ";
	}
}

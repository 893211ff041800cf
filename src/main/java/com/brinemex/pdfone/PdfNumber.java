package com.brinemex.pdfone;

/**
 * A PDF numeric object
 */
public class PdfNumber extends PdfObject {

	protected double value;

	public PdfNumber(double value) {
		this.value = value;
	}

	public double getVal() {
		return value;
	}

	public float getFloat() {
		return (float) value;
	}

	public int getInt() {
		return (int) value;
	}

	/** The numeric literal, with a space on either side so that numbers can be joined into content */
	public String toString() {
		return " " + value + " ";
	}
}

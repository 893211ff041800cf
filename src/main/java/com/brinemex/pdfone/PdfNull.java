package com.brinemex.pdfone;

/**
 * The PDF null object. It stands where a number may be expected, so it is a PdfNumber of value 0.
 */
public class PdfNull extends PdfNumber {

	public PdfNull() {
		super(0);
	}

	/** True for a missing value (Java null) and for the PDF null object */
	public static boolean isNull(PdfObject object) {
		return object == null || object instanceof PdfNull;
	}
}

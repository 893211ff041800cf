package com.brinemex.pdfone;

/**
 * Thrown when a call into the FreeType font processor returns an error code (an FP_Error value)
 */
public class PdfViewerFreeTypeException extends PdfViewerFontProcessorException {

	private static final long serialVersionUID = 1L;

	public PdfViewerFreeTypeException(int errorCode) {
		super("FreeType font processor error " + errorCode);
	}
}

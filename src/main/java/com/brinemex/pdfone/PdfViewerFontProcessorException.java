package com.brinemex.pdfone;

/**
 * Thrown when the font processor cannot load a font or build a glyph outline
 */
public class PdfViewerFontProcessorException extends PdfException {

	private static final long serialVersionUID = 1L;

	public PdfViewerFontProcessorException(String message) {
		super(message);
	}
}

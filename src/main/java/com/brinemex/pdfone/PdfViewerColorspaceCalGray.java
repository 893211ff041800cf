package com.brinemex.pdfone;

/**
 * [/CalGray dict]: shown as a plain gray level.
 */
class PdfViewerColorspaceCalGray extends PdfViewerColorspace {

	PdfViewerColorspaceCalGray(Object csObject, PdfTokenProcessor tp) {
		super(16);
	}
}

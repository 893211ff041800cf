package com.brinemex.pdfone;

/**
 * [/CalRGB dict]: shown as plain RGB.
 */
class PdfViewerColorspaceCalRGB extends PdfViewerColorspace {

	PdfViewerColorspaceCalRGB(Object csObject, PdfTokenProcessor tp) {
		super(17);
	}
}

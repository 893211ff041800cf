package com.brinemex.pdfone;

/**
 * Resources a document shares between the pages it renders; made by the first token processor
 * that needs it
 */
public class PdfResources {

	public PdfResources() {
	}
}

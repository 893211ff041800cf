package com.brinemex.pdfone;

/**
 * Set by {@link PdfViewer} on each document it loads, before loading it. The document asks it for
 * the password when it is encrypted; the answer is the password given to
 * <code>PdfViewer.loadDocument(..., password)</code>.
 */
public class PdfViewerPasswordHandler {

	private final PdfViewer viewer;

	public PdfViewerPasswordHandler(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * The password of the document being loaded by the viewer; "" when none was given.
	 */
	public String getPassword() {
		return viewer.documentPath;
	}
}

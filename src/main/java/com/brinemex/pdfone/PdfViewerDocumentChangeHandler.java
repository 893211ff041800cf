package com.brinemex.pdfone;

import javax.swing.SwingUtilities;

/**
 * Registered by {@link PdfViewer#setDocument(PdfDocument)} with the attached document, which calls
 * it when its content changes; the viewer then shows the document again.
 */
public class PdfViewerDocumentChangeHandler {

	private final PdfViewer viewer;

	public PdfViewerDocumentChangeHandler(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Called by the document after its content changed. The viewer is refreshed on the Swing
	 * event thread if it still shows that document.
	 */
	public void onDocumentChange(final PdfDocument document) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (viewer.getDocument() == document) {
					viewer.refresh();
				}
			}
		});
	}
}

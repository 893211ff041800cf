package com.brinemex.pdfone;

/**
 * Receives the errors that occur while a page is rendered
 */
public interface PdfRenderErrorHandler {

	/**
	 * Called for each error met while rendering
	 * @param source the viewer, printer or document that rendered the page
	 * @param error the error
	 */
	void onRenderError(Object source, Throwable error);
}

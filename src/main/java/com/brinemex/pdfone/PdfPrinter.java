package com.brinemex.pdfone;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Prints the pages of a <code>PdfDocument</code>. Hand it to a
 * <code>java.awt.print.PrinterJob</code> with <code>setPrintable</code>, or
 * call {@link #print(Graphics, PageFormat, int)} with any graphics context.
 * Each page is drawn at its size in points from the corner of the imageable
 * area, and scaled down when it does not fit there.
 */
public class PdfPrinter implements Printable {

	private PdfDocument document;

	private PdfRenderErrorHandler renderErrorHandler;

	/**
	 * @param document
	 *            the loaded document whose pages are printed
	 */
	public PdfPrinter(PdfDocument document) {
		this.document = document;
	}

	/**
	 * @return the document this printer prints
	 */
	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * Registers the render error handler that handles errors that occur when
	 * this <code>PdfPrinter</code> renders a page.
	 */
	public void setRenderErrorHandler(PdfRenderErrorHandler renderErrorHandler) {
		this.renderErrorHandler = renderErrorHandler;
	}

	/**
	 * @return the registered render error handler, or null
	 */
	public PdfRenderErrorHandler getRenderErrorHandler() {
		return renderErrorHandler;
	}

	/**
	 * Draws one page of the document.
	 * 
	 * @param pageIndex
	 *            0-based page index, as <code>Printable</code> counts pages
	 * @return <code>NO_SUCH_PAGE</code> past the last page, otherwise
	 *         <code>PAGE_EXISTS</code>. A page that cannot be read is reported
	 *         to the render error handler and left blank.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (pageIndex < 0 || pageIndex >= document.getPageCount()) {
			return NO_SUCH_PAGE;
		}
		// The page changes the transform, clip and composite of the graphics it draws on, so it
		// draws on a copy
		Graphics pageGraphics = graphics.create();
		try {
			PdfViewerPage page = new PdfViewerPage(this, document, pageIndex + 1);
			double scale = Math.min(1.0, Math.min(pageFormat.getImageableWidth() / page.getPageWidth(),
					pageFormat.getImageableHeight() / page.getPageHeight()));
			page.drawPage(pageGraphics,
					new Point2D.Double(pageFormat.getImageableX(), pageFormat.getImageableY()), scale, scale);
		} catch (Exception e) {
			notifyRenderError(e);
		} finally {
			pageGraphics.dispose();
		}
		return PAGE_EXISTS;
	}

	/**
	 * Without a registered handler, the error is only printed to standard error.
	 */
	private void notifyRenderError(Throwable t) {
		if (renderErrorHandler != null)
			renderErrorHandler.onRenderError(this, t);
		else
			t.printStackTrace();
	}
}

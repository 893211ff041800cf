package com.brinemex.pdfone;

/**
 * Receives the changes of a {@link PdfViewer}: page, zoom, page view, rotation, dpi, page layout
 * and view history. Every method does nothing here; override the ones of interest and pass the
 * handler to {@link PdfViewer#setViewerChangeHandler(PdfViewerChangeHandler)}. A change also fires
 * both forms of <code>onChange</code>, so a handler that overrides both receives two calls.
 */
public abstract class PdfViewerChangeHandler {

	/** The current page (1-based) changed. */
	public void onPageChange(PdfViewer viewer, int page) {
	}

	/** The zoom (in percent) changed. */
	public void onZoomChange(PdfViewer viewer, double zoom) {
	}

	/** The page view changed (one of the <code>PAGEVIEW_</code> constants of PdfViewer). */
	public void onPageViewChange(PdfViewer viewer, int pageView) {
	}

	/** The rotation angle changed (0, 90, 180 or 270). */
	public void onRotationChange(PdfViewer viewer, int angle) {
	}

	/** The rendering resolution changed (72, 96 or 110). */
	public void onDpiChange(PdfViewer viewer, int dpi) {
	}

	/** The view history changed; tells whether a previous and a next view are available. */
	public void onViewHistoryChange(PdfViewer viewer, boolean hasPreviousView, boolean hasNextView) {
	}

	/** The page layout changed (one of the <code>LAYOUT_</code> constants of PdfViewer). */
	public void onPageLayoutChange(PdfViewer viewer, int pageLayout) {
	}

	/** Any of page, zoom, rotation or page view changed; gives their new values. */
	public void onChange(PdfViewer viewer, int page, double zoom, int angle, int pageView) {
	}

	/** Any display value changed; gives all of them. */
	public void onChange(PdfViewer viewer, int page, double zoom, int angle, int pageView, int pageLayout,
			int customColumns, boolean showGaps, boolean showCoverPage, boolean showPageBorders) {
	}
}

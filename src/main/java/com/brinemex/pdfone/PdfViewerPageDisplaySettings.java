package com.brinemex.pdfone;

import java.awt.Insets;

/**
 * The display settings a {@link PdfViewer} applies to each document it loads: page layout, page
 * view, resolution, gaps between pages, custom column count, cover page, page borders, and
 * whether the document's own page layout is used instead. Set them with
 * {@link PdfViewer#setPageDisplaySettings(PdfViewerPageDisplaySettings)}; they take effect at the
 * next load or refresh.
 */
public class PdfViewerPageDisplaySettings {

	private int pageLayout = PdfViewer.LAYOUT_SINGLE_PAGE_CONTINUOUS;
	private int pageView = PdfViewer.PAGEVIEW_ACTUAL_SIZE;
	private int dpi = PdfViewer.DPI_96;
	private int pageColumnsCustomCount = 1;
	private Insets gapsBetweenPages = new Insets(5, 5, 5, 5);
	private boolean showGapsBetweenPages = true;
	private boolean showCoverPageDuringSideBySide = false;
	private boolean showPageBordersWhenNoPageGaps = true;
	private boolean pageLayoutInitAsPerDoc = false;

	public PdfViewerPageDisplaySettings() {
	}

	/** One of the <code>LAYOUT_</code> constants of PdfViewer. */
	public int getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(int pageLayout) {
		this.pageLayout = pageLayout;
	}

	/** One of the <code>PAGEVIEW_</code> constants of PdfViewer. */
	public int getPageView() {
		return pageView;
	}

	public void setPageView(int pageView) {
		this.pageView = pageView;
	}

	/** 72, 96 or 110. */
	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/** Columns of the <code>LAYOUT_USER_DEFINED</code> layout. */
	public int getPageColumnsCustomCount() {
		return pageColumnsCustomCount;
	}

	public void setPageColumnsCustomCount(int pageColumnsCustomCount) {
		this.pageColumnsCustomCount = pageColumnsCustomCount;
	}

	/** The gap around each page, in pixels; this object itself, not a copy. */
	public Insets getGapsBetweenPages() {
		return gapsBetweenPages;
	}

	public void setGapsBetweenPages(Insets gapsBetweenPages) {
		this.gapsBetweenPages = gapsBetweenPages;
	}

	public boolean isShowGapsBetweenPages() {
		return showGapsBetweenPages;
	}

	public void setShowGapsBetweenPages(boolean showGapsBetweenPages) {
		this.showGapsBetweenPages = showGapsBetweenPages;
	}

	public boolean isShowCoverPageDuringSideBySide() {
		return showCoverPageDuringSideBySide;
	}

	public void setShowCoverPageDuringSideBySide(boolean showCoverPageDuringSideBySide) {
		this.showCoverPageDuringSideBySide = showCoverPageDuringSideBySide;
	}

	public boolean isShowPageBordersWhenNoPageGaps() {
		return showPageBordersWhenNoPageGaps;
	}

	public void setShowPageBordersWhenNoPageGaps(boolean showPageBordersWhenNoPageGaps) {
		this.showPageBordersWhenNoPageGaps = showPageBordersWhenNoPageGaps;
	}

	/**
	 * Whether the layout and page view come from the document's /PageLayout entry, when it has
	 * one, instead of from these settings.
	 */
	public boolean isPageLayoutInitAsPerDoc() {
		return pageLayoutInitAsPerDoc;
	}

	public void setPageLayoutInitAsPerDoc(boolean pageLayoutInitAsPerDoc) {
		this.pageLayoutInitAsPerDoc = pageLayoutInitAsPerDoc;
	}

	/**
	 * Called when the viewer is disposed. The settings hold no resources, so nothing is released.
	 */
	public void dispose() {
	}
}

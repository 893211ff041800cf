package com.brinemex.pdfone;

import java.awt.Point;

/**
 * One visited view: the page, the top-left of its visible part (in pixels at the zoom below) and
 * the zoom.
 */
class PdfViewerViewHistoryItem {

	private final int pageNum;
	private final Point location;
	final double zoom;

	PdfViewerViewHistoryItem(int pageNum, Point location, double zoom) {
		this.pageNum = pageNum;
		this.location = location;
		this.zoom = zoom;
	}

	int getPageNum() {
		return pageNum;
	}

	Point getLocation() {
		return location;
	}
}

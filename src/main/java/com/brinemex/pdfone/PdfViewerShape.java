package com.brinemex.pdfone;

import java.awt.geom.GeneralPath;

import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

/**
 * A path painted by the content stream, with the pen and brush it is painted
 * with, as the token processor hands it to the page.
 */
class PdfViewerShape {

	/** The path, in the coordinates of the current transform. */
	GeneralPath path;

	/** Stroke state; a copy that later operators do not change. */
	PdfPen strokeState;

	/** Fill state; a copy that later operators do not change. */
	PdfBrush fillState;

	/** Whether the path is filled. */
	boolean fill;

	/** Whether the path is stroked. */
	boolean stroke;

	/** Tiling pattern cell, set only while a tiling pattern is the current colour. */
	PdfViewerColorSpaceTilingPatternCell patternCell;

	PdfViewerShape(GeneralPath path, PdfPen pen, PdfBrush brush, boolean fill, boolean stroke) {
		this.path = path;
		this.strokeState = pen;
		this.fillState = brush;
		this.fill = fill;
		this.stroke = stroke;
	}
}

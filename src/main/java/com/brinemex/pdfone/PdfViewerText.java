package com.brinemex.pdfone;

import java.awt.Shape;
import java.awt.geom.Point2D;

import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

/**
 * One piece of text shown by the content stream, as the token processor hands
 * it to the page. Text in an AWT font is laid out by the page with the current
 * font of its graphics; text in an embedded font comes with its outline,
 * built by the native font library.
 */
class PdfViewerText {

	private String text;

	/** Outline of the text, or null for text drawn with an AWT font. */
	private Shape outline;

	private float fontSize;

	/** Fill state; a copy that later operators do not change. */
	PdfBrush fillState;

	/** Stroke state; a copy that later operators do not change. */
	PdfPen strokeState;

	/** Offset of the text from the text position (x, -rise). */
	Point2D.Float position;

	/** Text rendering mode, 0 to 7 as the Tr operator sets it. */
	int renderingMode;

	/**
	 * Text drawn with the current AWT font of the page.
	 */
	PdfViewerText(String text, String fontName, int fontType, int byteCount, float fontSize,
			PdfBrush fillState, PdfPen strokeState, Point2D.Float position, int renderingMode) {
		this.text = text;
		this.fontSize = fontSize;
		this.fillState = fillState;
		this.strokeState = strokeState;
		this.position = position;
		this.renderingMode = renderingMode;
	}

	/**
	 * Text given as its outline, built at size max(50, fontSize).
	 */
	PdfViewerText(String text, Shape outline, String fontName, int fontType, int byteCount, float fontSize,
			double ascent, double descent, double unitsPerEm, PdfBrush fillState, PdfPen strokeState,
			Point2D.Float position, int renderingMode) {
		this(text, fontName, fontType, byteCount, fontSize, fillState, strokeState, position, renderingMode);
		this.outline = outline;
	}

	/**
	 * @return true when the text comes with its outline from the native font library
	 */
	boolean isFreeTypeFontText() {
		return outline != null;
	}

	String getText() {
		return text;
	}

	float getFontSize() {
		return fontSize;
	}

	Shape getTextOutline() {
		return outline;
	}
}

package com.brinemex.pdfone.graphics;

import java.awt.Color;

/**
 * Fill state of the page content.
 */
public class PdfBrush implements Cloneable {

	/** Fill colour; its alpha is the fill alpha. */
	public Color fillColor = Color.black;

	/**
	 * Returns a copy of this brush, so that a shape already handed to the page
	 * keeps its colour when later operators change the current brush.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}

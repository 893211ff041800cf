package com.brinemex.pdfone.graphics;

import java.awt.Color;

/**
 * Stroke state of the page content: line width, colour, cap, join, miter
 * limit and dash pattern. The values are in the PDF encoding, which for cap
 * and join styles is also the <code>java.awt.BasicStroke</code> encoding.
 */
public class PdfPen implements Cloneable {

	/** Line width in user space units. */
	public double width = 1.0;

	/** Stroke colour; its alpha is the stroke alpha. */
	public Color strokeColor = Color.black;

	/** Line cap style: 0 butt, 1 round, 2 projecting square. */
	public int capStyle = 0;

	/** Line join style: 0 miter, 1 round, 2 bevel. */
	public int joinStyle = 0;

	/** Miter limit; 10 is the PDF default. */
	public double miterLimit = 10;

	/** Dash lengths, or null for a solid line. */
	public float[] dashArray = null;

	/** Distance into the dash pattern at which the line starts. */
	public double dashPhase = 0;

	/**
	 * Returns a copy of this pen, so that a shape already handed to the page
	 * keeps its state when later operators change the current pen.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}

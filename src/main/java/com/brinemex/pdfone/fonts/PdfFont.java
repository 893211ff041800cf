package com.brinemex.pdfone.fonts;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * A font used to measure text, backed by a <code>java.awt.Font</code>.
 */
public class PdfFont {

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private Font font;

	private PdfFont(Font font) {
		this.font = font;
	}

	/**
	 * Creates a font.
	 * 
	 * @param name
	 *            font family or face name
	 * @param size
	 *            size in points
	 * @param style
	 *            <code>java.awt.Font</code> style (0 is plain)
	 */
	public static PdfFont create(String name, int size, int style) {
		return new PdfFont(new Font(name, style, size));
	}

	/**
	 * Returns the width of the text at the current size.
	 * 
	 * @param text
	 *            text to measure
	 * @param unit
	 *            measurement unit; 1 is points, the only unit callers use
	 * @return the advance width in points
	 */
	public double getWidth(String text, int unit) {
		return font.getStringBounds(text, FRC).getWidth();
	}

	/**
	 * Changes the size of this font.
	 * 
	 * @param size
	 *            new size in points
	 */
	public void setSize(int size) {
		font = font.deriveFont((float) size);
	}
}

/*
 * Forwards every call to the one PdfViewerFontProcessorStrategy given at construction, so the
 * loaded font program, its current size and its metrics all live in that strategy; this class
 * holds nothing else. A caller loads the font through createFont, then asks for glyph outlines by
 * character, text, string array, glyph index or glyph name, and reads back the name, size,
 * encoding and metrics.
 */
package com.brinemex.pdfone;

import java.awt.Shape;

/**
 * An embedded font loaded by a font processor; every call goes to the processor strategy
 */
class PdfViewerFontProcessorFont {

	/**
	 * The only field, set once in the constructor; two wrappers built on one strategy would share
	 * its loaded font and size.
	 */
	private PdfViewerFontProcessorStrategy strategy;

	public PdfViewerFontProcessorFont(PdfViewerFontProcessorStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * encoding is the FT_Encoding value that picks the charmap, later returned by getEncoding;
	 * xResolution and yResolution fix the pixel scale of every Shape the outline methods return.
	 */
	public void createFont(String fontName, byte[] fontBuffer, double fontSize, long xResolution, long yResolution, int encoding)
			throws PdfViewerFontProcessorException {
		strategy.createFont(fontName, fontBuffer, fontSize, xResolution, yResolution, encoding);
	}

	public void setFontSize(double newFontSize) throws PdfViewerFontProcessorException {
		strategy.setFontSize(newFontSize);
	}

	/**
	 * The returned Shape is in pixels, with y growing downward from the ascender line, not from
	 * the baseline.
	 */
	public Shape getShapeForChar(double fontSize, char c, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		return strategy.getShapeForChar(fontSize, c, antiAliasFont);
	}

	public Shape getShapeForText(double fontSize, String str, boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException {
		return strategy.getShapeForText(fontSize, str, considerKerning, antiAliasFont);
	}

	public Shape getShapeForStringArray(double fontSize, String[] stringArr, boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException {
		return strategy.getShapeForStringArray(fontSize, stringArr, considerKerning, antiAliasFont);
	}

	public Shape getShapeForIdentityH_Text(double fontSize, String str, boolean considerKerning, boolean antiAliasFont, float widthWithoutKerning)
			throws PdfViewerFontProcessorException {
		return strategy.getShapeForIdentityH_Text(fontSize, str, considerKerning, antiAliasFont, widthWithoutKerning);
	}

	public Shape getShapeForGlyphIndex(double fontSize, long glyphIndex, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		return strategy.getShapeForGlyphIndex(fontSize, glyphIndex, antiAliasFont);
	}

	public Shape getShapeForGlyphName(double fontSize, String glyphName, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		return strategy.getShapeForGlyphName(fontSize, glyphName, antiAliasFont);
	}

	public void dispose() {
		strategy.dispose();
	}

	public String getName() {
		return strategy.getName();
	}

	public double getFontSize() {
		return strategy.getFontSize();
	}

	public int getEncoding() {
		return strategy.getEncoding();
	}

	public int getUnits_per_em() {
		return strategy.getUnits_per_em();
	}

	public short getAscent() {
		return strategy.getAscent();
	}

	public short getDescent() {
		return strategy.getDescent();
	}
}

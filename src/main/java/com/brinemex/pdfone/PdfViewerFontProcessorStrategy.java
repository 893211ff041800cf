package com.brinemex.pdfone;

import java.awt.Shape;

/**
 * A font processor that loads an embedded font program and gives its glyphs as outlines.
 * Shapes are in pixels at the font's resolution, with y growing downward from the ascender line.
 */
interface PdfViewerFontProcessorStrategy {

	/** Loads the font from its bytes at the given size and resolution, with the charmap of an FT_Encoding value. */
	void createFont(String fontName, byte[] fontBuffer, double fontSize, long xResolution, long yResolution, int encoding)
			throws PdfViewerFontProcessorException;

	void setFontSize(double newFontSize) throws PdfViewerFontProcessorException;

	Shape getShapeForChar(double fontSize, char c, boolean antiAliasFont) throws PdfViewerFontProcessorException;

	Shape getShapeForText(double fontSize, String str, boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException;

	/** Entries starting with "/" are glyph names, others characters. */
	Shape getShapeForStringArray(double fontSize, String[] stringArr, boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException;

	/** The characters of str are glyph indices. */
	Shape getShapeForIdentityH_Text(double fontSize, String str, boolean considerKerning, boolean antiAliasFont, float widthWithoutKerning)
			throws PdfViewerFontProcessorException;

	Shape getShapeForGlyphIndex(double fontSize, long glyphIndex, boolean antiAliasFont) throws PdfViewerFontProcessorException;

	Shape getShapeForGlyphName(double fontSize, String glyphName, boolean antiAliasFont) throws PdfViewerFontProcessorException;

	void dispose();

	String getName();

	double getFontSize();

	/** The FT_Encoding value the font was loaded with. */
	int getEncoding();

	int getUnits_per_em();

	short getAscent();

	short getDescent();
}

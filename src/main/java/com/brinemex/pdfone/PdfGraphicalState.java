package com.brinemex.pdfone;

import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

/**
 * The part of the processor's graphics and text state that q saves and Q restores. The processor
 * stores clones of the pen and brush; everything else is kept by value or by reference.
 */
class PdfGraphicalState {

	PdfPen pen;
	PdfBrush brush;
	String fontResourceName;
	float fontSize;
	float fillAlpha, strokeAlpha;
	float charSpacing, wordSpacing, leading, textRise;
	float horizontalScale;
	int renderMode;
	PdfViewerColorspace fillColorSpace, strokeColorSpace;
	PdfViewerColorSpaceTilingPatternCell patternCell;
	boolean fillPatternActive, strokePatternActive;
}

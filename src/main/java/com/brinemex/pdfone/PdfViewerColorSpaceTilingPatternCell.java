package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * The current tiling pattern as the page draws it: one cell of width by height, drawn into an
 * image between START_OF_PATTERN and END_OF_PATTERN and then tiled over the shapes painted with it.
 */
class PdfViewerColorSpaceTilingPatternCell {

	/** 1 coloured (the cell content sets its colours), 2 uncoloured (painted in fillColor or strokeColor) */
	int paintType;

	/** The pattern matrix, y negated like the processor's transforms */
	AffineTransform matrix;

	double width;
	double height;
	int tilingType;
	double xStep;
	double yStep;

	/** True when the pattern was selected for filling (scn), false for stroking (SCN) */
	boolean usedForFill;

	/** Colour of an uncoloured pattern selected for filling or for stroking; null otherwise */
	Color fillColor;
	Color strokeColor;
}

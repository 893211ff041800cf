package com.brinemex.pdfone;

import java.awt.Font;

/**
 * A TrueType font, drawn with its embedded program or with an AWT face.
 */
class PdfViewerFontTrueType extends PdfViewerFont {
	/** True when the embedded program was opened with its Unicode charmap */
	boolean unicodeCmap;

	PdfViewerFontTrueType(Font awtFont) {
		super(awtFont);
		fontType = 2;
	}

	PdfViewerFontTrueType(PdfViewerFontProcessorFont processorFont) {
		super(processorFont);
		fontType = 2;
	}
}

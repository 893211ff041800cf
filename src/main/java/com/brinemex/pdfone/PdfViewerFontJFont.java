package com.brinemex.pdfone;

import java.awt.Font;

/**
 * A font of any other subtype (MMType1 and the like), drawn with an AWT face.
 */
class PdfViewerFontJFont extends PdfViewerFont {

	PdfViewerFontJFont(Font awtFont) {
		super(awtFont);
		fontType = 0;
	}
}

package com.brinemex.pdfone;

import java.awt.Font;

/**
 * Chooses the font to draw with when a font that the document does not embed is not found on
 * the system
 */
public interface PdfRenderFontHandler {

	/**
	 * @param substitute the AWT font the renderer would use instead
	 * @param baseFontName the font's PDF BaseFont name
	 * @param flags the font descriptor's /Flags, or -1 when there are none
	 * @return the font to use (it is sized by the renderer), or null to keep the substitute
	 */
	Font onFontNotFound(Font substitute, String baseFontName, int flags);
}

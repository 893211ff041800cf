package com.brinemex.pdfone;

import java.util.HashMap;

/**
 * The fonts a document has built, keyed by the font dictionary they come from. A reference and
 * the resolved indirect object it points to give the same key, so every page that uses a font
 * object finds the one font built for it.
 */
class PdfFontCache {

	private final HashMap fonts = new HashMap();

	/** The font built for the key, or null */
	public synchronized PdfViewerFont getFont(PdfObject key) {
		return (PdfViewerFont) fonts.get(keyOf(key));
	}

	public synchronized void addFont(PdfObject key, PdfViewerFont font) {
		fonts.put(keyOf(key), font);
	}

	/** Indirect objects and references to them by number and generation; direct objects by identity */
	private static Object keyOf(PdfObject key) {
		if (key != null && !(key instanceof PdfIndirectReference) && key.objectNumber != 0)
			return new PdfIndirectReference(key.objectNumber, key.generation);
		return key;
	}
}

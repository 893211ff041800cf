package com.brinemex.pdfone;

import java.util.HashMap;

/**
 * A PDF dictionary object, keyed by PdfName. Values are kept as read, so they may be indirect references.
 */
public class PdfDict extends PdfObject {

	/** The entries, PdfName to PdfObject; the map given to the constructor, not a copy */
	public HashMap entries;

	public PdfDict() {
		this(new HashMap());
	}

	public PdfDict(HashMap entries) {
		this.entries = entries;
	}

	/** The value stored under the key, unresolved, or null when there is none */
	public PdfObject getValue(PdfName key) {
		return (PdfObject) entries.get(key);
	}
}

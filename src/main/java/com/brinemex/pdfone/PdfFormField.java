package com.brinemex.pdfone;

/**
 * An interactive form field with a widget on a page
 */
public class PdfFormField {

	/** Type codes: the PDF field kind, from /FT and the /Ff flags (inherited) */
	static final int TYPE_UNKNOWN = 0, TYPE_TEXT = 1, TYPE_PUSH_BUTTON = 2, TYPE_RADIO_BUTTON = 3, TYPE_CHECK_BOX = 4,
			TYPE_LIST_BOX = 5, TYPE_COMBO_BOX = 6, TYPE_SIGNATURE = 7;

	/** The terminal field's dictionary, with the object number and generation it was read as */
	public PdfDict fieldDict;
	/** The /Rect of the field's (first) widget on the page */
	public PdfArray rect;
	private final int type;

	PdfFormField(PdfDict fieldDict, PdfArray rect, int type) {
		this.fieldDict = fieldDict;
		this.rect = rect;
		this.type = type;
	}

	/**
	 * The field kind: 1 text, 2 push button, 3 radio button (its widgets are its /Kids), 4 check
	 * box, 5 list box, 6 combo box, 7 signature, 0 unknown
	 */
	public int getType() {
		return type;
	}
}

package com.brinemex.pdfone;

import java.util.ArrayList;

/**
 * A PDF array object. Its elements are kept as read, so they may be indirect references.
 */
public class PdfArray extends PdfObject {

	private final ArrayList list;

	public PdfArray(ArrayList list) {
		this.list = list;
	}

	public ArrayList getList() {
		return list;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object o : list)
			sb.append(o).append(' ');
		return sb.append(']').toString();
	}
}

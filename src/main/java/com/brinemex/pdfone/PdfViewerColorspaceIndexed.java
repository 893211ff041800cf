package com.brinemex.pdfone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * [/Indexed base hival lookup]: colour values are indices into a table of base-space colours.
 */
class PdfViewerColorspaceIndexed extends PdfViewerColorspace {

	PdfViewerColorspaceIndexed(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		ArrayList list = ((PdfArray) csObject).getList();
		PdfViewerColorspace base = resolveSpace(list.get(1), tp);
		numComponents = base == null ? 3 : base.numComponents;
		baseType = numComponents == 1 ? 4 : (numComponents == 4 ? 6 : 5);
		colorSpaceType = baseType;
		maxIndex = ((PdfNumber) tp.page.document.reader.resolve((PdfObject) list.get(2))).getInt();

		// The table is a string or a stream; either way it ends up as a decoded stream
		PdfObject table = tp.page.document.reader.resolve((PdfObject) list.get(3));
		if (table instanceof PdfString) {
			lookup = new PdfStream(new PdfDict(), ByteBuffer.wrap(((PdfString) table).bytes));
		} else {
			lookup = (PdfStream) table;
			tp.applyFilters(lookup);
		}
	}
}

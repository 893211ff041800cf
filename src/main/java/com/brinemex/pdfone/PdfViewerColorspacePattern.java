package com.brinemex.pdfone;

import java.io.IOException;
import java.util.ArrayList;

/**
 * [/Pattern base]: patterns whose cells are coloured with a colour of the base space (uncoloured
 * tiling patterns).
 */
class PdfViewerColorspacePattern extends PdfViewerColorspace {

	PdfViewerColorspacePattern(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		colorSpaceType = 27;
		ArrayList list = ((PdfArray) csObject).getList();
		if (list.size() > 1) {
			PdfViewerColorspace base = resolveSpace(list.get(1), tp);
			numComponents = base.numComponents;
			subType = numComponents == 1 ? 28 : (numComponents == 4 ? 30 : 29);
		}
	}
}

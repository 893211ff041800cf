package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;

/**
 * [/ICCBased stream]: colours are converted through the embedded profile.
 */
class PdfViewerColorspaceICCBased extends PdfViewerColorspace {

	/** The profile as a Java colour space, or null when Java cannot read it */
	ICC_ColorSpace iccColorSpace;

	PdfViewerColorspaceICCBased(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		colorSpaceType = 24;
		iccStream = (PdfStream) tp.page.document.reader.resolve((PdfObject) ((PdfArray) csObject).getList().get(1));
		tp.applyFilters(iccStream);
		numComponents = ((PdfNumber) tp.page.document.reader.resolve(iccStream.dictionary.getValue(new PdfName("N")))).getInt();
		subType = numComponents == 1 ? 7 : (numComponents == 4 ? 9 : 8);
		try {
			iccColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(PdfFilter.bytes(iccStream.buffer)));
		} catch (IllegalArgumentException e) {
			// an unreadable profile: the components are taken as the device space of the same count
		}
	}

	float[] toRgb(float[] c) {
		if (iccColorSpace == null || iccColorSpace.getNumComponents() != numComponents) {
			return super.toRgb(c);
		}
		float[] v = new float[numComponents];
		for (int i = 0; i < numComponents; i++) {
			v[i] = clamp(c[i]);
		}
		return iccColorSpace.toRGB(v);
	}
}

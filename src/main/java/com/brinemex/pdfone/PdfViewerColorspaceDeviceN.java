package com.brinemex.pdfone;

import java.io.IOException;
import java.util.ArrayList;

/**
 * [/DeviceN [names] alternate tintTransform ...]: tints of named colorants, shown through the
 * tint transform in the alternate space.
 */
class PdfViewerColorspaceDeviceN extends PdfViewerColorspace {

	/** The alternate space */
	PdfViewerColorspace alternate;

	PdfViewerColorspaceDeviceN(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		colorSpaceType = 23;
		ArrayList list = ((PdfArray) csObject).getList();
		colorantNames = new ArrayList();
		PdfObject names = tp.page.document.reader.resolve((PdfObject) list.get(1));
		if (names instanceof PdfArray) {
			ArrayList l = ((PdfArray) names).getList();
			for (int i = 0; i < l.size(); i++) {
				colorantNames.add(((PdfName) tp.page.document.reader.resolve((PdfObject) l.get(i))).getString());
			}
		} else {
			colorantNames.add(((PdfName) names).getString());
		}
		numComponents = colorantNames.size();
		alternate = resolveSpace(list.get(2), tp);
		subType = alternateCode(alternate);

		PdfObject fn = tp.page.document.reader.resolve((PdfObject) list.get(3));
		PdfDict fnDict = fn instanceof PdfStream ? ((PdfStream) fn).dictionary : (PdfDict) fn;
		int functionType = ((PdfNumber) tp.page.document.reader.resolve(fnDict.getValue(new PdfName("FunctionType")))).getInt();
		if (functionType == 0) {
			alternateFunction = new PdfFunctionSampled((PdfStream) fn, tp);
		} else if (functionType == 2) {
			alternateFunction = new PdfFunctionExponential(fnDict, tp);
		}

		// The processor takes the tints as process colours when all colorants are ones of the
		// alternate's model: Red/Green/Blue for gray and RGB alternates, Cyan/Magenta/Yellow/Black
		// for CMYK alternates
		boolean cmykNames = true;
		boolean rgbNames = true;
		for (int i = 0; i < colorantNames.size(); i++) {
			String name = (String) colorantNames.get(i);
			cmykNames &= name.equals("Cyan") || name.equals("Magenta") || name.equals("Yellow") || name.equals("Black");
			rgbNames &= name.equals("Red") || name.equals("Green") || name.equals("Blue");
		}
		boolean cmykAlternate = alternate != null && alternate.numComponents == 4;
		hasColorantNames = cmykAlternate ? cmykNames : rgbNames;
		deviceN = cmykNames;
	}

	float[] toRgb(float[] c) {
		float[] v = null;
		if (alternateFunction instanceof PdfFunctionSampled) {
			v = ((PdfFunctionSampled) alternateFunction).evaluate(c);
		} else if (alternateFunction instanceof PdfFunctionExponential) {
			v = ((PdfFunctionExponential) alternateFunction).evaluate(c);
		}
		if (v == null || alternate == null) {
			// without a usable tint transform the first tint is shown as an amount of black
			float g = clamp(1 - c[0]);
			return new float[] { g, g, g };
		}
		return alternate.toRgb(v);
	}
}

package com.brinemex.pdfone;

import java.io.IOException;

/**
 * [/Lab dict]: CIE L*a*b*, shown in sRGB with the space's white point as the sRGB white.
 */
class PdfViewerColorspaceLab extends PdfViewerColorspace {

	/** amin amax bmin bmax */
	float[] range = { -100, 100, -100, 100 };

	PdfViewerColorspaceLab(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		colorSpaceType = 26;
		numComponents = 3;
		PdfDict dict = (PdfDict) tp.page.document.reader.resolve((PdfObject) ((PdfArray) csObject).getList().get(1));
		float[] f = PdfFunctionSampled.floats(dict, "Range", tp);
		if (f != null) {
			range = f;
		}
	}

	private static float inverse(float t) {
		return t > 6f / 29 ? t * t * t : 3 * (6f / 29) * (6f / 29) * (t - 4f / 29);
	}

	private static float gamma(float v) {
		v = clamp(v);
		return v <= 0.0031308f ? 12.92f * v : (float) (1.055 * Math.pow(v, 1 / 2.4) - 0.055);
	}

	/**
	 * L* in 0..100, a* and b* clipped to the Range; the result is sRGB in 0..1.
	 */
	float[] toRgb(float[] lab) {
		float l = Math.max(0, Math.min(100, lab[0]));
		float a = Math.max(range[0], Math.min(range[1], lab[1]));
		float b = Math.max(range[2], Math.min(range[3], lab[2]));
		float m = (l + 16) / 116;
		// XYZ relative to the space's white point, taken as relative to the D65 white of sRGB
		float x = 0.9505f * inverse(m + a / 500);
		float y = inverse(m);
		float z = 1.089f * inverse(m - b / 200);
		float r = 3.2406f * x - 1.5372f * y - 0.4986f * z;
		float g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
		float bl = 0.0557f * x - 0.2040f * y + 1.0570f * z;
		return new float[] { gamma(r), gamma(g), gamma(bl) };
	}
}

package com.brinemex.pdfone;

import java.io.IOException;

/**
 * A type 2 (exponential interpolation) function: y = C0 + x^N * (C1 - C0), one input.
 */
class PdfFunctionExponential {

	float[] domain;
	float[] range;
	float[] c0 = { 0 };
	float[] c1 = { 1 };
	float n;

	PdfFunctionExponential(PdfDict dict, PdfTokenProcessor tp) throws IOException, PdfException {
		domain = PdfFunctionSampled.floats(dict, "Domain", tp);
		range = PdfFunctionSampled.floats(dict, "Range", tp);
		if (dict.getValue(new PdfName("C0")) != null) {
			c0 = PdfFunctionSampled.floats(dict, "C0", tp);
		}
		if (dict.getValue(new PdfName("C1")) != null) {
			c1 = PdfFunctionSampled.floats(dict, "C1", tp);
		}
		n = ((PdfNumber) tp.page.document.reader.resolve(dict.getValue(new PdfName("N")))).getFloat();
	}

	float[] evaluate(float[] input) {
		float x = input[0];
		if (domain != null) {
			x = Math.max(domain[0], Math.min(domain[1], x));
		}
		float xn = (float) Math.pow(x, n);
		float[] out = new float[c0.length];
		for (int j = 0; j < out.length; j++) {
			out[j] = c0[j] + xn * (c1[j] - c0[j]);
			if (range != null) {
				out[j] = Math.max(range[2 * j], Math.min(range[2 * j + 1], out[j]));
			}
		}
		return out;
	}
}

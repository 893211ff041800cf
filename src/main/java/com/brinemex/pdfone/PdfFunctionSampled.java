package com.brinemex.pdfone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A type 0 (sampled) function: a table of samples over the input domain, read with multilinear
 * interpolation.
 */
class PdfFunctionSampled {

	float[] domain;
	float[] range;
	float[] encode;
	float[] decode;
	int[] size;
	int bitsPerSample;
	ByteBuffer samples;

	PdfFunctionSampled(PdfStream stream, PdfTokenProcessor tp) throws IOException, PdfException {
		PdfDict dict = stream.dictionary;
		domain = floats(dict, "Domain", tp);
		range = floats(dict, "Range", tp);
		float[] s = floats(dict, "Size", tp);
		size = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			size[i] = (int) s[i];
		}
		bitsPerSample = ((PdfNumber) tp.page.document.reader.resolve(dict.getValue(new PdfName("BitsPerSample")))).getInt();
		encode = floats(dict, "Encode", tp);
		if (encode == null) {
			encode = new float[2 * size.length];
			for (int i = 0; i < size.length; i++) {
				encode[2 * i + 1] = size[i] - 1;
			}
		}
		decode = floats(dict, "Decode", tp);
		if (decode == null) {
			decode = range;
		}
		tp.applyFilters(stream);
		samples = stream.buffer;
	}

	/** The numbers of an array entry of dict, or null when there is none */
	static float[] floats(PdfDict dict, String key, PdfTokenProcessor tp) throws IOException, PdfException {
		PdfObject o = tp.page.document.reader.resolve(dict.getValue(new PdfName(key)));
		if (!(o instanceof PdfArray)) {
			return null;
		}
		ArrayList list = ((PdfArray) o).getList();
		float[] f = new float[list.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = ((PdfNumber) tp.page.document.reader.resolve((PdfObject) list.get(i))).getFloat();
		}
		return f;
	}

	private static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
		return xmax == xmin ? ymin : ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
	}

	/** Sample number index of the table (all outputs of one point are consecutive) */
	private long sample(long index) {
		long bit = index * bitsPerSample;
		long value = 0;
		for (int i = 0; i < bitsPerSample; i++, bit++) {
			int pos = (int) (bit >> 3);
			int b = pos < samples.limit() ? samples.get(pos) & 0xff : 0;
			value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
		}
		return value;
	}

	float[] evaluate(float[] input) {
		int m = size.length;
		int n = range.length / 2;
		float[] e = new float[m];
		int[] lo = new int[m];
		float[] frac = new float[m];
		for (int i = 0; i < m; i++) {
			float x = i < input.length ? input[i] : 0;
			x = Math.max(domain[2 * i], Math.min(domain[2 * i + 1], x));
			e[i] = interpolate(x, domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
			e[i] = Math.max(0, Math.min(size[i] - 1, e[i]));
			lo[i] = Math.min((int) Math.floor(e[i]), Math.max(0, size[i] - 2));
			frac[i] = size[i] > 1 ? e[i] - lo[i] : 0;
		}
		float max = (float) ((1L << bitsPerSample) - 1);
		float[] out = new float[n];
		// Multilinear interpolation over the 2^m corners around the point
		for (int corner = 0; corner < (1 << m); corner++) {
			float weight = 1;
			long index = 0;
			long stride = 1;
			for (int i = 0; i < m; i++) {
				int up = (corner >> i) & 1;
				if (up == 1 && size[i] < 2) {
					weight = 0;
				}
				weight *= up == 1 ? frac[i] : 1 - frac[i];
				index += (lo[i] + up) * stride;
				stride *= size[i];
			}
			if (weight == 0) {
				continue;
			}
			for (int j = 0; j < n; j++) {
				out[j] += weight * sample(index * n + j);
			}
		}
		for (int j = 0; j < n; j++) {
			out[j] = interpolate(out[j], 0, max, decode[2 * j], decode[2 * j + 1]);
			out[j] = Math.max(range[2 * j], Math.min(range[2 * j + 1], out[j]));
		}
		return out;
	}
}

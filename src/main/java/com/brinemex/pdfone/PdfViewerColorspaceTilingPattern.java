package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A tiling pattern (PatternType 1) read from its stream: the cell geometry and the cell content,
 * which the processor runs between the StartOfPattern and EndOfPattern pseudo-operators.
 */
class PdfViewerColorspaceTilingPattern {

	int paintType;
	int tilingType;
	AffineTransform matrix;
	double[] bBox;
	double xStep;
	double yStep;
	PdfObject resources;

	/** The cell content, framed by the pseudo-operators and kept inside q ... Q */
	ByteArrayOutputStream content;

	PdfViewerColorspaceTilingPattern(PdfObject pattern, PdfTokenProcessor tp) throws IOException, PdfException {
		PdfStream stream = (PdfStream) pattern;
		PdfDict dict = stream.dictionary;
		paintType = number(dict, "PaintType", tp).getInt();
		tilingType = number(dict, "TilingType", tp).getInt();
		xStep = number(dict, "XStep", tp).getVal();
		yStep = number(dict, "YStep", tp).getVal();
		float[] f = PdfFunctionSampled.floats(dict, "BBox", tp);
		bBox = new double[] { f[0], f[1], f[2], f[3] };
		f = PdfFunctionSampled.floats(dict, "Matrix", tp);
		if (f == null) {
			f = new float[] { 1, 0, 0, 1, 0, 0 };
		}
		matrix = new AffineTransform(f[0], -f[1], -f[2], f[3], f[4], -f[5]);
		resources = dict.getValue(new PdfName("Resources"));

		tp.applyFilters(stream);
		byte[] cell = PdfFilter.bytes(stream.buffer);

		content = new ByteArrayOutputStream();
		content.write(latin1("\nStartOfPattern\nq\n"));
		// the cell image starts at the lower left corner of the bounding box
		double x0 = Math.min(bBox[0], bBox[2]);
		double y0 = Math.min(bBox[1], bBox[3]);
		if (x0 != 0 || y0 != 0) {
			content.write(latin1("1 0 0 1 " + (-x0) + " " + (-y0) + " cm\n"));
		}
		content.write(cell);
		content.write(latin1("\nQ\nEndOfPattern\n"));
	}

	private static PdfNumber number(PdfDict dict, String key, PdfTokenProcessor tp) throws IOException, PdfException {
		return (PdfNumber) tp.page.document.reader.resolve(dict.getValue(new PdfName(key)));
	}

	private static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}

package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Type3 font: each glyph is a content stream (a CharProcs entry) that the token processor runs
 * in glyph space, mapped to text space by fontMatrix.
 */
class PdfViewerFontType3 extends PdfViewerFont {
	/** FontMatrix, six numbers */
	double[] fontMatrix;
	/** Glyph name to glyph procedure stream */
	PdfDict charProcs;
	/** The font's Resources, used while its glyph procedures run */
	PdfDict resources;
	/**
	 * 1000 * fontMatrix[0]: glyph-space units per thousandth of text space, the divisor of TJ
	 * adjustments and spacing in glyph space. 1 for the usual [0.001 0 0 0.001 0 0].
	 */
	float widthUnits = 1;
	/** The page whose document resolves the glyph procedures */
	private PdfPage page;
	/** Integer code to the list of the inline images its procedure draws, in order */
	private HashMap inlineImages = new HashMap();

	PdfViewerFontType3(PdfPage page) {
		this.page = page;
		fontType = 3;
	}

	/**
	 * The decoded content of the glyph procedure of a code, found by the code's Differences name
	 * in CharProcs. An empty array when the code has no procedure.
	 */
	synchronized byte[] getCharProc(char code) throws IOException, PdfException {
		String glyphName = getGlyphName(code, false);
		if (glyphName == null || charProcs == null)
			return new byte[0];
		PdfObject charProc = page.document.reader.resolve(charProcs.getValue(new PdfName(glyphName)));
		if (!(charProc instanceof PdfStream))
			return new byte[0];
		PdfStream stream = (PdfStream) charProc;
		PdfFilter.decompress(stream);
		return PdfFilter.bytes(stream.buffer);
	}

	/**
	 * The index-th inline image drawn by the procedure of a code, or null when it was not kept yet.
	 */
	synchronized Object getType3CharInlineImage(int charCode, int index) {
		ArrayList images = (ArrayList) inlineImages.get(new Integer(charCode));
		if (images == null || index < 0 || index >= images.size())
			return null;
		return images.get(index);
	}

	/**
	 * Keeps the next inline image of the procedure of a code.
	 */
	synchronized void addType3CharInlineImage(int charCode, PdfViewerImage image) {
		ArrayList images = (ArrayList) inlineImages.get(new Integer(charCode));
		if (images == null) {
			images = new ArrayList();
			inlineImages.put(new Integer(charCode), images);
		}
		images.add(image);
	}
}

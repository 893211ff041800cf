package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * What an image XObject or inline image dictionary says about its samples, read when the
 * processor meets the image; the samples themselves are decoded when the page draws it.
 */
class PdfViewerImageAttributues {

	/** The XObject's stream, resolved again when the image is drawn; null for inline images */
	PdfIndirectReference reference;
	PdfTokenProcessor tokenProcessor;
	boolean inline;
	PdfStream inlineStream;

	/** Codes of the /Filter chain (see PdfTokenProcessor.getFilterCodes), never empty */
	int[] filterCodes;

	/** /DecodeParms of the last filter, or null */
	PdfDict decodeParms;

	boolean imageMask;

	/** Colour an image mask is painted in: the fill colour when the image was met */
	Color maskColor;

	PdfViewerColorspace colorSpace;
	int width;
	int height;
	int bitsPerComponent;

	/** /Decode, or null for the default */
	float[] decode;

	/** /SMask as alpha, one byte a pixel at the image's size; null when there is none */
	SoftMask softMask;

	/** /Mask as a stencil image or a colour key range; null when there is none */
	Mask mask;

	static class SoftMask {
		ByteBuffer data;
		int width;
		int height;
	}

	static class Mask {
		/** An image mask: where it paints, the image shows */
		PdfViewerImage stencil;

		/** min and max of each component's raw sample value; samples inside all ranges are not painted */
		int[] colorKeyRange;
	}

	PdfViewerImageAttributues(PdfStream stream, PdfTokenProcessor tp, boolean isInline) throws IOException, PdfException {
		tokenProcessor = tp;
		inline = isInline;
		if (isInline) {
			inlineStream = stream;
		} else {
			reference = new PdfIndirectReference(stream.objectNumber, stream.generation);
		}
		PdfDict dict = stream.dictionary;

		PdfObject filter = value(dict, "Filter");
		filterCodes = PdfTokenProcessor.getFilterCodes(filter);
		if (filterCodes.length == 0) {
			filterCodes = new int[] { 0 };
		}
		PdfObject parms = value(dict, "DecodeParms");
		if (parms instanceof PdfArray) {
			ArrayList list = ((PdfArray) parms).getList();
			parms = list.isEmpty() ? null : resolve((PdfObject) list.get(list.size() - 1));
		}
		if (parms instanceof PdfDict) {
			decodeParms = (PdfDict) parms;
		}

		width = ((PdfNumber) value(dict, "Width")).getInt();
		height = ((PdfNumber) value(dict, "Height")).getInt();
		PdfObject im = value(dict, "ImageMask");
		imageMask = im instanceof PdfBoolean && ((PdfBoolean) im).value;
		PdfObject bpc = value(dict, "BitsPerComponent");
		bitsPerComponent = imageMask ? 1 : (bpc instanceof PdfNumber ? ((PdfNumber) bpc).getInt() : 8);
		if (imageMask) {
			maskColor = tp.brush.fillColor;
		} else {
			PdfObject cs = value(dict, "ColorSpace");
			if (cs instanceof PdfName) {
				colorSpace = PdfViewerColorspace.resolveSpace(cs, tp);
			} else if (cs != null) {
				colorSpace = tp.getColorspace(cs);
			}
		}
		PdfObject d = value(dict, "Decode");
		if (d instanceof PdfArray) {
			ArrayList list = ((PdfArray) d).getList();
			decode = new float[list.size()];
			for (int i = 0; i < decode.length; i++) {
				decode[i] = ((PdfNumber) resolve((PdfObject) list.get(i))).getFloat();
			}
		}

		PdfObject sm = value(dict, "SMask");
		if (sm instanceof PdfStream) {
			BufferedImage smImage = tp.createImage((PdfStream) sm).constructImage();
			if (smImage != null) {
				softMask = new SoftMask();
				softMask.width = width;
				softMask.height = height;
				softMask.data = ByteBuffer.wrap(graySamples(smImage, width, height));
			}
		}
		PdfObject m = value(dict, "Mask");
		if (m instanceof PdfStream) {
			mask = new Mask();
			mask.stencil = tp.createImage((PdfStream) m);
		} else if (m instanceof PdfArray) {
			ArrayList list = ((PdfArray) m).getList();
			mask = new Mask();
			mask.colorKeyRange = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				mask.colorKeyRange[i] = ((PdfNumber) resolve((PdfObject) list.get(i))).getInt();
			}
		}
	}

	private PdfObject resolve(PdfObject o) throws IOException, PdfException {
		return tokenProcessor.page.document.reader.resolve(o);
	}

	private PdfObject value(PdfDict dict, String key) throws IOException, PdfException {
		return resolve(dict.getValue(new PdfName(key)));
	}

	/** The gray level of each pixel, nearest sample, at width by height */
	static byte[] graySamples(BufferedImage image, int width, int height) {
		byte[] data = new byte[width * height];
		Raster raster = image.getRaster();
		boolean gray = raster.getNumBands() == 1 && raster.getSampleModel().getSampleSize(0) == 8;
		for (int y = 0; y < height; y++) {
			int sy = y * image.getHeight() / height;
			for (int x = 0; x < width; x++) {
				int sx = x * image.getWidth() / width;
				data[y * width + x] = (byte) (gray ? raster.getSample(sx, sy, 0) : image.getRGB(sx, sy) & 0xff);
			}
		}
		return data;
	}
}

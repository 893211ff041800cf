package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A CCITT Group 3 or Group 4 fax image. The fax data is wrapped in a minimal TIFF file made from
 * the /DecodeParms and decoded by the TIFF reader of javax.imageio; the black and white pixels then
 * become 1-bit samples (black 0 unless /BlackIs1) that go through buildFromSamples, so the colour
 * space, /Decode and /ImageMask apply as for any other image.
 */
class PdfViewerImageTypeCCITT extends PdfViewerImage {

	PdfViewerImageTypeCCITT(PdfViewerImageAttributues attributes) {
		super(attributes);
	}

	public BufferedImage constructImage() {
		super.constructImage();
		if (stream == null) {
			return null;
		}
		ImageReader reader = null;
		try {
			int k = 0;
			int columns = 1728;
			int rows = attributes.height;
			boolean blackIs1 = false;
			boolean byteAlign = false;
			PdfDict parms = attributes.decodeParms;
			if (parms != null) {
				PdfObject o;
				if ((o = parms.getValue(new PdfName("K"))) instanceof PdfNumber) {
					k = ((PdfNumber) o).getInt();
				}
				if ((o = parms.getValue(new PdfName("Columns"))) instanceof PdfNumber) {
					columns = ((PdfNumber) o).getInt();
				}
				if ((o = parms.getValue(new PdfName("Rows"))) instanceof PdfNumber) {
					rows = ((PdfNumber) o).getInt();
				}
				if ((o = parms.getValue(new PdfName("BlackIs1"))) instanceof PdfBoolean) {
					blackIs1 = ((PdfBoolean) o).value;
				}
				if ((o = parms.getValue(new PdfName("EncodedByteAlign"))) instanceof PdfBoolean) {
					byteAlign = ((PdfBoolean) o).value;
				}
			}
			byte[] fax = PdfFilter.bytes(stream.buffer);

			reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff(fax, columns, rows, k, byteAlign))));
			BufferedImage faxImage = reader.read(0);

			int width = attributes.width;
			int height = attributes.height;
			int stride = (width + 7) / 8;
			byte[] samples = new byte[stride * height];
			for (int y = 0; y < height && y < faxImage.getHeight(); y++) {
				for (int x = 0; x < width && x < faxImage.getWidth(); x++) {
					boolean black = (faxImage.getRGB(x, y) & 0xff) < 128;
					if (black == blackIs1) {
						samples[y * stride + x / 8] |= 0x80 >> (x % 8);
					}
				}
			}
			return buildFromSamples(ByteBuffer.wrap(samples));
		} catch (Exception e) {
			attributes.tokenProcessor.handleError(e);
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
		return null;
	}

	/**
	 * A little-endian TIFF file of one strip holding the fax data: compression 4 (T.6) for K < 0,
	 * else 3 (T.4, two-dimensional when K > 0).
	 */
	private static byte[] tiff(byte[] fax, int columns, int rows, int k, boolean byteAlign) throws IOException {
		int[][] tags = {
				{ 256, 4, columns },
				{ 257, 4, rows },
				{ 258, 3, 1 },
				{ 259, 3, k < 0 ? 4 : 3 },
				{ 262, 3, 0 },
				{ 273, 4, 0 },
				{ 277, 3, 1 },
				{ 278, 4, rows },
				{ 279, 4, fax.length },
				{ k < 0 ? 293 : 292, 4, k < 0 ? 0 : ((k > 0 ? 1 : 0) | (byteAlign ? 4 : 0)) } };
		int dataOffset = 8 + 2 + tags.length * 12 + 4;
		tags[5][2] = dataOffset;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0 });
		writeShort(out, tags.length);
		for (int i = 0; i < tags.length; i++) {
			writeShort(out, tags[i][0]);
			writeShort(out, tags[i][1]);
			writeInt(out, 1);
			if (tags[i][1] == 3) {
				writeShort(out, tags[i][2]);
				writeShort(out, 0);
			} else {
				writeInt(out, tags[i][2]);
			}
		}
		writeInt(out, 0);
		out.write(fax);
		return out.toByteArray();
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		writeShort(out, v & 0xffff);
		writeShort(out, (v >> 16) & 0xffff);
	}
}

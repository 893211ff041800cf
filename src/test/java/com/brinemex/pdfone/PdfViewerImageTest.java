package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/**
 * Images drawn by a PdfViewerPage: each test places one image over the square 100..180 x 10..90
 * of a 200 x 100 page and checks its pixels the right way up (top row first in the data).
 */
public class PdfViewerImageTest {

	private static final String PLACE = "q 80 0 0 80 100 10 cm /Im1 Do Q";

	/**
	 * Renders a page whose /Im1 is the image made by addImage, after the content before; the page is
	 * drawn twice, as the viewer draws it again on every scroll and zoom, and the second drawing is returned
	 */
	private static BufferedImage render(TestPdf pdf, int image, String before) throws Exception {
		pdf.addPage("/MediaBox [0 0 200 100]", "<< /XObject << /Im1 " + image + " 0 R >> >>", before + PLACE);
		PdfDocument doc = RenderTestSupport.load(pdf);
		RenderTestSupport.render(doc, 1);
		return RenderTestSupport.render(doc, 1);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static final String IMAGE = "<< /Type /XObject /Subtype /Image ";

	/** Asserts the four quadrants of the placed image: top left, top right, bottom left, bottom right */
	private static void assertQuadrants(BufferedImage img, int[] tl, int[] tr, int[] bl, int[] br) {
		assertColor("top left", img, 120, 70, tl[0], tl[1], tl[2]);
		assertColor("top right", img, 160, 70, tr[0], tr[1], tr[2]);
		assertColor("bottom left", img, 120, 30, bl[0], bl[1], bl[2]);
		assertColor("bottom right", img, 160, 30, br[0], br[1], br[2]);
	}

	private static final int[] RED = { 255, 0, 0 }, GREEN = { 0, 255, 0 }, BLUE = { 0, 0, 255 }, YELLOW = { 255, 255, 0 },
			WHITE = { 255, 255, 255 }, BLACK = { 0, 0, 0 };

	@Test
	public void drawsEightBitRgb() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addFlateStream(IMAGE + "/Width 2 /Height 2 /ColorSpace /DeviceRGB /BitsPerComponent 8 >>",
				bytes(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0));
		assertQuadrants(render(pdf, im, ""), RED, GREEN, BLUE, YELLOW);
	}

	@Test
	public void drawsOneBitGray() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 2 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 1 >>", bytes(0x40, 0x80));
		assertQuadrants(render(pdf, im, ""), BLACK, WHITE, WHITE, BLACK);
	}

	@Test
	public void drawsFourBitIndexedWithOddWidth() throws Exception {
		TestPdf pdf = new TestPdf();
		// 3 pixels a row: each row ends with a padding nibble
		int im = pdf.addStream(IMAGE + "/Width 3 /Height 2 /BitsPerComponent 4"
				+ " /ColorSpace [/Indexed /DeviceRGB 3 <FF0000 00FF00 0000FF FFFF00>] >>", bytes(0x01, 0x20, 0x32, 0x10));
		BufferedImage img = render(pdf, im, "");
		assertColor("index 0", img, 110, 70, 255, 0, 0);
		assertColor("index 1", img, 140, 70, 0, 255, 0);
		assertColor("index 2", img, 170, 70, 0, 0, 255);
		assertColor("second row, index 3", img, 110, 30, 255, 255, 0);
		assertColor("second row, index 2", img, 140, 30, 0, 0, 255);
		assertColor("second row, index 1", img, 170, 30, 0, 255, 0);
	}

	@Test
	public void drawsEightBitIndexedOverCmyk() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 2 /Height 2 /BitsPerComponent 8"
				+ " /ColorSpace [/Indexed /DeviceCMYK 3 <FF000000 00FF0000 000000FF 00000000>] >>", bytes(0, 1, 2, 3));
		assertQuadrants(render(pdf, im, ""), new int[] { 0, 173, 239 }, new int[] { 236, 0, 140 }, new int[] { 35, 31, 32 }, WHITE);
	}

	@Test
	public void paintsImageMaskInFillColour() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 2 /Height 2 /ImageMask true >>", bytes(0x40, 0x80));
		assertQuadrants(render(pdf, im, "0 0 1 rg "), BLUE, WHITE, WHITE, BLUE);
	}

	@Test
	public void appliesSoftMask() throws Exception {
		TestPdf pdf = new TestPdf();
		int sm = pdf.addStream(IMAGE + "/Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8 >>", bytes(255, 0));
		int im = pdf.addStream(IMAGE + "/Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /SMask " + sm + " 0 R >>",
				bytes(255, 0, 0, 255, 0, 0));
		assertQuadrants(render(pdf, im, "0 1 0 rg 100 10 80 80 re f "), RED, GREEN, RED, GREEN);
	}

	@Test
	public void appliesColourKeyMask() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 2 /Height 1 /BitsPerComponent 8 /Mask [1 1]"
				+ " /ColorSpace [/Indexed /DeviceRGB 1 <FF0000 0000FF>] >>", bytes(0, 1));
		assertQuadrants(render(pdf, im, "0 1 0 rg 100 10 80 80 re f "), RED, GREEN, RED, GREEN);
	}

	/** Renders an Indexed image over a green square; key (/SMask or /Mask, or null) names a mask stream of maskDict and maskData */
	private static BufferedImage indexed(String dict, String space, byte[] data, String key, String maskDict, byte[] maskData) throws Exception {
		TestPdf pdf = new TestPdf();
		String mask = key == null ? "" : key + " " + pdf.addStream(IMAGE + maskDict + " >>", maskData) + " 0 R";
		int im = pdf.addStream(IMAGE + dict + " /ColorSpace [/Indexed " + space + "] " + mask + " >>", data);
		return render(pdf, im, "0 1 0 rg 100 10 80 80 re f ");
	}

	@Test
	public void drawsIndexedImagesOfEachDepthWithMasksOverGrayAndCmyk() throws Exception {
		String cmyk = "/DeviceCMYK 3 <FF000000 00FF0000 000000FF 00000000>", w2 = "/Width 2 /Height 2 /BitsPerComponent ";
		String smask = "/Width 2 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 8";
		int[] cyan = { 0, 173, 239 }, magenta = { 236, 0, 140 }, black = { 35, 31, 32 };
		assertQuadrants(indexed(w2 + 2, cmyk, bytes(0x10, 0xB0), null, null, null), cyan, magenta, black, WHITE);
		assertQuadrants(indexed(w2 + 4, cmyk, bytes(0x01, 0x23), null, null, null), cyan, magenta, black, WHITE);
		assertQuadrants(indexed(w2 + 2, "/DeviceGray 3 <00 55 AA FF>", bytes(0x10, 0xB0), null, null, null), BLACK,
				new int[] { 85, 85, 85 }, new int[] { 170, 170, 170 }, WHITE);
		// the /SMask hides the top left pixel
		assertQuadrants(indexed(w2 + 4, cmyk, bytes(0x01, 0x23), "/SMask", smask, bytes(0, 255, 255, 255)), GREEN, magenta, black, WHITE);
		assertQuadrants(indexed(w2 + 8, cmyk, bytes(0, 1, 2, 3), "/SMask", smask, bytes(0, 255, 255, 255)), GREEN, magenta, black, WHITE);
		assertQuadrants(indexed("/Width 3 /Height 2 /BitsPerComponent 1", "/DeviceRGB 1 <FF0000 0000FF>", bytes(0x40, 0xA0), "/SMask",
				"/Width 3 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 8", bytes(0, 255, 255, 255, 255, 255)), GREEN, RED, BLUE, BLUE);
		// the colour key hides index 1, then index 0
		assertQuadrants(indexed(w2 + "1 /Mask [1 1]", cmyk, bytes(0x40, 0x80), null, null, null), cyan, GREEN, GREEN, cyan);
		assertQuadrants(indexed(w2 + "1 /Mask [0 0]", cmyk, bytes(0x40, 0x80), null, null, null), GREEN, magenta, magenta, GREEN);
		// 4-bit data with bytes past the last row
		assertQuadrants(indexed(w2 + 4, cmyk, bytes(0x01, 0x23, 0, 0, 0), null, null, null), cyan, magenta, black, WHITE);
		assertQuadrants(indexed(w2 + 4, cmyk, bytes(0x01, 0x23, 0, 0, 0), "/SMask", smask, bytes(0, 255, 255, 255)), GREEN, magenta, black, WHITE);
	}

	@Test
	public void drawsStencilMaskedIndexedImagesAndMaskedGrayJpeg() throws Exception {
		// the stencil hides the top left and bottom right pixels, at 8 and at 1 bit a component
		String stencil = "/Width 3 /Height 2 /ImageMask true", rgb = "/DeviceRGB 3 <FF0000 00FF00 0000FF FFFF00>";
		assertQuadrants(indexed("/Width 3 /Height 2 /BitsPerComponent 8", rgb, bytes(0, 1, 2, 3, 2, 1), "/Mask", stencil,
				bytes(0x80, 0x20)), GREEN, BLUE, YELLOW, GREEN);
		// a stencil of twice the image's size, then of half its size
		assertQuadrants(indexed("/Width 3 /Height 2 /BitsPerComponent 8", rgb, bytes(0, 1, 2, 3, 2, 1), "/Mask",
				"/Width 6 /Height 4 /ImageMask true", bytes(0xC0, 0xC0, 0x0C, 0x0C)), GREEN, BLUE, YELLOW, GREEN);
		assertQuadrants(indexed("/Width 6 /Height 4 /BitsPerComponent 8", rgb, bytes(0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1,
				3, 3, 2, 2, 1, 1), "/Mask", stencil, bytes(0x80, 0x20)), GREEN, BLUE, YELLOW, GREEN);
		assertQuadrants(indexed("/Width 3 /Height 2 /BitsPerComponent 1", "/DeviceRGB 1 <FF0000 0000FF>", bytes(0x40, 0xA0), "/Mask",
				stencil, bytes(0x80, 0x20)), GREEN, RED, BLUE, GREEN);
		// an opaque /SMask leaves the gray of a gray JPEG as it is
		TestPdf pdf = new TestPdf();
		int sm = pdf.addStream(IMAGE + "/Width 1 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8 >>", bytes(255));
		int im = pdf.addStream(IMAGE + "/Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /DCTDecode /SMask "
				+ sm + " 0 R >>", jpeg(quadrants(1, new int[][] { { 100 }, { 100 }, { 100 }, { 100 } })));
		int[] gray = { 100, 100, 100 };
		assertQuadrants(render(pdf, im, ""), gray, gray, gray, gray);
	}

	/** A 16 x 16 JPEG of the raster: 3 bands as an RGB image, 1 band as gray, 4 bands as CMYK */
	private static byte[] jpeg(WritableRaster raster) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		if (raster.getNumBands() == 3) {
			BufferedImage rgb = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			rgb.getRaster().setRect(raster);
			writer.write(rgb);
		} else {
			writer.write(null, new IIOImage(raster, null, null), null);
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Quadrant colours tl, tr, bl, br as samples of bands components */
	private static WritableRaster quadrants(int bands, int[][] colours) {
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 16, bands, null);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				r.setPixel(x, y, colours[(y < 8 ? 0 : 2) + (x < 8 ? 0 : 1)]);
		return r;
	}

	@Test
	public void drawsDctImage() throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode >>",
				jpeg(quadrants(3, new int[][] { RED, GREEN, BLUE, YELLOW })));
		assertQuadrants(render(pdf, im, ""), RED, GREEN, BLUE, YELLOW);
	}

	private static final int[][] CMYK = { { 255, 0, 0, 0 }, { 0, 255, 0, 0 }, { 0, 0, 0, 255 }, { 0, 0, 0, 0 } };

	/** Renders a 16 x 16 DeviceCMYK JPEG and checks the CMYK quadrants */
	private static void assertCmykQuadrants(byte[] jpeg) throws Exception {
		TestPdf pdf = new TestPdf();
		int im = pdf.addStream(IMAGE + "/Width 16 /Height 16 /ColorSpace /DeviceCMYK /BitsPerComponent 8 /Filter /DCTDecode >>", jpeg);
		// the processor's and the image's CMYK conversion (interpolated corners of the CMYK cube)
		assertQuadrants(render(pdf, im, ""), new int[] { 0, 173, 239 }, new int[] { 236, 0, 140 }, new int[] { 35, 31, 32 }, WHITE);
	}

	@Test
	public void drawsCmykDctImage() throws Exception {
		assertCmykQuadrants(jpeg(quadrants(4, CMYK)));
	}

	@Test
	public void drawsYcckDctImage() throws Exception {
		// Y, Cb, Cr of the complements of C, M, Y, then K, marked as YCCK by an Adobe marker (transform 2)
		int[][] ycck = new int[4][];
		for (int i = 0; i < 4; i++) {
			double r = 255 - CMYK[i][0], g = 255 - CMYK[i][1], b = 255 - CMYK[i][2];
			ycck[i] = new int[] { (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b),
					(int) Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128),
					(int) Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128), CMYK[i][3] };
		}
		byte[] jpeg = jpeg(quadrants(4, ycck));
		byte[] adobe = bytes(0xFF, 0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 2);
		byte[] marked = new byte[jpeg.length + adobe.length];
		System.arraycopy(jpeg, 0, marked, 0, 2);
		System.arraycopy(adobe, 0, marked, 2, adobe.length);
		System.arraycopy(jpeg, 2, marked, 2 + adobe.length, jpeg.length - 2);
		assertCmykQuadrants(marked);
	}

	@Test
	public void drawsCcittGroup4Image() throws Exception {
		TestPdf pdf = new TestPdf();
		// 16 x 8 fax image (libtiff, Group 4): top half black on the left, bottom half black on the right
		int im = pdf.addStream(IMAGE + "/Width 16 /Height 8 /ColorSpace /DeviceGray /BitsPerComponent 1"
				+ " /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 8 >> >>",
				bytes(0x26, 0xa2, 0xff, 0xe6, 0x62, 0xfe, 0x00, 0x20, 0x02));
		assertQuadrants(render(pdf, im, ""), BLACK, WHITE, WHITE, BLACK);
	}

	@Test
	public void drawsJpxImage() throws Exception {
		TestPdf pdf = new TestPdf();
		ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
		InputStream in = getClass().getResourceAsStream("quadrants.jp2");
		for (int b; (b = in.read()) != -1;)
			jp2.write(b);
		in.close();
		int im = pdf.addStream(IMAGE + "/Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /JPXDecode >>",
				jp2.toByteArray());
		assertQuadrants(render(pdf, im, ""), RED, GREEN, BLUE, YELLOW);
	}

	@Test
	public void drawsInlineImage() throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 200 100]", null,
				"q 80 0 0 80 100 10 cm BI /W 2 /H 2 /CS /RGB /BPC 8 /F /AHx ID FF0000 00FF00 0000FF FFFF00> EI Q");
		assertQuadrants(RenderTestSupport.render(RenderTestSupport.load(pdf), 1), RED, GREEN, BLUE, YELLOW);
	}
}

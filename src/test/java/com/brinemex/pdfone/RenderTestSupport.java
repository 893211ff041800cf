package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Renders test pages the way a render to an image does (a PdfViewerPage made from the document
 * alone, drawn into a BufferedImage at 72 dpi) and reads the picture back in PDF coordinates.
 */
final class RenderTestSupport {

	private RenderTestSupport() {
	}

	static PdfDocument load(TestPdf pdf) throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.load(pdf.toBytes());
		return doc;
	}

	/** Page pageNo (1-based) of doc on a white image of the page's size in points */
	static BufferedImage render(PdfDocument doc, int pageNo) throws Exception {
		PdfViewerPage page = new PdfViewerPage(doc, pageNo);
		BufferedImage img = new BufferedImage(page.getPageWidth(), page.getPageHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		page.drawPage(g, new Point2D.Double(0, 0), 1, 1);
		g.dispose();
		return img;
	}

	/** The colour at PDF point (x, y), y counted up from the bottom of the page */
	static Color at(BufferedImage img, int x, int y) {
		return new Color(img.getRGB(x, img.getHeight() - 1 - y));
	}

	/** Whether c is within tol of (r, g, b) in every channel */
	static boolean near(Color c, int r, int g, int b, int tol) {
		return Math.abs(c.getRed() - r) <= tol && Math.abs(c.getGreen() - g) <= tol && Math.abs(c.getBlue() - b) <= tol;
	}

	/** Asserts that the colour at PDF point (x, y) is within 40 of (r, g, b) */
	static void assertColor(String what, BufferedImage img, int x, int y, int r, int g, int b) {
		Color c = at(img, x, y);
		if (!near(c, r, g, b, 40))
			throw new AssertionError(what + " at (" + x + "," + y + "): expected (" + r + "," + g + "," + b + ") but was ("
					+ c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")");
	}

	/**
	 * Asserts which channels of the colour at PDF point (x, y) are high (120 or more) and which are
	 * low (90 or less); for CMYK colours, whose RGB values depend on the conversion used
	 */
	static void assertHue(String what, BufferedImage img, int x, int y, boolean r, boolean g, boolean b) {
		Color c = at(img, x, y);
		int[] v = { c.getRed(), c.getGreen(), c.getBlue() };
		boolean[] high = { r, g, b };
		for (int i = 0; i < 3; i++)
			if (high[i] ? v[i] < 120 : v[i] > 90)
				throw new AssertionError(what + " at (" + x + "," + y + "): unexpected colour (" + v[0] + "," + v[1] + ","
						+ v[2] + ")");
	}

	/**
	 * Bounds, in PDF coordinates, of the pixels inside the PDF rectangle [x0, x1] x [y0, y1] that
	 * are not white (any channel below 160); null when there are none.
	 */
	static Rectangle ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		Rectangle r = null;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++) {
				Color c = at(img, x, y);
				if (c.getRed() < 160 || c.getGreen() < 160 || c.getBlue() < 160) {
					if (r == null)
						r = new Rectangle(x, y, 1, 1);
					else
						r.add(new Rectangle(x, y, 1, 1));
				}
			}
		return r;
	}

	/** Number of pixels inside the PDF rectangle within 60 of (r, g, b) */
	static int count(BufferedImage img, int x0, int y0, int x1, int y1, int r, int g, int b) {
		int n = 0;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (near(at(img, x, y), r, g, b, 60))
					n++;
		return n;
	}

	/** The trial watermark: red and blue text along the left edge of the page */
	static boolean hasWatermark(BufferedImage img) {
		int h = img.getHeight() - 1;
		return count(img, 0, 0, 40, h, 255, 0, 0) > 20 && count(img, 0, 0, 40, h, 0, 0, 255) > 20;
	}
}

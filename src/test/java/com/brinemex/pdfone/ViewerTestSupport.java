package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * A PdfViewer driven without a window: it is given a size and made displayable with addNotify, so
 * that it lays itself out; its Swing work is waited for, and it is painted into an image.
 */
final class ViewerTestSupport {

	/** Fill colour of page n is COLORS[(n - 1) % 5]: red, green, blue, yellow, magenta */
	static final int[] COLORS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff };

	private ViewerTestSupport() {
	}

	/** A document of 300 x 400 pages, each filled (inside a 20 pt margin) with its colour */
	static TestPdf pdf(int pages) {
		TestPdf pdf = new TestPdf();
		for (int i = 0; i < pages; i++) {
			Color c = new Color(COLORS[i % 5]);
			pdf.addPage("/MediaBox [0 0 300 400]", c.getRed() / 255 + " " + c.getGreen() / 255 + " " + c.getBlue() / 255
					+ " rg 20 20 260 360 re f");
		}
		return pdf;
	}

	/** A 600 x 700 viewer, displayable without a window */
	static PdfViewer viewer() {
		PdfViewer v = new PdfViewer();
		v.setSize(600, 700);
		v.addNotify();
		return v;
	}

	/** Runs the Swing work the viewer has queued, laying it out in between */
	static void settle(final PdfViewer v) throws Exception {
		for (int i = 0; i < 4; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					v.validate();
				}
			});
		}
	}

	static PdfViewerPageRenderer renderer(PdfViewer v, int page) {
		return (PdfViewerPageRenderer) v.pageRenderers.get(page - 1);
	}

	/** Top-left of a page in the coordinates of the scrolled page area */
	static Point origin(PdfViewer v, int page) {
		return SwingUtilities.convertPoint(renderer(v, page), 0, 0, v.pageContainer);
	}

	/**
	 * The viewer as painted once its current page is in the page cache (the first paint asks for
	 * the page, the pool renders it).
	 */
	static BufferedImage paint(PdfViewer v) throws Exception {
		settle(v);
		BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 2; i++) {
			Graphics2D g = img.createGraphics();
			v.paint(g);
			g.dispose();
			long end = System.currentTimeMillis() + 10000;
			while (!v.cachedPages.containsKey(new Integer(v.getCurrentPage())) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			settle(v);
		}
		return img;
	}

	/** The colour of the viewer's picture at (x, y), as 0xRRGGBB */
	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xffffff;
	}
}

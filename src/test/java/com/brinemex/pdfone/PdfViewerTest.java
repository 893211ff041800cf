package com.brinemex.pdfone;

import static com.brinemex.pdfone.ViewerTestSupport.origin;
import static com.brinemex.pdfone.ViewerTestSupport.paint;
import static com.brinemex.pdfone.ViewerTestSupport.pdf;
import static com.brinemex.pdfone.ViewerTestSupport.renderer;
import static com.brinemex.pdfone.ViewerTestSupport.rgb;
import static com.brinemex.pdfone.ViewerTestSupport.settle;
import static com.brinemex.pdfone.ViewerTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * PdfViewer without a window: loading from every source, navigation, zoom, rotation, page views,
 * layouts, dpi and the display settings applied at load.
 */
public class PdfViewerTest {

	private static void assertFails(String key, Action action) throws Exception {
		try {
			action.run();
			fail("expected " + key);
		} catch (PdfException e) {
			assertEquals(PdfMessages.getString(key), e.getMessage());
		}
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the event thread, so that no queued Swing work runs in between its calls */
	private static void onEventThread(final Action action) throws Exception {
		final Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	@Test
	public void loadsFromEverySourceAndCloses() throws Exception {
		final byte[] bytes = pdf(5).toBytes();
		File file = File.createTempFile("viewer", ".pdf");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		PdfDocument doc = new PdfDocument();
		doc.load(bytes);
		final PdfViewer v = viewer();
		for (int i = 0; i < 5; i++) {
			FileInputStream in = new FileInputStream(file);
			if (i == 0) v.loadDocument(file.getPath());
			else if (i == 1) v.loadDocument(file);
			else if (i == 2) v.loadDocument(in);
			else if (i == 3) v.loadDocument(bytes);
			else v.loadDocument(doc);
			in.close();
			settle(v);
			assertEquals(5, v.getPageCount());
			assertEquals(1, v.getCurrentPage());
			if (i == 3) {
				// page 1 (red) at the top of the view
				Point p = origin(v, 1);
				assertEquals(0xff0000, rgb(paint(v), p.x + 100, p.y + 100));
			}
			v.closeDocument();
		}
		doc.close();

		v.loadDocument(bytes);
		assertFails("document_not_closed_in_viewer", new Action() {
			public void run() throws Exception {
				v.loadDocument(pdf(2).toBytes());
			}
		});

		// setDocument attaches a document, refresh shows it; loading new content into it shows that
		PdfDocument other = new PdfDocument();
		other.load(pdf(3).toBytes());
		v.setDocument(other);
		v.refresh();
		settle(v);
		assertEquals(3, v.getPageCount());
		other.load(pdf(2).toBytes());
		settle(v);
		assertEquals(2, v.getPageCount());

		v.dispose();
		assertEquals(0, v.getPageCount());
		assertNull(v.threadPool);
	}

	@Test
	public void navigatesBetweenPages() throws Exception {
		final PdfViewer v = viewer();
		v.loadDocument(pdf(5).toBytes());
		settle(v);
		v.nextPage();
		settle(v);
		assertEquals(2, v.getCurrentPage());
		v.lastPage();
		settle(v);
		assertEquals(5, v.getCurrentPage());
		v.previousPage();
		settle(v);
		assertEquals(4, v.getCurrentPage());
		v.firstPage();
		settle(v);
		assertEquals(1, v.getCurrentPage());
		v.setCurrentPage(3);
		settle(v);
		assertEquals(3, v.getCurrentPage());
		assertEquals(0xff, rgb(paint(v), origin(v, 3).x + 100, 100));

		// at 200% a page (800 x 1067 pixels) is taller than the view, so the offset is kept
		v.setZoom(200);
		settle(v);
		v.setCurrentPage(4, new Point(0, 300));
		settle(v);
		assertEquals(4, v.getCurrentPage());
		assertEquals(300, renderer(v, 4).getVisibleRect().y);
		// an offset in points at a new zoom: 100 pt at 150% and 96 dpi is 200 pixels
		v.setCurrentPage(2, new Point(0, 100), 150);
		settle(v);
		assertEquals(150, v.getZoom(), 0);
		assertEquals(2, v.getCurrentPage());
		assertEquals(200, renderer(v, 2).getVisibleRect().y, 2);
		// a rectangle of 150 x 200 pt fills the view
		v.setCurrentPage(3, new Rectangle2D.Double(0, 0, 150, 200));
		settle(v);
		assertEquals(3, v.getCurrentPage());
		Rectangle2D shown = renderer(v, 3).getVisibleRect();
		double scale = v.getZoom() / 100 * 96 / 72;
		assertTrue(Math.abs(shown.getWidth() - 150 * scale) < 20 || Math.abs(shown.getHeight() - 200 * scale) < 20);

		for (final int page : new int[] { 0, 6 }) {
			assertFails("page_number_out_of_range", new Action() {
				public void run() throws Exception {
					v.setCurrentPage(page);
				}
			});
		}
	}

	@Test
	public void zoomsRotatesAndFitsPages() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(pdf(3).toBytes());
		settle(v);
		PdfViewerPageRenderer r = renderer(v, 1);
		assertEquals(400, r.getWidth(), 1); // 300 pt at 96 dpi
		v.setZoom(150);
		settle(v);
		assertEquals(600, r.getWidth(), 1);
		assertEquals(PdfViewer.PAGEVIEW_CUSTOM, v.getPageView());
		v.zoomIn();
		assertEquals(200, v.getZoom(), 0);
		v.zoomOut();
		assertEquals(150, v.getZoom(), 0);
		v.setZoom(0.0001);
		assertEquals(v.getMinZoomVal(), v.getZoom(), 0);
		v.setZoom(100000);
		assertEquals(v.getMaxZoomVal(), v.getZoom(), 0);

		v.setPageView(PdfViewer.PAGEVIEW_ACTUAL_SIZE);
		settle(v);
		assertEquals(100, v.getZoom(), 0);
		v.setRotationAngle(PdfViewer.ANGLE_90);
		settle(v);
		assertEquals(533, r.getWidth(), 1);
		assertEquals(400, r.getHeight(), 1);
		v.rotateClockwise();
		assertEquals(180, v.getRotationAngle());
		v.rotateCounterClockwise();
		v.rotateCounterClockwise();
		assertEquals(0, v.getRotationAngle());
		v.setRotationAngle(45);
		assertEquals(0, v.getRotationAngle());
		settle(v);

		int viewWidth = v.pageContainer.getVisibleRect().width;
		int viewHeight = v.pageContainer.getVisibleRect().height;
		v.setPageView(PdfViewer.PAGEVIEW_FIT_WIDTH);
		settle(v);
		assertEquals(PdfViewer.PAGEVIEW_FIT_WIDTH, v.getPageView());
		assertTrue(r.getWidth() <= viewWidth && r.getWidth() > viewWidth - 40);
		v.setPageView(PdfViewer.PAGEVIEW_FIT_PAGE);
		settle(v);
		assertTrue(r.getHeight() <= viewHeight && r.getHeight() > viewHeight - 40);

		v.setDpi(PdfViewer.DPI_72);
		v.setPageView(PdfViewer.PAGEVIEW_ACTUAL_SIZE);
		settle(v);
		assertEquals(300, r.getWidth(), 1);
		v.setDpi(PdfViewer.DPI_110);
		settle(v);
		assertEquals(458, r.getWidth(), 1);
		final PdfViewer viewer = v;
		assertFails("Invalid_DPI_value", new Action() {
			public void run() throws Exception {
				viewer.setDpi(100);
			}
		});
	}

	@Test
	public void laysOutPagesInEveryLayout() throws Exception {
		final PdfViewer v = viewer();
		v.loadDocument(pdf(5).toBytes());
		settle(v);
		v.setViewerInsets(new Insets(10, 10, 10, 10));
		settle(v);
		int h = renderer(v, 1).getHeight();
		assertEquals(origin(v, 1).y + h + 20, origin(v, 2).y);
		v.setShowGapsBetweenPages(false);
		settle(v);
		assertEquals(origin(v, 1).y + h, origin(v, 2).y);
		// borders around touching pages
		Point p = SwingUtilities.convertPoint(renderer(v, 1), 0, 100, v);
		assertEquals(0x404040, rgb(paint(v), p.x, p.y));
		v.setShowGapsBetweenPages(true);

		v.setPageLayout(PdfViewer.LAYOUT_SIDE_BY_SIDE_CONTINUOUS);
		settle(v);
		assertEquals(origin(v, 1).y, origin(v, 2).y);
		assertTrue(origin(v, 2).x > origin(v, 1).x);
		assertTrue(origin(v, 3).y > origin(v, 1).y);
		v.setShowCoverPageDuringSideBySide(true);
		settle(v);
		assertTrue(origin(v, 2).y > origin(v, 1).y);
		assertEquals(origin(v, 2).y, origin(v, 3).y);
		v.setShowCoverPageDuringSideBySide(false);

		v.setPageColumnsCustomCount(3);
		v.setPageLayout(PdfViewer.LAYOUT_USER_DEFINED);
		settle(v);
		assertEquals(PdfViewer.LAYOUT_USER_DEFINED, v.getPageLayout());
		assertEquals(origin(v, 1).y, origin(v, 3).y);
		assertTrue(origin(v, 4).y > origin(v, 3).y);

		v.setPageLayout(PdfViewer.LAYOUT_SINGLE_PAGE_CONTINUOUS);
		settle(v);
		assertFails("inset_values_cannot_be_zeros", new Action() {
			public void run() throws Exception {
				v.setViewerInsets(new Insets(0, 0, 0, 0));
			}
		});

		v.setBackgroundColor(Color.orange);
		assertEquals(Color.orange.getRGB() & 0xffffff, rgb(paint(v), 5, 300));
	}

	@Test
	public void appliesDisplaySettingsAndTheDocumentsLayoutAtLoad() throws Exception {
		PdfViewer v = viewer();
		PdfViewerPageDisplaySettings s = new PdfViewerPageDisplaySettings();
		s.setPageLayout(PdfViewer.LAYOUT_SIDE_BY_SIDE_CONTINUOUS);
		s.setDpi(PdfViewer.DPI_72);
		s.setGapsBetweenPages(new Insets(3, 3, 3, 3));
		v.setPageDisplaySettings(s);
		TestPdf pdf = pdf(4);
		pdf.catalogEntries = "/PageLayout /TwoPageRight";
		v.loadDocument(pdf.toBytes());
		settle(v);
		assertEquals(PdfViewer.LAYOUT_SIDE_BY_SIDE_CONTINUOUS, v.getPageLayout());
		assertEquals(72, v.getDpi());
		assertEquals(new Insets(3, 3, 3, 3), v.getViewerInsets());
		v.closeDocument();

		s.setPageLayoutInitAsPerDoc(true);
		v.loadDocument(pdf.toBytes());
		settle(v);
		assertEquals(PdfViewer.LAYOUT_SIDE_BY_SIDE, v.getPageLayout());
		assertTrue(v.isShowCoverPageDuringSideBySide());
	}

	@Test
	public void rendersThePagesAroundTheCurrentOne() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(pdf(20).toBytes());
		settle(v);
		v.setCurrentPage(10);
		settle(v);
		// four pages before the current one and five after it are rendered and kept
		Set expected = new TreeSet();
		for (int p = 6; p <= 15; p++) {
			expected.add(new Integer(p));
		}
		for (int i = 0; i < 500 && !expected.equals(v.cachedPages.keySet()); i++) {
			Thread.sleep(20);
		}
		assertEquals(expected, new TreeSet(v.cachedPages.keySet()));
	}

	@Test
	public void fitsTheLastSpreadOfSideBySidePages() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(pdf(4).toBytes());
		settle(v);
		v.setPageLayout(PdfViewer.LAYOUT_SIDE_BY_SIDE);
		v.setCurrentPage(3);
		v.setPageView(PdfViewer.PAGEVIEW_FIT_PAGE);
		settle(v);
		// pages 3 and 4 both fit in the view
		int width = renderer(v, 3).getWidth() + renderer(v, 4).getWidth();
		assertTrue(width <= v.pageContainer.getVisibleRect().width);
	}

	@Test
	public void keepsPagesApartAndPageScrollingOnAfterZoomsAndJumps() throws Exception {
		// side by side: a zoom to 200% (pages taller than the view) and a relayout before the view
		// is laid out again; the cover page stays above the pair below it
		final PdfViewer v = viewer();
		v.loadDocument(pdf(5).toBytes());
		v.setPageLayout(PdfViewer.LAYOUT_SIDE_BY_SIDE);
		settle(v);
		onEventThread(new Action() {
			public void run() throws Exception {
				v.setZoom(200);
				v.setShowCoverPageDuringSideBySide(true);
			}
		});
		settle(v);
		assertTrue(origin(v, 2).y >= origin(v, 1).y + renderer(v, 1).getHeight());

		// columns fitted to the window: four narrow pages, then wide ones; no row is wider than the view
		TestPdf mixed = new TestPdf();
		for (int i = 0; i < 7; i++) {
			mixed.addPage("/MediaBox [0 0 " + (i < 4 ? 60 : 300) + " 400]", "");
		}
		PdfViewer w = viewer();
		w.loadDocument(mixed.toBytes());
		settle(w);
		w.setPageLayout(PdfViewer.LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW);
		settle(w);
		assertTrue(w.pageContainer.getWidth() <= w.pageContainer.getVisibleRect().width);

		// single page: going to a page the viewer has no renderer for yet (a longer document is
		// attached but not yet shown) leaves scrolling from page to page working
		final PdfViewer s = viewer();
		PdfDocument three = new PdfDocument();
		three.load(pdf(3).toBytes());
		PdfDocument five = new PdfDocument();
		five.load(pdf(5).toBytes());
		s.loadDocument(three);
		s.setPageLayout(PdfViewer.LAYOUT_SINGLE_PAGE);
		settle(s);
		s.setDocument(five);
		s.setCurrentPage(5);
		JScrollBar bar = s.scrollPane.getVerticalScrollBar();
		bar.setValue(bar.getValue() + 20);
		settle(s);
		assertEquals(2, s.getCurrentPage());

		// a zoom on page 3, and a shorter document attached before the view is put back: putting it
		// back fails (the document shows page 2 now), and scrolling above page 2 still goes to page 1
		s.refresh();
		s.setPageLayout(PdfViewer.LAYOUT_SINGLE_PAGE);
		settle(s);
		s.setCurrentPage(3);
		settle(s);
		final PdfDocument two = new PdfDocument();
		two.load(pdf(2).toBytes());
		onEventThread(new Action() {
			public void run() throws Exception {
				s.setZoom(150);
				s.setDocument(two);
			}
		});
		settle(s);
		bar.setValue(origin(s, 2).y - 20);
		settle(s);
		assertEquals(1, s.getCurrentPage());
	}
}

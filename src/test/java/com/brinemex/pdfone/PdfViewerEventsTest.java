/*
 * Drives a PdfViewer built by ViewerTestSupport.viewer without a window. It calls the viewer's
 * public methods and mouse listener methods directly, with settle between steps before each
 * assertion. The tests cover moving through and trimming the view history, handler callbacks for
 * page, zoom, rotation, page view, dpi, layout and history changes, and a render error from a page
 * that draws a missing XObject. They also cover scrolling by wheel and by drag, and the scroll
 * tip's page label and preview.
 */
package com.brinemex.pdfone;

import static com.brinemex.pdfone.ViewerTestSupport.origin;
import static com.brinemex.pdfone.ViewerTestSupport.paint;
import static com.brinemex.pdfone.ViewerTestSupport.pdf;
import static com.brinemex.pdfone.ViewerTestSupport.settle;
import static com.brinemex.pdfone.ViewerTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.Test;

/**
 * PdfViewer without a window: view history, change and render-error handlers, mouse wheel and
 * drag, and the scroll tip.
 */
public class PdfViewerEventsTest {

	@Test
	public void goesBackAndForthInTheViewHistory() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(pdf(5).toBytes());
		settle(v);
		v.setCurrentPage(2);
		settle(v);
		// Each recordViewHistory(true) after a move stores the current view, so the history holds
		// page 2 and then page 4.
		v.recordViewHistory(true);
		v.setCurrentPage(4);
		settle(v);
		v.recordViewHistory(true);
		assertTrue(v.hasPreviousView());
		assertFalse(v.hasNextView());
		v.previousView();
		settle(v);
		assertEquals(2, v.getCurrentPage());
		assertTrue(v.hasNextView());
		v.nextView();
		settle(v);
		assertEquals(4, v.getCurrentPage());

		// With a limit of 2, recording page 5 leaves only pages 4 and 5. One step back therefore
		// reaches 4 and leaves no earlier view.
		v.setViewHistoryItemsLimit(2);
		v.setCurrentPage(5);
		settle(v);
		v.recordViewHistory(true);
		v.previousView();
		settle(v);
		assertEquals(4, v.getCurrentPage());
		assertFalse(v.hasPreviousView());
	}

	@Test
	public void tellsTheHandlersOfChangesAndErrors() throws Exception {
		final List events = new ArrayList();
		PdfViewer v = viewer();
		v.setViewerChangeHandler(new PdfViewerChangeHandler() {
			public void onPageChange(PdfViewer viewer, int page) {
				events.add("page " + page);
			}

			public void onZoomChange(PdfViewer viewer, double zoom) {
				events.add("zoom " + zoom);
			}

			public void onPageViewChange(PdfViewer viewer, int pageView) {
				events.add("view " + pageView);
			}

			public void onRotationChange(PdfViewer viewer, int angle) {
				events.add("rotation " + angle);
			}

			public void onDpiChange(PdfViewer viewer, int dpi) {
				events.add("dpi " + dpi);
			}

			public void onViewHistoryChange(PdfViewer viewer, boolean hasPreviousView, boolean hasNextView) {
				events.add("history " + hasPreviousView + " " + hasNextView);
			}

			public void onPageLayoutChange(PdfViewer viewer, int pageLayout) {
				events.add("layout " + pageLayout);
			}
		});
		final List errors = new ArrayList();
		v.setRenderErrorHandler(new PdfRenderErrorHandler() {
			public void onRenderError(Object source, Throwable error) {
				errors.add(error);
			}
		});
		// page 3 draws a form XObject that is missing
		TestPdf pdf = pdf(2);
		// Object 999 does not exist in this file, so drawing page 3 has to fail.
		pdf.addPage("/MediaBox [0 0 300 400]", "<< /XObject << /Fm1 999 0 R >> >>", "/Fm1 Do");
		v.loadDocument(pdf.toBytes());
		settle(v);
		v.recordViewHistory(true);
		v.nextPage();
		settle(v);
		v.recordViewHistory(true);
		v.setZoom(150);
		v.setRotationAngle(90);
		v.setPageView(PdfViewer.PAGEVIEW_FIT_WIDTH);
		v.setDpi(72);
		v.setPageLayout(PdfViewer.LAYOUT_SIDE_BY_SIDE_CONTINUOUS);
		settle(v);
		// The zoom is printed as a double, hence "150.0". "view 3" and "layout 4" are the
		// constants' values as the handler reports them. Only membership is checked, so order and
		// extra events do not matter.
		String[] expected = { "page 2", "zoom 150.0", "rotation 90", "view 3", "dpi 72", "layout 4", "history true false" };
		for (int i = 0; i < expected.length; i++) {
			assertTrue(expected[i] + " in " + events, events.contains(expected[i]));
		}

		v.setCurrentPage(3);
		paint(v);
		// Waits up to 500 × 20 ms, that is 10 seconds, for the handler to record an error, and
		// stops as soon as one arrives.
		for (int i = 0; i < 500 && errors.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(errors.get(0) instanceof PdfException);
	}

	@Test
	public void scrollsWithTheWheelAndTheMouse() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(pdf(5).toBytes());
		JScrollBar bar = v.scrollPane.getVerticalScrollBar();
		paint(v);
		int y = bar.getValue();
		wheel(v, 1);
		// A unit-scroll wheel event with an amount of 3 and a rotation of 1 moves the bar by three
		// unit increments.
		assertEquals(y + 3 * bar.getUnitIncrement(), bar.getValue());

		// dragging up by 50 pixels moves the view down by 50
		y = bar.getValue();
		drag(v, 300, 250);
		assertEquals(y + 50, bar.getValue());
		// With mouse interactivity off, the same drag must leave the bar where it is.
		v.setMouseInteractivityMode(PdfViewer.MOUSE_INTERACTIVITY_MODE_NONE);
		drag(v, 300, 250);
		assertEquals(y + 50, bar.getValue());

		// the tip beside the scroll bar shows the page under the dragged thumb
		PdfViewerVSBBoundedRangeModel.ScrollTip tip = ((PdfViewerVSBBoundedRangeModel) bar.getModel()).scrollTip;
		v.setCurrentPage(2); // its preview is made when it is painted from the page cache
		paint(v);
		bar.setValueIsAdjusting(true);
		// Setting the value while adjusting puts the tip 10 pixels into page 2 of 5.
		bar.setValue(origin(v, 2).y + 10);
		assertEquals("2 / 5", tip.getText());
		assertNotNull(tip.getIcon());
		bar.setValueIsAdjusting(false);
		v.setShowPagePreviewOnScrolling(false);
		// With previews off, the next adjustment shows the label without an icon.
		bar.setValueIsAdjusting(true);
		assertNull(tip.getIcon());
		assertEquals("2 / 5", tip.getText());
		v.setShowPageNumberLabelOnScrolling(false);
		v.setShowPagePreviewOnScrolling(true);
		bar.setValue(origin(v, 2).y + 20);
		// With the label off and previews on, the tip has an icon and no text.
		assertNull(tip.getText());
		assertNotNull(tip.getIcon());
		bar.setValueIsAdjusting(false);

		// in the single page layout the wheel goes from page to page
		v.setPageLayout(PdfViewer.LAYOUT_SINGLE_PAGE);
		settle(v);
		v.firstPage();
		settle(v);
		wheel(v, 1);
		assertEquals(2, v.getCurrentPage());
		// The page reached by the wheel is shown from its top.
		assertEquals(0, ViewerTestSupport.renderer(v, 2).getVisibleRect().y);
		wheel(v, -1);
		assertEquals(1, v.getCurrentPage());
	}

	private static void wheel(PdfViewer v, int rotation) throws Exception {
		// The event is at (100, 300) with a click count of 0, no modifiers and no popup trigger.
		// The scroll amount of 3 applies to each unit of rotation.
		v.mouseWheelMoved(new MouseWheelEvent(v.scrollPane, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 300, 100, 300, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
		settle(v);
	}

	private static void drag(PdfViewer v, int fromY, int toY) throws Exception {
		v.mousePressed(mouse(v, MouseEvent.MOUSE_PRESSED, fromY));
		settle(v);
		v.mouseDragged(mouse(v, MouseEvent.MOUSE_DRAGGED, toY));
		settle(v);
		v.mouseReleased(mouse(v, MouseEvent.MOUSE_RELEASED, toY));
		settle(v);
	}

	private static MouseEvent mouse(PdfViewer v, int id, int y) {
		// A single click of button 1 at x 100, with no modifiers.
		return new MouseEvent(v.scrollPane, id, 0, 0, 100, y, 100, y, 1, false, MouseEvent.BUTTON1);
	}
}

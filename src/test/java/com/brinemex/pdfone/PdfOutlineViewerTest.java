package com.brinemex.pdfone;

import static com.brinemex.pdfone.ViewerTestSupport.origin;
import static com.brinemex.pdfone.ViewerTestSupport.paint;
import static com.brinemex.pdfone.ViewerTestSupport.renderer;
import static com.brinemex.pdfone.ViewerTestSupport.rgb;
import static com.brinemex.pdfone.ViewerTestSupport.settle;
import static com.brinemex.pdfone.ViewerTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Vector;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The outline panel beside the pages: titles, the three kinds of destination, history, showing
 * and hiding, and closing.
 */
public class PdfOutlineViewerTest {

	/**
	 * Five pages; outline: Chapter 1 (/XYZ on page 1), Chapter 2 (named by a string, page 3) with
	 * Section 2.1 (GoTo action, page 4), Chapter 3 (named by a name, page 5).
	 */
	private static byte[] outlinedPdf() {
		TestPdf pdf = ViewerTestSupport.pdf(5);
		int[] p = new int[6];
		for (int i = 1; i <= 5; i++) {
			p[i] = pdf.pagesNumber() + 3 * i - 1; // each page: font, content, page object
		}
		int outlines = pdf.reserve();
		int c1 = pdf.reserve();
		int c2 = pdf.reserve();
		int s21 = pdf.reserve();
		int c3 = pdf.reserve();
		pdf.set(outlines, "<< /Type /Outlines /First " + c1 + " 0 R /Last " + c3 + " 0 R /Count 4 >>");
		pdf.set(c1, "<< /Title (Chapter 1) /Parent " + outlines + " 0 R /Next " + c2 + " 0 R /Dest [" + p[1]
				+ " 0 R /XYZ 0 300 2] >>");
		pdf.set(c2, "<< /Title (Chapter 2) /Parent " + outlines + " 0 R /Prev " + c1 + " 0 R /Next " + c3 + " 0 R /First "
				+ s21 + " 0 R /Last " + s21 + " 0 R /Count 1 /Dest (chap2) >>");
		pdf.set(s21, "<< /Title (Section 2.1) /Parent " + c2 + " 0 R /A << /S /GoTo /D [" + p[4] + " 0 R /Fit] >> >>");
		pdf.set(c3, "<< /Title (Chapter 3) /Parent " + outlines + " 0 R /Prev " + c2 + " 0 R /Dest /chap3 >>");
		pdf.catalogEntries = "/Outlines " + outlines + " 0 R /Names << /Dests << /Names [(chap2) [" + p[3]
				+ " 0 R /FitH 400]] >> >> /Dests << /chap3 [" + p[5] + " 0 R /Fit] >>";
		return pdf.toBytes();
	}

	private static void choose(PdfViewer v, PdfOutlineViewer outline, TreeNode node) throws Exception {
		outline.tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
		settle(v);
	}

	@Test
	public void showsTheOutlineAndGoesToItsDestinations() throws Exception {
		PdfViewer v = viewer();
		v.loadDocument(outlinedPdf());
		settle(v);
		JSplitPane split = (JSplitPane) v.getComponent(0);
		JTabbedPane tabs = (JTabbedPane) split.getLeftComponent();
		PdfOutlineViewer outline = (PdfOutlineViewer) tabs.getComponentAt(0);
		PdfOutlineVTextIcon icon = (PdfOutlineVTextIcon) tabs.getIconAt(0);
		assertTrue(icon.getIconHeight() > icon.getIconWidth());

		TreeNode root = (TreeNode) outline.tree.getModel().getRoot();
		assertEquals(3, root.getChildCount());
		assertEquals("Chapter 1", root.getChildAt(0).toString());
		assertEquals("Chapter 2", root.getChildAt(1).toString());
		assertEquals("Section 2.1", root.getChildAt(1).getChildAt(0).toString());
		assertEquals("Chapter 3", root.getChildAt(2).toString());

		// /XYZ 0 300 2 on a 400 pt page: 100 pt below the top at 200% and 96 dpi
		choose(v, outline, root.getChildAt(0));
		assertEquals(1, v.getCurrentPage());
		assertEquals(200, v.getZoom(), 0);
		assertEquals(266, renderer(v, 1).getVisibleRect().y, 2);
		choose(v, outline, root.getChildAt(1));
		assertEquals(3, v.getCurrentPage());
		choose(v, outline, root.getChildAt(1).getChildAt(0));
		assertEquals(4, v.getCurrentPage());
		choose(v, outline, root.getChildAt(2));
		assertEquals(5, v.getCurrentPage());
		v.previousView();
		settle(v);
		assertEquals(4, v.getCurrentPage());

		v.showNavigationPanel(false);
		assertFalse(v.getComponent(0) instanceof JSplitPane);
		v.showNavigationPanel(true);
		assertTrue(v.getComponent(0) instanceof JSplitPane);

		v.closeDocument();
		assertFalse(outline.hasBookmarks());
		assertEquals(0, ((TreeNode) outline.tree.getModel().getRoot()).getChildCount());
		assertEquals(0, tabs.getTabCount());

		v.loadDocument(ViewerTestSupport.pdf(2).toBytes());
		settle(v);
		assertFalse(v.getComponent(0) instanceof JSplitPane);
	}

	/**
	 * A user's path: a point on a page in the single page layout, the selected bookmark clicked
	 * again after moving away, a view history limit of 0, another document shown through setDocument
	 * and refresh, and a document with a page whose content cannot be decoded.
	 */
	@Test
	public void followsTheUsersPathThroughViewsAndDocuments() throws Exception {
		PdfViewer v = viewer();
		final Vector errors = new Vector();
		v.setRenderErrorHandler(new PdfRenderErrorHandler() {
			public void onRenderError(Object source, Throwable error) {
				errors.add(error.getMessage());
			}
		});
		v.loadDocument(outlinedPdf());
		v.setPageLayout(PdfViewer.LAYOUT_SINGLE_PAGE);
		v.setZoom(200);
		settle(v);
		v.setCurrentPage(2);
		v.setCurrentPage(4, new Point(0, 300));
		assertEquals("a point on a page", 4, v.getCurrentPage());

		// a click on a title selects its path, as choose does, also when the path is selected already
		PdfOutlineViewer outline = (PdfOutlineViewer) ((JTabbedPane) ((JSplitPane) v.getComponent(0)).getLeftComponent()).getComponentAt(0);
		TreeNode chapter3 = ((TreeNode) outline.tree.getModel().getRoot()).getChildAt(2);
		choose(v, outline, chapter3);
		assertEquals(5, v.getCurrentPage());
		v.setCurrentPage(1);
		choose(v, outline, chapter3);
		assertEquals("the selected bookmark clicked again", 5, v.getCurrentPage());
		v.previousView();
		v.setViewHistoryItemsLimit(0);
		v.nextView();
		assertFalse(v.hasNextView());

		paint(v); // page 1, shown again, is in the page cache
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 400 300]", "0 1 1 rg 0 0 400 300 re f");
		PdfDocument other = new PdfDocument();
		other.load(pdf.toBytes());
		v.setDocument(other);
		v.refresh();
		Point p = origin(v, 1);
		assertEquals("the new document's content", 0x00ffff, rgb(paint(v), p.x + renderer(v, 1).getWidth() / 2, p.y + 100));

		pdf = ViewerTestSupport.pdf(2);
		pdf.set(pdf.pagesNumber() + 1, "<< /Length 9 /Filter /FlateDecode >>\nstream\nnot flate\nendstream"); // page 1's content
		PdfDocument broken = new PdfDocument();
		broken.load(pdf.toBytes());
		v.loadDocument(broken);
		paint(v);
		assertEquals(2, v.getPageCount());
		assertTrue("the decoding error, when the page is drawn", errors.contains("Flate data cannot be decoded"));
	}
}

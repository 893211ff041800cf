/*
 * Renders one faulty content stream through a document, a viewer page and a printer, each holding
 * a Recorder as its error handler. Each test checks that drawing went on past the faults and that
 * every report names the object whose handler was set. Another test checks that a form whose
 * stream can't be decoded leaves none of its colour spaces in effect for the page content after
 * it.
 */
package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A content stream with faults still draws what it can, and the fault reaches the render error
 * handler of the document, the viewer or the printer that asked for the page.
 */
public class PdfViewerPageErrorsTest {

	/** Unknown operators, a bad operand (rg with a name) around two good squares */
	private static final String CONTENT = "1 0 0 rg 50 50 20 20 re f foo (x) 12 bar\n"
			+ "0 /Bad 0 rg\n"
			+ "0 0 1 rg 100 50 20 20 re f";

	/**
	 * The two lists stay parallel: entry i of sources is the source of entry i of errors, and
	 * synchronized keeps each pair added together.
	 */
	private static class Recorder implements PdfRenderErrorHandler {
		final List sources = new ArrayList();
		final List errors = new ArrayList();

		public synchronized void onRenderError(Object source, Throwable error) {
			sources.add(source);
			errors.add(error);
		}
	}

	private static PdfDocument document() throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 200 200]", null, CONTENT);
		return RenderTestSupport.load(pdf);
	}

	private static void assertDrawnAndReported(String who, BufferedImage img, Recorder handler, Object source) {
		// These points are the centres of the two squares, 60 = 50 + 10 and 110 = 100 + 10, so
		// blue at the second proves drawing went on past the unknown operators and the bad rg.
		assertColor(who + ": before the faults", img, 60, 60, 255, 0, 0);
		assertColor(who + ": after the faults", img, 110, 60, 0, 0, 255);
		// At least one report is required, since several faults may each be reported; the loop
		// then checks the source of each one.
		assertTrue(who + ": error reported", handler.errors.size() >= 1);
		for (int i = 0; i < handler.sources.size(); i++)
			assertSame(who + ": source", source, handler.sources.get(i));
	}

	@Test
	public void dropsTheResourcesOfAFormThatFails() throws Exception {
		TestPdf pdf = new TestPdf();
		// The data isn't Flate data, so decoding the form fails; the form's Resources make C0
		// green, while the page's make it red.
		int form = pdf.addStream("<< /Subtype /Form /BBox [0 0 200 200] /Filter /FlateDecode"
				+ " /Resources << /ColorSpace << /C0 [/Indexed /DeviceRGB 0 <00FF00>] >> >> >>", TestPdf.latin1("not flate"));
		pdf.addPage("/MediaBox [0 0 200 200]", "<< /XObject << /Fm " + form
				+ " 0 R >> /ColorSpace << /C0 [/Indexed /DeviceRGB 0 <FF0000>] >> >>", "/Fm Do /C0 cs 0 sc 50 50 100 100 re f");
		PdfDocument doc = RenderTestSupport.load(pdf);
		Recorder handler = new Recorder();
		doc.setRenderErrorHandler(handler);
		// Red means the page's own C0 is used after the form; green would mean the failed form's
		// resources were still in scope.
		assertColor("the page's C0 after the form", RenderTestSupport.render(doc, 1), 100, 100, 255, 0, 0);
		// Exactly one report: the page's content after the form must add none.
		assertEquals("the form's error", 1, handler.errors.size());
	}

	@Test
	public void documentRenderDrawsTheRestAndReportsToTheDocument() throws Exception {
		PdfDocument doc = document();
		Recorder handler = new Recorder();
		doc.setRenderErrorHandler(handler);
		assertDrawnAndReported("document", RenderTestSupport.render(doc, 1), handler, doc);
	}

	@Test
	public void viewerRenderReportsToTheViewer() throws Exception {
		PdfDocument doc = document();
		Recorder docHandler = new Recorder();
		doc.setRenderErrorHandler(docHandler);
		PdfViewer viewer = new PdfViewer();
		Recorder handler = new Recorder();
		viewer.setRenderErrorHandler(handler);
		// The viewer has its own handler, so reports go there and not to the document's, as the
		// last assertion checks.
		viewer.loadDocument(doc);
		PdfViewerPage page = new PdfViewerPage(viewer, doc, 1);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		page.drawPage(g, new Point2D.Double(0, 0), 1, 1);
		g.dispose();
		assertDrawnAndReported("viewer", img, handler, viewer);
		assertEquals("nothing to the document's handler", 0, docHandler.errors.size());
	}

	@Test
	public void printingReportsToThePrinter() throws Exception {
		PdfDocument doc = document();
		PdfPrinter printer = new PdfPrinter(doc);
		Recorder handler = new Recorder();
		printer.setRenderErrorHandler(handler);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		// The paper and its imageable area both cover the 200 x 200 image, the same size as the
		// page's media box.
		paper.setSize(200, 200);
		paper.setImageableArea(0, 0, 200, 200);
		format.setPaper(paper);
		// Index 0 asks for the first and only page.
		printer.print(g, format, 0);
		g.dispose();
		assertDrawnAndReported("printer", img, handler, printer);
	}
}

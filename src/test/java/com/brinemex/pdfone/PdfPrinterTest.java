package com.brinemex.pdfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import org.junit.Test;

public class PdfPrinterTest {

	@Test
	public void printsPageTwoOntoAGraphicsContext() throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 200 200]", null, "1 0 0 rg 50 50 40 40 re f");
		// page 2 is turned a quarter clockwise: 100 wide and 200 high on paper
		pdf.addPage("/MediaBox [0 0 200 100] /Rotate 90", null, "0 0 1 rg 10 10 30 20 re f 0 1 0 rg 160 70 30 20 re f");
		PdfPrinter printer = new PdfPrinter(RenderTestSupport.load(pdf));
		// Paper of 300 x 300 points; the page is placed at the imageable area's corner (20, 30)
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(300, 300);
		paper.setImageableArea(20, 30, 260, 260);
		format.setPaper(paper);
		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 300, 300);
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 1));
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, format, 2));
		g.dispose();
		// the page's lower left corner comes to the top left, its upper right corner to the bottom right
		assertEquals("blue square", new Color(0, 0, 255).getRGB(), img.getRGB(20 + 20, 30 + 25));
		assertEquals("green square", new Color(0, 255, 0).getRGB(), img.getRGB(20 + 80, 30 + 175));
		assertEquals("page 1 is not printed", Color.white.getRGB(), img.getRGB(20 + 70, 30 + 130));
		assertTrue("trial watermark", RenderTestSupport.count(img, 20, 70, 60, 270, 255, 0, 0) > 20);
	}
}

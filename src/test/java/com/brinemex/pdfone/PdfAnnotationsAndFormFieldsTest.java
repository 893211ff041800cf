package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.Test;

/**
 * Annotation and form field appearances on a page, drawn by a PdfViewerPage on screen and by a
 * PdfPrinter, with the annotation flags, the stored appearances and the ones made when the form
 * has /NeedAppearances true (PDF coordinates, y up, 72 dpi).
 */
public class PdfAnnotationsAndFormFieldsTest {

	/**
	 * A page of four 40 x 40 annotations in a row at y 240-280 from x 60 (clear of the trial
	 * watermark), each filling its square in its own colour
	 */
	private static PdfDocument annotations() throws Exception {
		TestPdf pdf = new TestPdf();
		String[] annots = { "/Square /F 4", "/Stamp /F 6", "/Square /F 36", "/Stamp /F 0" };
		String[] colours = { "1 0 0", "0 0 1", "0 1 0", "1 0 1" };
		StringBuilder refs = new StringBuilder();
		for (int i = 0; i < annots.length; i++) {
			int ap = pdf.addStream("<< /Type /XObject /Subtype /Form /BBox [0 0 40 40] >>",
					TestPdf.latin1(colours[i] + " rg 0 0 40 40 re f"));
			int x = 60 + 60 * i;
			refs.append(pdf.add("<< /Type /Annot /Subtype " + annots[i] + " /Rect [" + x + " 240 " + (x + 40)
					+ " 280] /AP << /N " + ap + " 0 R >> >>")).append(" 0 R ");
		}
		pdf.addPage("/MediaBox [0 0 400 300] /Annots [" + refs + "]", "");
		return RenderTestSupport.load(pdf);
	}

	/** The page printed by a PdfPrinter onto a white 400 x 300 image */
	private static BufferedImage print(PdfDocument doc) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 400, 300);
		Paper paper = new Paper();
		paper.setSize(400, 300);
		paper.setImageableArea(0, 0, 400, 300);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		assertEquals(PdfPrinter.PAGE_EXISTS, new PdfPrinter(doc).print(g, format, 0));
		g.dispose();
		return img;
	}

	@Test
	public void drawsNormalAppearancesButNotHiddenAnnotations() throws Exception {
		BufferedImage img = RenderTestSupport.render(annotations(), 1);
		assertColor("square's /AP /N", img, 80, 260, 255, 0, 0);
		assertColor("hidden stamp", img, 140, 260, 255, 255, 255);
	}

	@Test
	public void appliesNoViewAndPrintFlagsOnScreenAndWhenPrinting() throws Exception {
		PdfDocument doc = annotations();
		BufferedImage screen = RenderTestSupport.render(doc, 1);
		assertColor("NoView on screen", screen, 200, 260, 255, 255, 255);
		assertColor("without Print on screen", screen, 260, 260, 255, 0, 255);
		// the same document again: its appearance streams are read a second time
		BufferedImage printed = print(doc);
		assertColor("Print flag when printing", printed, 80, 260, 255, 0, 0);
		assertColor("hidden when printing", printed, 140, 260, 255, 255, 255);
		assertColor("NoView when printing", printed, 200, 260, 0, 255, 0);
		assertColor("without Print when printing", printed, 260, 260, 255, 255, 255);
	}

	/**
	 * A text field (Rect 60 100 220 130, border 2 wide) and two check boxes (60 40 90 70 checked,
	 * 120 40 150 70 not; borders 2 wide), each with stored appearances in colours the made ones do not use: light cyan behind
	 * the stored text, green for the stored on state, gray for off.
	 */
	private static PdfDocument form(boolean needAppearances) throws Exception {
		TestPdf pdf = new TestPdf();
		int helv = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		int text = pdf.addStream("<< /Subtype /Form /BBox [0 0 160 30] /Resources << /Font << /Helv " + helv + " 0 R >> >> >>",
				TestPdf.latin1("0.7 1 1 rg 0 0 160 30 re f BT /Helv 14 Tf 0 g 3 11 Td (Hello) Tj ET"));
		int on = pdf.addFlateStream("<< /Subtype /Form /BBox [0 0 30 30] >>", TestPdf.latin1("0 1 0 rg 0 0 30 30 re f"));
		int off = pdf.addStream("<< /Subtype /Form /BBox [0 0 30 30] >>", TestPdf.latin1("0.5 g 0 0 30 30 re f"));
		int t = pdf.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Hello) /DA (/Helv 14 Tf 0 g) /F 4"
				+ " /Rect [60 100 220 130] /BS << /W 2 >> /MK << /BG [1 1 0.7] /BC [0 0 1] >> /AP << /N " + text + " 0 R >> >>");
		String box = " /Type /Annot /Subtype /Widget /FT /Btn /DA (/ZaDb 0 Tf 0 g) /F 4 /BS << /W 2 >> /MK << /BG [1 1 1] /BC [0 0 0] /CA (4) >>"
				+ " /AP << /N << /Yes " + on + " 0 R /Off " + off + " 0 R >> >>";
		int c1 = pdf.add("<< /T (c1) /V /Yes /AS /Yes /Rect [60 40 90 70]" + box + " >>");
		int c2 = pdf.add("<< /T (c2) /V /Off /AS /Off /Rect [120 40 150 70]" + box + " >>");
		pdf.addPage("/MediaBox [0 0 400 300] /Annots [" + t + " 0 R " + c1 + " 0 R " + c2 + " 0 R]", "");
		pdf.catalogEntries = "/AcroForm << /Fields [" + t + " 0 R " + c1 + " 0 R " + c2 + " 0 R] /DR << /Font << /Helv " + helv
				+ " 0 R >> >> /DA (/Helv 0 Tf 0 g)" + (needAppearances ? " /NeedAppearances true" : "") + " >>";
		return RenderTestSupport.load(pdf);
	}

	/** Ink of the text in the text field: dark pixels inside its border left of x 160 */
	private static Rectangle textInk(BufferedImage img) {
		Rectangle ink = RenderTestSupport.ink(img, 63, 103, 160, 127);
		assertNotNull("text of the text field", ink);
		return ink;
	}

	@Test
	public void drawsStoredFieldAppearances() throws Exception {
		BufferedImage img = RenderTestSupport.render(form(false), 1);
		assertColor("stored text field background", img, 210, 115, 178, 255, 255);
		assertTrue("stored text", textInk(img).x <= 70);
		assertColor("stored on state of the checked box", img, 75, 55, 0, 255, 0);
		assertColor("stored off state of the other box", img, 135, 55, 128, 128, 128);
	}

	@Test
	public void makesFieldAppearancesWhenTheFormNeedsThem() throws Exception {
		BufferedImage img = RenderTestSupport.render(form(true), 1);
		assertColor("/MK /BG of the text field", img, 210, 115, 255, 255, 178);
		assertColor("/MK /BC of the text field", img, 140, 101, 0, 0, 255);
		Rectangle ink = textInk(img);
		assertTrue("text from the field's left, /Q 0: " + ink, ink.x >= 63 && ink.x <= 68);
		assertTrue("14 pt text centred in the field: " + ink, ink.y >= 106 && ink.y <= 113 && ink.height >= 9);
		assertEquals("stored text appearance", 0, RenderTestSupport.count(img, 60, 100, 220, 130, 178, 255, 255));
		assertTrue("check mark of the checked box", RenderTestSupport.count(img, 63, 43, 87, 67, 0, 0, 0) > 40);
		assertColor("/MK /BG of the checked box", img, 64, 66, 255, 255, 255);
		assertColor("/MK /BC of the other box", img, 121, 55, 0, 0, 0);
		assertEquals("no mark in the other box", 0, RenderTestSupport.count(img, 123, 43, 147, 67, 0, 0, 0));
		assertEquals("stored on state", 0, RenderTestSupport.count(img, 60, 40, 90, 70, 0, 255, 0));
	}

	/**
	 * Bytes past ASCII in a stored appearance (\u00ed) and in one made for a form field (WinAnsi's em
	 * dash, past Latin-1 in Unicode) come out as in the page content, which draws the same text on
	 * the right; made appearances follow the NoView and Print flags.
	 */
	@Test
	public void keepsTextBytesAndFlagsInAppearances() throws Exception {
		TestPdf pdf = new TestPdf();
		String font = "<< /Font << /Helv " + pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
				+ " 0 R >> >>";
		int ap = pdf.addStream("<< /Subtype /Form /BBox [0 0 100 30] /Resources " + font + " >>",
				TestPdf.latin1("BT /Helv 20 Tf 0 5 Td (\u00ed\u00ed\u00ed\u00ed) Tj ET"));
		String widget = "<< /Type /Annot /Subtype /Widget /FT /Tx /DA (/Helv 20 Tf 0 g) /Rect [60 ";
		int[] annots = { pdf.add("<< /Type /Annot /Subtype /FreeText /F 4 /Rect [60 200 160 230] /AP << /N " + ap + " 0 R >> >>"),
				pdf.add(widget + "120 200 150] /F 4 /T (a) /V <FEFF2014201420142014> >>"),
				pdf.add(widget + "60 200 90] /F 36 /T (b) /MK << /BG [1 0 0] >> >>"),
				pdf.add(widget + "10 200 40] /F 0 /T (c) /MK << /BG [0 1 0] >> >>") };
		String refs = annots[0] + " 0 R " + annots[1] + " 0 R " + annots[2] + " 0 R " + annots[3] + " 0 R";
		pdf.addPage("/MediaBox [0 0 400 300] /Annots [" + refs + "]", font,
				"BT /Helv 20 Tf 250 205 Td (\u00ed\u00ed\u00ed\u00ed) Tj 0 -80 Td (\u0097\u0097\u0097\u0097) Tj ET");
		pdf.catalogEntries = "/AcroForm << /Fields [" + refs.substring(refs.indexOf('R') + 2) + "] /DR " + font + " /NeedAppearances true >>";
		PdfDocument doc = RenderTestSupport.load(pdf);
		BufferedImage img = RenderTestSupport.render(doc, 1);
		assertEquals("stored appearance", RenderTestSupport.ink(img, 250, 200, 350, 230).width,
				RenderTestSupport.ink(img, 60, 200, 240, 230).width, 1);
		assertEquals("made appearance", RenderTestSupport.ink(img, 250, 120, 350, 150).width,
				RenderTestSupport.ink(img, 61, 121, 199, 149).width, 1);
		assertColor("NoView on screen", img, 100, 75, 255, 255, 255);
		assertColor("without Print on screen", img, 100, 25, 0, 255, 0);
		BufferedImage printed = print(doc);
		assertColor("NoView when printing", printed, 100, 75, 255, 0, 0);
		assertColor("without Print when printing", printed, 100, 25, 255, 255, 255);
	}

	@Test
	public void skipsAWidgetWhoseStateIsNotAName() throws Exception {
		TestPdf pdf = new TestPdf();
		int on = pdf.addStream("<< /Subtype /Form /BBox [0 0 30 30] >>", TestPdf.latin1("0 1 0 rg 0 0 30 30 re f"));
		int box = pdf.add("<< /Type /Annot /Subtype /Widget /FT /Btn /T (c) /AS (Yes) /Rect [60 40 90 70]"
				+ " /AP << /N << /Yes " + on + " 0 R >> >> >>");
		pdf.addPage("/MediaBox [0 0 400 300] /Annots [" + box + " 0 R]", null, "1 0 0 rg 200 200 40 40 re f");
		BufferedImage img = RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
		assertColor("page content", img, 220, 220, 255, 0, 0);
		assertColor("widget without a state", img, 75, 55, 255, 255, 255);
	}
}

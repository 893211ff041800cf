/*
 * Text is drawn with the five standard fonts and the text operators, and the bounding box of ink
 * in windows around expected baselines is found. Positions, heights and widths are then compared,
 * within tolerances, to what each operator should do. Most widths are compared to the plain
 * Helvetica "II" line on baseline 260 rather than to absolute values.
 */
package com.brinemex.pdfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Text in the standard fonts (not embedded, drawn with system fonts) and the text operators.
 * Positions are checked on the ink of the letter I, whose stem sits a little right of the pen.
 */
public class PdfViewerPageTextTest {

	/**
	 * Resource dictionary naming F1..F5 as the five standard base fonts, each without embedded
	 * font data.
	 */
	private static final String FONTS = "<< /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
			+ " /F2 << /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>"
			+ " /F3 << /Type /Font /Subtype /Type1 /BaseFont /Courier >>"
			+ " /F4 << /Type /Font /Subtype /Type1 /BaseFont /Symbol >>"
			+ " /F5 << /Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats >> >> >>";

	/**
	 * The box argument is the MediaBox array as written in PDF, such as "[0 0 400 300]".
	 */
	private static BufferedImage render(String box, String content) throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox " + box, FONTS, content);
		return RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
	}

	/** Ink of one line of text: x from 45 to 190, from 4 below to 24 above the baseline */
	private static Rectangle line(BufferedImage img, int baseline) {
		Rectangle r = RenderTestSupport.ink(img, 45, baseline - 4, 190, baseline + 24);
		// A missing ink box fails the test here, naming the baseline, so callers can read the
		// rectangle directly.
		assertNotNull("text on baseline " + baseline, r);
		return r;
	}

	private static void assertNear(String what, double expected, double actual, double tol) {
		assertEquals(what, expected, actual, tol);
	}

	@Test
	public void placesAndSpacesTextWithTheTextOperators() throws Exception {
		BufferedImage img = render("[0 0 400 300]",
				"BT /F1 20 Tf 60 260 Td (II) Tj ET\n"
				+ "BT /F1 20 Tf 60 230 Td [(I) -1000 (I)] TJ ET\n"
				+ "BT /F1 20 Tf 5 Tc 60 200 Td (II) Tj 0 Tc ET\n"
				+ "BT /F1 20 Tf 10 Tw 60 170 Td (I I) Tj 0 Tw ET\n"
				+ "BT /F1 20 Tf 200 Tz 60 140 Td (II) Tj 100 Tz ET\n"
				+ "BT /F1 20 Tf 5 Ts 60 110 Td (I) Tj 0 Ts ET\n"
				+ "BT /F2 20 Tf 60 80 Td (I) Tj ET BT /F3 20 Tf 120 80 Td (I) Tj ET\n"
				+ "BT /F1 20 Tf 200 260 Td (I) Tj 30 TL T* (I) Tj (I) ' 0 -30 TD (I) Tj T* (I) Tj ET\n"
				+ "BT /F1 10 Tf 2 0 0 2 260 240 Tm (I) Tj ET\n");
		Rectangle a = line(img, 260);
		assertNear("baseline", 260, a.y, 1.5);
		assertTrue("starts at the Td position", a.x >= 60 && a.x <= 65);
		assertNear("cap height of 20 pt text", 14.5, a.height, 2.5);
		assertNear("TJ moves the next glyph by 1000/1000 em", a.width + 20, line(img, 230).width, 2);
		// Tc is added after each glyph, but only the gap between the two I's falls inside the ink,
		// so the width grows by 5.
		assertNear("Tc adds to each glyph's advance", a.width + 5, line(img, 200).width, 1.5);
		Rectangle d = line(img, 170);
		// Tw applies only to the space: its Helvetica advance of 0.278 em at 20 pt, about 5.6,
		// plus 10 gives roughly 15.6.
		assertTrue("Tw adds to the space's advance", d.width - a.width >= 14 && d.width - a.width <= 18);
		Rectangle e = line(img, 140);
		assertNear("Tz 200 doubles width and advance", 2 * a.width, e.width, 2.5);
		assertNear("Tz keeps the height", a.height, e.height, 1.5);
		// A rise of 5 on baseline 110 puts the bottom of the ink at 115.
		assertNear("Ts raises the text", 115, line(img, 110).y, 1.5);
		assertTrue("Times-Roman", RenderTestSupport.ink(img, 55, 76, 75, 100) != null);
		assertTrue("Courier", RenderTestSupport.ink(img, 115, 76, 140, 100) != null);
		// From 260, each of T*, ' and T* moves down by TL = 30, and 0 -30 TD moves down 30 and
		// sets TL to 30 again. This gives lines at 260, 230, 200, 170 and 140.
		for (int y = 260; y >= 140; y -= 30) {
			Rectangle r = RenderTestSupport.ink(img, 195, y - 4, 230, y + 20);
			assertNotNull("T*, ', TD and TL line at " + y, r);
			assertNear("T*, ', TD and TL baseline", y, r.y, 1.5);
			assertTrue("T*, ', TD and TL line start", r.x >= 200 && r.x <= 205);
		}
		// The Tm matrix scales by 2 and places the origin at (260,240), so 10 pt text inks like
		// the 20 pt reference.
		Rectangle m = RenderTestSupport.ink(img, 255, 236, 290, 270);
		assertNotNull("Tm", m);
		assertNear("Tm baseline", 240, m.y, 1.5);
		assertNear("Tm scales 10 pt text to 20 pt", a.height, m.height, 2);
		assertTrue("trial watermark", RenderTestSupport.hasWatermark(img));
	}

	@Test
	public void fillsStrokesOrHidesTextByRenderingMode() throws Exception {
		// The fill colour is red and the stroke colour blue, and each Td of 60 0 moves the next H
		// right, to 120 and then 180.
		BufferedImage img = render("[0 0 400 200]",
				"1 0 0 rg 0 0 1 RG BT /F1 40 Tf 60 80 Td (H) Tj 1 Tr 60 0 Td (H) Tj 3 Tr 60 0 Td (H) Tj 0 Tr ET\n");
		assertTrue("mode 0 fills", RenderTestSupport.count(img, 55, 75, 110, 120, 255, 0, 0) > 50);
		assertEquals("mode 0 does not stroke", 0, RenderTestSupport.count(img, 55, 75, 110, 120, 0, 0, 255));
		assertTrue("mode 1 strokes", RenderTestSupport.count(img, 115, 75, 170, 120, 0, 0, 255) > 20);
		assertEquals("mode 1 does not fill", 0, RenderTestSupport.count(img, 115, 75, 170, 120, 255, 0, 0));
		assertNull("mode 3 draws nothing", RenderTestSupport.ink(img, 175, 75, 230, 120));
	}

	@Test
	public void startsTextAfterBTAtTheTextOrigin() throws Exception {
		// BT resets the text matrix, so text with no Td starts at the origin of the current user
		// space: the page origin first, then (60,60) under the cm, and (110,110) after Td 50 50.
		BufferedImage img = render("[0 0 200 200]",
				"0 1 0 rg BT /F1 20 Tf (I) Tj ET\n"
				+ "q 1 0 0 1 60 60 cm 1 0 0 rg BT 50 50 Td (I) Tj ET 0 0 1 rg BT (I) Tj ET Q\n");
		assertTrue("at the page origin", RenderTestSupport.count(img, 0, 0, 15, 20, 0, 255, 0) > 10);
		assertTrue("at the origin of the cm", RenderTestSupport.count(img, 58, 58, 70, 80, 0, 0, 255) > 10);
		assertTrue("the Td text", RenderTestSupport.count(img, 108, 108, 120, 130, 255, 0, 0) > 10);
		// This window lies just right of the red I, where the blue text would fall if BT kept the
		// previous position.
		assertEquals("not where the text before ended", 0, RenderTestSupport.count(img, 114, 100, 140, 130, 0, 0, 255));
	}

	@Test
	public void movesByATJNumberAfterTheStringBeforeIt() throws Exception {
		// two strings side by side, literal and hex: the number still follows the second
		BufferedImage img = render("[0 0 300 200]", "BT /F1 20 Tf 60 150 Td [(I) 0 (I) -1000 (I)] TJ ET\n"
				+ "BT /F1 20 Tf 60 100 Td [(I)(I) -1000 (I)] TJ ET BT /F1 20 Tf 60 50 Td [<49><49> -1000 <49>] TJ ET\n");
		int width = line(img, 150).width;
		assertNear("literal strings", width, line(img, 100).width, 1);
		assertNear("hex strings", width, line(img, 50).width, 1);
	}

	@Test
	public void drawsTextAfterQWithTheRestoredTz() throws Exception {
		BufferedImage img = render("[0 0 300 200]",
				"BT /F1 20 Tf 60 150 Td (W) Tj ET BT /F1 20 Tf q 50 Tz Q 60 100 Td (W) Tj ET\n");
		assertNear("glyph width", line(img, 150).width, line(img, 100).width, 1.5);
	}

	@Test
	public void decodesTheBuiltInEncodingsOfSymbolAndZapfDingbats() throws Exception {
		BufferedImage img = render("[0 0 300 200]", "BT /F4 40 Tf 60 100 Td (p) Tj /F5 40 Tf 100 0 Td (n) Tj ET\n");
		Rectangle pi = RenderTestSupport.ink(img, 45, 70, 120, 150);
		assertNotNull("Symbol p", pi);
		// The glyph's ink bottom staying at or above 98 shows it sits on baseline 100 with no
		// descender.
		assertTrue("Symbol p is a pi, on the baseline, " + pi.y, pi.y >= 98);
		Rectangle square = RenderTestSupport.ink(img, 150, 70, 230, 150);
		assertNotNull("ZapfDingbats n", square);
		// The centre pixel of the ZapfDingbats glyph's ink box is black, so that glyph is filled
		// solid.
		RenderTestSupport.assertColor("ZapfDingbats n is a filled square", img, (int) square.getCenterX(),
				(int) square.getCenterY(), 0, 0, 0);
	}
}

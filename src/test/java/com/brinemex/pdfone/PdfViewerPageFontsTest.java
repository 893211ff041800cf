/*
 * Builds a small PDF for each kind of font, renders page 1 and measures the ink. render places the
 * text, and assertTwoHs or an exact rectangle compares the bounding box of the drawn pixels with
 * sizes worked out from font units at 40 pt. One test turns PdfViewer's static initialized flag
 * off to draw the same TrueType font without the native library, then turns it back on.
 */
package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Embedded fonts (TrueType, Type0 over CIDFontType2, Type1 and CFF), a Type3 font and a form XObject.
 * The embedded TrueType font is DejaVu Sans from the system's font folder; the Type1 and CFF ones are
 * Square.t1 and Square.cff in the test resources (made with t1asm and fontTools).
 */
public class PdfViewerPageFontsTest {

	/**
	 * The TrueType tests read this file with Files.readAllBytes and fail when it is absent.
	 */
	private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	/** A font descriptor with the font program embedded as FontFile2 */
	private static int descriptor(TestPdf pdf, byte[] ttf) {
		// The program is stored Flate-compressed; /Length1 gives its uncompressed length.
		int file = pdf.addFlateStream("<< /Length1 " + ttf.length + " >>", ttf);
		// Flags 32 is the nonsymbolic bit. The returned object number is what the font
		// dictionaries put under /FontDescriptor.
		return pdf.add("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 /FontBBox [-1021 -463 1793 1232]"
				+ " /ItalicAngle 0 /Ascent 928 /Descent -236 /CapHeight 729 /StemV 80 /FontFile2 " + file + " 0 R >>");
	}

	/** Green "HH" at 40 pt from (60, 100) in the font /E */
	private static BufferedImage render(TestPdf pdf, int font, String text) throws Exception {
		pdf.addPage("/MediaBox [0 0 300 200]", "<< /Font << /E " + font + " 0 R >> >>",
				"0 1 0 rg BT /E 40 Tf 60 100 Td " + text + " Tj ET");
		return RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
	}

	/** Two H glyphs of 40 pt, side by side from x 60 on the baseline 100, and nothing else */
	private static void assertTwoHs(String what, BufferedImage img) {
		java.awt.Rectangle r = RenderTestSupport.ink(img, 45, 50, 250, 190);
		assertTrue(what + ": drawn", r != null);
		// The cap height of 29 is 40 pt times the descriptor's 729/1000, that is 29.16.
		assertEquals(what + ": baseline", 100, r.y, 1.5);
		assertEquals(what + ": cap height", 29, r.height, 2.5);
		// The left side bearing puts the first ink a few points right of the pen at x 60.
		assertTrue(what + ": starts at the pen, " + r.x, r.x >= 60 && r.x <= 68);
		// An H advances 752 units, which is 30.08 pt at 40 pt. The ink leaves out the left bearing
		// of the first H and the right bearing of the second, so adding 2 x 3.9 brings it back to
		// two full advances.
		assertEquals(what + ": two advances of an H", 2 * 30.1, r.width + 2 * 3.9, 3);
		// x + 2 falls inside the left stem of the first H, and y 110 lies between the baseline and
		// the cap height.
		assertColor(what + ": fill colour", img, r.x + 2, 110, 0, 255, 0);
	}

	private static String truetypeFont(TestPdf pdf, byte[] ttf) {
		Font awt;
		try {
			// Advances measured at 1000 pt come out in the 1/1000 units that /Widths expects.
			awt = Font.createFont(Font.TRUETYPE_FONT, DEJAVU).deriveFont(1000f);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Uses no transform, no antialiasing and integer metrics. Each advance is rounded, giving
		// 95 widths for codes 32 to 126 to match /FirstChar and /LastChar.
		FontRenderContext frc = new FontRenderContext(null, false, false);
		StringBuilder widths = new StringBuilder();
		for (char c = 32; c <= 126; c++)
			widths.append(Math.round(awt.createGlyphVector(frc, String.valueOf(c)).getGlyphMetrics(0).getAdvance())).append(' ');
		return "<< /Type /Font /Subtype /TrueType /BaseFont /DejaVuSans /FirstChar 32 /LastChar 126 /Widths [" + widths
				+ "] /Encoding /WinAnsiEncoding /FontDescriptor " + descriptor(pdf, ttf) + " 0 R >>";
	}

	@Test
	public void drawsAnEmbeddedTrueTypeFontWithAndWithoutTheNativeLibrary() throws Exception {
		byte[] ttf = Files.readAllBytes(DEJAVU.toPath());
		assertTrue("the native font library is loaded", PdfViewer.isFontProcessorLibraryLoaded());
		TestPdf pdf = new TestPdf();
		assertTwoHs("outlines from the native library", render(pdf, pdf.add(truetypeFont(pdf, ttf)), "(HH)"));
		// With the flag off, the renderer takes the system-font path. The finally block sets it
		// back, since the flag is static and later tests rely on it.
		PdfViewer.initialized = false;
		try {
			// A new TestPdf is needed because render adds a page to the one it is given.
			pdf = new TestPdf();
			assertTwoHs("system font", render(pdf, pdf.add(truetypeFont(pdf, ttf)), "(HH)"));
		} finally {
			PdfViewer.initialized = true;
		}
	}

	@Test
	public void drawsTheGlyphsOfAnEmbeddedType1AndCFFFont() throws Exception {
		// Both programs draw H as a filled square of 800 units from 200 below the baseline, unlike any substitute's H
		String[][] cases = { { "FontFile", "Square.t1", "<< /Length1 252 /Length2 397 /Length3 0 >>" },
				{ "FontFile3", "Square.cff", "<< /Subtype /Type1C >>" } };
		for (String[] c : cases) {
			TestPdf pdf = new TestPdf();
			// c[2] is the stream dictionary: /Length1, /Length2 and /Length3 for FontFile, or
			// /Subtype /Type1C for FontFile3.
			int file = pdf.addFlateStream(c[2], Files.readAllBytes(Paths.get(getClass().getResource(c[1]).toURI())));
			int descriptor = pdf.add("<< /Type /FontDescriptor /FontName /Square /Flags 32 /FontBBox [0 -200 800 600]"
					+ " /ItalicAngle 0 /Ascent 600 /Descent -200 /CapHeight 600 /StemV 80 /" + c[0] + " " + file + " 0 R >>");
			BufferedImage img = render(pdf, pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Square /FirstChar 72"
					+ " /LastChar 72 /Widths [1000] /Encoding /WinAnsiEncoding /FontDescriptor " + descriptor + " 0 R >>"), "(H)");
			// 800 units at 40 pt is 32 pt, and 200 units below the baseline is 8 pt, so the square
			// spans y 92 to 124 and x 60 to 92.
			assertEquals(c[0] + ": the square", new java.awt.Rectangle(60, 92, 32, 32), RenderTestSupport.ink(img, 45, 50, 250, 190));
			// The point 76, 108 is the square's centre: 60 + 16 and 92 + 16.
			assertColor(c[0] + ": filled", img, 76, 108, 0, 255, 0);
		}
	}

	@Test
	public void looksUpAWinAnsiCodeByItsUnicodeValueInAnEmbeddedTrueTypeFont() throws Exception {
		// WinAnsi 0x80 is the Euro sign, which the font's Unicode charmap has at U+20AC
		byte[] ttf = Files.readAllBytes(DEJAVU.toPath());
		TestPdf pdf = new TestPdf();
		int font = pdf.add("<< /Type /Font /Subtype /TrueType /BaseFont /DejaVuSans /FirstChar 128 /LastChar 128"
				+ " /Widths [636] /Encoding /WinAnsiEncoding /FontDescriptor " + descriptor(pdf, ttf) + " 0 R >>");
		// This only checks that some ink appears; the width 636 applies to code 128 alone.
		assertTrue("the Euro sign is drawn", RenderTestSupport.ink(render(pdf, font, "<80>"), 45, 50, 250, 190) != null);
	}

	@Test
	public void drawsAType0IdentityHFontOverAnEmbeddedCIDFontType2() throws Exception {
		byte[] ttf = Files.readAllBytes(DEJAVU.toPath());
		Font awt = Font.createFont(Font.TRUETYPE_FONT, DEJAVU).deriveFont(1000f);
		// This is the glyph index of H in the font. With Identity-H and /CIDToGIDMap /Identity,
		// each two-byte code is the CID and the CID is that glyph index.
		int gid = awt.createGlyphVector(new FontRenderContext(null, false, false), "H").getGlyphCode(0);
		TestPdf pdf = new TestPdf();
		int cid = pdf.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans"
				+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor "
				+ descriptor(pdf, ttf) + " 0 R /DW 1000 /W [" + gid + " [752]] /CIDToGIDMap /Identity >>");
		int font = pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H /DescendantFonts ["
				+ cid + " 0 R] >>");
		// Four hex digits make one two-byte code, written twice for two Hs. /W gives that CID a
		// width of 752, the advance of H, so the widths assertTwoHs checks still hold.
		String hex = String.format("%04X", gid);
		assertTwoHs("Type0", render(pdf, font, "<" + hex + hex + ">"));
	}

	@Test
	public void drawsAType3FontAndAFormXObject() throws Exception {
		TestPdf pdf = new TestPdf();
		// d1 sets a 1000 x 1000 glyph box, and the procedure fills it. With /FontMatrix 0.001 at
		// 20 pt, each A is a 20 x 20 square advancing 20, so the two glyphs cover x 60 to 100 and
		// y 100 to 120.
		int square = pdf.addStream(null, TestPdf.latin1("1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f"));
		int t3 = pdf.add("<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
				+ " /CharProcs << /sq " + square + " 0 R >> /Encoding << /Type /Encoding /Differences [65 /sq] >>"
				+ " /FirstChar 65 /LastChar 65 /Widths [1000] /Resources << >> >>");
		// /Matrix scales by 2, so the /BBox clip becomes 0..20 and the fill from -5 to 25 becomes
		// -10..50. After the cm moves it to 160, 100, only 160..180 x 100..120 is green.
		int form = pdf.addStream("<< /Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix [2 0 0 2 0 0] >>",
				TestPdf.latin1("0 1 0 rg -5 -5 30 30 re f"));
		pdf.addPage("/MediaBox [0 0 300 200]", "<< /Font << /T3 " + t3 + " 0 R >> /XObject << /Fm1 " + form + " 0 R >> >>",
				"0 0 1 rg BT /T3 20 Tf 60 100 Td (AA) Tj ET 1 0 0 rg 60 60 10 10 re f\n"
				+ "q 1 0 0 1 160 100 cm /Fm1 Do Q 0 0 0 rg 160 60 10 10 re f");
		BufferedImage img = RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
		assertColor("first Type3 glyph", img, 70, 110, 0, 0, 255);
		assertColor("second Type3 glyph, one advance on", img, 90, 110, 0, 0, 255);
		// x 110 is past the second glyph's end at 100, and y 125 is above the glyphs' top at 120.
		assertColor("after the two glyphs", img, 110, 110, 255, 255, 255);
		assertColor("above the glyphs", img, 70, 125, 255, 255, 255);
		assertColor("fill colour after the Type3 text", img, 65, 65, 255, 0, 0);
		assertColor("form scaled by /Matrix", img, 175, 115, 0, 255, 0);
		assertColor("form clipped to /BBox at the right", img, 185, 110, 255, 255, 255);
		assertColor("form clipped to /BBox at the left", img, 155, 110, 255, 255, 255);
		// The black square drawn after Q shows that the state is restored after the form.
		assertColor("state after the form", img, 165, 65, 0, 0, 0);
		assertTrue("trial watermark", RenderTestSupport.hasWatermark(img));
	}
}

package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Fills in the special colour spaces (cs/sc/scn) and with tiling patterns, drawn by a
 * PdfViewerPage on a 200 x 100 page.
 */
public class PdfViewerColorspaceTest {

	/** Fills 100..180 x 10..90 after selecting the fill colour with the given operators */
	private static BufferedImage fill(TestPdf pdf, String resources, String colour) throws Exception {
		pdf.addPage("/MediaBox [0 0 200 100]", resources, colour + " 100 10 80 80 re f");
		return RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
	}

	private static BufferedImage fill(String colourSpace, String colour) throws Exception {
		return fill(new TestPdf(), "<< /ColorSpace << /CS0 " + colourSpace + " >> >>", "/CS0 cs " + colour);
	}

	@Test
	public void fillsInIndexed() throws Exception {
		assertColor("index 1", fill("[/Indexed /DeviceRGB 1 <FF0000 00FF00>]", "1 sc"), 140, 50, 0, 255, 0);
	}

	@Test
	public void fillsInIccBased() throws Exception {
		TestPdf pdf = new TestPdf();
		int icc = pdf.addFlateStream("<< /N 3 >>", ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
		BufferedImage img = fill(pdf, "<< /ColorSpace << /CS0 [/ICCBased " + icc + " 0 R] >> >>", "/CS0 cs 0 0 1 sc");
		assertColor("ICC blue", img, 140, 50, 0, 0, 255);
	}

	@Test
	public void fillsInSeparation() throws Exception {
		// full tint of a spot colour whose alternate is CMYK magenta + yellow
		BufferedImage img = fill("[/Separation /Spot /DeviceCMYK << /FunctionType 2 /Domain [0 1] /C0 [0 0 0 0] /C1 [0 1 1 0] /N 1 >>]",
				"1 scn");
		assertColor("spot red", img, 140, 50, 237, 28, 36);
	}

	@Test
	public void fillsInDeviceN() throws Exception {
		TestPdf pdf = new TestPdf();
		// two colorants over RGB, sampled at the corners: none white, A red, B blue, both black
		int fn = pdf.addStream("<< /FunctionType 0 /Domain [0 1 0 1] /Range [0 1 0 1 0 1] /Size [2 2] /BitsPerSample 8 >>",
				new byte[] { -1, -1, -1, -1, 0, 0, 0, 0, -1, 0, 0, 0 });
		BufferedImage img = fill(pdf, "<< /ColorSpace << /CS0 [/DeviceN [/A /B] /DeviceRGB " + fn + " 0 R] >> >>", "/CS0 cs 1 0 scn");
		assertColor("colorant A", img, 140, 50, 255, 0, 0);
	}

	@Test
	public void fillsInLab() throws Exception {
		BufferedImage img = fill("[/Lab << /WhitePoint [0.9505 1 1.089] /Range [-128 127 -128 127] >>]", "53.24 80.09 67.2 sc");
		assertColor("Lab red", img, 140, 50, 255, 0, 0);
	}

	@Test
	public void strokesInIccGrayAndFillsThroughLabAlternateAndFormPattern() throws Exception {
		TestPdf pdf = new TestPdf();
		int icc = pdf.addFlateStream("<< /N 1 >>", ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData());
		int p0 = pdf.addStream(pattern(1), TestPdf.latin1("0 1 0 rg 0 0 10 10 re f"));
		int p1 = pdf.addStream(pattern(1), TestPdf.latin1("1 0 0 rg 0 0 5 5 re f 0 0 1 rg 5 5 5 5 re f"));
		// the form's resources name its own pattern, the page's another
		int form = pdf.addStream("<< /Type /XObject /Subtype /Form /BBox [0 0 200 100] /Resources << /Pattern << /P1 " + p1
				+ " 0 R >> >> >>", TestPdf.latin1("/Pattern cs /P1 scn 100 10 80 80 re f"));
		pdf.addPage("/MediaBox [0 0 200 100]", "<< /ColorSpace << /ICC1 [/ICCBased " + icc + " 0 R] /Sep [/Separation /Spot"
				+ " [/Lab << /WhitePoint [0.9505 1 1.089] >>] << /FunctionType 2 /Domain [0 1] /C0 [100 0 0] /C1 [53.24 80.09 67.2]"
				+ " /N 1 >>] >> /Pattern << /P0 " + p0 + " 0 R >> /XObject << /Fm1 " + form + " 0 R >> >>",
				"/ICC1 CS 0.3 SCN 10 w 10 20 m 90 20 l S /Sep cs 1 scn 10 40 80 50 re f /Fm1 Do");
		BufferedImage img = RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
		assertColor("ICC gray stroke", img, 50, 20, 149, 149, 149);
		assertColor("Lab alternate of a spot colour", img, 50, 60, 255, 0, 0);
		assertColor("pattern of the form", img, 122, 52, 255, 0, 0);
	}

	/** A 10 x 10 tiling pattern cell with the given content */
	private static String pattern(int paintType) {
		return "<< /Type /Pattern /PatternType 1 /PaintType " + paintType
				+ " /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >> >>";
	}

	@Test
	public void fillsWithColouredTilingPattern() throws Exception {
		TestPdf pdf = new TestPdf();
		// each cell: red lower left quarter, blue upper right quarter
		int p = pdf.addStream(pattern(1), TestPdf.latin1("1 0 0 rg 0 0 5 5 re f 0 0 1 rg 5 5 5 5 re f"));
		BufferedImage img = fill(pdf, "<< /Pattern << /P1 " + p + " 0 R >> >>", "/Pattern cs /P1 scn");
		assertColor("lower left of a cell", img, 122, 52, 255, 0, 0);
		assertColor("upper right of a cell", img, 127, 57, 0, 0, 255);
		assertColor("lower right of a cell", img, 127, 52, 255, 255, 255);
		assertColor("outside the rectangle", img, 95, 52, 255, 255, 255);
		// the same cell with its bounding box away from the origin
		pdf = new TestPdf();
		p = pdf.addStream(pattern(1).replace("[0 0 10 10]", "[100 100 110 110]"),
				TestPdf.latin1("1 0 0 rg 100 100 5 5 re f 0 0 1 rg 105 105 5 5 re f"));
		img = fill(pdf, "<< /Pattern << /P1 " + p + " 0 R >> >>", "/Pattern cs /P1 scn");
		assertColor("lower left of an offset cell", img, 122, 52, 255, 0, 0);
		assertColor("upper right of an offset cell", img, 127, 57, 0, 0, 255);
	}

	@Test
	public void fillsWithUncolouredTilingPattern() throws Exception {
		TestPdf pdf = new TestPdf();
		// each cell: its left half in the colour given with scn
		int p = pdf.addStream(pattern(2), TestPdf.latin1("0 0 5 10 re f"));
		BufferedImage img = fill(pdf, "<< /Pattern << /P1 " + p + " 0 R >> /ColorSpace << /CS0 [/Pattern /DeviceRGB] >> >>",
				"/CS0 cs 0 1 0 /P1 scn");
		assertColor("left half of a cell", img, 122, 50, 0, 255, 0);
		assertColor("right half of a cell", img, 127, 50, 255, 255, 255);
	}
}

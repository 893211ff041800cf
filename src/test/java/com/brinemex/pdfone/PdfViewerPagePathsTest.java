/*
 * Each test writes a raw content stream onto one 300 x 300 pt page and renders it at scale 1. It
 * then probes single pixels for an exact colour, or only for which channels are lit, at points
 * chosen inside, outside or on the edge of each shape. Each probe's coordinates follow from the
 * geometry in the content string, so moving a shape means moving its probes too.
 */
package com.brinemex.pdfone;

import static com.brinemex.pdfone.RenderTestSupport.assertColor;
import static com.brinemex.pdfone.RenderTestSupport.assertHue;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Paths, path painting, line style, clipping, graphics state and colour operators, drawn by a
 * PdfViewerPage made from a loaded document (PDF coordinates, y up, 72 dpi).
 */
public class PdfViewerPagePathsTest {

	/**
	 * Resources may be null when the content uses no named resources; the loaded document is
	 * rendered at scale 1, so one pixel is one point.
	 */
	private static BufferedImage render(String resources, String content) throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 300 300]", resources, content);
		return RenderTestSupport.render(RenderTestSupport.load(pdf), 1);
	}

	@Test
	public void fillsAndStrokesPathsInTheirColours() throws Exception {
		BufferedImage img = render(null,
				"1 0 0 rg 50 230 40 40 re f\n"
				+ "0 g 110 230 m 170 230 l 170 270 l 110 270 l h 125 240 m 155 240 l 155 260 l 125 260 l h f*\n"
				+ "0 1 0 rg 190 230 m 190 270 l 240 270 l h f\n"
				+ "0 0 1 rg 50 160 m 50 200 90 200 90 160 c f\n"
				+ "1 0 0 0 k 110 160 m 140 210 170 160 v f\n"
				+ "0 1 0 0 k 190 160 m 215 210 240 160 y f\n"
				+ "1 1 0 rg 0 0 1 RG 4 w 50 90 40 40 re B\n"
				+ "110 90 m 170 90 l 170 130 l b\n"
				+ "0.5 G 190 90 m 240 90 l 240 130 l s\n"
				+ "1 0 1 0 K 190 20 m 240 20 l 240 60 l S\n"
				+ "1 0 0 rg 50 20 40 40 re n\n");
		assertColor("re f", img, 70, 250, 255, 0, 0);
		// The f* shape is an outer box 110..170 x 230..270 with an inner box 125..155 x 240..260,
		// so even-odd leaves the inner box unpainted.
		assertColor("f* outside the hole", img, 115, 235, 0, 0, 0);
		assertColor("f* hole", img, 140, 250, 255, 255, 255);
		assertColor("m l h f", img, 195, 265, 0, 255, 0);
		// The triangle's hypotenuse runs from (190,230) to (240,270), reaching y = 266 at x = 235,
		// so (235,235) lies below it.
		assertColor("outside the triangle", img, 235, 235, 255, 255, 255);
		assertColor("c", img, 70, 175, 0, 0, 255);
		// For the CMYK colours only the lit channels are checked: cyan leaves green and blue on,
		// magenta leaves red and blue on.
		assertHue("v, cyan k", img, 140, 170, false, true, true);
		assertHue("y, magenta k", img, 215, 170, true, false, true);
		assertColor("B fill", img, 70, 110, 255, 255, 0);
		assertColor("B stroke", img, 50, 110, 0, 0, 255);
		assertColor("b fill", img, 160, 100, 255, 255, 0);
		// b closes from (170,130) back to (110,90); that segment passes y = 110 at x = 140, so the
		// probe sits on the closing stroke.
		assertColor("b closing stroke", img, 140, 110, 0, 0, 255);
		assertColor("s closing stroke, G gray", img, 215, 110, 128, 128, 128);
		assertHue("S, K green", img, 215, 20, false, true, false);
		// An unclosed S leaves out the segment from (240,60) to (190,20), which would cross
		// (215,40).
		assertColor("S does not close", img, 215, 40, 255, 255, 255);
		assertColor("n paints nothing", img, 70, 40, 255, 255, 255);
		assertTrue("trial watermark", RenderTestSupport.hasWatermark(img));
	}

	@Test
	public void flattensThePathInPlace() throws Exception {
		// a flattened copy added to the path would cancel the even-odd fill
		BufferedImage img = render(null, "0 0 1 rg 50 50 m 150 50 l 150 150 l 50 150 l h 1 i f*");
		// (100,100) is the centre of the 50..150 square.
		assertColor("inside the flattened path", img, 100, 100, 0, 0, 255);
	}

	@Test
	public void appliesLineWidthCapJoinAndDash() throws Exception {
		BufferedImage img = render(null,
				"0 0 1 RG 10 w 50 250 m 120 250 l S\n"
				+ "2 J 150 250 m 200 250 l S\n"
				+ "0 J 2 j 50 150 m 100 200 l 150 150 l S\n"
				+ "2 w [10 10] 0 d 150 100 m 250 100 l S\n");
		// The 10 wide line at y = 250 covers y 245..255, so 253 is inside and 257 is outside.
		assertColor("inside the 10 wide line", img, 85, 253, 0, 0, 255);
		assertColor("beside the 10 wide line", img, 85, 257, 255, 255, 255);
		assertColor("past a butt cap", img, 123, 250, 255, 255, 255);
		// A projecting cap extends the end at x = 200 by half the width, to 205.
		assertColor("inside a projecting cap", img, 203, 250, 0, 0, 255);
		// With a 10 wide line and a right-angle apex at (100,200), the bevel edge lies near y =
		// 203.5, while a miter tip would reach about 207, so 205 is only inked by a miter.
		assertColor("below a bevel join", img, 100, 199, 0, 0, 255);
		assertColor("where a miter join would be", img, 100, 205, 255, 255, 255);
		// Dash [10 10] from x = 150 draws 150..160, skips 160..170, and draws 170..180.
		assertColor("first dash", img, 155, 100, 0, 0, 255);
		assertColor("dash gap", img, 165, 100, 255, 255, 255);
		assertColor("second dash", img, 175, 100, 0, 0, 255);
	}

	@Test
	public void clipsNestsStateAndAppliesAlphaOnce() throws Exception {
		BufferedImage img = render("<< /ExtGState << /GS1 << /ca 0.5 /CA 0.5 >> >> >>",
				"q 50 200 100 50 re W n 1 0 0 rg 0 0 300 300 re f Q\n"
				+ "0 0 1 rg 200 200 20 20 re f\n"
				+ "q 50 100 m 150 100 l 150 180 l 50 180 l h 80 120 m 120 120 l 120 160 l 80 160 l h W* n\n"
				+ "0 1 0 rg 0 0 300 300 re f Q\n"
				+ "q 1 0 0 1 170 40 cm q 2 0 0 2 0 0 cm 0 0 1 rg 0 0 10 10 re f Q 0 g 25 0 10 10 re f Q\n"
				+ "1 0 0 rg 230 40 10 10 re f\n"
				+ "q /GS1 gs 1 0 0 rg 0 0 1 RG 6 w 50 20 40 40 re f 100 40 m 150 40 l S Q\n"
				+ "1 0 0 rg 100 60 10 10 re f\n");
		assertColor("inside W clip", img, 100, 225, 255, 0, 0);
		assertColor("outside W clip", img, 100, 190, 255, 255, 255);
		assertColor("clip ends at Q", img, 210, 210, 0, 0, 255);
		assertColor("inside W* clip", img, 60, 110, 0, 255, 0);
		assertColor("W* hole", img, 100, 140, 255, 255, 255);
		// Translating by (170,40) and then scaling by 2 maps the 0..10 square to 170..190 x
		// 40..60.
		assertColor("nested cm scales", img, 185, 55, 0, 0, 255);
		// After the inner Q, the 25..35 box is only translated, landing at 195..205 x 40..50.
		assertColor("inner Q restores the scale", img, 200, 45, 0, 0, 0);
		assertColor("outer Q restores the translation", img, 235, 45, 255, 0, 0);
		// Half-blended red over white gives 128. An alpha of 0.25 from applying 0.5 twice would
		// give about 191.
		assertColor("ca 0.5 fill", img, 70, 40, 255, 128, 128);
		assertColor("CA 0.5 stroke", img, 125, 40, 128, 128, 255);
		assertColor("Q restores opaque fill", img, 105, 65, 255, 0, 0);
	}

	@Test
	public void clipsWhatFollowsAPaintedClippingPath() throws Exception {
		BufferedImage img = render(null,
				"q 0 1 0 RG 50 200 50 50 re W S 0 0 1 rg 150 200 50 50 re n 0 150 300 150 re f Q\n"
				+ "q 1 0 0 rg 50 50 m 110 50 l 110 110 l 50 110 l h 65 65 m 95 65 l 95 95 l 65 95 l h W f*\n"
				+ "0 0 1 rg 80 0 220 150 re f Q\n");
		// W S strokes the box and also sets it as the clip, so the later blue fill shows only
		// inside 50..100 x 200..250.
		assertColor("inside the stroked clip", img, 75, 225, 0, 0, 255);
		assertColor("outside the stroked clip", img, 25, 225, 255, 255, 255);
		assertColor("the n after it sets no clip", img, 175, 225, 255, 255, 255);
		// The clip here uses W (nonzero), and both subpaths run the same way, so the hole stays
		// inside the clip. The f* paint still leaves it unfilled, and the blue fill starts at x =
		// 80, so it does not reach x = 72.
		assertColor("f* keeps its hole", img, 72, 80, 255, 255, 255);
		assertColor("outside the filled clip", img, 130, 80, 255, 255, 255);
	}
}

package com.brinemex.pdfone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinemex.pdfone.fontprocessor.FP_Error;
import com.brinemex.pdfone.fontprocessor.FT_Encoding;
import com.brinemex.pdfone.fontprocessor.FreeType;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PdfViewerFreeTypeFont with the native stand-in library that the build puts next to the classes,
 * checked against the outlines Java2D gives for the same font.
 */
public class PdfViewerFreeTypeFontTest {

	private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
	private static final double SIZE = 50;
	private static final FontRenderContext FRC = new FontRenderContext(null, false, true);

	private PdfViewerFreeTypeFont font;
	private Font awtFont;

	@BeforeClass
	public static void loadLibrary() throws Exception {
		// the same place PdfViewer loads it from: the folder that holds the classes
		File classes = new File(FreeType.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.load(new File(classes, System.mapLibraryName("pdfonejfont_x64")).getAbsolutePath());
	}

	@Before
	public void open() throws Exception {
		font = new PdfViewerFreeTypeFont();
		font.createFont("DejaVuSans", Files.readAllBytes(DEJAVU.toPath()), SIZE, 72, 72, FT_Encoding.FT_ENCODING_UNICODE);
		awtFont = Font.createFont(Font.TRUETYPE_FONT, DEJAVU).deriveFont((float) SIZE);
	}

	@After
	public void close() {
		font.dispose();
	}

	/** Java2D's outline of the text (y down from the baseline), moved down to hang from the ascender line. */
	private Rectangle2D awtBounds(String text) {
		Rectangle2D b = awtFont.createGlyphVector(FRC, text).getOutline().getBounds2D();
		double ascent = font.getAscent() * SIZE / font.getUnits_per_em();
		return new Rectangle2D.Double(b.getX(), b.getY() + ascent, b.getWidth(), b.getHeight());
	}

	private static void assertBounds(Rectangle2D expected, Rectangle2D actual) {
		assertEquals(expected.getMinX(), actual.getMinX(), 0.05);
		assertEquals(expected.getMinY(), actual.getMinY(), 0.05);
		assertEquals(expected.getMaxX(), actual.getMaxX(), 0.05);
		assertEquals(expected.getMaxY(), actual.getMaxY(), 0.05);
	}

	private static double[] segments(Shape shape) {
		List<Double> list = new ArrayList<Double>();
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			list.add((double) it.currentSegment(c));
			for (int i = 0; i < 6; i++) list.add(c[i]);
		}
		double[] result = new double[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i);
		return result;
	}

	@Test
	public void glyphHasItsSizeAtTheFontSize() throws Exception {
		Shape a = font.getShapeForChar(SIZE, 'A', false);
		// 'A' stands on the baseline, which lies one ascent below the top of the em box
		assertEquals(font.getAscent() * SIZE / font.getUnits_per_em(), a.getBounds2D().getMaxY(), 0.01);
		assertBounds(awtBounds("A"), a.getBounds2D());
	}

	@Test
	public void textAdvancesLeftToRight() throws Exception {
		Shape text = font.getShapeForText(SIZE, "AVl", false, false);
		assertBounds(awtBounds("AVl"), text.getBounds2D());
	}

	@Test
	public void glyphByNameAndIndexIsTheCharactersGlyph() throws Exception {
		double[] byChar = segments(font.getShapeForChar(SIZE, 'A', false));
		GlyphVector gv = awtFont.createGlyphVector(FRC, "A");
		assertArrayEquals(byChar, segments(font.getShapeForGlyphIndex(SIZE, gv.getGlyphCode(0), false)), 0);
		assertArrayEquals(byChar, segments(font.getShapeForStringArray(SIZE, new String[] { "/A" }, false, false)), 0);
	}

	@Test
	public void glyphIndexPastTheFontGivesGlyphZero() throws Exception {
		assertArrayEquals(segments(font.getShapeForGlyphName(SIZE, ".notdef", false)),
				segments(font.getShapeForGlyphIndex(SIZE, 65535, false)), 0);
	}

	@Test(expected = PdfViewerFreeTypeException.class)
	public void bytesThatAreNoFontFail() throws Exception {
		new PdfViewerFreeTypeFont().createFont("none", "no font here".getBytes("US-ASCII"), SIZE, 72, 72, FT_Encoding.FT_ENCODING_NONE);
	}

	@Test(expected = PdfViewerFreeTypeException.class)
	public void charmapTheFontLacksFails() throws Exception {
		// the font creator retries with another charmap on this failure
		new PdfViewerFreeTypeFont().createFont("DejaVuSans", Files.readAllBytes(DEJAVU.toPath()), SIZE, 72, 72, FT_Encoding.FT_ENCODING_MS_SYMBOL);
	}

	@Test
	public void callAfterDisposeFailsWithInvalidHandle() throws Exception {
		font.dispose();
		try {
			font.getShapeForChar(SIZE, 'A', false);
			fail("no exception after dispose");
		} catch (PdfViewerFreeTypeException e) {
			assertEquals(FP_Error.FP_ERROR_INVALID_HANDLE, e.getErrorCode());
		}
	}
}

package com.brinemex.pdfone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.junit.Test;

/**
 * The font rules text rests on: encodings with Differences, the standard 14 widths, ToUnicode and
 * CID CMaps, and CID widths, through PdfViewerFontCreator where it reads the font dictionary.
 */
public class PdfViewerFontTest {

	/** The font dictionary given as text, built by PdfViewerFontCreator for a page of a loaded document */
	private static PdfViewerFont load(TestPdf pdf, String fontDict) throws Exception {
		int font = pdf.add(fontDict);
		pdf.addPage("/MediaBox [0 0 100 100]", "<< /Font << /F1 " + font + " 0 R >> >>", "");
		PdfDocument document = new PdfDocument();
		document.load(pdf.toBytes());
		return new PdfViewerFontCreator("/F1", 12, new PdfIndirectReference(font, 0), document.getPage(1)).loadFont();
	}

	@Test
	public void differencesOverABaseEncodingNameTheGlyphs() throws Exception {
		PdfViewerFont font = load(new TestPdf(), "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica"
				+ " /Encoding << /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [65 /bullet /eacute 150 /Euro] >> >>");
		String codes = "AB\u0096\u0093C";
		assertArrayEquals(new String[] {"/bullet", "/eacute", "/Euro", "/quotedblleft", "/C"}, font.getGlyphNames(codes));
		assertArrayEquals(new String[] {"/bullet", "C"}, font.getDifferenceGlyphNames("AC"));
		assertEquals("\u2022\u00e9\u20ac\u201cC", font.decodeText(codes));
		// B shows eacute: its Helvetica width, not the width of B
		assertEquals(556, ((PdfViewerFontType1) font).getStandardWidth('B'));
	}

	@Test
	public void standardFontsWithoutWidthsGetTheirOwnWidths() throws Exception {
		PdfViewerFont times = load(new TestPdf(), "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>");
		assertEquals(32, times.firstChar);
		assertEquals(278, times.widths['i' - 32]);
		assertEquals(722, times.widths['A' - 32]);
		PdfViewerFont courier = load(new TestPdf(), "<< /Type /Font /Subtype /Type1 /BaseFont /Courier-Bold >>");
		assertEquals(600, courier.widths['i' - 32]);
	}

	@Test
	public void toUnicodeCMapWithBfcharAndBfrange() {
		String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "/CMapName /Adobe-Identity-UCS def /CMapType 2 def\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "3 beginbfchar\n<0003> <0020>\n<0005> <D835DC00>\n<0006> <00660069>\nendbfchar\n"
				+ "2 beginbfrange\n<0010> <0012> <0041>\n<0020> <0021> [<0078> <00790079>]\nendbfrange\n"
				+ "endcmap CMapName currentdict /CMap defineresource pop end end";
		HashMap map = new HashMap();
		PdfCMapParser parser = new PdfCMapParser();
		parser.parse(ByteBuffer.wrap(TestPdf.latin1(cmap)), map);
		assertEquals(2, parser.codeLength);
		assertEquals(" ", map.get(3));
		assertEquals("\ud835\udc00", map.get(5));
		assertEquals("fi", map.get(6));
		assertEquals("A", map.get(0x10));
		assertEquals("C", map.get(0x12));
		assertEquals("x", map.get(0x20));
		assertEquals("yy", map.get(0x21));
		assertEquals(8, map.size());
	}

	@Test
	public void cidWidthsInBothFormsAndIdentityH() throws Exception {
		PdfViewerFont font = load(new TestPdf(), "<< /Type /Font /Subtype /Type0 /BaseFont /Sample /Encoding /Identity-H"
				+ " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Sample"
				+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
				+ " /DW 700 /W [1 [500 600] 10 12 300 20 21 450.5] >>] >>");
		assertEquals(700, font.defaultWidth);
		assertEquals(500, font.widths[1]);
		assertEquals(600, font.widths[2]);
		assertEquals(300, font.widths[10]);
		assertEquals(300, font.widths[12]);
		assertEquals(450, font.widths[21]);
		assertEquals(Integer.MIN_VALUE, font.widths[5]);
		assertEquals("\u0001\u0102", ((PdfViewerFontType0) font).decodeTwoByte("<00010102>", true));
		// an embedded CMap with one-byte codes
		TestPdf pdf = new TestPdf();
		int cmap = pdf.addStream("<< /Type /CMap >>", TestPdf.latin1("begincmap 1 begincodespacerange <00> <FF> endcodespacerange\n"
				+ "1 begincidrange <41> <43> 500 endcidrange 1 begincidchar <20> 3 endcidchar endcmap"));
		font = load(pdf, "<< /Type /Font /Subtype /Type0 /BaseFont /Sample /Encoding " + cmap + " 0 R"
				+ " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Sample /DW 700 >>] >>");
		assertFalse(font.isTwoByte());
		assertEquals("\u01f4\u0003\u01f6\u0044", ((PdfViewerFontType0) font).decodeOneByte("A C" + "D", false));
	}
}

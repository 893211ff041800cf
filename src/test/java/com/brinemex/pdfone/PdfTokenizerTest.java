package com.brinemex.pdfone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The token contract the processor's parsers rely on.
 */
public class PdfTokenizerTest {

	private static PdfTokenizer tokenizer(String content) throws Exception {
		TestPdf pdf = new TestPdf();
		pdf.addPage(content);
		PdfDocument document = new PdfDocument();
		document.load(pdf.toBytes());
		return new PdfTokenizer(document.getPage(1), null);
	}

	@Test
	public void splitsContentIntoTheTokensTheProcessorParses() throws Exception {
		PdfTokenizer t = tokenizer("[(a\\)(b)) -120 <00 41>]TJ (x\\051y\\\\) Tj /F#231 12 Tf %note\n"
				+ "BI /W 2 /H 1 /BPC 8 /CS /G ID \u0000EI\u00ff EI BI /W 1 /H 1 /BPC 8 /CS /G ID \u0001 EI Q");
		t.appendContent("Q".getBytes());
		t.appendContent("q".getBytes());
		String[] expected = { "[(a\\)(b)) -120 <0041>]", "TJ", "(x)y\\)", "Tj", "/F#1", "12", "Tf", "BI" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], t.readToken());
		}
		PdfStream image = (PdfStream) t.getInlineImageObject();
		assertEquals(2, ((PdfNumber) image.dictionary.getValue(new PdfName("Width"))).getInt());
		assertEquals("G", ((PdfName) image.dictionary.getValue(new PdfName("ColorSpace"))).getString());
		assertEquals("\u0000EI\u00ff", new String(image.buffer.array(), "ISO-8859-1"));
		// an inline image the processor neither reads nor skips is passed over
		assertEquals("BI", t.readToken());
		String[] rest = { "Q", "Q", "q", "" };
		for (int i = 0; i < rest.length; i++) {
			assertEquals(rest[i], t.readToken());
		}
	}
}

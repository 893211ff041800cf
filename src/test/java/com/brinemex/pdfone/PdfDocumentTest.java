/*
 * Tests that PdfDocument.load turns PDF bytes into pages and that getPage exposes each page's
 * rotation, size, origin, dictionary and resources. The cases cover attributes inherited from the
 * page tree, objects compressed in an object stream that is found through a cross-reference
 * stream, an incremental update whose listed object replaces the older one, and inputs that must
 * raise PdfException. Each test builds its input in memory, with TestPdf or by hand, and checks
 * the parsed objects through the document's reader.
 */
package com.brinemex.pdfone;

import static org.junit.Assert.*;

import com.brinemex.pdfone.filters.PdfFilter;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PdfDocumentTest {

	/** Three pages: the tree gives Rotate 90 and a MediaBox; page 2 has its own box (not at 0,0) and CropBox, page 3 Rotate 0 */
	private static byte[] threePages() {
		TestPdf pdf = new TestPdf();
		pdf.pagesEntries = "/Rotate 90 /MediaBox [0 0 200 100]";
		pdf.catalogEntries = "/PageLayout /TwoColumnRight";
		pdf.addPage("", "0 0 1 rg 0 0 10 10 re f");
		pdf.addPage("/MediaBox [100 50 400 450] /CropBox [110 60 310 360]", "BT /F1 12 Tf (A) Tj ET");
		pdf.addPage("/Rotate 0", "");
		return pdf.toBytes();
	}

	@Test
	public void loadsPagesBoxesAndRotation() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.load(threePages());
		assertTrue(doc.isLoaded());
		assertEquals(3, doc.getPageCount());
		// The catalog's /TwoColumnRight is expected back as the layout code 3.
		assertEquals(3, doc.getPageLayout());
		PdfPage p1 = doc.getPage(1);
		// A second getPage call for the same number must return the same object.
		assertSame(p1, doc.getPage(1));
		assertEquals(90, p1.rotation);
		// Page 1 has no box of its own and takes the tree's 200 x 100 MediaBox. Rotate 90 is
		// inherited too, yet width and height stay unswapped.
		assertEquals(200, p1.getWidth(), 0);
		assertEquals(100, p1.getHeight(), 0);
		// the inherited MediaBox is in the page's own dictionary
		double[] box = PdfPage.toDoubles((PdfArray) doc.reader.resolve((PdfObject) p1.dictionary.entries.get(new PdfName("MediaBox"))));
		assertArrayEquals(new double[] { 0, 0, 200, 100 }, box, 0);
		assertTrue(p1.pageResources.containsKey(new PdfName("Font")));
		PdfPage p2 = doc.getPage(2);
		assertEquals(90, p2.rotation);
		// Page 2's CropBox, 110..310 by 60..360, gives 200 x 300 and not the 300 x 400 of its
		// MediaBox.
		assertEquals(200, p2.getWidth(), 0);
		assertEquals(300, p2.getHeight(), 0);
		// The origin is the CropBox's lower left corner.
		assertEquals(110, p2.originX, 0);
		assertEquals(60, p2.originY, 0);
		assertEquals(0, doc.getPage(3).rotation);
	}

	/** Objects 1-3 in object stream 5, found through cross-reference stream 6 (not by scanning the file) */
	@Test
	public void readsObjectStreamsBehindAnXrefStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TestPdf.latin1("%PDF-1.5\n"));
		int contentAt = out.size();
		out.write(TestPdf.latin1("4 0 obj << /Length 8 >> stream\n0 0 m S \nendstream endobj\n"));
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 400] >>",
				"<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Rotate 180 >>" };
		String header = "", body = "";
		for (int i = 0; i < objects.length; i++) {
			// Each header pair is an object number and its offset from the start of body. The
			// catalog text is 33 characters plus a newline, so the header begins "1 0 2 34".
			// /First is header.length(), which makes those offsets start at the body.
			header += (i + 1) + " " + body.length() + " ";
			body += objects[i] + "\n";
		}
		byte[] stm = TestPdf.flate(TestPdf.latin1(header + body));
		int stmAt = out.size();
		out.write(TestPdf.latin1("5 0 obj << /Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode /Length "
				+ stm.length + " >> stream\n"));
		out.write(stm);
		out.write(TestPdf.latin1("\nendstream endobj\n"));
		int xrefAt = out.size();
		// rows of W [1 4 2], with PNG predictor 12 ("None" rows): free 0, 1-3 in stream 5, 4-6 at offsets
		int[][] rows = { { 0, 0, 65535 }, { 2, 5, 0 }, { 2, 5, 1 }, { 2, 5, 2 }, { 1, contentAt, 0 }, { 1, stmAt, 0 }, { 1, xrefAt, 0 } };
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int[] r : rows)
			table.write(new byte[] { 0, (byte) r[0], (byte) (r[1] >> 24), (byte) (r[1] >> 16), (byte) (r[1] >> 8), (byte) r[1],
					(byte) (r[2] >> 8), (byte) r[2] });
		byte[] xref = TestPdf.flate(table.toByteArray());
		out.write(TestPdf.latin1("6 0 obj << /Type /XRef /Size 7 /W [1 4 2] /Root 1 0 R /Filter /FlateDecode"
				+ " /DecodeParms << /Predictor 12 /Columns 7 >> /Length " + xref.length + " >> stream\n"));
		out.write(xref);
		// a stray copy that only a scan of the file would find
		out.write(TestPdf.latin1("\nendstream endobj\n3 0 obj << /Type /Page /Parent 2 0 R >> endobj\nstartxref\n" + xrefAt + "\n%%EOF\n"));
		PdfDocument doc = new PdfDocument();
		doc.load(out.toByteArray());
		assertEquals(1, doc.getPageCount());
		PdfPage page = doc.getPage(1);
		assertEquals(180, page.rotation);
		assertEquals(400, page.getHeight(), 0);
		// The page dictionary keeps the number 3 it was listed under in the cross-reference
		// stream.
		assertEquals(3, page.dictionary.objectNumber);
		PdfStream content = (PdfStream) doc.reader.resolve(page.dictionary.getValue(new PdfName("Contents")));
		assertEquals("0 0 m S ", new String(PdfFilter.bytes(content.buffer), "ISO-8859-1"));
	}

	/** An update appended to the file replaces the page object; the newest version wins */
	@Test
	public void incrementalUpdateShowsTheUpdatedObject() throws Exception {
		TestPdf pdf = new TestPdf();
		int page = pdf.addPage("/MediaBox [0 0 612 792]", "");
		byte[] base = pdf.toBytes();
		String text = new String(base, "ISO-8859-1");
		// The number after the last "startxref" becomes /Prev. The +10 skips the nine letters of
		// the keyword and the newline after them.
		int prev = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 10).trim().split("\\s+")[0]);
		// The update begins right after the original bytes, so this object sits at offset
		// base.length.
		String updated = page + " 0 obj\n<< /Type /Page /Parent " + pdf.pagesNumber() + " 0 R /MediaBox [0 0 500 250] >>\nendobj\n";
		// This later copy of the page object is not in the new cross-reference section, so its
		// missing MediaBox must not win.
		updated += page + " 0 obj\n<< /Type /Page /Parent " + pdf.pagesNumber() + " 0 R >>\nendobj\n"; // stray, unlisted
		// Every character is ASCII, so the string length equals the byte count.
		int xrefAt = base.length + updated.length();
		// The section has two subsections: free object 0, and the page object alone at
		// base.length, padded to ten digits. Each entry ends in \r\n to make it 20 bytes.
		String update = updated + "xref\n0 1\n0000000000 65535 f\r\n" + page + " 1\n" + String.format("%010d", base.length)
				+ " 00000 n\r\ntrailer\n<< /Size " + (page + 5) + " /Prev " + prev + " >>\nstartxref\n" + xrefAt + "\n%%EOF\n";
		PdfDocument doc = new PdfDocument();
		doc.load((text + update).getBytes("ISO-8859-1"));
		assertEquals(1, doc.getPageCount());
		// The width of 500 comes from the listed update, not from the original 612 or from the
		// stray copy.
		assertEquals(500, doc.getPage(1).getWidth(), 0);
		assertEquals(250, doc.getPage(1).getHeight(), 0);
	}

	@Test
	public void dataThatIsNotAPdfFails() throws Exception {
		// The inputs are text with no PDF header, a bare header, and a catalog dictionary that is
		// never closed.
		String[] inputs = { "Just some text, not a PDF at all.\n", "%PDF-1.4\n", "%PDF-1.4\n1 0 obj << /Type /Catalog" };
		for (String input : inputs) {
			try {
				new PdfDocument().load(input.getBytes("ISO-8859-1"));
				fail("loaded: " + input);
			} catch (PdfException expected) {
			}
		}
	}
}

/*
 * Checks that the encrypted resource files open in PdfViewer with either the user or the owner
 * password. Each must decrypt both strings and content: the /Info title must read back, and page 1
 * must render pixel for pixel like the unencrypted original. It also checks that a file with an
 * empty user password opens without one. A wrong or missing password must raise PdfException with
 * the wrong_password message, and the viewer must keep the document it already showed.
 */
package com.brinemex.pdfone;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Encrypted copies of original(), made once with qpdf (user password "user", owner "owner"):
 * rc4-40 (R2), rc4-128 (R3), aes-128 (R4), aes-256-r5 (R5), aes-256 (R6, with object streams) and
 * aes-256-empty (R6 with an empty user password).
 */
public class PdfSecurityTest {

	/** The unencrypted document the resources were made from: a red square, text and a titled /Info */
	static TestPdf original() {
		TestPdf pdf = new TestPdf();
		pdf.addPage("/MediaBox [0 0 120 80]", "1 0 0 rg 10 10 40 40 re f 0 0 1 rg BT /F1 30 Tf 60 20 Td (Hi) Tj ET");
		// add returns the new object's number, which the trailer then references as /Info.
		pdf.trailerEntries = "/Info " + pdf.add("<< /Title (Secret title) >>") + " 0 R";
		return pdf;
	}

	private static byte[] resource(String name) throws Exception {
		InputStream in = PdfSecurityTest.class.getResourceAsStream(name + ".pdf");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copying stops when read returns 0 or -1 at the end of the resource.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void assertSameImage(String what, BufferedImage expected, BufferedImage actual) {
		assertEquals(what, expected.getWidth(), actual.getWidth());
		// Pixels are compared as packed RGB values, and the message names the first position that
		// differs.
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals(what + " at " + x + "," + y, expected.getRGB(x, y), actual.getRGB(x, y));
	}

	@Test
	public void encryptedDocumentsOpenInTheViewerWithUserOrOwnerPassword() throws Exception {
		// The reference image is rendered from the unencrypted document.
		BufferedImage expected = RenderTestSupport.render(RenderTestSupport.load(original()), 1);
		RenderTestSupport.assertColor("the original's square", expected, 30, 30, 255, 0, 0);
		String[] files = { "rc4-40", "rc4-128", "aes-128", "aes-256-r5", "aes-256" };
		String[] passwords = { "user", "owner" };
		PdfViewer viewer = ViewerTestSupport.viewer();
		for (String file : files) {
			for (String password : passwords) {
				viewer.loadDocument(resource(file), password);
				PdfDocument doc = viewer.getDocument();
				PdfDict info = (PdfDict) doc.reader.resolve(doc.reader.trailer.getValue(new PdfName("Info")));
				// The title is a string inside an encrypted object, so this checks string
				// decryption separately from the rendered streams.
				assertEquals(file, "Secret title", ((PdfString) doc.reader.resolve(info.getValue(new PdfName("Title")))).getString());
				assertSameImage(file + " with " + password, expected, RenderTestSupport.render(doc, 1));
				// The document is closed before the next file and password are loaded into the
				// same viewer.
				viewer.closeDocument();
			}
		}
	}

	@Test
	public void emptyUserPasswordOpensWithoutOneAndAWrongPasswordFails() throws Exception {
		PdfViewer viewer = ViewerTestSupport.viewer();
		// Loaded with no password argument.
		viewer.loadDocument(resource("aes-256-empty"));
		PdfDocument shown = viewer.getDocument();
		assertEquals(1, shown.getPageCount());
		String[] files = { "rc4-40", "aes-256" };
		for (String file : files) {
			try {
				viewer.loadDocument(resource(file), "wrong");
				fail(file + " opened with a wrong password");
			} catch (PdfException e) {
				assertEquals(PdfMessages.getString("wrong_password"), e.getMessage());
			}
			// A failed load leaves the earlier document in the viewer.
			assertSame(shown, viewer.getDocument());
		}
		try {
			// A bare PdfDocument with no password must fail on a file whose user password is not
			// empty.
			new PdfDocument().load(resource("aes-128"));
			fail("opened without a password");
		} catch (PdfException e) {
			assertEquals(PdfMessages.getString("wrong_password"), e.getMessage());
		}
	}
}

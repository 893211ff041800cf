package com.brinemex.pdfone;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

/**
 * Builds a small PDF file in memory for tests: objects given as text (streams with their data),
 * pages with content streams, then header, objects, a classic xref table and the trailer.
 */
public class TestPdf {

	/** Object bodies by object number - 1; null until set */
	private final ArrayList objects = new ArrayList();
	private int pagesNumber;
	private final ArrayList pageNumbers = new ArrayList();
	/** Extra entries for the catalog made by toBytes, e.g. "/PageLayout /TwoColumnLeft" */
	public String catalogEntries = "";
	/** Extra entries for the page tree root, e.g. "/Rotate 90 /MediaBox [0 0 200 100]" */
	public String pagesEntries = "";
	/** Extra entries for the trailer, e.g. "/Encrypt 9 0 R" */
	public String trailerEntries = "";

	/** Reserves the next object number, to be filled with set() */
	public int reserve() {
		objects.add(null);
		return objects.size();
	}

	/** Adds an object given as text, e.g. "<< /Type /Font >>", and returns its object number */
	public int add(String body) {
		int n = reserve();
		set(n, body);
		return n;
	}

	/** Sets the text of object number n */
	public void set(int n, String body) {
		objects.set(n - 1, latin1(body));
	}

	/** Adds a stream with the given dictionary text (null for none; /Length is added) and raw data */
	public int addStream(String dict, byte[] data) {
		if (dict == null)
			dict = "<< >>";
		String d = "<< /Length " + data.length + " " + dict.trim().substring(2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(latin1(d + "\nstream\n"), 0, d.length() + 8);
		out.write(data, 0, data.length);
		out.write(latin1("\nendstream"), 0, 10);
		int n = reserve();
		objects.set(n - 1, out.toByteArray());
		return n;
	}

	/** Adds a stream whose data is Flate-compressed here; /Filter /FlateDecode is added */
	public int addFlateStream(String dict, byte[] data) {
		if (dict == null)
			dict = "<< >>";
		return addStream("<< /Filter /FlateDecode " + dict.trim().substring(2), flate(data));
	}

	/** Adds a page (612 x 792, font /F1 Helvetica) with the given content; returns the page's object number */
	public int addPage(String content) {
		return addPage("/MediaBox [0 0 612 792]", content);
	}

	/** Adds a page with the given page entries (e.g. "/MediaBox [..] /Rotate 90") and content */
	public int addPage(String pageEntries, String content) {
		int font = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		return addPage(pageEntries, "<< /Font << /F1 " + font + " 0 R >> >>", content);
	}

	/** Adds a page with the given page entries, /Resources (text, null for none) and content */
	public int addPage(String pageEntries, String resources, String content) {
		if (pagesNumber == 0)
			pagesNumber = reserve();
		int c = addStream(null, latin1(content));
		int p = add("<< /Type /Page /Parent " + pagesNumber + " 0 R " + pageEntries
				+ (resources == null ? "" : " /Resources " + resources) + " /Contents " + c + " 0 R >>");
		pageNumbers.add(new Integer(p));
		return p;
	}

	/** Object number of the page tree root (0 before the first addPage) */
	public int pagesNumber() {
		return pagesNumber;
	}

	/** The file: header, objects, xref table, trailer with /Size, /Root (catalog made here) and trailerEntries */
	public byte[] toBytes() {
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pageNumbers.size(); i++)
			kids.append(pageNumbers.get(i)).append(" 0 R ");
		if (pagesNumber == 0)
			pagesNumber = reserve();
		set(pagesNumber, "<< /Type /Pages /Kids [" + kids + "] /Count " + pageNumbers.size() + " " + pagesEntries + " >>");
		int root = add("<< /Type /Catalog /Pages " + pagesNumber + " 0 R " + catalogEntries + " >>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, latin1("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n"));
		long[] offsets = new long[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			write(out, latin1((i + 1) + " 0 obj\n"));
			write(out, objects.get(i) == null ? latin1("null") : (byte[]) objects.get(i));
			write(out, latin1("\nendobj\n"));
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f\r\n");
		for (int i = 0; i < offsets.length; i++)
			sb.append(String.format("%010d 00000 n\r\n", offsets[i]));
		sb.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root " + root + " 0 R " + trailerEntries
				+ " >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(out, latin1(sb.toString()));
		objects.remove(objects.size() - 1); // the catalog, so that toBytes can be called again
		return out.toByteArray();
	}

	/** Flate (zlib) compression of data */
	public static byte[] flate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		d.end();
		return out.toByteArray();
	}

	/** The text's characters as single bytes (ISO-8859-1) */
	public static byte[] latin1(String s) {
		try {
			return s.getBytes("ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}
}

package com.brinemex.pdfone;

import static org.junit.Assert.*;

import com.brinemex.pdfone.filters.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PdfFilterTest {

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static ByteBuffer buffer(String latin1) {
		return ByteBuffer.wrap(TestPdf.latin1(latin1));
	}

	private static byte[] bytes(ByteBuffer b) {
		assertEquals(0, b.position());
		assertEquals(b.capacity(), b.limit());
		return Arrays.copyOf(b.array(), b.limit());
	}

	private static PdfStream stream(String dict, byte[] data) throws Exception {
		PdfDict d = (PdfDict) new PdfParser(TestPdf.latin1(dict), 0, dict.length(), null).readObject();
		return new PdfStream(d, ByteBuffer.wrap(data));
	}

	@Test
	public void flateUndoesPngAndTiffPredictors() throws Exception {
		// five rows of 4 bytes with the PNG row filters Sub, Up, Average, Paeth and None
		PdfStream png = stream("<< /Filter /FlateDecode /DecodeParms << /Predictor 15 /Columns 4 >> >>",
				hex("789c63e40202264626661666861f5b7b59fe305a3332700201002ae103d4"));
		PdfFilter.decompress(png);
		assertArrayEquals(new byte[] { 10, 20, 30, 40, 11, 22, 33, 44, 5, 5, (byte) 200, 7, 1, 2, 3, 4, 9, 9, 9, 9 }, bytes(png.buffer));
		// TIFF predictor 2, two colours of 8 bits, three columns
		PdfStream tiff = stream("<< /Filter [/FlateDecode] /DecodeParms [<< /Predictor 2 /Colors 2 /Columns 3 >>] >>",
				hex("789ce34a61fdc6fa0d00062c0265"));
		PdfFlateFilter.decompress(tiff);
		assertArrayEquals(new byte[] { 10, 100, 15, 90, 20, 80 }, bytes(tiff.buffer));
	}

	/** /DecodeParms as an indirect object; a PNG Sub row of 12-bit pixels (RGB at 4 bits) adds the byte 2 back */
	@Test
	public void flateReadsIndirectParmsAndRoundsBytesPerPixelUp() throws Exception {
		TestPdf pdf = new TestPdf();
		int parms = pdf.add("<< /Predictor 11 /Colors 3 /BitsPerComponent 4 /Columns 2 >>");
		int s = pdf.addFlateStream("<< /DecodeParms " + parms + " 0 R >>", new byte[] { 1, 0x12, 0x34, 0x56 });
		// or an element of an array, one for each filter
		int a = pdf.addStream("<< /Filter [/FlateDecode] /DecodeParms [" + parms + " 0 R] >>",
				TestPdf.flate(new byte[] { 1, 0x12, 0x34, 0x56 }));
		pdf.addPage("");
		PdfDocument doc = RenderTestSupport.load(pdf);
		for (int n : new int[] { s, a }) {
			PdfStream stream = (PdfStream) doc.reader.resolve(new PdfIndirectReference(n, 0));
			PdfFilter.decompress(stream);
			assertArrayEquals(new byte[] { 0x12, 0x34, 0x68 }, bytes(stream.buffer));
		}
	}

	@Test
	public void asciiRunLengthAndLzwFiltersDecodeKnownData() throws Exception {
		assertArrayEquals(TestPdf.latin1("abcd\0\0\0\0xy"), bytes(PdfAscii85Filter.decode(buffer("@:E_W z\nG^0~>"))));
		assertArrayEquals(new byte[] { 0x0f, (byte) 0xa1, 0x20 }, bytes(PdfAsciiHexFilter.decode(buffer("0F a1\n2>"))));
		assertArrayEquals(TestPdf.latin1("abcxxxxy"), bytes(PdfRunLengthFilter.decode(ByteBuffer.wrap(
				new byte[] { 2, 'a', 'b', 'c', (byte) 253, 'x', 0, 'y', (byte) 128, 'z' }))));
		// the example of the LZWDecode filter in the PDF specification
		PdfStream lzw = stream("<< /Filter /LZWDecode >>", hex("800B6050220C0C8501"));
		new PdfLZWDecoder(lzw).decompress();
		assertArrayEquals(new byte[] { 45, 45, 45, 45, 45, 65, 45, 45, 45, 66 }, bytes(lzw.buffer));
	}

	/** The chain runs in order, stops at an image filter, and a second call leaves the data alone */
	@Test
	public void filterChainDecodesOnceAndStopsAtImageFilters() throws Exception {
		byte[] flated = TestPdf.flate(TestPdf.latin1("q 1 0 0 1 0 0 cm Q"));
		StringBuilder hexText = new StringBuilder();
		for (byte b : flated)
			hexText.append(String.format("%02x", b));
		PdfStream s = stream("<< /Filter [/AHx /FlateDecode] >>", TestPdf.latin1(hexText + ">"));
		PdfFilter.decompress(s);
		assertTrue(s.decoded);
		PdfFilter.decompress(s);
		assertEquals("q 1 0 0 1 0 0 cm Q", new String(bytes(s.buffer), "ISO-8859-1"));
		PdfStream image = stream("<< /Filter [/ASCIIHexDecode /DCTDecode] >>", TestPdf.latin1("FFD8>"));
		PdfFilter.decompress(image);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, bytes(image.buffer));
	}
}

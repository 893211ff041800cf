package com.brinemex.pdfone.filters;

import com.brinemex.pdfone.PdfException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The ASCIIHexDecode filter
 */
public class PdfAsciiHexFilter {

	/** Decodes hex digit pairs (0 to limit) up to > or the end; white space is skipped, a lone last digit is followed by 0 */
	public static ByteBuffer decode(ByteBuffer buffer) throws PdfException {
		byte[] in = PdfFilter.bytes(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 1);
		int high = -1;
		for (int i = 0; i < in.length; i++) {
			int c = in[i] & 0xff;
			if (c == '>')
				break;
			int h = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
			if (h < 0) {
				if (c <= ' ')
					continue;
				throw new PdfException("Bad character in ASCIIHex data: " + (char) c);
			}
			if (high < 0)
				high = h;
			else {
				out.write(high * 16 + h);
				high = -1;
			}
		}
		if (high >= 0)
			out.write(high * 16);
		return ByteBuffer.wrap(out.toByteArray());
	}
}

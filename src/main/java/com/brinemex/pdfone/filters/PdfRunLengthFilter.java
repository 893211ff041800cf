package com.brinemex.pdfone.filters;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The RunLengthDecode filter
 */
public class PdfRunLengthFilter {

	/**
	 * Decodes the data (0 to limit): a length byte n below 128 copies the next n + 1 bytes, one
	 * above 128 repeats the next byte 257 - n times, and 128 ends the data
	 */
	public static ByteBuffer decode(ByteBuffer buffer) {
		byte[] in = PdfFilter.bytes(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
		int i = 0;
		while (i < in.length) {
			int n = in[i++] & 0xff;
			if (n == 128)
				break;
			if (n < 128) {
				int len = Math.min(n + 1, in.length - i);
				out.write(in, i, len);
				i += len;
			} else if (i < in.length) {
				for (int k = 0; k < 257 - n; k++)
					out.write(in[i]);
				i++;
			}
		}
		return ByteBuffer.wrap(out.toByteArray());
	}
}

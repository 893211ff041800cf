package com.brinemex.pdfone.filters;

import com.brinemex.pdfone.PdfException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The ASCII85Decode filter
 */
public class PdfAscii85Filter {

	/** Decodes the data (0 to limit) up to ~> or its end; white space is skipped and z stands for four zeros */
	public static ByteBuffer decode(ByteBuffer buffer) throws PdfException {
		byte[] in = PdfFilter.bytes(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 4 / 5 + 4);
		long group = 0;
		int count = 0;
		for (int i = 0; i < in.length; i++) {
			int c = in[i] & 0xff;
			if (c == '~')
				break;
			if (c == 'z' && count == 0) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
				continue;
			}
			if (c < '!' || c > 'u') {
				if (c <= ' ')
					continue;
				throw new PdfException("Bad character in ASCII85 data: " + (char) c);
			}
			group = group * 85 + (c - '!');
			if (++count == 5) {
				for (int s = 24; s >= 0; s -= 8)
					out.write((int) (group >> s));
				group = 0;
				count = 0;
			}
		}
		if (count > 1) {
			// A final group of n characters gives n - 1 bytes: pad with u and drop the extra bytes
			for (int k = count; k < 5; k++)
				group = group * 85 + 84;
			for (int k = 0; k < count - 1; k++)
				out.write((int) (group >> (24 - 8 * k)));
		}
		return ByteBuffer.wrap(out.toByteArray());
	}
}

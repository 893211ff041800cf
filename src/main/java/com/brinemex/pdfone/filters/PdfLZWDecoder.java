/*
 * Decodes LZW-compressed stream data by reading codes of 9 to 12 bits, most significant bit first,
 * and rebuilding the string table as it goes. The instance method decodes its stream's buffer with
 * the parameters PdfFilter.parmsFor finds and stores the result through setBuffer. The static
 * decode also serves PdfFilter's filter chain, and it undoes the predictor afterwards.
 */
package com.brinemex.pdfone.filters;

import com.brinemex.pdfone.PdfDict;
import com.brinemex.pdfone.PdfException;
import com.brinemex.pdfone.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The LZWDecode filter, with /EarlyChange and the PNG and TIFF predictors
 */
public class PdfLZWDecoder {

	private final PdfStream stream;

	public PdfLZWDecoder(PdfStream stream) {
		this.stream = stream;
	}

	/** Decodes the stream's data in place, with the /DecodeParms that go with its LZWDecode filter */
	public void decompress() throws IOException, PdfException {
		stream.setBuffer(decode(stream.buffer, PdfFilter.parmsFor(stream, "LZWDecode", "LZW")));
	}

	static ByteBuffer decode(ByteBuffer buffer, PdfDict parms) throws PdfException {
		byte[] in = PdfFilter.bytes(buffer);
		int early = PdfFilter.intParm(parms, "EarlyChange", 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		// Codes 256 (clear) and 257 (end of data) are reserved, so new entries start at 258.
		int next = 258;
		int width = 9;
		byte[] previous = null;
		long bits = 0;
		int bitCount = 0;
		int at = 0;
		while (true) {
			while (bitCount < width && at < in.length) {
				bits = (bits << 8) | (in[at++] & 0xff);
				bitCount += 8;
			}
			if (bitCount < width)
				break;
			// Takes the top width bits of the accumulator; after two bytes (16 bits), a 9-bit code
			// leaves 7 bits for the next one.
			int code = (int) (bits >> (bitCount - width)) & ((1 << width) - 1);
			bitCount -= width;
			if (code == 256) {
				next = 258;
				width = 9;
				previous = null;
				continue;
			}
			if (code == 257)
				break;
			byte[] entry;
			if (code < next && table[code] != null)
				entry = table[code];
			else if (code == next && previous != null) {
				entry = new byte[previous.length + 1];
				System.arraycopy(previous, 0, entry, 0, previous.length);
				entry[previous.length] = previous[0];
			} else
				throw new PdfException("Bad LZW code " + code);
			out.write(entry, 0, entry.length);
			if (previous != null && next < 4096) {
				byte[] added = new byte[previous.length + 1];
				System.arraycopy(previous, 0, added, 0, previous.length);
				added[previous.length] = entry[0];
				table[next++] = added;
			}
			previous = entry;
			// With EarlyChange 1, the width becomes 10 when next reaches 511; with 0, it waits for
			// 512.
			if (next + early >= (1 << width) && width < 12)
				width++;
		}
		return ByteBuffer.wrap(PdfFilter.unpredict(out.toByteArray(), parms));
	}
}

package com.brinemex.pdfone.filters;

import com.brinemex.pdfone.PdfDict;
import com.brinemex.pdfone.PdfException;
import com.brinemex.pdfone.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The FlateDecode filter (zlib/deflate), with the PNG and TIFF predictors
 */
public class PdfFlateFilter {

	/**
	 * Inflates the stream's data in place, undoing the predictor of the /DecodeParms that go with
	 * its FlateDecode filter
	 */
	public static void decompress(PdfStream stream) throws IOException, PdfException {
		stream.setBuffer(decode(stream.buffer, PdfFilter.parmsFor(stream, "FlateDecode", "Fl")));
	}

	/** Inflates the data (0 to limit) and undoes the predictor given by parms (may be null) */
	static ByteBuffer decode(ByteBuffer buffer, PdfDict parms) throws PdfException {
		byte[] in = PdfFilter.bytes(buffer);
		byte[] out = inflate(in, false);
		if (out == null)
			out = inflate(in, true); // deflate data without the zlib header
		if (out == null)
			throw new PdfException("Flate data cannot be decoded");
		return ByteBuffer.wrap(PdfFilter.unpredict(out, parms));
	}

	/** Inflated data; what was inflated before damaged data is kept; null when nothing could be */
	private static byte[] inflate(byte[] in, boolean raw) {
		Inflater inflater = new Inflater(raw);
		inflater.setInput(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, in.length * 3));
		byte[] chunk = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(chunk);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(chunk, 0, n);
			}
		} catch (DataFormatException e) {
			if (out.size() == 0)
				return null;
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}

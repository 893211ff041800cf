package com.brinemex.pdfone.filters;

import com.brinemex.pdfone.PdfArray;
import com.brinemex.pdfone.PdfDict;
import com.brinemex.pdfone.PdfException;
import com.brinemex.pdfone.PdfName;
import com.brinemex.pdfone.PdfNumber;
import com.brinemex.pdfone.PdfObject;
import com.brinemex.pdfone.PdfStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a stream along its /Filter chain
 */
public class PdfFilter {

	/**
	 * Decodes the stream's data in place along its /Filter chain, with the matching /DecodeParms.
	 * Afterwards buffer holds the decoded data from position 0 and decoded is set, so a second
	 * call does nothing. The image filters (DCTDecode, JPXDecode, CCITTFaxDecode, JBIG2Decode) and
	 * any filter not known here stop the chain: the data stays encoded from that filter on. Crypt
	 * is passed over, since the document decrypts streams when it reads them.
	 */
	public static void decompress(PdfStream stream) throws IOException, PdfException {
		synchronized (stream) {
			if (stream.decoded)
				return;
			List filters = list(stream.dictionary.getValue(new PdfName("Filter")));
			List parms = parms(stream);
			ByteBuffer buffer = stream.buffer;
			for (int i = 0; i < filters.size(); i++) {
				if (!(filters.get(i) instanceof PdfName))
					break;
				String name = ((PdfName) filters.get(i)).getString();
				PdfDict p = i < parms.size() && parms.get(i) instanceof PdfDict ? (PdfDict) parms.get(i) : null;
				if (name.equals("FlateDecode") || name.equals("Fl"))
					buffer = PdfFlateFilter.decode(buffer, p);
				else if (name.equals("LZWDecode") || name.equals("LZW"))
					buffer = PdfLZWDecoder.decode(buffer, p);
				else if (name.equals("ASCII85Decode") || name.equals("A85"))
					buffer = PdfAscii85Filter.decode(buffer);
				else if (name.equals("ASCIIHexDecode") || name.equals("AHx"))
					buffer = PdfAsciiHexFilter.decode(buffer);
				else if (name.equals("RunLengthDecode") || name.equals("RL"))
					buffer = PdfRunLengthFilter.decode(buffer);
				else if (!name.equals("Crypt"))
					break;
			}
			if (buffer.position() != 0 || buffer.capacity() != buffer.limit())
				buffer = ByteBuffer.wrap(bytes(buffer));
			stream.buffer = buffer;
			stream.decoded = true;
		}
	}

	/** The entry as a list: the elements of an array, a one-element list for anything else */
	static List list(PdfObject object) {
		if (object instanceof PdfArray)
			return ((PdfArray) object).getList();
		ArrayList l = new ArrayList();
		if (object != null)
			l.add(object);
		return l;
	}

	/** The /DecodeParms (or /DP) entry as a list, one element a filter */
	private static List parms(PdfStream stream) {
		PdfObject parmsObject = stream.dictionary.getValue(new PdfName("DecodeParms"));
		if (parmsObject == null)
			parmsObject = stream.dictionary.getValue(new PdfName("DP"));
		return list(parmsObject);
	}

	/**
	 * The /DecodeParms dictionary that goes with the first filter of the stream's chain that has
	 * one of the given names, or null
	 */
	static PdfDict parmsFor(PdfStream stream, String name, String abbreviation) {
		List filters = list(stream.dictionary.getValue(new PdfName("Filter")));
		List parms = parms(stream);
		for (int i = 0; i < filters.size(); i++) {
			Object f = filters.get(i);
			if (f instanceof PdfName && (((PdfName) f).getString().equals(name) || ((PdfName) f).getString().equals(abbreviation)))
				return i < parms.size() && parms.get(i) instanceof PdfDict ? (PdfDict) parms.get(i) : null;
		}
		return null;
	}

	/** The bytes of the buffer from 0 to its limit; the buffer's position is not changed */
	public static byte[] bytes(ByteBuffer buffer) {
		byte[] b = new byte[buffer.limit()];
		ByteBuffer d = buffer.duplicate();
		d.position(0);
		d.get(b);
		return b;
	}

	/** An integer entry of a parameter dictionary, or the default */
	static int intParm(PdfDict parms, String key, int defaultValue) {
		if (parms == null)
			return defaultValue;
		PdfObject v = parms.getValue(new PdfName(key));
		return v instanceof PdfNumber ? ((PdfNumber) v).getInt() : defaultValue;
	}

	/**
	 * Undoes the PNG (10 and above) or TIFF (2) predictor given by the parameters; other values
	 * leave the data as it is
	 */
	static byte[] unpredict(byte[] in, PdfDict parms) throws PdfException {
		int predictor = intParm(parms, "Predictor", 1);
		if (predictor < 2)
			return in;
		int colors = Math.max(1, intParm(parms, "Colors", 1));
		int bpc = Math.max(1, intParm(parms, "BitsPerComponent", 8));
		int columns = Math.max(1, intParm(parms, "Columns", 1));
		int bitsPerPixel = colors * bpc;
		int rowBytes = (bitsPerPixel * columns + 7) / 8;
		if (predictor == 2)
			return unpredictTiff(in, rowBytes, colors, bpc, columns);
		if (predictor < 10)
			return in;
		int bpp = (bitsPerPixel + 7) / 8;
		int rows = in.length / (rowBytes + 1);
		byte[] out = new byte[rows * rowBytes];
		for (int r = 0; r < rows; r++) {
			int type = in[r * (rowBytes + 1)] & 0xff;
			int src = r * (rowBytes + 1) + 1;
			int dst = r * rowBytes;
			for (int i = 0; i < rowBytes; i++) {
				int x = in[src + i] & 0xff;
				int a = i >= bpp ? out[dst + i - bpp] & 0xff : 0;
				int b = r > 0 ? out[dst + i - rowBytes] & 0xff : 0;
				int c = i >= bpp && r > 0 ? out[dst + i - bpp - rowBytes] & 0xff : 0;
				switch (type) {
				case 0:
					break;
				case 1:
					x += a;
					break;
				case 2:
					x += b;
					break;
				case 3:
					x += (a + b) / 2;
					break;
				case 4: {
					int p = a + b - c;
					int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
					x += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
					break;
				}
				default:
					throw new PdfException("Unknown PNG predictor type " + type);
				}
				out[dst + i] = (byte) x;
			}
		}
		return out;
	}

	/** TIFF predictor 2: each component is the difference from the same component of the pixel before */
	private static byte[] unpredictTiff(byte[] in, int rowBytes, int colors, int bpc, int columns) {
		byte[] out = in.clone();
		int rows = out.length / rowBytes;
		for (int r = 0; r < rows; r++) {
			int row = r * rowBytes;
			if (bpc == 8) {
				for (int i = colors; i < rowBytes; i++)
					out[row + i] = (byte) (out[row + i] + out[row + i - colors]);
			} else if (bpc == 16) {
				for (int i = 2 * colors; i + 1 < rowBytes; i += 2) {
					int v = ((out[row + i] & 0xff) << 8 | (out[row + i + 1] & 0xff))
							+ ((out[row + i - 2 * colors] & 0xff) << 8 | (out[row + i + 1 - 2 * colors] & 0xff));
					out[row + i] = (byte) (v >> 8);
					out[row + i + 1] = (byte) v;
				}
			} else {
				int mask = (1 << bpc) - 1;
				int samples = colors * columns;
				for (int s = colors; s < samples; s++) {
					int v = (sample(out, row, s, bpc) + sample(out, row, s - colors, bpc)) & mask;
					int bit = s * bpc;
					int shift = 8 - bpc - (bit & 7);
					int at = row + (bit >> 3);
					out[at] = (byte) ((out[at] & ~(mask << shift)) | (v << shift));
				}
			}
		}
		return out;
	}

	private static int sample(byte[] b, int row, int s, int bpc) {
		int bit = s * bpc;
		return (b[row + (bit >> 3)] >> (8 - bpc - (bit & 7))) & ((1 << bpc) - 1);
	}
}

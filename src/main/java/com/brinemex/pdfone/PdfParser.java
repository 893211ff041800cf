package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfAsciiHexFilter;
import com.brinemex.pdfone.filters.PdfFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Reads PDF objects from the bytes of a file or of a decoded object stream, starting at a position.
 * Integers followed by a generation and R become indirect references; a dictionary followed by
 * the keyword stream becomes a PdfStream whose data is copied into its own buffer.
 */
class PdfParser {

	final byte[] data;
	int pos;
	private final int end;
	/** Resolves an indirect /Length or /DecodeParms; null where streams cannot occur */
	private final PdfObjectReader reader;

	PdfParser(byte[] data, int pos, int end, PdfObjectReader reader) {
		this.data = data;
		this.pos = pos;
		this.end = end;
		this.reader = reader;
	}

	static boolean isWhite(int c) {
		return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
	}

	static boolean isDelimiter(int c) {
		return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
				|| c == '/' || c == '%';
	}

	/** Skips white space and comments */
	void skipWhite() {
		while (pos < end) {
			int c = data[pos] & 0xff;
			if (c == '%') {
				while (pos < end && data[pos] != 10 && data[pos] != 13)
					pos++;
			} else if (isWhite(c))
				pos++;
			else
				break;
		}
	}

	/** The next run of regular characters (a keyword or a number), or "" at a delimiter or the end */
	String readToken() {
		skipWhite();
		int start = pos;
		while (pos < end && !isWhite(data[pos] & 0xff) && !isDelimiter(data[pos] & 0xff))
			pos++;
		return new String(data, start, pos - start, PdfObjectReader.LATIN1);
	}

	/** True when the bytes at pos spell the given keyword, followed by a non-regular character */
	boolean lookingAt(String keyword) {
		int n = keyword.length();
		if (pos + n > end)
			return false;
		for (int i = 0; i < n; i++)
			if (data[pos + i] != keyword.charAt(i))
				return false;
		return pos + n == end || isWhite(data[pos + n] & 0xff) || isDelimiter(data[pos + n] & 0xff);
	}

	/** Reads an unsigned integer token, or -1 when the next token is not one */
	int readInt() {
		String t = readToken();
		if (t.length() == 0 || t.length() > 10)
			return -1;
		for (int i = 0; i < t.length(); i++)
			if (t.charAt(i) < '0' || t.charAt(i) > '9')
				return -1;
		long v = Long.parseLong(t);
		return v > Integer.MAX_VALUE ? -1 : (int) v;
	}

	/**
	 * Reads "num gen obj" and the object after it; a dictionary followed by stream gives a PdfStream.
	 * The result carries num and gen. Fails when the header is not there.
	 */
	PdfObject readIndirectObject() throws IOException, PdfException {
		int num = readInt();
		int gen = readInt();
		if (num < 0 || gen < 0 || !readToken().equals("obj"))
			throw new PdfException("No object at offset " + pos);
		PdfObject object = readObject();
		if (object instanceof PdfDict) {
			skipWhite();
			if (lookingAt("stream"))
				object = readStreamData((PdfDict) object);
		}
		object.objectNumber = num;
		object.generation = gen;
		return object;
	}

	/** Reads the data of a stream whose dictionary has been read; pos is at the keyword stream */
	private PdfStream readStreamData(PdfDict dict) throws IOException, PdfException {
		pos += 6;
		if (pos < end && data[pos] == 13)
			pos++;
		if (pos < end && data[pos] == 10)
			pos++;
		int start = pos;
		int length = -1;
		PdfObject len = dict.getValue(new PdfName("Length"));
		if (len instanceof PdfIndirectReference && reader != null)
			len = reader.resolve(len);
		if (len instanceof PdfNumber)
			length = ((PdfNumber) len).getInt();
		PdfObject parms = dict.getValue(new PdfName("DecodeParms"));
		if (parms instanceof PdfIndirectReference && reader != null)
			dict.entries.put(new PdfName("DecodeParms"), parms = reader.resolve(parms));
		if (parms instanceof PdfArray && reader != null)
			for (ListIterator i = ((PdfArray) parms).getList().listIterator(); i.hasNext();)
				i.set(reader.resolve((PdfObject) i.next()));
		if (length < 0 || start + length > end || !endstreamAt(start + length)) {
			// The length is missing or wrong: the data runs up to the keyword endstream
			int e = indexOf(data, "endstream", start, end);
			if (e < 0)
				throw new PdfException("Stream without endstream at offset " + start);
			length = e - start;
			if (length > 0 && data[start + length - 1] == 10)
				length--;
			if (length > 0 && data[start + length - 1] == 13)
				length--;
		}
		pos = start + length;
		skipWhite();
		if (lookingAt("endstream"))
			pos += 9;
		return new PdfStream(dict, ByteBuffer.wrap(Arrays.copyOfRange(data, start, start + length)));
	}

	private boolean endstreamAt(int p) {
		int save = pos;
		pos = p;
		skipWhite();
		boolean found = lookingAt("endstream");
		pos = save;
		return found;
	}

	/** Reads one direct object (or an indirect reference) */
	PdfObject readObject() throws PdfException {
		skipWhite();
		if (pos >= end)
			throw new PdfException("Unexpected end of data");
		int c = data[pos] & 0xff;
		switch (c) {
		case '/':
			return readName();
		case '(':
			return readLiteralString();
		case '[': {
			pos++;
			ArrayList list = new ArrayList();
			while (true) {
				skipWhite();
				if (pos >= end)
					throw new PdfException("Unterminated array");
				if (data[pos] == ']') {
					pos++;
					return new PdfArray(list);
				}
				list.add(readObject());
			}
		}
		case '<':
			if (pos + 1 < end && data[pos + 1] == '<') {
				pos += 2;
				HashMap map = new HashMap();
				while (true) {
					skipWhite();
					if (pos >= end)
						throw new PdfException("Unterminated dictionary");
					if (data[pos] == '>' && pos + 1 < end && data[pos + 1] == '>') {
						pos += 2;
						return new PdfDict(map);
					}
					PdfObject key = readObject();
					if (!(key instanceof PdfName))
						throw new PdfException("Dictionary key is not a name at offset " + pos);
					map.put(key, readObject());
				}
			}
			return readHexString();
		default:
			break;
		}
		if ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')
			return readNumberOrReference();
		String t = readToken();
		if (t.equals("true"))
			return new PdfBoolean(true);
		if (t.equals("false"))
			return new PdfBoolean(false);
		if (t.equals("null"))
			return new PdfNull();
		throw new PdfException("Unexpected token '" + (t.length() == 0 ? String.valueOf((char) c) : t)
				+ "' at offset " + pos);
	}

	private PdfObject readNumberOrReference() throws PdfException {
		String t = readToken();
		if (t.indexOf('.') < 0) {
			long v;
			try {
				v = Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
			} catch (NumberFormatException e) {
				return new PdfNumber(parseReal(t));
			}
			if (v >= 0 && v <= Integer.MAX_VALUE) {
				// "num gen R" is a reference
				int save = pos;
				int gen = readInt();
				if (gen >= 0) {
					skipWhite();
					if (pos < end && data[pos] == 'R' && lookingAt("R")) {
						pos++;
						return new PdfIndirectReference((int) v, gen);
					}
				}
				pos = save;
			}
			if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
				return new PdfInteger((int) v);
			return new PdfNumber(v);
		}
		return new PdfNumber(parseReal(t));
	}

	private static double parseReal(String t) {
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			// A malformed number such as "--5" or "1.2.3" reads as 0
			return 0;
		}
	}

	private PdfName readName() {
		pos++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (pos < end && !isWhite(data[pos] & 0xff) && !isDelimiter(data[pos] & 0xff)) {
			int c = data[pos++] & 0xff;
			if (c == '#' && pos + 1 < end && hex(data[pos]) >= 0 && hex(data[pos + 1]) >= 0) {
				c = hex(data[pos]) * 16 + hex(data[pos + 1]);
				pos += 2;
			}
			out.write(c);
		}
		return new PdfName(new String(out.toByteArray(), PdfObjectReader.LATIN1));
	}

	static int hex(int c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	private PdfString readHexString() throws PdfException {
		int close = indexOf(data, ">", pos, end);
		if (close < 0)
			throw new PdfException("Unterminated hex string");
		ByteBuffer bytes = PdfAsciiHexFilter.decode(ByteBuffer.wrap(Arrays.copyOfRange(data, pos + 1, close)));
		pos = close + 1;
		return new PdfString(PdfFilter.bytes(bytes));
	}

	private PdfString readLiteralString() throws PdfException {
		pos++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int depth = 1;
		while (true) {
			if (pos >= end)
				throw new PdfException("Unterminated string");
			int c = data[pos++] & 0xff;
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				break;
			else if (c == '\\' && pos < end) {
				c = data[pos++] & 0xff;
				switch (c) {
				case 'n': c = 10; break;
				case 'r': c = 13; break;
				case 't': c = 9; break;
				case 'b': c = 8; break;
				case 'f': c = 12; break;
				case 13:
					// A line break after a backslash is dropped
					if (pos < end && data[pos] == 10)
						pos++;
					continue;
				case 10:
					continue;
				default:
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && pos < end && data[pos] >= '0' && data[pos] <= '7'; i++)
							v = v * 8 + (data[pos++] - '0');
						c = v & 0xff;
					}
				}
			} else if (c == 13) {
				// An end of line in a string reads as a single line feed
				if (pos < end && data[pos] == 10)
					pos++;
				c = 10;
			}
			out.write(c);
		}
		return new PdfString(out.toByteArray());
	}

	/** Index of the ASCII text in data[from, to), or -1 */
	static int indexOf(byte[] data, String text, int from, int to) {
		int n = text.length();
		outer: for (int i = from; i <= to - n; i++) {
			for (int j = 0; j < n; j++)
				if (data[i + j] != text.charAt(j))
					continue outer;
			return i;
		}
		return -1;
	}

	/** Last index of the ASCII text in data[from, to), or -1 */
	static int lastIndexOf(byte[] data, String text, int from, int to) {
		int n = text.length();
		outer: for (int i = to - n; i >= from; i--) {
			for (int j = 0; j < n; j++)
				if (data[i + j] != text.charAt(j))
					continue outer;
			return i;
		}
		return -1;
	}
}

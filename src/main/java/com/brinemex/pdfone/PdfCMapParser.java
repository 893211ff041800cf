package com.brinemex.pdfone;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the mappings of a CMap stream: a ToUnicode CMap (bfchar, bfrange) or a CID CMap
 * (cidchar, cidrange), and the width of its codes (codespacerange). Anything else in the stream
 * is skipped.
 */
class PdfCMapParser {
	/** Bytes of the widest codespace range of the last parse; 0 when it had none */
	int codeLength;

	PdfCMapParser() {
	}

	/**
	 * Adds the stream's mappings to target: bfchar and bfrange map an Integer code to its Unicode
	 * text (a String, from UTF-16BE bytes or a glyph name), cidchar and cidrange map an Integer
	 * code to an Integer CID. Codes are the source bytes read big-endian, so <0041> is 65. A bfrange
	 * whose destination is a string gives each code of the range that string with its last
	 * character raised by the code's offset in the range, [<0030> <0032> <0041>] giving 0x30 "A",
	 * 0x31 "B" and 0x32 "C"; one whose destination is an array gives the codes its strings in turn.
	 * An entry of the wrong form ends its section.
	 */
	void parse(ByteBuffer cmap, HashMap target) {
		ArrayList tokens = tokenize(cmap);
		codeLength = 0;
		int index = 0;
		while (index < tokens.size()) {
			Object token = tokens.get(index++);
			if (token.equals("begincodespacerange")) {
				for (; index + 1 < tokens.size() && tokens.get(index) instanceof byte[] && tokens.get(index + 1) instanceof byte[]; index += 2)
					codeLength = Math.max(codeLength, Math.max(((byte[]) tokens.get(index)).length, ((byte[]) tokens.get(index + 1)).length));
			} else if (token.equals("beginbfchar")) {
				for (; index + 1 < tokens.size() && tokens.get(index) instanceof byte[]; index += 2) {
					String unicode = toUnicode(tokens.get(index + 1));
					if (unicode != null)
						target.put(new Integer(toCode((byte[]) tokens.get(index))), unicode);
				}
			} else if (token.equals("beginbfrange")) {
				for (; index + 2 < tokens.size() && tokens.get(index) instanceof byte[] && tokens.get(index + 1) instanceof byte[]; index += 3) {
					int low = toCode((byte[]) tokens.get(index));
					int high = toCode((byte[]) tokens.get(index + 1));
					Object destination = tokens.get(index + 2);
					for (int code = low; code <= high; ++code) {
						String unicode = null;
						if (destination instanceof ArrayList) {
							if (code - low < ((ArrayList) destination).size())
								unicode = toUnicode(((ArrayList) destination).get(code - low));
						} else if ((unicode = toUnicode(destination)) != null && unicode.length() > 0) {
							unicode = unicode.substring(0, unicode.length() - 1) + (char) (unicode.charAt(unicode.length() - 1) + code - low);
						}
						if (unicode != null)
							target.put(new Integer(code), unicode);
					}
				}
			} else if (token.equals("begincidchar")) {
				for (; index + 1 < tokens.size() && tokens.get(index) instanceof byte[] && tokens.get(index + 1) instanceof Integer; index += 2)
					target.put(new Integer(toCode((byte[]) tokens.get(index))), tokens.get(index + 1));
			} else if (token.equals("begincidrange")) {
				for (; index + 2 < tokens.size() && tokens.get(index) instanceof byte[] && tokens.get(index + 1) instanceof byte[] && tokens.get(index + 2) instanceof Integer; index += 3) {
					int low = toCode((byte[]) tokens.get(index));
					int high = toCode((byte[]) tokens.get(index + 1));
					int cid = ((Integer) tokens.get(index + 2)).intValue();
					for (int code = low; code <= high; ++code)
						target.put(new Integer(code), new Integer(cid + code - low));
				}
			}
		}
	}

	private static int toCode(byte[] bytes) {
		int code = 0;
		for (int index = 0; index < bytes.length; ++index)
			code = (code << 8) | (bytes[index] & 0xff);
		return code;
	}

	/**
	 * A destination string as UTF-16BE (one byte is taken as a Latin-1 character), or a glyph
	 * name's Unicode value; null for anything else.
	 */
	private static String toUnicode(Object destination) {
		if (destination instanceof PdfName)
			return PdfViewerFont.getGlyphUnicode(((PdfName) destination).getString());
		if (!(destination instanceof byte[]))
			return null;
		byte[] bytes = (byte[]) destination;
		if (bytes.length == 1)
			return String.valueOf((char) (bytes[0] & 0xff));
		StringBuffer text = new StringBuffer();
		for (int index = 0; index + 1 < bytes.length; index += 2)
			text.append((char) (((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff)));
		return text.toString();
	}

	/**
	 * Splits the CMap into tokens: byte[] for hexadecimal and literal strings, PdfName for names,
	 * Integer for integers, ArrayList for [ ] arrays, String for everything else (operators,
	 * other numbers, dictionary brackets). Comments are dropped.
	 */
	private static ArrayList tokenize(ByteBuffer cmap) {
		byte[] data = new byte[cmap.limit()];
		for (int index = 0; index < data.length; ++index)
			data[index] = cmap.get(index);
		ArrayList tokens = new ArrayList();
		ArrayList outer = null;
		int position = 0;
		while (position < data.length) {
			char c = (char) (data[position] & 0xff);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0) {
				position++;
			} else if (c == '%') {
				while (position < data.length && data[position] != '\r' && data[position] != '\n')
					position++;
			} else if (c == '<' && position + 1 < data.length && data[position + 1] == '<' || c == '>') {
				int length = c == '>' && (position + 1 >= data.length || data[position + 1] != '>') ? 1 : 2;
				tokens.add(c == '>' ? ">>".substring(0, length) : "<<");
				position += length;
			} else if (c == '<') {
				StringBuffer digits = new StringBuffer();
				for (position++; position < data.length && data[position] != '>'; position++)
					if (Character.digit((char) data[position], 16) >= 0)
						digits.append((char) data[position]);
				position++;
				if (digits.length() % 2 == 1)
					digits.append('0');
				byte[] bytes = new byte[digits.length() / 2];
				for (int index = 0; index < bytes.length; ++index)
					bytes[index] = (byte) Integer.parseInt(digits.substring(2 * index, 2 * index + 2), 16);
				tokens.add(bytes);
			} else if (c == '(') {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int level = 1;
				for (position++; position < data.length; position++) {
					int b = data[position] & 0xff;
					if (b == '\\' && position + 1 < data.length) {
						b = data[++position] & 0xff;
						if (b == 'n') b = '\n';
						else if (b == 'r') b = '\r';
						else if (b == 't') b = '\t';
						else if (b == 'b') b = '\b';
						else if (b == 'f') b = '\f';
						else if (b >= '0' && b <= '7') {
							int value = b - '0';
							for (int digit = 0; digit < 2 && position + 1 < data.length && data[position + 1] >= '0' && data[position + 1] <= '7'; digit++)
								value = value * 8 + (data[++position] - '0');
							b = value & 0xff;
						}
					} else if (b == '(') {
						level++;
					} else if (b == ')' && --level == 0) {
						break;
					}
					bytes.write(b);
				}
				position++;
				tokens.add(bytes.toByteArray());
			} else if (c == '[') {
				outer = tokens;
				tokens = new ArrayList();
				position++;
			} else if (c == ']') {
				if (outer != null) {
					outer.add(tokens);
					tokens = outer;
					outer = null;
				}
				position++;
			} else {
				int start = position;
				for (position++; position < data.length; position++) {
					char d = (char) (data[position] & 0xff);
					if (d <= ' ' || d == '/' || d == '<' || d == '>' || d == '[' || d == ']' || d == '(' || d == ')' || d == '%')
						break;
				}
				String word = new String(data, start, position - start);
				if (c == '/') {
					tokens.add(new PdfName(word.substring(1)));
				} else {
					try {
						tokens.add(Integer.valueOf(word));
					} catch (NumberFormatException e) {
						tokens.add(word);
					}
				}
			}
		}
		return tokens;
	}
}

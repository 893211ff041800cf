package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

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
	 * Splits the CMap into tokens with the document lexer: byte[] for hexadecimal and literal
	 * strings, PdfName for names, Integer for integers, ArrayList for [ ] arrays, String for
	 * everything else (operators, other numbers, delimiters); a dictionary stays a PdfDict. Comments
	 * are dropped, and a malformed object ends the tokens.
	 */
	private static ArrayList tokenize(ByteBuffer cmap) {
		byte[] data = PdfFilter.bytes(cmap);
		PdfParser parser = new PdfParser(data, 0, data.length, null);
		ArrayList tokens = new ArrayList();
		try {
			for (parser.skipWhite(); parser.pos < data.length; parser.skipWhite()) {
				int c = data[parser.pos] & 0xff;
				if (c == '(' || c == '/' || c == '[' || c == '<') {
					tokens.add(token(parser.readObject()));
					continue;
				}
				String word = parser.readToken();
				if (word.length() == 0)
					word = String.valueOf((char) data[parser.pos++]);
				try {
					tokens.add(Integer.valueOf(word));
				} catch (NumberFormatException e) {
					tokens.add(word);
				}
			}
		} catch (PdfException e) {
			// the mappings before the malformed object stand
		}
		return tokens;
	}

	/** A parsed object as a token: a string's bytes, an array's elements as tokens, else itself */
	private static Object token(PdfObject object) {
		if (object instanceof PdfString)
			return ((PdfString) object).bytes;
		if (!(object instanceof PdfArray))
			return object;
		ArrayList elements = new ArrayList();
		for (int index = 0; index < ((PdfArray) object).getList().size(); ++index)
			elements.add(token((PdfObject) ((PdfArray) object).getList().get(index)));
		return elements;
	}
}

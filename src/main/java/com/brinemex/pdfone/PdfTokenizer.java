package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a page's content into the tokens PdfTokenProcessor reads, and holds the content still to
 * be read: the page's content streams, then whatever the processor appends (field and annotation
 * appearances) or inserts to be read next (form XObjects, tiling pattern cells, Type 3 glyph
 * procedures). Each piece of content is kept as its own block, and a token never spans two
 * blocks, so the end of a block always separates tokens.
 */
class PdfTokenizer {

	/**
	 * Full names of the abbreviated keys of an inline image dictionary
	 */
	private static HashMap inlineImageKeys = new HashMap();

	static {
		String[] keys = { "BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP", "DecodeParms",
				"F", "Filter", "H", "Height", "IM", "ImageMask", "I", "Interpolate", "W", "Width", "L", "Length" };
		for (int i = 0; i < keys.length; i += 2) {
			inlineImageKeys.put(keys[i], keys[i + 1]);
		}
	}

	/**
	 * One piece of content and how far it has been read
	 */
	private static class Block {
		byte[] data;
		int position;

		Block(byte[] data) {
			this.data = data;
		}
	}

	/**
	 * The blocks still to be read; the first is the one being read
	 */
	private LinkedList blocks = new LinkedList();

	/**
	 * Set when BI has been returned and the inline image after it has not been read or skipped yet
	 */
	private boolean inlineImagePending;

	/**
	 * Set when a content stream of the page cannot be decoded; readToken throws it, so that it is
	 * met when the page is drawn
	 */
	private PdfException contentError;

	/**
	 * Reads the page's /Contents, a stream or an array of streams, decoded and joined. A stream
	 * that cannot be decoded is left out and its error kept for readToken.
	 */
	PdfTokenizer(PdfPage page, PdfTokenProcessor processor) throws IOException, PdfException {
		PdfObjectReader reader = page.document.reader;
		PdfObject contents = reader.resolve(page.dictionary.getValue(new PdfName("Contents")));
		List streams = new ArrayList();
		if (contents instanceof PdfArray) {
			List list = ((PdfArray) contents).getList();
			for (int i = 0; i < list.size(); i++) {
				streams.add(reader.resolve((PdfObject) list.get(i)));
			}
		} else {
			streams.add(contents);
		}
		for (int i = 0; i < streams.size(); i++) {
			if (streams.get(i) instanceof PdfStream) {
				PdfStream stream = (PdfStream) streams.get(i);
				try {
					PdfFilter.decompress(stream);
					appendContent(PdfFilter.bytes(stream.buffer));
				} catch (PdfException e) {
					contentError = e;
				}
			}
		}
	}

	/**
	 * The next token, or "" at the end of all content. Operators and numbers come as written,
	 * names with their slash, literal strings with their parentheses and their escapes decoded,
	 * hex strings as written without white space, and arrays and dictionaries as one token with
	 * their brackets, as written, except that each run of white space outside their strings is
	 * one space.
	 */
	String readToken() throws IOException, PdfException {
		if (contentError != null) {
			throw contentError;
		}
		if (inlineImagePending) {
			skipInlineImageBytes();
		}
		PdfParser parser = nextParser();
		if (parser == null) {
			return "";
		}
		Block block = (Block) blocks.getFirst();
		byte[] data = block.data;
		int start = parser.pos;
		int c = data[start] & 0xff;
		String token;
		if (c == '(') {
			PdfString string = (PdfString) parser.readObject();
			token = "(" + new String(string.bytes, PdfObjectReader.LATIN1) + ")";
		} else if (c == '/') {
			token = "/" + ((PdfName) parser.readObject()).getString();
		} else if (c == '[' || c == '<') {
			StringBuffer buffer = new StringBuffer();
			parser.pos = copyComposite(data, start, buffer);
			token = buffer.toString();
		} else if (PdfParser.isDelimiter(c)) {
			parser.pos++;
			token = String.valueOf((char) c);
		} else {
			token = parser.readToken();
		}
		block.position = parser.pos;
		if (token.equals("BI")) {
			inlineImagePending = true;
		}
		return token;
	}

	/**
	 * Reads the inline image that follows BI: its dictionary up to ID, with the abbreviated keys
	 * written out in full, and its data up to EI. Returns it as a PdfStream, or null when there
	 * is no image.
	 */
	PdfObject getInlineImageObject() throws IOException, PdfException {
		inlineImagePending = false;
		PdfParser parser = nextParser();
		if (parser == null) {
			return null;
		}
		PdfDict dictionary = new PdfDict();
		while (true) {
			parser.skipWhite();
			if (parser.pos >= parser.data.length || parser.lookingAt("ID")) {
				break;
			}
			PdfObject key = parser.readObject();
			PdfObject value = parser.readObject();
			if (key instanceof PdfName) {
				String name = ((PdfName) key).getString();
				if (inlineImageKeys.containsKey(name)) {
					name = (String) inlineImageKeys.get(name);
				}
				dictionary.entries.put(new PdfName(name), value);
			}
		}
		Block block = (Block) blocks.getFirst();
		int[] range = readImageData(block, parser.pos);
		byte[] imageData = new byte[range[1] - range[0]];
		System.arraycopy(block.data, range[0], imageData, 0, imageData.length);
		return new PdfStream(dictionary, ByteBuffer.wrap(imageData));
	}

	/**
	 * Passes over the inline image that follows BI, through its EI.
	 */
	void skipInlineImageBytes() throws IOException, PdfException {
		inlineImagePending = false;
		PdfParser parser = nextParser();
		if (parser == null) {
			return;
		}
		while (true) {
			parser.skipWhite();
			if (parser.pos >= parser.data.length || parser.lookingAt("ID")) {
				break;
			}
			parser.readObject();
		}
		readImageData((Block) blocks.getFirst(), parser.pos);
	}

	/**
	 * True when nothing but white space is left to read
	 */
	boolean isContentsEmpty() {
		for (int i = 0; i < blocks.size(); i++) {
			Block block = (Block) blocks.get(i);
			for (int j = block.position; j < block.data.length; j++) {
				if (!PdfParser.isWhite(block.data[j] & 0xff)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Inserts content pos bytes after the current read position, so with 0 it is read next.
	 */
	void insertContent(byte[] data, int pos) {
		if (pos > 0 && !blocks.isEmpty()) {
			Block first = (Block) blocks.removeFirst();
			int split = Math.min(first.data.length, first.position + pos);
			byte[] head = new byte[split - first.position];
			System.arraycopy(first.data, first.position, head, 0, head.length);
			first.position = split;
			blocks.addFirst(first);
			blocks.addFirst(new Block(data));
			blocks.addFirst(new Block(head));
		} else {
			blocks.addFirst(new Block(data));
		}
	}

	/**
	 * Appends content after all the content there is
	 */
	void appendContent(byte[] data) {
		blocks.addLast(new Block(data));
	}

	/**
	 * Inserts a form XObject's decoded content to be read next, inside q and Q. With a Matrix the
	 * content is drawn through it, and a BBox then clips it. When the processor pushed the form's
	 * resources, PopMiscResourceStack follows the content to pop them again.
	 */
	void processFormContent(ByteBuffer content, PdfObject matrix, PdfObject bbox, boolean resourcesPushed) {
		StringBuffer before = new StringBuffer("q ");
		if (matrix instanceof PdfArray) {
			List list = ((PdfArray) matrix).getList();
			for (int i = 0; i < list.size(); i++) {
				before.append(list.get(i)).append(' ');
			}
			before.append("cm ");
		}
		if (bbox instanceof PdfArray && ((PdfArray) bbox).getList().size() == 4) {
			List list = ((PdfArray) bbox).getList();
			double x1 = ((PdfNumber) list.get(0)).getVal();
			double y1 = ((PdfNumber) list.get(1)).getVal();
			double x2 = ((PdfNumber) list.get(2)).getVal();
			double y2 = ((PdfNumber) list.get(3)).getVal();
			before.append(Math.min(x1, x2)).append(' ').append(Math.min(y1, y2)).append(' ')
					.append(Math.abs(x2 - x1)).append(' ').append(Math.abs(y2 - y1)).append(" re W n ");
		}
		insertContent((resourcesPushed ? "Q PopMiscResourceStack" : "Q").getBytes(), 0);
		insertContent(PdfFilter.bytes(content), 0);
		insertContent(before.toString().getBytes(), 0);
	}

	/**
	 * Drops the content that is left
	 */
	void finish() {
		blocks.clear();
		inlineImagePending = false;
	}

	/**
	 * A parser at the next token, past white space, comments and finished blocks, or null at the
	 * end of all content
	 */
	private PdfParser nextParser() {
		while (!blocks.isEmpty()) {
			Block block = (Block) blocks.getFirst();
			PdfParser parser = new PdfParser(block.data, block.position, block.data.length, null);
			parser.skipWhite();
			if (parser.pos < block.data.length) {
				return parser;
			}
			blocks.removeFirst();
		}
		return null;
	}

	/**
	 * Finds the data of an inline image, from the white space byte after ID to the white space
	 * before EI, and moves the block past EI. Returns the start and end of the data.
	 */
	private static int[] readImageData(Block block, int pos) {
		byte[] data = block.data;
		int start = Math.min(pos + 3, data.length);
		int end = start;
		while (end + 1 < data.length) {
			if (data[end] == 'E' && data[end + 1] == 'I' && (end == start || PdfParser.isWhite(data[end - 1] & 0xff))
					&& (end + 2 == data.length || PdfParser.isWhite(data[end + 2] & 0xff)
							|| PdfParser.isDelimiter(data[end + 2] & 0xff))) {
				break;
			}
			end++;
		}
		if (end + 1 >= data.length) {
			block.position = data.length;
			return new int[] { start, data.length };
		}
		block.position = end + 2;
		if (end > start) {
			end--;
		}
		return new int[] { start, end };
	}

	/**
	 * Copies the array, dictionary or hex string at start into token and returns the position
	 * after it. Strings inside are copied as written; a hex string loses its white space, and
	 * every other run of white space becomes one space.
	 */
	private static int copyComposite(byte[] data, int start, StringBuffer token) {
		int depth = 0;
		int i = start;
		while (i < data.length) {
			int c = data[i] & 0xff;
			if (c == '(') {
				int level = 0;
				do {
					c = data[i] & 0xff;
					token.append((char) c);
					if (c == '\\' && i + 1 < data.length) {
						token.append((char) (data[++i] & 0xff));
					} else if (c == '(') {
						level++;
					} else if (c == ')') {
						level--;
					}
					i++;
				} while (level > 0 && i < data.length);
				continue;
			}
			if (c == '<' && i + 1 < data.length && data[i + 1] == '<') {
				token.append("<<");
				i += 2;
				depth++;
			} else if (c == '>' && i + 1 < data.length && data[i + 1] == '>') {
				token.append(">>");
				i += 2;
				depth--;
			} else if (c == '<') {
				while (i < data.length && data[i] != '>') {
					if (!PdfParser.isWhite(data[i] & 0xff)) {
						token.append((char) (data[i] & 0xff));
					}
					i++;
				}
				token.append('>');
				i++;
			} else if (PdfParser.isWhite(c) || c == '%') {
				while (i < data.length && PdfParser.isWhite(data[i] & 0xff)) {
					i++;
				}
				if (c == '%') {
					while (i < data.length && data[i] != 10 && data[i] != 13) {
						i++;
					}
				}
				if (token.length() > 0 && token.charAt(token.length() - 1) != ' ') {
					token.append(' ');
				}
				continue;
			} else {
				token.append((char) c);
				i++;
				if (c == '[') {
					depth++;
				} else if (c == ']') {
					depth--;
				}
			}
			if (depth <= 0) {
				return i;
			}
		}
		return i;
	}
}

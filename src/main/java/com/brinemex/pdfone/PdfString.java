package com.brinemex.pdfone;

import java.nio.charset.Charset;

/**
 * A PDF string object, literal or hexadecimal
 */
public class PdfString extends PdfObject {

	/** The string's bytes, with escapes and hex digits already decoded */
	public byte[] bytes;

	public PdfString(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The text of the string: UTF-16 when it starts with a byte order mark, else one character a byte */
	public String getString() {
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
			return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16BE"));
		return new String(bytes, Charset.forName("ISO-8859-1"));
	}
}

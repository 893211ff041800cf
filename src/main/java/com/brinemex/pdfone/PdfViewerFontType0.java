package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfAsciiHexFilter;
import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.Font;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A composite (Type0) font over one CID font. Its Encoding CMap turns the codes of a string
 * operand into CIDs, which index the widths; a CIDFontType2 font's CIDToGIDMap then turns them
 * into glyph ids of the embedded program.
 */
class PdfViewerFontType0 extends PdfViewerFont {
	/** 2 for CIDFontType2 (TrueType outlines), 1 otherwise */
	private int cidFontType;
	/** Two bytes per CID, big-endian glyph ids; null for the identity mapping */
	private ByteBuffer cidToGidMap;
	private String registry;
	private String ordering;
	private int supplement;
	private boolean cidSystemInfoPresent;
	/** 1 for vertical writing */
	private int writingMode;
	/** True when the Encoding is a CMap stream of the PDF */
	private boolean embeddedCMap;
	/** Integer code to Integer CID read from the embedded CMap; codes it does not map are their own CID */
	private HashMap cidMap;
	/** Name of the Encoding CMap, such as Identity-H */
	private String encodingName;

	PdfViewerFontType0(Font awtFont, int cidFontType) {
		super(awtFont);
		setCidFontType(cidFontType);
	}

	PdfViewerFontType0(PdfViewerFontProcessorFont processorFont, int cidFontType) {
		super(processorFont);
		setCidFontType(cidFontType);
	}

	/**
	 * String operands go through the CMap, two bytes a code unless an embedded CMap has one-byte
	 * codes.
	 */
	private void setCidFontType(int cidFontType) {
		this.cidFontType = cidFontType;
		fontType = 4;
		cidFont = true;
		usesCMap = true;
		byteCount = 2;
	}

	void setCidToGidMap(ByteBuffer cidToGidMap) {
		this.cidToGidMap = cidToGidMap;
	}

	void setRegistry(String registry) {
		this.registry = registry;
	}

	void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	void setSupplement(int supplement) {
		this.supplement = supplement;
	}

	void setCidSystemInfoPresent(boolean cidSystemInfoPresent) {
		this.cidSystemInfoPresent = cidSystemInfoPresent;
	}

	void setWritingMode(int writingMode) {
		this.writingMode = writingMode;
	}

	void setEmbeddedCMap(boolean embeddedCMap) {
		this.embeddedCMap = embeddedCMap;
	}

	/**
	 * Reads the code-to-CID mappings of the embedded CMap; its codespace decides the bytes per code.
	 */
	void setCMapData(ByteBuffer cmapData) {
		PdfCMapParser parser = new PdfCMapParser();
		cidMap = new HashMap();
		parser.parse(cmapData, cidMap);
		byteCount = parser.codeLength == 1 ? 1 : 2;
	}

	/**
	 * The embedded CMap's UseCMap: a CMap name, whose codes keep their own value as CID, or a CMap
	 * stream, whose mappings fill the codes the embedded CMap leaves out.
	 */
	void setUseCMap(Object useCMap) {
		if (useCMap instanceof ByteBuffer) {
			HashMap baseMap = new HashMap();
			new PdfCMapParser().parse((ByteBuffer) useCMap, baseMap);
			if (cidMap == null)
				cidMap = new HashMap();
			for (Iterator entries = baseMap.entrySet().iterator(); entries.hasNext();) {
				Map.Entry entry = (Map.Entry) entries.next();
				if (!cidMap.containsKey(entry.getKey()))
					cidMap.put(entry.getKey(), entry.getValue());
			}
		}
	}

	void setEncodingName(String encodingName) {
		this.encodingName = encodingName;
	}

	/**
	 * The CIDs of a string operand read two bytes a code; a last odd byte is a code of its own.
	 * isHex tells that text is a whole hexadecimal string, "<...>", rather than the characters of
	 * a literal string, one byte each.
	 */
	String decodeTwoByte(String text, boolean isHex) throws PdfException {
		byte[] bytes = toBytes(text, isHex);
		StringBuffer cids = new StringBuffer();
		for (int index = 0; index < bytes.length; index += 2) {
			int code = bytes[index] & 0xff;
			if (index + 1 < bytes.length)
				code = (code << 8) | (bytes[index + 1] & 0xff);
			cids.append(toCid(code));
		}
		return cids.toString();
	}

	/**
	 * The CIDs of a string operand read one byte a code.
	 */
	String decodeOneByte(String text, boolean isHex) throws PdfException {
		byte[] bytes = toBytes(text, isHex);
		StringBuffer cids = new StringBuffer();
		for (int index = 0; index < bytes.length; ++index)
			cids.append(toCid(bytes[index] & 0xff));
		return cids.toString();
	}

	private char toCid(int code) {
		Object cid = cidMap != null ? cidMap.get(new Integer(code)) : null;
		return (char) (cid != null ? ((Integer) cid).intValue() : code);
	}

	private static byte[] toBytes(String text, boolean isHex) throws PdfException {
		if (!isHex) {
			byte[] bytes = new byte[text.length()];
			for (int index = 0; index < bytes.length; ++index)
				bytes[index] = (byte) text.charAt(index);
			return bytes;
		}
		return PdfFilter.bytes(PdfAsciiHexFilter.decode(ByteBuffer.wrap(text.substring(1).getBytes(PdfObjectReader.LATIN1))));
	}

	/**
	 * The glyph ids of CIDs: the CIDToGIDMap entry of each (0 past its end), or the CID itself
	 * when there is no map.
	 */
	String getCIDToGIDMappedText(String cids) {
		if (cidToGidMap == null)
			return cids;
		StringBuffer glyphs = new StringBuffer();
		for (int index = 0; index < cids.length(); ++index) {
			int offset = 2 * cids.charAt(index);
			if (offset + 1 < cidToGidMap.limit())
				glyphs.append((char) (((cidToGidMap.get(offset) & 0xff) << 8) | (cidToGidMap.get(offset + 1) & 0xff)));
			else
				glyphs.append((char) 0);
		}
		return glyphs.toString();
	}

	/**
	 * CIDs to Unicode through the ToUnicode CMap, which is read on first use; a CID it does not
	 * map stays as it is.
	 */
	synchronized String decodeText(String cids) {
		if (toUnicodeMap == null && toUnicodeData != null) {
			HashMap map = new HashMap();
			new PdfCMapParser().parse(toUnicodeData, map);
			toUnicodeMap = map;
		}
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < cids.length(); ++index) {
			Object unicode = toUnicodeMap != null ? toUnicodeMap.get(new Integer(cids.charAt(index))) : null;
			if (unicode instanceof String)
				text.append(unicode);
			else
				text.append(cids.charAt(index));
		}
		return text.toString();
	}
}

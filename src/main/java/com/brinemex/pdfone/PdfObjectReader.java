package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Finds and reads the indirect objects of a PDF file. The cross-reference data (tables, streams,
 * and every update reached through /Prev, the newest winning) is read when the reader is made;
 * objects are parsed when first resolved and kept. Objects in object streams are read from the
 * decoded object stream. When the file is encrypted, strings and streams are decrypted as they
 * are read.
 */
public class PdfObjectReader {

	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** The whole file */
	private byte[] data;
	/** Where %PDF- starts; offsets that miss are tried again shifted by it */
	private int headerOffset;
	/** Object number to {type, offset or object stream number, generation or index}; type 0 is free */
	private final HashMap xref = new HashMap();
	/** Object number to the parsed object */
	private final HashMap cache = new HashMap();
	/** Object stream number to its parsed header: {int[] numbers, int[] offsets, byte[] data, Integer first} */
	private final HashMap objectStreams = new HashMap();
	/** Object numbers being read, to stop reference loops */
	private final HashSet reading = new HashSet();
	/** The trailer of the newest update, with entries of older trailers it lacks */
	PdfDict trailer;
	/** Decrypts strings and streams; null for a file that is not encrypted */
	PdfSecurityHandler security;

	/**
	 * Reads the cross-reference data of the file.
	 * @throws PdfException when the data is not a PDF file
	 */
	PdfObjectReader(byte[] data) throws IOException, PdfException {
		this.data = data;
		headerOffset = PdfParser.indexOf(data, "%PDF-", 0, Math.min(data.length, 1024));
		if (headerOffset < 0)
			throw new PdfException(PdfMessages.getString("not_a_pdf_file"));
		int sx = PdfParser.lastIndexOf(data, "startxref", 0, data.length);
		if (sx < 0)
			throw new PdfException("startxref not found");
		PdfParser p = new PdfParser(data, sx + 9, data.length, this);
		int offset = p.readInt();
		if (offset < 0)
			throw new PdfException("Bad startxref");
		readXrefChain(offset);
		if (trailer == null || trailer.getValue(new PdfName("Root")) == null)
			throw new PdfException("No trailer with /Root");
	}

	/**
	 * The object a reference stands for (parsed once, then kept), or the argument itself when it is
	 * not a reference. Null stays null; a reference to a missing object gives null.
	 */
	public synchronized PdfObject resolve(PdfObject object) throws IOException, PdfException {
		if (!(object instanceof PdfIndirectReference))
			return object;
		return getObject(object.objectNumber);
	}

	/** The object with this number, or null when the file has none */
	synchronized PdfObject getObject(int number) throws IOException, PdfException {
		Integer key = new Integer(number);
		PdfObject object = (PdfObject) cache.get(key);
		if (object != null || reading.contains(key))
			return object;
		int[] entry = (int[]) xref.get(key);
		if (entry == null || entry[0] == 0)
			return null;
		reading.add(key);
		try {
			if (entry[0] == 1) {
				object = readAt(entry[1], number);
				if (object != null && security != null)
					security.decrypt(object, number, object.generation);
			} else
				object = readFromObjectStream(entry[1], entry[2], number);
		} finally {
			reading.remove(key);
		}
		if (object != null)
			cache.put(key, object);
		return object;
	}

	/** The indirect object at the offset if it has the number, else null */
	private PdfObject readAt(int offset, int number) throws IOException, PdfException {
		for (int shift = 0; shift <= headerOffset; shift += Math.max(headerOffset, 1)) {
			if (offset + shift >= data.length)
				break;
			PdfParser p = new PdfParser(data, offset + shift, data.length, this);
			int save = p.pos;
			if (p.readInt() != number)
				continue;
			p.pos = save;
			try {
				return p.readIndirectObject();
			} catch (PdfException e) {
				if (shift >= headerOffset)
					throw e;
			}
		}
		return null;
	}

	private PdfObject readFromObjectStream(int streamNumber, int index, int number) throws IOException, PdfException {
		Integer key = new Integer(streamNumber);
		Object[] header = (Object[]) objectStreams.get(key);
		if (header == null) {
			PdfObject s = getObject(streamNumber);
			if (!(s instanceof PdfStream))
				return null;
			PdfStream stream = (PdfStream) s;
			PdfFilter.decompress(stream);
			byte[] bytes = PdfFilter.bytes(stream.buffer);
			int n = ((PdfNumber) resolve(stream.dictionary.getValue(new PdfName("N")))).getInt();
			int first = ((PdfNumber) resolve(stream.dictionary.getValue(new PdfName("First")))).getInt();
			int[] numbers = new int[n];
			int[] offsets = new int[n];
			PdfParser p = new PdfParser(bytes, 0, Math.min(first, bytes.length), null);
			for (int i = 0; i < n; i++) {
				numbers[i] = p.readInt();
				offsets[i] = p.readInt();
			}
			header = new Object[] { numbers, offsets, bytes, new Integer(first) };
			objectStreams.put(key, header);
		}
		int[] numbers = (int[]) header[0];
		int[] offsets = (int[]) header[1];
		byte[] bytes = (byte[]) header[2];
		if (index < 0 || index >= numbers.length || numbers[index] != number) {
			index = -1;
			for (int i = 0; i < numbers.length; i++)
				if (numbers[i] == number)
					index = i;
			if (index < 0)
				return null;
		}
		PdfParser p = new PdfParser(bytes, ((Integer) header[3]).intValue() + offsets[index], bytes.length, this);
		PdfObject object = p.readObject();
		object.objectNumber = number;
		object.generation = 0;
		return object;
	}

	/** Reads the cross-reference sections from the newest at offset back along /Prev */
	private void readXrefChain(int offset) throws IOException, PdfException {
		HashSet seen = new HashSet();
		while (offset >= 0 && seen.add(new Integer(offset))) {
			PdfDict sectionTrailer = readXrefSection(offset);
			if (trailer == null)
				trailer = sectionTrailer;
			else {
				// Entries the newer trailers lack are taken from the older ones
				Iterator it = sectionTrailer.entries.keySet().iterator();
				while (it.hasNext()) {
					Object k = it.next();
					if (!trailer.entries.containsKey(k))
						trailer.entries.put(k, sectionTrailer.entries.get(k));
				}
			}
			PdfObject prev = sectionTrailer.getValue(new PdfName("Prev"));
			offset = prev instanceof PdfNumber ? ((PdfNumber) prev).getInt() : -1;
		}
		trailer.entries.remove(new PdfName("Prev"));
	}

	/** Reads one table or stream at offset into xref (keeping newer entries) and returns its trailer */
	private PdfDict readXrefSection(int offset) throws IOException, PdfException {
		for (int shift = 0; shift <= headerOffset; shift += Math.max(headerOffset, 1)) {
			if (offset + shift >= data.length)
				break;
			PdfParser p = new PdfParser(data, offset + shift, data.length, this);
			p.skipWhite();
			if (p.lookingAt("xref"))
				return readXrefTable(p);
			int save = p.pos;
			if (p.readInt() >= 0 && p.readInt() >= 0 && p.readToken().equals("obj")) {
				p.pos = save;
				return readXrefStream(p);
			}
		}
		throw new PdfException("No cross-reference section at offset " + offset);
	}

	private PdfDict readXrefTable(PdfParser p) throws IOException, PdfException {
		p.pos += 4;
		ArrayList free = new ArrayList();
		while (true) {
			int save = p.pos;
			int start = p.readInt();
			if (start < 0) {
				p.pos = save;
				break;
			}
			int count = p.readInt();
			if (count < 0)
				throw new PdfException("Bad cross-reference subsection");
			for (int i = 0; i < count; i++) {
				int off = p.readInt();
				int gen = p.readInt();
				String type = p.readToken();
				if (off < 0 || gen < 0)
					throw new PdfException("Bad cross-reference entry");
				Integer num = new Integer(start + i);
				if (type.equals("n")) {
					if (!xref.containsKey(num))
						xref.put(num, new int[] { 1, off, gen });
				} else
					free.add(num);
			}
		}
		if (!p.readToken().equals("trailer"))
			throw new PdfException("trailer not found");
		PdfDict t = (PdfDict) p.readObject();
		// A hybrid file lists some objects in a cross-reference stream as well
		PdfObject xrefStm = t.getValue(new PdfName("XRefStm"));
		if (xrefStm instanceof PdfNumber) {
			PdfParser sp = new PdfParser(data, ((PdfNumber) xrefStm).getInt(), data.length, this);
			try {
				readXrefStream(sp);
			} catch (PdfException e) {
				// the table alone is used
			}
		}
		for (int i = 0; i < free.size(); i++)
			if (!xref.containsKey(free.get(i)))
				xref.put(free.get(i), new int[] { 0, 0, 0 });
		return t;
	}

	private PdfDict readXrefStream(PdfParser p) throws IOException, PdfException {
		PdfObject o = p.readIndirectObject();
		if (!(o instanceof PdfStream))
			throw new PdfException("Cross-reference stream expected");
		PdfStream stream = (PdfStream) o;
		PdfDict dict = stream.dictionary;
		PdfFilter.decompress(stream);
		byte[] bytes = PdfFilter.bytes(stream.buffer);
		List w = ((PdfArray) dict.getValue(new PdfName("W"))).getList();
		int w0 = ((PdfNumber) w.get(0)).getInt(), w1 = ((PdfNumber) w.get(1)).getInt(), w2 = ((PdfNumber) w.get(2)).getInt();
		int size = ((PdfNumber) dict.getValue(new PdfName("Size"))).getInt();
		PdfObject index = dict.getValue(new PdfName("Index"));
		List ranges = index instanceof PdfArray ? ((PdfArray) index).getList() : null;
		int rangeCount = ranges == null ? 1 : ranges.size() / 2;
		int at = 0;
		int rowLength = w0 + w1 + w2;
		for (int r = 0; r < rangeCount; r++) {
			int start = ranges == null ? 0 : ((PdfNumber) ranges.get(2 * r)).getInt();
			int count = ranges == null ? size : ((PdfNumber) ranges.get(2 * r + 1)).getInt();
			for (int i = 0; i < count && at + rowLength <= bytes.length; i++) {
				int type = w0 == 0 ? 1 : field(bytes, at, w0);
				int f1 = field(bytes, at + w0, w1);
				int f2 = field(bytes, at + w0 + w1, w2);
				at += rowLength;
				Integer num = new Integer(start + i);
				if (!xref.containsKey(num) && type <= 2)
					xref.put(num, new int[] { type, f1, f2 });
			}
		}
		return dict;
	}

	private static int field(byte[] b, int at, int width) {
		int v = 0;
		for (int i = 0; i < width; i++)
			v = (v << 8) | (b[at + i] & 0xff);
		return v;
	}

	/** Drops the parsed objects; they are read again when next resolved */
	synchronized void clearCache() {
		cache.clear();
		objectStreams.clear();
	}
}

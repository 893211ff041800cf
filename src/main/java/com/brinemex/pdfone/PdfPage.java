package com.brinemex.pdfone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A page of a document: its dictionary with the attributes inherited through the page tree,
 * its resources, rotation and visible box
 */
public class PdfPage {

	/** The document the page belongs to */
	public PdfDocument document;
	/**
	 * The page dictionary (with the object number of the page object). MediaBox, CropBox, Rotate
	 * and Resources inherited from the page tree are copied into it.
	 */
	public PdfDict dictionary;
	/** The entries of the page's resource dictionary (an empty map when it has none) */
	public HashMap pageResources;
	/** The page's /Rotate in degrees, as given (it may be negative) */
	public int rotation;
	/**
	 * The visible box's lower-left corner in the displayed frame, measured from (originX, originY);
	 * the page is drawn from that corner, so both are 0
	 */
	public double boxX, boxY;
	/** The lower-left corner of the visible box (the CropBox within the MediaBox) in user space */
	public double originX, originY;
	private double width, height;

	/**
	 * @param inherited MediaBox, CropBox, Rotate and Resources of the page tree above the page,
	 *                  nearest first, which the page's own entries override
	 */
	PdfPage(PdfDocument document, PdfDict dictionary, HashMap inherited) throws IOException, PdfException {
		this.document = document;
		this.dictionary = dictionary;
		String[] keys = { "MediaBox", "CropBox", "Rotate", "Resources" };
		for (int i = 0; i < keys.length; i++) {
			PdfName key = new PdfName(keys[i]);
			if (dictionary.getValue(key) == null && inherited.get(key) != null)
				dictionary.entries.put(key, inherited.get(key));
		}
		PdfName mediaBoxKey = new PdfName("MediaBox");
		double[] mediaBox = box(mediaBoxKey);
		if (mediaBox == null) {
			// A page without a MediaBox is taken as US Letter
			mediaBox = new double[] { 0, 0, 612, 792 };
			dictionary.entries.put(mediaBoxKey, array(mediaBox));
		}
		double[] visible = normalize(mediaBox);
		double[] cropBox = box(new PdfName("CropBox"));
		if (cropBox != null) {
			double[] c = normalize(cropBox);
			double[] v = { Math.max(c[0], visible[0]), Math.max(c[1], visible[1]), Math.min(c[2], visible[2]),
					Math.min(c[3], visible[3]) };
			if (v[2] > v[0] && v[3] > v[1])
				visible = v;
		}
		originX = visible[0];
		originY = visible[1];
		width = visible[2] - visible[0];
		height = visible[3] - visible[1];
		PdfObject rotate = document.reader.resolve(dictionary.getValue(new PdfName("Rotate")));
		if (rotate instanceof PdfNumber)
			rotation = ((PdfNumber) rotate).getInt();
		PdfObject resources = document.reader.resolve(dictionary.getValue(new PdfName("Resources")));
		pageResources = resources instanceof PdfDict ? ((PdfDict) resources).entries : new HashMap();
	}

	/**
	 * The box under the key as numbers; a box given indirectly, or with indirect numbers, is
	 * replaced in the dictionary by a direct array of numbers. Null when there is none.
	 */
	private double[] box(PdfName key) throws IOException, PdfException {
		PdfObject o = document.reader.resolve(dictionary.getValue(key));
		if (!(o instanceof PdfArray) || ((PdfArray) o).getList().size() < 4)
			return null;
		List list = ((PdfArray) o).getList();
		double[] b = new double[4];
		boolean direct = dictionary.getValue(key) == o;
		for (int i = 0; i < 4; i++) {
			PdfObject e = (PdfObject) list.get(i);
			direct &= !(e instanceof PdfIndirectReference);
			e = document.reader.resolve(e);
			if (!(e instanceof PdfNumber))
				return null;
			b[i] = ((PdfNumber) e).getVal();
		}
		if (!direct)
			dictionary.entries.put(key, array(b));
		return b;
	}

	private static PdfArray array(double[] b) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < b.length; i++)
			list.add(new PdfNumber(b[i]));
		return new PdfArray(list);
	}

	/** The box as lower-left x, y and upper-right x, y */
	static double[] normalize(double[] b) {
		return new double[] { Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.max(b[0], b[2]), Math.max(b[1], b[3]) };
	}

	/** Width of the visible box (the CropBox within the MediaBox, or the MediaBox), in points */
	public double getWidth() {
		return width;
	}

	/** Height of the visible box, in points */
	public double getHeight() {
		return height;
	}

	/** The first four numbers of a box array, as given; entries that are not numbers give 0 */
	public static double[] toDoubles(PdfArray array) {
		double[] d = new double[4];
		List list = array.getList();
		for (int i = 0; i < 4 && i < list.size(); i++)
			if (list.get(i) instanceof PdfNumber)
				d[i] = ((PdfNumber) list.get(i)).getVal();
		return d;
	}

	/** True when the two boxes cover the same rectangle, whichever corners they name */
	public static boolean sameBox(double[] a, double[] b) {
		double[] na = normalize(a), nb = normalize(b);
		for (int i = 0; i < 4; i++)
			if (na[i] != nb[i])
				return false;
		return true;
	}

	/**
	 * The terminal fields of the document's interactive form that have a widget on this page, in
	 * the order of the form's /Fields tree
	 */
	public List getAllFormFields() throws IOException, PdfException {
		ArrayList fields = new ArrayList();
		PdfObject form = document.reader.resolve(document.getCatalog().getValue(new PdfName("AcroForm")));
		if (!(form instanceof PdfDict))
			return fields;
		PdfObject top = document.reader.resolve(((PdfDict) form).getValue(new PdfName("Fields")));
		if (top instanceof PdfArray)
			collectFields(((PdfArray) top).getList(), annotationNumbers(), fields, new HashSet());
		return fields;
	}

	/** The widgets of this page: those in its /Annots, by object number */
	HashSet annotationNumbers() throws IOException, PdfException {
		HashSet onPage = new HashSet();
		PdfObject annots = document.reader.resolve(dictionary.getValue(new PdfName("Annots")));
		if (annots instanceof PdfArray) {
			List list = ((PdfArray) annots).getList();
			for (int i = 0; i < list.size(); i++)
				if (list.get(i) instanceof PdfIndirectReference)
					onPage.add(new Integer(((PdfObject) list.get(i)).objectNumber));
		}
		return onPage;
	}

	private void collectFields(List list, HashSet onPage, ArrayList fields, HashSet seen) throws IOException, PdfException {
		for (int i = 0; i < list.size(); i++) {
			PdfObject o = document.reader.resolve((PdfObject) list.get(i));
			if (!(o instanceof PdfDict) || (o.objectNumber != 0 && !seen.add(new Integer(o.objectNumber))))
				continue;
			PdfDict field = (PdfDict) o;
			PdfObject kidsObject = document.reader.resolve(field.getValue(new PdfName("Kids")));
			List kids = kidsObject instanceof PdfArray ? ((PdfArray) kidsObject).getList() : new ArrayList();
			// Kids that have a /T are fields of their own; the others are the field's widgets
			ArrayList widgets = new ArrayList();
			ArrayList childFields = new ArrayList();
			for (int k = 0; k < kids.size(); k++) {
				PdfObject kid = document.reader.resolve((PdfObject) kids.get(k));
				if (kid instanceof PdfDict && ((PdfDict) kid).getValue(new PdfName("T")) != null)
					childFields.add(kids.get(k));
				else if (kid instanceof PdfDict)
					widgets.add(kid);
			}
			if (!childFields.isEmpty()) {
				collectFields(childFields, onPage, fields, seen);
				continue;
			}
			if (kids.isEmpty())
				widgets.add(field);
			for (int w = 0; w < widgets.size(); w++) {
				PdfDict widget = (PdfDict) widgets.get(w);
				if (isOnPage(widget, onPage)) {
					PdfObject rect = document.reader.resolve(widget.getValue(new PdfName("Rect")));
					fields.add(new PdfFormField(field, rect instanceof PdfArray ? (PdfArray) rect : null, typeOf(field)));
					break;
				}
			}
		}
	}

	boolean isOnPage(PdfDict widget, HashSet onPage) {
		if (widget.objectNumber != 0 && onPage.contains(new Integer(widget.objectNumber)))
			return true;
		PdfObject p = widget.getValue(new PdfName("P"));
		return p instanceof PdfIndirectReference && p.objectNumber == dictionary.objectNumber && dictionary.objectNumber != 0;
	}

	/** The field's type code (see PdfFormField.getType) from its /FT and /Ff, inherited through /Parent */
	private int typeOf(PdfDict field) throws IOException, PdfException {
		PdfObject ft = inheritedValue(field, new PdfName("FT"));
		PdfObject ffObject = inheritedValue(field, new PdfName("Ff"));
		int ff = ffObject instanceof PdfNumber ? ((PdfNumber) ffObject).getInt() : 0;
		if (!(ft instanceof PdfName))
			return PdfFormField.TYPE_UNKNOWN;
		String t = ((PdfName) ft).getString();
		if (t.equals("Tx"))
			return PdfFormField.TYPE_TEXT;
		if (t.equals("Btn"))
			return (ff & 65536) != 0 ? PdfFormField.TYPE_PUSH_BUTTON
					: (ff & 32768) != 0 ? PdfFormField.TYPE_RADIO_BUTTON : PdfFormField.TYPE_CHECK_BOX;
		if (t.equals("Ch"))
			return (ff & 131072) != 0 ? PdfFormField.TYPE_COMBO_BOX : PdfFormField.TYPE_LIST_BOX;
		if (t.equals("Sig"))
			return PdfFormField.TYPE_SIGNATURE;
		return PdfFormField.TYPE_UNKNOWN;
	}

	PdfObject inheritedValue(PdfDict field, PdfName key) throws IOException, PdfException {
		for (int depth = 0; field != null && depth < 64; depth++) {
			PdfObject v = document.reader.resolve(field.getValue(key));
			if (v != null)
				return v;
			PdfObject parent = document.reader.resolve(field.getValue(new PdfName("Parent")));
			field = parent instanceof PdfDict ? (PdfDict) parent : null;
		}
		return null;
	}
}

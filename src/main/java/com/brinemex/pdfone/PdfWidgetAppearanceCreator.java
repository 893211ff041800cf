package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Makes the appearance streams of form fields from their values, for documents whose interactive
 * form asks for the appearances to be made (/NeedAppearances true) rather than taken from the
 * widgets' /AP.
 */
class PdfWidgetAppearanceCreator {

	/** Field flag bits: Multiline is bit 13, Password bit 14 */
	private static final int FIELD_MULTILINE = 4096;
	private static final int FIELD_PASSWORD = 8192;

	/** Annotation flag bits: Hidden is bit 2, Print bit 3 and NoView bit 6 */
	private static final int FLAG_HIDDEN = 2;
	private static final int FLAG_PRINT = 4;
	private static final int FLAG_NO_VIEW = 32;

	/** Font size used where the default appearance asks for an automatic size (0) and the text has several lines */
	private static final double AUTO_SIZE_LINES = 12;

	/** Background of the selected options of a list box */
	private static final String SELECTION_COLOR = "0.6 0.75 0.85 rg";

	private static final FontRenderContext FRC = new FontRenderContext(null, false, true);

	private PdfDocument document;

	/** The interactive form dictionary, or null */
	private PdfDict form;

	/** The page the appearance is made for */
	private PdfPage page;

	PdfWidgetAppearanceCreator(PdfDocument document) {
		this.document = document;
	}

	/**
	 * Makes the appearance of a field: one stream that draws every visible widget of the field on
	 * the page, placed from the lower-left corner of the field's rect. Push buttons, signatures and
	 * text that has no default appearance keep the normal appearance stored with the widget.
	 * @param printing whether the page is printed, which shows the widgets with the Print flag
	 *        rather than those without the NoView flag
	 * @return the appearance, or null when the field has no rect or no visible widget on the page
	 */
	PdfStream createAppearance(PdfFormField field, PdfPage page, boolean printing) throws IOException, PdfException {
		if (field.rect == null)
			return null;
		PdfObject formObject = document.reader.resolve(document.getCatalog().getValue(new PdfName("AcroForm")));
		form = formObject instanceof PdfDict ? (PdfDict) formObject : null;
		this.page = page;
		List widgets = widgetsOnPage(field.fieldDict, page, printing);
		if (widgets.isEmpty())
			return null;

		int type = field.getType();
		if (type != PdfFormField.TYPE_TEXT && type != PdfFormField.TYPE_COMBO_BOX && type != PdfFormField.TYPE_LIST_BOX
				&& type != PdfFormField.TYPE_CHECK_BOX && type != PdfFormField.TYPE_RADIO_BUTTON)
			return storedAppearance((PdfDict) widgets.get(0));

		double[] origin = PdfPage.normalize(PdfPage.toDoubles(field.rect));
		HashMap fonts = new HashMap();
		PdfDict resources = resources(fonts);
		StringBuffer content = new StringBuffer();
		double right = 0, top = 0, left = 0, bottom = 0;
		for (int i = 0; i < widgets.size(); i++) {
			PdfDict widget = (PdfDict) widgets.get(i);
			double[] r = PdfPage.normalize(PdfPage.toDoubles((PdfArray) document.reader.resolve(widget.getValue(new PdfName("Rect")))));
			double w = r[2] - r[0], h = r[3] - r[1];
			String drawn;
			if (type == PdfFormField.TYPE_CHECK_BOX || type == PdfFormField.TYPE_RADIO_BUTTON)
				drawn = buttonContent(field.fieldDict, widget, type == PdfFormField.TYPE_RADIO_BUTTON, w, h);
			else {
				String da = defaultAppearance(field.fieldDict, widget);
				if (da == null)
					return storedAppearance((PdfDict) widgets.get(0));
				PdfDict font = font(da, fonts);
				if (type == PdfFormField.TYPE_LIST_BOX)
					drawn = listContent(field.fieldDict, widget, da, font, w, h);
				else
					drawn = textContent(field.fieldDict, widget, da, font, type == PdfFormField.TYPE_COMBO_BOX, w, h);
			}
			double dx = r[0] - origin[0], dy = r[1] - origin[1];
			content.append("q 1 0 0 1 ").append(num(dx)).append(' ').append(num(dy)).append(" cm\n");
			content.append(drawn).append("Q\n");
			left = Math.min(left, dx);
			bottom = Math.min(bottom, dy);
			right = Math.max(right, dx + w);
			top = Math.max(top, dy + h);
		}

		PdfDict dict = new PdfDict();
		dict.entries.put(new PdfName("Type"), new PdfName("XObject"));
		dict.entries.put(new PdfName("Subtype"), new PdfName("Form"));
		ArrayList bbox = new ArrayList();
		bbox.add(new PdfNumber(left));
		bbox.add(new PdfNumber(bottom));
		bbox.add(new PdfNumber(right));
		bbox.add(new PdfNumber(top));
		dict.entries.put(new PdfName("BBox"), new PdfArray(bbox));
		dict.entries.put(new PdfName("Resources"), resources);
		byte[] data = content.toString().getBytes("ISO-8859-1");
		dict.entries.put(new PdfName("Length"), new PdfInteger(data.length));
		PdfStream stream = new PdfStream(dict, ByteBuffer.wrap(data));
		stream.decoded = true;
		return stream;
	}

	/**
	 * The widgets of a terminal field that are on the page and shown: its kids without a /T, or the
	 * field itself when it has no kids. A widget is on the page when the page's /Annots holds it or
	 * its /P names the page; it is shown when it is not hidden and has the Print flag when printing,
	 * or no NoView flag on screen.
	 */
	private List widgetsOnPage(PdfDict field, PdfPage page, boolean printing) throws IOException, PdfException {
		HashSet onPage = page.annotationNumbers();
		List candidates = new ArrayList();
		PdfObject kids = document.reader.resolve(field.getValue(new PdfName("Kids")));
		if (kids instanceof PdfArray) {
			List list = ((PdfArray) kids).getList();
			for (int i = 0; i < list.size(); i++) {
				PdfObject kid = document.reader.resolve((PdfObject) list.get(i));
				if (kid instanceof PdfDict && ((PdfDict) kid).getValue(new PdfName("T")) == null)
					candidates.add(kid);
			}
		}
		else
			candidates.add(field);
		List widgets = new ArrayList();
		for (int i = 0; i < candidates.size(); i++) {
			PdfDict widget = (PdfDict) candidates.get(i);
			if (!page.isOnPage(widget, onPage) || !(document.reader.resolve(widget.getValue(new PdfName("Rect"))) instanceof PdfArray))
				continue;
			PdfObject flags = document.reader.resolve(widget.getValue(new PdfName("F")));
			int f = flags instanceof PdfNumber ? ((PdfNumber) flags).getInt() : 0;
			if ((f & FLAG_HIDDEN) != 0 || (printing ? (f & FLAG_PRINT) == 0 : (f & FLAG_NO_VIEW) != 0))
				continue;
			widgets.add(widget);
		}
		return widgets;
	}

	/** The widget's stored normal appearance, decoded, when it is a stream; else null */
	private PdfStream storedAppearance(PdfDict widget) throws IOException, PdfException {
		PdfObject ap = document.reader.resolve(widget.getValue(new PdfName("AP")));
		if (!(ap instanceof PdfDict))
			return null;
		PdfObject normal = document.reader.resolve(((PdfDict) ap).getValue(new PdfName("N")));
		if (!(normal instanceof PdfStream))
			return null;
		PdfFilter.decompress((PdfStream) normal);
		return (PdfStream) normal;
	}

	/**
	 * The resources of the appearance: the entries of the form's /DR, with a font dictionary of
	 * its own (filled by font()) so that /DR is left as it is
	 */
	private PdfDict resources(HashMap fonts) throws IOException, PdfException {
		HashMap entries = new HashMap();
		PdfObject dr = form == null ? null : document.reader.resolve(form.getValue(new PdfName("DR")));
		if (dr instanceof PdfDict) {
			entries.putAll(((PdfDict) dr).entries);
			PdfObject drFonts = document.reader.resolve(((PdfDict) dr).getValue(new PdfName("Font")));
			if (drFonts instanceof PdfDict)
				fonts.putAll(((PdfDict) drFonts).entries);
		}
		entries.put(new PdfName("Font"), new PdfDict(fonts));
		return new PdfDict(entries);
	}

	/**
	 * The font dictionary named by the default appearance's Tf. A name that /DR does not define is
	 * added to the appearance's fonts as Helvetica.
	 */
	private PdfDict font(String da, HashMap fonts) throws IOException, PdfException {
		String name = fontName(da);
		if (name == null)
			return null;
		PdfName key = new PdfName(name.substring(1));
		PdfObject font = document.reader.resolve((PdfObject) fonts.get(key));
		if (font instanceof PdfDict)
			return (PdfDict) font;
		PdfDict helvetica = new PdfDict();
		helvetica.entries.put(new PdfName("Type"), new PdfName("Font"));
		helvetica.entries.put(new PdfName("Subtype"), new PdfName("Type1"));
		helvetica.entries.put(new PdfName("BaseFont"), new PdfName("Helvetica"));
		helvetica.entries.put(new PdfName("Encoding"), new PdfName("WinAnsiEncoding"));
		fonts.put(key, helvetica);
		return helvetica;
	}

	/**
	 * A text field's or combo box's widget: background, border, and the value on one line
	 * (centred vertically) or, for a multiline field, on lines wrapped at the widget's width; /Q
	 * aligns each line left, centred or right.
	 */
	private String textContent(PdfDict field, PdfDict widget, String da, PdfDict font, boolean combo, double w, double h)
			throws IOException, PdfException {
		StringBuffer out = new StringBuffer();
		double bw = borderWidth(widget);
		out.append(frame(widget, bw, w, h, false));
		String value = combo ? choiceValue(field) : textValue(page.inheritedValue(field, new PdfName("V")));
		if (value == null || value.length() == 0)
			return out.toString();
		int ff = flags(field);
		if ((ff & FIELD_PASSWORD) != 0 && !combo) {
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < value.length(); i++)
				stars.append('*');
			value = stars.toString();
		}
		int quadding = quadding(field, widget);
		double pad = bw + 2;
		double inner = w - 2 * pad;
		double[] metrics = metrics(font);
		double ascent = metrics[0] / 1000, descent = metrics[1] / 1000;
		double size = fontSize(da);
		List lines = new ArrayList();
		boolean multiline = (ff & FIELD_MULTILINE) != 0 && !combo;
		if (multiline) {
			if (size <= 0)
				size = AUTO_SIZE_LINES;
			lines = wrap(value, font, size, inner);
		}
		else {
			lines.add(value.replace('\r', ' ').replace('\n', ' '));
			if (size <= 0) {
				size = (h - 2 * pad) / (ascent - descent);
				double tw = textWidth(value, font, size);
				if (tw > inner && tw > 0)
					size = size * inner / tw;
				if (size < 1)
					size = 1;
			}
		}
		double leading = size * (ascent - descent);
		double y;
		if (multiline)
			y = h - pad - size * ascent;
		else
			y = (h - size * (ascent - descent)) / 2 - size * descent;

		out.append("q ").append(num(bw)).append(' ').append(num(bw)).append(' ').append(num(w - 2 * bw)).append(' ')
				.append(num(h - 2 * bw)).append(" re W n\nBT\n").append(withSize(da, size)).append('\n');
		double lastX = 0, lastY = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			double x = align(quadding, pad, w, textWidth(line, font, size));
			out.append(num(x - lastX)).append(' ').append(num(y - lastY)).append(" Td ").append(literal(line)).append(" Tj\n");
			lastX = x;
			lastY = y;
			y -= leading;
		}
		out.append("ET\nQ\n");
		return out.toString();
	}

	/**
	 * A list box's widget: background, border, and the options from /TI down, the selected ones
	 * (from /I, else /V) on a highlight
	 */
	private String listContent(PdfDict field, PdfDict widget, String da, PdfDict font, double w, double h)
			throws IOException, PdfException {
		StringBuffer out = new StringBuffer();
		double bw = borderWidth(widget);
		out.append(frame(widget, bw, w, h, false));
		List options = options(field);
		if (options.isEmpty())
			return out.toString();
		HashSet selected = selectedOptions(field, options);
		PdfObject topObject = page.inheritedValue(field, new PdfName("TI"));
		int topIndex = topObject instanceof PdfNumber ? ((PdfNumber) topObject).getInt() : 0;
		double size = fontSize(da);
		if (size <= 0)
			size = AUTO_SIZE_LINES;
		double[] metrics = metrics(font);
		double ascent = metrics[0] / 1000, descent = metrics[1] / 1000;
		double leading = size * (ascent - descent);
		double pad = bw + 2;
		int quadding = quadding(field, widget);

		out.append("q ").append(num(bw)).append(' ').append(num(bw)).append(' ').append(num(w - 2 * bw)).append(' ')
				.append(num(h - 2 * bw)).append(" re W n\n");
		double top = h - bw;
		for (int i = Math.max(0, topIndex); i < options.size() && top > bw; i++) {
			if (selected.contains(new Integer(i)))
				out.append(SELECTION_COLOR).append(' ').append(num(bw)).append(' ').append(num(top - leading)).append(' ')
						.append(num(w - 2 * bw)).append(' ').append(num(leading)).append(" re f\n");
			String text = ((String[]) options.get(i))[1];
			double x = align(quadding, pad, w, textWidth(text, font, size));
			out.append("BT ").append(withSize(da, size)).append(' ').append(num(x)).append(' ')
					.append(num(top - size * ascent)).append(" Td ").append(literal(text)).append(" Tj ET\n");
			top -= leading;
		}
		out.append("Q\n");
		return out.toString();
	}

	/**
	 * A check box's or radio button's widget: background and border (round for a radio button) and,
	 * when the field's value (else the widget's /AS) is the widget's on state, the mark that /MK /CA
	 * names in ZapfDingbats (a check by default, a dot for radio buttons), drawn as a path in the
	 * default appearance's colour.
	 */
	private String buttonContent(PdfDict field, PdfDict widget, boolean radio, double w, double h)
			throws IOException, PdfException {
		StringBuffer out = new StringBuffer();
		double bw = borderWidth(widget);
		out.append(frame(widget, bw, w, h, radio));
		String onState = onState(widget);
		PdfObject value = page.inheritedValue(field, new PdfName("V"));
		if (!(value instanceof PdfName))
			value = document.reader.resolve(widget.getValue(new PdfName("AS")));
		if (!(value instanceof PdfName) || !((PdfName) value).getString().equals(onState))
			return out.toString();

		char mark = radio ? 'l' : '4';
		PdfDict mk = dict(widget.getValue(new PdfName("MK")));
		if (mk != null) {
			PdfObject caption = document.reader.resolve(mk.getValue(new PdfName("CA")));
			if (caption instanceof PdfString && ((PdfString) caption).getString().length() > 0)
				mark = ((PdfString) caption).getString().charAt(0);
		}
		String da = defaultAppearance(field, widget);
		double size = da == null ? 0 : fontSize(da);
		double inner = Math.min(w, h) - 2 * bw;
		double side = (size > 0 ? Math.min(size, inner) : inner) * 0.6;
		if (radio && mark == 'l')
			side = side * 0.8;
		String color = da == null ? "" : colorOperators(da);
		out.append("q ").append(color.length() > 0 ? color : "0 g").append(' ');
		out.append(num(side)).append(" 0 0 ").append(num(side)).append(' ').append(num((w - side) / 2)).append(' ')
				.append(num((h - side) / 2)).append(" cm\n");
		out.append(markPath(mark)).append("f\nQ\n");
		return out.toString();
	}

	/**
	 * Path of a ZapfDingbats mark in the unit square: 4 check, l dot, 8 cross, u diamond, n
	 * square, H star; any other character gives the check.
	 */
	private static String markPath(char mark) {
		switch (mark) {
		case 'l':
			return circle(0.5, 0.5, 0.5);
		case '8':
			return "0.05 0.2 m 0.2 0.05 l 0.5 0.35 l 0.8 0.05 l 0.95 0.2 l 0.65 0.5 l 0.95 0.8 l 0.8 0.95 l"
					+ " 0.5 0.65 l 0.2 0.95 l 0.05 0.8 l 0.35 0.5 l h\n";
		case 'u':
			return "0.5 0 m 1 0.5 l 0.5 1 l 0 0.5 l h\n";
		case 'n':
			return "0.1 0.1 m 0.9 0.1 l 0.9 0.9 l 0.1 0.9 l h\n";
		case 'H': {
			StringBuffer star = new StringBuffer();
			for (int i = 0; i < 10; i++) {
				double r = i % 2 == 0 ? 0.5 : 0.2;
				double a = Math.PI / 2 + i * Math.PI / 5;
				star.append(num(0.5 + r * Math.cos(a))).append(' ').append(num(0.45 + r * Math.sin(a)))
						.append(i == 0 ? " m " : " l ");
			}
			return star.append("h\n").toString();
		}
		default:
			return "0 0.5 m 0.15 0.65 l 0.38 0.38 l 0.85 0.95 l 1 0.82 l 0.38 0.08 l h\n";
		}
	}

	/** A closed circle path of four Bezier curves */
	private static String circle(double cx, double cy, double r) {
		double k = r * 0.5523;
		return num(cx + r) + " " + num(cy) + " m "
				+ num(cx + r) + " " + num(cy + k) + " " + num(cx + k) + " " + num(cy + r) + " " + num(cx) + " " + num(cy + r) + " c "
				+ num(cx - k) + " " + num(cy + r) + " " + num(cx - r) + " " + num(cy + k) + " " + num(cx - r) + " " + num(cy) + " c "
				+ num(cx - r) + " " + num(cy - k) + " " + num(cx - k) + " " + num(cy - r) + " " + num(cx) + " " + num(cy - r) + " c "
				+ num(cx + k) + " " + num(cy - r) + " " + num(cx + r) + " " + num(cy - k) + " " + num(cx + r) + " " + num(cy) + " c h\n";
	}

	/**
	 * Background (/MK /BG) and border (/MK /BC, in the /BS style: solid, dashed or underline) of a
	 * widget, round when asked
	 */
	private String frame(PdfDict widget, double bw, double w, double h, boolean round) throws IOException, PdfException {
		StringBuffer out = new StringBuffer();
		PdfDict mk = dict(widget.getValue(new PdfName("MK")));
		if (mk == null)
			return "";
		String background = color(mk.getValue(new PdfName("BG")), false);
		if (background != null) {
			out.append(background).append(' ');
			if (round)
				out.append(circle(w / 2, h / 2, Math.min(w, h) / 2)).append("f\n");
			else
				out.append("0 0 ").append(num(w)).append(' ').append(num(h)).append(" re f\n");
		}
		String border = color(mk.getValue(new PdfName("BC")), true);
		if (border != null && bw > 0) {
			PdfDict bs = dict(widget.getValue(new PdfName("BS")));
			PdfObject style = bs == null ? null : document.reader.resolve(bs.getValue(new PdfName("S")));
			String s = style instanceof PdfName ? ((PdfName) style).getString() : "S";
			out.append("q ").append(border).append(' ').append(num(bw)).append(" w ");
			if (s.equals("D")) {
				PdfObject dash = document.reader.resolve(bs.getValue(new PdfName("D")));
				out.append(dash instanceof PdfArray ? dash.toString() : "[3]").append(" 0 d ");
			}
			if (s.equals("U"))
				out.append("0 ").append(num(bw / 2)).append(" m ").append(num(w)).append(' ').append(num(bw / 2)).append(" l S");
			else if (round)
				out.append(circle(w / 2, h / 2, (Math.min(w, h) - bw) / 2)).append('S');
			else
				out.append(num(bw / 2)).append(' ').append(num(bw / 2)).append(' ').append(num(w - bw)).append(' ')
						.append(num(h - bw)).append(" re S");
			out.append(" Q\n");
		}
		return out.toString();
	}

	/** Border width: /BS /W, else the third number of /Border, else 1 */
	private double borderWidth(PdfDict widget) throws IOException, PdfException {
		PdfDict bs = dict(widget.getValue(new PdfName("BS")));
		if (bs != null) {
			PdfObject w = document.reader.resolve(bs.getValue(new PdfName("W")));
			return w instanceof PdfNumber ? ((PdfNumber) w).getVal() : 1;
		}
		PdfObject border = document.reader.resolve(widget.getValue(new PdfName("Border")));
		if (border instanceof PdfArray && ((PdfArray) border).getList().size() >= 3) {
			PdfObject w = document.reader.resolve((PdfObject) ((PdfArray) border).getList().get(2));
			if (w instanceof PdfNumber)
				return ((PdfNumber) w).getVal();
		}
		return 1;
	}

	/** Colour operator for a colour array of 1, 3 or 4 components (gray, RGB, CMYK); null for none */
	private String color(PdfObject value, boolean stroke) throws IOException, PdfException {
		PdfObject c = document.reader.resolve(value);
		if (!(c instanceof PdfArray))
			return null;
		List list = ((PdfArray) c).getList();
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			PdfObject n = document.reader.resolve((PdfObject) list.get(i));
			if (!(n instanceof PdfNumber))
				return null;
			out.append(num(((PdfNumber) n).getVal())).append(' ');
		}
		if (list.size() == 1)
			return out.append(stroke ? "G" : "g").toString();
		if (list.size() == 3)
			return out.append(stroke ? "RG" : "rg").toString();
		if (list.size() == 4)
			return out.append(stroke ? "K" : "k").toString();
		return null;
	}

	/** The on state of a check box or radio widget: the name in its /AP /N (or /D) other than Off, else Yes */
	private String onState(PdfDict widget) throws IOException, PdfException {
		PdfDict ap = dict(widget.getValue(new PdfName("AP")));
		String[] keys = { "N", "D" };
		for (int k = 0; ap != null && k < keys.length; k++) {
			PdfDict states = dict(ap.getValue(new PdfName(keys[k])));
			if (states == null)
				continue;
			Iterator it = states.entries.keySet().iterator();
			while (it.hasNext()) {
				String name = ((PdfName) it.next()).getString();
				if (!name.equals("Off"))
					return name;
			}
		}
		return "Yes";
	}

	/** The options of a choice field: {export value, shown text} for each /Opt entry */
	private List options(PdfDict field) throws IOException, PdfException {
		List options = new ArrayList();
		PdfObject opt = page.inheritedValue(field, new PdfName("Opt"));
		if (!(opt instanceof PdfArray))
			return options;
		List list = ((PdfArray) opt).getList();
		for (int i = 0; i < list.size(); i++) {
			PdfObject o = document.reader.resolve((PdfObject) list.get(i));
			if (o instanceof PdfArray && ((PdfArray) o).getList().size() >= 2)
				options.add(new String[] { textValue(document.reader.resolve((PdfObject) ((PdfArray) o).getList().get(0))),
						textValue(document.reader.resolve((PdfObject) ((PdfArray) o).getList().get(1))) });
			else {
				String text = textValue(o);
				options.add(new String[] { text, text });
			}
		}
		return options;
	}

	/** Indexes of the selected options: /I, else the options whose export value or text is a /V value */
	private HashSet selectedOptions(PdfDict field, List options) throws IOException, PdfException {
		HashSet selected = new HashSet();
		PdfObject indices = page.inheritedValue(field, new PdfName("I"));
		if (indices instanceof PdfArray) {
			List list = ((PdfArray) indices).getList();
			for (int i = 0; i < list.size(); i++) {
				PdfObject n = document.reader.resolve((PdfObject) list.get(i));
				if (n instanceof PdfNumber)
					selected.add(new Integer(((PdfNumber) n).getInt()));
			}
			return selected;
		}
		List values = new ArrayList();
		PdfObject v = page.inheritedValue(field, new PdfName("V"));
		if (v instanceof PdfArray) {
			List list = ((PdfArray) v).getList();
			for (int i = 0; i < list.size(); i++)
				values.add(textValue(document.reader.resolve((PdfObject) list.get(i))));
		}
		else if (v != null)
			values.add(textValue(v));
		for (int i = 0; i < options.size(); i++) {
			String[] option = (String[]) options.get(i);
			if (values.contains(option[0]) || values.contains(option[1]))
				selected.add(new Integer(i));
		}
		return selected;
	}

	/** The text a combo box shows: the option whose export value is /V (its text), else /V itself */
	private String choiceValue(PdfDict field) throws IOException, PdfException {
		PdfObject v = page.inheritedValue(field, new PdfName("V"));
		if (v instanceof PdfArray)
			v = ((PdfArray) v).getList().isEmpty() ? null : document.reader.resolve((PdfObject) ((PdfArray) v).getList().get(0));
		String value = textValue(v);
		if (value == null)
			return null;
		List options = options(field);
		for (int i = 0; i < options.size(); i++) {
			String[] option = (String[]) options.get(i);
			if (value.equals(option[0]))
				return option[1];
		}
		return value;
	}

	/** Text of a string (or name) value; null for anything else */
	private static String textValue(PdfObject value) {
		if (value instanceof PdfString)
			return ((PdfString) value).getString();
		if (value instanceof PdfName)
			return ((PdfName) value).getString();
		return null;
	}

	/** /DA of the widget, else of the field or its ancestors, else of the form; null when none */
	private String defaultAppearance(PdfDict field, PdfDict widget) throws IOException, PdfException {
		PdfObject da = document.reader.resolve(widget.getValue(new PdfName("DA")));
		if (!(da instanceof PdfString))
			da = page.inheritedValue(field, new PdfName("DA"));
		if (!(da instanceof PdfString) && form != null)
			da = document.reader.resolve(form.getValue(new PdfName("DA")));
		return da instanceof PdfString ? ((PdfString) da).getString() : null;
	}

	/** /Q of the widget, else of the field or its ancestors, else of the form; 0 left, 1 centred, 2 right */
	private int quadding(PdfDict field, PdfDict widget) throws IOException, PdfException {
		PdfObject q = document.reader.resolve(widget.getValue(new PdfName("Q")));
		if (!(q instanceof PdfNumber))
			q = page.inheritedValue(field, new PdfName("Q"));
		if (!(q instanceof PdfNumber) && form != null)
			q = document.reader.resolve(form.getValue(new PdfName("Q")));
		return q instanceof PdfNumber ? ((PdfNumber) q).getInt() : 0;
	}

	/** The field flags /Ff, inherited */
	private int flags(PdfDict field) throws IOException, PdfException {
		PdfObject ff = page.inheritedValue(field, new PdfName("Ff"));
		return ff instanceof PdfNumber ? ((PdfNumber) ff).getInt() : 0;
	}

	/** x of a line of the given width in a widget of width w: /Q 1 centred, 2 right, else left */
	private static double align(int quadding, double pad, double w, double width) {
		if (quadding == 1)
			return (w - width) / 2;
		if (quadding == 2)
			return w - pad - width;
		return pad;
	}

	/** The lines of a multiline value: its own line breaks, and breaks between words where a line grows wider than width */
	private List wrap(String value, PdfDict font, double size, double width) throws IOException, PdfException {
		List lines = new ArrayList();
		String[] paragraphs = value.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = paragraphs[p].split(" ", -1);
			String line = null;
			for (int i = 0; i < words.length; i++) {
				String longer = line == null ? words[i] : line + " " + words[i];
				if (line != null && textWidth(longer, font, size) > width) {
					lines.add(line);
					line = words[i];
				}
				else
					line = longer;
			}
			lines.add(line == null ? "" : line);
		}
		return lines;
	}

	/**
	 * Width of text in the font at the size: from the font's /Widths where it has them (codes
	 * outside them take its /MissingWidth), else from the matching system face
	 */
	private double textWidth(String text, PdfDict font, double size) throws IOException, PdfException {
		PdfObject widths = font == null ? null : document.reader.resolve(font.getValue(new PdfName("Widths")));
		PdfObject first = font == null ? null : document.reader.resolve(font.getValue(new PdfName("FirstChar")));
		if (widths instanceof PdfArray && first instanceof PdfNumber) {
			List list = ((PdfArray) widths).getList();
			PdfDict descriptor = dict(font.getValue(new PdfName("FontDescriptor")));
			PdfObject missing = descriptor == null ? null : document.reader.resolve(descriptor.getValue(new PdfName("MissingWidth")));
			double missingWidth = missing instanceof PdfNumber ? ((PdfNumber) missing).getVal() : 0;
			double total = 0;
			for (int i = 0; i < text.length(); i++) {
				int index = text.charAt(i) - ((PdfNumber) first).getInt();
				PdfObject n = index >= 0 && index < list.size() ? document.reader.resolve((PdfObject) list.get(index)) : null;
				total += n instanceof PdfNumber ? ((PdfNumber) n).getVal() : missingWidth;
			}
			return total * size / 1000;
		}
		return awtFont(font).getStringBounds(text, FRC).getWidth() * size / 1000;
	}

	/** The system face at size 1000 for the font's /BaseFont: Courier monospaced, Times serif, others sans serif */
	private Font awtFont(PdfDict font) {
		PdfObject base = font == null ? null : font.getValue(new PdfName("BaseFont"));
		String name = base instanceof PdfName ? ((PdfName) base).getString() : "Helvetica";
		String family = name.indexOf("Courier") >= 0 ? Font.MONOSPACED : name.indexOf("Times") >= 0 ? Font.SERIF : Font.SANS_SERIF;
		int style = (name.indexOf("Bold") >= 0 ? Font.BOLD : 0)
				| (name.indexOf("Italic") >= 0 || name.indexOf("Oblique") >= 0 ? Font.ITALIC : 0);
		return new Font(family, style, 1000);
	}

	/** {ascent, descent} in 1000ths of the font size: the font descriptor's, else Helvetica's 718 and -207 */
	private double[] metrics(PdfDict font) throws IOException, PdfException {
		double[] m = { 718, -207 };
		PdfDict descriptor = font == null ? null : dict(font.getValue(new PdfName("FontDescriptor")));
		if (descriptor != null) {
			PdfObject a = document.reader.resolve(descriptor.getValue(new PdfName("Ascent")));
			PdfObject d = document.reader.resolve(descriptor.getValue(new PdfName("Descent")));
			if (a instanceof PdfNumber && d instanceof PdfNumber && ((PdfNumber) a).getVal() > ((PdfNumber) d).getVal()) {
				m[0] = ((PdfNumber) a).getVal();
				m[1] = ((PdfNumber) d).getVal();
			}
		}
		return m;
	}

	/** The font resource name (with its slash) of the default appearance's Tf, or null */
	private static String fontName(String da) {
		String[] t = da.trim().split("\\s+");
		for (int i = t.length - 1; i >= 2; i--)
			if (t[i].equals("Tf"))
				return t[i - 2].startsWith("/") ? t[i - 2] : null;
		return null;
	}

	/** The font size of the default appearance's Tf; 0 (automatic) when there is none */
	private static double fontSize(String da) {
		String[] t = da.trim().split("\\s+");
		for (int i = t.length - 1; i >= 2; i--)
			if (t[i].equals("Tf")) {
				try {
					return Double.parseDouble(t[i - 1]);
				}
				catch (NumberFormatException e) {
					return 0;
				}
			}
		return 0;
	}

	/** The default appearance with the size of its Tf replaced */
	private static String withSize(String da, double size) {
		String[] t = da.trim().split("\\s+");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < t.length; i++) {
			boolean sizeToken = i + 1 < t.length && t[i + 1].equals("Tf");
			out.append(sizeToken ? num(size) : t[i]).append(' ');
		}
		return out.toString().trim();
	}

	/** The default appearance without its Tf and operands: the colour it sets */
	private static String colorOperators(String da) {
		String[] t = da.trim().split("\\s+");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < t.length; i++) {
			if (i + 2 < t.length && t[i + 2].equals("Tf")) {
				i += 2;
				continue;
			}
			out.append(t[i]).append(' ');
		}
		return out.toString().trim();
	}

	/**
	 * A literal string of the text, one byte a character: parentheses and backslashes escaped,
	 * characters outside printable ASCII written as octal escapes, those past Latin-1 as their
	 * WinAnsiEncoding code, or ? where it has none
	 */
	private static String literal(String text) {
		StringBuffer out = new StringBuffer("(");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '\\')
				out.append('\\').append(c);
			else if (c >= 32 && c < 127)
				out.append(c);
			else {
				String octal = Integer.toOctalString(c > 255 ? String.valueOf(c).getBytes(Charset.forName("windows-1252"))[0] & 0xff : c);
				out.append('\\').append("000".substring(octal.length())).append(octal);
			}
		}
		return out.append(')').toString();
	}

	/** A number for content: at most four decimals, no exponent */
	private static String num(double d) {
		String s = new BigDecimal(d).setScale(4, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	private PdfDict dict(PdfObject o) throws IOException, PdfException {
		PdfObject r = document.reader.resolve(o);
		return r instanceof PdfDict ? (PdfDict) r : null;
	}
}

package com.brinemex.pdfone;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The outline (bookmarks) of a document, read from the catalog's /Outlines tree: the entries in
 * document order and nesting, and where each one leads.
 */
class PdfViewerBookmarks {

	/** Whether the document has an outline with at least one entry. */
	boolean available;

	/**
	 * The outline: the children of this root are the top-level entries; each node holds an
	 * {@link Item}.
	 */
	final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	private final PdfDocument document;
	private final PdfDict catalog;

	PdfViewerBookmarks(PdfDocument document) throws IOException, PdfException {
		this.document = document;
		catalog = document.getCatalog();
		PdfObject outlines = catalog == null ? null : document.reader.resolve(catalog.getValue(new PdfName("Outlines")));
		if (outlines instanceof PdfDict) {
			addEntries(root, ((PdfDict) outlines).getValue(new PdfName("First")),
					Collections.newSetFromMap(new IdentityHashMap()));
		}
		available = root.getChildCount() > 0;
	}

	boolean hasBookmarks() {
		return available;
	}

	/** An outline entry: its title and its dictionary. */
	static class Item {
		final String title;
		final PdfDict dictionary;

		Item(String title, PdfDict dictionary) {
			this.title = title;
			this.dictionary = dictionary;
		}

		public String toString() {
			return title;
		}
	}

	/** Adds the entry first and the entries after it (/Next), each with its own children. */
	private void addEntries(DefaultMutableTreeNode parent, PdfObject first, Set seen) throws IOException, PdfException {
		PdfObject entry = document.reader.resolve(first);
		// seen stops an outline whose links go round in a loop
		while (entry instanceof PdfDict && seen.add(entry)) {
			PdfDict dict = (PdfDict) entry;
			PdfObject title = document.reader.resolve(dict.getValue(new PdfName("Title")));
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(
					title instanceof PdfString ? ((PdfString) title).getString() : "", dict));
			parent.add(node);
			addEntries(node, dict.getValue(new PdfName("First")), seen);
			entry = document.reader.resolve(dict.getValue(new PdfName("Next")));
		}
	}

	/**
	 * The explicit destination of an entry (an array that starts with the page): its /Dest, or
	 * the /D of its GoTo action; a named destination is looked up. Null when the entry leads
	 * nowhere in this document.
	 */
	PdfArray getDestination(Item item) throws IOException, PdfException {
		PdfObject dest = document.reader.resolve(item.dictionary.getValue(new PdfName("Dest")));
		if (dest == null) {
			PdfObject action = document.reader.resolve(item.dictionary.getValue(new PdfName("A")));
			if (action instanceof PdfDict
					&& new PdfName("GoTo").equals(((PdfDict) action).getValue(new PdfName("S")))) {
				dest = document.reader.resolve(((PdfDict) action).getValue(new PdfName("D")));
			}
		}
		if (dest instanceof PdfName) {
			// a name: the catalog's /Dests dictionary
			PdfObject dests = document.reader.resolve(catalog.getValue(new PdfName("Dests")));
			dest = dests instanceof PdfDict ? document.reader.resolve(((PdfDict) dests).getValue((PdfName) dest)) : null;
		} else if (dest instanceof PdfString) {
			// a string: the /Dests name tree of the catalog's /Names
			PdfObject names = document.reader.resolve(catalog.getValue(new PdfName("Names")));
			dest = names instanceof PdfDict ? findName(((PdfDict) names).getValue(new PdfName("Dests")),
					((PdfString) dest).getString(), Collections.newSetFromMap(new IdentityHashMap())) : null;
		}
		// a named destination may be a dictionary whose /D is the destination
		if (dest instanceof PdfDict) {
			dest = document.reader.resolve(((PdfDict) dest).getValue(new PdfName("D")));
		}
		return dest instanceof PdfArray && !((PdfArray) dest).getList().isEmpty() ? (PdfArray) dest : null;
	}

	/** The value of a key in a name tree (its /Names pairs and its /Kids), or null. */
	private PdfObject findName(PdfObject node, String key, Set seen) throws IOException, PdfException {
		node = document.reader.resolve(node);
		if (!(node instanceof PdfDict) || !seen.add(node)) {
			return null;
		}
		PdfObject names = document.reader.resolve(((PdfDict) node).getValue(new PdfName("Names")));
		if (names instanceof PdfArray) {
			List list = ((PdfArray) names).getList();
			for (int i = 0; i + 1 < list.size(); i += 2) {
				PdfObject name = document.reader.resolve((PdfObject) list.get(i));
				if (name instanceof PdfString && ((PdfString) name).getString().equals(key)) {
					return document.reader.resolve((PdfObject) list.get(i + 1));
				}
			}
		}
		PdfObject kids = document.reader.resolve(((PdfDict) node).getValue(new PdfName("Kids")));
		if (kids instanceof PdfArray) {
			List list = ((PdfArray) kids).getList();
			for (int i = 0; i < list.size(); i++) {
				PdfObject value = findName((PdfObject) list.get(i), key, seen);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * The 1-based number of the page a destination starts with: a page object, or (as some
	 * writers put it) a 0-based page index. 0 when it is no page of the document.
	 */
	int getPageNumber(PdfObject page) throws IOException, PdfException {
		if (page instanceof PdfNumber) {
			int n = ((PdfNumber) page).getInt() + 1;
			return n >= 1 && n <= document.getPageCount() ? n : 0;
		}
		PdfObject dict = document.reader.resolve(page);
		for (int i = 1; i <= document.getPageCount(); i++) {
			PdfDict pageDict = document.getPage(i).dictionary;
			if (pageDict == dict || (dict != null && dict.objectNumber != 0 && pageDict.objectNumber == dict.objectNumber)) {
				return i;
			}
		}
		return 0;
	}
}

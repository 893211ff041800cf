package com.brinemex.pdfone;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel beside a viewer's pages that shows the document's outline as a tree of titles.
 * Choosing an entry shows its destination in the viewer; the view left and the view reached are
 * recorded in the viewer's history, so <code>previousView()</code> goes back.
 */
class PdfOutlineViewer extends JScrollPane implements TreeSelectionListener {

	private static final long serialVersionUID = 1L;

	private PdfViewer viewer;
	private PdfViewerBookmarks bookmarks;

	/** The tree of titles; its root is hidden. */
	final JTree tree = new JTree(new DefaultMutableTreeNode());

	PdfOutlineViewer() {
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A click on the entry already selected sets the same selection, which fires no change; it shows
		// the entry again.
		tree.setSelectionModel(new DefaultTreeSelectionModel() {
			public void setSelectionPath(TreePath path) {
				if (path != null && path.equals(getSelectionPath())) {
					valueChanged(null);
				}
				super.setSelectionPath(path);
			}
		});
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		setViewportView(tree);
	}

	void setPdfViewer(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/** Reads the outline of the viewer's document and shows it, open where the entries ask. */
	void loadBookmarks() throws IOException, PdfException {
		bookmarks = new PdfViewerBookmarks(viewer.getDocument());
		tree.setModel(new DefaultTreeModel(bookmarks.root));
		for (Enumeration e = bookmarks.root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node != bookmarks.root) {
				// a positive /Count marks an entry shown open
				PdfObject count = viewer.getDocument().reader.resolve(((PdfViewerBookmarks.Item) node.getUserObject()).dictionary
						.getValue(new PdfName("Count")));
				if (count instanceof PdfNumber && ((PdfNumber) count).getInt() > 0) {
					tree.expandPath(new TreePath(node.getPath()));
				}
			}
		}
	}

	boolean hasBookmarks() {
		return bookmarks != null && bookmarks.hasBookmarks();
	}

	void unloadBookmarks() {
		bookmarks = null;
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node == null || bookmarks == null || !(node.getUserObject() instanceof PdfViewerBookmarks.Item)) {
			return;
		}
		try {
			goTo((PdfViewerBookmarks.Item) node.getUserObject());
		} catch (Exception ex) {
			viewer.notifyRenderError(ex);
		}
	}

	/**
	 * Shows the destination of an entry: /XYZ at its position and zoom, /Fit and /FitB the whole
	 * page, /FitH and /FitBH the page width from a top, /FitV and /FitBV the page height from a
	 * left, /FitR a rectangle.
	 */
	private void goTo(PdfViewerBookmarks.Item item) throws IOException, PdfException {
		PdfArray dest = bookmarks.getDestination(item);
		if (dest == null) {
			return;
		}
		List d = dest.getList();
		int pageNumber = bookmarks.getPageNumber((PdfObject) d.get(0));
		if (pageNumber < 1) {
			return;
		}
		PdfPage page = viewer.getDocument().getPage(pageNumber);
		// destinations are in user space, y up; the viewer's offsets are from the page's top-left
		double left = page.originX;
		double top = page.originY + page.getHeight();
		PdfObject type = d.size() > 1 ? viewer.getDocument().reader.resolve((PdfObject) d.get(1)) : null;
		String fit = type instanceof PdfName ? ((PdfName) type).getString() : "Fit";

		viewer.recordViewHistory(false);
		if (fit.equals("XYZ")) {
			double zoom = number(d, 4, 0);
			viewer.setCurrentPage(pageNumber, new Point((int) (number(d, 2, left) - left), (int) (top - number(d, 3, top))),
					zoom > 0 ? zoom * 100 : viewer.getZoom());
		} else if (fit.equals("FitH") || fit.equals("FitBH")) {
			viewer.navigateToPageAt(pageNumber, 1, new Point(0, (int) (top - number(d, 2, top))));
		} else if (fit.equals("FitV") || fit.equals("FitBV")) {
			viewer.navigateToPageAt(pageNumber, 2, new Point((int) (number(d, 2, left) - left), 0));
		} else if (fit.equals("FitR")) {
			double x1 = number(d, 2, left);
			double y1 = number(d, 3, top - page.getHeight());
			double x2 = number(d, 4, left + page.getWidth());
			double y2 = number(d, 5, top);
			viewer.setCurrentPage(pageNumber, new Rectangle2D.Double(Math.min(x1, x2) - left, top - Math.max(y1, y2),
					Math.abs(x2 - x1), Math.abs(y2 - y1)));
		} else {
			viewer.navigateToPage(pageNumber, 0);
		}
		// the viewer moves there on the Swing thread; the view reached is recorded after it
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				viewer.recordViewHistory(true);
			}
		});
	}

	/** The number at index i of the destination, or the default when it is missing or null. */
	private double number(List d, int i, double defaultValue) throws IOException, PdfException {
		PdfObject o = i < d.size() ? viewer.getDocument().reader.resolve((PdfObject) d.get(i)) : null;
		return o instanceof PdfNumber && !PdfNull.isNull(o) ? ((PdfNumber) o).getVal() : defaultValue;
	}
}

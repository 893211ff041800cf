package com.brinemex.pdfone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One page of a {@link PdfViewer}: a panel holding the {@link PdfViewerPage} that draws it. The
 * page's drawing objects are made on the viewer's thread pool and kept in the viewer's page cache
 * (<code>cachedPages</code>, keyed by the 1-based page number); the page is painted from there.
 * Until then the panel shows a blank page and asks the pool for it.
 */
class PdfViewerPageRenderer extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Largest side of the preview image, in pixels. */
	private static final int PREVIEW_SIZE = 120;

	/**
	 * Pages are made one at a time, whatever viewer they belong to, so that no two threads read a
	 * document at once.
	 */
	private static final Object renderLock = new Object();

	private final PdfViewer viewer;
	private final PdfDocument document;
	private final int pageNumber;
	private final PdfViewerPage page;

	/** Page size in points, unrotated. */
	int pageWidth;
	int pageHeight;

	/** Page size in points as shown, after the viewer's rotation. */
	int viewportWidth;
	int viewportHeight;

	/** Small picture of the page for the scroll tip, made when the page is painted from the cache. */
	BufferedImage preview;
	private int previewAngle;

	private volatile boolean requested;
	private volatile boolean stopRequested;
	private volatile boolean requestAgain;
	private volatile PdfTokenProcessor tokenProcessor;

	PdfViewerPageRenderer(PdfViewer viewer, PdfDocument document, int pageNumber) throws IOException,
			PdfException {
		super(new BorderLayout());
		this.viewer = viewer;
		this.document = document;
		this.pageNumber = pageNumber;
		page = new PdfViewerPage(viewer, document, pageNumber);
		pageWidth = page.getPageWidth();
		pageHeight = page.getPageHeight();
		viewportWidth = pageWidth;
		viewportHeight = pageHeight;
		setBackground(Color.white);
		add(page, BorderLayout.CENTER);
	}

	/**
	 * The page's size in pixels at the viewer's zoom, dpi and rotation.
	 */
	public Dimension getPreferredSize() {
		int angle = viewer.getRotationAngle();
		viewportWidth = angle == PdfViewer.ANGLE_90 || angle == PdfViewer.ANGLE_270 ? pageHeight : pageWidth;
		viewportHeight = angle == PdfViewer.ANGLE_90 || angle == PdfViewer.ANGLE_270 ? pageWidth : pageHeight;
		return page.getPreferredSize();
	}

	/**
	 * Queues the page on the viewer's thread pool unless it is cached or queued already. Throws
	 * InterruptedException if the calling thread has been interrupted.
	 */
	void requestRendering() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		PdfViewerThreadPool pool = viewer.threadPool;
		if (pool == null || viewer.cachedPages.containsKey(new Integer(pageNumber))) {
			return;
		}
		if (requested) {
			// A job that is being stopped ends without the page; it is queued again then.
			if (stopRequested) {
				requestAgain = true;
			}
			return;
		}
		requested = true;
		if (!pool.addRequest(this)) {
			requested = false;
		}
	}

	/**
	 * Run by a pool worker: runs the page's content through a token processor and puts the
	 * drawing objects into the viewer's page cache, then repaints the page. Nothing is kept when
	 * the rendering was stopped or the viewer interrupted it (zooming, dragging the scroll thumb),
	 * since the processor then ends early; the page is asked for again when it is painted next.
	 */
	void render() {
		boolean cached = false;
		try {
			synchronized (renderLock) {
				// The document may have been given other content meanwhile; the viewer then shows it anew.
				if (stopRequested || viewer.isRepaintPending() || viewer.getDocument() != document
						|| pageNumber > document.getPageCount()) {
					return;
				}
				PdfViewerObjectBuffer buffer = new PdfViewerObjectBuffer();
				PdfTokenProcessor processor = new PdfTokenProcessor(viewer, buffer, document, document.getPage(pageNumber));
				tokenProcessor = processor;
				if (stopRequested) {
					return;
				}
				Thread thread = new Thread(processor, "PdfViewer page " + pageNumber);
				thread.setDaemon(true);
				thread.start();
				Vector objects = new Vector();
				Object o;
				do {
					o = buffer.take();
					objects.add(o);
				} while (!(o instanceof PdfViewerObjectBuffer.PdfViewerEndOfStreamObject));
				thread.join();
				processor.finish();
				if (processor.interrupted || stopRequested || viewer.getDocument() != document) {
					return;
				}
				viewer.cachedPages.put(new Integer(pageNumber), objects);
				cached = true;
			}
		} catch (Throwable e) {
			// A stopped job may fail because its document was closed meanwhile; that is not reported.
			if (!stopRequested) {
				viewer.notifyRenderError(e);
			}
		} finally {
			tokenProcessor = null;
			requested = false;
			stopRequested = false;
			if (requestAgain) {
				requestAgain = false;
				if (!cached && viewer.getDocument() == document) {
					try {
						requestRendering();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			// While the viewer interrupts rendering, it repaints the pages itself when it is done.
			if (cached || !viewer.isRepaintPending()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						repaint();
					}
				});
			}
		}
	}

	/** Asks a running {@link #render()} to stop; nothing is cached then. */
	void stopRendering() {
		stopRequested = true;
		PdfTokenProcessor processor = tokenProcessor;
		if (processor != null) {
			processor.stop();
		}
	}

	/** The pool dropped the queued request. */
	void requestDropped() {
		requested = false;
	}

	public void paint(Graphics g) {
		// Brings the page's zoom, dpi and rotation up to date before it draws.
		getPreferredSize();
		if (viewer.cachedPages.containsKey(new Integer(pageNumber))) {
			super.paint(g);
			if ((preview == null || previewAngle != viewer.getRotationAngle()) && !viewer.isRepaintPending()
					&& page.getWidth() > 0 && page.getHeight() > 0) {
				double scale = (double) PREVIEW_SIZE / Math.max(page.getWidth(), page.getHeight());
				BufferedImage image = new BufferedImage((int) Math.ceil(page.getWidth() * scale),
						(int) Math.ceil(page.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = image.createGraphics();
				g2.scale(scale, scale);
				page.print(g2);
				g2.dispose();
				if (!viewer.isRepaintPending()) {
					preview = image;
					previewAngle = viewer.getRotationAngle();
				}
			}
		} else {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			try {
				requestRendering();
			} catch (InterruptedException e) {
				viewer.notifyRenderError(e);
			}
		}
		if (!viewer.isShowGapsBetweenPages() && viewer.isShowPageBordersWhenNoPageGaps()) {
			g.setColor(Color.darkGray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}

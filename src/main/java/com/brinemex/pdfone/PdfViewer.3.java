package com.brinemex.pdfone;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * <code>PdfViewer</code> displays PDF documents in a variety of zoom levels
 * and rotation angles.
 */
public class PdfViewer extends JPanel
		implements AdjustmentListener, ComponentListener, MouseListener,
		MouseMotionListener, MouseWheelListener, Serializable {
	static boolean initialized;

	private static int defaultDpi = 72;

	/**
	 * Only mode 1 pans the view on drag; any other value just consumes drag events.
	 */
	private int dragMode = 1;

	JPanel pageContainer = null;
	private GridBagConstraints pageConstraints = null;

	JScrollPane scrollPane = null;

	private double zoom = 100.0; // in %

	private static final double[] zoomLevels;

	private int pageView = 1;

	private int rotationAngle = 0;

	protected PdfDocument document = null;

	/**
	 * 1-based, so its renderer sits at index currentPage - 1.
	 */
	protected int currentPage;

	// last mouse position seen while dragging
	int horizontalOffset = 0;
	int lastDragY = 0;

	Cursor cursor;

	private PdfViewerChangeHandler changeHandler = null;

	/**
	 * Layout 1 is handled one page at a time and layout 3 as two-page spreads when dragging and
	 * jumping to the first page.
	 */
	int pageLayout = 2;

	/**
	 * One renderer per page, with page n at index n - 1.
	 */
	protected ArrayList pageRenderers;

	private int pageColumns;

	private PdfViewerVSBBoundedRangeModel scrollModel;

	protected PdfViewerBookmarks bookmarks;

	protected PdfViewerThreadPool threadPool;

	public void mouseExited(MouseEvent paramMouseEvent) {
	}

	public void mouseMoved(MouseEvent paramMouseEvent) {
	}

	public void mouseDragged(final MouseEvent event) {
		if (document != null && dragMode == 1) {
			if (this.getPageLayout() == 1) {
				int pageNo = (this.currentPage) - 1;
				PdfViewerPageRenderer pRenderer = (PdfViewerPageRenderer) pageRenderers
						.get(pageNo);
				Rectangle rect = pRenderer.getVisibleRect();
				// The page is fully in view vertically when its visible part starts at its origin
				// and spans its whole height, or when it is shorter than the viewport. Then only
				// horizontal panning applies.
				if (rect.x == 0
						&& rect.y == 0
						&& (rect.height == pRenderer.getSize().height || pRenderer
								.getSize().height < pageContainer
								.getVisibleRect().height)) {
					if (pageContainer.getSize().width > pageContainer
							.getVisibleRect().width) {
						int newH = scrollPane.getHorizontalScrollBar()
								.getValue();
						// Grab-and-pan moves the view against the mouse: a scroll value of 300,
						// last x of 100 and mouse at 140 give 260.
						newH -= (event.getX() - horizontalOffset);
						scrollPane.getHorizontalScrollBar().setValue(newH);
						horizontalOffset = event.getX();
					}
					event.consume();
					return;
				}
			} else if (this.getPageLayout() == 3) {
				boolean coverPageOffset = false;
				if (isShowCoverPageDuringSideBySide()) {
					// Decides whether the partner page of the current spread comes before it. With
					// the cover page shown, page 1 stands alone and odd pages pair with the page
					// before (5 with 4). Without it, even pages pair with the page before (4 with
					// 3) and odd pages pair with the page after.
					if ((this.currentPage % 2) != 0) {
						coverPageOffset = true;
					}
				} else {
					if ((this.currentPage % 2) == 0) {
						coverPageOffset = true;
					}
				}
				PdfViewerPageRenderer pRenderer = null;
				int pageNo = (this.currentPage) - 1;
				pRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageNo);
				Rectangle rect = pRenderer.getVisibleRect();

				// Here the spread holds a single page: the cover page 1, or a last page with no
				// earlier partner. Vertical dragging is dropped once that page is fully in view.
				if ((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
						|| (this.currentPage == this.document.getPageCount() && coverPageOffset == false)) {
					if (rect.x == 0 && rect.y == 0
							&& rect.height == pRenderer.getSize().height) {
						if (pageContainer.getSize().width > pageContainer
								.getVisibleRect().width) {
							int newH = scrollPane.getHorizontalScrollBar()
									.getValue();
							newH -= (event.getX() - horizontalOffset);
							scrollPane.getHorizontalScrollBar().setValue(newH);
							horizontalOffset = event.getX();
						}
						event.consume();
						return;
					}
				} else { // normal
					PdfViewerPageRenderer prevrenderer = null;
					int prevpageno = 0;
					if (coverPageOffset == false) {
						prevpageno = this.currentPage + 1;
					} else {
						prevpageno = this.currentPage - 1;
					}
					prevrenderer = (PdfViewerPageRenderer) pageRenderers
							.get(prevpageno - 1);
					Rectangle prevrect = prevrenderer.getVisibleRect();
					// Both pages of the spread must be fully in view before vertical dragging is
					// dropped.
					if (rect.x == 0
							&& rect.y == 0
							&& (rect.height == pRenderer.getSize().height || pRenderer
									.getSize().height < pageContainer
									.getVisibleRect().height)
							&& prevrect.x == 0
							&& prevrect.y == 0
							&& (prevrect.height == prevrenderer.getSize().height || prevrenderer
									.getSize().height < pageContainer
									.getVisibleRect().height)) {
						if (pageContainer.getSize().width > pageContainer
								.getVisibleRect().width) {
							int newH = scrollPane.getHorizontalScrollBar()
									.getValue();
							newH -= (event.getX() - horizontalOffset);
							scrollPane.getHorizontalScrollBar().setValue(newH);
							horizontalOffset = event.getX();
						}
						event.consume();
						return;
					}
				}
			}

			// The runnable reads the scroll values when it runs, not when the event arrived, so
			// each delta applies to the position left by any earlier queued drag.
			SwingUtilities.invokeLater(new Runnable() {
				private final MouseEvent mouseEvent = event;

				public void run() {
					int oldH = scrollPane.getHorizontalScrollBar().getValue();
					int oldV = scrollPane.getVerticalScrollBar().getValue();
					int newH = oldH - (mouseEvent.getX() - horizontalOffset);
					int newV = oldV - (mouseEvent.getY() - lastDragY);

					if (getPageLayout() == 1) {
						// When a helper clamps, it has already set both bars and both last
						// positions, so the unclamped newV must not be applied on top.
						boolean didScroll = dragSinglePage(mouseEvent);
						// Runs even when nothing was clamped, so the page number follows the drag.
						updateCurrentPage();
						if (didScroll) {
							mouseEvent.consume();
							return;
						}
					} else if (pageLayout == 3) {
						boolean didScroll = dragFacingPages(mouseEvent);
						updateCurrentPage();
						if (didScroll) {
							mouseEvent.consume();
							return;
						}
					}
					scrollPane.getHorizontalScrollBar().setValue(newH);
					scrollPane.getVerticalScrollBar().setValue(newV);
					horizontalOffset = mouseEvent.getX();
					lastDragY = mouseEvent.getY();
				}
			});
		} else {
			event.consume();
		}
	}

	private boolean dragSinglePage(MouseEvent event) {
		boolean didScroll = false;
		int oldH = scrollPane.getHorizontalScrollBar().getValue();
		int oldV = scrollPane.getVerticalScrollBar().getValue();
		int newH = oldH - (event.getX() - horizontalOffset);
		int newV = oldV - (event.getY() - lastDragY);
		int pageNo = (this.currentPage) - 1;
		PdfViewerPageRenderer thisRenderer = (PdfViewerPageRenderer) pageRenderers
				.get(pageNo);
		JPanel parent = (JPanel) thisRenderer.getParent();
		// Clamping applies only when the page is taller than the viewport; a shorter page scrolls
		// freely.
		if (thisRenderer.getSize().height > pageContainer.getVisibleRect().height) {
			GridBagConstraints thisConstraints = ((GridBagLayout) parent.getLayout())
					.getConstraints(thisRenderer);
			Rectangle rect = pageContainer.getVisibleRect();
			int pageTop = parent.getLocation().y + thisRenderer.getLocation().y;
			// The bounds include the page's top and bottom insets. Top 500, height 1000, bottom
			// inset 10 and viewport 400 give a bottom of 1510, so a drag to 1200 is held at 1110.
			int pageBottom = pageTop + thisRenderer.getSize().height
					+ thisConstraints.insets.bottom;
			pageTop -= thisConstraints.insets.top;
			if (newV + rect.height > pageBottom) {
				scrollPane.getVerticalScrollBar().setValue(
						pageBottom - rect.height);
				lastDragY = event.getY();
				scrollPane.getHorizontalScrollBar().setValue(newH);
				horizontalOffset = event.getX();
				didScroll = true;
			} else if (newV < pageTop) {
				scrollPane.getVerticalScrollBar().setValue(pageTop);
				lastDragY = event.getY();
				scrollPane.getHorizontalScrollBar().setValue(newH);
				horizontalOffset = event.getX();
				didScroll = true;
			}
		}
		return didScroll;
	}

	/*
	 * drag scroll for facing pages
	 * 
	 * @param event Mouse event containing positional information
	 */
	private boolean dragFacingPages(MouseEvent event) {
		boolean didScroll = false;
		int oldH = scrollPane.getHorizontalScrollBar().getValue();
		int oldV = scrollPane.getVerticalScrollBar().getValue();
		int newH = oldH - (event.getX() - horizontalOffset);
		int newV = oldV - (event.getY() - lastDragY);
		int pageNo = (this.currentPage) - 1;
		PdfViewerPageRenderer thisRenderer = (PdfViewerPageRenderer) pageRenderers
				.get(pageNo);
		JPanel parent = (JPanel) thisRenderer.getParent();

		boolean coverPageOffset = false;
		if (isShowCoverPageDuringSideBySide()) {
			if ((this.currentPage % 2) != 0) {
				coverPageOffset = true;
			}
		} else {
			if ((this.currentPage % 2) == 0) {
				coverPageOffset = true;
			}
		}
		// keep the drag within the current page or page pair
		if (thisRenderer.getSize().height > pageContainer.getVisibleRect().height
				|| !((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
				|| (this.currentPage == this.document.getPageCount() && coverPageOffset == false))) {
			GridBagConstraints thisConstraints = ((GridBagLayout) parent.getLayout())
					.getConstraints(thisRenderer);
			Rectangle rect = pageContainer.getVisibleRect();
			int pageTop = parent.getLocation().y + thisRenderer.getLocation().y;
			int pageBottom = pageTop + thisRenderer.getSize().height
					+ thisConstraints.insets.bottom;
			pageTop -= thisConstraints.insets.top;
			if ((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
					|| (this.currentPage == this.document.getPageCount() && coverPageOffset == false)) {
				if (newV + rect.height > pageBottom) {
					scrollPane.getVerticalScrollBar().setValue(
							pageBottom - rect.height);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					horizontalOffset = event.getX();
					didScroll = true;
				} else if (newV < pageTop) {
					scrollPane.getVerticalScrollBar().setValue(pageTop);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					horizontalOffset = event.getX();
					didScroll = true;
				} else {
					// Still inside the spread, so false lets the caller apply the plain drag.
					return didScroll;
				}
			} else { // normal
				PdfViewerPageRenderer prevrenderer = null;

				int prevpageno = 0;
				if (coverPageOffset == false) {
					prevpageno = this.currentPage + 1;
				} else {
					prevpageno = this.currentPage - 1;
				}

				prevrenderer = (PdfViewerPageRenderer) pageRenderers
						.get(prevpageno - 1);
				GridBagConstraints prevconstraints = ((GridBagLayout) parent
						.getLayout()).getConstraints(prevrenderer);

				int prevpageTop = parent.getLocation().y
						+ prevrenderer.getLocation().y;
				int prevpageBottom = prevpageTop
						+ prevrenderer.getSize().height
						+ prevconstraints.insets.bottom;
				prevpageTop -= prevconstraints.insets.top;

				// The limits become the union of both pages, so the drag stops at whichever page
				// reaches higher or lower.
				if (prevpageTop < pageTop)
					pageTop = prevpageTop;
				if (prevpageBottom > pageBottom)
					pageBottom = prevpageBottom;

				if (newV + rect.height > pageBottom) {
					scrollPane.getVerticalScrollBar().setValue(
							pageBottom - rect.height);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					horizontalOffset = event.getX();
					didScroll = true;
				} else if (newV < pageTop) {
					scrollPane.getVerticalScrollBar().setValue(pageTop);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					horizontalOffset = event.getX();
					didScroll = true;
				} else {
					return didScroll;
				}
			}
		}
		// Reached only when no clamping was needed; true tells the caller not to apply the drag.
		didScroll = true;
		return didScroll;
	}

	public synchronized void setBackgroundColor(Color color) {
		pageContainer.setBackground(color);
		refreshLayoutLater();
	}

	public Color getBackgroundColor() {
		return pageContainer.getBackground();
	}

	public synchronized void setHorizontalScrollBarPolicy(int policy) {
		this.scrollPane.setHorizontalScrollBarPolicy(policy);
	}

	public int getHorizontalScrollBarPolicy() {
		return this.scrollPane.getHorizontalScrollBarPolicy();
	}

	public synchronized void setVerticalScrollBarPolicy(int policy) {
		this.scrollPane.setVerticalScrollBarPolicy(policy);
	}

	public int getVerticalScrollBarPolicy() {
		return this.scrollPane.getVerticalScrollBarPolicy();
	}

	/**
	 * Sets the page view.
	 * 
	 * @param view
	 *            page view
	 * @exception PdfException
	 */
	public synchronized void setPageView(int view) throws PdfException {
		switch (view) {
		case 1:
			setZoom(100.0);
			this.pageView = view;
			break;
		case 2:
			double fitPageZoom = computeFitPageZoom();
			// -1 means no fit zoom could be computed; the zoom is kept but the view is still
			// recorded.
			if (fitPageZoom != -1) {
				setZoom(fitPageZoom);
			}
			this.pageView = view;
			break;
		case 3:
			double fitWidthZoom = computeFitWidthZoom();
			if (fitWidthZoom != -1) {
				setZoom(fitWidthZoom);
			}
			this.pageView = view;
			break;
		default:
			// Any unknown view value is stored as 4.
			this.pageView = 4;
		}

		// Listeners hear nothing until a document is loaded. Each call then fires the view event
		// and both onChange forms.
		if (changeHandler != null && this.document != null) {
			changeHandler.onPageViewChange(this, this.getPageView());
			changeHandler.onChange(this, this.getCurrentPage(),
					this.getZoom(), this.getRotationAngle(),
					this.getPageView());
			changeHandler.onChange(this, this.getCurrentPage(),
					this.getZoom(), this.getRotationAngle(),
					this.getPageView(), this.getPageLayout(),
					this.getPageColumnsCustomCount(),
					this.isShowGapsBetweenPages(),
					this.isShowCoverPageDuringSideBySide(),
					this.isShowPageBordersWhenNoPageGaps());

		}
	}

	/**
	 * Records the view without changing the zoom or notifying listeners.
	 */
	private void applyPageView(int view) {
		switch (view) {
		case 1:
			this.pageView = view;
			break;
		case 2:
			this.pageView = view;
			break;
		case 3:
			this.pageView = view;
			break;
		default:
			this.pageView = 4;
		}
	}

	public int getPageView() {
		return this.pageView;
	}

	/**
	 * Rotates the pages clockwise by 90 degrees.
	 * 
	 * @exception PdfException
	 */
	public synchronized void rotateClockwise() throws PdfException {
		// The angle changes even without a document. The rotate methods keep it to 0, 90, 180 or
		// 270.
		this.rotationAngle = (this.rotationAngle + 90) % 360;
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		this.setRotationAngle(rotationAngle);
	}

	/**
	 * Rotates the pages counterclockwise by 90 degrees.
	 * 
	 * @exception PdfException
	 */
	public synchronized void rotateCounterClockwise() throws PdfException {
		// Adding 360 keeps the left operand non-negative, since Java's % keeps the dividend's
		// sign: 0 becomes 270, not -90.
		this.rotationAngle = (this.rotationAngle - 90 + 360) % 360;
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		this.setRotationAngle(rotationAngle);
	}

	/**
	 * Shows the next page.
	 * 
	 * @exception IOException
	 * @exception PdfException
	 */
	public synchronized void nextPage() throws IOException, PdfException {
		if (document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		if (this.currentPage == this.document.getPageCount()) {
			return;
		}

		// Value changes from the scroll model are held off while the page is repositioned and
		// allowed again afterwards.
		scrollModel.setCanDoValueChange(false);

		if ((this.currentPage + 1) > this.document.getPageCount()) {
		} else {
			// With several columns and no horizontal scrolling, a whole row is stepped: page 3
			// with 2 columns goes to 5, capped at the last page.
			if (this.pageColumns > 1
					&& this.pageContainer.getSize().width == this.pageContainer
							.getVisibleRect().width) {
				if ((this.currentPage + this.pageColumns) <= this.document
						.getPageCount()) {
					setCurrentPage(this.currentPage + this.pageColumns);
				} else {
					setCurrentPage(this.document.getPageCount());
				}
			} else {
				int oldCurrentPage = this.currentPage;
				int pageNumber = this.currentPage + 1;
				// setCurrentPage may leave the current page unchanged, so later pages are tried
				// until it moves or the pages run out.
				do {
					setCurrentPage(pageNumber);
					pageNumber++;
				} while ((oldCurrentPage == this.currentPage)
						&& (pageNumber <= this.document.getPageCount()));
			}
		}

		// Reapplies the view so a fit zoom matches the new page and listeners are notified.
		this.setPageView(this.getPageView());

		scrollModel.setCanDoValueChange(true);

	}

	/**
	 * Shows the previous page.
	 * 
	 * @exception IOException
	 * @exception PdfException
	 */
	public synchronized void previousPage() throws IOException, PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		if (this.currentPage == 1) {
			return;
		}

		scrollModel.setCanDoValueChange(false);

		if ((this.currentPage - 1) < 1) {
		} else {
			if (this.pageColumns > 1
					&& this.pageContainer.getSize().width == this.pageContainer
							.getVisibleRect().width) {
				// Steps back a row; anything at or below 0 is held at page 1.
				if (((this.currentPage - this.pageColumns) > 0)) {
					setCurrentPage(this.currentPage - this.pageColumns);
				} else {
					setCurrentPage(1);
				}
			} else {
				int oldCurrentPage = this.currentPage;
				int pageNumber = this.currentPage - 1;
				// Earlier pages are tried until the current page moves or page 1 has been tried.
				do {
					setCurrentPage(pageNumber);
					pageNumber--;
				} while ((oldCurrentPage == this.currentPage) && (pageNumber > 0));
			}
		}

		this.setPageView(this.getPageView());
		scrollModel.setCanDoValueChange(true);
	}

	/**
	 * Shows the first page.
	 * 
	 * @exception IOException
	 * @exception PdfException
	 */
	public synchronized void firstPage() throws IOException, PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		if (this.currentPage == 1) {
			return;
		}

		scrollModel.setCanDoValueChange(false);

		if (pageRenderers == null || 0 >= pageRenderers.size()) {
		} else {
			// scroll to the location of the first page
			PdfViewerPageRenderer pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(0);
			Container pageContainer1 = pageRenderer.getParent();
			// Page 1 is scrolled to its top less its top inset, at the far left.
			if (this.pageLayout == 1) {

				GridBagConstraints cons = ((GridBagLayout) pageContainer1
						.getLayout()).getConstraints(pageRenderer);
				scrollPane.getVerticalScrollBar().setValue(
						pageRenderer.getLocation().y
								+ pageContainer1.getLocation().y
								- cons.insets.top);
				scrollPane.getHorizontalScrollBar().setValue(0);
			} else if (this.pageLayout == 3) {
				boolean coverPageOffset = false;
				if (isShowCoverPageDuringSideBySide()) {
					coverPageOffset = true;
				}

				// With the cover page shown, page 1 stands alone and is scrolled to directly.
				if (isShowCoverPageDuringSideBySide()) {
					GridBagConstraints cons = ((GridBagLayout) pageContainer1
							.getLayout()).getConstraints(pageRenderer);
					scrollPane.getVerticalScrollBar().setValue(
							pageRenderer.getLocation().y
									+ pageContainer1.getLocation().y
									- cons.insets.top);
					scrollPane
							.getHorizontalScrollBar()
							.setValue(
									pageRenderer.getLocation().x
											+ pageContainer1.getLocation().x
											- cons.insets.left - cons.insets.top);
				} else {
					PdfViewerPageRenderer NextpageRenderer = null;
					int oneNextPageNumber = 0;
					if (coverPageOffset == false) {
						oneNextPageNumber = 2;
					} else {
						oneNextPageNumber = 0;
					}
					// Without the cover page, page 1 pairs with page 2, held at index 1.
					NextpageRenderer = (PdfViewerPageRenderer) pageRenderers
							.get(oneNextPageNumber - 1);
					// If both pages are taller than the viewport, or page 1 is at least as tall as
					// page 2, the view aligns to page 1's top.
					if ((pageRenderer.getSize().height >= this.pageContainer
							.getVisibleRect().height
							&& NextpageRenderer.getSize().height >= this.pageContainer
									.getVisibleRect().height)
							|| pageRenderer.getSize().height >= NextpageRenderer
									.getSize().height) {
						GridBagConstraints cons = ((GridBagLayout) pageContainer1
								.getLayout()).getConstraints(pageRenderer);
						scrollPane
								.getVerticalScrollBar()
								.setValue(
										pageRenderer.getLocation().y
												+ pageContainer1
														.getLocation().y
												- cons.insets.top);
						scrollPane
								.getHorizontalScrollBar()
								.setValue(
										pageRenderer.getLocation().x
												+ pageContainer1
														.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					} else if (NextpageRenderer.getSize().height <= this.pageContainer
							.getVisibleRect().height) {
						// Page 2 fits in the viewport, so its top is aligned instead.
						GridBagConstraints cons = ((GridBagLayout) pageContainer1
								.getLayout()).getConstraints(pageRenderer);
						GridBagConstraints cons1 = ((GridBagLayout) pageContainer1
								.getLayout())
								.getConstraints(NextpageRenderer);
						scrollPane
								.getVerticalScrollBar()
								.setValue(
										NextpageRenderer.getLocation().y
												+ pageContainer1
														.getLocation().y
												- cons1.insets.top);
						scrollPane
								.getHorizontalScrollBar()
								.setValue(
										pageRenderer.getLocation().x
												+ pageContainer1
														.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					} else {
						GridBagConstraints cons = ((GridBagLayout) pageContainer1
								.getLayout()).getConstraints(pageRenderer);
						int firstpagetop = pageRenderer.getLocation().y
								+ pageContainer1.getLocation().y - cons.insets.top;
						GridBagConstraints cons1 = ((GridBagLayout) pageContainer1
								.getLayout())
								.getConstraints(NextpageRenderer);
						int secondpagebottom = NextpageRenderer.getLocation().y
								+ pageContainer1.getLocation().y
								+ NextpageRenderer.getSize().height
								+ cons1.insets.bottom;

						// When the whole spread fits, page 2's bottom is aligned with the
						// viewport's bottom; otherwise page 1's top is shown. With page 1 top 20
						// and page 2 bottom 900, a viewport of 890 gives 10 and one of 700 gives
						// 20.
						if ((secondpagebottom - this.pageContainer
								.getVisibleRect().height) < (firstpagetop)) {
							scrollPane.getVerticalScrollBar().setValue(
									secondpagebottom
											- this.pageContainer
													.getVisibleRect().height);
						} else {
							scrollPane.getVerticalScrollBar().setValue(
									firstpagetop);
						}
						scrollPane
								.getHorizontalScrollBar()
								.setValue(
										pageRenderer.getLocation().x
												+ pageContainer1.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					}
				}
			} else {
				// Other layouts use the shared pageConstraints insets instead of the renderer's
				// own.
				scrollPane.getVerticalScrollBar().setValue(
						pageRenderer.getLocation().y
								+ pageContainer1.getLocation().y
								- pageConstraints.insets.top);
				scrollPane.getHorizontalScrollBar().setValue(
						pageRenderer.getLocation().x
								+ pageContainer1.getLocation().x
								- pageConstraints.insets.left);
			}
			// Set directly, then recomputed by updateCurrentPage once value changes are allowed
			// again.
			currentPage = 1;
		}
		scrollModel.setCanDoValueChange(true);
		this.updateCurrentPage();

		this.setPageView(this.getPageView());
	}
}

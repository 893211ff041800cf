package com.brinemex.pdfone;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PdfViewer extends JPanel implements AdjustmentListener,
		ComponentListener, MouseListener, MouseMotionListener,
		MouseWheelListener, Serializable {
	static boolean initialized;

	JPanel pageContainer = null;

	private GridBagConstraints pageConstraints = null;
	private Insets pageInsets = null;
	private Color backgroundColor;

	JScrollPane scrollPane = null;
	private double zoom = 100;
	private static final double zoomLevels[];
	private static final double minZoom;
	private static final double maxZoom;

	private int pageView = 1;

	protected PdfDocument document = null;
	protected int currentPage;
	private int pageCount;
	int horizontalOffset = 0;
	int lastDragY = 0;
	Cursor cursor;
	int pageLayout = 2;
	protected ArrayList pageRenderers;

	private int pageColumns;
	private int customColumnCount = 1;
	private GridBagConstraints gridConstraints;
	protected PdfViewerBookmarks bookmarks;
	private static float javaRuntimeVersion;

	/**
	 * Sets layout 1 to 6 and rebuilds the pages. If refreshImmediately is true, setPageView and
	 * the change notifications are deferred to the event thread; otherwise setPageView runs at
	 * once.
	 */
	private void applyPageLayout(int pageLayout, boolean refreshImmediately)
			throws PdfException {
		int col = 1;

		switch (pageLayout) {
		case 1: // single column
			this.pageLayout = pageLayout;
			layoutSingleColumn();
			break;
		case 2: // multi-page grid
			this.pageLayout = pageLayout;
			layoutPageGrid(1);
			break;
		case 3: // side by side
			this.pageLayout = pageLayout;
			layoutSideBySide();
			break;
		case 4: // multi-page side-by-side grid
			this.pageLayout = pageLayout;
			layoutPageGrid(2);
			break;
		case 5: // multi-page grid fitted to the visible width
			this.pageLayout = pageLayout;
			if (document != null) {
				if (!pageRenderers.isEmpty()) {
					PdfViewerPageRenderer pageRenderer;
					refreshLayoutLater();
					int visibleWindowWidth = pageContainer.getVisibleRect().width;
					boolean beyondVisibleWidth = false;
					int fittingPages = 0;
					int pageWidth = 0;
					int loop_index = 0;
					// count the pages that fit next to each other into the visible width
					while (!beyondVisibleWidth
							&& loop_index < pageRenderers.size()) {
						pageRenderer = (PdfViewerPageRenderer) pageRenderers
								.get(loop_index);
						// The width accumulates each page plus its left and right insets. For
						// example, 600-pixel pages with 10 + 10 insets in a 1300-pixel view fit at
						// 620 and 1240 but not at 1860, so two pages fit.
						pageWidth = pageWidth + pageRenderer.getSize().width
								+ pageInsets.left + pageInsets.right;

						if (pageWidth <= visibleWindowWidth)
							fittingPages++;
						else
							beyondVisibleWidth = true;
						loop_index++;
					}
					// When at most one page fits, col stays 1 and a single-column grid is built.
					if (fittingPages > 1) // i.e more than one page would fit within the
									// visible area
						col = computeColumnsForWidth(fittingPages);
					
					layoutPageGrid(col);
				}
			}
			break;
		case 6: // multi-page grid with a custom column count
			// A custom count of 1 or 2 is handed to the equivalent built-in layouts 2 and 4. Only
			// larger counts keep layout 6.
			if (customColumnCount == 1)
				setPageLayout(2);
			else if (customColumnCount == 2)
				setPageLayout(4);
			else {
				this.pageLayout = pageLayout;
				applyCustomColumns();
			}
			break;
		default:
			// An unknown layout throws before pageLayout or the page arrangement is changed.
			throw new PdfException(
					PdfMessages.getString("invalid_page_layout")); //$NON-NLS-1$
		}

		// Layout 5 has no case in the deferred switch, so for it only the change handler is
		// notified.
		if (document != null) {
			if (!pageRenderers.isEmpty()) {
				if (refreshImmediately) {
					SwingUtilities.invokeLater(new Runnable() {
						private final PdfViewer viewer;
						private final PdfViewer source;

						{
							this.viewer = PdfViewer.this;
							this.source = PdfViewer.this;
						}

						public void run() {
							try {
								switch (viewer.getPageLayout()) {
								case 1:
									viewer.setPageView(2);
									break;
								case 2:
									viewer.setPageView(viewer.getPageView()); // forces
																		// re-layout
									break;
								case 3:
									viewer.setPageView(2);
									break;
								case 4:
									viewer.setPageView(3);
									break;
								case 6:
									viewer.setPageView(viewer.getPageView()); // forces
																		// re-layout
									break;
								}
								if (PdfViewer.getChangeHandlerOf(viewer) != null) {
									PdfViewer.getChangeHandlerOf(viewer)
											.onPageLayoutChange(source,
													viewer.getPageLayout());
									PdfViewer.getChangeHandlerOf(viewer)
											.onChange(source,
													viewer.getCurrentPage(),
													viewer.getZoom(),
													viewer.getRotationAngle(),
													viewer.getPageView(),
													viewer.getPageLayout(),
													viewer.getPageColumnsCustomCount(),
													viewer.isShowGapsBetweenPages(),
													viewer.isShowCoverPageDuringSideBySide(),
													viewer.isShowPageBordersWhenNoPageGaps());
								}
							} catch (Exception e) {
								viewer.notifyRenderError(e);
							}
						}

					});
				} else {
					setPageView(getPageView());
				}
			}
		}
	}

	/**
	 * Rebuilds the list with one renderer per page. Index i holds page i + 1. With no document the
	 * list is left as it is.
	 */
	private void createPageRenderers() throws PdfException, IOException {
		if (document == null)
			return;

		PdfViewerPageRenderer pageRenderer;
		pageRenderers.clear();

		for (int i = 1; i <= pageCount; i++) {
			pageRenderer = new PdfViewerPageRenderer(this, document, i);
			pageRenderers.add(pageRenderer);
		}
	}

	private void initPageLayout() {
		pageConstraints.anchor = GridBagConstraints.CENTER;
		pageContainer.setLayout(new GridBagLayout());
	}

	/**
	 * Lays the pages out in rows of the given number of columns. The scroll position is restored
	 * later on the event thread, after the new layout is in place.
	 */
	private void layoutPageGrid(int columns) {
		if (document == null)
			return;
		if (pageRenderers.isEmpty())
			return;

		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		int prevPageNumber = currentPage;
		Point relativePosition = null;
		// If currentPage lies past the renderers, no offset is captured and the page is later
		// restored by number.
		if (pageRenderers == null || pageRenderers.isEmpty()
				|| (currentPage - 1) >= pageRenderers.size())
			;
		else {
			pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(currentPage - 1);
			// An offset is captured only if part of the current page is visible.
			if (pageRenderer.getVisibleRect().height > 0)
				relativePosition = pageRenderer.getVisibleRect().getLocation();
		}

		// The existing renderers are reused and only moved into new row panels.
		pageContainer.removeAll();
		pageColumns = columns;

		int col = -1;
		int row = -1;

		pageConstraints.insets = getPageInsets();
		JPanel gridRowPanel = new JPanel();
		gridRowPanel.setLayout(new GridBagLayout());
		gridRowPanel.setBackground(Color.gray);

		int pageCount = document.getPageCount();
		// on runtimes up to 1.5 the pages are split into row panels of at most 512 pages
		if (!(javaRuntimeVersion > 1.5f))
			pageCount = 512 - (512 % columns);

		int i = 0;
		int pageRendererCount = gridPageRenderers.size();
		while (i < pageRendererCount) {
			pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
			if (columns == 2 && isShowCoverPageDuringSideBySide()
					&& (pageLayout == 3 || pageLayout == 4)) {
				// A cover page sits alone in the right column. After it, pages with odd i (i + 1
				// divisible by 2) start a new row on the left and the others fill the right, so
				// pages 2 and 3 share row 1.
				if (i == 0) { // first page is always on the right
					col = 1;
					row++;
					// In two-column rows the left page is anchored EAST and the right page WEST,
					// so each pair meets in the middle.
					pageConstraints.anchor = GridBagConstraints.WEST;
				} else if (((i + 1) % columns) == 0) { // force next page to
														// the left
					col = 0;
					row++;
					pageConstraints.anchor = GridBagConstraints.EAST;
				} else { // force the next page to the right
					col = 1;
					pageConstraints.anchor = GridBagConstraints.WEST;
				}
			} else if ((i % columns) != 0) {
				col++;
				if (columns == 2)
					pageConstraints.anchor = GridBagConstraints.WEST;
				else
					pageConstraints.anchor = GridBagConstraints.CENTER;
			} else {
				col = 0;
				row++;
				if (columns == 2)
					pageConstraints.anchor = GridBagConstraints.EAST;
				else
					pageConstraints.anchor = GridBagConstraints.CENTER;
			}

			addComponentToGrid(gridRowPanel, pageRenderer, col, row);

			// A row panel is closed when it holds pageCount pages or when the last renderer has
			// been placed, so a partial final panel is still added.
			if ((((i + 1) % pageCount) == 0) || (i + 1 == pageRendererCount)) {
				gridConstraints.gridx = 0;
				// Using the current child count as gridy stacks each new row panel below the
				// previous ones.
				gridConstraints.gridy = pageContainer.getComponentCount();

				pageContainer.add(gridRowPanel, gridConstraints);

				if (i + 1 != pageRendererCount) {
					gridRowPanel = new JPanel();
					gridRowPanel.setLayout(new GridBagLayout());
					gridRowPanel.setBackground(Color.gray);
					// The counters restart at -1 because the next page increments row and sets col
					// to 0 before it is placed.
					col = -1;
					row = -1;
				}
			}
			i++;
		}

		refreshLayoutLater();

		final int startPage = prevPageNumber;
		final Point capturedPoint = relativePosition;
		SwingUtilities.invokeLater(new Runnable() {
			private final Point point;
			private final int page;
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
				this.point = capturedPoint;
				this.page = startPage;
			}
			public void run() {
				try {
					// Without a positive vertical offset the viewer simply goes back to the page.
					if (point == null || point.y <= 0)
						viewer.setCurrentPage(page);
					else {
						PdfViewerPageRenderer pageRenderer;
						JPanel gridRowPanel;
						int x;
						int y;

						pageRenderer = (PdfViewerPageRenderer) viewer.pageRenderers
								.get(viewer.currentPage - 1);
						gridRowPanel = (JPanel) pageRenderer.getParent();
						// The scroll offset is the renderer's position within its row panel, plus
						// the row panel's position, plus the offset captured earlier.
						y = pageRenderer.getLocation().y + gridRowPanel.getLocation().y
								+ point.y;
						viewer.scrollPane.getVerticalScrollBar().setValue(y);
						if (point.x <= 0)
							return;
						x = pageRenderer.getLocation().x + gridRowPanel.getLocation().x
								+ point.x;
						viewer.scrollPane.getHorizontalScrollBar().setValue(x);
					}
				} catch (Exception e) {
					viewer.notifyRenderError(e);
				}
			}
		});
	}

	private void layoutSingleColumn() {
		if (document == null)
			return;
		if (pageRenderers.isEmpty())
			return;

		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		int prevPageNumber = currentPage;
		boolean reBottom = false;
		Point relativePosition = null;
		if (pageRenderers == null || pageRenderers.isEmpty()
				|| (currentPage - 1) >= pageRenderers.size())
			;
		else {
			pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(currentPage - 1);
			if (pageRenderer.getVisibleRect().height > 0) {
				// If the page fills the whole visible height, the offset inside the page is kept
				// so the same part of the page stays in view after the rebuild.
				if (pageRenderer.getVisibleRect().height != pageContainer
						.getVisibleRect().height) {
					// A page taller than the view whose top is already scrolled off (visible y >
					// 0) is re-aligned by its bottom edge after the rebuild rather than by its
					// top.
					if (!(pageRenderer.getSize().height > pageContainer
							.getVisibleRect().height)
							|| pageRenderer.getVisibleRect().y <= 0) {
						// don't scroll
					} else
						reBottom = true;
				} else
					relativePosition = pageRenderer.getVisibleRect()
							.getLocation();
			}
		}

		pageContainer.removeAll();

		pageColumns = 1;
		int col = 0;
		int row = -1;

		JPanel gridRowPanel = new JPanel();
		gridRowPanel.setLayout(new GridBagLayout());
		gridRowPanel.setBackground(Color.gray);

		int pageCount = document.getPageCount();
		// on runtimes up to 1.5 the pages are split into row panels of at most 512 pages
		if (!(javaRuntimeVersion > 1.5f))
			pageCount = 512;

		pageConstraints.anchor = GridBagConstraints.CENTER;
		int i = 0;
		int pageRendererCount = gridPageRenderers.size();
		while (i < pageRendererCount) {
			pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
			row++;
			// pages lower than the visible area are centered vertically
			if (pageRenderer.getPreferredSize().height < pageContainer
					.getVisibleRect().height) {
				// Centering math: the top inset is half the free height and the bottom inset also
				// takes the pixel lost to integer division. For example, a view of 801 and a page
				// of 600 give a top of 100 and a remainder of 801 - 800 = 1, so the bottom is 101
				// and 600 + 100 + 101 = 801.
				int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
				int bottomHeight = pageRenderer.getPreferredSize().height
						+ topHeight;
				bottomHeight += topHeight;
				bottomHeight = pageContainer.getVisibleRect().height
						- bottomHeight;
				pageConstraints.insets.top = topHeight;
				pageConstraints.insets.bottom = topHeight + bottomHeight;
			} else
				pageConstraints.insets = getPageInsets();

			addComponentToGrid(gridRowPanel, pageRenderer, col, row);

			if ((((i + 1) % pageCount) == 0) || (i + 1 == pageRendererCount)) {
				gridConstraints.gridx = 0;
				gridConstraints.gridy = pageContainer.getComponentCount();

				pageContainer.add(gridRowPanel, gridConstraints);

				if (i + 1 != pageRendererCount) {
					gridRowPanel = new JPanel();
					gridRowPanel.setLayout(new GridBagLayout());
					gridRowPanel.setBackground(Color.gray);
					col = -1;
					row = -1;
				}
			}
			i++;
		}

		refreshLayoutLater();
		final boolean capturedReBottom = reBottom;
		final Point capturedPoint = relativePosition;
		final int startPage = prevPageNumber;
		SwingUtilities.invokeLater(new Runnable() {
			private final boolean reBottom;
			private final Point point;
			private final int page;
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
				this.reBottom = capturedReBottom;
				this.point = capturedPoint;
				this.page = startPage;
			}
			public void run() {
				try {
					if (reBottom) {
						// The page count may have changed before this runs, so the index is
						// checked again.
						if (viewer.pageRenderers == null
								|| (viewer.currentPage - 1) >= viewer.pageRenderers.size())
							return;

						PdfViewerPageRenderer pageR = (PdfViewerPageRenderer) viewer.pageRenderers
								.get(viewer.currentPage - 1);
						JPanel pRow = (JPanel) pageR.getParent();
						GridBagLayout layout = (GridBagLayout) pRow.getLayout();
						GridBagConstraints constraints = layout.getConstraints(pageR);
						int botInset = constraints.insets.bottom;

						// scroll so that the bottom of the page meets the bottom of the view
						viewer.scrollPane.getVerticalScrollBar().setValue(
								pageR.getLocation().y + pRow.getLocation().y
										+ pageR.getSize().height + botInset
										- viewer.pageContainer.getVisibleRect().height);
					} else {
						if (point == null)
							viewer.setCurrentPage(page);
						else {
							PdfViewerPageRenderer pageRenderer;
							JPanel gridRowPanel;
							int x;
							int y;

							pageRenderer = (PdfViewerPageRenderer) viewer.pageRenderers
									.get(viewer.currentPage - 1);
							gridRowPanel = (JPanel) pageRenderer.getParent();
							y = pageRenderer.getLocation().y
									+ gridRowPanel.getLocation().y + point.y;
							viewer.scrollPane.getVerticalScrollBar().setValue(y);
							if (point.x <= 0)
								return;
							x = pageRenderer.getLocation().x
									+ gridRowPanel.getLocation().x + point.x;
							viewer.scrollPane.getHorizontalScrollBar().setValue(x);
						}
					}
				} catch (Exception e) {
					viewer.notifyRenderError(e);
				}
			}
		});
	}

	/**
	 * Recomputes the vertical centering insets of the existing single-column layout in place,
	 * without rebuilding it. Every renderer must already sit in a row panel that uses
	 * GridBagLayout.
	 */
	private void centerPages() {
		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		JPanel gridRowPanel;
		GridBagLayout layout = null;
		GridBagConstraints constraints = null;

		int i = 0;
		int pageRendererCount = gridPageRenderers.size();
		while (i < pageRendererCount) {
			pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
			gridRowPanel = (JPanel) pageRenderer.getParent();
			layout = (GridBagLayout) gridRowPanel.getLayout();
			constraints = layout.getConstraints(pageRenderer);

			if (pageRenderer.getPreferredSize().height < pageContainer
					.getVisibleRect().height) {
				int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
				int bottomHeight = pageRenderer.getPreferredSize().height
						+ topHeight;
				bottomHeight += topHeight;
				bottomHeight = pageContainer.getVisibleRect().height
						- bottomHeight;
				constraints.insets.top = topHeight;
				constraints.insets.bottom = topHeight + bottomHeight;
			} else
				constraints.insets = getPageInsets();

			// GridBagLayout.getConstraints returns a copy, so the edited constraints take effect
			// only after setConstraints.
			layout.setConstraints(pageRenderer, constraints);
			i++;
		}

		refreshLayoutLater();
		// Events posted with invokeLater run in order, so the current page is restored first and
		// updateCurrentPage runs after that.
		SwingUtilities.invokeLater(new Runnable() {
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
			}
			public void run() {
				try {
					viewer.setCurrentPage(viewer.currentPage);
				} catch (Exception e) {
					viewer.notifyRenderError(e);
				}
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
			}
			public void run() {
				viewer.updateCurrentPage();
			}
		});
	}

	/**
	 * Lays out pages in pairs, with an optional cover page alone at the top, and keeps the same
	 * scroll anchoring as layoutSingleColumn.
	 */
	private void layoutSideBySide() {
		if (document == null)
			return;
		if (pageRenderers.isEmpty())
			return;

		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		int prevPageNumber = currentPage;
		boolean reBottom = false;
		Point relativePosition = null;
		if (pageRenderers == null || pageRenderers.isEmpty()
				|| (currentPage - 1) >= pageRenderers.size())
			;
		else {
			pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(currentPage - 1);
			if (pageRenderer.getVisibleRect().height > 0) {
				if (pageRenderer.getVisibleRect().height != pageContainer
						.getVisibleRect().height) {
					if (!(pageRenderer.getSize().height > pageContainer
							.getVisibleRect().height)
							|| pageRenderer.getVisibleRect().y <= 0) {
						// don't scroll
					} else
						reBottom = true;
				} else
					relativePosition = pageRenderer.getVisibleRect()
							.getLocation();
			}
		}

		pageContainer.removeAll();

		pageColumns = 2;
		int col = 0;
		int row = 0;

		pageConstraints.insets = getPageInsets();
		JPanel gridRowPanel = new JPanel();
		gridRowPanel.setLayout(new GridBagLayout());
		gridRowPanel.setBackground(Color.gray);

		int pageCount = document.getPageCount();
		// on runtimes up to 1.5 the pages are split into row panels of limited size
		if (!(javaRuntimeVersion > 1.5f)) {
			// Side by side places pages one at a time for the cover and two at a time for pairs,
			// so the chunk size must be a value that i actually reaches. With a cover, i runs 1,
			// 3, 5 … and reaches 511; without one, i runs 2, 4 … and reaches 512.
			if (isShowCoverPageDuringSideBySide())
				pageCount = 511;
			else
				pageCount = 512;
		}

		pageConstraints.anchor = GridBagConstraints.CENTER;
		int i = 0;
		int pageRendererCount = gridPageRenderers.size();
		while (i < pageRendererCount) {
			if (i == 0 && isShowCoverPageDuringSideBySide()) {
				// the cover page takes a row of its own
				pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
				if (pageRenderer.getSize().height < pageContainer
						.getVisibleRect().height) {
					int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
					int bottomHeight = pageRenderer.getPreferredSize().height
							+ topHeight;
					bottomHeight += topHeight;
					bottomHeight = pageContainer.getVisibleRect().height
							- bottomHeight;
					pageConstraints.insets.top = topHeight;
					pageConstraints.insets.bottom = topHeight + bottomHeight;
				} else
					pageConstraints.insets = getPageInsets();

				// With exactly two pages the cover is placed at column 1, and otherwise at column
				// 0. Both cases span two columns, and gridwidth is reset to 1 so later pages take
				// a single cell.
				if (document.getPageCount() == 2) {
					pageConstraints.gridwidth = 2;
					addComponentToGrid(gridRowPanel, pageRenderer, 1, row);
					pageConstraints.gridwidth = 1;

					col = 0;
					row++;
					i++;
				} else {
					pageConstraints.gridwidth = 2;
					addComponentToGrid(gridRowPanel, pageRenderer, col, row);
					pageConstraints.gridwidth = 1;
					row++;
					i++;
				}

			} else {
				pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
				PdfViewerPageRenderer nextPageRenderer1;
				if ((i + 1) < pageRendererCount)
					nextPageRenderer1 = (PdfViewerPageRenderer) gridPageRenderers
							.get(i + 1);
				else
					nextPageRenderer1 = null;

				if (nextPageRenderer1 != null) {
					// the taller page of the pair decides the vertical insets
					if ((pageRenderer.getSize().height > nextPageRenderer1
							.getSize().height)) {

						if (pageRenderer.getSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
							int bottomHeight = pageRenderer
									.getPreferredSize().height + topHeight;
							bottomHeight += topHeight;
							bottomHeight = pageContainer.getVisibleRect().height
									- bottomHeight;
							pageConstraints.insets.top = topHeight;
							pageConstraints.insets.bottom = topHeight
									+ bottomHeight;
						} else
							pageConstraints.insets = getPageInsets();
					} else {
						if (nextPageRenderer1.getSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - nextPageRenderer1
									.getPreferredSize().height) / 2;
							int bottomHeight = nextPageRenderer1
									.getPreferredSize().height
									+ topHeight;
							bottomHeight += topHeight;
							bottomHeight = pageContainer.getVisibleRect().height
									- bottomHeight;
							pageConstraints.insets.top = topHeight;
							pageConstraints.insets.bottom = topHeight
									+ bottomHeight;
						} else
							pageConstraints.insets = getPageInsets();
					}
					pageConstraints.anchor = GridBagConstraints.EAST;
					addComponentToGrid(gridRowPanel, pageRenderer, 0, row);
					col = 1;
					i++;
					pageConstraints.anchor = GridBagConstraints.WEST;

					addComponentToGrid(gridRowPanel, nextPageRenderer1,
							col, row);
					row++;
					i++;
				} else {
					if (pageRenderer.getSize().height < pageContainer
							.getVisibleRect().height) {
						int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
						int bottomHeight = pageRenderer.getPreferredSize().height
								+ topHeight;
						bottomHeight += topHeight;
						bottomHeight = pageContainer.getVisibleRect().height
								- bottomHeight;
						pageConstraints.insets.top = topHeight;
						pageConstraints.insets.bottom = topHeight
								+ bottomHeight;
					} else
						pageConstraints.insets = getPageInsets();

					col = 0;
					pageConstraints.anchor = GridBagConstraints.EAST;
					addComponentToGrid(gridRowPanel, pageRenderer, col,
							row);
					row++;
					i++;
				}
			}

			// Here i has already moved past the pages just placed, so the test uses i instead of i
			// + 1.
			if (((i % pageCount) == 0) || (i == pageRendererCount)) {
				gridConstraints.gridx = 0;
				gridConstraints.gridy = pageContainer.getComponentCount();

				pageContainer.add(gridRowPanel, gridConstraints);

				if (i != pageRendererCount) {
					gridRowPanel = new JPanel();
					gridRowPanel.setLayout(new GridBagLayout());
					gridRowPanel.setBackground(Color.gray);
					// Here the row restarts at 0, not -1, because this method increments row after
					// placing a page.
					col = 0;
					row = 0;
				}
			}

			if (i >= 512)
				if (!(javaRuntimeVersion > 1.5f))
					pageCount = 512;
		}

		refreshLayoutLater();

		final boolean capturedReBottom = reBottom;
		final Point capturedPoint = relativePosition;
		final int startPage = prevPageNumber;
		SwingUtilities.invokeLater(new Runnable() {
			private final boolean reBottom;
			private final Point point;
			private final int page;
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
				this.reBottom = capturedReBottom;
				this.point = capturedPoint;
				this.page = startPage;
			}
			public void run() {
				try {
					if (reBottom) {
						if (viewer.pageRenderers == null
								|| (viewer.currentPage - 1) >= viewer.pageRenderers.size())
							return;

						PdfViewerPageRenderer pageR = (PdfViewerPageRenderer) viewer.pageRenderers
								.get(viewer.currentPage - 1);
						JPanel pRow = (JPanel) pageR.getParent();
						GridBagLayout layout = (GridBagLayout) pRow.getLayout();
						GridBagConstraints constraints = layout.getConstraints(pageR);
						int botInset = constraints.insets.bottom;

						// scroll so that the bottom of the page meets the bottom of the view
						viewer.scrollPane.getVerticalScrollBar().setValue(
								pageR.getLocation().y + pRow.getLocation().y
										+ pageR.getSize().height + botInset
										- viewer.pageContainer.getVisibleRect().height);
					} else {
						if (point == null)
							viewer.setCurrentPage(page);
						else {
							PdfViewerPageRenderer pageRenderer;
							JPanel gridRowPanel;
							int x;
							int y;

							pageRenderer = (PdfViewerPageRenderer) viewer.pageRenderers
									.get(viewer.currentPage - 1);
							gridRowPanel = (JPanel) pageRenderer.getParent();
							y = pageRenderer.getLocation().y
									+ gridRowPanel.getLocation().y + point.y;
							viewer.scrollPane.getVerticalScrollBar().setValue(y);
							if (point.x <= 0)
								return;
							x = pageRenderer.getLocation().x
									+ gridRowPanel.getLocation().x + point.x;
							viewer.scrollPane.getHorizontalScrollBar().setValue(x);
						}
					}
				} catch (Exception e) {
					viewer.notifyRenderError(e);
				}
			}
		});
	}

	/**
	 * The in-place counterpart of layoutSideBySide. It must pair pages the same way (cover alone,
	 * then 2-3, 4-5 …) so that the insets it reads belong to pages in the same row.
	 */
	private void centerSideBySidePages() {

		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		JPanel gridRowPanel;
		GridBagLayout layout = null;
		GridBagConstraints constraints = null;
		GridBagConstraints nextConstraints = null;

		int i = 0;
		PdfViewerPageRenderer nextPageRenderer1 = null;

		int pageRendererCount = gridPageRenderers.size();
		while (i < pageRendererCount) {
			if (i == 0 && isShowCoverPageDuringSideBySide()) {
				pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
				gridRowPanel = (JPanel) pageRenderer.getParent();
				layout = (GridBagLayout) gridRowPanel.getLayout();
				constraints = layout.getConstraints(pageRenderer);

				if (pageRenderer.getPreferredSize().height < pageContainer
						.getVisibleRect().height) {
					int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
					int bottomHeight = pageRenderer.getPreferredSize().height
							+ topHeight;
					bottomHeight += topHeight;
					bottomHeight = pageContainer.getVisibleRect().height
							- bottomHeight;
					constraints.insets.top = topHeight;
					constraints.insets.bottom = topHeight + bottomHeight;
				} else
					constraints.insets = getPageInsets();

				layout.setConstraints(pageRenderer, constraints);
				i++;
			} else {
				pageRenderer = (PdfViewerPageRenderer) gridPageRenderers.get(i);
				i++;
				gridRowPanel = (JPanel) pageRenderer.getParent();
				layout = (GridBagLayout) gridRowPanel.getLayout();
				constraints = layout.getConstraints(pageRenderer);

				if (i < pageRendererCount) {
					nextPageRenderer1 = (PdfViewerPageRenderer) gridPageRenderers
							.get(i);
					i++;
					// The pair shares one row panel, so the second page's constraints are read
					// from the first page's layout.
					nextConstraints = layout.getConstraints(nextPageRenderer1);
				} else {
					nextPageRenderer1 = null;
					nextConstraints = null;
				}

				if (nextPageRenderer1 != null) {
					if ((pageRenderer.getPreferredSize().height > nextPageRenderer1
							.getPreferredSize().height)) {

						if (pageRenderer.getPreferredSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
							int bottomHeight = pageRenderer
									.getPreferredSize().height + topHeight;
							bottomHeight += topHeight;
							bottomHeight = pageContainer.getVisibleRect().height
									- bottomHeight;
							constraints.insets.top = topHeight;
							constraints.insets.bottom = topHeight
									+ bottomHeight;

							nextConstraints.insets.top = topHeight;
							nextConstraints.insets.bottom = topHeight
									+ bottomHeight;
						} else {
							constraints.insets = getPageInsets();
							nextConstraints.insets = getPageInsets();
						}
					} else {
						if (nextPageRenderer1.getPreferredSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - nextPageRenderer1
									.getPreferredSize().height) / 2;
							int bottomHeight = nextPageRenderer1
									.getPreferredSize().height
									+ topHeight;
							bottomHeight += topHeight;
							bottomHeight = pageContainer.getVisibleRect().height
									- bottomHeight;
							nextConstraints.insets.top = topHeight;
							nextConstraints.insets.bottom = topHeight
									+ bottomHeight;

							constraints.insets.top = topHeight;
							constraints.insets.bottom = topHeight
									+ bottomHeight;
						} else {
							nextConstraints.insets = getPageInsets();
							constraints.insets = getPageInsets();
						}
					}

					layout.setConstraints(pageRenderer, constraints);
					layout.setConstraints(nextPageRenderer1, nextConstraints);
				} else {
					if (pageRenderer.getPreferredSize().height < pageContainer
							.getVisibleRect().height) {
						int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
						int bottomHeight = pageRenderer.getPreferredSize().height
								+ topHeight;
						bottomHeight += topHeight;
						bottomHeight = pageContainer.getVisibleRect().height
								- bottomHeight;
						constraints.insets.top = topHeight;
						constraints.insets.bottom = topHeight + bottomHeight;
					} else
						constraints.insets = getPageInsets();

					layout.setConstraints(pageRenderer, constraints);
				}
			}
		}

		refreshLayoutLater();

		SwingUtilities.invokeLater(new Runnable() {
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
			}
			public void run() {
				try {
					viewer.setCurrentPage(viewer.currentPage);
				} catch (Exception e) {
					viewer.notifyRenderError(e);
				}
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			private final PdfViewer viewer;

			{
				this.viewer = PdfViewer.this;
			}
			public void run() {
				viewer.updateCurrentPage();
			}
		});
	}

}

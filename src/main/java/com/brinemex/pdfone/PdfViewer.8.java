package com.brinemex.pdfone;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * 
 * A Swing component for viewing PDF documents.
 * 
 * @see PdfDocument
 * 
 */

public class PdfViewer extends JPanel
							implements AdjustmentListener,
									   ComponentListener,
									   MouseListener,
									   MouseMotionListener,
									   MouseWheelListener,
									   Serializable {
	
	static boolean initialized						= false;
	/**
	 * This holds 0 or 1, as enforced by setMouseInteractivityMode.
	 */
	private int dragMode							= 1;
	JPanel pageContainer							= null;

	private Insets pageInsets						= null;
	JScrollPane scrollPane							= null;

	private double zoom									= 100;					// set 100 as default
	private static final double[] zoomLevels;
	private static final double minZoom;
	private static final double maxZoom;
	private int layoutHint;
	private double dpiScale;

	private int pageView								= 1;
	private int rotationAngle							= 0;
	protected PdfDocument document						= null;
	protected int currentPage;
	
	private int dragStartX;
	int horizontalOffset								= 0;
	int lastDragY										= 0;
	
	Cursor defaultCursor;
	Cursor cursor;
	private PdfViewerChangeHandler changeHandler		= null;
	private Method callbackMethod;
	private PdfViewerPageDisplaySettings pageDisplaySettings = null;
	
	private PdfViewerViewHistoryManager viewHistory		= null;
	
	int pageLayout										= 2;
	protected ArrayList pageRenderers;
	private int pageColumns;

	private int customColumnCount						= 1;
	private boolean showGaps							= true;
	private boolean autoFitEnabled						= true;
	private boolean mouseDragEnabled					= false;
	
	private boolean continuousScrolling					= true;
	private boolean pageBordersVisible					= true;
	private boolean showPageNumberLabelOnScrolling		= true;
	
	private GridBagConstraints gridConstraints;
	
	private PdfViewerVSBBoundedRangeModel scrollModel;
	private JTabbedPane tabbedPane;
	private JSplitPane splitPane;
	protected PdfViewerBookmarks bookmarks;
	private int dividerSize								= 2;
	
	private PdfRenderErrorHandler renderErrorHandler	= null;
	
	/**
	 * This is compared with 1.5f to decide whether the 512-column cap applies.
	 */
	private static float javaRuntimeVersion;
	
	volatile boolean changingZoom;
	protected PdfViewerThreadPool threadPool;


	// This method to refit the page layout to the available view port
	private void refitPageLayout() {

		// The guard applies when no document is open or no page renderers exist.
		if (this.document == null || this.pageRenderers.isEmpty())
			return;
		
		// A later layout refresh is queued before the widths below are read.
		refreshLayoutLater();

		// Keep the previous value of the page columns
		int oldPageColumns = this.pageColumns;
		
		// Get the page view port
		int width = this.pageContainer.getVisibleRect().width;
		
		// Temp value
		int w, tempW = 0;
		
		PdfViewerPageRenderer p = null;
		
		// View port page column count
		int W = 0;
		
		// This counts how many leading pages fit side by side, including their insets. For
		// example, with a width of 1000 and pages 400 wide with insets of 10 and 10, the running
		// totals are 420, 840 and 1260, so W is 2. The loop stops once the total passes the width.
		for (int i = 0; i < this.pageRenderers.size() && tempW <= width; i++) {
			p = (PdfViewerPageRenderer)this.pageRenderers.get(i);
			w = p.getSize().width + this.pageInsets.left
									+ this.pageInsets.right;
			
			tempW += w;
			
			if (tempW <= width)
				W++;
		}
		
		// Column'd be one
		int N = 1;
		
		// View port page columns
		if (W > 1) {
			// W is lowered when a later row of W pages would be wider than the viewport.
			W = computeColumnsForWidth(W);
			N = W;
		}
		
		// Lay out the page grid again
		if (this.pageContainer.getComponentCount() <= 0
				|| oldPageColumns != N || N == 2
				|| this.pageLayout != 5)
			layoutPageGrid(N);
	}
	
	// Sets the PageView to "Fit pages to width"
	private void fitPagesToWidth() {
		if (this.document == null || this.pageRenderers.isEmpty())
			return;
		
		refreshLayoutLater();
		
		int W = 0;
		
		// Page
		PdfViewerPageRenderer p;
		
		// Temp value
		int w, tempW = 0;
		
		// Page width
		int pW;
		
		// Get the page view port
		int width = this.pageContainer.getVisibleRect().width;

		
		for (int i = 0; i < this.pageRenderers.size() && tempW <= width; i++) {
			p = (PdfViewerPageRenderer)this.pageRenderers.get(i);
			pW = p.getSize().width;
			w = pW + this.pageInsets.left
									+ this.pageInsets.right;
			
			tempW += w;
			
			if (tempW <= width)
				W++;
		}
		
		// At least one column is always used, even when no page fits the width.
		if (W > 1)
			W = computeColumnsForWidth(W);
		else
			W = 1;
		
		layoutPageGrid(W);
	}
	
	private int computeColumnsForWidth(int c) {
		// Page
		PdfViewerPageRenderer p;
		
		int totalWidth = 0;
		
		// Each row of c consecutive pages is checked, and the scan stops at the first row wider
		// than the viewport. The last row may hold fewer than c pages.
		for (int i = 0; i < this.pageRenderers.size(); i += c) {
			totalWidth = 0;
			for (int j = i;
					j < (i + c) && j < this.pageRenderers.size();
					j++) {
				p = (PdfViewerPageRenderer) this.pageRenderers.get(j);
				totalWidth += (p.getSize().width + this.pageInsets.left
									+ this.pageInsets.right);
			}
			
			if (totalWidth > this.pageContainer.getVisibleRect().width)
				break;
		}
		
		// The method returns c lowered by one when the last row measured is still too wide.
		// Otherwise it returns c unchanged.
		if (totalWidth > this.pageContainer.getVisibleRect().width) {
			if (c > 1) {
				c -= 1;
				computeColumnsForWidth(c);
			}
		}
		
		return c;
	}

	private void applyCustomColumns() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty())
			return;
		
		// Set the column count and variable, if out of bounds
		if (customColumnCount < 1) {
			customColumnCount = 1;
			setPageLayout(6);
		} else if (customColumnCount > document.getPageCount()) {
			customColumnCount = document.getPageCount();
			setPageLayout(6);
		}
		
		// if Java Runtime Version is not greater than 1.5, cap at 512 columns
		if (customColumnCount > 512 && !(javaRuntimeVersion > 1.5f)) {
			customColumnCount = 512;
			setPageLayout(6);
		}
		
		layoutPageGrid(customColumnCount);
	}

	/**
	 * Returns the number of page columns that will be used when the current page layout is in custom columns layout.
	 * 
	 * <p>DEFAULT: 1</p>
	 * 
	 * <p>RELATED METHODS: {@link #setPageColumnsCustomCount(int)}</p>
	 * 
	 * @return							the number of custom columns for the current page layout.
	 * @see		#setPageColumnsCustomCount(int)
	 */
	public int getPageColumnsCustomCount() {
		return customColumnCount;
	}
	
	/**
	 * Sets the number of custom columns for the current page layout.
	 * 
	 * <p>When the custom columns layout is the current page layout, the
	 * pages are laid out again with the new column count.</p>
	 * 
	 * @param		customColumnCount	a positive non-zero value indicating the number of columns to set.
	 * @exception	PdfException		is thrown when the value is less than 1
	 * 
	 * @see			#getPageColumnsCustomCount()
	 */
	public void setPageColumnsCustomCount(int customColumnCount) throws PdfException {
		// Zero and negative counts are rejected; the stored count is left unchanged.
		if (customColumnCount <= 0) {
			throw new PdfException(PdfMessages.getString("value_cannot_be_less_than_zero"));
		}
		this.customColumnCount = customColumnCount;
		// The new count is only applied right away while layout 6 is current. Otherwise it is kept
		// until that layout is chosen.
		if (pageLayout == 6)
			applyPageLayout(getPageLayout(), true);
	}
	
	/**
	 * Determines whether gaps should be shown between pages.
	 * 
	 * @return	true if gaps should be shown between pages; false otherwise.
	 * 
	 * @see		#isShowPageBordersWhenNoPageGaps()
	 */
	public boolean isShowGapsBetweenPages() {
		return showGaps;
	}
	
	/**
	 * Sets whether gaps should be shown between pages.
	 * 
	 * @param	showGaps
	 * 				true to show page gaps; false otherwise
	 *
	 * @see		#setShowPageBordersWhenNoPageGaps(boolean)
	 */
	public void setShowGapsBetweenPages(boolean showGaps)
	throws PdfException {
		this.showGaps = showGaps;
		
		applyPageLayout(getPageLayout(), false);
	}

	/**
	 * Determines whether page borders should be shown when gaps are not
	 * shown between pages.
	 * 
	 * @return	true if page borders should be shown when there are no gaps
	 * 			between pages; false otherwise.
	 * 
	 * @see		#isShowGapsBetweenPages()
	 */
	public boolean isShowPageBordersWhenNoPageGaps() {
		// This getter returns autoFitEnabled.
		return autoFitEnabled;
	}
	
	/**
	 * Sets whether page borders should be shown when gaps are not shown
	 * between pages.
	 * 
	 * @param	autoFitEnabled
	 * 				true to show page borders when there are no gaps between
	 * 				pages; false otherwise
	 * 
	 * @see		#setShowGapsBetweenPages(boolean)
	 */
	public void setShowPageBordersWhenNoPageGaps(boolean autoFitEnabled)
	throws PdfException {
		// Nothing happens when the value is unchanged. A layout pass runs only while gaps are
		// hidden, because the flag has no effect otherwise.
		if (this.autoFitEnabled != autoFitEnabled) {
			this.autoFitEnabled = autoFitEnabled;
			if (!isShowGapsBetweenPages())
				applyPageLayout(getPageLayout(), false);
		}
	}

	/**
	 * Determines if a cover page should be shown for the document when
	 * pages are laid out side by side.
	 * 
	 * @return	true if the first page of the document should be shown by
	 * 			itself when displaying pages side by side; false, otherwise.
	 * 
	 * @see		#setShowCoverPageDuringSideBySide setShowCoverPageDuringSideBySide(boolean)
	 */
	public boolean isShowCoverPageDuringSideBySide() {
		return mouseDragEnabled;
	}
	
	/**
	 * This updates the flag without laying out the pages again, unlike the public setter.
	 */
	private void updateCoverPage(boolean mouseDragEnabled) {
		if (this.mouseDragEnabled != mouseDragEnabled) {
			this.mouseDragEnabled = mouseDragEnabled;
		}
	}

	/**
	 * Sets if a cover page should be shown for the document when pages are
	 * laid out side by side.
	 * 
	 * @param	mouseDragEnabled
	 * 				true to show the first page of the document by itself when
	 * 				displaying pages side by side; false otherwise
	 * 
	 * @see		#isShowCoverPageDuringSideBySide
	 */
	public void setShowCoverPageDuringSideBySide(boolean mouseDragEnabled)
	throws PdfException {
		if (this.mouseDragEnabled != mouseDragEnabled) {
			this.mouseDragEnabled = mouseDragEnabled;
			
			// Only layouts 3 and 4 use the flag, so only they are laid out again.
			if (pageLayout == 4
					|| pageLayout == 3) {
				applyPageLayout(getPageLayout(), false);
			}
		}
	}
	
	/**
	 * Returns the minimum zoom value that is supported by the 
	 * component.
	 * 
	 * @return the minimum zoom percentage value.
	 */
	public double getMinZoomVal() {
		return minZoom;
	}
	
	/**
	 * Returns the maximum zoom value that is
	 * supported by the component.
	 * 
	 * @return the maximum zoom percentage value.
	 */
	public double getMaxZoomVal() {
		return maxZoom;
	}
	
	/**
	 * Increases the zoom of the document by one step from the current zoom
	 * percentage.
	 * 
	 * <p>This method can be called to programmatically zoom in. When called,
	 * the next step up zoom percentage is determined and the zoom is
	 * increased accordingly.
	 * 
	 * @exception	PdfException
	 * 					is thrown when the zoom cannot be set.
	 * 
	 * @see			#zoomOut()
	 */
	public void zoomIn()
	throws PdfException {
		
		int c = 0;
		// This picks the first level strictly above the current zoom, which relies on zoomLevels
		// being in ascending order. At or above the last level, the zoom stays at the maximum. For
		// example, with levels 50, 100 and 200 and a zoom of 150, zoomIn gives 200 and zoomOut
		// gives 100.
		for (; c < zoomLevels.length; c++) {
			if (zoomLevels[c] > zoom)
				break;
		}
		
		if (c >= zoomLevels.length)
			c = zoomLevels.length - 1;

		// call the method to set the zoom
		setZoom(zoomLevels[c]);
	}
	
	/**
	 * Decreases the zoom of the document by one step from the current zoom
	 * percentage.
	 * 
	 * <p>This method can be called to programmatically zoom out. When called,
	 * the next step back zoom percentage is determined and the zoom is
	 * decreased accordingly.
	 * 
	 * @exception	PdfException
	 * 					is thrown when the zoom cannot be set.
	 * 
	 * @see			#zoomIn()
	 */
	public void zoomOut()
	throws PdfException {
	
		int c = zoomLevels.length - 1;
		// This picks the last level strictly below the current zoom. At or below the first level,
		// the zoom stays at the minimum.
		for (; c >= 0; c--) {
			if (zoomLevels[c] < zoom)
				break;
		}
		if (c < 0)
			c = 0;

		// call the method to set the zoom
		setZoom(zoomLevels[c]);		
	}
	
	private double findPreviousZoomLevel() {
		int c = zoomLevels.length - 1;
		for (; c >= 0; c--) {
			if (zoomLevels[c] < zoom)
				break;
		}
		if (c < 0)
			c = 0;
		
		return zoomLevels[c];
	}
	
	private double findNextZoomLevel() {
		int c = 0;
		for (; c < zoomLevels.length; c++) {
			if (zoomLevels[c] > zoom)
				break;
		}
		
		if (c >= zoomLevels.length)
			c = zoomLevels.length - 1;
		
		return zoomLevels[c];
	}
	
	/**
	 * Returns an array of predefined zoom percentage values that can be set
	 * to change the zoom of the pages.
	 *
	 * <p>The values in the array are percentages with &quot;100&quot;
	 * representing 100% zoom. <b>Note:</b> The values are floating point
	 * numbers.</p>
	 * 
	 * @return	an array of double containing predefined zoom percentage
	 * 			values.
	 */
	public double[] getPredefinedZoomValues() {
		// A copy is returned so callers cannot change the shared static table.
		return (double[]) zoomLevels.clone();
	}
	
	/**
	 * Returns the type of mouse operation that will apply when the mouse
	 * button is used over a page for panning and text selection.
	 * 
	 * @return	the current mode, 0 or 1.
	 * 
	 * @see			#setMouseInteractivityMode(int)
	 */
	public int getMouseInteractivityMode() {
		return dragMode;
	}

	/**
	 * Sets the type of mouse operation that will apply when the mouse button
	 * is used over a page for panning and text selection.
	 * 
	 * @param	mode
	 * 				the mode to set, 0 or 1.
	 * 
	 * @exception	PdfException
	 * 					is thrown when the <code>mode</code> parameter passed
	 * 					to the method is neither 0 nor 1.
	 * 
	 * @see			#getMouseInteractivityMode()
	 */
	public void setMouseInteractivityMode(int mode)
	throws PdfException {
		// Only modes 0 and 1 are accepted. Any other value throws and leaves dragMode unchanged.
		switch (mode) {
			
			case 0 :
				dragMode = mode;
				break;
			
			case 1 :
				dragMode = mode;
				break;
				
			default :
				throw new PdfException(PdfMessages.getString("invalid_cursor_mode"));
		}
	}

	/**
	 * Shows the bookmarks panel on the side.
	 * 
	 * @param   show
	 * 				shows the bookmark panel when set to <code>true</code>.
	 * 				Otherwise, it hides the panel.
	 */
	public void showNavigationPanel(boolean show) {
		// The show flag is stored in continuousScrolling.
		continuousScrolling = show;
		
		// The split pane is used only when bookmarks exist and are available. When show is true
		// and bookmarks is null, neither branch runs and the current layout stays.
		if (!show || (bookmarks != null && !bookmarks.available)) {
			removeAll();
			add(scrollPane, BorderLayout.CENTER);
		} else if (bookmarks != null && bookmarks.available) {
			removeAll();
			// The split pane's old children are cleared before scrollPane is placed on the right
			// side again.
			splitPane.removeAll();
			splitPane.setLeftComponent(tabbedPane);
			splitPane.setRightComponent(scrollPane);
			splitPane.setDividerSize(dividerSize);
			splitPane.validate();
			add(splitPane, BorderLayout.CENTER);
		}
		
		validate();
	}
	
	/**
	 * Determines if page number labels should be displayed on scrollbars
	 * when scrolling in the page area.
	 * 
	 * @return	<code>true</code> if page numbers should be shown on the
	 * 			scroll bar; <code>false</code>, otherwise.
	 * 
	 * @see		#setShowPageNumberLabelOnScrolling(boolean)
	 */
	public synchronized boolean isShowPageNumberLabelOnScrolling() {
		return showPageNumberLabelOnScrolling;
	}
	
	/**
	 * Sets whether or not to show page number labels on scrollbars when
	 * scrolling in the page area.
	 * 
	 * @param	showLabel
	 * 				set to <code>true</code> to show the page number labels
	 * 				on scrollbars; <code>false</code>, otherwise.
	 * 
	 * @see		#isShowPageNumberLabelOnScrolling()
	 */
	public synchronized void setShowPageNumberLabelOnScrolling(boolean showLabel) {
		this.showPageNumberLabelOnScrolling = showLabel;
	}
	
	/**
	 * Determines if page preview images should be displayed on scrollbars
	 * when scrolling in the page area.
	 * 
	 * @return	<code>true</code> if page preview images should be shown on
	 * 			the scroll bar; <code>false</code>, otherwise.
	 * 
	 * @see		#setShowPagePreviewOnScrolling(boolean)
	 */
	public synchronized boolean isShowPagePreviewOnScrolling() {
		// This getter returns pageBordersVisible.
		return pageBordersVisible;
	}
	
	/**
	 * Sets whether or not to show page preview images on scrollbars when
	 * scrolling in the page area.
	 * 
	 * @param	showPreview
	 * 				set to <code>true</code> to show the page preview images
	 * 				on scrollbars; <code>false</code>, otherwise.
	 * 
	 * @see		#isShowPagePreviewOnScrolling()
	 */
	public synchronized void setShowPagePreviewOnScrolling(boolean showPreview) {
		// The preview flag is kept in pageBordersVisible and also pushed to the scroll tip, so it
		// takes effect on the next scroll.
		pageBordersVisible = showPreview;
		scrollModel.scrollTip.showPreview = showPreview;
	}
	
	/**
	 * Sets the maximum number of page views that can be maintained in the history of
	 * visited page views (and their zoom settings).
	 * 
	 * @param		limit
	 * 					the number of page views to maintain in the history.
	 * 
	 * @see			#getViewHistoryItemsLimit()
	 */
	public synchronized void setViewHistoryItemsLimit(int limit) {
		viewHistory.setHistoryItemsLimit(limit);
	}
	
	/**
	 * Returns the maximum number of page views that can be maintained in the history of
	 * visited page views (and their zoom settings).
	 * 
	 * @see			#setViewHistoryItemsLimit(int)
	 */
	public synchronized int getViewHistoryItemsLimit() {
		return viewHistory.getHistoryItemsLimit();
	}
	
	/**
	 * Returns <code>true</code> when a previous page view is available in the history of
	 * visited page views (and their zoom settings).
	 * 
	 * @return		<code>true</code> if a previously visited page view is available in the history.
	 * 				<code>false</code>, otherwise
	 * 
	 * @see			#previousView()
	 */
	public synchronized boolean hasPreviousView() {
		return viewHistory.hasPreviousView();
	}
	
	/**
	 * Returns <code>true</code> when a next page view is available in the
	 * history of visited page views (and their zoom settings).
	 * 
	 * @return		<code>true</code> if a next page view is available in the history.
	 * 				<code>false</code>, otherwise
	 * 
	 * @see			#nextView()
	 */
	public synchronized boolean hasNextView() {
		return viewHistory.hasNextView();
	}
	
	/**
	 * Displays a previously visited page view (and its zoom settings) in the history, if any.
	 * 
	 * @exception	IOException
	 * 					is thrown when an I/O error occurs.
	 * @exception	PdfException
	 * 					is thrown when the page view cannot be displayed.
	 * 
	 * @see			#nextView()
	 */
	public synchronized void previousView() throws IOException, PdfException {
		if (viewHistory.hasPreviousView())
			restoreView((PdfViewerViewHistoryItem) viewHistory.getPreviousView());
		// Listeners are notified even when there was no previous view to restore.
		notifyViewHistoryChanged();
	}
	
	/**
	 * Displays the page view (and its zoom settings) that is visited next in the history
	 * of visited page views, if any.
	 * 
	 * @exception	IOException
	 * 					is thrown when an I/O error occurs.
	 * @exception	PdfException
	 * 					is thrown when the page view cannot be displayed.
	 * 
	 * @see			#previousView()
	 */
	public synchronized void nextView() throws IOException, PdfException {
		if (viewHistory.hasNextView())
			restoreView((PdfViewerViewHistoryItem) viewHistory.getNextView());
		notifyViewHistoryChanged();
	}
	
	/**
	 * Saves the current page view (and its zoom settings) that is being displayed to the history.
	 * 
	 * @param		notifyViewHistoryChange
	 * 					set to <code>true</code> to notify
	 * 					{@link PdfViewerChangeHandler#onViewHistoryChange(PdfViewer, boolean, boolean)}.
	 * 					Otherwise, no notification is fired.
	 * 
	 * @see			#previousView()
	 * @see			#nextView()
	 */
	protected final synchronized void recordViewHistory(boolean notifyViewHistoryChange) {
		int pageNum = currentPage;
		Point reference = null;
		// currentPage is 1-based. The reference stays null when there are no renderers or
		// currentPage is past the list.
		if (pageRenderers != null && !pageRenderers.isEmpty() && currentPage - 1 < pageRenderers.size()) {
			PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPage - 1);
			reference = currentPageRenderer.getVisibleRect().getLocation();
		}
		
		int reconciledPageNum = 0;
		Point reconciledReference = null;
		
		// If pages are displayed side by side, check whether the current page
		// is the right-hand page of a spread; if so, the item refers to the left-hand page
		if (pageLayout == 3) {
			boolean isRightHandPage = false;
			// mouseDragEnabled is the flag behind isShowCoverPageDuringSideBySide.
			if (isShowCoverPageDuringSideBySide()) {
				if (currentPage % 2 != 0)
					isRightHandPage = true;
			} else {
				if (currentPage % 2 == 0)
					isRightHandPage = true;
			}
			
			// A right-hand page is recorded as its left-hand partner, but only if that partner has
			// a non-empty visible area. Otherwise the current page and its own location are kept.
			if (isRightHandPage && currentPage != 1) {
				reconciledPageNum = currentPage - 1;
				PdfViewerPageRenderer reconciledPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(reconciledPageNum - 1);
				Rectangle r = reconciledPageRenderer.getVisibleRect();
				if (r.height == 0 || r.width == 0)
					reconciledReference = null;
				else
					reconciledReference = r.getLocation();
			}
		}
		
		// If reconciled page number is available, use that
		if (reconciledReference != null) {
			pageNum = reconciledPageNum;
			reference = reconciledReference;
		}
		
		// Finally collect the location and zoom
		PdfViewerViewHistoryItem item = new PdfViewerViewHistoryItem(pageNum, reference, getZoom());
		viewHistory.addView(item);
		
		if (notifyViewHistoryChange)
			notifyViewHistoryChanged();
	}
	
	/**
	 * This builds the same item as recordViewHistory, but without adding it to the history or
	 * notifying anyone.
	 */
	private PdfViewerViewHistoryItem captureCurrentView() {
		int pageNum = currentPage;
		Point reference = null;
		if (pageRenderers != null && !pageRenderers.isEmpty() && currentPage - 1 < pageRenderers.size()) {
			PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPage - 1);
			reference = currentPageRenderer.getVisibleRect().getLocation();
		}
		
		int reconciledPageNum = 0;
		Point reconciledReference = null;
		
		// If pages are displayed side by side, check whether the current page
		// is the right-hand page of a spread; if so, the item refers to the left-hand page
		if (pageLayout == 3) {
			boolean isRightHandPage = false;
			if (isShowCoverPageDuringSideBySide()) {
				if (currentPage % 2 != 0)
					isRightHandPage = true;
			} else {
				if (currentPage % 2 == 0)
					isRightHandPage = true;
			}
			
			if (isRightHandPage && currentPage != 1) {
				reconciledPageNum = currentPage - 1;
				PdfViewerPageRenderer reconciledPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(reconciledPageNum - 1);
				Rectangle r = reconciledPageRenderer.getVisibleRect();
				if (r.height == 0 || r.width == 0)
					reconciledReference = null;
				else
					reconciledReference = r.getLocation();
			}
		}
		
		// If reconciled page number is available, use that
		if (reconciledReference != null) {
			pageNum = reconciledPageNum;
			reference = reconciledReference;
		}
		
		// Finally collect the location and zoom
		PdfViewerViewHistoryItem item = new PdfViewerViewHistoryItem(pageNum, reference, getZoom());
		
		return item;
	}

	private synchronized void restoreView(PdfViewerViewHistoryItem item)
	throws IOException, PdfException {
		int pageNum = item.getPageNum();
		Point reference = item.getLocation();
		// This local value is the stored zoom and shadows the field. this.zoom is the current
		// zoom.
		double zoom = item.zoom;
		
		// If stored zoom and current zoom are different, rescale the location point to the current zoom
		if (this.zoom != item.zoom)
			reference = scalePoint(reference, zoom, this.zoom);
		
		setCurrentPage(pageNum, reference);
	}
	
	private void notifyViewHistoryChanged() {
		if (changeHandler != null)
			changeHandler.onViewHistoryChange(this, this.hasPreviousView(), this.hasNextView());
	}

	/**
	 * Registers the render error handler that handles errors that occur when
	 * this <code>PdfViewer</code> attempts to render a page.
	 * 
	 * @param	renderErrorHandler
	 * 				An instance of exception handler class registered for handling
	 * 				render errors.
	 */
	public void setRenderErrorHandler(PdfRenderErrorHandler renderErrorHandler) {
		this.renderErrorHandler = renderErrorHandler;
	}
	
	/**
	 * Returns the render error handler registered that handles errors occur during
	 * page rendering.
	 * 
	 * @return	An instance of renderErrorHandler class registered that handles
	 * 			render errors.
	 */
	public PdfRenderErrorHandler getRenderErrorHandler() {
		return renderErrorHandler;
	}
	
	/**
	 * Without a registered handler, the error is only printed to standard error.
	 */
	protected final synchronized void notifyRenderError(Throwable t) {
		if (renderErrorHandler != null)
			renderErrorHandler.onRenderError(this, t);
		else
			t.printStackTrace();
	}
	
	/**
	 * The changingZoom field doubles as the repaint-pending flag. It is volatile so that a change
	 * made on one thread is visible to reads on other threads.
	 */
	final boolean isRepaintPending() {
		return changingZoom;
	}
	
	private void setRepaintPending(boolean repaintPending) {
		changingZoom = repaintPending;
	}
	
	private void markRepaintPending() {
		setRepaintPending(true);
	}
	
	/**
	 * The flag is cleared before the repaint is queued. The repaint runs later on the Swing event
	 * thread and covers only the visible area.
	 */
	final void scheduleRepaint() {
		setRepaintPending(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pageContainer.repaint(pageContainer.getVisibleRect());
			}
		});
	}
	
	public void dispose()
	throws IOException, PdfException {
		// The document is closed before the workers are stopped. threadPool is set to null so a
		// second call skips it, but pageDisplaySettings is disposed on every call.
		closeDocument();
		
		if (threadPool != null) {
			threadPool.stopRequestAllWorkers();
			threadPool = null;
		}
		
		pageDisplaySettings.dispose();
	}

	static boolean autoScrollOnDrag(PdfViewer viewer, MouseEvent me) {
		PdfViewer target = viewer;
		MouseEvent e = me;
		
		boolean scrolled = false;
		
		int horizontalValue = target.scrollPane.getHorizontalScrollBar().getValue();
		int verticalValue = target.scrollPane.getVerticalScrollBar().getValue();
		
		// get the horizontal value to be set
		int horizontalValueToBeSet = horizontalValue - (e.getX() - target.horizontalOffset);
		
		// get the vertical value to be set
		int verticalValueToBeSet = verticalValue - (e.getY() - target.lastDragY);
		
		// get the corresponding page viewer
		PdfViewerPageRenderer pageViewer = (PdfViewerPageRenderer) target.pageRenderers.get(target.currentPage - 1);
		
		// grid pane
		JPanel grid = (JPanel) pageViewer.getParent();
		
		// The clamp applies only when the current page is taller than the viewport. A page that
		// fits is never clamped here, and the method returns false.
		if (pageViewer.getSize().height > target.pageContainer.getVisibleRect().height) {
		
			// grid bag
			GridBagConstraints gbc = ((GridBagLayout) grid.getLayout()).getConstraints(pageViewer);
			
			// visible rect
			Rectangle visibleRect = target.pageContainer.getVisibleRect();
			
			// Get the lower and upper bound of the page viewer
			int lowerBound = grid.getLocation().y + pageViewer.getLocation().y + pageViewer.getSize().height + gbc.insets.bottom; 
			int upperBound = grid.getLocation().y + pageViewer.getLocation().y - gbc.insets.top;
			
			// Down scroll
			if (verticalValueToBeSet + visibleRect.height > lowerBound) {
				target.scrollPane.getVerticalScrollBar().setValue(lowerBound - visibleRect.height);
				target.lastDragY = e.getY();
				target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
				target.horizontalOffset = e.getX();
				scrolled = true;
			}
			// Up scroll
			else if (verticalValueToBeSet < upperBound) {
				target.scrollPane.getVerticalScrollBar().setValue(upperBound);
				target.lastDragY = e.getY();
				target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
				target.horizontalOffset = e.getX();
				scrolled = true;
			}
		}
		
		return scrolled;
	}
	
	static boolean autoScrollOnDragAdjacent(PdfViewer viewer, MouseEvent me) {
		PdfViewer target = viewer;
		MouseEvent e = me;
		
		boolean scrolled = false;
		
		int horizontalValue = target.scrollPane.getHorizontalScrollBar().getValue();
		int verticalValue = target.scrollPane.getVerticalScrollBar().getValue();
		
		// get the horizontal value to be set
		int horizontalValueToBeSet = horizontalValue - (e.getX() - target.horizontalOffset);
		
		// get the vertical value to be set
		int verticalValueToBeSet = verticalValue - (e.getY() - target.lastDragY);
		
		// get the corresponding page viewer
		PdfViewerPageRenderer pageViewer = (PdfViewerPageRenderer) target.pageRenderers.get(target.currentPage - 1);
		
		// grid pane
		JPanel grid = (JPanel) pageViewer.getParent();
		
		// whether the current page is the right-hand page of a spread
		boolean isRightHandPage = false;
		if (target.isShowCoverPageDuringSideBySide()) {
			if (target.currentPage % 2 != 0)
				isRightHandPage = true;
		} else {
			if (target.currentPage % 2 == 0)
				isRightHandPage = true;
		}
		
		// The clamp runs when the current page is taller than the viewport, or when it shares a
		// spread with another page. When this test fails, the method still falls through and
		// returns true without moving the scroll bars.
		if ( pageViewer.getSize().height > target.pageContainer.getVisibleRect().height 
				|| ((!target.isShowCoverPageDuringSideBySide() || target.currentPage != 1)
						&& (target.currentPage != target.document.getPageCount() || isRightHandPage)) ) {
			
			// grid bag
			GridBagConstraints gbc = ((GridBagLayout) grid.getLayout()).getConstraints(pageViewer);
			
			// visible rect
			Rectangle visibleRect = target.pageContainer.getVisibleRect();
			
			// Get the lower and upper bound of the page viewer
			int lowerBound = grid.getLocation().y + pageViewer.getLocation().y + pageViewer.getSize().height + gbc.insets.bottom; 
			int upperBound = grid.getLocation().y + pageViewer.getLocation().y - gbc.insets.top;
			
			// The page is shown by itself
			if ( (target.isShowCoverPageDuringSideBySide() && target.currentPage == 1) || (target.currentPage == target.document.getPageCount() && isRightHandPage == false) ) {
				// Down scroll
				if (verticalValueToBeSet + visibleRect.height > lowerBound) {
					target.scrollPane.getVerticalScrollBar().setValue(lowerBound - visibleRect.height);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.horizontalOffset = e.getX();
				}
				// Up scroll
				else if (verticalValueToBeSet < upperBound) {
					target.scrollPane.getVerticalScrollBar().setValue(upperBound);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.horizontalOffset = e.getX();
				}
				else
					return scrolled;
			} else {
				// A left-hand page pairs with the next page and a right-hand page with the
				// previous one. With the cover page off, page 3 pairs with page 4 and page 4 pairs
				// with page 3.
				int adjacentPageNum = 0;
				if (isRightHandPage == false)
					adjacentPageNum = target.currentPage + 1;
				else
					adjacentPageNum = target.currentPage - 1;
					
				PdfViewerPageRenderer adjacentPageViewer = (PdfViewerPageRenderer) target.pageRenderers.get(adjacentPageNum - 1);
				
				// grid bag
				GridBagConstraints agbc = ((GridBagLayout) grid.getLayout()).getConstraints(adjacentPageViewer);
				
				// Get the lower and upper bound of the adjacent page viewer
				int alowerBound = grid.getLocation().y + adjacentPageViewer.getLocation().y + adjacentPageViewer.getSize().height + agbc.insets.bottom; 
				int aupperBound = grid.getLocation().y + adjacentPageViewer.getLocation().y - agbc.insets.top;
				
				// bounds covering both pages
				int tmpLowerBound = lowerBound;
				int tmpUpperBound = upperBound;
				
				// The spread's bounds take the higher top and the lower bottom of the two pages,
				// so a drag is clamped to the taller of the pair.
				if (aupperBound < upperBound)
					tmpUpperBound = aupperBound;
				
				if (alowerBound > lowerBound)
					tmpLowerBound = alowerBound;
				
				// Down scroll
				if (verticalValueToBeSet + visibleRect.height > tmpLowerBound) {
					target.scrollPane.getVerticalScrollBar().setValue(tmpLowerBound - visibleRect.height);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.horizontalOffset = e.getX();
				}
				// Up scroll
				else if (verticalValueToBeSet < tmpUpperBound) {
					target.scrollPane.getVerticalScrollBar().setValue(tmpUpperBound);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.horizontalOffset = e.getX();
				}
				else
					return scrolled;
			}
		}
		
		// This is reached after a clamp, and also when the outer test failed. A false result comes
		// only from the unclamped returns above.
		scrolled = true;
		return scrolled;
	}
	
}

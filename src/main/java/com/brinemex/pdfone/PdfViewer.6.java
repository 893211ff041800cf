package com.brinemex.pdfone;

import com.brinemex.pdfone.fontprocessor.FreeType;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PdfViewer extends JPanel implements AdjustmentListener,
		ComponentListener, MouseListener, MouseMotionListener,
		MouseWheelListener, Serializable {
	private static final long serialVersionUID = 1;

    static boolean initialized;
	private static int defaultDpi = 72;
	
	private int dragMode = 1;
	
	JPanel pageContainer = null;
	private GridBagConstraints pageConstraints = null;
	
	private Insets pageInsets = null;
	JScrollPane scrollPane = null;
	
	private double zoom = 100;
	private static final double minZoom;

	private int dpi;
	private double dpiScale;

	private int pageView = 1;
	
	protected PdfDocument document = null;
	protected int currentPage;

	int horizontalOffset = 0;

	Cursor cursor;
	boolean busy;

	private PdfViewerChangeHandler changeHandler = null;

	private Method callbackMethod;

	private PdfViewerPageDisplaySettings pageDisplaySettings = null;
	private PdfViewerViewHistoryManager viewHistory = null;

    int	pageLayout = 2;

	protected ArrayList pageRenderers;//List of Cached/Loaded PdfViewerPageRenderer type
	
	private int pageColumns;	
	private int customColumnCount = 1;
	
	private JTabbedPane tabbedPane;
	private JSplitPane splitPane;
	
	private PdfOutlineViewer outlineViewer;
	
    private int defaultSplitLocation = 35;
	
	protected PdfViewerBookmarks bookmarks;

	private int dividerSize = 2;

	volatile boolean changingZoom;

	Hashtable cachedPages;
	protected PdfViewerThreadPool threadPool;
	private int lastPreparedPage;
	private boolean ownsDocument;
	private PdfViewerDocumentChangeHandler documentChangeHandler;
	protected String documentPath;

	/**
	 * Re-applies the attached document to the viewer so that
	 * changes made to it are shown.
	 */
	public synchronized void refresh() {
		if (document != null && document.isLoaded()) {
			try {
				// Failures are reported through notifyRenderError rather than thrown to the
				// caller.
				applyDocument(document);
			} catch (Exception ex) {
				notifyRenderError(ex);
			}
		}
	}

	/**
	 * Gets the PdfDocument attached to this viewer
	 * 
	 * @return PdfDocument object
	 */
	public PdfDocument getDocument() {
		return this.document;
	}

	/**
	 * Sets the PdfDocument to be attached to this viewer
	 * 
	 * @param document
	 *            reference to PdfDocument
	 */
	public void setDocument(PdfDocument document) {
		// A null argument is ignored, leaving the current document and its handler in place.
		if (document != null) {
			// Remove the current PdfDocumentChangeHandler
			if (this.document != null) {
				// Moves the change handler from the old document to the new one, so that only the
				// attached document reports to this viewer.
				this.document
						.removePdfDocumentChangeHandler(this.documentChangeHandler);
			}
			this.document = document;
			// Add new PdfDocumentChangeHandler
			this.document
					.addPdfDocumentChangeHandler(this.documentChangeHandler);
		}
	}
	
	//For Bookmark panel
	private void createBookmarks(PdfDocument document) throws PdfException, IOException {
		this.bookmarks = new PdfViewerBookmarks(document);		
	}
	
	private void showOutline() throws IOException, PdfException {
		outlineViewer = new PdfOutlineViewer();
		outlineViewer.setPdfViewer(this);
		outlineViewer.loadBookmarks();
		
		if (outlineViewer.hasBookmarks()) {
         	tabbedPane.removeAll();
         	tabbedPane.validate();
          	splitPane.setDividerLocation(defaultSplitLocation);
          	splitPane.setDividerSize(dividerSize);
          	
          	String title = PdfMessages.getString("title_for_PdfOutlineViewer_Component");
          	
         	PdfOutlineVTextIcon icon = new PdfOutlineVTextIcon(tabbedPane, title, 2);
         	icon.padding = 5;
         	// The outline tab goes at index 0, with the divider restored to its default position.
         	tabbedPane.insertTab(null, icon, outlineViewer, title, 0);
		} else {
			tabbedPane.removeAll();
         	tabbedPane.validate();
         	defaultSplitLocation = 35;
         	// With no bookmarks, the divider position and width are set to 0, which hides the side
         	// panel.
         	splitPane.setDividerLocation(0);
         	splitPane.setDividerSize(0);
         	splitPane.validate();
		}
	}
	
	private void clearOutline(){
		if(outlineViewer!=null){
			outlineViewer.unloadBookmarks();
		}
		
		tabbedPane.removeAll();
     	tabbedPane.validate();
     	defaultSplitLocation = 35;
     	splitPane.setDividerLocation(0);
     	splitPane.setDividerSize(0);
     	splitPane.validate();
	}
	
	private void applyDocumentPageLayout(){
		int documentLayout = this.document.getPageLayout();
		// Maps the document's own layout code to a viewer layout and cover-page setting. Any other
		// code takes the layout from the display settings. The field is set directly, so no
		// relayout or change event follows.
		switch (documentLayout){
			case 0:
				this.pageLayout = 1;
				applyPageView(2);
				break;
			case 2:
				this.updateCoverPage(false);
				applyPageView(3);
				this.pageLayout = 4;
				break;
			case 3:
				this.updateCoverPage(true);
				applyPageView(3);
				this.pageLayout = 4;
				break;
			case 4:
				this.updateCoverPage(false);
				applyPageView(2);
				this.pageLayout = 3;
				break;
			case 5:
				this.updateCoverPage(true);
				applyPageView(2);
				this.pageLayout = 3;
				break;
			default:
				this.pageLayout = this.getPageDisplaySettings().getPageLayout();
		}
	}
	
	/**
	 * Closes the document and clears the viewer's pages.
	 * 
	 * @exception IOException
	 *                Throws IOException in an I/O error
	 */
	public synchronized void closeDocument() throws IOException, PdfException {
		//stop the thread pool's workers
		if (this.threadPool != null) {
			//before stopping the threads, prevent them from sending out notifications
			this.threadPool.setCanProcessRequests(false);
			this.threadPool.stopRequestRunningWorkers();
		}
		
		// clear the ref to PdfDocument
		if (this.document != null) {
			this.document.releaseResources();
			// If PdfViewer owns the PdfDocument, then dispose the document also
			if (this.ownsDocument) {
				this.document.close();
				this.document = null;
			}
		}

		//release external resources and remove page nodes
		this.pageContainer.removeAll();
		this.pageRenderers.clear();
		this.viewHistory.clear();
		
		this.cachedPages.clear();
		// Resets the prepared-page counter so that the next document starts preparing from the
		// beginning.
		this.lastPreparedPage = 0;
		
		this.notifyViewHistoryChanged();
		this.relayout();
		
        // Resets the cursor later on the event dispatch thread, because this method may be called
        // from another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	scrollPane.setCursor(java.awt.Cursor.getDefaultCursor());            	
            }
        });		

		// The outline panel is torn down only if bookmarks were loaded.
		if (this.bookmarks != null && this.bookmarks.loaded) {
			this.clearOutline();
		}
	}	
	
	public void finalize(){
		try{
			// Any exception from dispose is swallowed so that finalization cannot fail.
			this.dispose();
		}catch(Exception ex){
			// ignored
		}
	}
	
	/**
	 * Defers relayout to the event dispatch thread, because Swing components must be changed
	 * there.
	 */
	private synchronized void refreshLayoutLater(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				relayout();
			}
		});
	}
	
	private void relayout() {
		for (int i = 0; i < this.pageContainer.getComponentCount(); i++) {
			Component c = this.pageContainer.getComponent(i);
			c.invalidate();
		}

		this.scrollPane.doLayout();
		this.scrollPane.validate();
		this.scrollPane.repaint(this.pageContainer.getVisibleRect());
		// One block scroll moves by the visible extent minus the other scroll bar's thickness. For
		// example, 600 - 15 = 585.
		this.scrollPane.getVerticalScrollBar().setBlockIncrement(
				this.scrollPane.getVerticalScrollBar().getVisibleAmount()
						- this.scrollPane.getHorizontalScrollBar().getSize().height);
		this.scrollPane.getHorizontalScrollBar().setBlockIncrement(
				this.scrollPane.getHorizontalScrollBar().getVisibleAmount()
						- this.scrollPane.getVerticalScrollBar().getSize().width);
		this.pageContainer.requestFocusInWindow();
	}


	private void addComponentToGrid(JPanel container, Component comp, int column, int row) {
		// One constraints object is reused for every page. This works because GridBagLayout copies
		// the constraints when a component is added.
		this.pageConstraints.gridx = column;
		this.pageConstraints.gridy = row;
		container.add(comp, this.pageConstraints);
	}
	
	private void removeAllPageComponents() {
		this.pageContainer.removeAll();
	}
	
	private double computeFitPageZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			// Returns -1 when there is nothing to measure, so callers must not apply the result as
			// a zoom.
			return -1;
		}
		double zoom = 0;
		double zoomW = 0;
		if (this.pageLayout == 1) {
			PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			int height = renderer.viewportHeight;
			int width = renderer.viewportWidth;
			int vtInsets = pageInsets.top + pageInsets.bottom;
			height = height + vtInsets;
			int hzInsets = pageInsets.left + pageInsets.right;
			width = width + hzInsets;
			// Takes the fraction of the visible height the page fills, scaled to a percentage at
			// 72 dpi. For example, a visible height of 800, a viewport height of 1000 plus 20 of
			// insets, and 96 dpi (dpiScale 1.333) give 800 / 1020 * 75 = 58.82.
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
			zoomW = (this.pageContainer.getVisibleRect().width / (double) width) * (100 * (1 / this.dpiScale));
			// Keeps the smaller of the height and width fits so that the whole page shows in both
			// directions.
			zoom = zoom > zoomW ? zoomW : zoom;
		} else if (this.pageLayout == 3) {
			// Pair the current page with the page shown beside it
			boolean coverPageRequired = false;
			if (this.isShowCoverPageDuringSideBySide() == true) {
				// In side-by-side view the current page is paired with its neighbour. With the
				// cover page shown, odd pages pair with the page before them, so page 3 pairs with
				// page 2 and page 1 pairs with 0, which is skipped below. Without the cover page,
				// odd pages pair with the page after them, so page 1 pairs with page 2.
				if ((this.currentPage % 2) != 0) {
					coverPageRequired = true;
				}
			} else {
				if ((this.currentPage % 2) == 0) {
					coverPageRequired = true;
				}
			}
			
			int relatedPageNo = 0;
			if (coverPageRequired == false) {
					relatedPageNo = this.currentPage + 1;
			} else {
					relatedPageNo = this.currentPage - 1;
			}
			
			PdfViewerPageRenderer renderer1 = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			PdfViewerPageRenderer renderer2 = null;
			if (relatedPageNo - 1 >= 0 && relatedPageNo + 1 <= this.document.getPageCount() ) {
				renderer2 = (PdfViewerPageRenderer) this.pageRenderers.get(relatedPageNo - 1);
			}
			int height = renderer1.viewportHeight;
			int width = renderer1.viewportWidth;
			if (renderer2 != null) {
				height = renderer2.viewportHeight > height ? renderer2.viewportHeight : height;
				width = width + renderer2.viewportWidth;
			}
			int vtInsets = pageInsets.top + pageInsets.bottom;
			height = height + vtInsets;
			int hzInsets = pageInsets.left + pageInsets.right;
			width = width + hzInsets;
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
			zoomW = (this.pageContainer.getVisibleRect().width / (double) width) * (100 * (1 / this.dpiScale));
			zoom = zoom > zoomW ? zoomW : zoom;
		} else {
			// In layouts other than 1 and 3, only the tallest page's height decides the fit, with
			// no width limit.
			int height = this.getMaxRendererHeight();
			int vtInsets = this.pageConstraints.insets.top + this.pageConstraints.insets.bottom;
			height = height + vtInsets;
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
		}
		
		double result = zoom;
		try {
			// Rounds to two decimals through text. DecimalFormat follows the default locale, so
			// where the decimal separator is a comma the text won't parse and the unrounded value
			// is returned.
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(zoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = zoom;
		}
		return result;
	}

	private double computeFitHeightZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return -1;
		}
		double zoom = 0;
		if (this.pageLayout == 1) {
			PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			// Uses the page size rather than the viewport size, and leaves out insets.
			int height = renderer.pageHeight;
			//No need to consider the page Insets for this zoom.
			int width = renderer.pageWidth;
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
			double zoomW = (this.pageContainer.getVisibleRect().width / (double) width) * (100 * (1 / this.dpiScale));
			zoom = zoom > zoomW ? zoomW : zoom;
		} else {
			int height = this.getMaxRendererHeight();
			//No need to consider the page Insets for this zoom.
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
		}
		
		double result;
		try {
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(zoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = zoom;
		}
		return result;
	}
	
	/**
	 * Returns 0 for an empty list. The zoom methods check for that first, so they never divide by
	 * zero.
	 */
	private int getMaxRendererHeight(){
        int maxH = 0, maxW = 0;
        int noForRows = this.pageRenderers.size();
        for(int row = 0; row < noForRows; row++) {
            PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(row);
            int viewPortH = renderer.viewportHeight;
            if (maxH < viewPortH) {
                maxH = viewPortH;
            }
        }
        return maxH;
	}

	private double computeFitWidthZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return -1;
		}
		double zoom = 0;
		// Used when the look and feel gives no "ScrollBar.width".
		int scrollBarWidth = 15; //By Default
		Object valFromUIManager  = UIManager.get("ScrollBar.width");
		if(valFromUIManager!=null){
			scrollBarWidth = ((Integer) valFromUIManager).intValue();
		}
		if (this.pageLayout == 1) {
			PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			int width = renderer.viewportWidth;
			int hzInsets = pageInsets.left + pageInsets.right;
			
			zoom = (this.pageContainer.getVisibleRect().width / (double) (width + hzInsets)) * (100 * (1 / this.dpiScale));
		} else {
			int width;
			if (this.pageColumns == 1) {
				int maxW = 0;
				int noForRows = this.pageRenderers.size();
				for(int row = 0; row < noForRows; row++) {
		            PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(row);
		            int viewPortW = renderer.viewportWidth;
		            if (maxW < viewPortW) {
		                maxW = viewPortW;
		            }
		        }
				width = maxW;
				
			} else {
				// Sum of the widest page of each column
				int[] columnWidths = new int[this.pageColumns];
				int noForRows = this.pageRenderers.size();
				for(int row = 0; row < noForRows; row++) {
					PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(row);
					int viewPortW = renderer.viewportWidth;
					int ncolumn = row % this.pageColumns;
					columnWidths[ncolumn] = columnWidths[ncolumn] < viewPortW ? viewPortW : columnWidths[ncolumn];
				}
				
				width = 0;
				for (int column = 0; column < columnWidths.length; column++) {
					width = width + columnWidths[column];
				}
			}
			
			int hzInsets;
			if(this.pageColumns==1) {
				hzInsets = pageInsets.left + pageInsets.right;
			} else {
				// Every column carries its own left and right insets.
				hzInsets = (pageInsets.left + pageInsets.right) * this.pageColumns;
			}
			width += hzInsets;
			// Reserves room for the vertical scroll bar, which the single-page case leaves out.
			zoom = ((this.pageContainer.getVisibleRect().width - scrollBarWidth) / (double) width) * (100 * (1 / this.dpiScale));
		}
		
		double result = zoom;
		try {
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(zoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = zoom;
		}
		
		return result;
	}

	private int getTotalColumnWidth() {
		int width = 0;
		if (this.pageColumns == 1) {
			int maxW = 0;
			int noForRows = this.pageRenderers.size();
			for (int row = 0; row < noForRows; row++) {
				PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers
						.get(row);
				int viewPortW = renderer.viewportWidth;
		        if (maxW < viewPortW) {
		            maxW = viewPortW;
		        }
			}
			width = maxW;
		} else {
			int[] columnWidths = new int[this.pageColumns];
			int noForRows = this.pageRenderers.size();
			for (int row = 0; row < noForRows; row++) {
				PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers
						.get(row);
				int viewPortW = renderer.viewportWidth;
				int ncolumn = row % this.pageColumns;
				columnWidths[ncolumn] = columnWidths[ncolumn] < viewPortW ? viewPortW
						: columnWidths[ncolumn];
			}

			width = 0;
			for (int column = 0; column < columnWidths.length; column++) {
				width = width + columnWidths[column];
			}
		}
		return width;
	}

	private boolean isFitPageZoom(double zoom) throws PdfException {
		double fpZoom = this.computeFitPageZoom();
		double result = fpZoom;
		try {
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(fpZoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = fpZoom;
		}

		// This is an exact double comparison against the rounded fit zoom, so the caller's zoom
		// must already be rounded the same way to match.
		if (result == zoom) {
			return true;
		}
		return false;
	}

	private boolean isFitWidthZoom(double zoom) throws PdfException {
		double fpZoom = this.computeFitWidthZoom();
		double result = fpZoom;
		try {
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(fpZoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = fpZoom;
		}

		if (result == zoom) {
			return true;
		}
		return false;
	}
	
	/**
     * Gets the resolution, in dpi, that is used to render the document page
     * preview.
     *
     * @return DPI setting.
     * @see #setDpi(int)
     */
    public int getDpi() {
        return this.dpi;
    }
    
    /**
     * Sets the resolution, in dpi, used to render the document page preview.
     *
     * @param dpi
     *            The dpi value to set.
     * @see #getDpi()
     * @throws PdfException
     *             {@code PdfException} is thrown if {@code dpi} is not one of
     *             72, 96 or 110.
     */
    public void setDpi(int dpi) throws PdfException {
        // Setting the current dpi again returns here, so no change event is sent.
        if (this.dpi == dpi) {
            return;
        }

        switch (dpi) {
            case 72:
                this.dpi = dpi;
                break;
            case 96:
                this.dpi = dpi;
                break;
            case 110:
                this.dpi = dpi;
                break;
            default:
                throw new PdfException(
                        PdfMessages.getString("Invalid_DPI_value"));
        }
        // Relates the render resolution to PDF's 72 units per inch, so 96 dpi gives 1.333 and 110
        // dpi gives about 1.528.
        this.dpiScale = (double) this.dpi / 72.0f;

        // With no pages loaded the new dpi is only stored. The relayout and the notification
        // happen only while pages exist.
        if (this.document == null || this.pageRenderers.isEmpty()) {
        	return;
        }
        
        refreshLayoutLater();
        if (this.changeHandler != null) {
            this.changeHandler.onDpiChange(this, this.getDpi());
        }
    }

    public static boolean isFontProcessorLibraryLoaded() {
        return initialized;
    }

    public static void loadFontProcessorLibrary(String libLoc)
            throws PdfException {
        // Once a library has loaded, later calls return here even with a different location.
        if (initialized) {
            return;
        }

        String libName_default = null;
        if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
            if ((System.getProperty("sun.arch.data.model")).indexOf("64") != -1) {
                libName_default = System.mapLibraryName("pdfonejfont_x64");
            } else {
                libName_default = System.mapLibraryName("pdfonejfont");
            }
        } else if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            if ((System.getProperty("sun.arch.data.model")).indexOf("64") != -1) {
                libName_default = System.mapLibraryName("pdfonejfont_x64");
            } else {
                libName_default = System.mapLibraryName("pdfonejfont");
            }
        } else {
            libName_default = System.mapLibraryName("pdfonejfont");
        }
        
        // The file name comes from System.mapLibraryName, so "pdfonejfont" becomes
        // libpdfonejfont.so on Linux and pdfonejfont.dll on Windows. On other systems the name
        // without the _x64 suffix is always used.
        String libPath = libLoc + System.getProperty("file.separator")
                + libName_default;
        try {
            System.load(libPath);
            if (!FreeType.isLoadedDllFreeType()) {
                initialized = false;
                throw new PdfException(PdfMessages.getString("not_a_proper_pdfonejfont_lib"));
            }
            initialized = true;
        } catch (Throwable e) {
            throw new PdfException(
                    PdfMessages.getString("could_not_load_pdfonejfont_library")
                            + ": " + e.getMessage());
        }
    }

	/**
	 * Sets a change handler that allows PdfViewer to notify external
	 * components/clients about any changes in the viewer state.
	 * 
	 * @param changeHandler
	 *            The change handler that handles viewer state changes
	 * @see PdfViewerChangeHandler
	 */
	public void setViewerChangeHandler(PdfViewerChangeHandler changeHandler) {
		this.changeHandler = changeHandler;
	}

	/**
	 * Gets the change handler, if any, that is handling PdfViewer state changes.
	 * 
	 * @return the registered PdfViewerChangeHandler or null if no handler has been
	 *         set yet.
	 * @see PdfViewerChangeHandler
	 */
	public PdfViewerChangeHandler getViewerChangeHandler() {
		return this.changeHandler;
	}

	public PdfViewerPageDisplaySettings getPageDisplaySettings() {
		return this.pageDisplaySettings;
	}

	public void setPageDisplaySettings(
			PdfViewerPageDisplaySettings pageDisplaySettings) {
		this.pageDisplaySettings = pageDisplaySettings;
	}

	private void applyDisplaySettings() throws PdfException {
		setRotationAngle(0);
		setPageLayout(this.pageDisplaySettings.getPageLayout());
		setPageView(this.pageDisplaySettings.getPageView());
		// Clones the insets so that later changes to the settings object don't alter the viewer.
		setViewerInsets((Insets) this.pageDisplaySettings.getGapsBetweenPages().clone());
		setShowGapsBetweenPages(this.pageDisplaySettings.isShowGapsBetweenPages());
		setDpi(this.pageDisplaySettings.getDpi());
		setPageColumnsCustomCount(this.pageDisplaySettings.getPageColumnsCustomCount());
		setShowCoverPageDuringSideBySide(this.pageDisplaySettings.isShowCoverPageDuringSideBySide());
		setShowPageBordersWhenNoPageGaps(this.pageDisplaySettings.isShowPageBordersWhenNoPageGaps());
	}	

	/**
	 * Gets the page layout mode of the viewer
	 * @return viewer page layout
	 * @see #setPageLayout(int)
	 */
	public int getPageLayout() {
		return this.pageLayout;
	}

	/**
	 * Sets the page layout of the viewer
	 * @param pageLayout the layout to set
	 * @see #getPageLayout()
	 * @throws PdfException
	 */
	public synchronized void setPageLayout(int pageLayout) throws PdfException {
		// Setting the same layout returns here without any relayout or notification.
		if (this.pageLayout == pageLayout) {
			return;
		}
        switch (pageLayout) {
            case 1:
            	this.pageLayout = pageLayout;
                layoutSingleColumn();
                break;
                
            case 2:
            	this.pageLayout = pageLayout;
            	layoutPageGrid(1);
            	break;
            case 3:
            	this.pageLayout = pageLayout;
            	layoutSideBySide();
            	break;
                
            case 4:
            	this.pageLayout = pageLayout;
            	layoutPageGrid(2);
            	break;
            	
            case 5:
            	this.pageLayout = pageLayout;
            	layoutFacingPages();
            	break;                
            case 6:
            	// A custom column count of 1 or 2 is redirected to the matching grid layout, so
            	// the layout field never holds 6 for those counts.
            	if (this.customColumnCount == 1) {
            		setPageLayout(2);
                	break;
            	} else if (this.customColumnCount == 2) {
            		setPageLayout(4);
                	break;            		
            	} else {
            		this.pageLayout = pageLayout;
                	applyCustomColumns();
                	break;
            	}
            default:
                // An unknown layout is rejected before the field changes.
                throw new PdfException(PdfMessages.getString("invalid_page_layout"));
        }

		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		// Re-applies the page view and notifies the handler later on the event dispatch thread.
		// The job reads the layout at the time it runs, and any error goes to notifyRenderError.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					switch (getPageLayout()) {
					case 1:
						setPageView(2);
						break;
					case 2:
						setPageView(getPageView());
						break;

					case 3:
						setPageView(2);
					break;
						
					case 4:
						setPageView(3);
					break;
						
					case 6:
						setPageView(getPageView());
					break;
						
					default:
					break;
					}
					if (getChangeHandlerOf(PdfViewer.this) != null) {
						getChangeHandlerOf(PdfViewer.this)
								.onPageLayoutChange(
										PdfViewer.this, getPageLayout());
						getChangeHandlerOf(PdfViewer.this).onChange(
								PdfViewer.this,
								getCurrentPage(),
								getZoom(),
								getRotationAngle(),
								getPageView(),
								getPageLayout(),
								getPageColumnsCustomCount(),
								isShowGapsBetweenPages(),
								isShowCoverPageDuringSideBySide(),
								isShowPageBordersWhenNoPageGaps());
					}
				} catch (Exception ex) {
					notifyRenderError(ex);
				}
			}
		});
	}

}

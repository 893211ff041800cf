package com.brinemex.pdfone;

import com.brinemex.pdfone.fontprocessor.FreeType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class PdfViewer extends JPanel implements AdjustmentListener,
		ComponentListener, MouseListener, MouseMotionListener,
		MouseWheelListener, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true only when the native font library has loaded and passed the compatibility
	 * check.
	 */
	static boolean initialized = false;

	private static int defaultDpi = 72;

	public static final int DPI_72 = 72;
	public static final int DPI_96 = 96;

	public static final int DPI_110 = 110;

	public static final int MOUSE_INTERACTIVITY_MODE_NONE = 0;
	public static final int MOUSE_INTERACTIVITY_MODE_DEFAULT = 1;

	private int dragMode = MOUSE_INTERACTIVITY_MODE_DEFAULT;

	JPanel pageContainer = null;
	private GridBagConstraints pageConstraints = null;
	private Insets pageInsets = null;
	private Color backgroundColor;

	JScrollPane scrollPane = null;
	/**
	 * Same units as zoomLevels; 100.0 is the default.
	 */
	private double zoom = 100.0;
	/**
	 * The levels must stay ascending, because minZoom and maxZoom are taken from the first and
	 * last entries.
	 */
	private final static double[] zoomLevels = { 0.01, 0.25, 0.50, 1.00, 6.25,
			8.33, 12.50, 25.00, 33.33, 50.00, 66.67, 75.00, 100.00, 125.00,
			150.00, 200.00, 300.00, 400.00, 600.00, 800.00, 1200.00, 1600.00,
			2400.00, 3200.00, 6400.00 };
	private final static double minZoom = zoomLevels[0];
	private final static double maxZoom = zoomLevels[zoomLevels.length - 1];
	private int dpi;
	private double dpiScale;

	/**
	 * Page view actual size.
	 */
	public static final int PAGEVIEW_ACTUAL_SIZE = 1;

	/**
	 * Page view fit page. One page fits into the viewport window exactly.
	 */
	public static final int PAGEVIEW_FIT_PAGE = 2;

	/**
	 * Page view fit width. Page width fits into the viewport window exactly.
	 */
	public static final int PAGEVIEW_FIT_WIDTH = 3;

	/**
	 * Page view custom zoom. Contents are zoomed as set.
	 */
	public static final int PAGEVIEW_CUSTOM = 4;

	private int pageView = PAGEVIEW_ACTUAL_SIZE;

	/**
	 * Single page layout
	 */
	public static final int LAYOUT_SINGLE_PAGE = 1;

	/**
	 * Single page continuous layout
	 */
	public static final int LAYOUT_SINGLE_PAGE_CONTINUOUS = 2;

	/**
	 * Side by side layout
	 */
	public static final int LAYOUT_SIDE_BY_SIDE = 3;

	/**
	 * Side by side continuous layout
	 */
	public static final int LAYOUT_SIDE_BY_SIDE_CONTINUOUS = 4;

	/**
	 * Auto fit columns in window.
	 */
	public static final int LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW = 5;

	public static final int LAYOUT_USER_DEFINED = 6;

	/**
	 * Angle of 0 degrees
	 */
	public static final int ANGLE_0 = 0;

	/**
	 * Angle of 90 degrees
	 */
	public static final int ANGLE_90 = 90;

	/**
	 * Angle of 180 degrees
	 */
	public static final int ANGLE_180 = 180;

	/**
	 * Angle of 270 degrees
	 */
	public static final int ANGLE_270 = 270;

	private int rotationAngle = ANGLE_0;

	protected PdfDocument document = null;

	protected int currentPage;
	private int dragStartX;
	int horizontalOffset = 0;
	int lastDragY = 0;

	Cursor defaultCursor;
	Cursor cursor;

	boolean busy;
	private PdfViewerChangeHandler changeHandler = null;

	private Method callbackMethod;

	private PdfViewerPageDisplaySettings pageDisplaySettings = null;

	private PdfViewerViewHistoryManager viewHistory = null;

	int pageLayout = LAYOUT_SINGLE_PAGE_CONTINUOUS;
	protected ArrayList pageRenderers;
	private int pageColumns;
	private int customColumnCount = 1;

	private boolean showGaps = true;

	private boolean autoFitEnabled = true;

	private boolean mouseDragEnabled = false;
	private boolean continuousScrolling = true;

	private boolean pageBordersVisible = true;
	private boolean pageShadowsVisible = true;
	private static final Insets noGapInsets = new Insets(0, 0, 0, 0);
	private GridBagConstraints gridConstraints;
	private PdfViewerVSBBoundedRangeModel scrollModel;

	private JTabbedPane tabbedPane;
	private JSplitPane splitPane;
	private PdfOutlineViewer outlineViewer;
	private int defaultSplitLocation = 35;
	protected PdfViewerBookmarks bookmarks;

	private int dividerSize = 2;

	private PdfRenderErrorHandler renderErrorHandler;

	private static float javaRuntimeVersion;
	private static float defaultJavaRuntimeVersion = (float) 1.5;

	volatile boolean changingZoom;
	Hashtable cachedPages;
	protected PdfViewerThreadPool threadPool;
	private int lastPreparedPage;
	private static final int threadPoolSize = 10;
	private boolean ownsDocument;
	private PdfViewerDocumentChangeHandler documentChangeHandler;
	private PdfViewerPasswordHandler passwordHandler;
	protected String documentPath;

	static {

		if (!initialized) {
			try {

				Class cls = Class.forName("com.brinemex.pdfone.PdfViewer");
				ProtectionDomain pd = cls.getProtectionDomain();
				CodeSource cs = pd.getCodeSource();
				URL loc = cs.getLocation();

				URI uri = new URI(loc.toString());

				String libName;
				// Loaded from the file system: load the native library from
				// the directory of the code source, otherwise from the
				// library path
				if (uri.getScheme().startsWith("file")) {
					File f = new File(uri);
					if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
						if (System.getProperty("sun.arch.data.model").indexOf("64") != -1) {
							// mapLibraryName adds the platform prefix and suffix, such as lib...so
							// on Linux and .dll on Windows, because System.load needs a full file
							// path.
							libName = System.mapLibraryName("pdfonejfont_x64");
						}
						else {
							libName = System.mapLibraryName("pdfonejfont");
						}
					}
					else if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
						if (System.getProperty("sun.arch.data.model").indexOf("64") != -1) {
							libName = System.mapLibraryName("pdfonejfont_x64");
						}
						else {
							libName = System.mapLibraryName("pdfonejfont");
						}
					}
					else {
						// Platforms other than Linux and Windows always get the 32-bit library
						// name.
						libName = System.mapLibraryName("pdfonejfont");
					}

					// A jar file means the library sits next to it. A classes directory holds the
					// library itself.
					String basePath = f.isFile() ? f.getParent() : f.getAbsolutePath();

					String jFontPath = basePath + System.getProperty("file.separator") + libName;

					System.load(jFontPath);
				}
				else {
					if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
						if (System.getProperty("sun.arch.data.model").indexOf("64") != -1) {
							libName = "pdfonejfont_x64";
						}
						else {
							libName = "pdfonejfont";
						}
					}
					else if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
						if (System.getProperty("sun.arch.data.model").indexOf("64") != -1) {
							libName = "pdfonejfont_x64";
						}
						else {
							libName = "pdfonejfont";
						}
					}
					else {
						libName = "pdfonejfont";
					}
					// loadLibrary takes the bare name and searches java.library.path.
					System.loadLibrary(libName);
				}

				// An incompatible library is reported by throwing, and that error lands in the
				// catch below like any other load failure.
				if (!FreeType.isLoadedDllFreeType()) {
					initialized = false;
					throw new UnsatisfiedLinkError("The loaded library " + libName + " is not compatible with Brinemex PDFOne Java");
				}
				initialized = true;
			}
			catch (Throwable ex) {
				// Any load failure leaves the class usable, with initialized false.
				initialized = false;
			}
		}
		String runtime = System.getProperty("java.runtime.version");
		if (runtime == null || runtime.trim().equals("")) {
			javaRuntimeVersion = defaultJavaRuntimeVersion;
		}
		else {
			try {
				// Only the first three characters are parsed. "1.8.0_292" gives 1.8, and "11.0.2"
				// gives "11." which parses to 11.0.
				javaRuntimeVersion = Float.parseFloat(runtime.substring(0, 3));
			}
			catch (NumberFormatException e) {
				javaRuntimeVersion = defaultJavaRuntimeVersion;
			}
		}

	}

	public PdfViewer() {

		setLayout(new BorderLayout());
		pageRenderers = new ArrayList();

		/*
		 * Setting page display settings.
		 */
		PdfViewerPageDisplaySettings displaySettings = new PdfViewerPageDisplaySettings();
		pageLayout = displaySettings.getPageLayout();
		dpi = displaySettings.getDpi();
		customColumnCount = displaySettings.getPageColumnsCustomCount();
		pageDisplaySettings = displaySettings;

		viewHistory = new PdfViewerViewHistoryManager();
		super.setBackground(Color.gray);

		/*
		 * Setting up scroll pane.
		 */
		pageContainer = new JPanel();
		pageContainer.setBackground(Color.gray);
		pageConstraints = new GridBagConstraints();
		// The constraints get their own copy of the gap insets, while pageInsets keeps the
		// settings' instance.
		pageConstraints.insets = (Insets) pageDisplaySettings
				.getGapsBetweenPages().clone();
		pageInsets = pageDisplaySettings.getGapsBetweenPages();
		pageConstraints.weightx = 0.0;
		pageConstraints.weighty = 0.0;
		pageConstraints.fill = GridBagConstraints.NONE;
		pageConstraints.anchor = GridBagConstraints.CENTER;

		gridConstraints = new GridBagConstraints();
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.WEST;

		scrollPane = new JScrollPane(pageContainer,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setAutoscrolls(true);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		scrollPane.getVerticalScrollBar().setUnitIncrement(14);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(14);

		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);

		BoundedRangeModel rangeModel = scrollPane.getVerticalScrollBar()
				.getModel();
		JScrollBar scrl = scrollPane.getVerticalScrollBar();

		// The vertical bar gets the custom model, seeded with the old model's value, extent,
		// minimum and maximum so its position is kept.
		scrollModel = new PdfViewerVSBBoundedRangeModel(this, scrl, rangeModel
				.getValue(), rangeModel.getExtent(), rangeModel.getMinimum(),
				rangeModel.getMaximum());
		scrl.setModel(scrollModel);

		scrollPane.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		scrollPane.addMouseListener(this);
		scrollPane.addMouseMotionListener(this);

		// Mouse wheel scrolling is handled by this viewer
		scrollPane.setWheelScrollingEnabled(false);
		scrollPane.addMouseWheelListener(this);

		// Both pan cursors must be created for busy to become true. A missing icon resource fails
		// in ImageIcon and leaves busy false.
		try {
			Image img1 = new ImageIcon(getClass().getResource(
					"icons/PanNormalCursor_32x32.gif")).getImage();
			Image img2 = new ImageIcon(getClass().getResource(
					"icons/PanMousePressedCursor_32x32.gif")).getImage();
			Point point = new Point(0, 0);
			String strDefault = "PanNormal";
			String strOpenHand = "PanMousePressed";
			defaultCursor = getToolkit().createCustomCursor(img1, point,
					strDefault);
			cursor = getToolkit().createCustomCursor(img2, point, strOpenHand);
			busy = true;

		}
		catch (Exception ed) {
			busy = false;
		}

		initTabbedPane();

		documentPath = "";
		pageView = PAGEVIEW_ACTUAL_SIZE;
		// This overrides the dpi read from the display settings above. The scale is relative to 72
		// dpi, so 96 gives 1.333 and 72 gives 1.0.
		dpi = DPI_96;
		dpiScale = dpi / 72.0;

		try {
			Class cls = Class.forName("java.awt.Component");
			cls.getMethod("getMousePosition", null);
		}
		catch (Exception ex) {
		}

		addComponentListener(this);

		documentChangeHandler = new PdfViewerDocumentChangeHandler(this);
		passwordHandler = new PdfViewerPasswordHandler(this);
		cachedPages = new Hashtable();
		initThreadPool();

	}

	/**
	 * The pool is created once; later calls keep the existing pool.
	 */
	private void initThreadPool() {
		if (threadPool == null) {
			threadPool = new PdfViewerThreadPool(threadPoolSize);
		}
	}

	private void initTabbedPane() {
		splitPane = new JSplitPane();
		splitPane.setBackground(Color.GRAY);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(dividerSize);
		splitPane.setResizeWeight(0.0);
		splitPane.setContinuousLayout(true);

		tabbedPane = new JTabbedPane();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
		tabbedPane.setTabPlacement(JTabbedPane.LEFT);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		tabbedPane.addMouseListener(this);

	}

	/**
	 * The fields are filled as in the constructor, but pageDisplaySettings is not assigned; the
	 * caller must store the result.
	 */
	private PdfViewerPageDisplaySettings loadDisplaySettings() {
		PdfViewerPageDisplaySettings displaySettings;

		displaySettings = new PdfViewerPageDisplaySettings();
		pageLayout = displaySettings.getPageLayout();
		dpi = displaySettings.getDpi();
		customColumnCount = displaySettings.getPageColumnsCustomCount();
		return displaySettings;
	}

	/**
	 * A block scroll moves by the visible size minus the other scroll bar's thickness.
	 */
	public void componentResized(ComponentEvent e) {
		scrollPane.getVerticalScrollBar().setBlockIncrement(
				scrollPane.getVisibleRect().height
						- scrollPane.getHorizontalScrollBar().getSize().height);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(
				scrollPane.getHorizontalScrollBar().getVisibleAmount()
						- scrollPane.getVerticalScrollBar().getSize().width);
		final PdfViewer viewPdf = this;

		// Re-applying the page view is deferred until the resize has been laid out. Failures go to
		// the render error handler instead of the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				try {
					viewPdf.setPageView(viewPdf.getPageView());
					if (viewPdf.pageLayout == PdfViewer.LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW) {
						refitLayoutFor(viewPdf);
					}
				}
				catch (Exception pe) {
					viewPdf.notifyRenderError(pe);
				}
			}
		});
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	public Dimension preferredSize() {
		return new Dimension(100, 100);
	}

	/**
	 * The preferred size is always 100x100, whatever the document size.
	 */
	public Dimension getPreferredSize() {
		return preferredSize();
	}

	/**
	 * Rebuilds pageContainer and scrollPane as the constructor does, without adding the pane to
	 * this panel.
	 */
	private void createScrollPane() {

		pageContainer = new JPanel();
		pageContainer.setBackground(Color.gray);
		pageConstraints = new GridBagConstraints();
		pageConstraints.insets = (Insets) pageDisplaySettings
				.getGapsBetweenPages().clone();
		pageInsets = pageDisplaySettings.getGapsBetweenPages();
		pageConstraints.weightx = 0.0;
		pageConstraints.weighty = 0.0;
		pageConstraints.fill = GridBagConstraints.NONE;
		pageConstraints.anchor = GridBagConstraints.CENTER;

		gridConstraints = new GridBagConstraints();
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.WEST;

		scrollPane = new JScrollPane(pageContainer,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		scrollPane.setAutoscrolls(true);
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		scrollPane.getVerticalScrollBar().setUnitIncrement(14);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(14);

		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);

		BoundedRangeModel rangeModel = scrollPane.getVerticalScrollBar()
				.getModel();
		JScrollBar scrl = scrollPane.getVerticalScrollBar();

		scrollModel = new PdfViewerVSBBoundedRangeModel(this, scrl, rangeModel
				.getValue(), rangeModel.getExtent(),

		rangeModel.getMinimum(), rangeModel.getMaximum());

		scrl.setModel(scrollModel);

		scrollPane.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		scrollPane.addMouseListener(this);
		scrollPane.addMouseMotionListener(this);
		// Wheel scrolling is handled by this viewer.
		scrollPane.setWheelScrollingEnabled(false);
		scrollPane.addMouseWheelListener(this);

		try {
			Image img1 = new ImageIcon(getClass().getResource(
					"icons/PanNormalCursor_32x32.gif")).getImage();
			Image img2 = new ImageIcon(getClass().getResource(
					"icons/PanMousePressedCursor_32x32.gif")).getImage();
			Point point = new Point(0, 0);
			String strDefault = "PanNormal";
			String strOpenHand = "PanMousePressed";
			defaultCursor = getToolkit().createCustomCursor(img1, point,
					strDefault);
			cursor = getToolkit().createCustomCursor(img2, point, strOpenHand);
			busy = true;

		}
		catch (Exception ed) {
			busy = false;
		}
	}

	/**
	 * The caller's pane takes over pageContainer with the same increments, the custom vertical
	 * model and the listeners. The old pane's mouse listeners are detached before it is replaced
	 * as the center component.
	 */
	public void setViewerScrollPane(JScrollPane viewerScrollPane) {
		scrollPane.removeMouseListener(this);
		scrollPane.removeMouseMotionListener(this);
		scrollPane.removeMouseWheelListener(this);

		viewerScrollPane.setViewportView(pageContainer);
		viewerScrollPane.setAutoscrolls(true);
		viewerScrollPane.getVerticalScrollBar().setBlockIncrement(100);
		viewerScrollPane.getVerticalScrollBar().setUnitIncrement(14);
		viewerScrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		viewerScrollPane.getHorizontalScrollBar().setUnitIncrement(14);

		viewerScrollPane.getVerticalScrollBar().addAdjustmentListener(this);
		viewerScrollPane.getHorizontalScrollBar().addAdjustmentListener(this);

		BoundedRangeModel rangeModel = viewerScrollPane.getVerticalScrollBar()
				.getModel();
		JScrollBar scrl = viewerScrollPane.getVerticalScrollBar();

		scrollModel = new PdfViewerVSBBoundedRangeModel(this, scrl, rangeModel
				.getValue(), rangeModel.getExtent(),

		rangeModel.getMinimum(), rangeModel.getMaximum());

		scrl.setModel(scrollModel);

		viewerScrollPane.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		viewerScrollPane.addMouseListener(this);
		viewerScrollPane.addMouseMotionListener(this);

		viewerScrollPane.setWheelScrollingEnabled(false);
		viewerScrollPane.addMouseWheelListener(this);

		remove(scrollPane);
		scrollPane = viewerScrollPane;
		add(scrollPane, BorderLayout.CENTER);
		validate();

	}

	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {

		// Vertical scrolling only tracks pages once renderers exist and a page is current;
		// currentPage is 1-based, so 0 means none.
		if (adjustmentEvent.getSource() == scrollPane.getVerticalScrollBar()
				&& !pageRenderers.isEmpty() && currentPage > 0) {
			// In non-continuous layouts the vertical bar moves within one page, so the current
			// page is left alone.
			if (pageLayout != LAYOUT_SINGLE_PAGE
					&& pageLayout != LAYOUT_SIDE_BY_SIDE) {
				updateCurrentPage();
				// While the thumb is dragged only the flag is set. Repainting and the view-state
				// refresh wait until the value settles.
				if (adjustmentEvent.getValueIsAdjusting() == true) {
					changingZoom = true;
				}
				else {
					scheduleRepaint();
				}

				if (adjustmentEvent.getValueIsAdjusting() == false) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							refreshViewStateFor(viewPdf);
						}

						PdfViewer viewPdf;

						{
							viewPdf = PdfViewer.this;
						}
					});
				}
			}
		}
		else if (adjustmentEvent.getSource() == scrollPane
				.getHorizontalScrollBar()) {

			if (pageLayout != LAYOUT_SINGLE_PAGE) {
				updateCurrentPage();
			}

			if (adjustmentEvent.getValueIsAdjusting() == false) {
				// The view state is refreshed after horizontal scrolling only when there are more
				// than two columns.
				if (pageColumns > 2) {

					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							refreshViewStateFor(viewPdf);
						}

						PdfViewer viewPdf;

						{
							viewPdf = PdfViewer.this;
						}
					});
				}
			}
		}
	}

	/**
	 * Moves to the top of the next page when the view passes the bottom of the
	 * current page, or back to the previous page when the view passes the top
	 * of the current page.
	 */

	protected final void scrollToPageTop(int y) {
		int location = 0;

		// currentPage is 1-based, and pageRenderers is indexed from 0.
		int i = currentPage - 1;
		PdfViewerPageRenderer processedPage = (PdfViewerPageRenderer) pageRenderers
				.get(i);
		JPanel p = (JPanel) processedPage.getParent();
		GridBagLayout gb = (GridBagLayout) p.getLayout();
		GridBagConstraints ctt = gb.getConstraints(processedPage);

		Rectangle r = pageContainer.getVisibleRect();
		// Bottom of the current page, bottom gap included, in pageContainer coordinates (row panel
		// y plus page y within it).
		location = p.getLocation().y + processedPage.getLocation().y
				+ processedPage.getSize().height + ctt.insets.bottom; // bottom

		int tempLoc = p.getLocation().y + processedPage.getLocation().y
				- ctt.insets.top;

		// The view's bottom edge (y plus the visible height) has passed the bottom of the current
		// page and its gap, so jump to the top of the next page, including its top gap. For
		// example, with the panel at 0, the page at 1000, height 800 and bottom inset 10, location
		// is 1810; a 600-high view at y=1300 reaches 1900 and moves on.
		if (y + r.height > location && i + 1 < pageRenderers.size()) {

			processedPage = (PdfViewerPageRenderer) pageRenderers.get(i + 1);
			p = (JPanel) processedPage.getParent();
			gb = (GridBagLayout) p.getLayout();
			ctt = gb.getConstraints(processedPage);

			tempLoc = processedPage.getLocation().y + p.getLocation().y
					- ctt.insets.top;
			scrollPane.getVerticalScrollBar().setValue(tempLoc);
		}
		else {
			// This test uses the visible rectangle's own y, not the y argument. Going back, a
			// previous page shorter than the view is shown through previousPage() instead of being
			// scrolled to.
			if (r.y < tempLoc && i - 1 >= 0) {

				processedPage = (PdfViewerPageRenderer) pageRenderers
						.get(i - 1);
				p = (JPanel) processedPage.getParent();
				gb = (GridBagLayout) p.getLayout();
				ctt = gb.getConstraints(processedPage);

				int dimY = processedPage.getSize().height;

				if (dimY < r.height) {
					try {
						previousPage();
					}
					catch (Exception pe) {
						notifyRenderError(pe);
					}
					return;
				}
				// Place the previous page's bottom gap at the bottom of the view. The scroll is
				// deferred so it does not run inside the current adjustment event.
				tempLoc = p.getLocation().y + processedPage.getLocation().y
						+ processedPage.getSize().height + ctt.insets.bottom
						- r.height;
				final int loc = tempLoc;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
                    public void run() {
						scrollPane.getVerticalScrollBar().setValue(loc);
					}
				});
			}
		}

	} // end scrollToPageTop

	/**
	 * Scrolls to the given position within the page, at most to where the
	 * page's bottom meets the view's bottom. A page that fits in the view is
	 * made the current page instead.
	 */

	protected final void scrollToPage(int y, int i) {
		int location = 0;

		PdfViewerPageRenderer processedPage = (PdfViewerPageRenderer) pageRenderers
				.get(i - 1);
		JPanel p = (JPanel) processedPage.getParent();
		GridBagLayout gb = (GridBagLayout) p.getLayout();
		GridBagConstraints ctt = gb.getConstraints(processedPage);

		Rectangle r = pageContainer.getVisibleRect();
		location = p.getLocation().y + processedPage.getLocation().y
				+ processedPage.getSize().height + ctt.insets.bottom; // bottom

		// This is the highest scroll value that keeps the page's bottom (plus gap) at the view's
		// bottom. For example, a bottom of 1810 with a 600-high view gives 1210, so y=1500 is
		// clamped to 1210.
		int tempLoc = location - r.height;

		// A page that fits entirely in the view is not scrolled within; it becomes the current
		// page (1-based i).
		if (processedPage.getSize().height <= r.height) {
			try {
				setCurrentPage(i);
			}
			catch (Exception pe) {
				notifyRenderError(pe);
			}
			return;
		}

		if (y < tempLoc) {
			scrollPane.getVerticalScrollBar().setValue(y);
		}
		else {
			scrollPane.getVerticalScrollBar().setValue(tempLoc);
		}

	} // end scrollToPage

}

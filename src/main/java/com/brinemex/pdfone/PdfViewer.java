/*
 * Shows the pages of a PdfDocument in a panel: one PdfViewerPageRenderer per page, placed by
 * GridBagLayout in row panels inside a JScrollPane. Loading a document builds the renderers,
 * applies the display settings and lays the pages out. setZoom, setPageLayout and setCurrentPage
 * then rebuild or re-anchor that layout, and they defer most scroll moves to the event queue
 * through SwingUtilities.invokeLater. Scroll, wheel, mouse and resize events feed
 * updateCurrentPage, which derives currentPage from the visible area, and preparePages, which
 * queues rendering of the pages around it. State changes go to an optional PdfViewerChangeHandler
 * and errors to an optional PdfRenderErrorHandler.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.fontprocessor.FreeType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <code>PdfViewer</code> displays PDF documents in a variety of zoom levels
 * and rotation angles.
 */
public class PdfViewer extends JPanel implements AdjustmentListener,
		ComponentListener, MouseListener, MouseMotionListener,
		MouseWheelListener, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set to true by the static initializer or by loadFontProcessorLibrary once the native font
	 * library has loaded and FreeType.isLoadedDllFreeType() accepts it.
	 * isFontProcessorLibraryLoaded reads it. A failed attempt leaves it false, so
	 * loadFontProcessorLibrary can try again from another directory.
	 */
	static boolean initialized = false;

	/**
	 * Stores the default DPI value.
	 *
	 * <p>default applied - 72 </p>
	 */
	private static int defaultDpi = 72;

	/**
	 * These are the only three values setDpi accepts; any other DPI throws. dpiScale is dpi / 72,
	 * so 72 gives 1.0, 96 gives about 1.333 and 110 about 1.528.
	 */
	public static final int DPI_72 = 72;
	public static final int DPI_96 = 96;

	public static final int DPI_110 = 110;

	/**
	 * These are the values setMouseInteractivityMode accepts. With NONE, the press, release and
	 * drag handlers consume the event and do nothing. With DEFAULT, drags on the scroll pane pan
	 * the pages.
	 */
	public static final int MOUSE_INTERACTIVITY_MODE_NONE = 0;
	public static final int MOUSE_INTERACTIVITY_MODE_DEFAULT = 1;

	/**
	 * Holds the current mouse mode, one of the two constants above. The mouse handlers check it,
	 * and so does applyDocument before it shows the pan cursor.
	 */
	private int dragMode = MOUSE_INTERACTIVITY_MODE_DEFAULT;

	/**
	 * Panel holding the page renderers.
	 */
	JPanel pageContainer = null;
	/**
	 * Layout constraints applied to the pages in the page container.
	 */
	private GridBagConstraints pageConstraints = null;
	/**
	 * Stores the page insets for the individual page of the loaded PDF
	 * document.
	 *
	 * @see #setViewerInsets(Insets)
	 * @see #getViewerInsets()
	 */
	private Insets pageInsets = null;
	private Color backgroundColor;

	/**
	 * Scroll pane in which the page container is placed.
	 */
	JScrollPane scrollPane = null;
	/**
	 * Current zoom in percent, where 100 is actual size; setZoom clamps it to minZoom..maxZoom. It
	 * is stored even when no document is loaded, so a zoom set early still applies once pages
	 * exist.
	 */
	private double zoom = 100.0;
	/**
	 * Ascending zoom steps used by zoomIn and zoomOut, which move to the next entry strictly above
	 * or below the current zoom. The first and last entries bound every zoom that setZoom accepts.
	 * Keep the array sorted, because both searches scan it in order and stop at the first match.
	 */
	private final static double[] zoomLevels = { 0.01, 0.25, 0.50, 1.00, 6.25,
			8.33, 12.50, 25.00, 33.33, 50.00, 66.67, 75.00, 100.00, 125.00,
			150.00, 200.00, 300.00, 400.00, 600.00, 800.00, 1200.00, 1600.00,
			2400.00, 3200.00, 6400.00 };
	/**
	 * These are 0.01 and 6400 percent; setZoom replaces any smaller or larger request with them.
	 */
	private final static double minZoom = zoomLevels[0];
	private final static double maxZoom = zoomLevels[zoomLevels.length - 1];
	/**
	 * Resolution used for page rendering, one of 72, 96 or 110. The constructor ends with 96,
	 * replacing the value it first read from the display settings. Every fit-zoom formula divides
	 * by dpiScale, which must change together with this field.
	 */
	private int dpi;
	/**
	 * This value helps to translate page co-ordinates to Graphics co-ordinates.
	 */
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

	/**
	 * Current page view mode. setZoom reclassifies it after every zoom change, so a custom zoom
	 * that happens to equal the fit-width value is reported as PAGEVIEW_FIT_WIDTH.
	 */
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

	/**
	 * Custom column count layout. Asking for it while the custom count is 1 or 2 switches to the
	 * single continuous or side-by-side continuous layout instead, so the grid code sees the
	 * matching two-layout case.
	 */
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

	/**
	 * Rotation in degrees, always one of 0, 90, 180 or 270. rotateClockwise and
	 * rotateCounterClockwise step it by 90 modulo 360, and setRotationAngle rejects any other
	 * value by ignoring it.
	 */
	private int rotationAngle = ANGLE_0;

	/**
	 * Holds the reference for the loaded document via PdfViewer.
	 */
	protected PdfDocument document = null;

	/**
	 * stores the current page number of the loaded PDF document being
	 * viewed in the PdfViewer.
	 * <br>
	 * Take note: The number starts from 1 rather than 0.
	 */
	protected int currentPage;
	/**
	 * Stores the page count of the loaded PDF document via PdfViewer.
	 */
	private int pageCount;
	/**
	 * lastDragX and lastDragY hold the x and y of the last mouse press on the scroll pane.
	 */
	int lastDragX = 0;
	int lastDragY = 0;

	/**
	 * Cursor set on the scroll pane after a document is loaded in drag mode 1
	 */
	Cursor defaultCursor;
	/**
	 * This cursor shows while the mouse button is down in DEFAULT mode. defaultCursor shows after
	 * the button is released and after a document loads.
	 */
	Cursor cursor;

	/**
	 * True only when both pan cursors were built. Every place that swaps the scroll pane cursor
	 * checks it first, so a missing icon leaves the platform cursor in place.
	 */
	boolean panCursorsCreated;
	/**
	 * Attribute to hold the change handler for this viewer
	 */
	private PdfViewerChangeHandler changeHandler = null;

	private Method callbackMethod;

	/**
	 * Holds the reference for the PdfViewerPageDisplaySettings object,
	 * which stores the page display settings applied when a document
	 * is loaded in the viewer
	 */
	private PdfViewerPageDisplaySettings pageDisplaySettings = null;

	/**
	 * History of visited page views (page, anchor point, zoom) behind previousView and nextView.
	 * closeDocument clears it.
	 */
	private PdfViewerViewHistoryManager viewHistory = null;

	/**
	 * Signifies the set value of the page layout for display.
	 *
	 * @see #setPageLayout(int)
	 */
	int pageLayout = LAYOUT_SINGLE_PAGE_CONTINUOUS;
	/**
	 * ArrayList to hold the individual PdfViewerPageRenderer objects
	 * for pages of the PDF document in use.
	 */
	protected ArrayList pageRenderers;
	/**
	 * Column count of the grid currently built, set by the layout methods (1 for single page, 2
	 * for side by side, the given count for grids). updateCurrentPage and getPageAtOffset multiply
	 * grid rows by it to turn a grid cell into a page number.
	 */
	private int pageColumns;
	/**
	 * Column count for LAYOUT_USER_DEFINED. setPageColumnsCustomCount rejects values below 1, and
	 * applyCustomColumns limits the count to the page count when it lays out.
	 */
	private int customColumnCount = 1;

	/**
	 * When false, getPageInsets returns zero insets, so the pages touch each other.
	 */
	private boolean showGaps = true;

	/**
	 * Read only through isShowPageBordersWhenNoPageGaps and reported to the change handler.
	 * Changing it triggers a relayout only while gaps are hidden.
	 */
	private boolean showPageBorders = true;

	/**
	 * Side-by-side cover mode: the first page sits alone and the later pairs start on even pages
	 * (2-3, 4-5). This flips the right-hand test used throughout the class: with a cover, odd
	 * pages are right-hand pages; without one, even pages are.
	 */
	private boolean showCoverPage = false;
	/**
	 * Whether the outline pane is shown next to the pages when the
	 * loaded document has bookmarks.
	 * <p>
	 * default applied - <b>true</b>
	 * </p>
	 */
	private boolean navigationPanelVisible = true;

	/**
	 * Page preview flag for scrolling. It is also copied into the scroll tip of the vertical
	 * scroll model.
	 */
	private boolean showPagePreview = true;
	/**
	 * Stored and returned by the accessor pair for showing page number labels while scrolling.
	 */
	private boolean showPageNumberLabelOnScrolling		= true;
	/**
	 * Shared zero insets. getPageInsets hands out clones, so callers that edit insets.top or
	 * insets.bottom never change this object.
	 */
	private static final Insets noGapInsets = new Insets(0, 0, 0, 0);
	/**
	 * Constraints for adding row panels to pageContainer: column 0, the next free row, stretched
	 * horizontally and anchored to the west.
	 */
	private GridBagConstraints gridConstraints;
	/**
	 * Replacement model for the vertical scroll bar. The navigation methods call
	 * setCanDoValueChange(false) before they move the scroll bars and setCanDoValueChange(true)
	 * afterwards.
	 */
	private PdfViewerVSBBoundedRangeModel scrollModel;

	/**
	 * Holds the reference to the tabbed pane with the Outline viewer
	 * attached to it in case the document has bookmarks
	 */
	private JTabbedPane tabbedPane;
	/**
	 * Holds a reference to the split pane holding the tabbed pane
	 * and the scroll pane with the pages
	 */
	private JSplitPane splitPane;
	/**
	 * Holds the reference for the outline viewer object,
	 * if the pdf document has bookmarks
	 */
	private PdfOutlineViewer outlineViewer;
	/**
	 * Holds the location of the divider between the
	 * outline viewer and the pages in the <code>JSplitPane</code>
	 * while displaying the outline viewer tree.
	 * <p>
	 * default applied - 35
	 * </p>
	 */
	private int defaultSplitLocation = 35;
	/**
	 * The PdfViewerBookmarks object holds the bookmark information
	 * of the loaded PdfDocument.
	 *
	 * @see PdfDocument
	 */
	protected PdfViewerBookmarks bookmarks;

	/**
	 * Signifies the size value of the JSplitPane divider
	 * while the outline viewer is displayed
	 */
	private int dividerSize = 2;

	/**
	 * Receives the errors passed to notifyRenderError. When it is null, the stack trace is printed
	 * instead.
	 */
	private PdfRenderErrorHandler renderErrorHandler;

	/**
	 * The first three characters of java.runtime.version read as a float, such as 1.8; it is 1.5
	 * when the property is missing or not numeric. At 1.5 or lower, the layout methods split the
	 * pages across row panels of at most 512 pages.
	 */
	private static float javaRuntimeVersion;
	private static float defaultJavaRuntimeVersion = (float) 1.5;

	/**
	 * True from the start of a zoom, or while the vertical scroll bar is being dragged, until
	 * scheduleRepaint clears it; isRepaintPending reads it. Because it is volatile, a write is
	 * seen by other threads without locking.
	 */
	volatile boolean changingZoom;
	/**
	 * Page numbers (Integer keys) tracked by preparePages. Keys outside the window around the
	 * current page are removed, and a page is queued for rendering only if its key is absent. The
	 * map is cleared on load and on close.
	 */
	Hashtable cachedPages;
	/**
	 * Holds the reference of the PdfViewerThreadPool that is used to issue
	 * rendering requests
	 */
	protected PdfViewerThreadPool threadPool;
	/**
	 * The page for which preparePages last built its window; while it equals currentPage,
	 * preparePages does nothing. It is reset to 0 on load and on close, so the next call rebuilds
	 * the window.
	 */
	private int lastPreparedPage;
	/**
	 * Worker count passed to PdfViewerThreadPool when the pool is created.
	 */
	private static final int threadPoolSize = 10;
	/**
	 * Signifies if the PdfViewer object loaded the PdfDocument object in use itself
	 */
	private boolean ownsDocument;
	/**
	 * Only setDocument registers this handler on a document; it moves the handler from the old
	 * document to the new one.
	 */
	private PdfViewerDocumentChangeHandler documentChangeHandler;
	/**
	 * Holds the reference to the PdfViewerPasswordHandler that is set on the
	 * PdfDocument objects loaded by the viewer | NULL
	 */
	private PdfViewerPasswordHandler passwordHandler;
	/**
	 * Holds the password given for the document loaded by the viewer
	 */
	protected String documentPath;

	static {

		if (!initialized) {
			try {

				// Class.forName on this class returns the class being initialized, which gives
				// access to its ProtectionDomain and code source URL.
				Class cls = Class.forName("com.brinemex.pdfone.PdfViewer");
				ProtectionDomain pd = cls.getProtectionDomain();
				CodeSource cs = pd.getCodeSource();
				URL loc = cs.getLocation();

				// Converting the URL to a URI allows new File(uri) below for file URLs. Any
				// exception from here on, including a null code source, is caught at the end and
				// only leaves initialized false.
				URI uri = new URI(loc.toString());

				String libName;
				// Loaded from the file system: load the native library from
				// the directory of the code source, otherwise from the
				// library path
				if (uri.getScheme().startsWith("file")) {
					File f = new File(uri);
					// On Linux and Windows, a 64-bit JVM (sun.arch.data.model containing "64")
					// loads the _x64 variant; every other case loads the plain name.
					// mapLibraryName adds the platform prefix and suffix, e.g.
					// libpdfonejfont_x64.so on Linux or pdfonejfont_x64.dll on Windows.
					if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
						if (System.getProperty("sun.arch.data.model").indexOf("64") != -1) {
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
						libName = System.mapLibraryName("pdfonejfont");
					}

					// A jar's code source location names the jar file itself, so its parent
					// directory is used; a class directory location is used as it is.
					String basePath = f.isFile() ? f.getParent() : f.getAbsolutePath();

					String jFontPath = basePath + System.getProperty("file.separator") + libName;

					// System.load needs an absolute file path. A missing file throws
					// UnsatisfiedLinkError, which the catch below turns into initialized = false.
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
					// loadLibrary takes the bare name, adds the platform prefix and suffix itself,
					// and searches java.library.path.
					System.loadLibrary(libName);
				}

				// A library that loads but fails this check is treated like a missing one: the
				// error thrown here is caught just below.
				if (!FreeType.isLoadedDllFreeType()) {
					initialized = false;
					throw new UnsatisfiedLinkError("The loaded library " + libName + " is not compatible with Brinemex PDFOne Java");
				}
				initialized = true;
			}
			catch (Throwable ex) {
				initialized = false;
			}
		}
		// Parses the first three characters of the runtime version: "1.8.0_292" gives 1.8 and
		// "1.5.0_22" gives 1.5. A missing, blank or non-numeric prefix falls back to 1.5.
		String runtime = System.getProperty("java.runtime.version");
		if (runtime == null || runtime.trim().equals("")) {
			javaRuntimeVersion = defaultJavaRuntimeVersion;
		}
		else {
			try {
				javaRuntimeVersion = Float.parseFloat(runtime.substring(0, 3));
			}
			catch (NumberFormatException e) {
				javaRuntimeVersion = defaultJavaRuntimeVersion;
			}
		}

	}

	/**
	 * Builds the scroll pane, pan cursors, split pane and thread pool, but adds none of them to
	 * this panel: the viewer stays empty until applyDocument attaches the scroll pane. Nearly
	 * every other method uses pageContainer, scrollPane and the handlers created here.
	 */
	public PdfViewer() {

		setLayout(new BorderLayout());
		pageRenderers = new ArrayList();

		/*
		 * Setting page display settings.
		 */
		PdfViewerPageDisplaySettings displaySettings = new PdfViewerPageDisplaySettings();
		// Layout, DPI and custom column count start from a fresh PdfViewerPageDisplaySettings. The
		// DPI read here is replaced by 96 further down.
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
		// pageConstraints gets a clone because the layout code edits its insets page by page;
		// pageInsets keeps the settings' own object.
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
		// Block increment 100 and unit increment 14 pixels are starting values. componentResized
		// and relayout later change the block increments to about one visible screen.
		scrollPane.getVerticalScrollBar().setBlockIncrement(100);
		scrollPane.getVerticalScrollBar().setUnitIncrement(14);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(14);

		// Both scroll bars report to adjustmentValueChanged, which keeps currentPage in step with
		// the scroll position.
		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);

		// The vertical bar's model is replaced by a PdfViewerVSBBoundedRangeModel seeded with the
		// old value, extent, minimum and maximum, so the bar keeps its position across the swap.
		BoundedRangeModel rangeModel = scrollPane.getVerticalScrollBar()
				.getModel();
		JScrollBar scrl = scrollPane.getVerticalScrollBar();

		scrollModel = new PdfViewerVSBBoundedRangeModel(this, scrl, rangeModel
				.getValue(), rangeModel.getExtent(), rangeModel.getMinimum(),
				rangeModel.getMaximum());
		scrl.setModel(scrollModel);

		// JViewport reads the EnableWindowBlit client property to choose its blit scroll mode.
		scrollPane.getViewport().putClientProperty("EnableWindowBlit",
				Boolean.TRUE);

		// Mouse presses, drags and releases on the scroll pane drive drag panning of the pages.
		scrollPane.addMouseListener(this);
		scrollPane.addMouseMotionListener(this);

		// Mouse wheel scrolling is handled by this viewer
		scrollPane.setWheelScrollingEnabled(false);
		scrollPane.addMouseWheelListener(this);

		// Both pan cursors must be created for panCursorsCreated to become true. A missing icon
		// resource fails in ImageIcon and leaves panCursorsCreated false.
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
			panCursorsCreated = true;

		}
		catch (Exception ed) {
			panCursorsCreated = false;
		}

		initTabbedPane();

		// The loadDocument overloads later set documentPath to the given password or to an empty
		// string.
		documentPath = "";
		pageView = PAGEVIEW_ACTUAL_SIZE;
		// This DPI of 96 overrides the settings value read above. dpiScale is recomputed with it,
		// because all fit-zoom formulas divide by it.
		dpi = DPI_96;
		dpiScale = dpi / 72.0;

		try {
			Class cls = Class.forName("java.awt.Component");
			cls.getMethod("getMousePosition", null);
		}
		catch (Exception ex) {
		}

		// Resize events re-apply the page view, so the fit modes follow the window size.
		addComponentListener(this);

		// Both handlers keep a reference to this viewer. The password handler is attached to each
		// PdfDocument that a loadDocument overload creates.
		documentChangeHandler = new PdfViewerDocumentChangeHandler(this);
		passwordHandler = new PdfViewerPasswordHandler(this);
		cachedPages = new Hashtable();
		// The pool is created here, and applyDocument creates it again only if dispose has set it
		// to null.
		initThreadPool();

	}

	/**
	 * Creates the rendering pool lazily, so a viewer whose pool was stopped and dropped by dispose
	 * gets a fresh pool on its next document load.
	 */
	private void initThreadPool() {
		if (threadPool == null) {
			threadPool = new PdfViewerThreadPool(threadPoolSize);
		}
	}

	/**
	 * Prepares the split pane and the vertical-tab pane that later holds the outline viewer;
	 * neither is added here, because applyDocument and showNavigationPanel decide whether the
	 * split pane is used. The mouse listener lets a press on the outline tab toggle the divider in
	 * mousePressed.
	 */
	private void initTabbedPane() {
		splitPane = new JSplitPane();
		splitPane.setBackground(Color.GRAY);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(dividerSize);
		splitPane.setResizeWeight(0.0);
		splitPane.setContinuousLayout(true);

		tabbedPane = new JTabbedPane();
		// A zero minimum size lets the divider collapse the tab pane completely.
		tabbedPane.setMinimumSize(new Dimension(0, 0));
		tabbedPane.setTabPlacement(JTabbedPane.LEFT);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		tabbedPane.addMouseListener(this);

	}

	/**
	 * Builds fresh default display settings and copies their layout, DPI and column count into the
	 * fields without laying anything out. The caller decides whether to keep the returned object.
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
	 * Sets the vertical block increment to the scroll pane's visible height minus the horizontal
	 * bar's height, so one Page Down moves by about a screen: a 700 pixel pane with a 15 pixel bar
	 * pages by 685. The horizontal increment is computed the same way. Re-applying the page view
	 * is deferred with invokeLater so that it measures the resized area.
	 */
	public void componentResized(ComponentEvent e) {
		scrollPane.getVerticalScrollBar().setBlockIncrement(
				scrollPane.getVisibleRect().height
						- scrollPane.getHorizontalScrollBar().getSize().height);
		scrollPane.getHorizontalScrollBar().setBlockIncrement(
				scrollPane.getHorizontalScrollBar().getVisibleAmount()
						- scrollPane.getVerticalScrollBar().getSize().width);
		final PdfViewer viewPdf = this;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				try {
					// setPageView with the current view recomputes the fit-page or fit-width zoom
					// for the new size. Auto-fit layouts also recount how many columns fit.
					viewPdf.setPageView(viewPdf.getPageView());
					if (viewPdf.pageLayout == PdfViewer.LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW) {
						viewPdf.refitPageLayout();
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

	/**
	 * A fixed 100 by 100 pixel preference, so the enclosing layout, not the document, decides the
	 * viewer's size.
	 */
	public Dimension preferredSize() {
		return new Dimension(100, 100);
	}

	public Dimension getPreferredSize() {
		return preferredSize();
	}

	/**
	 * Rebuilds pageContainer and scrollPane with the constructor's settings, replacing the old
	 * objects without removing them from this panel. The new page container is empty, so the new
	 * scroll pane still has to be added and the pages laid out again.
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
			panCursorsCreated = true;

		}
		catch (Exception ed) {
			panCursorsCreated = false;
		}
	}

	/**
	 * Swaps in a caller-supplied scroll pane. The mouse listeners leave the old pane, and the page
	 * container moves into the new pane's viewport. The new pane gets the same increments,
	 * adjustment listeners, vertical model and mouse handling as the built-in one, and it replaces
	 * the old pane in the CENTER of this panel.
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

	/**
	 * In the continuous layouts, vertical scrolling updates the current page on every change.
	 * While the thumb is being dragged (valueIsAdjusting), only the repaint-pending flag is set;
	 * once it settles, the view is repainted and preparePages is queued. The single-page and
	 * side-by-side layouts are skipped here. Horizontal scrolling updates the page in all but the
	 * single-page layout, and it queues rendering only for grids of more than two columns.
	 */
	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {

		if (adjustmentEvent.getSource() == scrollPane.getVerticalScrollBar()
				&& !pageRenderers.isEmpty() && currentPage > 0) {
			if (pageLayout != LAYOUT_SINGLE_PAGE
					&& pageLayout != LAYOUT_SIDE_BY_SIDE) {
				updateCurrentPage();
				if (adjustmentEvent.getValueIsAdjusting() == true) {
					changingZoom = true;
				}
				else {
					scheduleRepaint();
				}

				if (adjustmentEvent.getValueIsAdjusting() == false) {
					// preparePages runs later on the event thread, after updateCurrentPage has
					// already stored the page for the settled position.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							viewPdf.preparePages();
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
				if (pageColumns > 2) {

					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							viewPdf.preparePages();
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

		// currentPage is 1-based and the renderer list is 0-based, so i is the list index of the
		// current page.
		int i = currentPage - 1;
		PdfViewerPageRenderer processedPage = (PdfViewerPageRenderer) pageRenderers
				.get(i);
		JPanel p = (JPanel) processedPage.getParent();
		GridBagLayout gb = (GridBagLayout) p.getLayout();
		GridBagConstraints constraints = gb.getConstraints(processedPage);

		Rectangle r = pageContainer.getVisibleRect();
		// location is the page's bottom edge plus its bottom inset in pageContainer coordinates:
		// the row panel's y, plus the renderer's y within it, plus the height, plus the inset. Row
		// at 0, page at 1210, height 1100 and inset 10 give 2320.
		location = p.getLocation().y + processedPage.getLocation().y
				+ processedPage.getSize().height + constraints.insets.bottom; // bottom

		// tempLoc is the page's top minus its top inset, the scroll value that shows the page with
		// its gap.
		int tempLoc = p.getLocation().y + processedPage.getLocation().y
				- constraints.insets.top;

		// When the view bottom (y + visible height) passes this page's bottom and a next page
		// exists, the view scrolls so that the next page's top inset sits at the view top.
		if (y + r.height > location && i + 1 < pageRenderers.size()) {

			processedPage = (PdfViewerPageRenderer) pageRenderers.get(i + 1);
			p = (JPanel) processedPage.getParent();
			gb = (GridBagLayout) p.getLayout();
			constraints = gb.getConstraints(processedPage);

			tempLoc = processedPage.getLocation().y + p.getLocation().y
					- constraints.insets.top;
			scrollPane.getVerticalScrollBar().setValue(tempLoc);
		}
		else {
			// Otherwise, when the view top is above this page's top, the view goes back. A
			// previous page shorter than the view is shown through previousPage. A taller one is
			// scrolled so that its bottom edge meets the view bottom, and that scroll is deferred
			// to the event queue.
			if (r.y < tempLoc && i - 1 >= 0) {

				processedPage = (PdfViewerPageRenderer) pageRenderers
						.get(i - 1);
				p = (JPanel) processedPage.getParent();
				gb = (GridBagLayout) p.getLayout();
				constraints = gb.getConstraints(processedPage);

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
				// This is the previous page's bottom plus its inset, minus the visible height:
				// bottom 2320 with a 700 pixel view gives 1620.
				tempLoc = p.getLocation().y + processedPage.getLocation().y
						+ processedPage.getSize().height + constraints.insets.bottom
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
		GridBagConstraints constraints = gb.getConstraints(processedPage);

		Rectangle r = pageContainer.getVisibleRect();
		location = p.getLocation().y + processedPage.getLocation().y
				+ processedPage.getSize().height + constraints.insets.bottom; // bottom

		// tempLoc is the largest scroll value that keeps the page bottom (plus its inset) at or
		// below the view bottom. Bottom 2320 and a 700 pixel view give 1620, so y = 1800 is cut to
		// 1620 while y = 1500 is used as given.
		int tempLoc = location - r.height;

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

  /**
   * Side-by-side counterpart of scrollToPageTop: from the new vertical offset, it decides whether
   * the view has left the current page pair and, if so, moves to the next or previous pair. It
   * handles three cases: the lone cover page, a lone left-hand last page, and a normal pair
   * bounded by the higher top and lower bottom of its two pages. Moves go through nextPage,
   * previousPage or setCurrentPage(currentPage + 2), or they set both scroll bars so that a page's
   * bottom-left corner meets the view's bottom-left.
   */
  protected final void scrollToAdjacentPage(int yOffset)
  {
  	int currentPageNo = -1;
  	
  	currentPageNo = currentPage-1;
  	
  	PdfViewerPageRenderer pdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo);

  	JPanel pageRenderingPanelParent = (JPanel) pdfViewerPageRenderer.getParent();
  	GridBagLayout pageRenderingPanelGBLayout = (GridBagLayout) pageRenderingPanelParent.getLayout();
    
    GridBagConstraints constraints = pageRenderingPanelGBLayout.getConstraints(pdfViewerPageRenderer);

    Rectangle visibleRect = pageContainer.getVisibleRect();
    

    // bottomMostPoint and topMostPoint are the current page's bottom plus bottom inset and its top
    // minus top inset, in pageContainer coordinates.
    int bottomMostPoint = pageRenderingPanelParent.getLocation().y + pdfViewerPageRenderer.getLocation().y + pdfViewerPageRenderer.getSize().height + 
          constraints.insets.bottom;

    int topMostPoint = pageRenderingPanelParent.getLocation().y + pdfViewerPageRenderer.getLocation().y - 
          constraints.insets.top;
  	
    // isRightHandPage is true when currentPage is odd with a cover page and even without one.
    // With pairs 1 | 2-3 | 4-5 (cover) or 1-2 | 3-4 (no cover), it marks the second page of a pair.
    boolean isRightHandPage = false;
    if(isShowCoverPageDuringSideBySide())
    {
    	if(currentPage%2==0)
    	{
    		isRightHandPage = false;
    	}
    	else
    	{
    		isRightHandPage = true;
    	}
    }
    else
    {
    	if(currentPage%2==0)
        {
        	isRightHandPage = true;
        }
    	else
    	{
    		isRightHandPage = false;
    	}
    }
    // For the lone cover page, only a downward exit is handled. Page 1 counts as a right-hand page
    // in cover mode (it is odd), so crossing its bottom always takes the nextPage branch.
    if(isShowCoverPageDuringSideBySide()&&(currentPage==1))
    {
      if ((yOffset + visibleRect.height > bottomMostPoint) &&
         ((currentPageNo + 1) < pageRenderers.size()))
      {
        PdfViewerPageRenderer nxtPdfViewerPageRenderer = null;
        nxtPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo+1);

        if(((nxtPdfViewerPageRenderer.getSize().height >= visibleRect.height) && (nxtPdfViewerPageRenderer.getSize().width >= visibleRect.width)) || isRightHandPage==true)
        {
          try { nextPage(); }
          catch (Exception ex) { notifyRenderError(ex); }
        }
        else
        {
	      try 
	      {
	      	setCurrentPage(currentPage+2);
	      }
	      catch (Exception ex) 
	      {
	    	  notifyRenderError(ex);
	      }
        }
      }
    }
    else if ((currentPage==document.getPageCount())&&(isRightHandPage==false))
    {
      if (visibleRect.y < topMostPoint && (currentPageNo - 1) >= 0)
      {
        PdfViewerPageRenderer previousPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo-1);
        JPanel previousRenderingPanelParent = (JPanel) previousPdfViewerPageRenderer.getParent();
        GridBagLayout previousRenderingPanelGBLayout = (GridBagLayout) previousRenderingPanelParent.getLayout();
        GridBagConstraints previousPageConstraints = previousRenderingPanelGBLayout.getConstraints(previousPdfViewerPageRenderer);
        
        if(previousPdfViewerPageRenderer.getSize().height < visibleRect.height)
        {
	      try 
	      {
	      	previousPage(); 
	      }
	      catch (Exception ex) 
	      { 
	    	  notifyRenderError(ex); 
	      }
        }
        else if(isRightHandPage==true)
        {
        	if((pdfViewerPageRenderer.getSize().height >= visibleRect.height) && (pdfViewerPageRenderer.getSize().width >= visibleRect.width)
        			&& (pdfViewerPageRenderer.getVisibleRect().x > 0))
        	{
        	    int verticalOffset = previousRenderingPanelParent.getLocation().y + previousPdfViewerPageRenderer.getLocation().y + previousPdfViewerPageRenderer.getSize().height + 
        	          previousPageConstraints.insets.bottom - visibleRect.height;
        	    int horizontalOffset = previousRenderingPanelParent.getLocation().x + previousPdfViewerPageRenderer.getLocation().x - previousPageConstraints.insets.left;
        	    
        	    final int targetY = verticalOffset;
        	    final int targetX = horizontalOffset;
        	    SwingUtilities.invokeLater(new Runnable()
	        	{
	              public void run()
	              {
	              	scrollPane.getVerticalScrollBar().setValue(targetY);
	              	scrollPane.getHorizontalScrollBar().setValue(targetX);
	              }
	            });
        	}
        	else
        	{
        		PdfViewerPageRenderer pdfViewerSecondPageRenderer = null;
        	    pdfViewerSecondPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo-2);

        	    JPanel secondRenderingPanelParent = (JPanel) pdfViewerSecondPageRenderer.getParent();
        	    GridBagLayout secondRenderingPanelGBLayout = (GridBagLayout) secondRenderingPanelParent.getLayout();
        	    GridBagConstraints secondPageConstraints = secondRenderingPanelGBLayout.getConstraints(pdfViewerSecondPageRenderer);
        	    
        	    int verticalOffset = secondRenderingPanelParent.getLocation().y + pdfViewerSecondPageRenderer.getLocation().y + pdfViewerSecondPageRenderer.getSize().height + 
        	          secondPageConstraints.insets.bottom - visibleRect.height;
        	    int horizontalOffset = secondRenderingPanelParent.getLocation().x + pdfViewerSecondPageRenderer.getLocation().x - secondPageConstraints.insets.left;
        	    
        	    final int targetY = verticalOffset;
        	    final int targetX = horizontalOffset;
        	    SwingUtilities.invokeLater(new Runnable()
	        	{
	              public void run()
	              {
	            	scrollPane.getVerticalScrollBar().setValue(targetY);
	                scrollPane.getHorizontalScrollBar().setValue(targetX);
	              }
	            });
        	}
        }
        else
        {
        	// The scroll target is the previous page's bottom plus its inset minus the visible
        	// height, and its left edge minus its left inset. Both values are set later on the
        	// event thread.
        	int verticalOffset = previousRenderingPanelParent.getLocation().y + previousPdfViewerPageRenderer.getLocation().y + previousPdfViewerPageRenderer.getSize().height + 
        	          previousPageConstraints.insets.bottom - visibleRect.height;
        	int horizontalOffset = previousRenderingPanelParent.getLocation().x + previousPdfViewerPageRenderer.getLocation().x - previousPageConstraints.insets.left;
        	
        	final int targetY = verticalOffset;
    	    final int targetX = horizontalOffset;
    	    SwingUtilities.invokeLater(new Runnable()
        	{
              public void run()
              {
              	scrollPane.getVerticalScrollBar().setValue(targetY);
              	scrollPane.getHorizontalScrollBar().setValue(targetX);
              }
            });
        }
      }
    }
    else
    {
    	int partnerPage = 0;
    	// A left-hand page pairs with the next page, and a right-hand page pairs with the previous
    	// one.
    	if(isRightHandPage==false)
    	{
    		partnerPage = currentPage+1;
    	}
    	else
    	{
    		partnerPage = currentPage-1;
    	}
    	
    	// partnerPage is the other page of the current pair, e.g. page 4 for page 5
    	// without a cover page. Its constraints and parent offset are taken from the current
    	// page's row panel, so both pages must sit in that same row.
    	PdfViewerPageRenderer partnerPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(partnerPage-1);
    	GridBagConstraints partnerPageConstraints = pageRenderingPanelGBLayout.getConstraints(partnerPdfViewerPageRenderer);
    	int partnerBottomMostPoint = pageRenderingPanelParent.getLocation().y + partnerPdfViewerPageRenderer.getLocation().y + partnerPdfViewerPageRenderer.getSize().height + 
    	          partnerPageConstraints.insets.bottom;
    	int partnerTopMostPoint = pageRenderingPanelParent.getLocation().y + partnerPdfViewerPageRenderer.getLocation().y - partnerPageConstraints.insets.top;
    	
    	// bounds of the row holding both pages shown side by side
    	bottomMostPoint = partnerBottomMostPoint>bottomMostPoint?partnerBottomMostPoint:bottomMostPoint;
    	
    	topMostPoint = partnerTopMostPoint<topMostPoint?partnerTopMostPoint:topMostPoint;
    	
		// Leaving the pair downward: nextPage is queued when the current page is right-hand or
		// when the next page fills the view. Otherwise setCurrentPage jumps two pages, from the
		// left page of one pair to the left page of the next (3 to 5 without a cover, 2 to 4 with
		// one).
		if (yOffset + visibleRect.height > bottomMostPoint)
		{
		  PdfViewerPageRenderer nxtPdfViewerPageRenderer = null;
		  nxtPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo + 1);

		  if(((nxtPdfViewerPageRenderer.getSize().height >= visibleRect.height) && (nxtPdfViewerPageRenderer.getSize().width >= visibleRect.width)) || isRightHandPage==true)
		  {
			  SwingUtilities.invokeLater(new Runnable()
			  {
				public void run()
				{
					try { nextPage(); }
				    catch (Exception ex) { notifyRenderError(ex); }
				}
			  });
		  }
		  else
		  {
		      try 
		      {
		      	setCurrentPage(currentPage+2);
		      }
		      catch (Exception ex) 
		      {
		    	  notifyRenderError(ex);
		      }
		  }
		}
		else if (yOffset < topMostPoint)
		{
			// Leaving upward: a previous page shorter than the view is shown with previousPage.
			// For a right-hand page that fills the view and is scrolled right (visible x > 0), the
			// view goes to its left partner's bottom-left corner. Otherwise it goes to the
			// bottom-left of the page two back, which is in the same column one row up. For a
			// left-hand page, the page before it gets the same bottom-left treatment.
			PdfViewerPageRenderer previousPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo - 1);
		    JPanel previousPageRenderingPanelParent = (JPanel) previousPdfViewerPageRenderer.getParent();

		    GridBagLayout previousPageRenderingPanelGBLayout = (GridBagLayout) previousPageRenderingPanelParent.getLayout();
		    GridBagConstraints previousPageConstraints = previousPageRenderingPanelGBLayout.getConstraints(previousPdfViewerPageRenderer);
			if(previousPdfViewerPageRenderer.getSize().height < visibleRect.height)
			{
		      try 
		      { 
		    	previousPage(); 
		      }
		      catch (Exception ex) 
		      { 
		    	notifyRenderError(ex); 
		      }
			}
			else if(isRightHandPage==true)
		    {
		    	if((pdfViewerPageRenderer.getSize().height >= visibleRect.height) && (pdfViewerPageRenderer.getSize().width >= visibleRect.width)
		    			&& (pdfViewerPageRenderer.getVisibleRect().x > 0))
		    	{
	        	    int verticalOffset = previousPageRenderingPanelParent.getLocation().y + previousPdfViewerPageRenderer.getLocation().y + previousPdfViewerPageRenderer.getSize().height + 
	        	          previousPageConstraints.insets.bottom - visibleRect.height;
	        	    int horizontalOffset = previousPageRenderingPanelParent.getLocation().x + previousPdfViewerPageRenderer.getLocation().x - previousPageConstraints.insets.left;
	        	    
	        	    final int targetY = verticalOffset;
	        	    final int targetX = horizontalOffset;
	        	    SwingUtilities.invokeLater(new Runnable()
		        	{
		              public void run()
		              {
		            	scrollPane.getVerticalScrollBar().setValue(targetY);
		                scrollPane.getHorizontalScrollBar().setValue(targetX);
		              }
		            });
		    	}
		    	else
		    	{
	        		PdfViewerPageRenderer pdfViewerSecondPageRenderer = null;
	        	    pdfViewerSecondPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo-2);

	        	    JPanel secondRenderingPanelParent = (JPanel) pdfViewerSecondPageRenderer.getParent();
	        	    GridBagLayout secondRenderingPanelGBLayout = (GridBagLayout) secondRenderingPanelParent.getLayout();
	        	    GridBagConstraints secondPageConstraints = secondRenderingPanelGBLayout.getConstraints(pdfViewerSecondPageRenderer);
	        	    
	        	    int verticalOffset = secondRenderingPanelParent.getLocation().y + pdfViewerSecondPageRenderer.getLocation().y + pdfViewerSecondPageRenderer.getSize().height + 
	        	          secondPageConstraints.insets.bottom - visibleRect.height;
	        	    int horizontalOffset = secondRenderingPanelParent.getLocation().x + pdfViewerSecondPageRenderer.getLocation().x - secondPageConstraints.insets.left;
	        	    
	        	    // In this branch, unlike the others, both scroll values are set at once rather
	        	    // than through invokeLater.
	        	    scrollPane.getVerticalScrollBar().setValue(verticalOffset);
	        	    scrollPane.getHorizontalScrollBar().setValue(horizontalOffset);
		    	}
		    }
			else
			{
		    	int verticalOffset = previousPageRenderingPanelParent.getLocation().y + previousPdfViewerPageRenderer.getLocation().y + previousPdfViewerPageRenderer.getSize().height + 
        	          previousPageConstraints.insets.bottom - visibleRect.height;
        	    int horizontalOffset = previousPageRenderingPanelParent.getLocation().x + previousPdfViewerPageRenderer.getLocation().x - previousPageConstraints.insets.left;

        	    final int targetY = verticalOffset;
        	    final int targetX = horizontalOffset;
        	    SwingUtilities.invokeLater(new Runnable()
	        	{
	              public void run()
	              {
	            	scrollPane.getVerticalScrollBar().setValue(targetY);
	            	scrollPane.getHorizontalScrollBar().setValue(targetX);
	              }
	            });
			}
			
		}
    }
    
  }

  
  /**
   * Clamps a scroll to the given page the way scrollToPage does. A page no taller than the view
   * just becomes current; otherwise yOffset is used, up to where the page bottom plus its inset
   * meets the view bottom. A bottom of 2320 in a 700 pixel view caps yOffset at 1620.
   */
  protected final void scrollToPage2(int yOffset, int pageNumber)
  {
	  
    PdfViewerPageRenderer pdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageNumber-1);
    
    JPanel pageRenderingPanelParent = (JPanel) pdfViewerPageRenderer.getParent();
  	GridBagLayout pageRenderingPanelGBLayout = (GridBagLayout) pageRenderingPanelParent.getLayout();
    
    GridBagConstraints constraints = pageRenderingPanelGBLayout.getConstraints(pdfViewerPageRenderer);
    
    Rectangle visibleRect = pageContainer.getVisibleRect();
    
    int bottomMostPoint = pageRenderingPanelParent.getLocation().y + pdfViewerPageRenderer.getLocation().y + pdfViewerPageRenderer.getSize().height + 
          constraints.insets.bottom;
    int topMostPoint = bottomMostPoint - visibleRect.height;
    
    if (pdfViewerPageRenderer.getSize().height <= visibleRect.height)
    {
      try { setCurrentPage(pageNumber); }
      catch (Exception ex) { notifyRenderError(ex); }
      return;
    }

    if (yOffset < topMostPoint)
    {
      scrollPane.getVerticalScrollBar().setValue(yOffset);
      return;
    }
    scrollPane.getVerticalScrollBar().setValue(topMostPoint);
  }
  
  // Keeps the pages around the current one cached and renders the missing ones
  private synchronized void preparePages()
  {
	  if (pageRenderers.isEmpty())
    {
      return;
    }
    // Nothing happens until the current page changes, so repeated scroll events on one page do no
    // work.
    if (lastPreparedPage != currentPage)
    {
      lastPreparedPage = currentPage;
      
      // Rendering still running for the old window is stopped with the same requests-off, stop
      // sequence closeDocument uses. Requests are then switched back on so that the new window can
      // be queued.
      threadPool.setCanProcessRequests(false);
      threadPool.stopRequestRunningWorkers();
      threadPool.setCanProcessRequests(true);
      
      // The current page is queued first, ahead of its neighbours.
      if (!cachedPages.containsKey(new Integer(currentPage)))
      {
        renderPage(currentPage);
      }

      // The window runs from four pages before to five pages after the current page, clipped to
      // the document. Page 10 of 12 gives pages 6 to 12, and page 2 gives pages 1 to 7.
      int lastVisiblePage = currentPage + 5;
      if (lastVisiblePage > document.getPageCount())
      {
        lastVisiblePage = document.getPageCount();
      }
      int firstVisiblePage = currentPage - 4;
      if (firstVisiblePage < 1)
      {
        firstVisiblePage = 1;
      }

      ArrayList bufferedPages = new ArrayList();
      bufferedPages.add(new Integer(currentPage));
      for (int p = currentPage + 1; p <= lastVisiblePage; p++)
      {
        bufferedPages.add(new Integer(p));
      }
      for (int p = firstVisiblePage; p < currentPage; p++)
      {
        bufferedPages.add(new Integer(p));
      }

      // Keys outside the window are collected first and removed in a second loop, because removing
      // from the Hashtable while iterating its key set would throw
      // ConcurrentModificationException.
      ArrayList removeKeys = new ArrayList();
      for (Iterator i = cachedPages.keySet().iterator(); i.hasNext(); )
      {
        Object o = i.next();
        if (!bufferedPages.contains(o))
        {
          removeKeys.add(o);
        }
      }
      for (Iterator i = removeKeys.iterator(); i.hasNext(); )
      {
        Object o = i.next();
        cachedPages.remove(o);
      }

      // Following pages are queued before preceding ones, and only pages without a cache entry are
      // queued.
      for (int p = currentPage + 1; p <= lastVisiblePage; p++)
      {
        if (!cachedPages.containsKey(new Integer(p)))
        {
          renderPage(p);
        }
      }

      for (int p = firstVisiblePage; p < currentPage; p++)
      {
        if (!cachedPages.containsKey(new Integer(p)))
        {
          renderPage(p);
        }
      }
    }
  }

  /**
   * Asks the page's renderer to queue its rendering; numbers outside 1..page count are ignored. An
   * InterruptedException from requestRendering goes to the render error handler.
   */
  private void renderPage(int pageNumber)
  {
    if ((pageNumber < 1) || pageNumber > document.getPageCount())
      return;
    try
    {
      int i = pageNumber - 1;
      PdfViewerPageRenderer pdfViewerPageRenderer = 
	(PdfViewerPageRenderer) pageRenderers.get(i);
      pdfViewerPageRenderer.requestRendering();
    }
    catch (InterruptedException ex) { notifyRenderError(ex); }
  }

  /**
   * Returns a copy so that callers may change insets.top and insets.bottom for one page, as the
   * centring code does, without touching pageInsets or noGapInsets.
   */
  private Insets getPageInsets()
  {
    if (isShowGapsBetweenPages())
      return (Insets)pageInsets.clone();
    return (Insets)noGapInsets.clone();
  }

  /**
   * Derives the current page from what is visible. It walks the row panels of pageContainer and
   * skips those with an empty visible rectangle, adding their heights and page counts to running
   * totals. In the first visible panel, it takes the grid cell at the scroll position and turns it
   * into a page number (row × pageColumns + column, plus the pages of earlier panels). If that
   * page is only partly visible, a later fully visible page, or the one showing the largest area,
   * is chosen. The result is stored in currentPage and sent to the change handler.
   */
  protected final void updateCurrentPage()
  {


    JPanel pageRowPanel = null;
    int topPageNumber = 0;
    int totalHeight = 0;
    Rectangle pageRowRectangle = null;
    PdfViewerPageRenderer viewerPageRenderer = null;
    Point gridBagPoint = null;

    Rectangle visibleRect = pageContainer.getVisibleRect();

    for (int i = 0; i < pageContainer.getComponentCount(); i++)
    {
      pageRowPanel = (JPanel)pageContainer.getComponent(i);
      int pageCounter = pageRowPanel.getComponentCount();
      if (pageRowPanel == null)
        continue;

      pageRowRectangle = pageRowPanel.getVisibleRect();
      // An invisible panel adds all its pages and its height to the totals used for the panels
      // below it.
      if (pageRowRectangle.width == 0 && pageRowRectangle.height == 0)
      {
        totalHeight += pageRowPanel.getHeight();
        topPageNumber += pageCounter;
        continue;
      }

      GridBagLayout pageRowGBLayout = (GridBagLayout)pageRowPanel.getLayout();
      Point pageRowOriginPoint = pageRowGBLayout.getLayoutOrigin();
      pageRowOriginPoint.y += totalHeight;

      int newXval=scrollPane.getHorizontalScrollBar().getValue();
      int newYval=scrollPane.getVerticalScrollBar().getValue();
      // GridBagLayout.location maps a point in the panel to the grid cell containing it.
      // Subtracting totalHeight turns the scroll position into the panel's own coordinates.
      gridBagPoint = pageRowGBLayout.location(newXval, 
    	      newYval - totalHeight);
      
      int pageNumber=0;
      
      int pageNumberRemove = 0;
      // With a cover page in a two-column side-by-side layout, the first row holds only page 1, in
      // column 1, so one is subtracted. Cell (1,0) gives 0×2 + 2 − 1 = 1, and cell (0,1) gives 1×2
      // + 1 − 1 = 2.
      if (isShowCoverPageDuringSideBySide())
      {
      	if (pageColumns == 2 && 
      			(pageLayout == LAYOUT_SIDE_BY_SIDE_CONTINUOUS ||
      					pageLayout == LAYOUT_SIDE_BY_SIDE))
      	{
      		pageNumberRemove = -1;
      	}
      }
      
      // In the first panel, cell (x,y) maps to y × pageColumns + x + 1: cell (1,3) with two
      // columns is page 8. A page number of 0 is raised to 1 below.
      if (topPageNumber > 0)
        pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
		  + gridBagPoint.x) + pageNumberRemove;
      else
        pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
	      + (gridBagPoint.x + 1)) + pageNumberRemove;
     

      if (pageNumber == 0)
      {
        pageNumber = 1;
      }
      
      // The last page, or any number past it, is taken as the document's last page without the
      // visibility search.
      if(pageNumber<document.getPageCount()){
      	
  	  	    
      	viewerPageRenderer = 
	        (PdfViewerPageRenderer)pageRenderers.get(pageNumber - 1);
        
        Rectangle rect = viewerPageRenderer.getVisibleRect();
        
        
        Dimension d = viewerPageRenderer.getSize();
        // Partly visible page: look for a fully visible page or the one with the largest visible area
        if ((rect.width != d.width || rect.height != d.height) && 
	        !rect.equals(visibleRect))
        {
	      // maxRect holds only the size of the best candidate. The search walks cells to the
	      // right, then down a row restarting at the start column. It stops past the last page, at
	      // the first fully visible page, or at an invisible page met right after a row change.
	      Rectangle maxRect = new Rectangle(0, 0, rect.width, rect.height);
	      int p = 0, r = gridBagPoint.y, c = gridBagPoint.x + pageNumberRemove;
	      boolean lastCol = false;
	      while (true)
	      {
	        c++;
	        if (c >= pageColumns)
	        {
	          r++;
	          c = gridBagPoint.x + pageNumberRemove;
	          lastCol = true;
	        }
	        p = topPageNumber > 0 ? topPageNumber + ((r * pageColumns) + c):topPageNumber + ((r * pageColumns) + (c + 1));
	        if (p > document.getPageCount())
	        {
	          break;
	        }
	        viewerPageRenderer = (PdfViewerPageRenderer)pageRenderers.get(p - 1);
	        rect = viewerPageRenderer.getVisibleRect();
	        d = viewerPageRenderer.getSize();
	        if (rect.width == 0 && rect.height == 0)
	        {
	          if (lastCol)
	          {
	            break;
	          }
	          continue;
	        }
	        if (rect.width == d.width && rect.height == d.height)
	        {
	          pageNumber = p;
	          break;
	        }
	        lastCol = false;
	        // A candidate wins when its visible size does not fit inside the best one's size and
	        // it is taller, or equally tall and wider.
	        if (!maxRect.contains(0, 0, rect.width, rect.height) && 
		        (maxRect.height < rect.height || 
		         maxRect.height == rect.height && maxRect.width < rect.width))
	        {
	          pageNumber = p;
	          maxRect = new Rectangle(0, 0, rect.width, rect.height);
	        }
	      }
        }
      }else{
    	  pageNumber = document.getPageCount();
      }
      currentPage = pageNumber;
      
      // All three notifications are sent on every call, even when the page did not change.
      if (changeHandler != null)
      {
	    changeHandler.onPageChange(this, getCurrentPage());
        changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(), getPageView());
        changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(),getPageView(), getPageLayout(), getPageColumnsCustomCount(),isShowGapsBetweenPages(), isShowCoverPageDuringSideBySide(), isShowPageBordersWhenNoPageGaps()); 
      }
      
      pageContainer.requestFocusInWindow();
	  
      // Only the first visible row panel is examined.
      break;
    }
    return;
  }

  /**
   * Returns the page whose grid cell contains the point at vertical offset yOffset and the current
   * horizontal scroll position. It finds the row panel whose cumulative bottom reaches yOffset,
   * converts the offset into that panel's coordinates, and turns the cell into a page number as
   * updateCurrentPage does, without the cover-page adjustment. Values past the end become the last
   * page, and if no panel reaches yOffset, currentPage is returned.
   */
  protected final int getPageAtOffset(int yOffset)
  {

    JPanel pageRowPanel = null;
    int totalHeight = 0, topPageNumber = 0;
    int pageNumber = this.currentPage;
    Point gridBagPoint = null;

    for (int i = 0; i < pageContainer.getComponentCount(); i++)
    {
      pageRowPanel = (JPanel)pageContainer.getComponent(i);
      int pageCounter = pageRowPanel.getComponentCount();
      if (pageRowPanel == null)
        continue;

      // totalHeight grows inside the test, so after it, maxY = totalHeight − panel height is the
      // top of the matching panel.
      if ((totalHeight += pageRowPanel.getHeight()) >= yOffset)
      {
        int maxY = totalHeight - pageRowPanel.getHeight();
        GridBagLayout pageRowGBLayout = (GridBagLayout)pageRowPanel.getLayout();
        Point pageRowOriginPoint = pageRowGBLayout.getLayoutOrigin();
        pageRowOriginPoint.y += maxY;
        int newXval=scrollPane.getHorizontalScrollBar().getValue();
        gridBagPoint =
	      pageRowGBLayout.location(newXval,
				       yOffset - maxY);
        
        if (topPageNumber > 0)
          pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
	        + gridBagPoint.x);
        else
          pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
	        + (gridBagPoint.x + 1));
        
        if (pageNumber > document.getPageCount())
        {
          pageNumber = document.getPageCount();
        }
        break;
      }
      topPageNumber += pageCounter;
    }
    return pageNumber;
  }

  /**
   * Replaces Swing's wheel scrolling, which is disabled on the scroll pane. Continuous layouts
   * move by unit increment × |units to scroll|, e.g. 14 × 3 = 42 pixels per event. The single-page
   * and side-by-side layouts move by one unit increment, 14 pixels, per event whatever the wheel
   * amount. Events from other sources are ignored.
   */
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    if (e.getSource() == scrollPane)
    {
      int scrollType = e.getScrollType();
      int dW = scrollPane.getVerticalScrollBar().getUnitIncrement();
      switch (scrollType)
      {
        case MouseWheelEvent.WHEEL_UNIT_SCROLL:
        case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
          if (e.getWheelRotation() > 0)
          {
            if (pageLayout != LAYOUT_SINGLE_PAGE && pageLayout != LAYOUT_SIDE_BY_SIDE)
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + dW * Math.abs(e.getUnitsToScroll()));
            else
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + dW);
          }
          else
          {
            if (pageLayout != LAYOUT_SINGLE_PAGE && pageLayout != LAYOUT_SIDE_BY_SIDE)
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() - dW * Math.abs(e.getUnitsToScroll()));
            else
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() - dW);
          }
          break;
          

        default:
      }
    }
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  /**
   * On the scroll pane, in DEFAULT mode and with a document loaded, it records the press position
   * as the drag origin and shows the pressed pan cursor, both on the event queue. A press on the
   * tabbed pane while the outline is selected toggles the divider: any position other than 35 is
   * saved and the divider closes to 35; at 35 it reopens to the saved position, or to 150 the
   * first time. The page view is then re-applied, because the page area changed width.
   */
  public void mousePressed(final MouseEvent e)
  {

    if (e.getSource() == scrollPane)
    {
      // Presses are consumed and ignored while no document is loaded or while mouse interactivity
      // is off.
      if (document == null || dragMode != MOUSE_INTERACTIVITY_MODE_DEFAULT)
      {
        e.consume();
        return;
      }

      SwingUtilities.invokeLater(new Runnable()
      {
	public void run() 
	{
	  // The press position is kept as the drag origin in lastDragX and lastDragY.
	  lastDragX = e.getX();
	  lastDragY = e.getY();
	  if (panCursorsCreated)
	    scrollPane.setCursor(cursor);
	}
      });
    }
    else if ((e.getSource() == tabbedPane)&&tabbedPane.getSelectedComponent() == outlineViewer)
    {
      if (splitPane.getDividerLocation() != 35)
      {
        defaultSplitLocation = splitPane.getDividerLocation();
        splitPane.setDividerLocation(35);
      }
      else
      {
        if (defaultSplitLocation == 35)
          splitPane.setDividerLocation(150);
        else
          splitPane.setDividerLocation(defaultSplitLocation);
      }
      splitPane.validate();
        
      SwingUtilities.invokeLater(new Runnable()
      {
	public void run() 
	{
	  try 
	  {
	    setPageView(getPageView());
	    if (pageLayout == LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW)
              refitPageLayout();
	  }
	  catch (Exception ex) 
	  { notifyRenderError(ex); }
	}
      });
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  /**
   * Restores the open-hand pan cursor after a drag. Unlike mousePressed, it does not check the
   * event source, so releases on the tabbed pane also pass through here.
   */
  public void mouseReleased(MouseEvent e)
  {
    if (document == null || dragMode != MOUSE_INTERACTIVITY_MODE_DEFAULT)
    {
      e.consume();
      return;
    }

    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
	if (panCursorsCreated)
	  scrollPane.setCursor(defaultCursor);
      }
    });
  }

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Pans the pages by the mouse movement since the last drag event. In the single-page and
	 * side-by-side layouts, when the page or pair fits vertically at the view top, only horizontal
	 * panning happens, at once, and the event is consumed. Otherwise the move waits for the event
	 * thread: dragSinglePage or dragFacingPages pin the view to the current page's edges when
	 * needed, in which case the plain move is skipped. updateCurrentPage runs in both cases.
	 */
	public void mouseDragged(final MouseEvent event) {
		if (document != null && dragMode == MOUSE_INTERACTIVITY_MODE_DEFAULT) {
			if (this.getPageLayout() == LAYOUT_SINGLE_PAGE) {
				int pageNo = (this.currentPage) - 1;
				PdfViewerPageRenderer pRenderer = (PdfViewerPageRenderer) pageRenderers
						.get(pageNo);
				Rectangle rect = pRenderer.getVisibleRect();
				// The page counts as fitting when the view starts at its top-left corner and shows
				// its full height, or when the page is shorter than the view.
				if (rect.x == 0
						&& rect.y == 0
						&& (rect.height == pRenderer.getSize().height || pRenderer
								.getSize().height < pageContainer
								.getVisibleRect().height)) {
					if (pageContainer.getSize().width > pageContainer
							.getVisibleRect().width) {
						int newH = scrollPane.getHorizontalScrollBar()
								.getValue();
						// Dragging right moves the content right, so the scroll value drops by the
						// mouse delta: value 300, last x 100 and current x 140 give 260.
						newH -= (event.getX() - lastDragX);
						scrollPane.getHorizontalScrollBar().setValue(newH);
						lastDragX = event.getX();
					}
					event.consume();
					return;
				}
			} else if (this.getPageLayout() == LAYOUT_SIDE_BY_SIDE) {
				boolean isRightHandPage = false;
				if (isShowCoverPageDuringSideBySide()) {
					if ((this.currentPage % 2) != 0) {
						isRightHandPage = true;
					}
				} else {
					if ((this.currentPage % 2) == 0) {
						isRightHandPage = true;
					}
				}
				PdfViewerPageRenderer pRenderer = null;
				int pageNo = (this.currentPage) - 1;
				pRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageNo);
				Rectangle rect = pRenderer.getVisibleRect();

				// A lone page (cover page 1, or a left-hand last page) needs only its own fit; any
				// other page needs both pages of its pair to fit.
				if ((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
						|| (this.currentPage == this.document.getPageCount() && isRightHandPage == false)) {
					if (rect.x == 0 && rect.y == 0
							&& rect.height == pRenderer.getSize().height) {
						if (pageContainer.getSize().width > pageContainer
								.getVisibleRect().width) {
							int newH = scrollPane.getHorizontalScrollBar()
									.getValue();
							newH -= (event.getX() - lastDragX);
							scrollPane.getHorizontalScrollBar().setValue(newH);
							lastDragX = event.getX();
						}
						event.consume();
						return;
					}
				} else { // normal
					PdfViewerPageRenderer partnerRenderer = null;
					int partnerPageNo = 0;
					if (isRightHandPage == false) {
						partnerPageNo = this.currentPage + 1;
					} else {
						partnerPageNo = this.currentPage - 1;
					}
					partnerRenderer = (PdfViewerPageRenderer) pageRenderers
							.get(partnerPageNo - 1);
					Rectangle partnerRect = partnerRenderer.getVisibleRect();
					if (rect.x == 0
							&& rect.y == 0
							&& (rect.height == pRenderer.getSize().height || pRenderer
									.getSize().height < pageContainer
									.getVisibleRect().height)
							&& partnerRect.x == 0
							&& partnerRect.y == 0
							&& (partnerRect.height == partnerRenderer.getSize().height || partnerRenderer
									.getSize().height < pageContainer
									.getVisibleRect().height)) {
						if (pageContainer.getSize().width > pageContainer
								.getVisibleRect().width) {
							int newH = scrollPane.getHorizontalScrollBar()
									.getValue();
							newH -= (event.getX() - lastDragX);
							scrollPane.getHorizontalScrollBar().setValue(newH);
							lastDragX = event.getX();
						}
						event.consume();
						return;
					}
				}
			}

			// The deltas use lastDragX and lastDragY as they stand when this runs. mousePressed
			// stores them through the same event queue, so a press is recorded before the drags
			// queued after it.
			SwingUtilities.invokeLater(new Runnable() {
				private final MouseEvent mouseEvent = event;

				public void run() {
					// newH and newV are the old scroll values minus the mouse movement since the
					// last event.
					int oldH = scrollPane.getHorizontalScrollBar().getValue();
					int oldV = scrollPane.getVerticalScrollBar().getValue();
					int newH = oldH - (mouseEvent.getX() - lastDragX);
					int newV = oldV - (mouseEvent.getY() - lastDragY);

					if (getPageLayout() == LAYOUT_SINGLE_PAGE) {
						boolean didScroll = dragSinglePage(mouseEvent);
						updateCurrentPage();
						if (didScroll) {
							mouseEvent.consume();
							return;
						}
					} else if (pageLayout == LAYOUT_SIDE_BY_SIDE) {
						boolean didScroll = dragFacingPages(mouseEvent);
						updateCurrentPage();
						if (didScroll) {
							mouseEvent.consume();
							return;
						}
					}
					scrollPane.getHorizontalScrollBar().setValue(newH);
					scrollPane.getVerticalScrollBar().setValue(newV);
					lastDragX = mouseEvent.getX();
					lastDragY = mouseEvent.getY();
				}
			});
		} else {
			event.consume();
		}
	}

	/**
	 * Pins a drag to the current page when the page is taller than the view. If the drag would
	 * carry the view bottom past the page bottom (plus its inset), or the view top above the page
	 * top (minus its inset), the vertical value is set to that edge, the horizontal move is
	 * applied, and true is returned. Page bottom 2320 and a 700 pixel view pin the value at 1620.
	 * It returns false when no pinning was needed or when the page fits the view.
	 */
	private boolean dragSinglePage(MouseEvent event) {
		boolean didScroll = false;
		int oldH = scrollPane.getHorizontalScrollBar().getValue();
		int oldV = scrollPane.getVerticalScrollBar().getValue();
		int newH = oldH - (event.getX() - lastDragX);
		int newV = oldV - (event.getY() - lastDragY);
		int pageNo = (this.currentPage) - 1;
		PdfViewerPageRenderer thisRenderer = (PdfViewerPageRenderer) pageRenderers
				.get(pageNo);
		JPanel parent = (JPanel) thisRenderer.getParent();
		if (thisRenderer.getSize().height > pageContainer.getVisibleRect().height) {
			GridBagConstraints thisConstraints = ((GridBagLayout) parent.getLayout())
					.getConstraints(thisRenderer);
			Rectangle rect = pageContainer.getVisibleRect();
			// pageTop starts as the raw top so that pageBottom can add the height and the bottom
			// inset; only then is the top inset subtracted.
			int pageTop = parent.getLocation().y + thisRenderer.getLocation().y;
			int pageBottom = pageTop + thisRenderer.getSize().height
					+ thisConstraints.insets.bottom;
			pageTop -= thisConstraints.insets.top;
			if (newV + rect.height > pageBottom) {
				scrollPane.getVerticalScrollBar().setValue(
						pageBottom - rect.height);
				lastDragY = event.getY();
				scrollPane.getHorizontalScrollBar().setValue(newH);
				lastDragX = event.getX();
				didScroll = true;
			} else if (newV < pageTop) {
				scrollPane.getVerticalScrollBar().setValue(pageTop);
				lastDragY = event.getY();
				scrollPane.getHorizontalScrollBar().setValue(newH);
				lastDragX = event.getX();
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
		// The bounds are the current page alone for the cover page or a left-hand last page, and
		// the union of both pages for a pair. They are checked when the page is taller than the
		// view or belongs to a pair; a lone page that fits the view skips them.
		boolean didScroll = false;
		int oldH = scrollPane.getHorizontalScrollBar().getValue();
		int oldV = scrollPane.getVerticalScrollBar().getValue();
		int newH = oldH - (event.getX() - lastDragX);
		int newV = oldV - (event.getY() - lastDragY);
		int pageNo = (this.currentPage) - 1;
		PdfViewerPageRenderer thisRenderer = (PdfViewerPageRenderer) pageRenderers
				.get(pageNo);
		JPanel parent = (JPanel) thisRenderer.getParent();

		// Right-hand test: with a cover page odd pages are right-hand pages, and without one even
		// pages are.
		boolean isRightHandPage = false;
		if (isShowCoverPageDuringSideBySide()) {
			if ((this.currentPage % 2) != 0) {
				isRightHandPage = true;
			}
		} else {
			if ((this.currentPage % 2) == 0) {
				isRightHandPage = true;
			}
		}
		// keep the drag within the current page or page pair
		if (thisRenderer.getSize().height > pageContainer.getVisibleRect().height
				|| !((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
				|| (this.currentPage == this.document.getPageCount() && isRightHandPage == false))) {
			GridBagConstraints thisConstraints = ((GridBagLayout) parent.getLayout())
					.getConstraints(thisRenderer);
			Rectangle rect = pageContainer.getVisibleRect();
			int pageTop = parent.getLocation().y + thisRenderer.getLocation().y;
			int pageBottom = pageTop + thisRenderer.getSize().height
					+ thisConstraints.insets.bottom;
			pageTop -= thisConstraints.insets.top;
			if ((isShowCoverPageDuringSideBySide() && this.currentPage == 1)
					|| (this.currentPage == this.document.getPageCount() && isRightHandPage == false)) {
				if (newV + rect.height > pageBottom) {
					scrollPane.getVerticalScrollBar().setValue(
							pageBottom - rect.height);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					lastDragX = event.getX();
					didScroll = true;
				} else if (newV < pageTop) {
					scrollPane.getVerticalScrollBar().setValue(pageTop);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					lastDragX = event.getX();
					didScroll = true;
				} else {
					return didScroll;
				}
			} else { // normal
				PdfViewerPageRenderer partnerRenderer = null;

				int partnerPageNo = 0;
				if (isRightHandPage == false) {
					partnerPageNo = this.currentPage + 1;
				} else {
					partnerPageNo = this.currentPage - 1;
				}

				partnerRenderer = (PdfViewerPageRenderer) pageRenderers
						.get(partnerPageNo - 1);
				GridBagConstraints partnerConstraints = ((GridBagLayout) parent
						.getLayout()).getConstraints(partnerRenderer);

				int partnerPageTop = parent.getLocation().y
						+ partnerRenderer.getLocation().y;
				int partnerPageBottom = partnerPageTop
						+ partnerRenderer.getSize().height
						+ partnerConstraints.insets.bottom;
				partnerPageTop -= partnerConstraints.insets.top;

				// The pair's bounds take the higher top and the lower bottom: tops 10 and 60 with
				// bottoms 1210 and 1100 give 10 and 1210, so the drag stops at the edges of the
				// taller page.
				if (partnerPageTop < pageTop)
					pageTop = partnerPageTop;
				if (partnerPageBottom > pageBottom)
					pageBottom = partnerPageBottom;

				if (newV + rect.height > pageBottom) {
					scrollPane.getVerticalScrollBar().setValue(
							pageBottom - rect.height);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					lastDragX = event.getX();
					didScroll = true;
				} else if (newV < pageTop) {
					scrollPane.getVerticalScrollBar().setValue(pageTop);
					lastDragY = event.getY();
					scrollPane.getHorizontalScrollBar().setValue(newH);
					lastDragX = event.getX();
					didScroll = true;
				} else {
					return didScroll;
				}
			}
		}
		// Reached after a clamp, which set didScroll, or when the page needs no clamping; false
		// lets the caller apply the plain drag.
		return didScroll;
	}

	/**
	 * Only pageContainer takes the colour; the row panels keep their gray background. The relayout
	 * is deferred to the event thread.
	 */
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
		// The fit modes compute the zoom from the current visible size and layout. A result of -1
		// (no document or no pages) leaves the zoom unchanged but still records the mode. Any
		// unknown value is stored as PAGEVIEW_CUSTOM without a zoom change. setZoom calls back
		// into this method, and the nested setZoom returns early because the zoom it asks for
		// equals the zoom just stored.
		switch (view) {
		case PAGEVIEW_ACTUAL_SIZE:
			setZoom(100.0);
			this.pageView = view;
			break;
		case PAGEVIEW_FIT_PAGE:
			double fitPageZoom = computeFitPageZoom();
			if (fitPageZoom != -1) {
				setZoom(fitPageZoom);
			}
			this.pageView = view;
			break;
		case PAGEVIEW_FIT_WIDTH:
			double fitWidthZoom = computeFitWidthZoom();
			if (fitWidthZoom != -1) {
				setZoom(fitWidthZoom);
			}
			this.pageView = view;
			break;
		default:
			this.pageView = PAGEVIEW_CUSTOM;
		}

		// Listeners hear about the view only when a document is loaded, and both onChange
		// overloads are called.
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
	 * Records a page view without computing or applying any zoom. applyDocument uses it to take
	 * the view from the document's own layout before the pages are laid out. Unknown values become
	 * PAGEVIEW_CUSTOM.
	 */
	private void applyPageView(int view) {
		switch (view) {
		case PAGEVIEW_ACTUAL_SIZE:
			this.pageView = view;
			break;
		case PAGEVIEW_FIT_PAGE:
			this.pageView = view;
			break;
		case PAGEVIEW_FIT_WIDTH:
			this.pageView = view;
			break;
		default:
			this.pageView = PAGEVIEW_CUSTOM;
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
		// (270 + 90) % 360 wraps to 0. The angle is stored even with no document, and
		// setRotationAngle then applies it to the layout.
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
		// Adding 360 before the modulo keeps the result non-negative: (0 − 90 + 360) % 360 = 270.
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

		// Scroll-model updates are paused while the scroll bars jump and resumed at the end.
		scrollModel.setCanDoValueChange(false);

		if ((this.currentPage + 1) > this.document.getPageCount()) {
		} else {
			// In a multi-column grid with no horizontal scrolling, a whole row is visible, so a
			// step is one row. Page 3 in a three-column grid goes to page 6, or to the last page
			// when page 3 + 3 would pass it.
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
				// Otherwise pages are tried one after another until setCurrentPage, through
				// updateCurrentPage, reports a different current page. This matters when the
				// scroll bar cannot move far enough to bring the next page to the top, as near the
				// end of a document. The loop stops after the last page.
				int oldCurrentPage = this.currentPage;
				int pageNumber = this.currentPage + 1;
				do {
					setCurrentPage(pageNumber);
					pageNumber++;
				} while ((oldCurrentPage == this.currentPage)
						&& (pageNumber <= this.document.getPageCount()));
			}
		}

		// Re-applying the page view recomputes the fit zoom for the new page. In the single-page
		// and side-by-side layouts, fit page depends on the current page.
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
				// One row up in a fully visible multi-column grid: page 6 with three columns goes
				// to page 3, and any result of 0 or below becomes page 1.
				if (((this.currentPage - this.pageColumns) > 0)) {
					setCurrentPage(this.currentPage - this.pageColumns);
				} else {
					setCurrentPage(1);
				}
			} else {
				// The same search as in nextPage, going backwards and ending at page 1.
				int oldCurrentPage = this.currentPage;
				int pageNumber = this.currentPage - 1;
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

		// The scroll target depends on the layout. Single page shows page 1's top (minus its
		// inset) at the left edge. Side by side handles the first pair below. The other layouts
		// use the insets of pageConstraints.
		if (pageRenderers == null || 0 >= pageRenderers.size()) {
		} else {
			// scroll to the location of the first page
			PdfViewerPageRenderer pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(0);
			Container container = pageRenderer.getParent();
			if (this.pageLayout == LAYOUT_SINGLE_PAGE) {

				GridBagConstraints cons = ((GridBagLayout) container
						.getLayout()).getConstraints(pageRenderer);
				scrollPane.getVerticalScrollBar().setValue(
						pageRenderer.getLocation().y
								+ container.getLocation().y
								- cons.insets.top);
				scrollPane.getHorizontalScrollBar().setValue(0);
			} else if (this.pageLayout == LAYOUT_SIDE_BY_SIDE) {
				boolean coverPageOffset = false;
				if (isShowCoverPageDuringSideBySide()) {
					coverPageOffset = true;
				}

				if (isShowCoverPageDuringSideBySide()) {
					GridBagConstraints cons = ((GridBagLayout) container
							.getLayout()).getConstraints(pageRenderer);
					scrollPane.getVerticalScrollBar().setValue(
							pageRenderer.getLocation().y
									+ container.getLocation().y
									- cons.insets.top);
					scrollPane
							.getHorizontalScrollBar()
							.setValue(
									pageRenderer.getLocation().x
											+ container.getLocation().x
											- cons.insets.left - cons.insets.top);
				} else {
					// Without a cover, page 1 pairs with page 2. Page 1's top is shown when both
					// pages are at least as tall as the view, or when page 1 is at least as tall
					// as page 2. Otherwise page 2's top is shown if page 2 fits the view, and if
					// not, the smaller of the two values computed below.
					PdfViewerPageRenderer nextPageRenderer = null;
					int nextPageNumber = 0;
					if (coverPageOffset == false) {
						nextPageNumber = 2;
					} else {
						nextPageNumber = 0;
					}
					nextPageRenderer = (PdfViewerPageRenderer) pageRenderers
							.get(nextPageNumber - 1);
					if ((pageRenderer.getSize().height >= this.pageContainer
							.getVisibleRect().height
							&& nextPageRenderer.getSize().height >= this.pageContainer
									.getVisibleRect().height)
							|| pageRenderer.getSize().height >= nextPageRenderer
									.getSize().height) {
						GridBagConstraints cons = ((GridBagLayout) container
								.getLayout()).getConstraints(pageRenderer);
						scrollPane
								.getVerticalScrollBar()
								.setValue(
										pageRenderer.getLocation().y
												+ container
														.getLocation().y
												- cons.insets.top);
						scrollPane
								.getHorizontalScrollBar()
								.setValue(
										pageRenderer.getLocation().x
												+ container
														.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					} else if (nextPageRenderer.getSize().height <= this.pageContainer
							.getVisibleRect().height) {
						GridBagConstraints cons = ((GridBagLayout) container
								.getLayout()).getConstraints(pageRenderer);
						GridBagConstraints nextCons = ((GridBagLayout) container
								.getLayout())
								.getConstraints(nextPageRenderer);
						scrollPane
								.getVerticalScrollBar()
								.setValue(
										nextPageRenderer.getLocation().y
												+ container
														.getLocation().y
												- nextCons.insets.top);
						scrollPane
								.getHorizontalScrollBar()
								.setValue(
										pageRenderer.getLocation().x
												+ container
														.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					} else {
						GridBagConstraints cons = ((GridBagLayout) container
								.getLayout()).getConstraints(pageRenderer);
						int firstpagetop = pageRenderer.getLocation().y
								+ container.getLocation().y - cons.insets.top;
						GridBagConstraints nextCons = ((GridBagLayout) container
								.getLayout())
								.getConstraints(nextPageRenderer);
						int secondpagebottom = nextPageRenderer.getLocation().y
								+ container.getLocation().y
								+ nextPageRenderer.getSize().height
								+ nextCons.insets.bottom;

						// This takes the smaller of page 1's top and the value that puts page 2's
						// bottom at the view bottom. Top 10 and bottom 1500 with a 900 pixel view
						// give min(600, 10) = 10.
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
												+ container.getLocation().x
												- cons.insets.left
												- cons.insets.top);
					}
				}
			} else {
				scrollPane.getVerticalScrollBar().setValue(
						pageRenderer.getLocation().y
								+ container.getLocation().y
								- pageConstraints.insets.top);
				scrollPane.getHorizontalScrollBar().setValue(
						pageRenderer.getLocation().x
								+ container.getLocation().x
								- pageConstraints.insets.left);
			}
			// currentPage is set directly here; updateCurrentPage then re-derives it from the new
			// scroll position once the scroll model is re-enabled.
			currentPage = 1;
		}
		scrollModel.setCanDoValueChange(true);
		this.updateCurrentPage();

		this.setPageView(this.getPageView());
	}

    /**
     * Mirror of firstPage for the last page. It scrolls to the last page's position for the
     * layout, sets currentPage, and then lets updateCurrentPage and setPageView settle the result.
     */
    public synchronized void lastPage() throws IOException, PdfException {
        if( document==null || pageRenderers.isEmpty() ) return;

        if( currentPage==document.getPageCount() )
            return;

        scrollModel.setCanDoValueChange(false);

        int lastPage = document.getPageCount();

        // last page
        if( pageRenderers!=null && lastPage-1<pageRenderers.size() ) {
            PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(lastPage-1);
            Point point = currentPageRenderer.getLocation();
            Container container = currentPageRenderer.getParent();
            GridBagConstraints constraint;

            Point containerLocation = new Point(0,0);

            if( container!=null )
                containerLocation = container.getLocation();

            // for continuous layout
            if( pageLayout==LAYOUT_SINGLE_PAGE ) {
                constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                scrollPane.getVerticalScrollBar().setValue(point.y+containerLocation.y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(0);
            }
            // for side-by-side layout
            else if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
                // With a cover page, an odd page count ends on a right-hand page; without one, an
                // even count does. A left-hand last page stands alone, and its top is shown.
                boolean isRightHandPage = false;

                if( isShowCoverPageDuringSideBySide() ) {
                    // cover page
                    if( lastPage%2!=0 ) {
                        isRightHandPage = true;
                    }
                }
                else {
                    // not cover page
                    if( lastPage%2==0 ) {
                        isRightHandPage = true;
                    }
                }

                if( isRightHandPage==false ) {
                    constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);

                    scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                    scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);
                }
                else {
                    PdfViewerPageRenderer leftSidePageRenderer = null;
                    int leftSidePage = 0;

                    if( isRightHandPage==false ) {
                        leftSidePage = lastPage+1;
                    } else {
                        // The partner is the page before. The same height rules as in firstPage
                        // choose between the last page's top, the partner's top, or the smaller of
                        // the last page's top and the value that puts the partner's bottom at the
                        // view bottom.
                        leftSidePage = lastPage-1;
                    }
                    leftSidePageRenderer = (PdfViewerPageRenderer) pageRenderers.get(leftSidePage-1);
                    GridBagConstraints leftSidePageContainerConstraint = null;


                    if((currentPageRenderer.getSize().height>=pageContainer.getVisibleRect().height && leftSidePageRenderer.getSize().height>=pageContainer.getVisibleRect().height) ||
                            currentPageRenderer.getSize().height>=leftSidePageRenderer.getSize().height ) {
                        constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                            scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                        scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);
                    } else {
                        if( leftSidePageRenderer.getSize().height<=pageContainer.getVisibleRect().height ) {

                            constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                            leftSidePageContainerConstraint = ((GridBagLayout)container.getLayout()).getConstraints(leftSidePageRenderer);
                            scrollPane.getVerticalScrollBar().setValue(leftSidePageRenderer.getLocation().y+container.getLocation().y-leftSidePageContainerConstraint.insets.top);
                        } else {
                            int valA = 0, valB = 0, finalVal = 0;
                            constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                            valA = currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top;
                            leftSidePageContainerConstraint = ((GridBagLayout)container.getLayout()).getConstraints(leftSidePageRenderer);
                            valB = (leftSidePageRenderer.getLocation().y+container.getLocation().y+leftSidePageRenderer.getSize().height+leftSidePageContainerConstraint.insets.bottom)-pageContainer.getVisibleRect().height;
                            if( valB<valA ) {
                                finalVal = valB;
                            } else {
                                finalVal = valA;
                            }
                            scrollPane.getVerticalScrollBar().setValue(finalVal);
                        }
                        scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);

                    }
                }
            }
            // for other layouts
            else {
                scrollPane.getVerticalScrollBar().setValue(point.y+containerLocation.y-pageConstraints.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(point.x+containerLocation.x-pageConstraints.insets.left);
            }

            currentPage = lastPage;
        }

        scrollModel.setCanDoValueChange(true);
        updateCurrentPage();
        setPageView(getPageView());
    }

    /**
     * Clamps the request to the zoom range, stores it, reclassifies the page view, updates the
     * layout for the current page layout and notifies onZoomChange. Before changing anything, it
     * records where the view sits inside the current page, or inside the left page of a
     * side-by-side pair. Then, on the event thread, it scales that point by new/old zoom and
     * scrolls back to it. A view 400 pixels down page 5 at 100% returns to 600 pixels down page 5
     * at 150%.
     */
    public void setZoom(double newZoom) throws PdfException {
        if( newZoom<minZoom ) newZoom = minZoom;
        if( newZoom>maxZoom ) newZoom = maxZoom;

        // Without pages the value is only stored, and later layouts use it.
        if( document==null || pageRenderers.isEmpty() ) {
            this.zoom = newZoom;
            return;
        }

        // Do nothing if current zoom is same as user specified
        if( this.zoom == newZoom )
            return;

        // Marks a repaint as pending; scheduleRepaint clears the flag after the view has been
        // re-anchored.
        changingZoom = true;

        scrollModel.setCanDoValueChange(false);

        final double oldZoom = this.zoom;
        final int oldCurrentPage = currentPage;

        final Point oldRendererLocation;
        // The anchor is the visible rectangle's origin inside the current page, read before the
        // new zoom changes any renderer size.
        if( pageRenderers != null && !pageRenderers.isEmpty() && currentPage - 1 < pageRenderers.size() )
        {
            PdfViewerPageRenderer oldPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPage - 1);

            oldRendererLocation = oldPageRenderer.getVisibleRect().getLocation();
        }
        else
        {
            oldRendererLocation = null;
        }

        final Point sideBySideCoverPageReferenceLocation;
        final int coverPageReferenceCurrentPage;
        // For the right-hand page of a side-by-side pair, the anchor is taken from its left
        // partner (page − 1) when part of that partner is visible. Otherwise the current page's
        // own anchor is used.
        if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
            // cover page
            boolean isRightHandPage = false;
            if( isShowCoverPageDuringSideBySide() )
            {
                if( currentPage%2!=0 )
                {
                    isRightHandPage = true;
                }
            }
            else
            {
                if( currentPage%2==0 )
                {
                    isRightHandPage = true;
                }
            }

            if( isRightHandPage && currentPage!=1 ) {
                coverPageReferenceCurrentPage = currentPage - 1;

                PdfViewerPageRenderer coverPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(coverPageReferenceCurrentPage-1);
                Rectangle coverPageVisibleRect = coverPageRenderer.getVisibleRect();
                if( coverPageVisibleRect.height==0 || coverPageVisibleRect.width==0 ) {
                    sideBySideCoverPageReferenceLocation = null;
                } else {
                    sideBySideCoverPageReferenceLocation = coverPageVisibleRect.getLocation();
                }
            } else {
                coverPageReferenceCurrentPage = 0;
                sideBySideCoverPageReferenceLocation = null;
            }
        } else {
            coverPageReferenceCurrentPage = 0;
            sideBySideCoverPageReferenceLocation = null;
        }

        // The new zoom is stored before setPageView runs, so the fit checks compare against it and
        // the nested setZoom calls return at the equality test.
        this.zoom = newZoom;

        // Apply new zoom
        if( newZoom==100 ) {
            // actual size
            setPageView(PAGEVIEW_ACTUAL_SIZE);
        }
        else if( isFitPageZoom(newZoom) ) {
            // fit page
            setPageView(PAGEVIEW_FIT_PAGE);
        }
        else if( isFitWidthZoom(newZoom) ) {
            // fit width
            setPageView(PAGEVIEW_FIT_WIDTH);
        }
        else {
            // custom zoom
            setPageView(PAGEVIEW_CUSTOM);
        }

        // Update layout
        if( pageLayout==LAYOUT_SINGLE_PAGE ) {
            centerPages();
        }
        else if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
            centerSideBySidePages();
        } else if( pageLayout==LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW ) {
            refitPageLayout();
        }
        else {
            refreshLayoutLater();
        }

        if( changeHandler!= null )
            changeHandler.onZoomChange(this, getZoom());

        // The scroll model is re-enabled before the re-anchoring task runs; that task pauses it
        // again while it moves the scroll bars.
        scrollModel.setCanDoValueChange(true);

        // set the pages right in event thread
        SwingUtilities.invokeLater(new Runnable() {

            private final Point visibleAnchor = oldRendererLocation;
            private final double previousZoom = oldZoom;
            private final Point coverAnchor = sideBySideCoverPageReferenceLocation;
            private final int targetPage = coverPageReferenceCurrentPage;
            private final int originalPage = oldCurrentPage;

            public void run() {
                // adjust view points
                final Point adjustedVisiblePoint = scalePoint( visibleAnchor, previousZoom, getZoom() );

                final Point adjustedCoverPageReferencePoint = scalePoint( coverAnchor, previousZoom, getZoom() );

                try{
                    scrollModel.setCanDoValueChange(false);
                    if( adjustedCoverPageReferencePoint != null )
                        setCurrentPage(targetPage, adjustedCoverPageReferencePoint);
                    else
                        setCurrentPage(originalPage, adjustedVisiblePoint);

                    scrollModel.setCanDoValueChange(true);
                    // scheduleRepaint clears changingZoom, ending the repaint-pending state that
                    // began at the top of setZoom.
                    scheduleRepaint();
                }
                catch( Exception excep )
                {
                    // The scroll model is re-enabled on failure too, so a failed re-anchor does
                    // not leave it paused.
                    scrollModel.setCanDoValueChange(true);
                    notifyRenderError( excep );
                }
            }
        });
    }

    /**
     * Works like setZoom but without clamping, anchoring or pausing the scroll model: it stores
     * the zoom, reclassifies the view and lays the pages out again. The navigation methods use it
     * and then position the page themselves.
     */
    private synchronized void applyZoom(double zoom) throws PdfException {
        if( document==null || pageRenderers.isEmpty() ) {
            this.zoom = zoom;
            return;
        }

        // Do nothing if current zoom is same as user specified
        if( this.zoom == zoom )
            return;
        this.zoom = zoom;

        // Apply new zoom
        if( zoom==100 ) {
            // actual size
            setPageView(PAGEVIEW_ACTUAL_SIZE);
        }
        else if( isFitPageZoom(zoom) ) {
            // fit page
            setPageView(PAGEVIEW_FIT_PAGE);
        }
        else if( isFitWidthZoom(zoom) ) {
            // fit width
            setPageView(PAGEVIEW_FIT_WIDTH);
        }
        else {
            // custom zoom
            setPageView(PAGEVIEW_CUSTOM);
        }

        // Update layout
        if( pageLayout==LAYOUT_SINGLE_PAGE ) {
            centerPages();
        }
        else if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
            centerSideBySidePages();
        } else if( pageLayout==LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW ) {
            refitPageLayout();
        }
        else {
            refreshLayoutLater();
        }

        if( changeHandler!= null && document!=null )
            changeHandler.onZoomChange(this, getZoom());
    }

    /**
     * Scales a point by newZoom/oldZoom, truncating toward zero and raising negative results to 0;
     * null stays null. (200, 400) from 100% to 150% gives (300, 600), and (-5, 90) from 100% to
     * 50% gives (0, 45).
     */
    private static Point scalePoint(Point vpPoint, double vpOldZoom, double vpNewZoom ) {
        if( vpPoint == null )
            return null;

        int newX = 0;
        int newY = 0;

        int oldX = 0;
        int oldY = 0;

        double scaleFactor = 1;

        scaleFactor = ( vpNewZoom/vpOldZoom );

        try {
            oldX = vpPoint.x;
            newX = (int)(scaleFactor * oldX);
        } catch (Exception e) {
        }

        try {
            oldY = vpPoint.y;
            newY = (int)(scaleFactor * oldY);
        } catch (Exception e) {
        }

        // fix bad values
        if( newX<0 )
            newX = 0;
        if( newY<0 )
            newY = 0;

        return new Point(newX, newY);
    }

    /**
     * This method returns the current zoom level.
     *
     * @return a double indicating the current zoom level as percentage.
     */
    public double getZoom() {
        return zoom;
    }

    /**
     * Accepts only 0, 90, 180 and 270; any other angle matches no case and changes nothing. The
     * angle is stored first, so a rotation set before loading still applies later. With pages
     * present, it re-centres or re-lays out for the current layout, re-applies the page view and
     * notifies the handler.
     */
    public synchronized void setRotationAngle(int angle) throws PdfException {
        switch( angle ) {
            case ANGLE_0:
            case ANGLE_90:
            case ANGLE_180:
            case ANGLE_270:
                this.rotationAngle = angle;

                // If the document or pages are not loaded yet, save settings for later use.
                if( document==null || pageRenderers.isEmpty() ) {
                    return;
                }

                // Update layout
                if( pageLayout==LAYOUT_SINGLE_PAGE ) {
                    centerPages();
                }
                else if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
                    centerSideBySidePages();
                } else if( pageLayout==LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW ) {
                    refitPageLayout();
                }
                else {
                    refreshLayoutLater();
                }

                setPageView(getPageView());

                if( changeHandler!= null ) {
                    changeHandler.onRotationChange(this, getRotationAngle());
                    changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(), getPageView());
                    changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(), getPageView(), getPageLayout(), getPageColumnsCustomCount(), isShowGapsBetweenPages(), isShowCoverPageDuringSideBySide(), isShowPageBordersWhenNoPageGaps());
                }
                break;
        }
    }

    public int getRotationAngle() {
        return rotationAngle;
    }


    /**
     * Scrolls so the given page is shown from its top, then lets updateCurrentPage derive the
     * current page from the new position. The stored page can therefore differ from pageNumber
     * when the scroll bar cannot reach it. It throws when pageNumber is outside 1..page count and
     * returns silently with no document.
     */
    public synchronized void setCurrentPage(int pageNumber) throws IOException, PdfException {
        if( document==null || pageRenderers.isEmpty() ) return;

        if( pageNumber<1 || pageNumber>document.getPageCount() )
            throw new PdfException(PdfMessages.getString("page_number_out_of_range"));

        // Update current page
        if( pageRenderers != null && pageNumber-1<pageRenderers.size() ) {
            scrollModel.setCanDoValueChange(false);

            PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageNumber-1);

            Container container = currentPageRenderer.getParent();

            // for continuous layout
            if( pageLayout==LAYOUT_SINGLE_PAGE ) {
                GridBagConstraints constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);

                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(0);
            }
            // for side-by-side layout
            else if( pageLayout==LAYOUT_SIDE_BY_SIDE ) {
                boolean isRightHandPage = false;
                GridBagConstraints constraint = null;

                if( isShowCoverPageDuringSideBySide() ) {
                    // cover page
                    if( pageNumber%2!=0 ) {
                        isRightHandPage = true;
                    }
                }
                else {
                    // not cover page
                    if( pageNumber%2==0 ) {
                        isRightHandPage = true;
                    }
                }

                // A lone page (cover page 1, or a left-hand last page) is shown at its own
                // top-left.
                if( (isShowCoverPageDuringSideBySide() && pageNumber==1) || (pageNumber==document.getPageCount() && isRightHandPage==false ) ) {
                    constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);


                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);
                } else {

                    PdfViewerPageRenderer prevNextRenderer = null;
                    int prevNextPage = 0;
                    GridBagConstraints prevNextContainerConstraint = null;
                    int valA, valB, finalVal, finalHorValue;

                    // Any other page pairs with page + 1 when it is left-hand and with page − 1
                    // when it is right-hand.
                    if( isRightHandPage==false ) {
                        prevNextPage = pageNumber+1;
                    } else {
                        prevNextPage = pageNumber-1;
                    }

                    constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                    prevNextRenderer = (PdfViewerPageRenderer) pageRenderers.get(prevNextPage-1);
                    prevNextContainerConstraint = ((GridBagLayout)container.getLayout()).getConstraints(prevNextRenderer);

                    // if current page is larger then visible page height or if both current and prev/next page are bigger then visible page
                    // then set value from top of the current page
                    if((currentPageRenderer.getSize().height>=pageContainer.getVisibleRect().height && prevNextRenderer.getSize().height>=pageContainer.getVisibleRect().height) ||
                            currentPageRenderer.getSize().height>=prevNextRenderer.getSize().height ) {
                        // set value from top of the current page
                        valA = currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top;
                        valB = currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top;
                        scrollPane.getVerticalScrollBar().setValue(valA);
                        scrollPane.getHorizontalScrollBar().setValue(valB);
                    }
                    else {
                        // if prev/next page fits in the visible height, show its top;
                        // else show the higher of the current page top and the prev/next page bottom
                        if( prevNextRenderer.getSize().height<=pageContainer.getVisibleRect().height ) {
                            valA = prevNextRenderer.getLocation().y+container.getLocation().y-prevNextContainerConstraint.insets.top;
                            scrollPane.getVerticalScrollBar().setValue(valA);
                        } else {
                            valA = currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top;
                            valB = (prevNextRenderer.getLocation().y+container.getLocation().y+prevNextRenderer.getSize().height+prevNextContainerConstraint.insets.bottom)-pageContainer.getVisibleRect().height;
                            if( valB<valA ) {
                                finalVal = valB;
                            } else {
                                finalVal = valA;
                            }
                            scrollPane.getVerticalScrollBar().setValue(finalVal);
                        }

                        // horizontal scroll
                        finalHorValue = currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top;
                        scrollPane.getHorizontalScrollBar().setValue(finalHorValue);
                    }
                    // center both pages horizontally when they fit in the visible area
                    if( currentPageRenderer.getSize().height<pageContainer.getVisibleRect().height && prevNextRenderer.getSize().height<pageContainer.getVisibleRect().height && pageContainer.getVisibleRect().width<pageContainer.getSize().width ) {
                        int sidePagePixels = currentPageRenderer.getSize().width+constraint.insets.left+constraint.insets.right+prevNextRenderer.getSize().width+prevNextContainerConstraint.insets.left+prevNextContainerConstraint.insets.right;
                        if( sidePagePixels<pageContainer.getVisibleRect().width ) {
                            // midPos centres the whole container: a container 1400 pixels wide in
                            // a 1000 pixel view gives 200.
                            int midPos = ((pageContainer.getSize().width -pageContainer.getVisibleRect().width)/2);
                            scrollPane.getHorizontalScrollBar().setValue(midPos);
                        }
                    }
                }
            }
            // for other layouts
            else {
                // Other layouts use pageInsets directly rather than the page's own constraint
                // insets.
                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-pageInsets.top);
                scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-pageInsets.left);
            }
            // The scroll model is disabled and re-enabled only inside this block. updateCurrentPage
            // runs only after a renderer exists for pageNumber.
            scrollModel.setCanDoValueChange(true);
            updateCurrentPage();
        }
    }
  
  /**
   * Sets the page that is to be made visible within the viewable extents of 
   * the PdfViewer object. 
   * <p>
   * Input values should be within the range of 1 <= pageNumber <= 
   * PDF page count.
   * </p>
   * 
   * @param pageNumber page number of the page in the PDF document
   * @param offset the explicit integer co-ordinates offset value of the point where the new page should be shown
   * 
   * @throws IOException
   * @throws PdfException
   * 
   */
	public synchronized void setCurrentPage ( final int pageNumber, final Point offset ) throws IOException, PdfException
	{
		if ( document == null || pageRenderers.isEmpty ( ) )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    		
      if (pageRenderers != null && pageNumber - 1 < pageRenderers.size()) { 
        /*
         * Calls the PdfViewerPageRenderer for the particular pageNumber
         * asked for by setCurrentPage(int)
         */
      	final PdfViewerPageRenderer pageRenderer = (PdfViewerPageRenderer) pageRenderers.get (pageNumber - 1);
      	
      	scrollModel.setCanDoValueChange(false);
      	
      	final Container cont = pageRenderer.getParent ();
      	final Rectangle visibleRect = pageContainer.getVisibleRect ();
      	
      	int toScroll, extraScroll = 0, scrollPage, xExtra = 0;
        GridBagConstraints pageCons = null, neighbourCons = null;
        PdfViewerPageRenderer neighbourRenderer = null;
      	
      	if ( pageLayout == LAYOUT_SINGLE_PAGE ) {
      		
      		/*
      		 * Layout: Single Page
      		 */
      		
      		pageCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer);
      		
      		int lowerExtreme, higherExtreme;
      		
      		// lowerExtreme is the page top without its inset; higherExtreme is the page bottom
      		// plus its bottom inset.
      		lowerExtreme = cont.getLocation ().y + pageRenderer.getLocation ().y;
      		higherExtreme = lowerExtreme + pageRenderer.getSize ().height + pageCons.insets.bottom;
      		
      		/* module to parse the offset Point object */
      		
      		toScroll = lowerExtreme + offset.y;
      		
      		// A positive x offset is added to the page's left edge; zero or negative aligns the
      		// view with the page's left inset.
      		if ( offset.x > 0 )
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x - pageCons.insets.left;
      		
    			// A positive y offset on a page taller than the view is used, capped so the view
    			// bottom does not pass the page bottom. Top 1200, height 1100, inset 10 and view
    			// 700 give a cap of 1610, so offset 600 becomes 1610 rather than 1800. Any other
    			// case shows the page top minus its inset.
    			if ( pageRenderer.getSize ().height > visibleRect.height && toScroll > lowerExtreme ) {
    				
      			// Case: Page Height > Container visible (height) + to scroll > normal scroll
      			if ( toScroll > higherExtreme - visibleRect.height )
      				toScroll = higherExtreme - visibleRect.height;
      			
      		} else {
      			// Case: Page Height <= Container visible (height)
      			toScroll = pageRenderer.getLocation ().y + cont.getLocation ().y - pageCons.insets.top; 
      		}
      		
    			// scroll the viewport to this position
    			
    			scrollPane.getVerticalScrollBar ().setValue (toScroll);
    			scrollPane.getHorizontalScrollBar ().setValue (xExtra);
    			
      	} else if ( pageLayout == LAYOUT_SIDE_BY_SIDE ) {
      		
      		/*
      		 * Layout: Side by side 
      		 */
      		
      		pageCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer);
      		
      		int lowerExtreme, higherExtreme;
      		
      		lowerExtreme = cont.getLocation ().y + pageRenderer.getLocation ().y;
      		higherExtreme = lowerExtreme + pageRenderer.getSize ().height + pageCons.insets.bottom;
      		
      		/* module to parse the offset Point object */
      		
      		toScroll = lowerExtreme + offset.y;
      		
      		if ( offset.x > 0 )
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x - pageCons.insets.left;
      		
      		if ( isShowCoverPageDuringSideBySide ( ) ) {
      			
      			// scrollPage is 1 for a right-hand page and 0 for a left-hand one, by the same
      			// odd/even rule as elsewhere.
      			if ( pageNumber % 2 != 0) // cover page odd
      				scrollPage = 1;
      			else
      				scrollPage = 0; // cover page even
      			
      		} else {
      			
      			if ( pageNumber % 2 == 0 ) // no cover page even
      				scrollPage = 1;
      			else
      				scrollPage = 0; // no cover page odd
      		}
      		
    			if ( pageRenderer.getSize ().height > visibleRect.height && toScroll > lowerExtreme ) {
    				
      			// Case: Page Height > Container visible (height) + to scroll > normal scroll
      			if ( toScroll > higherExtreme - visibleRect.height )
      				toScroll = higherExtreme - visibleRect.height;
      			
    				// scroll the viewport to this position
    				
      			scrollPane.getVerticalScrollBar ().setValue (toScroll);
      			scrollPane.getHorizontalScrollBar ().setValue (xExtra);
      			
    			} else {
          	
      			// Case: Page Height <= Container visible (height)
      			if ( ( isShowCoverPageDuringSideBySide () && pageNumber == 1 ) || 
      					( pageNumber == document.getPageCount () && scrollPage == 0 ) ) {
      				
      				/*
      				 * Corner case: First page scrolling in cover page mode and
      				 * last page without a neighbouring page
      				 */
      				
      				toScroll = pageRenderer.getLocation ().y + cont.getLocation ().y - pageCons.insets.top;
      				
        			// scroll the viewport to this position
        			
        			scrollPane.getVerticalScrollBar ().setValue (toScroll);
        			scrollPane.getHorizontalScrollBar ().setValue (pageRenderer.getLocation ().x + cont.getLocation ().x - pageCons.insets.left - pageCons.insets.top);
        			
      			} else { 
      				
      				/*
      				 *  Other cases: the page is shown together with its neighbouring page
      				 */
      				
      				int neighbourPage;
      				
      				if ( scrollPage == 0 )
      					neighbourPage = pageNumber + 1;
      				else
      					neighbourPage = pageNumber - 1;
              
              neighbourRenderer = (PdfViewerPageRenderer) pageRenderers.get (neighbourPage - 1);
              
      				neighbourCons = ((GridBagLayout) cont.getLayout ()).getConstraints (neighbourRenderer);
      				
      				if ( pageRenderer.getSize ().height >= pageContainer.getVisibleRect ().height && 
      						neighbourRenderer.getSize ().height >= pageContainer.getVisibleRect ().height ) {
      					
      					/*
      					 * Case : both pages >= Visible extents
      					 */
      					
      					toScroll = pageRenderer.getLocation ().y + cont.getLocation ().y - pageCons.insets.top;
      					
      				} else if ( pageRenderer.getSize ().height >= neighbourRenderer.getSize ().height ) {
      					
      					/*
      					 * Case : page at least as tall as the neighbouring page
      					 */
      					toScroll = pageRenderer.getLocation ().y + cont.getLocation ().y - pageCons.insets.top;
      					
      				} else {
      					
      					/*
      					 * Case : neighbouring page taller than the page
      					 */
      					if ( neighbourRenderer.getSize ().height <= pageContainer.getVisibleRect ().height )
      						toScroll = neighbourRenderer.getLocation ().y + cont.getLocation ().y - neighbourCons.insets.top;
      					else {
      						/*
      						 * Case : neighbouring page also > Visible extents
      						 */
      						final int scrollUpper = pageRenderer.getLocation ().y + cont.getLocation ().y - pageCons.insets.top;
      						
      						// extraScroll is the value that puts the neighbour's bottom at the
      						// view bottom; the smaller of it and the page top is used.
      						if ( (extraScroll = neighbourRenderer.getLocation ().y + cont.getLocation ().y + neighbourRenderer.getSize ().height + neighbourCons.insets.bottom - pageContainer.getVisibleRect ().height) < scrollUpper )
      							toScroll = extraScroll;
      						else
      							toScroll = scrollUpper;
      					} 
      				}
      				
      				// scroll the viewport to this position
      				
        			scrollPane.getVerticalScrollBar ().setValue (toScroll);
        			scrollPane.getHorizontalScrollBar ().setValue (pageRenderer.getLocation ().x + cont.getLocation ().x - pageCons.insets.left - pageCons.insets.top);
        			
        			/*
        			 * Case when both pages fit within the visible extents
        			 */
        			
        			if ( pageRenderer.getSize ().height < pageContainer.getVisibleRect ().height &&
        					neighbourRenderer.getSize ().height < pageContainer.getVisibleRect ().height &&
        					pageContainer.getVisibleRect ().width < pageContainer.getSize ().width ) {
        				
        				final int minCaseScroll = pageRenderer.getSize ().width				// single page width
          		+ pageCons.insets.left + pageCons.insets.right 												// total H-insets
          		+ neighbourRenderer.getSize ().width
          		+ neighbourCons.insets.left + neighbourCons.insets.right;													// next page insets
              	
        				if ( minCaseScroll < pageContainer.getVisibleRect ().width ) {
        					/*
        					 * Surplus width in the extents of visibility ---> center the pages
        					 */
        					
        					extraScroll = ( pageContainer.getSize ().width - pageContainer.getVisibleRect ().width ) / 2;
        					scrollPane.getHorizontalScrollBar ().setValue (extraScroll);
        				}
        			}
      			}
      		}
      	} else {
      		
      		/*
      		 * Other layouts
      		 */
      		
      		pageCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer);
      		
      		// For other layouts, a zero y offset shows the page top with its inset. Any other
      		// offset, negative included, is added to the page top without a cap.
      		final int pageTop = cont.getLocation ().y + pageRenderer.getLocation ().y;
      		
      		toScroll = pageTop + offset.y;
      		
      		if ( offset.x > 0 )
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer.getLocation ().x + cont.getLocation ().x - pageCons.insets.left;
      		
      		// no vertical offset: scroll to the top of the page including its inset
      		if ( offset.y == 0 )
      			toScroll = pageTop - pageCons.insets.top;
      		
    			scrollPane.getVerticalScrollBar ().setValue (toScroll);
    			scrollPane.getHorizontalScrollBar ().setValue (xExtra);
      	}
      	
      	scrollModel.setCanDoValueChange(true);
      	updateCurrentPage (); 
      }
    }
    else
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
	}
	
	/**
	 * Applies the zoom at once and positions the page later on the event thread, after the layout
	 * for the new zoom has run. The offset is multiplied by dpiScale in toPagePoint and then by
	 * zoom/100: at 96 DPI and 150%, (72, 144) becomes (96, 192) and then (144, 288).
	 */
	public synchronized void setCurrentPage ( final int pageNumber, final Point offset, final double zoomValue ) throws IOException, PdfException {
		
		if ( document == null || pageRenderers.isEmpty() )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    	
    		applyZoom(zoomValue);
    		
    		final Point parsedPageOffset = toPagePoint(offset);
    		final Point parsedOffset = scalePoint(parsedPageOffset, 100.0d, getZoom ( ));
    		
        SwingUtilities.invokeLater(new Runnable(){
        	
        	private final int page;
        	
        	private final Point point;
        	
        	private final PdfViewer viewer;
        	
        	{
        		this.viewer = PdfViewer.this;
        		this.page = pageNumber;
        		this.point = parsedOffset;
        	}

        	public void run( )
        	{
          		try {
          			
              	viewer.setCurrentPage (page, point);
          		} catch (Exception ex) {
          			viewer.notifyRenderError(ex);
          		}
        	}
        }); 
      }
    else
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
	}
	
	/**
	 * Zooms so that rectangle r fits the visible area, then shows its top-left corner. The zoom is
	 * min(visible height / r height, visible width / r width) × 100 / dpiScale, rounded to two
	 * decimals. A 300 wide, 200 high rectangle in an 800 × 600 view at 96 DPI gives min(3, 2.67) ×
	 * 75 = 200%. The corner is converted as in the zoom overload and applied on the event thread.
	 */
	public synchronized void setCurrentPage ( final int pageNumber, final Rectangle2D r ) throws IOException, PdfException {
		
		if ( document == null || pageRenderers.isEmpty() )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    
    		double zoomValue;
    		
    		/* zoom at which the rectangle fits the visible area */
    		
    		zoomValue = Math.min(pageContainer.getVisibleRect().height/r.getHeight()*(100.0 * (1.0 / dpiScale)),pageContainer.getVisibleRect().width/r.getWidth()*(100.0 * (1.0 / dpiScale)));

    		try {
    			// DecimalFormat rounds to two places. Where the default locale writes a decimal
    			// comma, parseDouble throws and the unrounded value is kept.
    			DecimalFormat df = new DecimalFormat ( "0.00" );
    			zoomValue = Double.parseDouble(df.format(zoomValue));
    		} catch (NumberFormatException nfe) {}
    		applyZoom(zoomValue);
    		
    		final Point parsedPageOffset = toPagePoint(new Point((int) r.getX(),(int) r.getY()));
    		final Point parsedOffset = scalePoint(parsedPageOffset, 100.0d, getZoom ());
    		
        SwingUtilities.invokeLater(new Runnable(){
        	
        	private final int page;
        	
        	private final Point point;
        	
        	private final PdfViewer viewer;
        	
        	{
        		this.viewer = PdfViewer.this;
        		this.page = pageNumber;
        		this.point = parsedOffset;
        	}

        	public void run( )
        	{
          	
          		try {
          			
              	viewer.setCurrentPage (page, point);
          		} catch ( Exception ex ) { 
          			viewer.notifyRenderError(ex);
          		}
        	}
        }); 
      }
    else
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
	}
	
	/**
	 * Converts a point to renderer pixels at 100% zoom by multiplying by dpiScale: (72, 72) at 96
	 * DPI becomes (96, 96).
	 */
	private Point toPagePoint ( Point offset ) {
		
		return scalePoint ( offset, 100.0d, 100.0d * dpiScale );
	}
	
	/**
	 * Zooms as per the fit mode and shows the page:
	 * <p>4 - fit height zoom</p>
	 * <p>any other value - fit page zoom</p>
	 */
	protected final synchronized void navigateToPage ( final int pageNumber, final int fit ) throws IOException, PdfException {
		
		if ( document == null || pageRenderers.isEmpty ( ) )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    	
    	if ( fit != 5 && fit == 4 ) {
    		
    		applyZoom(computeFitHeightZoom());
    		
    	} else {
    		applyZoom(computeFitPageZoom());
    	}
    	
    	/*
    	 * Show the page once the new zoom has been applied
    	 */
      SwingUtilities.invokeLater(new Runnable(){
        	private final int page;
        	private final PdfViewer viewer;
        	{
        		this.viewer = PdfViewer.this;
        		this.page = pageNumber;
        	}
        	public void run(){
          	
      			try {
              viewer.setCurrentPage (page);
      			} catch (Exception ex) {
      				viewer.notifyRenderError(ex);
      			}
        	}
      }); 
      
    } else {
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
    }
	}

	/**
	 * Applies a zoom chosen by fit: 0 fit width, 3 fit page, 1 the page width to the visible
	 * width, 2 the page height to the visible height, and anything else fit page. It then shows
	 * the page at offset on the event thread. For fit 1, a page 612 wide in a 1020 pixel view at
	 * 96 DPI gives 1020 / 612 × 75 = 125%.
	 */
	protected final synchronized void navigateToPageAt ( final int pageNumber, final int fit, final Point offset ) throws IOException, PdfException {

		if ( document == null || pageRenderers.isEmpty ( ) )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    	
    	if ( fit == 0 ) {
        applyZoom(computeFitWidthZoom());
        
    	} else if ( fit == 3 ) {
        applyZoom(computeFitPageZoom());
    		
    	} else if ( fit == 1 ) { 
    		double zoomValue;
    		
    		final PdfViewerPageRenderer pageRenderer = (PdfViewerPageRenderer) pageRenderers.get (pageNumber - 1);
    		
    		// zoom at which the page width fills the visible width
    		zoomValue = (double)(pageContainer.getVisibleRect ().width)/pageRenderer.pageWidth*(100.0 * (1.0 / dpiScale));
    		try {
    			DecimalFormat df = new DecimalFormat ( "0.00" );
    			zoomValue = Double.parseDouble(df.format(zoomValue));
    		} catch (NumberFormatException nfe) {}
    		applyZoom(zoomValue);
    		
    	} else if ( fit == 2 ) {
    		double zoomValue;
    		
    		final PdfViewerPageRenderer pageRenderer = (PdfViewerPageRenderer) pageRenderers.get (pageNumber - 1);
    		
    		// zoom at which the page height fills the visible height
    		zoomValue = (double)(pageContainer.getVisibleRect ().height)/pageRenderer.pageHeight*(100.0 * (1.0 / dpiScale));
    		try {
    			DecimalFormat df = new DecimalFormat ( "0.00" );
    			zoomValue = Double.parseDouble(df.format(zoomValue));
    		} catch (NumberFormatException nfe) {}
    		applyZoom(zoomValue);
    		
    	} else {
        applyZoom(computeFitPageZoom());
    	}
    	
    	final Point parsedPageOffset = toPagePoint(offset);
    	final Point parsedOffset = scalePoint(parsedPageOffset, 100.0d, getZoom ( ));
    	
      SwingUtilities.invokeLater(new Runnable() {
      	private final int page;
      	private final Point point;
      	private final PdfViewer viewer;
      	{
      		this.viewer = PdfViewer.this;
      		this.page = pageNumber;
      		this.point = parsedOffset;
      	}
      	public void run(){
        	
					try {
            viewer.setCurrentPage (page, point);
					} catch (Exception ex) {
						viewer.notifyRenderError(ex);
					}
      	}
      }); 
      
    } else {
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
    }
	}
	
	/**
	 * Returns the 1-based page number of the current page 
	 * of the document.
	 * 
	 * @return 1-based page number of the current page, or 0 if no
	 *         document is loaded.
	 * 
	 */
	public int getCurrentPage() {
		
		if ( document == null || pageRenderers.isEmpty ( ) )
			return 0;
		
		return currentPage;
	}
	
	/**
	 * Returns the number of pages for the PDF document loaded to the PdfViewer.
	 * 
	 * @return integer value of the page count of the PDF document loaded in viewer.
	 *         If no document is loaded, the method returns a value of zero.
	 *         
	 */
	public int getPageCount() {
		
		if ( document == null )
			return 0;
		
		return pageCount;
	}
	
	/**
	 * Sets the page insets for the viewers within the UI at the time of rendering
	 * @throws PdfException 
	 * 
	 */
	public synchronized void setViewerInsets( Insets insets) throws PdfException {
		
		// Only insets with all four values zero or negative are refused; (0, 5, 0, 0) is accepted.
		// pageInsets keeps the caller's object while pageConstraints gets a clone, so later edits
		// the caller makes to that object reach pageInsets.
		if ( insets.top <= 0 && insets.left <= 0 && insets.bottom <= 0 && insets.right <= 0 )
			throw new PdfException ( PdfMessages.getString ( "inset_values_cannot_be_zeros" ) );
		
		pageInsets = insets;
		pageConstraints.insets = (Insets) pageInsets.clone ( );
		
		// Lays the pages out again with the new insets; false applies the current page view at
		// once instead of on the event thread.
		applyPageLayout ( getPageLayout (), false );
	}
	
	/**
	 * Returns the viewer insets previously set using setViewerInsets
	 * 
	 * @return insets set last
	 */
	public Insets getViewerInsets ( ) {
		
		return pageInsets;
	}
	
  /**
   * Sets the scroll mode of the viewport in which the pages are shown.
   * 
   * @param mode scroll mode of the <code>JViewport</code>
   * 
   */
  public void setScrollMode( int mode ) {
  	
  	scrollPane.getViewport ().setScrollMode ( mode );
  }
  
  /**
   * Returns the scroll mode of the viewport in which the pages are shown.
   * 
   *  <code>JViewport</code> is the viewport of the <code>JScrollPane</code> 
   *  in which the whole page container of the PdfViewer is placed
   *  
   * @return scroll mode of the <code>JViewport</code>
   * 
   */
  public int getScrollMode( ) {
  	
  	return scrollPane.getViewport ().getScrollMode ();
  }
  
	/**
	 * Loads the PdfDocument object to the PdfViewer
	 * 
	 * @param document PdfDocument object to be loaded
	 * 
	 * @throws IOException
	 * @throws PdfException
	 * 
	 */
  public synchronized void loadDocument(PdfDocument document) throws IOException, PdfException {
  	
  	// A caller-supplied document is not owned: closeDocument releases its resources but does not
  	// close it.
  	ownsDocument = false;
  	applyDocument(document);
	}
  
  public synchronized void loadDocument(String filename) throws IOException, PdfException {
  	
  	// The overloads taking a file name, File, stream or bytes create, load and own the document.
  	// Owning it means closeDocument closes it and applyDocument refuses a new document while a
  	// different loaded one is still attached.
  	ownsDocument = true;
  	
  	documentPath = "";
  	
  	PdfDocument pdfDoc = new PdfDocument();
  	
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
  	pdfDoc.load(filename);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(String filename, String password) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	// documentPath receives the password, or an empty string when the password is null.
  	documentPath = password != null ? password : "";
  	
  	PdfDocument pdfDoc = new PdfDocument();
  	
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
  	pdfDoc.load(filename);
  	applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(File pdfDocument) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = "";
  	
  	PdfDocument pdfDoc = new PdfDocument();

  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
  	pdfDoc.load(pdfDocument);
  	applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(File pdfDocument, String password) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = password != null ? password : "";
  	
    PdfDocument pdfDoc = new PdfDocument();
    
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
    pdfDoc.load(pdfDocument);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(FileInputStream pdfDocument) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = "";
  	
    PdfDocument pdfDoc = new PdfDocument();
    
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
    pdfDoc.load(pdfDocument);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(FileInputStream pdfDocument, String password) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = password != null ? password : "";
  	
    PdfDocument pdfDoc = new PdfDocument();
    
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
    pdfDoc.load(pdfDocument);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(byte[] byteArr) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = "";
  	
  	PdfDocument pdfDoc = new PdfDocument();
  	
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
  	pdfDoc.load(byteArr);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(byte[] pdfDocument, String password) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	documentPath = password != null ? password : "";
  	
    PdfDocument pdfDoc = new PdfDocument();
    
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
    pdfDoc.load(pdfDocument);
    applyDocument(pdfDoc);
	}
  
  /**
   * Installs a loaded document. It attaches the scroll pane, inside the split pane when the
   * document has bookmarks and the navigation panel is on. It resets rotation and re-applies every
   * display setting, then creates one renderer per page. It optionally takes layout and view from
   * the document, lays the pages out and notifies the change handler of every property. Bookmarks
   * are loaded into the outline viewer last.
   */
  private synchronized void applyDocument(final PdfDocument document) throws IOException, PdfException {
  	
    if (document == null)
      throw new PdfException(PdfMessages.getString("ViewerError_Illegal_argument_for_PdfDocument"));
    if (!document.isLoaded())
      throw new PdfException(PdfMessages.getString("PDF_document_not_loaded_in_document_object"));
    
    // An owning viewer must close its current document first. Applying the same document again, as
    // refresh does, is allowed.
    if ( ownsDocument ) {
      
      if ( this.document != null && this.document.isLoaded() && this.document != document )
        throw new PdfException(PdfMessages.getString("document_not_closed_in_viewer"));
    }

    this.document = document;
    
    initThreadPool ();
    
    // Requests are re-enabled in case closeDocument switched them off, and lastPreparedPage is
    // reset so that preparePages rebuilds its window.
    threadPool.setCanProcessRequests ( true );
    lastPreparedPage = 0;
    
    // removeAll clears this panel's children; the split pane or the scroll pane is added back just
    // below.
    removeAll ( );
    
    bookmarks = new PdfViewerBookmarks (document);
    
    if ( bookmarks != null ) {
    	
    	// The split pane is used only when the document has bookmarks and navigationPanelVisible is
    	// on.
    	if ( bookmarks.hasBookmarks () && navigationPanelVisible ) {
    		
    		/*
    		 * Condition when the document has bookmarks and the outline pane is enabled
    		 */
        splitPane.setLeftComponent(tabbedPane);
        splitPane.setRightComponent(scrollPane);
        splitPane.validate();
        add (splitPane, BorderLayout.CENTER);
        
    	} else {
    		
    		add (scrollPane, BorderLayout.CENTER);
    	}
    } else
    	add (scrollPane, BorderLayout.CENTER);
    
    /*
     * reinitialize all Page display settings from PdfViewerPageDisplaySettings
     */
    
    setRotationAngle(ANGLE_0);
    // Every load starts from the display settings rather than from the previous document's state.
    setPageLayout(pageDisplaySettings.getPageLayout());
    setPageView(pageDisplaySettings.getPageView());
    setViewerInsets((Insets) pageDisplaySettings.getGapsBetweenPages ().clone ());
    setShowGapsBetweenPages(pageDisplaySettings.isShowGapsBetweenPages());
    setDpi(pageDisplaySettings.getDpi());
    setPageColumnsCustomCount(pageDisplaySettings.getPageColumnsCustomCount());
    setShowCoverPageDuringSideBySide(pageDisplaySettings.isShowCoverPageDuringSideBySide());
    setShowPageBordersWhenNoPageGaps(pageDisplaySettings.isShowPageBordersWhenNoPageGaps());
    
    /*
     * The viewer initialization starts from here
     */
    
    pageCount = this.document.getPageCount ();
    // The view starts on page 1.
    currentPage = 1;
    
    // one renderer per page
    
    if (this.document != null) {
    	
      // Renderers from a previous document are discarded, and the content cached for their pages.
      pageRenderers.clear();
      cachedPages.clear();
      for ( int i = 1; i <= pageCount; i++ ) {
      	
      	PdfViewerPageRenderer pageRenderer = new PdfViewerPageRenderer (this, this.document, i);
      	
      	pageRenderers.add(pageRenderer);
      }
    }
    
    // layout the page container
    
    pageConstraints.anchor = GridBagConstraints.CENTER;
    pageContainer.setLayout(new GridBagLayout());


    // With isPageLayoutInitAsPerDoc, the document's page layout code picks layout and view. Code 0
    // gives single page with fit page; 2 and 3 give side by side continuous with fit width; 4 and
    // 5 give side by side with fit page; 3 and 5 also turn on the cover page. Other codes keep the
    // settings' layout. These cases set fields only; the layout happens below.
    if (pageDisplaySettings.isPageLayoutInitAsPerDoc()) {
    	
      // page layout and page view taken from the document's page layout
      switch (this.document.getPageLayout()) {
      	
        case 0:
        	pageLayout = LAYOUT_SINGLE_PAGE;
        	
        	applyPageView ( PAGEVIEW_FIT_PAGE );
          break;
          
        case 2:
        	updateCoverPage ( false );
        	
        	applyPageView ( PAGEVIEW_FIT_WIDTH );
        	pageLayout = LAYOUT_SIDE_BY_SIDE_CONTINUOUS;
          break;
          
        case 3:
        	updateCoverPage ( true );
        	
        	applyPageView ( PAGEVIEW_FIT_WIDTH );
        	pageLayout = LAYOUT_SIDE_BY_SIDE_CONTINUOUS;
          break;
          
        case 4:
        	updateCoverPage ( false );
        	
        	applyPageView ( PAGEVIEW_FIT_PAGE );
        	pageLayout = LAYOUT_SIDE_BY_SIDE;
          break;
          
        case 5:
        	updateCoverPage ( true );
        	
        	applyPageView ( PAGEVIEW_FIT_PAGE );
        	pageLayout = LAYOUT_SIDE_BY_SIDE;
          break;
          
        default:
          pageLayout = getPageDisplaySettings().getPageLayout();
          break;
      }
    }
    
    // true makes the layout's page view apply later on the event thread, after validate and the
    // queued relayout.
    applyPageLayout ( getPageLayout (), true );
    validate ( );
    
    refreshLayoutLater ();
    pageContainer.requestFocusInWindow ( );

    // The open-hand cursor is set on the page area, while the scroll bars keep the normal cursor.
    if (dragMode == MOUSE_INTERACTIVITY_MODE_DEFAULT && panCursorsCreated) {
    
      SwingUtilities.invokeLater(new Runnable() {
      	
      	private final PdfViewer viewer;
				{
      		this.viewer = PdfViewer.this;
				}
        public void run() {
        
          viewer.scrollPane.setCursor(viewer.defaultCursor);
          viewer.scrollPane.getVerticalScrollBar().setCursor(Cursor.getDefaultCursor());
          viewer.scrollPane.getHorizontalScrollBar().setCursor(Cursor.getDefaultCursor());
        }
      });
    }
    
    if (changeHandler != null) {
      
      changeHandler.onPageChange(this, getCurrentPage ());
      changeHandler.onZoomChange(this, getZoom ());
      changeHandler.onPageViewChange(this, getPageView ());
      changeHandler.onRotationChange(this, getRotationAngle ());
      changeHandler.onDpiChange(this, getDpi ());
      changeHandler.onViewHistoryChange(this, hasPreviousView (), hasNextView ());
      changeHandler.onChange(this, getCurrentPage (), getZoom (), getRotationAngle (), getPageView ());
      changeHandler.onChange(this, getCurrentPage (), getZoom (), getRotationAngle (), getPageView (), getPageLayout ()
          , getPageColumnsCustomCount (), isShowGapsBetweenPages (), isShowCoverPageDuringSideBySide ()
          , isShowPageBordersWhenNoPageGaps ());
    }
    
    // bookmarks.available decides whether the outline viewer is built. When that viewer then finds
    // no bookmarks, the tab pane is emptied and the divider collapses to 0.
    if ( bookmarks != null && bookmarks.available ) {
    	
      /*
       *  Loading outline viewer only if document has bookmarks
       */

      outlineViewer = new PdfOutlineViewer ( );
      outlineViewer.setPdfViewer( this );
      outlineViewer.loadBookmarks();
      if(outlineViewer.hasBookmarks()){ 
	        tabbedPane.removeAll();
	        tabbedPane.validate();
	        splitPane.setDividerLocation(defaultSplitLocation);
	        splitPane.setDividerSize(dividerSize);
	        String title = PdfMessages.getString("title_for_PdfOutlineViewer_Component");
	        PdfOutlineVTextIcon icon = new PdfOutlineVTextIcon(tabbedPane, title, 2);
	        icon.padding = 5;
	        tabbedPane.insertTab( null, icon, outlineViewer, title, 0);
    	} else {
         
        // display only scrollpane containing pages
        tabbedPane.removeAll();
        tabbedPane.validate();
        defaultSplitLocation = 35;
        splitPane.setDividerLocation(0);
        splitPane.setDividerSize(0);
        splitPane.validate();
    	}
    }
  }

	/**
	 * Re-applies the attached document to the viewer so that
	 * changes made to it are shown.
	 */
	public synchronized void refresh() {
		// Errors are reported through notifyRenderError instead of being thrown.
		if (document != null && document.isLoaded()) {
			try {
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
		// Only swaps the document reference and moves the document change handler to the new
		// document; no renderers are built and nothing is laid out. A null argument is ignored.
		if (document != null) {
			// Remove the current PdfDocumentChangeHandler
			if (this.document != null) {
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
	
	/**
	 * Builds the same outline as the end of applyDocument: a vertical-text tab holding the outline
	 * viewer with the divider at defaultSplitLocation, or an empty, collapsed pane when no
	 * bookmarks load.
	 */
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
         	tabbedPane.insertTab(null, icon, outlineViewer, title, 0);
		} else {
			tabbedPane.removeAll();
         	tabbedPane.validate();
         	defaultSplitLocation = 35;
         	splitPane.setDividerLocation(0);
         	splitPane.setDividerSize(0);
         	splitPane.validate();
		}
	}
	
	/**
	 * Unloads the bookmarks and collapses the navigation pane. defaultSplitLocation returns to 35,
	 * so the next outline opens at the default width.
	 */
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
	
	/**
	 * Maps the document's layout code the same way applyDocument does; it only sets fields and
	 * lays nothing out.
	 */
	private void applyDocumentPageLayout(){
		int documentLayout = this.document.getPageLayout();
		switch (documentLayout){
			case 0:
				this.pageLayout = LAYOUT_SINGLE_PAGE;
				applyPageView(PAGEVIEW_FIT_PAGE);
				break;
			case 2:
				this.updateCoverPage(false);
				applyPageView(PAGEVIEW_FIT_WIDTH);
				this.pageLayout = LAYOUT_SIDE_BY_SIDE_CONTINUOUS;
				break;
			case 3:
				this.updateCoverPage(true);
				applyPageView(PAGEVIEW_FIT_WIDTH);
				this.pageLayout = LAYOUT_SIDE_BY_SIDE_CONTINUOUS;
				break;
			case 4:
				this.updateCoverPage(false);
				applyPageView(PAGEVIEW_FIT_PAGE);
				this.pageLayout = LAYOUT_SIDE_BY_SIDE;
				break;
			case 5:
				this.updateCoverPage(true);
				applyPageView(PAGEVIEW_FIT_PAGE);
				this.pageLayout = LAYOUT_SIDE_BY_SIDE;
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
			// The document's resources are released even when the caller owns it; only an owned
			// document is closed and dropped. A caller-supplied document stays referenced, so
			// getDocument still returns it.
			this.document.releaseResources();
			// If PdfViewer owns the PdfDocument, then dispose the document also
			if (this.ownsDocument) {
				this.document.close();
				this.document = null;
			}
		}

		//release external resources and remove page nodes
		this.pageContainer.removeAll();
		// Renderers, history and the page cache are cleared, and lastPreparedPage is reset so that
		// preparePages rebuilds after the next load.
		this.pageRenderers.clear();
		this.viewHistory.clear();
		
		this.cachedPages.clear();
		this.lastPreparedPage = 0;
		
		this.notifyViewHistoryChanged();
		// relayout runs at once here to lay out the now empty container.
		this.relayout();
		
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	scrollPane.setCursor(java.awt.Cursor.getDefaultCursor());            	
            }
        });		

		if (this.bookmarks != null && this.bookmarks.available) {
			this.clearOutline();
		}
	}	
	
	/**
	 * Disposes the viewer when it is garbage collected; any exception is swallowed.
	 */
	public void finalize(){
		try{
			this.dispose();
		}catch(Exception ex){
			// ignored
		}
	}
	
	/**
	 * Defers relayout to the event queue, so it runs after the current call chain has finished
	 * changing constraints.
	 */
	private synchronized void refreshLayoutLater(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				relayout();
			}
		});
	}
	
	/**
	 * Invalidates each row panel, lays out and validates the scroll pane, and repaints the visible
	 * area. It then sets each block increment to the visible amount minus the other bar's
	 * thickness: 700 visible pixels and a 15 pixel horizontal bar give 685.
	 */
	private void relayout() {
		for (int i = 0; i < this.pageContainer.getComponentCount(); i++) {
			Component c = this.pageContainer.getComponent(i);
			c.invalidate();
		}

		this.scrollPane.doLayout();
		this.scrollPane.validate();
		this.scrollPane.repaint(this.pageContainer.getVisibleRect());
		this.scrollPane.getVerticalScrollBar().setBlockIncrement(
				this.scrollPane.getVerticalScrollBar().getVisibleAmount()
						- this.scrollPane.getHorizontalScrollBar().getSize().height);
		this.scrollPane.getHorizontalScrollBar().setBlockIncrement(
				this.scrollPane.getHorizontalScrollBar().getVisibleAmount()
						- this.scrollPane.getVerticalScrollBar().getSize().width);
		this.pageContainer.requestFocusInWindow();
	}


	/**
	 * One constraints object is reused for every page. GridBagLayout stores a copy when a
	 * component is added, so later changes to pageConstraints do not affect pages already placed.
	 */
	private void addComponentToGrid(JPanel container, Component comp, int column, int row) {
		this.pageConstraints.gridx = column;
		this.pageConstraints.gridy = row;
		container.add(comp, this.pageConstraints);
	}
	
	private void removeAllPageComponents() {
		this.pageContainer.removeAll();
	}
	
	/**
	 * Returns the zoom that fits into the visible area the current page (single page), the current
	 * pair (side by side, widths added and the taller height used) or the tallest page (other
	 * layouts, height only); it returns -1 without pages. The zoom is visible size / (renderer
	 * viewport size + insets) × 100 / dpiScale, taking the smaller of height and width where both
	 * are used. A visible height of 600 against 780 + 20 at 96 DPI gives 0.75 × 75 = 56.25.
	 */
	private double computeFitPageZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return -1;
		}
		double zoom = 0;
		double zoomW = 0;
		if (this.pageLayout == LAYOUT_SINGLE_PAGE) {
			PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			int height = renderer.viewportHeight;
			int width = renderer.viewportWidth;
			int vtInsets = pageInsets.top + pageInsets.bottom;
			height = height + vtInsets;
			int hzInsets = pageInsets.left + pageInsets.right;
			width = width + hzInsets;
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
			zoomW = (this.pageContainer.getVisibleRect().width / (double) width) * (100 * (1 / this.dpiScale));
			zoom = zoom > zoomW ? zoomW : zoom;
		} else if (this.pageLayout == LAYOUT_SIDE_BY_SIDE) {
			// Pair the current page with the page shown beside it
			boolean isRightHandPage = false;
			if (this.isShowCoverPageDuringSideBySide() == true) {
				if ((this.currentPage % 2) != 0) {
					isRightHandPage = true;
				}
			} else {
				if ((this.currentPage % 2) == 0) {
					isRightHandPage = true;
				}
			}
			
			int relatedPageNo = 0;
			if (isRightHandPage == false) {
					relatedPageNo = this.currentPage + 1;
			} else {
					relatedPageNo = this.currentPage - 1;
			}
			
			PdfViewerPageRenderer renderer1 = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
			PdfViewerPageRenderer renderer2 = null;
			// A right-hand page 1 with a cover, or a left-hand last page, has no partner inside
			// the document, so only that page is measured.
			if (relatedPageNo - 1 >= 0 && relatedPageNo <= this.document.getPageCount() ) {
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
			int height = this.getMaxRendererHeight();
			int vtInsets = this.pageConstraints.insets.top + this.pageConstraints.insets.bottom;
			height = height + vtInsets;
			zoom = (this.pageContainer.getVisibleRect().height / (double) height) * (100 * (1 / this.dpiScale));
		}
		
		// Rounding to two decimals makes repeated calls give identical values, which the exact
		// comparison in isFitPageZoom depends on.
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

	/**
	 * Like computeFitPageZoom, but the single-page layout measures the renderer's pageHeight and
	 * pageWidth without insets. Every other layout, side by side included, uses the tallest
	 * viewport height.
	 */
	private double computeFitHeightZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return -1;
		}
		double zoom = 0;
		if (this.pageLayout == LAYOUT_SINGLE_PAGE) {
			PdfViewerPageRenderer renderer = (PdfViewerPageRenderer) this.pageRenderers.get(this.currentPage - 1);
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
	 * Largest viewportHeight over all renderers, or 0 when there are none.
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

	/**
	 * Fit-width zoom. Single page uses the current page's viewport width plus its left and right
	 * insets. Other layouts sum the widest page of each column, add one pair of insets per column,
	 * and subtract the scroll bar width from the visible width. Two columns 600 and 620 wide with
	 * 10 pixel insets need 1260; a 1275 pixel view minus a 15 pixel bar gives 1260 / 1260 × 75 =
	 * 75% at 96 DPI.
	 */
	private double computeFitWidthZoom() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty()) {
			return -1;
		}
		double zoom = 0;
		// Uses ScrollBar.width from the look and feel, or 15 when it defines none.
		int scrollBarWidth = 15; //By Default
		Object valFromUIManager  = UIManager.get("ScrollBar.width");
		if(valFromUIManager!=null){
			scrollBarWidth = ((Integer) valFromUIManager).intValue();
		}
		if (this.pageLayout == LAYOUT_SINGLE_PAGE) {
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
					// The page index modulo the column count assigns pages to columns as the grid
					// does without a cover page: with three columns, pages 1, 4 and 7 share column
					// 0.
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
				hzInsets = (pageInsets.left + pageInsets.right) * this.pageColumns;
			}
			width += hzInsets;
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

	/**
	 * The same column-width sum as computeFitWidthZoom, without insets.
	 */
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

	/**
	 * True only when the given zoom equals the fit-page zoom for the current size, after both are
	 * rounded to two decimals. setZoom and applyZoom use it to report PAGEVIEW_FIT_PAGE for a zoom
	 * that happens to fit.
	 */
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

		if (result == zoom) {
			return true;
		}
		return false;
	}

	/**
	 * Same exact two-decimal comparison as isFitPageZoom, against the fit-width zoom.
	 */
	private boolean isFitWidthZoom(double zoom) throws PdfException {
		double fwZoom = this.computeFitWidthZoom();
		double result = fwZoom;
		try {
			DecimalFormat f = new DecimalFormat("0.00");
			String t = f.format(fwZoom);
			result = Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			result = fwZoom;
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
        // An unchanged value returns before validation, and an invalid value throws before
        // anything is stored. dpiScale follows the new value; with pages loaded, the layout is
        // refreshed later and onDpiChange fires.
        if (this.dpi == dpi) {
            return;
        }

        switch (dpi) {
            case DPI_72:
                this.dpi = dpi;
                break;
            case DPI_96:
                this.dpi = dpi;
                break;
            case DPI_110:
                this.dpi = dpi;
                break;
            default:
                throw new PdfException(
                        PdfMessages.getString("Invalid_DPI_value"));
        }
        this.dpiScale = (double) this.dpi / 72.0f;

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

    /**
     * Loads the native font library from the given directory when the static initializer could
     * not, choosing the file name as the static block does, e.g. libpdfonejfont_x64.so for a
     * 64-bit Linux JVM. Every failure, including a library that fails the FreeType check, is
     * rethrown as a PdfException carrying the cause's message, and initialized stays false. It
     * does nothing once the library is loaded.
     */
    public static void loadFontProcessorLibrary(String libLoc)
            throws PdfException {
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

	/**
	 * Only replaces the settings object. It takes effect on the next document load, when
	 * applyDocument reads it.
	 */
	public void setPageDisplaySettings(
			PdfViewerPageDisplaySettings pageDisplaySettings) {
		this.pageDisplaySettings = pageDisplaySettings;
	}

	/**
	 * The same sequence of setters that applyDocument runs on load, starting from rotation 0.
	 */
	private void applyDisplaySettings() throws PdfException {
		setRotationAngle(ANGLE_0);
		setPageLayout(this.pageDisplaySettings.getPageLayout());
		setPageView(this.pageDisplaySettings.getPageView());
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
		// Asking for the current layout again does nothing; the code in this class that needs a
		// fresh layout for the same value uses applyPageLayout.
		if (this.pageLayout == pageLayout) {
			return;
		}
        switch (pageLayout) {
            case LAYOUT_SINGLE_PAGE:
            	this.pageLayout = pageLayout;
                layoutSingleColumn();
                break;
                
            case LAYOUT_SINGLE_PAGE_CONTINUOUS:
            	this.pageLayout = pageLayout;
            	layoutPageGrid(1);
            	break;
            case LAYOUT_SIDE_BY_SIDE:
            	this.pageLayout = pageLayout;
            	layoutSideBySide();
            	break;
                
            case LAYOUT_SIDE_BY_SIDE_CONTINUOUS:
            	this.pageLayout = pageLayout;
            	layoutPageGrid(2);
            	break;
            	
            case LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW:
            	this.pageLayout = pageLayout;
            	fitPagesToWidth();
            	break;                
            // With one or two custom columns, the call recurses with the matching continuous
            // layout, which sets pageLayout itself.
            case LAYOUT_USER_DEFINED:
            	if (this.customColumnCount == 1) {
            		setPageLayout(LAYOUT_SINGLE_PAGE_CONTINUOUS);
                	break;
            	} else if (this.customColumnCount == 2) {
            		setPageLayout(LAYOUT_SIDE_BY_SIDE_CONTINUOUS);
                	break;            		
            	} else {
            		this.pageLayout = pageLayout;
                	applyCustomColumns();
                	break;
            	}
            default:
                throw new PdfException(PdfMessages.getString("invalid_page_layout"));
        }

		if (this.document == null || this.pageRenderers.isEmpty()) {
			return;
		}
		// Once pages exist, the layout's page view is applied on the event thread. Single page and
		// side by side get fit page, side by side continuous gets fit width, single continuous and
		// custom keep the current view, and auto-fit columns keeps its zoom.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					switch (getPageLayout()) {
					case LAYOUT_SINGLE_PAGE:
						setPageView(PAGEVIEW_FIT_PAGE);
						break;
					case LAYOUT_SINGLE_PAGE_CONTINUOUS:
						setPageView(getPageView());
						break;

					case LAYOUT_SIDE_BY_SIDE:
						setPageView(PAGEVIEW_FIT_PAGE);
					break;
						
					case LAYOUT_SIDE_BY_SIDE_CONTINUOUS:
						setPageView(PAGEVIEW_FIT_WIDTH);
					break;
						
					case LAYOUT_USER_DEFINED:
						setPageView(getPageView());
					break;
						
					default:
					break;
					}
					if (changeHandler != null) {
						changeHandler
								.onPageLayoutChange(
										PdfViewer.this, getPageLayout());
						changeHandler.onChange(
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

	/**
	 * The internal counterpart of setPageLayout, with no early return for an unchanged layout; it
	 * is used whenever the pages must be laid out again (insets, gaps, borders, cover page, column
	 * count, load). With refreshImmediately true, the layout's page view applies later on the
	 * event thread and the handler is notified. With false, the current page view applies at once.
	 */
	private void applyPageLayout(int pageLayout, boolean refreshImmediately)
			throws PdfException {
		int col = 1;

		switch (pageLayout) {
		case LAYOUT_SINGLE_PAGE: // single column
			this.pageLayout = pageLayout;
			layoutSingleColumn();
			break;
		case LAYOUT_SINGLE_PAGE_CONTINUOUS: // multi-page grid
			this.pageLayout = pageLayout;
			layoutPageGrid(1);
			break;
		case LAYOUT_SIDE_BY_SIDE: // side by side
			this.pageLayout = pageLayout;
			layoutSideBySide();
			break;
		case LAYOUT_SIDE_BY_SIDE_CONTINUOUS: // multi-page side-by-side grid
			this.pageLayout = pageLayout;
			layoutPageGrid(2);
			break;
		case LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW: // multi-page grid fitted to the visible width
			this.pageLayout = pageLayout;
			if (document != null) {
				if (!pageRenderers.isEmpty()) {
					PdfViewerPageRenderer pageRenderer;
					refreshLayoutLater();
					// For auto-fit, pages are counted from the first while their widths plus
					// insets stay within the visible width. With 300 pixel pages and 10 pixel
					// insets in a 1000 pixel view, 320, 640 and 960 fit but 1280 does not, giving
					// 3. computeColumnsForWidth then checks every row of that many pages.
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
						pageWidth = pageWidth + pageRenderer.getSize().width
								+ pageInsets.left + pageInsets.right;

						if (pageWidth <= visibleWindowWidth)
							fittingPages++;
						else
							beyondVisibleWidth = true;
						loop_index++;
					}
					if (fittingPages > 1) // i.e more than one page would fit within the
									// visible area
						col = computeColumnsForWidth(fittingPages);
					
					layoutPageGrid(col);
				}
			}
			break;
		case LAYOUT_USER_DEFINED: // multi-page grid with a custom column count
			if (customColumnCount == 1)
				setPageLayout(LAYOUT_SINGLE_PAGE_CONTINUOUS);
			else if (customColumnCount == 2)
				setPageLayout(LAYOUT_SIDE_BY_SIDE_CONTINUOUS);
			else {
				this.pageLayout = pageLayout;
				applyCustomColumns();
			}
			break;
		default:
			throw new PdfException(
					PdfMessages.getString("invalid_page_layout")); //$NON-NLS-1$
		}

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
								case LAYOUT_SINGLE_PAGE:
									viewer.setPageView(PAGEVIEW_FIT_PAGE);
									break;
								case LAYOUT_SINGLE_PAGE_CONTINUOUS:
									viewer.setPageView(viewer.getPageView()); // forces
																		// re-layout
									break;
								case LAYOUT_SIDE_BY_SIDE:
									viewer.setPageView(PAGEVIEW_FIT_PAGE);
									break;
								case LAYOUT_SIDE_BY_SIDE_CONTINUOUS:
									viewer.setPageView(PAGEVIEW_FIT_WIDTH);
									break;
								case LAYOUT_USER_DEFINED:
									viewer.setPageView(viewer.getPageView()); // forces
																		// re-layout
									break;
								}
								if (viewer.changeHandler != null) {
									viewer.changeHandler
											.onPageLayoutChange(source,
													viewer.getPageLayout());
									viewer.changeHandler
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
	 * Replaces the renderer list with one new renderer per page, from 1 to pageCount, so pageCount
	 * must already hold the document's count.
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

	/**
	 * The same container setup that applyDocument does before the first layout.
	 */
	private void initPageLayout() {
		pageConstraints.anchor = GridBagConstraints.CENTER;
		pageContainer.setLayout(new GridBagLayout());
	}

	/**
	 * Rebuilds pageContainer as a grid with the given number of columns. It remembers where the
	 * view sits in the current page, removes all components, and places each renderer at its
	 * column and row in a row panel; two-column layouts anchor left pages EAST and right pages
	 * WEST so that each pair meets in the middle. It then adds the row panels to the container and
	 * restores the page on the event thread.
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
		if (pageRenderers == null || pageRenderers.isEmpty()
				|| (currentPage - 1) >= pageRenderers.size())
			;
		else {
			pageRenderer = (PdfViewerPageRenderer) pageRenderers
					.get(currentPage - 1);
			// The anchor is kept only when part of the page is visible.
			if (pageRenderer.getVisibleRect().height > 0)
				relativePosition = pageRenderer.getVisibleRect().getLocation();
		}

		pageContainer.removeAll();
		pageColumns = columns;

		int col = -1;
		int row = -1;

		// getPageInsets gives a fresh copy, so insets edited by the centring code in other layouts
		// do not carry over.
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
			// In cover mode, page 1 takes column 1 of its own row; after it, each odd index starts
			// a new row in column 0 and each even index fills column 1. Indices 0, 1, 2 and 3 land
			// at (1,0), (0,1), (1,1) and (0,2).
			if (columns == 2 && isShowCoverPageDuringSideBySide()
					&& (pageLayout == LAYOUT_SIDE_BY_SIDE || pageLayout == LAYOUT_SIDE_BY_SIDE_CONTINUOUS)) {
				if (i == 0) { // first page is always on the right
					col = 1;
					row++;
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

			// A row panel is closed when it has taken pageCount pages or when the last page has
			// been placed; grid positions then restart for the next panel.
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
					// Without a remembered point, or with the point at the top edge, the page is
					// shown through setCurrentPage. Otherwise the view returns to the same offset
					// inside the page, using currentPage as it stands when this runs.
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

	/**
	 * Single-page layout: one column, each page in its own grid row, and pages shorter than the
	 * view padded top and bottom so that they sit in the middle of the view. Before rebuilding, it
	 * notes whether the view shows the lower part of a tall page (reBottom) or is filled by the
	 * page (relativePosition). That position is restored on the event thread.
	 */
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
				// There are three cases. If the page fills the whole view height, its offset is
				// kept. If the page is taller than the view and scrolled down (visible y > 0)
				// without filling it, its bottom is showing, and reBottom aligns the bottom again.
				// Otherwise the page top is shown again.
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
				int topHeight = (pageContainer.getVisibleRect().height - pageRenderer.getPreferredSize().height) / 2;
				int bottomHeight = pageRenderer.getPreferredSize().height
						+ topHeight;
				bottomHeight += topHeight;
				bottomHeight = pageContainer.getVisibleRect().height
						- bottomHeight;
				// The shared constraints are edited in place; the layout copies them on add, so
				// each page keeps its own insets.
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
	 * Re-applies the vertical centring of layoutSingleColumn to the existing pages without
	 * rebuilding the grid. Each renderer's constraints are copied, edited and set back.
	 * Afterwards, on the event thread, the current page is shown again and updateCurrentPage
	 * re-derives it. The zoom and rotation changes in the single-page layout call it.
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
			// getConstraints returns a copy, so the setConstraints call below is needed for the
			// change to take effect.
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

	/**
	 * Side-by-side layout: two columns, with left pages anchored EAST and right pages WEST, and
	 * each pair centred vertically on its taller page when that page is shorter than the view.
	 * With a cover page, page 1 spans both columns on a row of its own; in a two-page document it
	 * starts in column 1. A last page without a partner sits alone in column 0. The view position
	 * is remembered and restored as in layoutSingleColumn.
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
			// With a cover page, the first panel takes 511 pages, the cover plus 255 pairs. The
			// counter i reaches 511 because it advances to 1 and then by two.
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
				if (pageRenderer.getPreferredSize().height < pageContainer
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

				// gridwidth 2 makes the cover span both columns; it is set back to 1 at once so
				// that later pages take one cell.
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
				PdfViewerPageRenderer nextPageRenderer;
				if ((i + 1) < pageRendererCount)
					nextPageRenderer = (PdfViewerPageRenderer) gridPageRenderers
							.get(i + 1);
				else
					nextPageRenderer = null;

				if (nextPageRenderer != null) {
					// the taller page of the pair decides the vertical insets
					if ((pageRenderer.getPreferredSize().height > nextPageRenderer
							.getPreferredSize().height)) {

						if (pageRenderer.getPreferredSize().height < pageContainer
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
						if (nextPageRenderer.getPreferredSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - nextPageRenderer
									.getPreferredSize().height) / 2;
							int bottomHeight = nextPageRenderer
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

					addComponentToGrid(gridRowPanel, nextPageRenderer,
							col, row);
					row++;
					i++;
				} else {
					if (pageRenderer.getPreferredSize().height < pageContainer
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

			// Row panels are closed on the page counter i, which advances by two per pair.
			if (((i % pageCount) == 0) || (i == pageRendererCount)) {
				gridConstraints.gridx = 0;
				gridConstraints.gridy = pageContainer.getComponentCount();

				pageContainer.add(gridRowPanel, gridConstraints);

				if (i != pageRendererCount) {
					gridRowPanel = new JPanel();
					gridRowPanel.setLayout(new GridBagLayout());
					gridRowPanel.setBackground(Color.gray);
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
	 * Re-applies the pair centring of layoutSideBySide to the existing renderers' constraints,
	 * pair by pair in list order, starting after page 1 in cover mode. It then shows the current
	 * page again and re-derives it on the event thread.
	 */
	private void centerSideBySidePages() {

		ArrayList gridPageRenderers = pageRenderers;
		PdfViewerPageRenderer pageRenderer;
		JPanel gridRowPanel;
		GridBagLayout layout = null;
		GridBagConstraints constraints = null;
		GridBagConstraints nextConstraints = null;

		int i = 0;
		PdfViewerPageRenderer nextPageRenderer = null;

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
					nextPageRenderer = (PdfViewerPageRenderer) gridPageRenderers
							.get(i);
					i++;
					nextConstraints = layout.getConstraints(nextPageRenderer);
				} else {
					nextPageRenderer = null;
					nextConstraints = null;
				}

				if (nextPageRenderer != null) {
					if ((pageRenderer.getPreferredSize().height > nextPageRenderer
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
						if (nextPageRenderer.getPreferredSize().height < pageContainer
								.getVisibleRect().height) {
							int topHeight = (pageContainer.getVisibleRect().height - nextPageRenderer
									.getPreferredSize().height) / 2;
							int bottomHeight = nextPageRenderer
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
					layout.setConstraints(nextPageRenderer, nextConstraints);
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


	// This method to refit the page layout to the available view port
	private void refitPageLayout() {

		if (this.document == null || this.pageRenderers.isEmpty())
			return;
		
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
		
		// Counts the pages from the first whose widths plus insets fit the visible width, as
		// applyPageLayout does: 320 pixel slots in a 1000 pixel view give 3.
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
			// computeColumnsForWidth lowers the count until every row fits. Below, the grid is
			// rebuilt only when it is empty, when the count changed, when the count is two, or
			// when the layout is not auto-fit.
			W = computeColumnsForWidth(W);
			N = W;
		}
		
		// Lay out the page grid again
		if (this.pageContainer.getComponentCount() <= 0
				|| oldPageColumns != N || N == 2
				|| this.pageLayout != LAYOUT_AUTO_FIT_COLUMNS_IN_WINDOW)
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
		
		if (W > 1)
			W = computeColumnsForWidth(W);
		else
			W = 1;
		
		layoutPageGrid(W);
	}
	
	/**
	 * Checks rows of c consecutive pages from the first; at the first row wider than the visible
	 * area, it retries with c − 1, down to 1. For pages 300, 300, 300 and 500 wide with 10 pixel
	 * insets in a 1000 pixel view, c = 3 gives rows of 960 and 520, so 3 stays. In a 900 pixel
	 * view the first row (960) is too wide, and c = 2 gives 640 and 840, so the result is 2.
	 */
	private int computeColumnsForWidth(int c) {
		// Page
		PdfViewerPageRenderer p;
		
		int totalWidth = 0;
		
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
		
		// While the last row measured is still too wide, c is lowered by one and measured again,
		// down to 1. Otherwise c is returned unchanged.
		if (totalWidth > this.pageContainer.getVisibleRect().width) {
			if (c > 1) {
				c -= 1;
				c = computeColumnsForWidth(c);
			}
		}
		
		return c;
	}

	/**
	 * Lays out the custom column grid after clamping the count to 1..page count, and to 512 on old
	 * runtimes. The setPageLayout calls after clamping return at once because pageLayout already
	 * holds LAYOUT_USER_DEFINED, so only the stored count changes.
	 */
	private void applyCustomColumns() throws PdfException {
		if (this.document == null || this.pageRenderers.isEmpty())
			return;
		
		// Set the column count and variable, if out of bounds
		if (customColumnCount < 1) {
			customColumnCount = 1;
			setPageLayout(LAYOUT_USER_DEFINED);
		} else if (customColumnCount > document.getPageCount()) {
			customColumnCount = document.getPageCount();
			setPageLayout(LAYOUT_USER_DEFINED);
		}
		
		// if Java Runtime Version is not greater than 1.5, cap at 512 columns
		if (customColumnCount > 512 && !(javaRuntimeVersion > 1.5f)) {
			customColumnCount = 512;
			setPageLayout(LAYOUT_USER_DEFINED);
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
		// Zero and negative counts throw. A count above the page count is accepted here and
		// clamped when applyCustomColumns lays out. The pages are laid out again only while the
		// custom layout is active.
		if (customColumnCount <= 0) {
			throw new PdfException(PdfMessages.getString("value_cannot_be_less_than_zero"));
		}
		this.customColumnCount = customColumnCount;
		if (pageLayout == LAYOUT_USER_DEFINED)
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
		// Always lays out the current layout again, even for an unchanged value, and applies the
		// current page view at once.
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
		return showPageBorders;
	}
	
	/**
	 * Sets whether page borders should be shown when gaps are not shown
	 * between pages.
	 * 
	 * @param	showPageBorders
	 * 				true to show page borders when there are no gaps between
	 * 				pages; false otherwise
	 * 
	 * @see		#setShowGapsBetweenPages(boolean)
	 */
	public void setShowPageBordersWhenNoPageGaps(boolean showPageBorders)
	throws PdfException {
		if (this.showPageBorders != showPageBorders) {
			this.showPageBorders = showPageBorders;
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
		return showCoverPage;
	}
	
	/**
	 * Changes the cover flag without laying out; applyDocument uses it while choosing a layout,
	 * before the pages are laid out.
	 */
	private void updateCoverPage(boolean showCoverPage) {
		if (this.showCoverPage != showCoverPage) {
			this.showCoverPage = showCoverPage;
		}
	}

	/**
	 * Sets if a cover page should be shown for the document when pages are
	 * laid out side by side.
	 * 
	 * @param	showCoverPage
	 * 				true to show the first page of the document by itself when
	 * 				displaying pages side by side; false otherwise
	 * 
	 * @see		#isShowCoverPageDuringSideBySide
	 */
	public void setShowCoverPageDuringSideBySide(boolean showCoverPage)
	throws PdfException {
		// The pages are laid out again only in the two side-by-side layouts, where the cover
		// changes how pages pair.
		if (this.showCoverPage != showCoverPage) {
			this.showCoverPage = showCoverPage;
			
			if (pageLayout == LAYOUT_SIDE_BY_SIDE_CONTINUOUS
					|| pageLayout == LAYOUT_SIDE_BY_SIDE) {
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
		
		// Picks the first step strictly above the current zoom: 110 goes to 125, and 125 goes to
		// 150. At 6400 or above, the last step, 6400, is used.
		int c = 0;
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
	
		// Picks the last step strictly below the current zoom: 110 goes to 100, and 100 goes to
		// 75. At 0.01 or below, the first step is used.
		int c = zoomLevels.length - 1;
		for (; c >= 0; c--) {
			if (zoomLevels[c] < zoom)
				break;
		}
		if (c < 0)
			c = 0;

		// call the method to set the zoom
		setZoom(zoomLevels[c]);		
	}
	
	/**
	 * The same search as zoomOut, returning the step instead of applying it.
	 */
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
	
	/**
	 * The same search as zoomIn, returning the step instead of applying it.
	 */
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
		// Returns a clone, so callers cannot reorder the shared steps that zoomIn and zoomOut
		// depend on.
		return zoomLevels.clone();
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
		// The new mode takes effect on the next mouse event; a cursor already shown is not changed
		// here.
		switch (mode) {
			
			case MOUSE_INTERACTIVITY_MODE_NONE :
				dragMode = mode;
				break;
			
			case MOUSE_INTERACTIVITY_MODE_DEFAULT :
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
		// The flag is stored for later calls to applyDocument. Hiding the panel, or a document
		// whose bookmarks are not available, shows only the scroll pane; otherwise the split pane
		// is rebuilt with the outline tabs on the left. With no document loaded (bookmarks null)
		// and show true, the panel is left as it is apart from validate.
		navigationPanelVisible = show;
		
		if (!show || (bookmarks != null && !bookmarks.available)) {
			removeAll();
			add(scrollPane, BorderLayout.CENTER);
		} else if (bookmarks != null && bookmarks.available) {
			removeAll();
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
		return showPagePreview;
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
		// The preview flag is kept in showPagePreview and also pushed to the scroll tip, so it
		// takes effect on the next scroll.
		showPagePreview = showPreview;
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
		// Listeners are notified even when there was no previous view.
		if (viewHistory.hasPreviousView())
			restoreView((PdfViewerViewHistoryItem) viewHistory.getPreviousView());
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
		// The anchor is the visible rectangle's origin inside the current renderer. For a
		// right-hand side-by-side page whose left partner is partly visible, the partner's page
		// and anchor are recorded instead, as in setZoom. The zoom is stored so that restoreView
		// can rescale the anchor.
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
		if (pageLayout == LAYOUT_SIDE_BY_SIDE) {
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
		viewHistory.addView(item);
		
		if (notifyViewHistoryChange)
			notifyViewHistoryChanged();
	}
	
	/**
	 * Builds the same item as recordViewHistory without adding it to the history.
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
		if (pageLayout == LAYOUT_SIDE_BY_SIDE) {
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
		// The saved anchor is scaled from the saved zoom to the current one: (0, 400) saved at
		// 100% and restored at 200% gives (0, 800). The page is then shown at that offset without
		// changing the zoom.
		int pageNum = item.getPageNum();
		Point reference = item.getLocation();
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
	 * Without a registered handler, errors are printed to standard error.
	 */
	protected final synchronized void notifyRenderError(Throwable t) {
		if (renderErrorHandler != null)
			renderErrorHandler.onRenderError(this, t);
		else
			t.printStackTrace();
	}
	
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
	 * Clears the pending flag at once and repaints only the visible part of the page container on
	 * the event thread.
	 */
	final void scheduleRepaint() {
		setRepaintPending(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pageContainer.repaint(pageContainer.getVisibleRect());
			}
		});
	}
	
	/**
	 * Closes the document, stops all pool workers and drops the pool, so initThreadPool creates a
	 * new one on the next load. The display settings are disposed last.
	 */
	public void dispose()
	throws IOException, PdfException {
		closeDocument();
		
		if (threadPool != null) {
			threadPool.stopRequestAllWorkers();
			threadPool = null;
		}
		
		pageDisplaySettings.dispose();
	}

	/**
	 * Static form of dragSinglePage that takes the viewer as an argument. When the page is taller
	 * than the view, it pins a drag to the page's top or bottom and returns whether it did.
	 */
	static boolean autoScrollOnDrag(PdfViewer target, MouseEvent e) {
		boolean scrolled = false;
		
		int horizontalValue = target.scrollPane.getHorizontalScrollBar().getValue();
		int verticalValue = target.scrollPane.getVerticalScrollBar().getValue();
		
		// get the horizontal value to be set
		int horizontalValueToBeSet = horizontalValue - (e.getX() - target.lastDragX);
		
		// get the vertical value to be set
		int verticalValueToBeSet = verticalValue - (e.getY() - target.lastDragY);
		
		// get the corresponding page viewer
		PdfViewerPageRenderer pageViewer = (PdfViewerPageRenderer) target.pageRenderers.get(target.currentPage - 1);
		
		// grid pane
		JPanel grid = (JPanel) pageViewer.getParent();
		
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
				target.lastDragX = e.getX();
				scrolled = true;
			}
			// Up scroll
			else if (verticalValueToBeSet < upperBound) {
				target.scrollPane.getVerticalScrollBar().setValue(upperBound);
				target.lastDragY = e.getY();
				target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
				target.lastDragX = e.getX();
				scrolled = true;
			}
		}
		
		return scrolled;
	}
	
	/**
	 * Static form of dragFacingPages. It returns false only when the drag stays inside the bounds;
	 * after pinning, and also when a lone page fits the view and no bounds are checked, it returns
	 * true.
	 */
	static boolean autoScrollOnDragAdjacent(PdfViewer target, MouseEvent e) {
		boolean scrolled = false;
		
		int horizontalValue = target.scrollPane.getHorizontalScrollBar().getValue();
		int verticalValue = target.scrollPane.getVerticalScrollBar().getValue();
		
		// get the horizontal value to be set
		int horizontalValueToBeSet = horizontalValue - (e.getX() - target.lastDragX);
		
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
		
		// Bounds are checked when the page is taller than the view or belongs to a pair; a lone
		// page that fits the view skips them.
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
					target.lastDragX = e.getX();
				}
				// Up scroll
				else if (verticalValueToBeSet < upperBound) {
					target.scrollPane.getVerticalScrollBar().setValue(upperBound);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.lastDragX = e.getX();
				}
				else
					return scrolled;
			} else {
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
				
				if (aupperBound < upperBound)
					tmpUpperBound = aupperBound;
				
				if (alowerBound > lowerBound)
					tmpLowerBound = alowerBound;
				
				// Down scroll
				if (verticalValueToBeSet + visibleRect.height > tmpLowerBound) {
					target.scrollPane.getVerticalScrollBar().setValue(tmpLowerBound - visibleRect.height);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.lastDragX = e.getX();
				}
				// Up scroll
				else if (verticalValueToBeSet < tmpUpperBound) {
					target.scrollPane.getVerticalScrollBar().setValue(tmpUpperBound);
					target.lastDragY = e.getY();
					target.scrollPane.getHorizontalScrollBar().setValue(horizontalValueToBeSet);
					target.lastDragX = e.getX();
				}
				else
					return scrolled;
			}
		}
		
		scrolled = true;
		return scrolled;
	}

}

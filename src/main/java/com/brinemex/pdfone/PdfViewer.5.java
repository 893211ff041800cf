package com.brinemex.pdfone;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * <dl>
 * <dt>extends:</dt>
 * <dd>JPanel</dd>
 * <dt>implements:</dt>
 * <dd>MouseListener, MouseMotionListener, ComponentListener, 
 * AdjustmentListener, MouseWheelListener, Serializable</dd>
 * </dl>
 */

public class PdfViewer extends JPanel implements AdjustmentListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener, Serializable {
  
  static boolean initialized;
  
  /**
   * Stores the default DPI value.
   * 
   * <p>default applied - 72 </p>
   */
  private static int defaultDpi = 72;
  
  /**
   * Panel holding the page renderers.
   */
  JPanel pageContainer = null;
  
  /**
   * Layout constraints applied to the pages in the page container.
   */
  private GridBagConstraints pageConstraints = null;
  
  /**
   * This value helps to translate page co-ordinates to Graphics co-ordinates.
   */
  private double dpiScale;
  
  /**
   * Stores the page insets for the individual page of the loaded PDF
   * document.
   * 
   * @see #setViewerInsets(Insets)
   * @see #getViewerInsets()
   */
  private Insets pageInsets = null;

  /**
   * Scroll pane in which the page container is placed.
   */
  JScrollPane scrollPane = null;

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
  private int dragStartX;
  
  /**
   * Drag mode of the viewer.
   */
  private int dragMode = 1;
  
  /**
   * Cursor set on the scroll pane after a document is loaded in drag mode 1
   */
  Cursor defaultCursor;
  
  Cursor cursor;
  
  boolean busy;

  /**
   * Attribute to hold the change handler for this viewer
   */
  private PdfViewerChangeHandler changeHandler = null;
  
  /**
   * Holds the reference for the PdfViewerPageDisplaySettings object,
   * which stores the page display settings applied when a document
   * is loaded in the viewer 
   */
  private PdfViewerPageDisplaySettings pageDisplaySettings = null;
  
  /**
   * Signifies the set value of the page layout for display. 
   * 
   * @see #setPageLayout(int)
   */
  int pageLayout = 2;
  
  /**
   * ArrayList to hold the individual PdfViewerPageRenderer objects
   * for pages of the PDF document in use.
   */
  protected ArrayList pageRenderers;
  
  /**
   * Whether the outline pane is shown next to the pages when the
   * loaded document has bookmarks.
   * <p>
   * default applied - <b>true</b>
   * </p>
   */
  private boolean continuousScrolling = true;
  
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
   * Holds the reference of the PdfViewerThreadPool that is used to issue
   * rendering requests
   */
  protected PdfViewerThreadPool threadPool;
  
  /**
   * Holds the absolute value of the last prepared page depending on scroll position
   */
  private int lastPreparedPage;
  
  /**
   * Signifies if the PdfViewer object loaded the PdfDocument object in use itself
   */
  private boolean ownsDocument;

  /**
   * Holds the reference to the PdfViewerPasswordHandler that is set on the
   * PdfDocument objects loaded by the viewer | NULL
   */
  private PdfViewerPasswordHandler passwordHandler;
  
  /**
   * Holds the password given for the document loaded by the viewer
   */
  protected String documentPath;
  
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
		// Without a loaded document this returns quietly. An out-of-range page throws only once a
		// document is loaded.
		if ( document == null || pageRenderers.isEmpty ( ) )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    		
      // A page number past the end of the renderer list makes the call do nothing instead of
      // throwing.
      if (pageRenderers != null && pageNumber - 1 < pageRenderers.size()) { 
        /*
         * Calls the PdfViewerPageRenderer for the particular pageNumber
         * asked for by setCurrentPage(int)
         */
      	final PdfViewerPageRenderer pageRenderer2 = (PdfViewerPageRenderer) pageRenderers.get (pageNumber - 1);
      	
      	// Renderer locations are relative to their parent, so the parent's location is added to
      	// get the position inside the scrolled content.
      	final Container cont = pageRenderer2.getParent ();
      	final Rectangle visibleRect = pageContainer.getVisibleRect ();
      	
      	int toScroll, extraScroll = 0, scrollPage, xExtra = 0;
        GridBagConstraints asGCons = null, nextPgsCons = null;
        PdfViewerPageRenderer pageRenderer3 = null;
      	
      	if ( pageLayout == 1 ) {
      		
      		/*
      		 * Layout: Single Page
      		 */
      		
      		asGCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer2);
      		
      		int lowerExtreme, higherExtreme;
      		
      		// lowerExtreme is the page's top and higherExtreme its bottom including the bottom
      		// inset. For example, a parent at 0, a page at 500, height 800 and inset 10 give 500
      		// and 1310.
      		lowerExtreme = cont.getLocation ().y + pageRenderer2.getLocation ().y;
      		higherExtreme = lowerExtreme + pageRenderer2.getSize ().height + asGCons.insets.bottom;
      		
      		/* module to parse the offset Point object */
      		
      		toScroll = lowerExtreme + offset.y;
      		
      		// A positive x offset scrolls to that point in the page. Zero or negative aligns the
      		// page's left edge including its left inset.
      		if ( offset.x > 0 )
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x - asGCons.insets.left;
      		
    			// The y offset is honoured only when the page is taller than the view and the
    			// offset is positive. It is then clamped so the view never runs past the bottom
    			// inset. For example, lowerExtreme 500, height 800, bottom inset 10 and visible
    			// height 600 cap toScroll at 710, so an offset of 400 (900) becomes 710. Otherwise
    			// offset.y is ignored and the page's top inset is shown.
    			if ( pageRenderer2.getSize ().height > visibleRect.height && toScroll > lowerExtreme ) {
    				
      			// Case: Page Height > Container visible (height) + to scroll > normal scroll
      			if ( toScroll > higherExtreme - visibleRect.height )
      				toScroll = higherExtreme - visibleRect.height;
      			
      		} else {
      			// Case: Page Height <= Container visible (height)
      			toScroll = pageRenderer2.getLocation ().y + cont.getLocation ().y - asGCons.insets.top; 
      		}
      		
    			// scroll the viewport to this position
    			
    			scrollPane.getVerticalScrollBar ().setValue (toScroll);
    			scrollPane.getHorizontalScrollBar ().setValue (xExtra);
    			
      	} else if ( pageLayout == 3 ) {
      		
      		/*
      		 * Layout: Side by side 
      		 */
      		
      		asGCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer2);
      		
      		int lowerExtreme, higherExtreme;
      		
      		lowerExtreme = cont.getLocation ().y + pageRenderer2.getLocation ().y;
      		higherExtreme = lowerExtreme + pageRenderer2.getSize ().height + asGCons.insets.bottom;
      		
      		/* module to parse the offset Point object */
      		
      		toScroll = lowerExtreme + offset.y;
      		
      		if ( offset.x > 0 )
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x - asGCons.insets.left;
      		
      		// scrollPage 1 means the page pairs with the previous page, 0 means it pairs with the
      		// next one. With a cover page, page 1 stands alone, so odd pages from 3 on pair
      		// backwards (3 with 2). Without one, even pages pair backwards (2 with 1).
      		if ( isShowCoverPageDuringSideBySide ( ) ) {
      			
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
      		
    			if ( pageRenderer2.getSize ().height > visibleRect.height && toScroll > lowerExtreme ) {
    				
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
      				
      				toScroll = pageRenderer2.getLocation ().y + cont.getLocation ().y - asGCons.insets.top;
      				
        			// scroll the viewport to this position
        			
        			scrollPane.getVerticalScrollBar ().setValue (toScroll);
        			scrollPane.getHorizontalScrollBar ().setValue (pageRenderer2.getLocation ().x + cont.getLocation ().x - asGCons.insets.left - asGCons.insets.top);
        			
      			} else { 
      				
      				/*
      				 *  Other cases: the page is shown together with its neighbouring page
      				 */
      				
      				int nextPg;
      				
      				if ( scrollPage == 0 )
      					nextPg = pageNumber + 1;
      				else
      					nextPg = pageNumber - 1;
              
              pageRenderer3 = (PdfViewerPageRenderer) pageRenderers.get (nextPg - 1);
              
      				nextPgsCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer3);
      				
      				if ( pageRenderer2.getSize ().height >= pageContainer.getVisibleRect ().height && 
      						pageRenderer3.getSize ().height >= pageContainer.getVisibleRect ().height ) {
      					
      					/*
      					 * Case : both pages >= Visible extents
      					 */
      					
      					toScroll = pageRenderer2.getLocation ().y + cont.getLocation ().y - asGCons.insets.top;
      					
      				} else if ( pageRenderer2.getSize ().height >= pageRenderer3.getSize ().height ) {
      					
      					/*
      					 * Case : page at least as tall as the neighbouring page
      					 */
      					toScroll = pageRenderer2.getLocation ().y + cont.getLocation ().y - asGCons.insets.top;
      					
      				} else {
      					
      					/*
      					 * Case : neighbouring page taller than the page
      					 */
      					if ( pageRenderer3.getSize ().height <= pageContainer.getVisibleRect ().height )
      						toScroll = pageRenderer3.getLocation ().y + cont.getLocation ().y - nextPgsCons.insets.top;
      					else {
      						/*
      						 * Case : neighbouring page also > Visible extents
      						 */
      						final int scrollUpper = pageRenderer2.getLocation ().y + cont.getLocation ().y - asGCons.insets.top;
      						
      						// The partner is taller than the page and taller than the view. This
      						// takes the smaller of two values: the scroll that puts the partner's
      						// bottom inset at the view's bottom, and the page's top minus its
      						// inset. For example, partner top 500, height 1000, bottom inset 10
      						// and visible height 600 give 910. A page top of 500 with inset 10
      						// gives 490, so 490 is used and the page's top stays visible.
      						if ( (extraScroll = pageRenderer3.getLocation ().y + cont.getLocation ().y + pageRenderer3.getSize ().height + nextPgsCons.insets.bottom - pageContainer.getVisibleRect ().height) < scrollUpper )
      							toScroll = extraScroll;
      						else
      							toScroll = scrollUpper;
      					} 
      				}
      				
      				// scroll the viewport to this position
      				
        			scrollPane.getVerticalScrollBar ().setValue (toScroll);
        			scrollPane.getHorizontalScrollBar ().setValue (pageRenderer2.getLocation ().x + cont.getLocation ().x - asGCons.insets.left - asGCons.insets.top);
        			
        			/*
        			 * Case when both pages fit within the visible extents
        			 */
        			
        			if ( pageRenderer2.getSize ().height < pageContainer.getVisibleRect ().height &&
        					pageRenderer3.getSize ().height < pageContainer.getVisibleRect ().height &&
        					pageContainer.getVisibleRect ().width < pageContainer.getSize ().width ) {
        				
        				final int minCaseScroll = pageRenderer2.getSize ().width				// single page width
          		+ asGCons.insets.left + asGCons.insets.right 												// total H-insets
          		+ pageRenderer3.getSize ().width
          		+ nextPgsCons.insets.left + nextPgsCons.insets.right;													// next page insets
              	
        				// The view is wider than both pages plus their horizontal insets, so the
        				// content is centred. For example, content 1200 wide and a visible width
        				// of 800 give a scroll value of 200.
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
      		
      		asGCons = ((GridBagLayout) cont.getLayout ()).getConstraints (pageRenderer2);
      		
      		final int pageTop = cont.getLocation ().y + pageRenderer2.getLocation ().y;
      		
      		toScroll = pageTop + offset.y;
      		
      		if ( offset.x > 0 )
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x + offset.x;
      		else
      			xExtra = pageRenderer2.getLocation ().x + cont.getLocation ().x - asGCons.insets.left;
      		
      		// no vertical offset: scroll to the top of the page including its inset
      		if ( offset.y == 0 )
      			toScroll = pageTop - asGCons.insets.top;
      		
    			scrollPane.getVerticalScrollBar ().setValue (toScroll);
    			scrollPane.getHorizontalScrollBar ().setValue (xExtra);
      	}
      	
      	// This runs after both scroll bars are set, so it sees the new position.
      	updateCurrentPage (); 
      }
    }
    else
    	throw new PdfException (PdfMessages.getString ("page_number_out_of_range"));
	}
	
	public synchronized void setCurrentPage ( final int pageNumber, final Point offset, final double zoomValue ) throws IOException, PdfException {
		
		if ( document == null || pageRenderers.isEmpty() )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    	
    		applyZoom(zoomValue);
    		
    		final Point parsedPageOffset = toPagePoint(offset);
    		// getZoom is read after applyZoom, so the offset is scaled with the zoom actually in
    		// effect rather than the one requested.
    		final Point parsedOffset = scalePoint(parsedPageOffset, 100.0d, getZoom ( ));
    		
        // The scroll is deferred to the event thread so it runs after the new zoom is applied. Its
        // exceptions go to notifyRenderError and never reach this caller.
        SwingUtilities.invokeLater(new Runnable(){
        	
        	// These fields are fixed when the runnable is built, so it uses the page and point
        	// computed here.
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
	
	public synchronized void setCurrentPage ( final int pageNumber, final Rectangle2D r ) throws IOException, PdfException {
		
		if ( document == null || pageRenderers.isEmpty() )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    
    		double zoomValue;
    		
    		/* zoom at which the rectangle fits the visible area */
    		
    		zoomValue = Math.min(pageContainer.getVisibleRect().height/r.getHeight()*(100.0 * (1.0 / dpiScale)),pageContainer.getVisibleRect().width/r.getWidth()*(100.0 * (1.0 / dpiScale)));

    		// The zoom is rounded to two decimals through DecimalFormat. If the formatted text is
    		// rejected by parseDouble, the unrounded zoom is kept. This happens with a locale
    		// whose decimal separator is a comma, or with infinity or NaN from a zero-sized
    		// rectangle.
    		try {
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
    	
    	// Only 4 selects fit height; every other value, including 5, uses fit page.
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

	protected final synchronized void navigateToPageAt ( final int pageNumber, final int fit, final Point offset ) throws IOException, PdfException {

		if ( document == null || pageRenderers.isEmpty ( ) )
			return;
		
    if ( pageNumber >=1 && pageNumber <= document.getPageCount() ) {
    	
    	// The fit codes are 0 fit width and 3 fit page. Code 1 fits this page's width and 2 fits
    	// this page's height. Any other value fits the page.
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
		
		// Returns 0 until a document with pages has been applied.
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
		
		// dragStartX holds the page count set in applyDocument.
		return dragStartX;
	}
	
	/**
	 * Sets the page insets for the viewers within the UI at the time of rendering
	 * @throws PdfException 
	 * 
	 */
	public synchronized void setViewerInsets( Insets insets) throws PdfException {
		
		// Insets are rejected only when all four sides are zero or less. One positive side is
		// enough, even if the others are negative.
		if ( insets.top <= 0 && insets.left <= 0 && insets.bottom <= 0 && insets.right <= 0 )
			throw new PdfException ( PdfMessages.getString ( "inset_values_cannot_be_zeros" ) );
		
		pageInsets = insets;
		// The constraints get their own copy, while pageInsets and getViewerInsets keep the
		// caller's object.
		pageConstraints.insets = (Insets) pageInsets.clone ( );
		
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
  	
  	// A caller-supplied document is not owned, so applyDocument skips the unclosed-document check.
  	ownsDocument = false;
  	applyDocument(document);
	}
  
  public synchronized void loadDocument(String filename) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	// Loads without a password reset documentPath to empty, so no value from an earlier load
  	// remains.
  	documentPath = "";
  	
  	PdfDocument pdfDoc = new PdfDocument();
  	
  	// The handler is set before load so it is already in place while the document loads.
  	pdfDoc.setOnPasswordHandler(passwordHandler);
  	
  	pdfDoc.load(filename);
    applyDocument(pdfDoc);
	}
  
  public synchronized void loadDocument(String filename, String password) throws IOException, PdfException {
  	
  	ownsDocument = true;
  	
  	// A null password is stored as empty.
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
  
  private synchronized void applyDocument(final PdfDocument document) throws IOException, PdfException {
  	
    if (document == null)
      throw new PdfException(PdfMessages.getString("ViewerError_Illegal_argument_for_PdfDocument"));
    if (!document.isLoaded())
      throw new PdfException(PdfMessages.getString("PDF_document_not_loaded_in_document_object"));
    
    // Only documents the viewer loads itself are checked. A different document that is still
    // loaded must be closed before another can be applied. Documents passed in by the caller skip
    // this check.
    if ( ownsDocument ) {
      
      if ( this.document != null && this.document.isLoaded() && this.document != document )
        throw new PdfException(PdfMessages.getString("document_not_closed_in_viewer"));
    }

    // The document is assigned before the thread pool is initialised and rendering requests are
    // re-enabled.
    this.document = document;
    
    initThreadPool ();
    
    threadPool.setCanProcessRequests ( true );
    // Preparation restarts from the beginning for the new document.
    lastPreparedPage = 0;
    
    // Any earlier split pane or scroll pane is removed before one of them is added again.
    removeAll ( );
    
    bookmarks = new PdfViewerBookmarks (document);
    
    if ( bookmarks != null ) {
    	
    	// The split pane is used only when the document has bookmarks and continuousScrolling is
    	// on.
    	if ( bookmarks.hasBookmarks () && continuousScrolling ) {
    		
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
    
    setRotationAngle(0);
    setPageLayout(pageDisplaySettings.getPageLayout());
    setPageView(pageDisplaySettings.getPageView());
    // If the stored gaps are all zero or less, setViewerInsets throws here. The load then stops
    // after this.document has already been replaced.
    setViewerInsets((Insets) pageDisplaySettings.getGapsBetweenPages ().clone ());
    setShowGapsBetweenPages(pageDisplaySettings.isShowGapsBetweenPages());
    setDpi(pageDisplaySettings.getDpi());
    setPageColumnsCustomCount(pageDisplaySettings.getPageColumnsCustomCount());
    setShowCoverPageDuringSideBySide(pageDisplaySettings.isShowCoverPageDuringSideBySide());
    setShowPageBordersWhenNoPageGaps(pageDisplaySettings.isShowPageBordersWhenNoPageGaps());
    
    /*
     * The viewer initialization starts from here
     */
    
    dragStartX = this.document.getPageCount ();
    // Every load restarts at page 1.
    currentPage = 1;
    
    // one renderer per page
    
    if (this.document != null) {
    	
      // Renderers from a previous document are discarded.
      pageRenderers.clear();
      for ( int i = 1; i <= dragStartX; i++ ) {
      	
      	PdfViewerPageRenderer pageRenderer = new PdfViewerPageRenderer (this, this.document, i);
      	
      	pageRenderers.add(pageRenderer);
      }
    }
    
    // layout the page container
    
    pageConstraints.anchor = GridBagConstraints.CENTER;
    pageContainer.setLayout(new GridBagLayout());


    // The document's own layout code maps as follows: 0 gives layout 1 and view 2. Codes 2 and 3
    // give layout 4 and view 3, and 4 and 5 give layout 3 and view 2. Within each of those pairs,
    // the cover page is off for the even code and on for the odd one. Any other code falls back to
    // the settings' layout.
    if (pageDisplaySettings.isPageLayoutInitAsPerDoc()) {
    	
      // page layout and page view taken from the document's page layout
      switch (this.document.getPageLayout()) {
      	
        case 0:
        	pageLayout = 1;
        	
        	applyPageView ( 2 );
          break;
          
        case 2:
        	updateCoverPage ( false );
        	
        	applyPageView ( 3 );
        	pageLayout = 4;
          break;
          
        case 3:
        	updateCoverPage ( true );
        	
        	applyPageView ( 3 );
        	pageLayout = 4;
          break;
          
        case 4:
        	updateCoverPage ( false );
        	
        	applyPageView ( 2 );
        	pageLayout = 3;
          break;
          
        case 5:
        	updateCoverPage ( true );
        	
        	applyPageView ( 2 );
        	pageLayout = 3;
          break;
          
        default:
          pageLayout = getPageDisplaySettings().getPageLayout();
          break;
      }
    }
    
    // This runs only after the renderers exist and pageLayout is final, since the layout places
    // those renderers.
    applyPageLayout ( getPageLayout (), true );
    validate ( );
    
    refreshLayoutLater ();
    pageContainer.requestFocusInWindow ( );

    // The cursors are reset on the event thread after the current events are processed.
    if (dragMode == 1 && busy) {
    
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
    
    // The handler is notified only after layout, so the getters report the new document's state.
    // Both onChange overloads are called.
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
    
    // The outline viewer is built last, after the pages are laid out.
    if ( bookmarks != null && bookmarks.loaded ) {
    	
      /*
       *  Loading outline viewer only if document has bookmarks
       */

      outlineViewer = new PdfOutlineViewer ( );
      outlineViewer.setPdfViewer( this );
      outlineViewer.loadBookmarks();
      if(outlineViewer.hasBookmarks()){ 
	        // The tabs are cleared first, so the outline tab is always the only tab, at index 0.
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
        // The split location is reset so the next document with bookmarks starts at 35 again.
        defaultSplitLocation = 35;
        // A divider location and size of 0 hide the outline side when loadBookmarks finds nothing.
        splitPane.setDividerLocation(0);
        splitPane.setDividerSize(0);
        splitPane.validate();
    	}
    }
  }
}

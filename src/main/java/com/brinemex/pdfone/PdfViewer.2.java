package com.brinemex.pdfone;
import java.awt.Cursor;
import java.awt.Dimension;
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
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A panel that shows a PdfDocument's pages in a scroll pane. It has a tabbed pane holding an
 * outline viewer and a split pane whose divider it toggles. It listens to its own scroll, resize
 * and mouse events. Page numbers are 1-based, and pageRenderers holds page n at index n - 1.
 */
public class PdfViewer
    extends JPanel
    implements AdjustmentListener,
               ComponentListener,
               MouseListener, MouseMotionListener, MouseWheelListener, Serializable
{
  static boolean globalFlag;

  private int dragMode = 1;

  JPanel pageContainer = null;
  private Insets pageInsets = null;

  JScrollPane scrollPane = null;

  private double zoom = 100f;

  private static final double[] zoomLevels;
  protected PdfDocument document = null;
  /**
   * 1-based number of the page treated as current.
   */
  protected int currentPage;
  /**
   * horizontalOffset and lastDragY hold the x and y of the last mouse press on the scroll pane.
   */
  int horizontalOffset = 0;
  int lastDragY = 0;
  Cursor defaultCursor;
  Cursor cursor;
  boolean busy;
  private PdfViewerChangeHandler changeHandler = null;

  int pageLayout = 2;
  protected ArrayList pageRenderers;
  /**
   * Columns per row, used to turn grid cells into page numbers.
   */
  private int pageColumns; 

  private static final Insets noGapInsets;

  private JTabbedPane tabbedPane;
  private JSplitPane splitPane;
  private PdfOutlineViewer outlineViewer;
  /**
   * Divider position restored when the outline reopens. 35 is the collapsed position and means
   * none is remembered.
   */
  private int defaultSplitLocation = 35;
  /**
   * Keyed by Integer page number. Only pages near the current one are kept.
   */
  Hashtable cachedPages;
  protected PdfViewerThreadPool threadPool;
  /**
   * The current page that preparePages last ran for.
   */
  private int lastPreparedPage;

  /**
   * yOffset is compared against page bounds in pageContainer coordinates. The current page changes
   * once the view leaves the current page's row, either downward or upward.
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
    

    int bottomMostPoint = pageRenderingPanelParent.getLocation().y + pdfViewerPageRenderer.getLocation().y + pdfViewerPageRenderer.getSize().height + 
          constraints.insets.bottom;

    int topMostPoint = pageRenderingPanelParent.getLocation().y + pdfViewerPageRenderer.getLocation().y - 
          constraints.insets.top;
  	
    // evenPage is true when currentPage is odd with a cover page and even without one. With pairs
    // 1 | 2-3 | 4-5 (cover) or 1-2 | 3-4 (no cover), it marks the second page of a pair.
    boolean evenPage = false;
    if(isShowCoverPageDuringSideBySide())
    {
    	if(currentPage%2==0)
    	{
    		evenPage = false;
    	}
    	else
    	{
    		evenPage = true;
    	}
    }
    else
    {
    	if(currentPage%2==0)
        {
        	evenPage = true;
        }
    	else
    	{
    		evenPage = false;
    	}
    }
    // With a cover page, page 1 has a row of its own, so only its own bottom is checked before
    // moving on.
    if(isShowCoverPageDuringSideBySide()&&(currentPage==1))
    {
      if ((yOffset + visibleRect.height > bottomMostPoint) &&
         ((currentPageNo + 1) < pageRenderers.size()))
      {
        PdfViewerPageRenderer nxtPdfViewerPageRenderer = null;
        nxtPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo+1);

        if(((nxtPdfViewerPageRenderer.getSize().height >= visibleRect.height) && (nxtPdfViewerPageRenderer.getSize().width >= visibleRect.width)) || evenPage==true)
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
    else if ((currentPage==document.getPageCount())&&(evenPage==false))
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
        else if(evenPage==true)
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
        	// Aligns the previous page's bottom (plus inset) with the viewport bottom and its left
        	// edge (minus inset) with the viewport left. E.g. panel y 0, page y 1000, height 800,
        	// bottom inset 10 and viewport 600 give targetY 1210.
        	int verticalOffset = previousRenderingPanelParent.getLocation().y + previousPdfViewerPageRenderer.getLocation().y + previousPdfViewerPageRenderer.getSize().height + 
        	          previousPageConstraints.insets.bottom - visibleRect.height;
        	int horizontalOffset = previousRenderingPanelParent.getLocation().x + previousPdfViewerPageRenderer.getLocation().x - previousPageConstraints.insets.left;
        	
        	final int targetY = verticalOffset;
    	    final int targetX = horizontalOffset;
    	    // The scroll bars are set on the event dispatch thread after the current event has
    	    // been handled, not from inside this call.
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
    	int pageBeyondPage2Scroll = 0;
    	if(evenPage==false)
    	{
    		pageBeyondPage2Scroll = currentPage+1;
    	}
    	else
    	{
    		pageBeyondPage2Scroll = currentPage-1;
    	}
    	
    	// pageBeyondPage2Scroll is the other page of the current pair, e.g. page 4 for page 5
    	// without a cover page. Its constraints and parent offset are taken from the current
    	// page's row panel, so both pages must sit in that same row.
    	PdfViewerPageRenderer nxtPdfViewerPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageBeyondPage2Scroll-1);
    	GridBagConstraints nxtPageConstraints = pageRenderingPanelGBLayout.getConstraints(nxtPdfViewerPageRenderer);
    	int nextBottomMostPoint = pageRenderingPanelParent.getLocation().y + nxtPdfViewerPageRenderer.getLocation().y + nxtPdfViewerPageRenderer.getSize().height + 
    	          nxtPageConstraints.insets.bottom;
    	int nextTopMostPoint = pageRenderingPanelParent.getLocation().y + nxtPdfViewerPageRenderer.getLocation().y - nxtPageConstraints.insets.top;
    	
    	// bounds of the row holding both pages shown side by side
    	bottomMostPoint = nextBottomMostPoint>bottomMostPoint?nextBottomMostPoint:bottomMostPoint;
    	
    	topMostPoint = nextTopMostPoint<topMostPoint?nextTopMostPoint:topMostPoint;
    	
		// Past the bottom of the pair's row, go to the next page if it fills the viewport both
		// ways or the current page is second in its pair. Otherwise skip the partner and go to
		// currentPage + 2.
		if (yOffset + visibleRect.height > bottomMostPoint)
		{
		  PdfViewerPageRenderer nxtPdfViewerPageRenderer2 = null;
		  nxtPdfViewerPageRenderer2 = (PdfViewerPageRenderer) pageRenderers.get(currentPageNo + 1);

		  if(((nxtPdfViewerPageRenderer2.getSize().height >= visibleRect.height) && (nxtPdfViewerPageRenderer2.getSize().width >= visibleRect.width)) || evenPage==true)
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
			else if(evenPage==true)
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
   * Scrolls within the 1-based pageNumber without letting the view pass that page's bottom edge.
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
    // topMostPoint is the last offset at which the page's bottom still reaches the viewport
    // bottom. E.g. bottom 2000 and viewport 600 give 1400, so a yOffset of 1500 is clamped to
    // 1400.
    int topMostPoint = bottomMostPoint - visibleRect.height;
    
    // A page no taller than the viewport is made current instead of being scrolled within.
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
	  // Does nothing when there are no pages. Otherwise it works only once per change of current
	  // page, since lastPreparedPage records the page it last ran for.
	  if (pageRenderers.isEmpty())
    {
      return;
    }
    if (lastPreparedPage != currentPage)
    {
      lastPreparedPage = currentPage;
      
      // Requests are refused while running workers are stopped, then accepted again before the new
      // window is queued.
      threadPool.setCanProcessRequests(false);
      threadPool.stopRequestRunningWorkers();
      threadPool.setCanProcessRequests(true);
      
      // The current page is queued first, ahead of its neighbours.
      if (!cachedPages.containsKey(new Integer(currentPage)))
      {
        renderPage(currentPage);
      }

      // The window spans four pages before and five after the current one, clamped to the
      // document. E.g. page 3 of 20 keeps pages 1 to 8 cached.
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

      // Keys to drop are collected first, because removing from the Hashtable while iterating its
      // key set would make the iterator throw ConcurrentModificationException.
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

      // Pages after the current one are queued before the earlier ones.
      for (int p = currentPage + 1; p <= lastVisiblePage; p++)
      {
        if (!cachedPages.containsKey(new Integer(p)))
        {
          renderPage(p);
        }
      }

      for (int p = firstVisiblePage; p < currentPage - 1; p++)
      {
        if (!cachedPages.containsKey(new Integer(p)))
        {
          renderPage(p);
        }
      }
    }
  }

  private void renderPage(int pageNumber)
  {
    // pageNumber is 1-based, and numbers outside 1..pageCount are ignored. An interrupted request
    // is reported through notifyRenderError, not thrown.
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
   * Returns a copy, so callers can change the insets without altering the shared pageInsets or
   * noGapInsets.
   */
  private Insets getPageInsets()
  {
    if (isShowGapsBetweenPages())
      return (Insets)pageInsets.clone();
    return (Insets)noGapInsets.clone();
  }

  /**
   * Sets currentPage from the first row panel that is at least partly visible, then notifies the
   * change handler and refocuses the page container. Rows above it contribute only their height
   * and page count.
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
      // A row with an empty visible rectangle is scrolled out of view.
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
      // The scroll position is made relative to this row's top before it is mapped to a grid cell.
      gridBagPoint = pageRowGBLayout.location(newXval, 
    	      newYval - totalHeight);
      
      int pageNumber=0;
      
      int pageNumberRemove = 0;
      // With a cover page in two columns and pageLayout 3 or 4, the computed number is shifted
      // down by one.
      if (isShowCoverPageDuringSideBySide())
      {
      	if (pageColumns == 2 && 
      			(pageLayout == 4 ||
      					pageLayout == 3))
      	{
      		pageNumberRemove = -1;
      	}
      }
      
      // Page number = pages in earlier rows + row * pageColumns + column, adding 1 only in the
      // first row. E.g. cell (x 0, y 1) of a first row with two columns is page 3.
      if (topPageNumber > 0)
        pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
		  + gridBagPoint.x) + pageNumberRemove;
      else
        pageNumber = topPageNumber + ((gridBagPoint.y * pageColumns)
	      + (gridBagPoint.x + 1)) + pageNumberRemove;
     

      // Page 0 is never valid, so it becomes page 1.
      if (pageNumber == 0)
      {
        pageNumber = 1;
      }
      
      if(pageNumber<document.getPageCount()){
      	
  	  	    
      	viewerPageRenderer = 
	        (PdfViewerPageRenderer)pageRenderers.get(pageNumber - 1);
        
        Rectangle rect = viewerPageRenderer.getVisibleRect();
        
        
        Dimension d = viewerPageRenderer.getSize();
        // Partly visible page: look for a fully visible page or the one with the largest visible area
        if ((rect.width != d.width || rect.height != d.height) && 
	        !rect.equals(visibleRect))
        {
	      Rectangle maxRect = new Rectangle(0, 0, rect.width, rect.height);
	      int p = 0, r = gridBagPoint.y, c = gridBagPoint.x + pageNumberRemove;
	      boolean lastCol = false;
	      // Walks the following cells left to right, row by row. It stops past the last page, at a
	      // fully visible page, or at an invisible cell just after wrapping to a new row. A partly
	      // visible page replaces the candidate when it is taller, or as tall and wider.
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
    	  // A number at or past the page count falls back to the last page.
    	  pageNumber = document.getPageCount();
      }
      currentPage = pageNumber;
      
      // Listeners get onPageChange first, then both forms of onChange.
      if (changeHandler != null)
      {
	    changeHandler.onPageChange(this, getCurrentPage());
        changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(), getPageView());
        changeHandler.onChange(this, getCurrentPage(), getZoom(), getRotationAngle(),getPageView(), getPageLayout(), getPageColumnsCustomCount(),isShowGapsBetweenPages(), isShowCoverPageDuringSideBySide(), isShowPageBordersWhenNoPageGaps()); 
      }
      
      pageContainer.requestFocusInWindow();
	  
      // Only the first visible row is considered.
      break;
    }
    return;
  }

  /**
   * Returns the page under yOffset, found in the first row whose accumulated bottom reaches
   * yOffset. When yOffset lies below all rows, currentPage is returned unchanged.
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

      if ((totalHeight += pageRowPanel.getHeight()) >= yOffset)
      {
        // maxY is this row's top, so yOffset - maxY is the offset inside the row.
        int maxY = totalHeight - pageRowPanel.getHeight();
        GridBagLayout pageRowGBLayout = (GridBagLayout)pageRowPanel.getLayout();
        Point pageRowOriginPoint = pageRowGBLayout.getLayoutOrigin();
        pageRowOriginPoint.y += maxY;
        int newXval=scrollPane.getHorizontalScrollBar().getValue();
        gridBagPoint =
	      pageRowGBLayout.location(newXval,
				       yOffset - maxY);
        
        int unused = 0;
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

  public void mouseWheelMoved(MouseWheelEvent e)
  {
    // Only wheel events from the scroll pane are handled.
    if (e.getSource() == scrollPane)
    {
      int scrollType = e.getScrollType();
      int dW = scrollPane.getVerticalScrollBar().getUnitIncrement();
      switch (scrollType)
      {
        case MouseWheelEvent.WHEEL_UNIT_SCROLL:
        case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
          // For pageLayout 1 and 3, each event moves one unit increment whatever the wheel amount.
          // Otherwise it moves the unit increment times the units to scroll, e.g. 16 * 3 = 48
          // pixels.
          if (e.getWheelRotation() > 0)
          {
            if (pageLayout != 1 && pageLayout != 3)
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + dW * Math.abs(e.getUnitsToScroll()));
            else
              scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + dW);
          }
          else
          {
            if (pageLayout != 1 && pageLayout != 3)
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

  public void mousePressed(final MouseEvent e)
  {

    if (e.getSource() == scrollPane)
    {
      // Presses on the scroll pane are consumed and ignored when there is no document or dragMode
      // is not 1.
      if (document == null || dragMode != 1)
      {
        e.consume();
        return;
      }

      SwingUtilities.invokeLater(new Runnable()
      {
	public void run() 
	{
	  // The press position is kept as the drag origin in horizontalOffset and lastDragY.
	  horizontalOffset = e.getX();
	  lastDragY = e.getY();
	  if (busy)
	    scrollPane.setCursor(cursor);
	}
      });
    }
    else if ((e.getSource() == tabbedPane)&&tabbedPane.getSelectedComponent() == outlineViewer)
    {
      // A click on the tabbed pane while the outline tab is selected toggles the divider. An open
      // divider's position is remembered and it collapses to 35. A collapsed one returns to the
      // remembered position, or to 150 while that is still 35.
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
        
      // The page view, and the refit for pageLayout 5, is reapplied later, after the split pane
      // has been validated with its new divider position.
      SwingUtilities.invokeLater(new Runnable()
      {
	public void run() 
	{
	  try 
	  {
	    setPageView(getPageView());
	    if (pageLayout == 5)
              refitLayoutFor(PdfViewer.this);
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

  public void mouseReleased(MouseEvent e)
  {
    // Released events from any source pass the same document and dragMode check before the default
    // cursor is restored.
    if (document == null || dragMode != 1)
    {
      e.consume();
      return;
    }

    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
	if (busy)
	  scrollPane.setCursor(defaultCursor);
      }
    });
  }
}

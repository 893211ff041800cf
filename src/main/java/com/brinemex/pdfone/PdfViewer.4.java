package com.brinemex.pdfone;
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
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Swing panel that lays out one renderer per page inside a scroll pane and listens for scroll,
 * resize, mouse and wheel events. Page numbers are 1-based and the renderer for page n is at index
 * n-1 in pageRenderers.
 */
public class PdfViewer extends JPanel
implements AdjustmentListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener, Serializable
{
    static boolean sharedFlag;

    // Layout
    JPanel pageContainer = null;
    private GridBagConstraints pageConstraints = null;
    private Insets pageInsets = null;
    JScrollPane scrollPane = null;

    // Zoom
    private double zoom = 100.0;
    private static final double [] zoomLevels;
    private static final double minZoom;
    private static final double maxZoom;

    private int internalState;
    private int rotationAngle = 0;

    protected PdfDocument document = null;

    // Page navigation
    protected int currentPage;

    int interactionState = 0;
    Cursor viewerCursor;

    private PdfViewerChangeHandler changeHandler = null;

    // Layout
    int pageLayout = 2;

    // Helper variables --- //
    // Page navigation
    protected ArrayList pageRenderers;

    /**
     * Programmatic scrolling is wrapped between setCanDoValueChange(false) and
     * setCanDoValueChange(true) on this model. Any new path that sets it to false must also set it
     * back to true.
     */
    private PdfViewerVSBBoundedRangeModel scrollModel;

    // Page navigation
    protected PdfViewerBookmarks bookmarks;

    // Internal --- //

    volatile boolean changingZoom;

    public synchronized void lastPage() throws IOException, PdfException {
        if( document==null || pageRenderers.isEmpty() ) return;

        if( currentPage==document.getPageCount() )
            return;

        // Disabled while the scroll bars are moved here. It is re-enabled further down whether or
        // not the renderer block runs.
        scrollModel.setCanDoValueChange(false);

        int lastPage = document.getPageCount();

        // last page
        if( pageRenderers!=null && lastPage-1<pageRenderers.size() ) {
            PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(lastPage-1);
            Point point = currentPageRenderer.getLocation();
            Container container = currentPageRenderer.getParent();
            GridBagConstraints constraint;

            Point cursor = new Point(0,0);

            if( container!=null )
                cursor = container.getLocation();

            // for continuous layout
            if( pageLayout==1 ) {
                constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);
                scrollPane.getVerticalScrollBar().setValue(point.y+cursor.y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(0);
            }
            // for side-by-side layout
            else if( pageLayout==3 ) {
                boolean hasSingleSideBySideColumn = false;

                // This is the side-by-side pairing rule. With a cover page, odd pages pair with
                // the page before them (5 with 4). Without one, even pages do (4 with 3). When the
                // flag stays false, the last page has no partner and the view scrolls straight to
                // its top.
                if( isShowCoverPageDuringSideBySide() ) {
                    // cover page
                    if( lastPage%2!=0 ) {
                        hasSingleSideBySideColumn = true;
                    }
                }
                else {
                    // not cover page
                    if( lastPage%2==0 ) {
                        hasSingleSideBySideColumn = true;
                    }
                }

                if( hasSingleSideBySideColumn==false ) {
                    constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);

                    scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                    scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);
                }
                else {
                    PdfViewerPageRenderer leftSidePageRenderer = null;
                    int leftSidePage = 0;

                    if( hasSingleSideBySideColumn==false ) {
                        leftSidePage = lastPage+1;
                    } else {
                        leftSidePage = lastPage-1;
                    }
                    leftSidePageRenderer = (PdfViewerPageRenderer) pageRenderers.get(leftSidePage-1);
                    GridBagConstraints leftSidePageContainerConstraint = null;


                    // This branch handles a last page that pairs with the page before it. If both
                    // pages are at least the viewport height, or the last page is the taller one,
                    // the view scrolls to the top of the last page. Otherwise the partner page
                    // decides the vertical position.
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
                            // valB is the scroll value that puts the bottom of the partner page at
                            // the bottom of the viewport. The smaller of the two values is used.
                            // For example, with the last page top at 1000, the partner bottom at
                            // 1900 and a visible height of 600, valB is 1300 and the view scrolls
                            // to 1000.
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
                scrollPane.getVerticalScrollBar().setValue(point.y+cursor.y-pageConstraints.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(point.x+cursor.x-pageConstraints.insets.left);
            }

            // currentPage is set before updateCurrentPage so the early check above sees the last
            // page on the next call.
            currentPage = lastPage;
        }

        scrollModel.setCanDoValueChange(true);
        updateCurrentPage();
        setPageView(getPageView());
    }

    /**
     * Zoom is a percentage. It is clamped to [minZoom, maxZoom] before any comparison, so an
     * out-of-range value that clamps to the current zoom does nothing.
     */
    public void setZoom(double newZoom) throws PdfException {
        if( newZoom<minZoom ) newZoom = minZoom;
        if( newZoom>maxZoom ) newZoom = maxZoom;

        // Without a document or pages, the value is only stored and no change event is fired.
        if( document==null || pageRenderers.isEmpty() ) {
            this.zoom = newZoom;
            return;
        }

        // Do nothing if current zoom is same as user specified
        if( this.zoom == newZoom )
            return;

        changingZoom = true;

        scrollModel.setCanDoValueChange(false);

        final double oldZoom = this.zoom;
        final int oldCurrentPage = currentPage;

        // The visible part of the current page is captured before the zoom changes. After the
        // relayout it can only be rebuilt by scaling this anchor to the new zoom.
        final Point oldRendererLocation;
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
        if( pageLayout==3 ) {
            // cover page
            boolean hasSingleSideBySideColumn = false;
            if( isShowCoverPageDuringSideBySide() )
            {
                if( currentPage%2!=0 )
                {
                    hasSingleSideBySideColumn = true;
                }
            }
            else
            {
                if( currentPage%2==0 )
                {
                    hasSingleSideBySideColumn = true;
                }
            }

            // If the current page pairs with the previous page, the previous page is used as the
            // anchor instead. Page 1 is excluded because it has no previous page. If the previous
            // page has no visible area, the anchor is null and the current page's anchor is used.
            if( hasSingleSideBySideColumn && currentPage!=1 ) {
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

        // The new zoom is stored before setPageView and the relayout, which may read it through
        // getZoom.
        this.zoom = newZoom;

        // Apply new zoom
        if( newZoom==100 ) {
            // actual size
            setPageView(1);
        }
        else if( isFitPageZoom(newZoom) ) {
            // fit page
            setPageView(2);
        }
        else if( isFitWidthZoom(newZoom) ) {
            // fit width
            setPageView(3);
        }
        else {
            // custom zoom
            setPageView(4);
        }

        // Update layout
        if( pageLayout==1 ) {
            centerPages();
        }
        else if( pageLayout==3 ) {
            centerSideBySidePages();
        } else if( pageLayout==5 ) {
            refitPageLayout();
        }
        else {
            refreshLayoutLater();
        }

        if( changeHandler!= null )
            changeHandler.onZoomChange(this, getZoom());

        scrollModel.setCanDoValueChange(true);

        // set the pages right in event thread
        SwingUtilities.invokeLater(new Runnable() {

            // These fields copy the values captured before the zoom change, because the viewer's
            // own fields now hold the new state.
            private final Point visibleAnchor = oldRendererLocation;
            private final double previousZoom = oldZoom;
            private final Point coverAnchor = sideBySideCoverPageReferenceLocation;
            private final int targetPage = coverPageReferenceCurrentPage;
            private final int originalPage = oldCurrentPage;

            public void run() {
                // adjust view points
                final Point adjustedVisiblePoint = adjustPointForZoom( PdfViewer.this, visibleAnchor, previousZoom, getZoomValueOf( PdfViewer.this ) );

                final Point adjustedCoverPageReferencePoint = adjustPointForZoom( PdfViewer.this, coverAnchor, previousZoom, getZoomValueOf(PdfViewer.this) );

                try{
                    getScrollModelOf( PdfViewer.this ).setCanDoValueChange(false);
                    // The anchor on the paired previous page wins over the current page's anchor
                    // when one was captured.
                    if( adjustedCoverPageReferencePoint != null )
                        setCurrentPage(targetPage, adjustedCoverPageReferencePoint);
                    else
                        setCurrentPage(originalPage, adjustedVisiblePoint);

                    getScrollModelOf( PdfViewer.this ).setCanDoValueChange(true);
                    scheduleRepaint();
                }
                catch( Exception excep )
                {
                    // run() cannot throw checked exceptions, so failures from setCurrentPage are
                    // reported through notifyRenderError.
                    notifyRenderError( excep );
                }
            }
        });
    }

    /**
     * This follows the same steps as setZoom but does not clamp the value and does not restore the
     * scroll position. Callers must pass a zoom inside the allowed range.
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
            setPageView(1);
        }
        else if( isFitPageZoom(zoom) ) {
            // fit page
            setPageView(2);
        }
        else if( isFitWidthZoom(zoom) ) {
            // fit width
            setPageView(3);
        }
        else {
            // custom zoom
            setPageView(4);
        }

        // Update layout
        if( pageLayout==1 ) {
            centerPages();
        }
        else if( pageLayout==3 ) {
            centerSideBySidePages();
        } else if( pageLayout==5 ) {
            refitPageLayout();
        }
        else {
            refreshLayoutLater();
        }

        if( changeHandler!= null && document!=null )
            changeHandler.onZoomChange(this, getZoom());
    }

    /**
     * Scales a point by newZoom/oldZoom and truncates toward zero. For example, (200, 50) going
     * from 100 to 150 gives a factor of 1.5 and returns (300, 75). A null point returns null.
     */
    private static Point scalePoint(Point vpPoint, double vpOldZoom, double vpNewZoom ) {
        if( vpPoint == null )
            return null;

        int newX = 0;
        int newY = 0;

        int oldX = 0;
        int oldY = 0;

        double scaleFactor = 1;

        // If vpOldZoom is 0, the factor is infinite or NaN. The int casts below then give
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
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
     * Only 0, 90, 180 and 270 are accepted. Any other angle is ignored without an exception and
     * leaves the rotation unchanged.
     */
    public synchronized void setRotationAngle(int angle) throws PdfException {
        switch( angle ) {
            case 0:
            case 90:
            case 180:
            case 270:
                this.rotationAngle = angle;

                // If the document or pages are not loaded yet, save settings for later use.
                if( document==null || pageRenderers.isEmpty() ) {
                    return;
                }

                // Update layout
                if( pageLayout==1 ) {
                    centerPages();
                }
                else if( pageLayout==3 ) {
                    centerSideBySidePages();
                } else if( pageLayout==5 ) {
                    refitPageLayout();
                }
                else {
                    refreshLayoutLater();
                }

                // The current page view is reapplied so the size it computes reflects the rotated
                // page dimensions.
                setPageView(getPageView());

                if( changeHandler!= null ) {
                    changeHandler.onRotationChange(this, getRotationAngle());
                    // Both onChange overloads fire on every rotation, so handlers that implement
                    // both receive two calls.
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
     * pageNumber is 1-based and must be between 1 and the page count, or a PdfException is thrown.
     * With no document or pages the call does nothing.
     */
    public synchronized void setCurrentPage(int pageNumber) throws IOException, PdfException {
        if( document==null || pageRenderers.isEmpty() ) return;

        if( pageNumber<1 || pageNumber>document.getPageCount() )
            throw new PdfException(PdfMessages.getString("page_number_out_of_range"));

        scrollModel.setCanDoValueChange(false);

        // Update current page
        if( pageRenderers != null && pageNumber-1<pageRenderers.size() ) {
            PdfViewerPageRenderer currentPageRenderer = (PdfViewerPageRenderer) pageRenderers.get(pageNumber-1);

            Container container = currentPageRenderer.getParent();

            // for continuous layout
            if( pageLayout==1 ) {
                // In continuous layout, the page top is its location plus its parent's offset,
                // minus the top inset. The horizontal scroll always resets to the left edge.
                GridBagConstraints constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);

                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(0);
            }
            // for side-by-side layout
            else if( pageLayout==3 ) {
                boolean hasSingleSideBySideColumn = false;
                GridBagConstraints constraint = null;

                if( isShowCoverPageDuringSideBySide() ) {
                    // cover page
                    if( pageNumber%2!=0 ) {
                        hasSingleSideBySideColumn = true;
                    }
                }
                else {
                    // not cover page
                    if( pageNumber%2==0 ) {
                        hasSingleSideBySideColumn = true;
                    }
                }

                // This page is shown alone: it is the cover page, or the last page with no
                // partner. So the view scrolls to its own top.
                if( (isShowCoverPageDuringSideBySide() && pageNumber==1) || (pageNumber==document.getPageCount() && hasSingleSideBySideColumn==false ) ) {
                    constraint = ((GridBagLayout)container.getLayout()).getConstraints(currentPageRenderer);


                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-constraint.insets.top);
                scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-constraint.insets.left-constraint.insets.top);
                } else {

                    PdfViewerPageRenderer prevNextRenderer = null;
                    int prevNextPage = 0;
                    GridBagConstraints prevNextContainerConstraint = null;
                    int valA, valB, finalVal, finalHorValue;

                    // The partner is the next page when the flag is false and the previous page
                    // when it is true.
                    if( hasSingleSideBySideColumn==false ) {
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
                            // valB is the scroll value that aligns the partner page's bottom with
                            // the viewport bottom. The smaller of valA and valB wins.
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
                            // This is the horizontal scroll that centers the content. For example,
                            // a content width of 1200 and a visible width of 800 gives 200.
                            int midPos = ((pageContainer.getSize().width -pageContainer.getVisibleRect().width)/2);
                            scrollPane.getHorizontalScrollBar().setValue(midPos);
                        }
                    }
                }
            }
            // for other layouts
            else {
                // Other layouts use the shared pageInsets rather than the per-renderer GridBag
                // constraints.
                scrollPane.getVerticalScrollBar().setValue(currentPageRenderer.getLocation().y+container.getLocation().y-pageInsets.top);
                scrollPane.getHorizontalScrollBar().setValue(currentPageRenderer.getLocation().x+container.getLocation().x-pageInsets.left);
            }
            // The scroll model is re-enabled only inside this block. updateCurrentPage runs only
            // after a renderer exists for pageNumber.
            scrollModel.setCanDoValueChange(true);
            updateCurrentPage();
        }
    }
}

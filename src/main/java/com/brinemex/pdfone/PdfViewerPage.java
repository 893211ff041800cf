/*
 * Renders one PDF page into a Swing panel. Construction reads the page's media and crop boxes,
 * turns them into a page size in points and an origin offset, and swaps width and height for pages
 * turned by 90 or 270 degrees. It then wires a PdfTokenProcessor to a PdfViewerObjectBuffer. Each
 * paint sets up view rotation, pan, zoom and the page-origin translation in drawPageTransformed.
 * It then either replays the viewer's cached object list or runs the token processor on a daemon
 * thread while the painting thread takes objects from the buffer. renderObject interprets each
 * object, keeping transform snapshots, stacks, alpha and pattern state in fields shared across
 * calls.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.fonts.PdfFont;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Stacks, the Vector and the HashMap are raw types, and pushing onto them raises the unchecked
 * warnings this annotation silences.
 */
@SuppressWarnings("unchecked")
class PdfViewerPage extends JPanel implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private HashMap pageCache;
    /**
     * At most one of viewer and printer is set, depending on the constructor used; with neither
     * set the page is standalone and the document becomes the token processor's target.
     */
    private PdfViewer viewer = null;
    private PdfPrinter printer = null;
    private PdfDocument document = null;
    /**
     * Hand-off queue between the token processor, which fills it, and the render loops, which take
     * from it; a new one is created whenever a token processor is created.
     */
    private PdfViewerObjectBuffer objectBuffer;
    private PdfTokenProcessor tokenProcessor;
    private int pageIndex;

    /**
     * Package-visible page object; its rotation, box and origin fields steer both sizing in
     * loadPage and the base transform in drawPageTransformed.
     */
    PdfPage page = null;

    /**
     * Pan offset set through setTranslate and applied by paint before scaling, so it is in panel
     * pixels rather than page points.
     */
    private double translateX = 0;
    private double translateY = 0;

    /**
     * Dots per inch divided by 72, so 1.0 means 72 dpi and 144 dpi gives 2.0; it is folded into
     * zoom only when setZoom or getPreferredSize runs.
     */
    private double dpiScale = 1.0;
    /**
     * Scale from page points to panel pixels, combining the percentage zoom with dpiScale.
     */
    private double zoom = 1.0;
    /**
     * rotation is the requested view angle; appliedRotation is the angle that pageWidth and
     * pageHeight already reflect, so a width/height swap happens only when the two differ between
     * upright (0, 180) and sideways (90, 270).
     */
    private int rotation = 0;
    private int appliedRotation = 0;
    /**
     * Page size in points after any page-rotation swap, swapped again on each sideways view
     * rotation.
     */
    int pageWidth;
    int pageHeight;
    /**
     * Size fixed at the end of loadPage; view rotation never swaps these, so drawPageTransformed
     * can rely on them.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Lower-left corner of the visible box in page space, subtracted so that corner lands at the
     * panel origin.
     */
    private double offsetX = 0;
    private double offsetY = 0;

    /**
     * Filled by SAVE_GRAPHICS and emptied by RESTORE_GRAPHICS; both are pushed together so they
     * stay the same depth, and drawPageTransformed recreates them empty for every draw.
     */
    private Stack transformStack;
    private Stack clipStack;
    /**
     * Holds transforms pushed at SAVE_TRANSFORM_TO_FGStateBT and popped at
     * RESTORE_TRANSFORM_FROM_FGStateBT, one level per text block.
     */
    private Stack textTransformStack;

    /**
     * Single slot for STORE_TRANSFORM and RESTORE_TRANSFORM; a second store overwrites the first
     * instead of nesting.
     */
    private AffineTransform savedGraphicsTransform;
    /**
     * Single slot for the transform saved around a FreeType text operation.
     */
    private AffineTransform savedTmTransform;

    /**
     * Shared by several store and restore codes, including the array form that supplies a
     * transform directly; after Type 3 text it is also advanced by pendingTextOffset.
     */
    private AffineTransform savedCtmTransform;

    /**
     * Transform recorded for a text-positioning step; the cm store also writes it, so a later Td
     * restore falls back to the cm transform.
     */
    private AffineTransform savedTdTransform = null;

    /**
     * When non-null, every shape is drawn under this transform instead of the current one, and the
     * current transform is put back afterwards.
     */
    private AffineTransform savedCmStateTransform = null;

    /**
     * Transform recorded after a text block begins, restored and cleared by its own operator
     * codes.
     */
    private AffineTransform savedBtTransform = null;

    private AffineTransform fontTransform;
    private AffineTransform textMatrix;
    private AffineTransform lineTransform;
    private AffineTransform patternTransform;

    /**
     * Snapshots taken before Type 3 glyph rendering and written back after it, so the nested glyph
     * drawing cannot leave its own saved transforms behind.
     */
    private AffineTransform savedCmCopy = null;
    private AffineTransform savedTdCopy = null;
    private AffineTransform clipTransform;

    private AffineTransform savedBtCopy = null;
    private AffineTransform savedCtmCopy = null;
    /**
     * Advance width of the Type 3 text just drawn, held until the transforms are restored and then
     * applied once.
     */
    private AffineTransform pendingTextOffset = null;

    private boolean isInitialized;
    private int pageFlags;
    private double unusedMinX;
    private double unusedMinY;
    private double unusedMaxX;
    private double unusedMaxY;
    /**
     * Composite in force before an image is drawn, put back once the image is done.
     */
    private Composite savedComposite = null;
    /**
     * Alpha used only when drawing images; reset to 1.0 at the start of each draw.
     */
    private float fillAlpha;
    /**
     * Holds fill-alpha values pushed at code 31, popped back into fillAlpha at code 32.
     */
    private Stack alphaStack;
    /**
     * Off-screen tile of the latest tiling-pattern cell; it stays set after END_OF_PATTERN so
     * later pattern-filled shapes can paint with it.
     */
    private BufferedImage patternImage;
    /**
     * Holds the page graphics while a pattern cell is drawn into patternImage; created lazily by
     * pushGraphics.
     */
    private Stack graphicsStack;
    private TexturePaint texturePaint;
    /**
     * Cached render objects for this page taken from the viewer; when present they are replayed
     * instead of parsing the content again.
     */
    private Vector objectList;
    /**
     * Transform saved for a text-matrix step and its Type 3 snapshot; each render loop clears both
     * before it starts.
     */
    private AffineTransform savedTextTransform;
    private AffineTransform savedTextTransformCopy;
    /**
     * Captured after the view rotation, pan and zoom are applied, and used to lay out glyph
     * outlines in textToOutline.
     */
    private FontRenderContext fontRenderContext;
    /**
     * inPattern is true between START_OF_PATTERN and END_OF_PATTERN; patternColored is true when
     * the cell's paint type is 1, meaning the cell supplies its own colours.
     */
    private boolean inPattern;
    private boolean patternColored;
    /**
     * Current drawing target: the panel or printer graphics, or the pattern tile's graphics while
     * a cell is being drawn.
     */
    private Graphics2D graphics;
    private PdfRenderingOptions renderingOptions;
    /**
     * True only for the document-only constructor; images drawn in that case are flagged
     * standalone before they are built.
     */
    private boolean isStandalone;
    /**
     * One-shot colour for the next image mask; it is consumed by the first masked image and then
     * cleared.
     */
    private Color imageMaskColor;
    
    /**
     * Leaves every field at its default with no page loaded.
     */
    private PdfViewerPage() {
    }

    /**
     * Rendering options come from the printer's document, while the page itself is loaded from the
     * document argument; the token processor will report to the printer.
     */
    public PdfViewerPage(PdfPrinter printer, PdfDocument document, int pageIndex) throws IOException, PdfException {
        this.printer = printer;
        isStandalone = false;
        renderingOptions = printer.getDocument().getRenderingOptions();
        loadPage(document, pageIndex);
    }

    /**
     * Used without a viewer or printer, so the document itself receives token-processor callbacks
     * and images are marked standalone.
     */
    public PdfViewerPage(PdfDocument document, int pageIndex) throws IOException, PdfException {
        isStandalone = true;
        renderingOptions = document.getRenderingOptions();
        loadPage(document, pageIndex);
    }
    
    /**
     * The viewer becomes the token processor's target, and drawing may reuse the viewer's cached
     * page objects and stops when the viewer changes zoom.
     */
    public PdfViewerPage(PdfViewer viewer, PdfDocument document, int pageIndex) throws IOException, PdfException {
        this.viewer = viewer;
        isStandalone = false;
        renderingOptions = viewer.getDocument().getRenderingOptions();
        loadPage(document, pageIndex);
    }
    
    /**
     * Derives pageWidth, pageHeight and offsetX/offsetY from the MediaBox and optional CropBox,
     * swaps the size for a page turned by 90 or 270 degrees, records the base size, sets up the
     * panel, and creates the buffer and token processor. For MediaBox [0 0 612 792] with no crop
     * box the result is 612 x 792 with offsets 0, 0.
     */
    private void loadPage(PdfDocument document, int pageIndex) throws IOException, PdfException {
        Rectangle2D.Double mediaRect;
        Rectangle2D.Double mediaRect1;
        Rectangle2D.Double mediaRect2;
        Rectangle2D cropRect;
        int cropX;
        int cropY;
        int pageW;
        int pageH;
        Rectangle2D.Double bbox;
        Rectangle2D.Double bbox1;
        double bboxArray[];

        this.document = document;
        this.pageIndex = pageIndex;

        this.page = document.getPage(pageIndex);
        PdfArray mediaBoxArray = (PdfArray) document.reader.resolve((PdfObject) page.dictionary.entries.get(new PdfName("MediaBox")));
        PdfArray cropBoxArray = (PdfArray) document.reader.resolve((PdfObject) page.dictionary.entries.get(new PdfName("CropBox")));
        double mediaBox[] = PdfPage.toDoubles(mediaBoxArray);
        double cropBox[] = null;

        if (cropBoxArray != null) {
            cropBox = PdfPage.toDoubles(cropBoxArray);
        }

        // A missing crop box or one matching the media box uses the page's own size, rounded up,
        // and the media box's lower-left corner as the offset.
        if (cropBoxArray == null || PdfPage.sameBox(mediaBox, cropBox)) {
            pageWidth = (int) Math.ceil(page.getWidth());
            pageHeight = (int) Math.ceil(page.getHeight());
            mediaRect = new Rectangle2D.Double();
            mediaRect1 = new Rectangle2D.Double();

            mediaRect.setRect(mediaBox[0], mediaBox[1], Math.abs(mediaBox[0] - mediaBox[2]),
                    Math.abs(mediaBox[1] - mediaBox[3]));
            mediaRect1.setRect(mediaBox[0], mediaBox[1], Math.abs(mediaBox[0] - mediaBox[2]),
                    Math.abs(mediaBox[1] - mediaBox[3]));
            
            offsetX = mediaRect.getX();
            offsetY = mediaRect.getY();

            // Handles a box written with its x corners reversed: for [612 0 0 792] x is 612 and
            // the width is |612 − 0| = 612, so the offset is reset to 0 rather than left at 612.
            // The y check below does the same for reversed y corners.
            if(((mediaBox[2] == 0) && (mediaRect.getX() == mediaRect.getWidth()))) {
                offsetX = 0;
            }

            if(((mediaBox[3] == 0) && (mediaRect.getY() == mediaRect.getHeight()))) {
                offsetY = 0;
            }
        } else {
            mediaRect = new Rectangle2D.Double();
            mediaRect1 = new Rectangle2D.Double();
            cropRect = new Rectangle2D.Double();

            mediaRect.setRect(mediaBox[0], mediaBox[1], Math.abs(mediaBox[0] - mediaBox[2]),
                    Math.abs(mediaBox[1] - mediaBox[3]));
            mediaRect1.setRect(mediaBox[0], mediaBox[1], Math.abs(mediaBox[0] - mediaBox[2]),
                    Math.abs(mediaBox[1] - mediaBox[3]));
            // The crop box's upper-right corner is stored in the rectangle's width and height
            // slots, so the subtractions below give the true extent: CropBox [36 36 576 756]
            // yields cropX 540 and cropY 720.
            cropRect.setRect(cropBox[0], cropBox[1], cropBox[2], cropBox[3]);

            cropX = (int) Math.abs(cropRect.getWidth() - cropRect.getX());
            cropY = (int) Math.abs(cropRect.getHeight() - cropRect.getY());
            pageW = (int) Math.ceil(page.getWidth());
            pageH = (int) Math.ceil(page.getHeight());

            // A crop box larger than the page in both directions is ignored
            if ((cropX <= pageW) || (cropY <= pageH)) {
                pageWidth = cropX;
                pageHeight = cropY;
                // Taking the smaller coordinate picks the lower-left corner even when the crop box
                // lists its corners in reverse order.
                offsetX = Math.min(cropRect.getX(), cropRect.getWidth());
                offsetY = Math.min(cropRect.getY(), cropRect.getHeight());
            }
            else
            {
                // Falls back to the page's full size and the media box's lower-left corner as the
                // origin.
                pageWidth = pageW;
                pageHeight = pageH;
                bbox = new Rectangle2D.Double();
                bbox1 = new Rectangle2D.Double();

                bboxArray = PdfPage.toDoubles(mediaBoxArray);
                bbox.setRect(bboxArray[0], bboxArray[1], Math.abs(bboxArray[0] - bboxArray[2]),
                        Math.abs(bboxArray[1] - bboxArray[3]));
                bbox1.setRect(bboxArray[0], bboxArray[1], Math.abs(bboxArray[0] - bboxArray[2]),
                        Math.abs(bboxArray[1] - bboxArray[3]));
                offsetX = bbox.getX();
                offsetY = bbox.getY();
            }

            mediaRect2 = new Rectangle2D.Double();

            mediaRect2.setRect(offsetX, offsetY, Math.abs(cropRect.getWidth() - cropRect.getX()),
                    Math.abs(cropRect.getHeight() - cropRect.getY()));
        }
            
            // A page turned by 90 or 270 degrees is shown with width and height swapped, whether
            // or not it has a crop box
            if((((page.rotation + 360) % 360) == 90)) {
                cropY = pageWidth;
                pageWidth = pageHeight;
                pageHeight = cropY;

                double tempOffset = offsetX;
                offsetX = offsetY;
                offsetY = tempOffset;

                // For a 90-degree page the swapped offsets are replaced by sums of the page's box
                // and origin fields.
                offsetX = page.boxX + page.originY;
                offsetY = page.boxY + page.originX;
            }
            else if(((page.rotation + 360) % 360) == 270) {
                // At 270 only the size is swapped; the offsets keep their unrotated values, and
                // drawPageTransformed swaps nothing for this case either.
                cropY = pageWidth;
                pageWidth = pageHeight;
                pageHeight = cropY;
            }

        // Snapshot taken after the page-rotation swap but before any view rotation;
        // drawPageTransformed uses it to place the page origin.
        baseWidth = pageWidth;
        baseHeight = pageHeight;

        setSize(pageWidth, pageHeight);

        // zoom is still 1.0 here because loadPage runs from the constructors, so the preferred
        // size starts equal to the page size in points.
        setPreferredSize(new Dimension((int) (pageWidth * zoom), (int)(pageHeight * zoom)));
        setFocusable(true);
        setDoubleBuffered(true);
        setBackground(Color.white);
        setFocusable(true);

        this.page = document.getPage(this.pageIndex);
        objectBuffer = new PdfViewerObjectBuffer();
        Object target = null;

        // Same target choice as resetTokenProcessor: the viewer if present, otherwise the printer,
        // otherwise the document.
        if(viewer != null) {
            target = viewer;
        } else if (printer != null) {
            target = printer;
        } else {
            target = document;
        }

        tokenProcessor = new PdfTokenProcessor(target, objectBuffer, document, page);
    }
    
    public void setTranslate(double x, double y) {
        translateX = x;
        translateY = y;
    }

    /**
     * z is a percentage, so with dpiScale 1.0 a value of 200 gives 2.0 and with dpiScale 2.0 a
     * value of 150 gives 3.0; set the dpi first, because a later setDpi does not change zoom.
     */
    private void setZoom(double z) {
        zoom = ((z / 100) * dpiScale);
    }

    private double getZoom() {
        return zoom;
    }

    /**
     * Swaps the page size only when moving between upright and sideways angles: with
     * appliedRotation 0, going to 90 turns 612 x 792 into 792 x 612, and going on to 180 swaps it
     * back. The panel is resized with the current zoom, so set zoom first.
     */
    private void setRotation(int rotation) {
        this.rotation = rotation;

        if(this.rotation == 90 || this.rotation == 270) {
            if((appliedRotation == 0) || (appliedRotation == 180))  {
                int t = pageWidth;
                pageWidth = pageHeight;
                pageHeight = t;
            }
        }
        else {
            if((appliedRotation == 90) || (appliedRotation == 270))  {
                int t = pageWidth;
                pageWidth = pageHeight;
                pageHeight = t;
            }
        }

        this.setSize(new Dimension((int) (pageWidth * zoom), (int) (pageHeight * zoom)));

        this.setPreferredSize(new Dimension((int) (pageWidth * zoom), (int) (pageHeight * zoom)));

        appliedRotation = this.rotation;
    }

    protected final int getPageWidth() {
        return pageWidth;
    }

    protected final int getPageHeight() {
        return pageHeight;
    }

    private int getBaseHeight() {
        return baseHeight;
    }
    
    private int getBaseWidth() {
        return baseWidth;
    }

    /**
     * With a viewer attached, every call refreshes dpiScale, rotation and zoom from it and swaps
     * the size as setRotation does. The panel's size and preferred size are set with the zoom held
     * before this call, because zoom is refreshed only afterwards; the returned size uses the
     * refreshed zoom, rounded up, so zoom 2.0 on 612 x 792 reports 1224 x 1584.
     */
    public Dimension getPreferredSize() {
        if(viewer != null) {
            dpiScale = ((double)viewer.getDpi() / 72);
            rotation = viewer.getRotationAngle();

            if(rotation == 90 || rotation == 270) {
                if((appliedRotation == 0) || (appliedRotation == 180))  {
                    int t = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = t;
                }
            }
            else {
                if((appliedRotation == 90) || (appliedRotation == 270))  {
                    int t = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = t;
                }
            }

            this.setSize(new Dimension((int) (pageWidth * zoom), (int) (pageHeight * zoom)));

            this.setPreferredSize(new Dimension((int) (pageWidth * zoom), (int) (pageHeight * zoom)));

            appliedRotation = rotation;
            zoom = (viewer.getZoom() / 100) * dpiScale;
        }

        return new Dimension((int) Math.ceil((pageWidth * zoom)), (int) Math.ceil((pageHeight * zoom)));
    }

    /**
     * Rereads the page and replaces both the object buffer and the token processor, so the next
     * draw parses the content afresh rather than reusing a drained buffer.
     */
    private void resetTokenProcessor() throws IOException, PdfException {
        Object target = null;

        this.page = document.getPage(pageIndex);
        objectBuffer = new PdfViewerObjectBuffer();

        if (this.viewer != null) {
            target = viewer;
        } else if (printer != null) {
            target = printer;
        } else {
            target = document;
        }
        
        tokenProcessor = new PdfTokenProcessor(target, objectBuffer, document, page);
    }

    /**
     * Chooses the pivot for the view rotation. For 90 the pivot is (w/2, w/2): a 612 x 792 page in
     * a 792 x 612 panel rotates about (396, 396), sending (x, y) to (792 − y, x) so that it fills
     * the panel. For 270 the pivot is (h/2, h/2), sending (x, y) to (y, 612 − x). Other angles
     * pivot at 0, 0.
     */
    protected final void drawPage(Graphics g, Point2D offset, double xScale, double yScale) {
        double tx = 0;
        double ty = 0;

        if (rotation == 0 || rotation == 180) {
            tx = this.getWidth() / 2;
            ty = this.getHeight() / 2;
        }
        else if (rotation == 90)  {
            tx = this.getWidth() / 2;
            ty = this.getWidth() / 2;
        }
        else if (rotation == 270) {
            tx = this.getHeight() / 2;
            ty = this.getHeight() / 2;
        }

        drawPageTransformed(g, offset, xScale, yScale, rotation, tx, ty);
    }

    /**
     * Same as drawPage but scales for the target resolution: 300 dpi multiplies both scales by
     * 300/72, about 4.17.
     */
    protected final void drawPageScaled(Graphics g, Point2D offset, double xScale, double yScale, int dpi) {
        double tx = 0;
        double ty = 0;

        if (rotation == 0 || rotation == 180) {
            tx = this.getWidth() / 2;
            ty = this.getHeight() / 2;
        }
        else if (rotation == 90) {
            tx = this.getWidth() / 2;
            ty = this.getWidth() / 2;
        }
        else if (rotation == 270) {
            tx = this.getHeight() / 2;
            ty = this.getHeight() / 2;
        }

        drawPageTransformed(g, offset, xScale * (dpi / 72.0), yScale * (dpi / 72.0), rotation, tx, ty);
    }

    /**
     * Applies the view rotation, then the pan, then the scale, so the pan is in unscaled pixels.
     * It then applies the page's own rotation and moves the origin to the visible box, resets the
     * per-draw stacks and alpha, and picks a render path.
     */
    protected final void drawPageTransformed(Graphics g, Point2D offset, double xScale, double yScale, double angle, double tx, double ty) {
        graphics = (Graphics2D) g;

        if(renderingOptions.getRenderingHints() != null && renderingOptions.getRenderingHints().size() > 0) {
            graphics.setRenderingHints(renderingOptions.getRenderingHints());
        }

        graphics.rotate(Math.toRadians(angle), tx, ty);
        graphics.translate(offset.getX(), offset.getY());
        graphics.scale(xScale, yScale);

        // This transform, taken again after the page rotation below, is what the watermark is
        // drawn relative to, so that it ignores the origin shift.
        AffineTransform clipTestTransform = graphics.getTransform();
        fontRenderContext = graphics.getFontRenderContext();

        transformStack = new Stack();
        textTransformStack = new Stack();
        clipStack = new Stack();
        alphaStack = new Stack();
        fillAlpha = 1.0f;
        
        int localBase = this.baseHeight;
        int localRotationBase = this.baseHeight;
        int localWidthBase = this.baseWidth;
        double localOffsetX = this.offsetX;
        double localOffsetY = this.offsetY;

        AffineTransform rotationTransform = new AffineTransform();

        // Rotates about the centre of a square with the base height as its side, and swaps the
        // local offsets to match the axes turned by loadPage.
        if((((page.rotation + 360) % 360) == 90)) {
            rotationTransform.rotate(Math.toRadians(90), localRotationBase / 2, localRotationBase / 2);

            double tempOffset = localOffsetX;
            localOffsetX = localOffsetY;
            localOffsetY = tempOffset;
        } else if((((page.rotation + 360) % 360) == 180)) {
            rotationTransform.rotate(Math.toRadians(180), localWidthBase / 2, localRotationBase / 2);

        } else if((((page.rotation + 360) % 360) == 270)) {
            rotationTransform.rotate(Math.toRadians(270), localRotationBase / 2, localRotationBase / 2);
            localBase = this.baseWidth;

        } else if((((page.rotation + 360) % 360) % 360) != 0) {
            rotationTransform.rotate(Math.toRadians(0), localWidthBase / 2, localRotationBase / 2);
            localBase = getWidth();

        }

        graphics.transform(rotationTransform);
        clipTestTransform = graphics.getTransform();
        // Shifts the visible box's left edge to x = 0 and moves the origin down by the base height
        // plus the y offset. With page origins 0 and offsets 0, a 792-point page gets translate
        // (0, 792).
        if(!((localOffsetX == page.originX) && (localOffsetY == page.originY))) {
            graphics.transform(AffineTransform.getTranslateInstance((0 - localOffsetX + page.originX), ((localBase + localOffsetY) + page.originY)));
        }
        else {
            graphics.transform(AffineTransform.getTranslateInstance((0 - localOffsetX), ((localBase + localOffsetY))));
        }

        // A viewer with a cached list replays it; a viewer without one parses on a thread and can
        // abort on a zoom change; printer and standalone pages parse with no abort.
        if (viewer != null) {
            objectList = (Vector) viewer.cachedPages.get(new Integer(pageIndex));
            if (objectList != null) {
                renderBufferedObjects();
            } else {
                renderTokensInThread();
            }
        } else {
            renderTokensAsync();
        }
        
        // The watermark is drawn last, over the page content, whenever the license check fails or
        // reports a trial.
        if(!PDFOne.isLicensed() || PDFOne.isTrial()) {
            drawTrialWatermark(graphics, clipTestTransform);
        }
    }
    
    /**
     * Replays cached objects until the end marker, until the viewer starts changing zoom, or until
     * memory runs out; an OutOfMemoryError is reported through the token processor instead of
     * propagating.
     */
    private void renderBufferedObjects() {
        int i;
        Object obj;
        
        inPattern = false;
        savedTextTransform = null;
        savedTextTransformCopy = null;
        
        for (i = 0; i < objectList.size() && viewer.changingZoom == false; i++) {
            obj = objectList.get(i);
            if (obj instanceof PdfViewerObjectBuffer.PdfViewerEndOfStreamObject) {
                return;
            } else {
                try {
                    renderObject(obj);
                } catch (OutOfMemoryError t) {
                    tokenProcessor.handleError(new PdfException(PdfMessages.getString("OutofMemoryError")));
                    return;
                }
            }
        }
    }
    
    /**
     * The token processor produces objects on a daemon thread while this thread takes and renders
     * them. On a zoom change the processor is stopped and joined and the buffer cleared, and the
     * object just taken is not drawn. finish is called however the loop ends.
     */
    private void renderTokensInThread() {
        
        Thread t;
        Object obj;
        
        inPattern = false;
        savedTextTransform = null;
        savedTextTransformCopy = null;
        
        t = new Thread(tokenProcessor);
        t.setDaemon(true);
        t.start();
        
        for (;;) {
            obj = objectBuffer.take();
            if (obj instanceof PdfViewerObjectBuffer.PdfViewerEndOfStreamObject) {
                break;
            }
            if(viewer.changingZoom == true) {
                tokenProcessor.stop();
                try {
                    t.join();
                } catch (InterruptedException e) {
                }
                objectBuffer.objects.clear();
                break;
            }
            
            try {
                renderObject(obj);
            } catch (OutOfMemoryError e) {
                tokenProcessor.handleError(new PdfException(PdfMessages.getString("OutofMemoryError")));
                break;
            }
        }
        
        tokenProcessor.finish();
    }
    
    /**
     * Same producer and consumer pairing but with no zoom check and no OutOfMemoryError handling;
     * the calling thread renders until the end marker arrives.
     */
    private void renderTokensAsync() {
        
        Thread t;
        Object obj;
        
        inPattern = false;
        savedTextTransform = null;
        savedTextTransformCopy = null;
        
        t = new Thread(tokenProcessor);
        t.setDaemon(true);
        t.start();
        
        for (;;) {
            obj = objectBuffer.take();
            if (obj instanceof PdfViewerObjectBuffer.PdfViewerEndOfStreamObject) {
                break;
            }
            renderObject(obj);
        }
        tokenProcessor.finish();
    }
    
    /**
     * Dispatches on the object's type: a transform is concatenated, shapes, text and images are
     * drawn, a Font becomes current, and an Integer or an Object array whose first element is an
     * Integer is an OperatorInstructions code that saves, restores or alters state kept in fields.
     */
    private void renderObject(Object obj) {
        int operator;
        
        if (obj instanceof AffineTransform) {
            graphics.transform((AffineTransform)obj);
        } else if (obj instanceof PdfViewerShape) {
            PdfViewerShape shape = (PdfViewerShape)obj;
            AffineTransform savedGT = graphics.getTransform();
            if (savedCmStateTransform != null)
            {
                graphics.setTransform(savedCmStateTransform);
            }
            // An uncoloured cell keeps the colour chosen at START_OF_PATTERN, because its colour
            // is never reset here.
            if (inPattern)
            {
                // A coloured pattern's cell paints in its own colours, an uncoloured one in the cell colour
                if (shape.fill)
                {
                    if (patternColored)
                        graphics.setColor(shape.fillState.fillColor);
                    graphics.fill(shape.path);
                }
                if (shape.stroke)
                {
                    if (patternColored)
                        graphics.setColor(shape.strokeState.strokeColor);
                    BasicStroke aStroke = new BasicStroke((float) shape.strokeState.width, shape.strokeState.capStyle, shape.strokeState.joinStyle,
                            (float) shape.strokeState.miterLimit, shape.strokeState.dashArray, (float) shape.strokeState.dashPhase);
                    graphics.setStroke(aStroke);
                    graphics.draw(shape.path);
                }
            }
            else if (shape.patternCell != null)
            {
                if (shape.patternCell.usedForFill)
                {
                    if (shape.fill)
                    {
                        Rectangle2D rectangle2D = null;
                        rectangle2D = shape.path.getBounds();

                        double cellWidth = shape.patternCell.width;
                        double cellHeight = shape.patternCell.height;

                        // Tile the pattern only when a single cell does not cover the shape
                        if ((cellWidth < rectangle2D.getWidth()) || (cellHeight < rectangle2D.getHeight()))
                        {
                            Rectangle2D.Double texturePatRect = new Rectangle2D.Double(0, 0, cellWidth, cellHeight);
                            texturePaint = new TexturePaint(patternImage, texturePatRect);
                            graphics.setPaint(texturePaint);
                            graphics.fill(shape.path);
                        }
                        else
                        {
                            // The image is drawn into the unit square from y = −1 to 0, so scaling
                            // by its pixel size makes one user unit per tile pixel, placed at the
                            // cell matrix's translation; the transform is restored after the
                            // shape.
                            double xScale = patternImage.getWidth();
                            double yScale = patternImage.getHeight();

                            graphics.translate(shape.patternCell.matrix.getTranslateX(), shape.patternCell.matrix.getTranslateY());
                            graphics.scale(xScale, yScale);
                            graphics.drawImage(patternImage, 0, -1, 1, 1, null);
                        }
                    }
                    
                    if (shape.stroke)
                    {
                        graphics.setColor(shape.strokeState.strokeColor);
                        BasicStroke aStroke = new BasicStroke((float) shape.strokeState.width, shape.strokeState.capStyle, shape.strokeState.joinStyle,
                                (float) shape.strokeState.miterLimit, shape.strokeState.dashArray, (float) shape.strokeState.dashPhase);
                        graphics.setStroke(aStroke);
                        graphics.draw(shape.path);
                    }
                }
                else
                {
                    if (shape.fill)
                    {
                        graphics.setColor(shape.fillState.fillColor);
                        graphics.fill(shape.path);
                    }
                    
                    if (shape.stroke)
                    {
                        Rectangle2D rectangle2D = null;
                        rectangle2D = shape.path.getBounds();

                        double cellWidth = shape.patternCell.width;
                        double cellHeight = shape.patternCell.height;

                        if ((cellWidth < rectangle2D.getWidth()) || (cellHeight < rectangle2D.getHeight()))
                        {
                            Rectangle2D.Double texturePatRect = new Rectangle2D.Double(0, 0,
                                    shape.patternCell.width, shape.patternCell.height);
                            texturePaint = new TexturePaint(patternImage, texturePatRect);
                            graphics.setPaint(texturePaint);

                            BasicStroke aStroke = new BasicStroke((float) shape.strokeState.width, shape.strokeState.capStyle, shape.strokeState.joinStyle,
                                    (float) shape.strokeState.miterLimit, shape.strokeState.dashArray, (float) shape.strokeState.dashPhase);
                            graphics.setStroke(aStroke);
                            graphics.draw(shape.path);
                        }
                        else
                        {
                            // The tile is drawn once into the unit square of the current transform
                            // instead of along the path.
                            graphics.drawImage(patternImage, 0, -1, 1, 1, null);
                        }
                    }
                }
            }
            else
            {
                if (shape.fill)
                {
                    graphics.setColor(shape.fillState.fillColor);
                    graphics.fill(shape.path);
                }
                if (shape.stroke)
                {
                    graphics.setColor(shape.strokeState.strokeColor);
                    BasicStroke aStroke = new BasicStroke((float) shape.strokeState.width, shape.strokeState.capStyle, shape.strokeState.joinStyle,
                            (float) shape.strokeState.miterLimit, shape.strokeState.dashArray, (float) shape.strokeState.dashPhase);
                    graphics.setStroke(aStroke);
                    graphics.draw(shape.path);
                }
            }
            graphics.setTransform(savedGT);
            
        } else if (obj instanceof Font) {
            graphics.setFont((Font)obj);
        } else if (obj instanceof PdfViewerText) {
            
            PdfViewerText text = (PdfViewerText)obj;
            Color vFillColor = text.fillState.fillColor;
            Color vStrokeColor = text.strokeState.strokeColor;

            // Built up front because several rendering modes below stroke text.
            BasicStroke aStroke = new BasicStroke(
                    (float)text.strokeState.width,
                    text.strokeState.capStyle,
                    text.strokeState.joinStyle,
                    (float)text.strokeState.miterLimit,
                    text.strokeState.dashArray,
                    (float)text.strokeState.dashPhase);
            
            // Glyph outlines come from the text object itself rather than from the Java font.
            if (text.isFreeTypeFontText()) {
                graphics.setStroke(new BasicStroke());
                graphics.setColor(vFillColor);
                
                double fontSize = text.getFontSize();
                Shape textShape = text.getTextOutline();
                
                // Outlines are built at size 50 and scaled down for smaller text
                if(fontSize < 50){
                    AffineTransform at = AffineTransform.getScaleInstance( (fontSize/50),  (fontSize/50));
                    textShape = ((GeneralPath) text.getTextOutline()).createTransformedShape(at);
                }
                // Outlines are relative to the glyph origin, so they are moved to the text
                // position last; size 12, for example, scales by 12/50 = 0.24 first.
                textShape = AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()).createTransformedShape(textShape);
                
                // Text under 5 points is always filled, even in stroke or invisible modes. Clip
                // modes draw like their base modes and add no clip, and mode 7 matches no case, so
                // it draws nothing.
                if (fontSize < 5 ) {
                    graphics.fill(textShape);
                } else {
                    switch (text.renderingMode) {
                    case TextRenderingModes.FILL:
                        graphics.fill(textShape);
                        break;
                        
                    case TextRenderingModes.STROKE:
                        graphics.setColor(vStrokeColor);
                        graphics.setStroke(aStroke);
                        graphics.draw(textShape);
                        break;
                        
                    case TextRenderingModes.FILL_N_STROKE:
                        graphics.fill(textShape);
                        graphics.setColor(vStrokeColor);
                        graphics.setStroke(aStroke);
                        graphics.draw(textShape);
                        break;
                        
                    case TextRenderingModes.INVISIBLE:
                        break;
                        
                    case TextRenderingModes.FILL_N_ADD_TO_PATH_FOR_CLIPPING:
                        graphics.fill(textShape);
                        break;
                        
                    case TextRenderingModes.STROKE_N_ADD_TO_PATH_FOR_CLIPPING:
                        graphics.setColor(vStrokeColor);
                        graphics.setStroke(aStroke);
                        graphics.draw(textShape);
                        break;
                        
                    case TextRenderingModes.FILL_N_STROKE_N_ADD_TO_PATH_FOR_CLIPPING:
                        graphics.fill(textShape);
                        graphics.setColor(vStrokeColor);
                        graphics.setStroke(aStroke);
                        graphics.draw(textShape);
                        break;
                    }
                }
                
            } else {
                
                graphics.setColor(vFillColor);
                
                // TextLayout rejects an empty string, so empty text goes to drawString and skips
                // outline building.
                if (text.getText().length() == 0) {
                    graphics.drawString(text.getText(), (float)text.position.getX(), (float)text.position.getY());
                    return;
                }

                // Under 2 points, drawString with the current font is used regardless of rendering
                // mode, so even invisible text is drawn.
                if(text.getFontSize() < 2) {
                    graphics.drawString(text.getText(), (float)text.position.getX(), (float)text.position.getY());
                    return;
                }

                Shape textShape = null;
                
                switch (text.renderingMode) {
                case TextRenderingModes.FILL:
                    // The outline uses the font most recently set by a Font object or SCALE_FONT.
                    // The mode cases below mirror the outline branch, with the same clip and
                    // mode-7 behaviour but no 5-point fallback.
                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);
                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.fill(textShape);
                    break;
                    
                case TextRenderingModes.STROKE:
                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);
                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.setColor(vStrokeColor);
                    graphics.setStroke(aStroke);
                    graphics.draw(textShape);
                    break;
                    
                case TextRenderingModes.FILL_N_STROKE:
                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);
                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.fill(textShape);
                    graphics.setColor(vStrokeColor);
                    graphics.setStroke(aStroke);
                    graphics.draw(textShape);
                    break;
                    
                case TextRenderingModes.INVISIBLE:
                    break;
                    
                case TextRenderingModes.FILL_N_ADD_TO_PATH_FOR_CLIPPING:
                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);

                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.fill(textShape);
                    break;
                    
                case TextRenderingModes.STROKE_N_ADD_TO_PATH_FOR_CLIPPING:

                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);

                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.setColor(vStrokeColor);
                    graphics.setStroke(aStroke);
                    graphics.draw(textShape);
                    break;
                    
                case TextRenderingModes.FILL_N_STROKE_N_ADD_TO_PATH_FOR_CLIPPING:
                    
                    textShape = textToOutline(graphics.getFont(), fontRenderContext, text);

                    textShape = ((GeneralPath)textShape).createTransformedShape(
                            AffineTransform.getTranslateInstance(text.position.getX(), text.position.getY()));
                    graphics.fill(textShape);
                    graphics.setColor(vStrokeColor);
                    graphics.setStroke(aStroke);
                    graphics.draw(textShape);
                    break;
                }
            }
        } else if (obj instanceof PdfViewerImage) {
            PdfViewerImage image = (PdfViewerImage) obj;
            BufferedImage imageBuff = null;

            // Standalone pages flag the image before it is built.
            if(isStandalone) {
                image.standalone = true;
            }

            // A mask colour sent with StoreImageMaskColor applies to the next masked image only.
            if(image.attributes.imageMask == true) {
                if(imageMaskColor != null) {
                    image.attributes.maskColor = imageMaskColor;
                    imageMaskColor = null;
                }
            }

            imageBuff = image.constructImage();
            savedComposite = graphics.getComposite();
            // Fill and stroke colours carry their own alpha, so only images go through this
            // composite; the previous composite is restored after the image.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));

            // Strips keep only the scale and translation of the current transform. Example: image
            // height 100, strips [40, 60], sy 200: strip 0 gets scale 80 and y = ty − (60/40)·80 =
            // ty − 120, covering ty − 200 to ty − 120; strip 1 gets scale 120 and y = ty, covering
            // ty − 120 to ty.
            if (image.patches != null) {
                // The image is drawn strip by strip, each strip placed below the previous ones
                int imageHeight = 0;
                double ty, sy, stripScaleY, stripY;
                AffineTransform newAT, gt;

                gt = graphics.getTransform();
                ty = gt.getTranslateY();
                sy = gt.getScaleY();

                ArrayList imgPartsHeightArray = image.patches;

                for (int iter = 0; iter < imgPartsHeightArray.size(); iter++) {
                    int currentHeight = ((Integer) imgPartsHeightArray.get(iter)).intValue();
                    if ((imageBuff = image.createPatchImage(iter)) != null) {
                        Image scaledImage = imageBuff;
                        stripScaleY = (sy * currentHeight) / image.attributes.height;
                        imageHeight = imageHeight + currentHeight;
                        stripY = ty - ((image.attributes.height - imageHeight) / (double) currentHeight) * stripScaleY;
                        newAT = new AffineTransform(gt.getScaleX(), 0, 0, stripScaleY, gt.getTranslateX(), stripY);
                        // Pre-scales each strip to its device-pixel size; any exception leaves the
                        // unscaled strip.
                        if(renderingOptions.isImageSmoothing()) {
                            try {
                                scaledImage = imageBuff.getScaledInstance((int) newAT.getScaleX(), (int) newAT.getScaleY(), renderingOptions.getImageSmoothingAlgorithm());
                            } catch(Exception e1) {
                            }
                        }
                        graphics.setTransform(newAT);
                        graphics.drawImage(scaledImage, 0, -1, 1, 1, null);
                    }
                }
                graphics.setTransform(gt);
            } else if (imageBuff != null) {
                Object savedRenderingHint = renderingOptions.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
                // Switches to nearest-neighbour when each image pixel spans more than one device
                // pixel in both directions; a 10 x 10 image drawn at scale 200 covers 20 device
                // pixels per image pixel.
                if((graphics.getTransform().getScaleX() > imageBuff.getWidth()) && (graphics.getTransform().getScaleY() > imageBuff.getHeight())) {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                }
                Image scaledImage = imageBuff;
                if(renderingOptions.isImageSmoothing()) {
                    try {
                        // The image is scaled to the transform's pixel size first; on any
                        // exception the unscaled image is drawn.
                        scaledImage = imageBuff.getScaledInstance((int) graphics.getTransform().getScaleX(), (int) graphics.getTransform().getScaleY(), renderingOptions.getImageSmoothingAlgorithm());
                    } catch(Exception e1) {
                    }

                }
                graphics.drawImage(scaledImage, 0, -1, 1, 1, this);
                // The interpolation hint is put back only when the rendering options define one.
                if(savedRenderingHint != null) {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedRenderingHint);
                }

            }
            graphics.setComposite(savedComposite);
        } else if (obj instanceof Object[]) {
            Object array[] = (Object[])obj;
            if (array[0] instanceof Integer) {
                operator = ((Integer)array[0]).intValue();
                switch (operator) {
                    
                case OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix:
                    // The array form stores the transform it carries; the Integer form of code 10
                    // stores the current graphics transform instead.
                    savedCtmTransform = (AffineTransform)array[1];
                    break;

                // {31, fill alpha, stroke alpha} on q, {32} on Q, {35, fill alpha, stroke alpha} on gs.
                // Fill and stroke colours already carry their alpha, so only images are drawn with
                // the fill alpha (see the image case).
                case OperatorInstructions.STORE_last_PenAndBrushColor:
                    // Each restore needs an earlier store in the same draw, since alphaStack
                    // starts empty on every draw.
                    alphaStack.push(array[1]);
                    break;

                case OperatorInstructions.RESTORE_last_PenAndBrushColor:
                    fillAlpha = ((Float)alphaStack.pop()).floatValue();
                    break;

                case OperatorInstructions.SET_TRANSPARENCY:
                    fillAlpha = ((Float)array[1]).floatValue();
                    break;

                case OperatorInstructions.CLIP:

                    GeneralPath generalPath = (GeneralPath)array[1];

                    // Intersects the current clip with the path; only RESTORE_GRAPHICS, through
                    // the saved clip, widens it again.
                    graphics.clip(generalPath);
                    break;

                case OperatorInstructions.SCALE_FONT: 

                    Font tempFont;
                    AffineTransform transform;

                    tempFont = graphics.getFont();
                    transform = (AffineTransform)array[1];
                    // Applies the transform to the current font's glyphs, so later text uses the
                    // transformed font.
                    tempFont = tempFont.deriveFont(transform);
                    graphics.setFont(tempFont);
                    break;

                case OperatorInstructions.START_OF_PATTERN:
                    // Following drawing goes into an off-screen image of one pattern cell
                    inPattern = true;

                    Graphics2D outerGraphics = graphics;
                    pushGraphics(outerGraphics);

                    PdfViewerColorSpaceTilingPatternCell patternCell = null;
                    patternCell = (PdfViewerColorSpaceTilingPatternCell)array[1];
                    Color cellFillColor = patternCell.fillColor;
                    Color cellStrokeColor = patternCell.strokeColor;
                    // Paint type 1 means the cell supplies its own colours; any other value paints
                    // the cell in the single colour chosen below.
                    patternColored = patternCell.paintType == 1;
                    double pWidth = patternCell.width;
                    double pHeight = patternCell.height;

                    // Cell size is clamped to at least 1 pixel and truncated, so 12.7 becomes 12
                    // and 0.3 becomes 1.
                    if (pWidth < 1)
                        pWidth = 1;
                    
                    if (pHeight < 1)
                        pHeight = 1;

                    // The tile has no alpha channel, so after the white fill it paints opaquely
                    // wherever it is used.
                    patternImage = new BufferedImage((int)pWidth, (int)pHeight, BufferedImage.TYPE_3BYTE_BGR);
                    graphics = patternImage.createGraphics();
                    
                    if(renderingOptions.getRenderingHints() != null && renderingOptions.getRenderingHints().size() > 0) {
                        graphics.setRenderingHints(renderingOptions.getRenderingHints());
                    }
                    graphics.setColor(Color.WHITE);
                    graphics.fillRect(0, 0, patternImage.getWidth(), patternImage.getHeight());

                    // Puts the origin at the cell's bottom edge; content drawn from here on lands
                    // in the tile.
                    graphics.setTransform(new AffineTransform(1.0, 0, 0.0, 1.0, 0, pHeight));

                    // The fill colour is preferred, with the stroke colour used only when there is
                    // no fill colour.
                    if (cellFillColor != null)
                        graphics.setColor(cellFillColor);
                    else if (cellStrokeColor != null)
                        graphics.setColor(cellStrokeColor);
                    break;

                case OperatorInstructions.END_OF_PATTERN: 

                    inPattern = false;
                    // Disposes only the tile's graphics; patternImage stays set until the next
                    // START_OF_PATTERN replaces it.
                    graphics.dispose();
                    patternImage.flush();
                    outerGraphics = null;
                    if (graphicsStack != null) {
                        // Restores the graphics saved at START_OF_PATTERN; if none were saved,
                        // graphics stays as it is.
                        outerGraphics = popGraphics();
                    }
                    if (outerGraphics != null) {
                        graphics = outerGraphics;
                    }
                    break;

                case OperatorInstructions.StoreTextWidthAfterType3Text:
                    
                    double currentTextWidth = (Double)array[1];
                    double textXScale = (Double)array[2];

                    // The offset is the text width times its x scale, for example 0.5 × 12 = 6
                    // units; it is applied when the Type 3 transforms are restored.
                    pendingTextOffset = AffineTransform.getTranslateInstance((currentTextWidth *
                            textXScale), 0.0);
                    
                    break;
                    
                case OperatorInstructions.StoreImageMaskColor:
                    
                    imageMaskColor = (Color)array[1];
                    break;
                }
            }
        } else if (obj instanceof Integer) {
            operator = ((Integer)obj).intValue();
            
            switch (operator) {
            case OperatorInstructions.SAVE_GRAPHICS:
                Graphics2D g = graphics;
                // getTransform returns a copy, so later changes cannot alter the saved value;
                // getClip may be null, and restoring null removes the clip.
                transformStack.push(g.getTransform());
                clipStack.push(g.getClip());
                break;
                
            case OperatorInstructions.RESTORE_GRAPHICS:
                g = graphics;
                // Popping needs a matching earlier save in the same draw.
                g.setTransform((AffineTransform)transformStack.pop());
                if (!clipStack.empty()) {
                    g.setClip((Shape)clipStack.pop());
                }
                break;

            case OperatorInstructions.STORE_TRANSFORM_TO_FTRmMatrix:
                savedCtmTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_TRANSFORM_FROM_FTRmMatrix:
                graphics.setTransform(savedCtmTransform);
                break;

            // Sent after cm: text starts at the origin of the new transform until a text
            // positioning operator moves it.
            case OperatorInstructions.STORE_TRANSFORM_TO_FCurrentcm:
                savedCtmTransform = graphics.getTransform();
                break;

            // Negates the x and y scale entries, so with no shear [1 0 0 −1 tx ty] becomes [−1 0 0
            // 1 tx ty], a half turn about the translated origin.
            case OperatorInstructions.GET_TRANSFORM_MAKE_FIRST_N_THIRDELEMENT_NEGATIVE_AND_TRANSFORM:

                Graphics2D g2 = graphics;
                AffineTransform textTransform = g2.getTransform();
                double [] matrix = new double[6];
                textTransform.getMatrix(matrix);

                matrix[0] = -matrix[0];
                matrix[3] = -matrix[3];

                g2.setTransform(new AffineTransform(matrix));
                break;

            case OperatorInstructions.STORE_GraphicsTransform_To_LastTd_GState:
                savedTdTransform = graphics.getTransform();
                break;

            case OperatorInstructions.STORE_TRANSFORM:
                savedGraphicsTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_TRANSFORM:
                // The restores below skip when nothing is stored; the FTRm and GSTRM restores set
                // the slot without a null check.
                if (savedGraphicsTransform != null)
                {
                    graphics.setTransform(savedGraphicsTransform);
                }
                break;

            case OperatorInstructions.STORE_GSTRM_TO_FTRmMatrix:
                savedCtmTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_GSTRM_FROM_FTRmMatrix:
                graphics.setTransform(savedCtmTransform);
                break;

            case OperatorInstructions.RESTORE_GraphicsTransform_From_LastTd_GState:
                if (savedTdTransform != null)
                {
                    graphics.setTransform(savedTdTransform);
                }
                break;

            case OperatorInstructions.CLEAR_lastTd_GState:
                savedTdTransform = null;
                break;

            case OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState:
                // Writes the Td slot too, so a later Td restore falls back to this cm transform.
                savedCmStateTransform = graphics.getTransform();
                savedTdTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState:
                if (savedCmStateTransform != null)
                {
                    graphics.setTransform(savedCmStateTransform);
                }
                break;

            case OperatorInstructions.CLEAR_lastCM_GState:
                savedCmStateTransform = null;
                break;

            case OperatorInstructions.StoreGS_to_transformForTm:
                savedTextTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RestoreGS_from_transformForTm:
                if (savedTextTransform != null) {
                    graphics.setTransform(savedTextTransform);
                }
                break;

            case OperatorInstructions.STORE_TRANSFORM_to_tempATforFreeTypeOperation:
                savedTmTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_TRANSFORM_from_tempATforFreeTypeOperation:
                if (savedTmTransform != null) {
                    graphics.setTransform(savedTmTransform);
                }
                break;

            case OperatorInstructions.StoreCurrentGraphicsTransformBeforeCM:
                graphics.getTransform();
                break;

            case OperatorInstructions.StoreCurrentGT_To_g2TransformForCurrentCM:
                graphics.getTransform();
                break;

            case OperatorInstructions.SAVE_TRANSFORM_TO_FGStateBT:
                textTransformStack.push(graphics.getTransform());
                break;

            case OperatorInstructions.RESTORE_TRANSFORM_FROM_FGStateBT:
                if (textTransformStack != null && !textTransformStack.isEmpty()) {
                    graphics.setTransform((AffineTransform)textTransformStack.pop());
                }
                break;

            case OperatorInstructions.STORE_GraphicsTransform_To_LastCM_GState_After_BT:
                savedBtTransform = graphics.getTransform();
                break;

            case OperatorInstructions.RESTORE_GraphicsTransform_From_LastCM_GState_After_BT:
                if (savedBtTransform != null) {
                    graphics.setTransform(savedBtTransform);
                }
                break;

            case OperatorInstructions.CLEAR_lastCM_GState_After_BT:
                savedBtTransform = null;
                break;

            // The Integer forms of codes 31 and 32 do nothing; alpha changes only through the
            // array forms.
            case OperatorInstructions.STORE_last_PenAndBrushColor:
                break;

            case OperatorInstructions.RESTORE_last_PenAndBrushColor:
                break;

            case OperatorInstructions.Store_All_Transform_Variables_Before_Type3_Rendering:

                // Cleared first so a slot that was null before Type 3 rendering is null again
                // after it.
                savedCmCopy = null;
                savedTdCopy = null;
                savedBtCopy = null;
                savedCtmCopy = null;
                savedTextTransformCopy = null;

                if (savedCmStateTransform != null) {
                    // Snapshots are independent copies, so in-place changes such as the
                    // concatenate below cannot reach them.
                    savedCmCopy = new AffineTransform(savedCmStateTransform);
                }
                
                if (savedTdTransform != null) {
                    savedTdCopy = new AffineTransform(savedTdTransform);
                }

                if (savedBtTransform != null) {
                    savedBtCopy = new AffineTransform(savedBtTransform);
                }

                if (savedTextTransform != null) {
                    savedTextTransformCopy = new AffineTransform(savedTextTransform);
                }

                if (savedCtmTransform != null) {
                    savedCtmCopy = new AffineTransform(savedCtmTransform);
                }
                break;

            case OperatorInstructions.Restore_All_Transform_Variables_After_Type3_Rendering:

                savedCmStateTransform = savedCmCopy;
                savedTdTransform = savedTdCopy;
                savedBtTransform = savedBtCopy;
                savedTextTransform = savedTextTransformCopy;
                savedCtmTransform = savedCtmCopy;
                
                // Advance past the Type 3 text just drawn
                if (pendingTextOffset != null) {
                    savedCtmTransform.concatenate(pendingTextOffset);
                    pendingTextOffset = null;
                }
                break;
            }
        }
    }
    
    /**
     * Creates the stack on first use; START_OF_PATTERN pushes the outer graphics here.
     */
    private void pushGraphics(Graphics2D graphics) {
        if (graphicsStack == null) {
            graphicsStack = new Stack();
        }
        graphicsStack.push(graphics);
    }
    
    /**
     * Returns null only if nothing was ever pushed; popping an emptied stack throws.
     */
    private Graphics2D popGraphics() {
        if (graphicsStack != null) {
            return ((Graphics2D)graphicsStack.pop());
        } else {
            return null;
        }
    }
    
    /**
     * Lays the text out with the given font and returns its outline relative to the baseline
     * origin. fontSize only selects the branch: at 20 or above, the font's own size sets the glyph
     * size.
     */
    private static Shape textToOutline(Font font, FontRenderContext frc, PdfViewerText text) {
        
        TextLayout textLayout = null;
        Shape tempShape = null;
        AffineTransform at = null;
        Font workingFont = null;
        double fontSize = text.getFontSize();
        
        // Small text is laid out at size 20 and scaled down
        if (fontSize < 20) {
            workingFont = font.deriveFont((float)20);
            textLayout = new TextLayout(text.getText(), workingFont, frc);
            // Size 8 is laid out at 20 and scaled by 8/20 = 0.4.
            at = AffineTransform.getScaleInstance((fontSize / 20), (fontSize / 20));
            tempShape = textLayout.getOutline(at);
        } else {
            textLayout = new TextLayout(text.getText(), font, frc);
            // renderObject moves the outline to text.position
            at = new AffineTransform();
            tempShape = textLayout.getOutline(at);
        }
        
        return tempShape;
    }

    /**
     * Draws the watermark message and a second, smaller line down both long edges of the page. It
     * first sizes the font to the page length and then places each line relative to transform, the
     * page-rotated base transform, dividing by zoom because that transform already includes the
     * scale. The graphics transform is restored at the end.
     */
    private void drawTrialWatermark(Graphics2D g2d, AffineTransform transform) {
        
        AffineTransform baseTransform = g2d.getTransform();
        Font selFont1b = null;
        Font selFont2b = null;
        int fontSize = 25;
        float ypos1 = 0; 
        float ypos2 = 0;
        float xpos1 = 0;
        float xpos2 = 0;
        float textWidth = 0;
        float urlWidth = 0;
        String textMessage = "Acme PDF Java Viewer Trial";
        String urlMessage = "www.acme.example";
        double pageHeight = 0;
        double pageWidth = 0;
        double yExtent = 0;
        PdfFont markFontBase1 = null;
        PdfFont markFontBase2 = null;
        
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        
        try {
            markFontBase1 = PdfFont.create("Arial", fontSize, 0); 
            markFontBase2 = PdfFont.create("Arial", fontSize, 0);
        } catch (Exception e) {
        }
        
        textWidth = (float)markFontBase1.getWidth(textMessage, 1);
        urlWidth = (float)markFontBase2.getWidth(urlMessage, 1);
        
        pageHeight = this.getHeight();
        pageWidth = this.getWidth();
        yExtent = pageHeight;
        
        // Works out the page's width and length in panel terms from the page and view rotations;
        // yExtent is the edge along which the text is centred.
        if ((this.page.rotation != 90) && (this.page.rotation != 270)) {
            if ((this.appliedRotation % 360 == 90) || (this.appliedRotation % 360 == 270)) {
                pageHeight = this.getWidth();
                pageWidth = this.getHeight();
                yExtent = pageHeight;
            }
        } else {
            if ((this.appliedRotation % 360 != 90) && (this.appliedRotation % 360 != 270)) {
                pageHeight = this.getWidth();
                pageWidth = this.getHeight();
            } else {
                pageWidth = this.getWidth();
                pageHeight = this.getHeight();
            }
            if (this.page.rotation == 270) {
                yExtent = pageHeight;
            } else {
                yExtent = pageWidth;
            }
        }

        // Fit the message to about three quarters of the page length
        while ((textWidth * zoom) < (pageHeight * 0.75)) {
            fontSize = fontSize + 3;
            markFontBase1.setSize(fontSize);
            markFontBase2.setSize(fontSize);
            textWidth = ((float)markFontBase1.getWidth(textMessage, 1));
            urlWidth = ((float)markFontBase2.getWidth(urlMessage, 1));
        }

        while ((textWidth * zoom) >= (pageHeight * 0.75)) {
            fontSize = fontSize - 3;
            markFontBase1.setSize(fontSize);
            markFontBase2.setSize(fontSize);
            textWidth = ((float)markFontBase1.getWidth(textMessage, 1));
            urlWidth = ((float)markFontBase2.getWidth(urlMessage, 1));
        }
        
        fontSize = fontSize - 3;
        markFontBase1.setSize(fontSize);
        markFontBase2.setSize(fontSize);
        textWidth = ((float)markFontBase1.getWidth(textMessage, 1));
        urlWidth = ((float)markFontBase2.getWidth(urlMessage, 1));
        
        if (fontSize < 3) {
            fontSize = 3;
            markFontBase1.setSize(3);
            markFontBase2.setSize(3);
            textWidth = ((float)markFontBase1.getWidth(textMessage, 1));
            urlWidth = ((float)markFontBase2.getWidth(urlMessage, 1));
        }
        
        // The second line is 2 points smaller than the first.
        selFont1b = new Font("Arial", Font.PLAIN, fontSize);    
        selFont2b = new Font("Arial", Font.PLAIN, fontSize - 2);    
        // The left pair is rotated −90 so it reads upward, offset from the left edge by fontSize +
        // 10 and centred along the edge.
        xpos1 = ((float)(fontSize + 10) * (float)(zoom));
        ypos1 = ((float)yExtent) - ((((float)pageHeight - (float)textWidth * (float)zoom) / 2.0f)); 
        xpos2 = xpos1 + (float)(fontSize) * (float)(zoom);
        ypos2 = ((float)yExtent) - (((((float)pageHeight) - ((float)urlWidth * (float)zoom)) / 2.0f)); 
        
        g2d.setTransform(transform);
        g2d.transform(AffineTransform.getTranslateInstance(xpos1/zoom, ypos1/zoom));
        g2d.transform(AffineTransform.getRotateInstance(Math.toRadians(-90)));
        g2d.setFont(selFont1b);
        g2d.setColor(Color.red);
        g2d.drawString(textMessage, 0, 0);
        
        g2d.setTransform(transform);
        g2d.transform(AffineTransform.getTranslateInstance(xpos2/zoom, ypos2/zoom));
        g2d.transform(AffineTransform.getRotateInstance(Math.toRadians(-90)));
        g2d.setFont(selFont2b);
        g2d.setColor(Color.blue);
        g2d.drawString(urlMessage, 0, 0);
        
        // The right pair is rotated 90 so it reads downward; starting a full text width further up
        // keeps it centred on the same span.
        xpos1 = ((float)pageWidth - ((float)(fontSize + 10) * (float)(zoom)));
        ypos1 = ((float)yExtent) - (((((float)pageHeight - (float)textWidth * (float)zoom))) / 2.0f) - ((float)textWidth * (float)(zoom));
        xpos2 = (xpos1 - ((float)(fontSize) * (float)(zoom)));
        ypos2 = ((float)yExtent) - (((((float)pageHeight - (float)urlWidth * (float)zoom))) / 2.0f) - ((float)urlWidth * (float)(zoom));
        
        g2d.setTransform(transform);
        g2d.transform(AffineTransform.getTranslateInstance(xpos1/zoom, ypos1/zoom));
        g2d.transform(AffineTransform.getRotateInstance(Math.toRadians(90)));
        g2d.setFont(selFont1b);
        g2d.setColor(Color.red);
        g2d.drawString(textMessage, 0, 0);
        
        g2d.setTransform(transform);
        g2d.transform(AffineTransform.getTranslateInstance(xpos2/zoom, ypos2/zoom));
        g2d.transform(AffineTransform.getRotateInstance(Math.toRadians(90)));
        g2d.setFont(selFont2b);
        g2d.setColor(Color.blue);
        g2d.drawString(urlMessage, 0, 0);
        g2d.setTransform(baseTransform);
        
    }
    
    /**
     * Uses the same pivot rule as drawPage, lets the superclass paint the white background, and
     * then draws with the pan and zoom.
     */
    public void paint(Graphics g) {
        double tx = 0;
        double ty = 0;
        
        if (rotation == 0 || rotation == 180) {
            tx = this.getWidth() / 2;
            ty = this.getHeight() / 2;
        }
        else if (rotation == 90)  {
            tx = this.getWidth() / 2;
            ty = this.getWidth() / 2;
        }
        else if (rotation == 270) {
            tx = this.getHeight() / 2;
            ty = this.getHeight() / 2;
        }
        
        super.paint(g);
        Point2D.Double pageOffset = new Point2D.Double();
        pageOffset.setLocation(translateX, translateY);
        drawPageTransformed(g, pageOffset, zoom, zoom, rotation, tx, ty);
    }
    
    /**
     * Goes straight to paint so each update repaints the whole page.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    /**
     * Same effect as the SAVE_GRAPHICS and RESTORE_GRAPHICS codes, for direct calls on a given
     * graphics object.
     */
    private void saveGraphicsState(Graphics2D g) {
        transformStack.push(g.getTransform());
        clipStack.push(g.getClip());
    }
    
    private void restoreGraphicsState(Graphics2D g) {
        g.setTransform((AffineTransform)transformStack.pop());
        if (!clipStack.empty()) {
            g.setClip((Shape)clipStack.pop());
        }
    }

    /**
     * Only stored; zoom picks it up at the next setZoom or getPreferredSize.
     */
    private void setDpi(int dpi) {
        dpiScale = (double)dpi / 72;
    }
    
    /** Text rendering modes. */
    interface TextRenderingModes {
        /**
         * Values 0 to 7 follow the PDF Tr operator.
         */
        int FILL = 0;

        int STROKE = 1;

        int FILL_N_STROKE = 2;

        int INVISIBLE = 3;

        int FILL_N_ADD_TO_PATH_FOR_CLIPPING = 4;

        int STROKE_N_ADD_TO_PATH_FOR_CLIPPING = 5;

        int FILL_N_STROKE_N_ADD_TO_PATH_FOR_CLIPPING = 6;

        /**
         * No case in renderObject handles this mode, so clip-only text draws nothing.
         */
        int ADD_TO_PATH_FOR_CLIPPING = 7;
    }

    /**
     * Codes arrive either as a bare Integer or as the first element of an Object array carrying
     * arguments; codes 10, 31 and 32 behave differently in the two forms.
     */
    interface OperatorInstructions {

        /** Saves graphics state */
        int SAVE_GRAPHICS = 0;

        /** Restores graphics state */
        int RESTORE_GRAPHICS = 1;

        int STORE_TRANSFORM_to_tempATforFreeTypeOperation = 2;

        int RESTORE_TRANSFORM_from_tempATforFreeTypeOperation = 3;

        int StoreCurrentGraphicsTransformBeforeCM = 4;

        int StoreCurrentGT_To_g2TransformForCurrentCM = 5;

        int StoreGS_to_transformForTm = 6;

        int RestoreGS_from_transformForTm = 7;

        int SAVE_TRANSFORM_TO_FGStateBT = 8;

        int RESTORE_TRANSFORM_FROM_FGStateBT = 9;

        int STORE_TRANSFORM_TO_FTRmMatrix = 10;
        int RESTORE_TRANSFORM_FROM_FTRmMatrix = 11;

        int STORE_TRANSFORM_TO_FCurrentcm = 12;
        int RESTORE_TRANSFORM_FROM_FCurrentcm = 13;

        int GET_TRANSFORM_MAKE_FIRST_N_THIRDELEMENT_NEGATIVE_AND_TRANSFORM = 14;

        int STORE_GraphicsTransform_To_LastTd_GState = 15;
        int RESTORE_GraphicsTransform_From_LastTd_GState = 16;
        int CLEAR_lastTd_GState = 17;

        int STORE_GraphicsTransform_To_LastCM_GState = 18;
        int RESTORE_GraphicsTransform_From_LastCM_GState = 19;
        int CLEAR_lastCM_GState = 20;

        int CLIP = 21;

        int STORE_GSTRM_TO_FTRmMatrix = 22;
        int RESTORE_GSTRM_FROM_FTRmMatrix = 23;

        int STORE_TRANSFORM = 24;
        int RESTORE_TRANSFORM = 25;

        int STORE_CurrentGraphicsTransform_TO_transformForTrialMark = 26;

        int SCALE_FONT = 27;

        int STORE_GraphicsTransform_To_LastCM_GState_After_BT = 28;
        int RESTORE_GraphicsTransform_From_LastCM_GState_After_BT = 29;
        int CLEAR_lastCM_GState_After_BT = 30;

        int STORE_last_PenAndBrushColor = 31;
        int RESTORE_last_PenAndBrushColor = 32;

        int Store_All_Transform_Variables_Before_Type3_Rendering = 33;
        int Restore_All_Transform_Variables_After_Type3_Rendering = 34;

        int SET_TRANSPARENCY = 35;

        int START_OF_PATTERN = 36;
        int END_OF_PATTERN = 37;
        int SET_CURR_PATTERN_COLOR_FILL = 38;
        int UNSET_CURR_PATTERN_COLOR_FILL = 39;
        int SET_CURR_PATTERN_COLOR_STROKE = 40;
        int UNSET_CURR_PATTERN_COLOR_STROKE = 41;
        
        int StoreTextWidthAfterType3Text = 42;
        
        int StoreImageMaskColor = 43;
    }

}

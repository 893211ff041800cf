package com.brinemex.pdfone;

import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Runs on its own thread. It reads content-stream tokens, keeps the graphics and text state, and
 * queues drawing commands for the viewer through sendToViewer. Every exit path, whether normal, a
 * read error or a Throwable, sends an end-of-stream object, so any new return must send one too.
 */
class PdfTokenProcessor implements Runnable {
    private static int MODE_NONE = 0;
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    private static int MODE_FIVE = 5;
    private static int MODE_SIX = 6;
    private static int MODE_SEVEN = 7;
    private static int MODE_NINE = 9;

    private PdfDocument document;
    protected PdfPage page;
    private PdfViewerObjectBuffer objectBuffer;
    private PdfTokenizer tokenizer;

    private Stack resourceStack;
    private Hashtable resourceTable;
    private int fieldCount;
    private int depth;

    private Stack operandStack;

    private Stack clipStack;

    private Font awtFont;
    private PdfViewerFontProcessorFont fontProcessorFont;
    private PdfPen pen;
    protected PdfBrush brush;
    private double currentX;
    private double currentY;

    private boolean clipNonZero;
    private boolean clipEvenOdd;
    private boolean clipPending;
    private boolean inTextObject;
    private boolean moveBeforeText;

    private String colorSpaceName;
    private String colorSpaceValue;

    private GeneralPath currentPath;
    private AffineTransform currentTransform;

    private int renderMode;
    private float charSpacing = 0.0f;
    private float wordSpacing = 0.0f;
    private float fillAlpha;
    private float strokeAlpha;


    private float charSpacing2;
    private float leading;
    private float horizontalScale = 1.0f;
    private PdfViewerFont currentFont;
    private String fontName;
    private String fontResourceName;
    private float fontSize;
    private int fontStyle;
    private float dashPhase = 0;
    private boolean fontFlipped;

    private int charProcDepth = 0;
    private int charProcImageIndex = 0;
    private int type3CharCode = -1;

    private PdfViewerColorspace fillColorSpace;
    private PdfViewerColorspace strokeColorSpace;
    private double currentY2;

    private PdfViewerColorSpaceTilingPatternCell patternCell;
    private boolean fillPatternActive;
    private boolean strokePatternActive;
    private static int FLAG_INVISIBLE = 1;

    boolean active = true;
    private Object target;



    public void run() {
        try {
            // No tokenizer, or empty contents, still produces an end-of-stream object so that the
            // viewer stops waiting.
            if ((tokenizer == null) || tokenizer.isContentsEmpty()) {
                sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                return;
            }

            clipStack = new Stack();

            this.currentPath = new GeneralPath();

            pen = new PdfPen();
            pen.width = 1.0;
            pen.strokeColor = Color.black;
            pen.capStyle = 0;
            pen.joinStyle = 0;

            brush = new PdfBrush();
            brush.fillColor = Color.black;

            this.fillAlpha = 1.0f;
            this.strokeAlpha = 1.0f;

            String op;
            int operatorCode = -1;
            operandStack = new Stack();
            //Initialize the currentTransform to Identity
            currentTransform = new AffineTransform();
            //Set to the graphics here.
            sendToViewer(new Object[]{new Integer(10),
                    currentTransform.clone()});
            // This initial save is matched by the restore after the loop.
            saveGraphicsState();

            try {
                op = tokenizer.readToken();
            } catch (Exception ex) {
                sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                handleError(ex);
                return;
            }
            // An empty token ends the content. The loop also stops when active is cleared or when
            // a viewer target asks to stop.
            while (!op.equals("") && active && !(target instanceof PdfViewer && ((PdfViewer) target).isStopRequested())) {

                // numeric operator codes as returned by PdfOperators.getOperatorVal
                operatorCode = PdfOperators.getOperatorVal(op);
                try {
                    switch (operatorCode) {
                        case 1:
                        case 3:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 73:
                            // These operators take no operands that are used here, so any leftover
                            // operands are discarded.
                            operandStack.clear();
                            break;
                        case 2:
                            // Inside a glyph procedure, inline images are cached per character
                            // code and per position within that glyph. The index is raised before
                            // the lookup, so the first image of a glyph is looked up at index 0.
                            if (charProcDepth > 0) {
                                charProcImageIndex++;
                                if (currentFont instanceof PdfViewerFontType3) {
                                    PdfViewerFontType3 type3Font = (PdfViewerFontType3) currentFont;
                                    Object cachedImage = type3Font.getType3CharInlineImage(type3CharCode,
                                            charProcImageIndex - 1);
                                    if (cachedImage != null) {
                                        PdfViewerImage img = (PdfViewerImage) cachedImage;
                                        if (img != null) {
                                            // For an image mask the current fill color is sent
                                            // first, so the mask paints in the fill color that is
                                            // in effect now.
                                            if (img.attributes.imageMask) {
                                                Color c = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), brush.fillColor.getAlpha());
                                                sendToViewer(new Object[]{new Integer(43), c});
                                            }
                                            sendToViewer(img);
                                        }
                                        // On a cache hit the image data still has to be consumed.
                                        // Otherwise the tokenizer would read the raw image bytes
                                        // as tokens.
                                        tokenizer.skipInlineImageBytes();
                                    } else {
                                        PdfStream stm;
                                        PdfObject fn;
                                        PdfViewerImage image;
                                        PdfViewerImageAttributues ia;
                                        if ((fn = tokenizer.getInlineImageObject()) != null && fn instanceof PdfStream) {
                                            stm = (PdfStream) fn;
                                            ia = new PdfViewerImageAttributues(stm, this, true);
                                            int[] filterCodes = ia.filterCodes;
                                            // last filter 6 is DCT, 7 is CCITT
                                            image = filterCodes[filterCodes.length - 1] == 6 ? new PdfViewerImageTypeDCT(ia) : filterCodes[filterCodes.length - 1] == 7 ? new PdfViewerImageTypeCCITT(ia) : new PdfViewerImageType1(ia);
                                            // On a miss the image is decoded once and stored under
                                            // the current character code. Later uses of the same
                                            // glyph then take the cache branch.
                                            type3Font.addType3CharInlineImage(type3CharCode, image);
                                            if (image.attributes.imageMask) {
                                                Color c = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), brush.fillColor.getAlpha());
                                                sendToViewer(new Object[]{new Integer(43), c});
                                            }
                                            sendToViewer(image);
                                        }
                                    }
                                }
                            } else {
                                PdfObject obj;
                                if ((obj = tokenizer.getInlineImageObject()) != null &&
                                        obj instanceof PdfStream) {
                                    PdfStream stmobj = (PdfStream) obj;
                                    // Outside a glyph procedure, inline images are not cached.
                                    // Each one is processed where it appears.
                                    processImage(stmobj, true);
                                }
                            }
                            break;
                        case 6:
                            processOperatorSix();
                            break;
                        case 7:
                            processOperatorSeven();
                            break;
                        case 13:
                            sendToViewer(new Integer(8));
                            sendToViewer(new Integer(6));
                            sendToViewer(new Integer(17));
                            dashPhase = 0;
                            // inTextObject records whether the matrix operator needs to send its
                            // extra text command.
                            inTextObject = true;
                            moveBeforeText = false;
                            break;
                        case 14:
                            sendToViewer(new Integer(17));
                            sendToViewer(new Integer(9));
                            dashPhase = 0;
                            inTextObject = false;
                            moveBeforeText = false;
                            sendToViewer(new Integer(30));
                            break;
                        case 15: {
                            float ty = Float.parseFloat(popOperand());
                            float tx = Float.parseFloat(popOperand());
                            // y is negated, as every y coordinate is in this class.
                            AffineTransform tj = AffineTransform.getTranslateInstance(tx, -ty);
                            sendToViewer(new Integer(16));
                            sendToViewer(tj);
                            sendToViewer(new Integer(15));
                            moveBeforeText = false;
                            sendToViewer(new Integer(22));
                            break;
                        }
                        case 16: {
                            float ty1 = Float.parseFloat(popOperand());
                            float tx1 = Float.parseFloat(popOperand());
                            // The negated y offset is kept as leading, and the next-line operator
                            // later reuses it.
                            leading = -ty1;
                            AffineTransform ttj = AffineTransform.getTranslateInstance(tx1, leading);
                            sendToViewer(new Integer(16));
                            sendToViewer(ttj);
                            sendToViewer(new Integer(15));
                            moveBeforeText = false;
                            sendToViewer(new Integer(22));
                            break;
                        }
                        case 17: {
                            float tmf = Float.parseFloat(popOperand());
                            float tmee = Float.parseFloat(popOperand());
                            float tmd = Float.parseFloat(popOperand());
                            float tmcm = -Float.parseFloat(popOperand());
                            float tmbl = -Float.parseFloat(popOperand());
                            float tmc = Float.parseFloat(popOperand());
                            sendToViewer(new Integer(24));
                            sendToViewer(new AffineTransform());
                            sendToViewer(new Integer(7));
                            sendToViewer(new Integer(29));
                            moveBeforeText = false;
                            // The six operands a b c d e f become (a, -b, -c, d, e, -f). This
                            // flips y to match the negated y used by all path coordinates. For
                            // example, 2 0 0 2 100 700 becomes (2, 0, 0, 2, 100, -700).
                            AffineTransform tt = new AffineTransform(tmc, tmbl, tmcm, tmd, tmee, -tmf);
                            sendToViewer(tt);
                            sendToViewer(new Integer(15));
                            sendToViewer(new Integer(22));
                            break;
                        }
                        case 18:
                            leading = Float.parseFloat(popOperand());
                            break;
                        case 19: {
                            float a = Float.parseFloat(popOperand());
                            float b = Float.parseFloat(popOperand());
                            float c = Float.parseFloat(popOperand());
                            float d = -Float.parseFloat(popOperand());
                            float e = -Float.parseFloat(popOperand());
                            float f = Float.parseFloat(popOperand());
                            // currentY2 is lowered by the sixth operand of each such matrix.
                            currentY2 = currentY2 - a;
                            operandStack.clear();
                            // The variable names run in reverse: f holds the first operand and a
                            // holds the sixth. The result is (op1, -op2, -op3, op4, op5, -op6),
                            // the same y flip as the text-matrix case. For example, 1 0 0 1 50 80
                            // becomes (1, 0, 0, 1, 50, -80).
                            AffineTransform otm = new AffineTransform(f, e, d, c, b, -a);
                            AffineTransform fcTxm = new AffineTransform(otm);
                            sendToViewer(new Integer(19));
                            sendToViewer(new Integer(4));
                            sendToViewer(otm);
                            sendToViewer(new Integer(18));
                            sendToViewer(new Integer(5));
                            if (inTextObject) {
                                sendToViewer(new Integer(28));
                                moveBeforeText = true;
                            }
                            sendToViewer(new Integer(10));
                            sendToViewer((Object) "STORE_TRANSFORM_TO_FCurrentcm");
                            break;
                        }
                        case 20:
                            renderMode = Integer.parseInt(popOperand());
                            break;
                        case 21: {
                            fontSize = Float.parseFloat(popOperand());
                            // A negative size is made positive, and fontFlipped records the sign.
                            // For example, -12 gives size 12 with fontFlipped set to true.
                            if (fontSize < 0) {
                                fontSize = -fontSize;
                                fontFlipped = true;
                            } else {
                                fontFlipped = false;
                            }

                            fontResourceName = popOperand();
                            currentFont = null;
                            currentFont = loadFont(fontResourceName, fontSize);
                            if (currentFont == null) {
                                fontProcessorFont = null;
                                // If the font cannot be loaded, a plain AWT font is used with
                                // standard widths. The int cast truncates the size, so 9.5 becomes
                                // 9.
                                awtFont = new Font("Arial", Font.PLAIN, (int) fontSize);
                                currentFont = new PdfViewerFontType1(awtFont);
                                fontName = "Helvetica";
                                currentFont.name = "Helvetica";
                                currentFont.firstCode = 32;
                                currentFont.missingWidth = 1;
                                currentFont.widths = getStandardFontWidths(false, false);
                            } else {
                                if (currentFont.hasProcessorFont()) {
                                    awtFont = null;
                                    fontProcessorFont = currentFont.getProcessorFont();
                                    fontName = fontProcessorFont.getName();
                                    // Fonts that have a processor font, and type 3 fonts, leave
                                    // the switch here. For them no AWT font is sent to the viewer.
                                    break;
                                }
                                if (currentFont.fontType == 3) {
                                    fontProcessorFont = null;
                                    awtFont = null;
                                    break;
                                }
                                fontProcessorFont = null;
                                String awtFontName = currentFont.font.getFontName();
                                fontName = awtFontName;
                                // The font's own missing-glyph code is filled in only when none
                                // has been set yet, which means the value is zero or less.
                                if (currentFont.missingGlyphCode <= 0) {
                                    currentFont.missingGlyphCode = currentFont.font.getMissingGlyphCode();
                                }
                                if (awtFontName.equals("Monotype Corsiva")) {
                                    fontStyle = Font.ITALIC;
                                } else if (currentFont.font.isItalic() && currentFont.font.isBold()) {
                                    fontStyle = Font.BOLD | Font.ITALIC;
                                } else if (currentFont.font.isItalic()) {
                                    fontStyle = Font.ITALIC;
                                } else if (currentFont.font.isBold()) {
                                    fontStyle = Font.BOLD;
                                } else {
                                    fontStyle = Font.PLAIN;
                                }
                                awtFont = currentFont.font.deriveFont(fontStyle, fontSize);
                                // The font stored on currentFont has no horizontal scale. The
                                // scale goes only on the copy sent to the viewer, so it is not
                                // applied twice the next time a font is set.
                                currentFont.font = awtFont;
                                if (horizontalScale != 1.0) {
                                    awtFont = awtFont.deriveFont(AffineTransform
                                            .getScaleInstance(horizontalScale, 1.0));
                                }
                            }
                            sendToViewer(awtFont);
                            break;
                        }
                        case 22:
                            showTextOperator(op);
                            break;
                        case 23:
                            showTextOperator(op);
                            break;
                        case 24:
                            showTextOperator(op);
                            break;
                        case 26: {
                            fillPatternActive = false;
                            float blue = Float.parseFloat(popOperand());
                            float green = Float.parseFloat(popOperand());
                            float red = Float.parseFloat(popOperand());
                            // java.awt.Color rejects float components outside 0 to 1, so each
                            // component is clamped first. The current fill alpha is added as the
                            // fourth component.
                            if (red > 1) {
                                red = 1;
                            }
                            if (red < 0) {
                                red = 0;
                            }
                            if (green > 1) {
                                green = 1;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue > 1) {
                                blue = 1;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            brush.fillColor = new Color(
                                    red, green, blue, this.fillAlpha);
                            break;
                        }
                        case 27: {
                            strokePatternActive = false;
                            float blue = Float.parseFloat(popOperand());
                            float green = Float.parseFloat(popOperand());
                            float red = Float.parseFloat(popOperand());
                            if (red > 1) {
                                red = 1;
                            }
                            if (red < 0) {
                                red = 0;
                            }
                            if (green > 1) {
                                green = 1;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue > 1) {
                                blue = 1;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            pen.strokeColor = new Color(
                                    red, green, blue, this.strokeAlpha);
                            break;
                        }
                        case 28: {
                            fillPatternActive = false;
                            float gray = Float.parseFloat(popOperand());
                            if (gray > 1) {
                                gray = 1;
                            }
                            if (gray < 0) {
                                gray = 0;
                            }
                            // The gray form builds a Color from three components only, so it
                            // carries full alpha.
                            brush.fillColor = new Color(gray, gray, gray);
                            break;
                        }
                        case 29: {
                            strokePatternActive = false;
                            float gray = Float.parseFloat(popOperand());
                            if (gray > 1) {
                                gray = 1;
                            }
                            if (gray < 0) {
                                gray = 0;
                            }
                            pen.strokeColor = new Color(gray, gray, gray);
                            break;
                        }
                        case 30:
                            currentX = Double.parseDouble(popOperand());
                            // The line width is also kept in currentX.
                            pen.width = currentX;
                            break;
                        case 31: {
                            String name = popOperand();
                            // The first character of the operand, the name prefix, is dropped
                            // before the color space is looked up.
                            strokeColorSpace = resolveColorSpace(name.substring(1));
                            break;
                        }
                        case 32: {
                            String name = popOperand();
                            fillColorSpace = resolveColorSpace(name.substring(1));
                            break;
                        }
                        case 33:
                            applyColor(false, true);
                            break;
                        case 34:
                            applyColor(true, false);
                            break;
                        case 35:
                            saveGraphicsState();
                            break;
                        case 36:
                            restoreGraphicsState();
                            break;
                        case 37: {
                            // Operands are written as x y width height, so they are popped as
                            // height, width, y, x.
                            double height = Double.parseDouble(popOperand());
                            double width = Double.parseDouble(popOperand());
                            double x1;
                            double y1;
                            // The rectangle is rebuilt as a top edge plus a positive height, in
                            // negated y. For x=10 y=20 w=30 h=40: y1 = -60, and the rectangle
                            // spans -60 to -20. A zero or negative height takes the else branch
                            // and is made positive.
                            if (height > 0) {
                                y1 = (-Double.parseDouble(popOperand()) - height);
                            } else {
                                y1 = -Double.parseDouble(popOperand());
                                height = -height;
                            }
                            x1 = Double.parseDouble(popOperand());

                            currentPath.moveTo((float) x1, (float) y1);
                            currentPath.lineTo((float) (x1 + width), (float) y1);
                            currentPath.lineTo((float) (x1 + width), (float) (y1 + height));
                            currentPath.lineTo((float) x1, (float) (y1 + height));
                            currentPath.closePath();
                            break;
                        }
                        case 38:
                            // A clip requested earlier by the clip operators is applied here, when
                            // the path is ended, using the matching winding rule. Each flag is
                            // then cleared so it is applied only once.
                            if (clipNonZero) {
                                currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
                                sendToViewer(new Object[]{new Integer(21), currentPath});
                                clipNonZero = false;
                            }
                            if (clipEvenOdd) {
                                currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
                                sendToViewer(new Object[]{new Integer(21), currentPath});
                                clipEvenOdd = false;
                            }
                            currentPath = new GeneralPath();
                            // clipPending marks that the path has been used up. It stays set until
                            // the next moveTo starts a new subpath.
                            clipPending = true;
                            break;
                        case 39:
                            // The path is closed only if a moveTo has happened since the path was
                            // last used up.
                            if (!clipPending) {
                                currentPath.closePath();
                                clipPending = false;
                            }
                            break;
                        case 40:
                            paintPath();
                            break;
                        case 41:
                            paintPath();
                            break;
                        case 42: {
                            currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
                            // The pen and brush are cloned so that later color or width changes do
                            // not alter a shape that is already queued.
                            PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(),
                                    (PdfBrush) brush.clone(), true, false);
                            // A tiling pattern cell is attached only while the fill pattern is
                            // active.
                            if (fillPatternActive && patternCell != null) {
                                shape.patternCell = patternCell;
                            }
                            sendToViewer(shape);
                            currentPath = new GeneralPath();
                            clipPending = true;
                            break;
                        }
                        case 43: {
                            float y = -Float.parseFloat(popOperand());
                            float x = Float.parseFloat(popOperand());
                            currentPath.moveTo(x, y);
                            clipPending = false;
                            break;
                        }
                        case 44: {
                            float y = -Float.parseFloat(popOperand());
                            float x = Float.parseFloat(popOperand());
                            // GeneralPath throws IllegalPathStateException for a segment with no
                            // current point. Segments that arrive before any moveTo are therefore
                            // dropped.
                            if (currentPath.getCurrentPoint() != null) {
                                currentPath.lineTo(x, y);
                            }
                            break;
                        }
                        case 45:
                            drawXObject(popOperand());
                            break;
                        case 46:
                            fillAndClipNonZero();
                            break;
                        case 47:
                            if (!clipPending) {
                                currentPath.closePath();
                                clipPending = false;
                            }
                            fillAndClipNonZero();
                            break;
                        case 48:
                            currentPath.closePath();
                            fillAndClipEvenOdd();
                            break;
                        case 49:
                            fillAndClipEvenOdd();
                            break;
                        case 50:
                            charSpacing2 = Float.parseFloat(popOperand());
                            break;
                        case 51:
                            processOperator(op);
                            break;
                        case 52:
                            processOperator(op);
                            break;
                        case 53: {
                            float cm = -Float.parseFloat(popOperand());
                            float cl = Float.parseFloat(popOperand());

                            float bm = -Float.parseFloat(popOperand());
                            float bl = Float.parseFloat(popOperand());

                            float am = -Float.parseFloat(popOperand());
                            float al = Float.parseFloat(popOperand());

                            if (currentPath.getCurrentPoint() != null) {
                                currentPath.curveTo(al, am, bl, bm, cl, cm);
                            }
                            break;
                        }
                        case 54: {
                            float dlt = -Float.parseFloat(popOperand());
                            float dl = Float.parseFloat(popOperand());

                            float clt = -Float.parseFloat(popOperand());
                            float cl2 = Float.parseFloat(popOperand());
                            if (currentPath.getCurrentPoint() != null) {
                                // Both the second control point and the end point are the final
                                // operand pair. That is, x1 y1 x3 y3 becomes curveTo(x1, y1, x3,
                                // y3, x3, y3).
                                currentPath.curveTo(cl2, clt, dl, dlt, dl, dlt);
                            }
                            break;
                        }
                        case 55: {
                            float ylt = -Float.parseFloat(popOperand());
                            float yl = Float.parseFloat(popOperand());

                            float x2t = -Float.parseFloat(popOperand());
                            float x2l = Float.parseFloat(popOperand());
                            if (currentPath.getCurrentPoint() != null) {
                                // The first control point is the current point, read before the
                                // curve is added.
                                float px = (float) currentPath.getCurrentPoint().getX();
                                float py = (float) currentPath.getCurrentPoint().getY();
                                currentPath.curveTo(px, py, x2l, x2t, yl, ylt);
                            }
                            break;
                        }
                        case 56:
                            // The operand is a percentage. For example, 100 gives 1.0 and 50 gives
                            // 0.5.
                            horizontalScale = Float.parseFloat(popOperand());
                            horizontalScale /= 100.0f;
                            sendToViewer(new Object[]{new Integer(27),
                                    AffineTransform.getScaleInstance(horizontalScale, 1.0d)
                            });
                            break;
                        case 57:
                            strokePatternActive = false;
                            pen.strokeColor = readCmykColor();
                            break;
                        case 58:
                            fillPatternActive = false;
                            brush.fillColor = readCmykColor();
                            break;
                        case 59:
                            applyColor(false, true);
                            break;
                        case 60:
                            applyColor(true, false);
                            break;
                        case 61: {
                            // This moves to the next line using the leading stored by the
                            // set-leading operator or by the move that sets leading.
                            AffineTransform tys = AffineTransform.getTranslateInstance(0.0, leading);
                            sendToViewer(new Integer(16));
                            sendToViewer(tys);
                            sendToViewer(new Integer(15));
                            sendToViewer(new Integer(22));
                            break;
                        }
                        case 62:
                            wordSpacing = Float.parseFloat(popOperand());
                            break;
                        case 63:
                            // A join style outside 0 to 2 falls back to 0.
                            switch (Integer.parseInt(popOperand())) {
                                case 0:
                                    pen.joinStyle = 0;
                                    break;
                                case 1:
                                    pen.joinStyle = 1;
                                    break;
                                case 2:
                                    pen.joinStyle = 2;
                                    break;
                                default:
                                    pen.joinStyle = 0;
                                    break;
                            }
                            break;
                        case 64:
                            // A cap style outside 0 to 2 falls back to 0.
                            switch (Integer.parseInt(popOperand())) {
                                case 0:
                                    pen.capStyle = 0;
                                    break;
                                case 1:
                                    pen.capStyle = 1;
                                    break;
                                case 2:
                                    pen.capStyle = 2;
                                    break;
                                default:
                                    pen.capStyle = 0;
                                    break;
                            }
                            break;
                        case 65:
                            clipNonZero = true;
                            break;
                        case 66:
                            clipEvenOdd = true;
                            break;
                        case 67:
                            // These two fields hold the dash operands. The second operand is
                            // popped first.
                            colorSpaceValue = popOperand();
                            colorSpaceName = popOperand();
                            setDashPattern(colorSpaceName, colorSpaceValue);
                            break;
                        case 68:
                            pen.miterLimit = Double.parseDouble(popOperand());
                            break;
                        case 69: {
                            currentY = Float.parseFloat(popOperand());
                            // The popped value is used as the flatness when the path is flattened.
                            // It is also kept in currentY.
                            PathIterator pathIterator = currentPath.getPathIterator(null, currentY);
                            currentPath.append(pathIterator, true);
                            break;
                        }
                        case 70: {
                            PdfDict resources = null;
                            PdfDict gState = null;
                            String value = popOperand();
                            if (page.pageResources != null) {
                                // The ExtGState lookup is skipped when the page has no resources.
                                resources = findResourceOwner(new PdfName("ExtGState"), new PdfName(value.substring(1)));
                            }

                            boolean fillAlphaSet = false;
                            boolean strokeAlphaSet = false;
                            if (resources != null) {
                                // ExtGState entries may be indirect, so both the table and the
                                // entry are resolved. CA sets the stroke alpha and ca sets the
                                // fill alpha, and each is clamped to 0 to 1.
                                PdfDict gStateList = (PdfDict) resolveObject(resources.getValue(new PdfName("ExtGState")));
                                if (gStateList != null) {
                                    gState = (PdfDict) resolveObject(gStateList.getValue(new PdfName(value.substring(1))));
                                    if (gState != null) {
                                        PdfNumber caValue = (PdfNumber) gState.getValue(new PdfName("CA"));
                                        if (caValue != null) {
                                            this.strokeAlpha = (float) caValue.getVal();
                                            if (this.strokeAlpha > 1.0f) {
                                                this.strokeAlpha = 1.0f;
                                            }
                                            if (this.strokeAlpha < 0.0f) {
                                                this.strokeAlpha = 0.0f;
                                            }
                                            strokeAlphaSet = true;
                                        }
                                        caValue = (PdfNumber) gState.getValue(new PdfName("ca"));
                                        if (caValue != null) {
                                            this.fillAlpha = (float) caValue.getVal();
                                            if (this.fillAlpha > 1.0f) {
                                                this.fillAlpha = 1.0f;
                                            }
                                            if (this.fillAlpha < 0.0f) {
                                                this.fillAlpha = 0.0f;
                                            }
                                            fillAlphaSet = true;
                                        }
                                    }
                                }
                            }
                            if (strokeAlphaSet) {
                                //apply this alpha value to existing color
                                pen.strokeColor = new Color(pen.strokeColor.getRed(), pen.strokeColor.getGreen(), pen.strokeColor.getBlue(), (int) (this.strokeAlpha * 255.0f));
                            }
                            if (fillAlphaSet) {
                                //apply this alpha value to existing color
                                brush.fillColor = new Color(brush.fillColor.getRed(), brush.fillColor.getGreen(), brush.fillColor.getBlue(), (int) (this.fillAlpha * 255.0f));
                            }
                            // The viewer is told only when at least one alpha was actually present
                            // in the graphics state.
                            if (fillAlphaSet || strokeAlphaSet) {
                                sendToViewer(new Object[]{new Integer(35),
                                        new Float(strokeAlpha), new Float(fillAlpha)
                                });
                            }
                            break;
                        }
                        case 71:
                            charSpacing = Float.parseFloat(popOperand());
                            break;
                        case 72:
                            popOperand();
                            break;
                        case 74:
                            // The resource stack is popped only when it is non-empty, so an
                            // unmatched closing operator does nothing.
                            if (!resourceStack.isEmpty()) {
                                resourceStack.pop();
                            }
                            break;
                        case 75:
                            // Clearing the code to -1 keeps images from one glyph out of another
                            // glyph's cache slot.
                            type3CharCode = -1;
                            charProcImageIndex = 0;
                            // Glyph procedures can nest. The start command is sent only when
                            // entering the outermost level, and the end command only when the
                            // depth returns to 0.
                            if (charProcDepth == 0) {
                                sendToViewer(new Integer(33));
                            }
                            charProcDepth++;
                            break;
                        case 76:
                            charProcDepth--;
                            if (charProcDepth == 0) {
                                sendToViewer(new Integer(34));
                            }
                            type3CharCode = -1;
                            charProcImageIndex = 0;
                            break;
                        case 77:
                            // Setting a new character code restarts the image index, so cached
                            // inline images are numbered per glyph.
                            type3CharCode = Integer.parseInt(popOperand());//this is the charCode use after tokenizing of this operator
                            charProcImageIndex = 0;
                            break;
                        case 78:
                            sendToViewer(new Object[]{new Integer(36), patternCell});
                            break;
                        case 79:
                            sendToViewer(new Object[]{new Integer(37), patternCell});
                            break;
                        case 80:
                            pushNamedObject();
                            break;
                        case 81:
                            if (resourceStack.size() > 0)
                                resourceStack.pop();
                            break;
                        case 82: {
                            // The operands are popped in reverse, so fe holds the first operand.
                            // The pair is sent to the viewer in its written order.
                            String fEE = popOperand();
                            String fe = popOperand();
                            double bEE = Double.parseDouble(fe);
                            double be = Double.parseDouble(fEE);
                            sendToViewer(new Object[]{
                                    new Integer(42),
                                    new Double(bEE),
                                    new Double(be)
                            });
                            break;
                        }
                        default:
                            // Any token that is not a known operator is pushed as an operand.
                            // Operators pop their operands in reverse order, so the last value
                            // written is popped first.
                            operandStack.push(op);
                            break;
                    }
                } catch (Exception ex) {
                    handleError(ex);
                }
                try {
                    op = tokenizer.readToken();
                } catch (Exception ex) {
                    sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
                    handleError(ex);
                    return;
                }
            }
            try {
                // This balances the initial save. A failure here is reported but still ends with
                // the end-of-stream object.
                restoreGraphicsState();
            } catch (Exception e) {
                handleError(e);
            }
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
        } catch (OutOfMemoryError e) {
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
            handleError(e);
            return;
        } catch (Throwable t) {
            sendToViewer(new PdfViewerObjectBuffer.PdfViewerEndOfStreamObject());
            handleError(t);
            return;
        }
    }


}

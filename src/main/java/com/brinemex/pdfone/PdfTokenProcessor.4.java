package com.brinemex.pdfone;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

import java.awt.Color;
import java.awt.Font;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileGray;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Interprets content stream operators. It keeps the current graphics state in fields and passes
 * drawing commands, transforms and finished shapes to sendToViewer. Operands arrive as strings on
 * operandStack, and each operator pops them last-first.
 */
class PdfTokenProcessor implements Runnable {

    private static int STATE_ZERO = 0;
    private static int STATE_ONE = 1;
    private static int STATE_TWO = 2;
    private static int STATE_THREE = 3;
    private static int STATE_FOUR = 4;
    private static int STATE_FIVE = 5;
    private static int STATE_SIX = 6;
    private static int STATE_SEVEN = 7;
    private static int STATE_EIGHT = 8;
    private static int STATE_NINE = 9;

    //pdfDocument
    private PdfDocument document;
    protected PdfPage page;
    private PdfViewerObjectBuffer objectBuffer;
    private PdfTokenizer tokenizer;

    private HashMap resourceMap;
    private Stack resourceStack;
    private Hashtable resourceTable;
    private int fieldCount;

	private static String fieldIndexPrefix = "FIELD_INDEX_";
	private int depth;


    private PdfDict fontDict;
    private Stack operandStack;
    private Stack clipStack;

    //font
    private Font awtFont;
    private PdfViewerFontProcessorFont fontProcessorFont;

    //states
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
    private float charSpacing;
    private float wordSpacing;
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
    private boolean fontFlipped;
    private PdfViewerColorspace fillColorSpace;
    private PdfViewerColorspace strokeColorSpace;

    private double currentY2;

    private PdfViewerColorSpaceTilingPatternCell patternCell;
    private boolean fillPatternActive;
    private boolean strokePatternActive;

    private static int FLAG_INVISIBLE = 1;

    boolean active = true;

    /**
     * "q" operator
     */
    private void saveGraphicsState(){
        sendToViewer(new Integer(0));

        operandStack.clear();

        PdfGraphicalState state = new PdfGraphicalState();
        // Pen and brush are cloned so that operators after q cannot change the saved copies.
        // Colour spaces and the pattern cell are stored by reference.
        state.pen = (PdfPen)pen.clone();
        state.brush = (PdfBrush)brush.clone();
        if(fontResourceName != null)
            state.fontResourceName = new String(fontResourceName);
        state.fontSize = fontSize;
        state.fillAlpha = fillAlpha;
        state.strokeAlpha = strokeAlpha;
        state.charSpacing2 = charSpacing2;
        state.wordSpacing = wordSpacing;
        state.leading = leading;
        state.charSpacing = charSpacing;
        state.renderMode =  renderMode;
        state.horizontalScale = horizontalScale;
        state.fillColorSpace = fillColorSpace;
        state.strokeColorSpace = strokeColorSpace;
        state.patternCell = patternCell;

        // q and Q share this stack. Nothing is pushed anywhere else, so only a preceding q gives Q
        // something to restore.
        clipStack.push(state);
        sendToViewer(new Object []{new Integer(31), new Float(fillAlpha), new Float(strokeAlpha)});
        sendToViewer(new Integer(6));
        sendToViewer(new Integer(20));
        sendToViewer(new Integer(17));

    }

    /**
     * "Q" operator
     */
    private void restoreGraphicsState() throws IOException, PdfException{

        // A Q with nothing saved is ignored. The state is left as it is and nothing is sent to the
        // viewer.
        if(clipStack.isEmpty())
            return;

        PdfGraphicalState state = (PdfGraphicalState)clipStack.pop();

        sendToViewer(new Integer(1));

        operandStack.clear();

        // The popped state is no longer held by the stack, so its pen and brush are taken over
        // without cloning.
        brush = state.brush;
        pen = state.pen;
        fontResourceName = state.fontResourceName;
        fontSize = state.fontSize;
        if(fontResourceName != null){
            float size = fontSize;
            // a negative size means the glyphs are drawn mirrored
            if(size < 0.0f){
                fontFlipped = true;
                size = -size;
            }else
                fontFlipped = false;
            fontSize = size;
            currentFont = null;
            currentFont = loadFont(fontResourceName, size);
            // If the font resource cannot be loaded, an Arial font stands in with standard widths.
            // Its point size is truncated to an int, so 9.6 becomes 9.
            if(currentFont == null){
                fontProcessorFont = null;

                awtFont = new Font("Arial", Font.PLAIN, (int)size);

                currentFont = new PdfViewerFontType1(awtFont);

                fontName = "Helvetica";
                currentFont.baseFontName = "Helvetica";
                currentFont.flags = 0x0020;
                currentFont.substitutionMode = 1;

                //Set Standard Font Widths
                currentFont.widths = getStandardFontWidths(false, false);

                sendToViewer(awtFont);

            }else if(currentFont.hasFontProcessorFont()){
                awtFont = null;
                fontProcessorFont = currentFont.getFontProcessorFont();
                fontName = fontProcessorFont.getName();
            }else if(currentFont.fontType == 3){
                fontProcessorFont = null;
                awtFont = null;
            }else{
                fontProcessorFont = null;
                fontName = currentFont.font.getFontName();
                currentFont.missingGlyphCode = currentFont.font.getMissingGlyphCode();
                // This face name is forced to italic whatever the font itself reports.
                if (fontName.equals("Monotype Corsiva"))
                    fontStyle = Font.ITALIC;
                else if (currentFont.font.isItalic() && currentFont.font.isBold())
                    fontStyle = Font.BOLD | Font.ITALIC;
                else if (currentFont.font.isItalic())
                    fontStyle = Font.ITALIC;
                else if (currentFont.font.isBold())
                    fontStyle = Font.BOLD;
                else
                    fontStyle = Font.PLAIN;

                awtFont = currentFont.font.deriveFont(fontStyle, size);
                // currentFont.font keeps the size-derived font without horizontal scaling. Only
                // the copy sent to the viewer is scaled, so the next derive starts from the
                // unscaled font.
                currentFont.font = awtFont;
                if(horizontalScale != 1.0)
                    awtFont = awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale, 1.0));

                sendToViewer(awtFont);
            }
        }

        charSpacing2 = state.charSpacing2;
        wordSpacing = state.wordSpacing;
        leading = state.leading;
        charSpacing = state.charSpacing;

        fillAlpha =  state.fillAlpha;
        strokeAlpha = state.strokeAlpha;
        horizontalScale = state.horizontalScale;

        renderMode = state.renderMode;
        fillColorSpace = state.fillColorSpace;
        strokeColorSpace = state.strokeColorSpace;

        patternCell = state.patternCell;

        // The dash strings are rebuilt from the restored pen. Stroke operators reapply them
        // through setDashPattern, so otherwise a dash set inside the q/Q block would outlive the
        // restore.
        if(pen.dashArray != null)
            colorSpaceName = floatArrayToString(pen.dashArray);
        else
            colorSpaceName = null;
        colorSpaceValue = String.valueOf(pen.dashPhase);

        sendToViewer(new Object []{new Integer(32)});
        sendToViewer(new Integer(20));
        sendToViewer(new Integer(17));

    }

    /**
     * "cm" operator
     */
    private void concatTransform(){

        // Operands pop in reverse, so f comes off first. b, c and f are negated to match the
        // flipped y axis. For example, "1 0 0 1 10 20 cm" gives a translate of (10, -20), and
        // currentY2 drops by 20.
        float f = Float.parseFloat(popOperand());
        float e = Float.parseFloat(popOperand());
        float d = Float.parseFloat(popOperand());
        float c = -Float.parseFloat(popOperand());
        float  b= -Float.parseFloat(popOperand());
        float a = Float.parseFloat(popOperand());

        currentY2 = currentY2 - f;
        operandStack.clear();

        AffineTransform affineTransform = new AffineTransform(a, b, c, d, e, -f);
        new AffineTransform(affineTransform);
        sendToViewer(new Integer(19));
        sendToViewer(new Integer(4));
        sendToViewer(affineTransform);
        sendToViewer(new Integer(18));
        sendToViewer(new Integer(5));
        // moveBeforeText is set only when a cm arrives inside a text object. A cm outside text
        // leaves it untouched.
        if(inTextObject){
            sendToViewer(new Integer(28));
            moveBeforeText = true;
        }
        sendToViewer(new Integer(10));
        sendToViewer((Object) "STORE_TRANSFORM_TO_FCurrentcm");

    }

    private void moveTo2(){

        // Every path operator negates y, so all points share one flipped y axis. A y pushed
        // without negation would mirror that segment against the rest of the path.
        float y = -Float.parseFloat(popOperand());
        float x = Float.parseFloat(popOperand());

        currentPath.moveTo(x, y);
        // A moveTo clears clipPending, which allows closePath again for this new subpath.
        clipPending = false;
    }

    private void lineTo(){

        float y = -Float.parseFloat(popOperand());
        float x = Float.parseFloat(popOperand());

        // GeneralPath throws IllegalPathStateException for lineTo or curveTo without a prior
        // moveTo. Such segments are dropped instead.
        if(currentPath.getCurrentPoint()!= null)
            currentPath.lineTo(x, y);
    }

    private void curveTo(){
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());
        float y1 = -Float.parseFloat(popOperand());
        float x1 = Float.parseFloat(popOperand());

        if(currentPath.getCurrentPoint() != null){

            currentPath.curveTo(x1, y1, x2, y2, x3, y3);
        }
    }

    /**
     * First control point is the current point.
     */
    private void curveToV(){
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());

        if(currentPath.getCurrentPoint() != null){

            // The current point is already in the flipped space, so it is used without negation.
            float x1 = (float)currentPath.getCurrentPoint().getX();
            float y1 = (float)currentPath.getCurrentPoint().getY();
            currentPath.curveTo(x1, y1, x2, y2, x3, y3);
        }

    }

    /**
     * Second control point is the end point.
     */
    private void curveToY(){
        float y3 = -Float.parseFloat(popOperand());
        float x3 = Float.parseFloat(popOperand());
        float y2 = -Float.parseFloat(popOperand());
        float x2 = Float.parseFloat(popOperand());

        // The end point doubles as the second control point. The popped (x2, y2) becomes the
        // first.
        if(currentPath.getCurrentPoint() != null)
            currentPath.curveTo(x2, y2, x3, y3, x3, y3);
    }

    private void closePath(){
        // The path is closed only if a moveTo has happened since the last paint or end-path. A
        // close right after painting does nothing.
        if(!clipPending){
            currentPath.closePath();
            clipPending = false;
        }
    }

    private void appendRect(){

        // Pop order is height, width, y, x. With a positive height the flipped rectangle starts at
        // -y - height. For example, "10 20 30 40 re" spans x 10..40 and y -60..-20. A negative
        // height is made positive and the rectangle starts at -y.
        double height = Double.parseDouble(popOperand());
        double width = Double.parseDouble(popOperand());
        double  y= 0.0;
        if(height > 0){
            y = -(Double.parseDouble(popOperand())) - height;
        } else {
            y = -(Double.parseDouble(popOperand()));
            height = -(height);
        }
        double x = Double.parseDouble(popOperand());
        currentPath.moveTo((float)x, (float)y);
        currentPath.lineTo((float)(x + width), (float)y);
        currentPath.lineTo((float)(x + width), (float)(y + height));
        currentPath.lineTo((float)(x), (float)(y + height ));

        currentPath.closePath();
    }

    /**
     * Strokes the current path; "s" closes it first.
     */
    private void paintPath(String op){

        // "s" closes only under the same rule as closePath. "S" strokes the path as it is.
        if(op.equals("s")) {
            if(!clipPending) {
                currentPath.closePath();
                clipPending = false;
            }
        }

        // The stored dash is pushed onto the pen before the shape is built, so the shape's cloned
        // pen carries it.
        if(colorSpaceName != null)
            setDashPattern(colorSpaceName, colorSpaceValue);

        // The shape gets its own pen and brush clones, so later colour or width operators do not
        // alter a shape already sent.
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), false, true);
        // A pattern cell is attached only when a stroke pattern is active. A pattern set for fills
        // alone does not reach strokes.
        if(strokePatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);

        // Every paint starts a fresh path. clipPending is set so that a stray close before the
        // next moveTo is skipped.
        currentPath = new GeneralPath();
        clipPending = true;
    }

    private void fillNonZero(){
        currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, false);
        if(fillPatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);
        currentPath = new GeneralPath();

        clipPending = true;

    }

    private void fillEvenOdd(){

        currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, false);
        if(fillPatternActive && patternCell != null)
            shape.patternCell = patternCell;
        sendToViewer(shape);
        currentPath = new GeneralPath();

        clipPending = true;

    }

    /**
     * B operator
     */
    private void closeFillStrokeNonZero(){

            currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);

            if(colorSpaceName != null)
                setDashPattern(colorSpaceName, colorSpaceValue);

            PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, true);
            // Shapes both filled and stroked take the cell if either pattern is active.
            if((fillPatternActive || strokePatternActive) && patternCell != null)
                shape.patternCell = patternCell;
            sendToViewer(shape);
            currentPath = new GeneralPath();
            clipPending = true;

    }

    /**
     * b operator
     */
    private void closeAndFillStrokeNonZero(){

        // b closes under the clipPending rule and then paints like B. B itself never closes.
        if(!clipPending) {
            currentPath.closePath();
            clipPending = false;
        }
        closeFillStrokeNonZero();
    }

    /**
     * B* operator
     */
    private void fillStrokeEvenOdd(){
            currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);

            if(colorSpaceName != null)
                setDashPattern(colorSpaceName, colorSpaceValue);

            PdfViewerShape shape = new PdfViewerShape(currentPath, (PdfPen) pen.clone(), (PdfBrush) brush.clone(), true, true);
            if((fillPatternActive|| strokePatternActive) && patternCell != null)
                shape.patternCell = patternCell;
            sendToViewer(shape);
            currentPath = new GeneralPath();
            clipPending = true;

    }

    /**
     * b* operator
     */
    private void closeFillStrokeEvenOdd(){
            currentPath.closePath();
            fillStrokeEvenOdd();

    }

    /**
     * W and W* only record the request. The clip is sent when endPathWithClip runs.
     */
    private void markClipNonZero(){

        clipNonZero = true;
    }

    private void markClipEvenOdd(){

        clipEvenOdd = true;
    }

    /**
     * Applies any pending clip and discards the current path.
     */
    private void endPathWithClip(){

        // Both flags may be set, and each then sends its own clip with its winding rule. Each flag
        // is cleared so a clip is applied only once.
        if(clipNonZero){
            currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
            sendToViewer(new Object[]{new Integer(21), currentPath});
            clipNonZero = false;
        }
        if(clipEvenOdd){
            currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
            sendToViewer(new Object[]{new Integer(21), currentPath});
            clipEvenOdd = false;
        }

        currentPath = new GeneralPath();
        clipPending = true;

    }

    private void setDash(){
        // The phase is popped before the array. Both strings are kept for later stroke operators
        // and for Q.
        colorSpaceValue = popOperand();
        colorSpaceName = popOperand();
        setDashPattern(colorSpaceName, colorSpaceValue);
    }


    private void setLineWidth(){

        currentX = Double.parseDouble(popOperand());

        pen.width = currentX;
    }

    private void setLineCap(){

        // Values outside 0..2 fall back to 0. A non-integer token such as "1.0" makes parseInt
        // throw NumberFormatException.
        int lineCap = Integer.parseInt(popOperand());
        switch (lineCap){
            case 0 :{
                pen.capStyle = 0;
                break;
            }

            case 1 :{
                pen.capStyle = 1;
                break;
            }

            case 2 :{
                pen.capStyle = 2;
                break;
            }

            default :{
                pen.capStyle = 0;
                break;
            }
        }
    }

    private void setLineJoin(){
        int lineJoin = Integer.parseInt(popOperand());

        switch (lineJoin){
            case 0 :{
                pen.joinStyle = 0;
                break;
            }

            case 1 :{
                pen.joinStyle = 1;
                break;
            }

            case 2 :{
                pen.joinStyle = 2;
                break;
            }

            default :{
                pen.joinStyle = 0;
                break;
            }
        }

    }

    private void setMiterLimit(){
        pen.miterLimit = Double.parseDouble(popOperand());
    }

    private void setFlatness(){
        // The flatness value is also kept in currentY.
        currentY = Float.parseFloat(popOperand());
        PathIterator pathIterator = currentPath.getPathIterator(null, currentY);
        currentPath.append(pathIterator, true);

    }

    /**
     * "rg" operator
     */
    private void setRgbFill(){
        fillPatternActive = false;
        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        // Color's float constructor throws IllegalArgumentException outside 0..1, so each
        // component is clamped first. For example, 1.2 becomes 1.0 and -0.1 becomes 0.0.
        if(red > 1.0f)
            red = 1.0f;
        if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        if(blue < 0.0f)
            blue = 0.0f;
        // Only the rg and RG colours carry the current alpha. The g, G, k and K colours are built
        // without it.
        brush.fillColor = new Color(red, green, blue, fillAlpha);
    }

    /**
     * "RG" operator
     */
    private void setRgbStroke(){
        strokePatternActive = false;
        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        if(blue < 0.0f)
            blue = 0.0f;
        pen.strokeColor = new Color(red, green, blue, strokeAlpha);
    }

    /**
     * "g" operator
     */
    private void setGrayFill(){
        fillPatternActive = false;
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if (red < 0.0f)
           red = 0.0f;
        brush.fillColor = new Color(red, red, red);
    }

    /**
     * "G" operator
     */
    private void setGrayStroke(){
        strokePatternActive = false;
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        if (red < 0.0f)
           red = 0.0f;
        pen.strokeColor = new Color(red, red, red);
    }

    /**
     * "K" operator
     */
    private void setCmykStroke(){
        strokePatternActive = false;
        pen.strokeColor = readCmykColor();
    }

    /**
     * "k" operator
     */
    private void setCmykFill(){
        fillPatternActive = false;
        brush.fillColor = readCmykColor();
    }

    private void applyFillPattern(){
        sendToViewer(new Object[]{new Integer(36), patternCell});
    }

    private void applyStrokePattern(){
        sendToViewer(new Object[]{new Integer(37), patternCell});
    }

    /**
     * Converts a single gray component through the fill colour space's ICC profile when it has one.
     */
    private void setIccColor(boolean isFill){
        float grey = Float.parseFloat(popOperand());
        ByteBuffer iccBuffer = null;
        float [] rgbValues = null;
        if(fillColorSpace.colorSpaceType == 7){

            // The whole profile buffer is copied from position 0. The buffer's position is left at
            // its limit afterwards.
            iccBuffer = fillColorSpace.iccStream.buffer;
            byte[] data = new byte[iccBuffer.limit()];
            iccBuffer.position(0);
            iccBuffer.get(data, 0, iccBuffer.limit());
            ICC_Profile greyProfile = ICC_ProfileGray.getInstance(data);
            ICC_ColorSpace iccColorSpace = new ICC_ColorSpace(greyProfile);
            float[] colorComp = new float[]{grey};
            // toRGB turns the single gray component into three RGB components.
            rgbValues = iccColorSpace.toRGB(colorComp);
            if(isFill)
                brush.fillColor = new Color(rgbValues[0], rgbValues[1], rgbValues[2]);
            else
                pen.strokeColor = new Color(rgbValues[0], rgbValues[1], rgbValues[2]);
        }else
            setGrayColor(isFill, grey);


    }

    private void setGenericColor(boolean isFill){

        float [] rgb = null;
        // One operand is treated as gray. With three or more, the top three are read as RGB and
        // any further operands stay on the stack.
        if(operandStack.size() == 1){
            float grey = Float.parseFloat(popOperand());
            rgb = new float[]{grey, grey, grey};
        }
        else if (operandStack.size() >= 3)
        {
            float x3 = Float.parseFloat(popOperand());
            float x2 = Float.parseFloat(popOperand());
            float x1 = Float.parseFloat(popOperand());

            rgb = new float[]{x1, x2, x3};

        }

        if(isFill)
            brush.fillColor = new Color(rgb[0], rgb[1], rgb[2]);
        else
            pen.strokeColor = new Color(rgb[0], rgb[1], rgb[2]);
    }

    private void setRgbColor(boolean isFill){

        float blue = Float.parseFloat(popOperand());
        float green = Float.parseFloat(popOperand());
        float red = Float.parseFloat(popOperand());
        if(red > 1.0f)
            red = 1.0f;
        else if(red < 0.0f)
            red = 0.0f;
        if(green > 1.0f)
            green = 1.0f;
        else if(green < 0.0f)
            green = 0.0f;
        if(blue > 1.0f)
            blue = 1.0f;
        else if(blue < 0.0f)
            blue = 0.0f;
        if(isFill)
            brush.fillColor = new Color(red, green, blue);
        else
            pen.strokeColor = new Color(red, green, blue);

    }

    private void setGrayColor(boolean isFill, float grey){
        if (grey < 0.0f)
            grey = 0.0f;
        else if(grey > 1.0f)
            grey = 1.0f;

        if(isFill)
            brush.fillColor = new Color(grey, grey, grey);
        else
            pen.strokeColor = new Color(grey, grey, grey);

    }

    /**
     * Interpolates between the RGB values of the 16 corner colours of the CMYK cube.
     */
    private Color cmykToRgb(float cyan, float magenta, float yellow, float blackComp){
        // Each term weights one corner of the CMYK cube by how close the input is to it. With all
        // four inputs at 0 the first weight is 1, giving white (1, 1, 1). Pure K of 1 gives
        // (0.1373, 0.1216, 0.1255), and pure cyan gives (0, 0.6784, 0.9373).
        float[] rgb = new float[3];

        double cyanInv = 1.0F - cyan;
        double magentaInv = 1.0F - magenta;
        double yellowInv = 1.0F - yellow;
        double blackInv = 1.0F - blackComp;

        double weight = cyanInv * magentaInv * yellowInv * blackInv;
        double red = weight;
        double green = weight;
        double blue = weight;

        weight = cyanInv * magentaInv * yellowInv * blackComp;
        red += weight * 0.1373;
        green += weight * 0.1216;
        blue += weight * 0.1255;

        weight = cyanInv * magentaInv * yellow * blackInv;
        red += weight;
        green += weight * 0.949;

        weight = cyanInv * magentaInv * yellow * blackComp;
        red += weight * 0.1098;
        green += weight * 0.102;

        weight = cyanInv * magenta * yellowInv * blackInv;
        red += weight * 0.9255;
        blue += weight * 0.549;

        weight = cyanInv * magenta * yellowInv * blackComp;
        red += weight * 0.1412;

        weight = cyanInv * magenta * yellow * blackInv;
        red += weight * 0.9294;
        green += weight * 0.1098;
        blue += weight * 0.1412;

        weight = cyanInv * magenta * yellow * blackComp;
        red += weight * 0.1333;

        weight = cyan * magentaInv * yellowInv * blackInv;
        green += weight * 0.6784;
        blue += weight * 0.9373;

        weight = cyan * magentaInv * yellowInv * blackComp;
        green += weight * 0.0588;
        blue += weight * 0.1412;

        weight = cyan * magentaInv * yellow * blackInv;
        green += weight * 0.651;
        blue += weight * 0.3137;

        weight = cyan * magentaInv * yellow * blackComp;
        green += weight * 0.0745;

        weight = cyan * magenta * yellowInv * blackInv;
        red += weight * 0.1804;
        green += weight * 0.1922;
        blue += weight * 0.5725;

        weight = cyan * magenta * yellowInv * blackComp;
        blue += weight * 0.0078;

        // The corner where all four inks are full has no term, so it adds nothing and that input
        // stays black.
        weight = cyan * magenta * yellow * blackInv;
        red += weight * 0.2118;
        green += weight * 0.2119;
        blue += weight * 0.2235;

        // clamp the values between 0 and 1
        rgb[0] = clampUnit(red);
        rgb[1] = clampUnit(green);
        rgb[2] = clampUnit(blue);

        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    private static float clampUnit(double value){
        if(value < 0.0)
            return 0.0f;
        if(value > 1.0)
            return 1.0f;
        return (float)value;
    }

    private Color readCmykColor(){
        // K is the last operand written, so it is popped first.
        float blackComp = Float.parseFloat(popOperand());
        float yellow = Float.parseFloat(popOperand());
        float magenta = Float.parseFloat(popOperand());
        float cyan = Float.parseFloat(popOperand());
        return cmykToRgb(cyan, magenta, yellow, blackComp);
    }

}

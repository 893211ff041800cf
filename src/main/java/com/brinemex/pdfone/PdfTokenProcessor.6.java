package com.brinemex.pdfone;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Interprets content stream operators and keeps their operands on a string stack. Text and
 * graphics state live in fields, and integer codes, transforms, fonts and images are sent to the
 * viewer.
 */
class PdfTokenProcessor implements Runnable
{
    private static int MODE_NONE = 0;
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    private static int STATE_3 = 3;
    private static int STATE_4 = 4;
    private static int MODE_FIVE = 5;
    private static int MODE_SIX = 6;
    private static int STATE_8 = 8;
    private PdfDocument document;
    protected PdfPage page;
    private PdfTokenizer tokenizer;
    private HashMap resourceMap;
    private Stack resourceStack;
    private Hashtable resourceTable;
    private PdfDict fontDict;
    private Stack operandStack;
    private Font awtFont;
    private PdfViewerFontProcessorFont fontProcessorFont;
    private PdfPen pen;
    protected PdfBrush brush;
    private boolean inTextObject;
    private boolean moveBeforeText;
    private String colorSpaceName;
    private String colorSpaceValue;
    private GeneralPath currentPath;
    private int renderMode;
    private float charSpacing;
    private float wordSpacing;
    private float charSpacing2;
    private float leading;
    private float horizontalScale = 1.0f;
    private PdfViewerFont currentFont;
    private String fontName;
    private String fontResourceName;
    private float fontSize;
    private int fontStyle;
    private float[] adjustments;
    private float dashPhase = 0;
    private boolean fontFlipped;
    private int charProcDepth = 0;
    private int charProcImageIndex = 0;
    private int type3CharCode = -1;
    private Map colorspaceCache;
    private PdfViewerColorspace fillColorSpace;
    private PdfViewerColorspace strokeColorSpace;
    private Stack graphicsStateStack;
    private double currentY2;
    private AffineTransform baseTransform;
    private boolean patternFlagA;
    private boolean isPrinter = false;
    private PdfViewerColorSpaceTilingPatternCell patternCell;
    private boolean knockout;
    private boolean fillPatternActive;
    private boolean strokePatternActive;
    private static int FLAG_INVISIBLE = 1;
    boolean active = true;
   
    // Only tiling patterns (PatternType 1) are set up here.
    private void setPattern(String arg)throws IOException, PdfException 
    {
    	PdfObject oResources = null;
    	if ((oResources = ((PdfObject)this.page.pageResources.get(new PdfName("Pattern")))) == null && this.resourceStack != null)
    	{
    		Iterator i = this.resourceStack.iterator();
    		do{ 
    			if(!i.hasNext()) break;
    			PdfObject oo = (PdfObject)i.next();
    			if(oo instanceof PdfDict && ((PdfDict)oo).entries.containsKey(new PdfName("Pattern")))
    			{oResources = (PdfObject)((PdfDict)oo).entries.get(new PdfName("Pattern")); break;}  				
    		}while(true);    		
    	}
    	String name = arg.substring(1);
    	if (oResources != null) 
    	{
    		// Stops when resolve returns the same object, so a reference that resolves to itself
    		// cannot loop forever.
    		while (oResources instanceof PdfIndirectReference) {
    			PdfObject resolved = this.page.document.reader.resolve(oResources);
    			if (resolved == oResources) {
    				break;
    			}
    			oResources = resolved;
    		} 
    	}
    	if ((oResources instanceof PdfDict)) 
    	{
    		PdfDict resources = (PdfDict)oResources;
    		if ((resources.entries.get(new PdfName(name))) != null)
    		{
    			PdfObject oReferene = (PdfObject)resources.entries.get(new PdfName(name));
    			// Only indirect entries are handled; a pattern written inline in the dict sets
    			// nothing up.
    			if((oReferene instanceof PdfIndirectReference))
    			{
    				PdfObject oPattern = this.page.document.reader.resolve(oReferene);
    				// Stays 0 when the object is neither a stream nor a dict, which skips the
    				// setup below.
    				int patternType = 0;
    				if ((oPattern instanceof PdfStream)) 
    				{
    					patternType = ((PdfInteger)((PdfStream)oPattern).dictionary.getValue(new PdfName("PatternType"))).getInt();
    				} 
    				else if ((oPattern instanceof PdfDict)) 
    				{
    					patternType = ((PdfInteger)((PdfDict)oPattern).getValue(new PdfName("PatternType"))).getInt();
    				}
    				if(patternType == 1)
    				{
    					PdfViewerColorspaceTilingPattern tPattern = new PdfViewerColorspaceTilingPattern(oPattern,this);
    					patternCell = new PdfViewerColorSpaceTilingPatternCell();
    					patternCell.paintType = tPattern.paintType;
    					patternCell.matrix = tPattern.matrix;
    					// Setting bBox values
    					double[]d = tPattern.bBox;
    					double[] bBox = new double[] {d[0],d[1],d[2],d[3]};
    					double da = bBox[0];
    					double db = bBox[1];
    					double dc = bBox[2];
    					double dd = bBox[3];
    					
    					// The cell size adds the absolute bbox coordinates, so [-5 -5 5 5] gives a
    					// 10 by 10 cell.
    					if (da < 0.0) {
    						da *= -1.0;
						}
						if (db < 0.0) {
							db *= -1.0;
						}
						if (dc < 0.0) {
							dc *= -1.0;
						}
						if (dd < 0.0) {
							dd *= -1.0;
						}
						patternCell.width = da + dc;
						patternCell.height = db + dd;
						patternCell.tilingType = tPattern.tilingType;
						if (patternCell.tilingType == 1 || patternCell.tilingType == 3) 
						{
							patternCell.xStep = tPattern.xStep;
							patternCell.yStep = tPattern.yStep;
						} 
						else if (patternCell.tilingType == 2) 
						{
							patternCell.xStep = tPattern.xStep;
							patternCell.yStep = tPattern.yStep;
						}
						if(tPattern.resources != null)
						{
							PdfObject resource = resolveObject(tPattern.resources);
							if(resource != null && resource instanceof PdfDict)
							{
								// The first pattern with resources adopts its map as resourceMap;
								// later ones are merged into it.
								if(this.resourceMap == null)
								{ this.resourceMap = (HashMap)((PdfDict)resource).entries;}
								else 
									this.document.mergeResources((PdfDict)resource, new PdfDict(resourceMap), this.document);
								
							}
						}
						// The pattern cell's content bytes are handed to the tokenizer so its
						// operators get processed.
						this.tokenizer.addContent(tPattern.content.toByteArray());
    				}
    			}
    		}	
    	}
    }

	/**
	 * These discard the operands of operators that are not acted on. Popping an empty stack throws
	 * EmptyStackException.
	 */
	private void skipOneOperand() {
        popOperand();
    }

    private void skipTwoOperands() {
        for (int i = 0; i < 2; i++) {
        	popOperand();
        }
    }
    
    private void skipSixOperands() {
        for (int i = 0; i < 6; i++) {
        	popOperand();
        }
    }
    
    /**
     * Both beginText and endText reset dashPhase to 0.
     */
    private void beginText() {
        sendToViewer(new Integer(8));
        sendToViewer(new Integer(6));
        sendToViewer(new Integer(17));

        dashPhase = 0;

        inTextObject = true;
        moveBeforeText = false;
    }

    private void endText() {
        sendToViewer(new Integer(17));
        sendToViewer(new Integer(9));

        dashPhase = 0;

        inTextObject = false;
        moveBeforeText = false;
        sendToViewer(new Integer(30));
    }

    private void moveTextPosition() {
        float ty = Float.parseFloat(popOperand());
        float tx = Float.parseFloat(popOperand());
        // ty is negated for the y-down space, so "10 20 Td" translates by (10, -20).
        AffineTransform m = AffineTransform.getTranslateInstance(tx, -ty);                    
        sendToViewer(new Integer(16));
        sendToViewer(m);
        sendToViewer(new Integer(15));
        moveBeforeText = false;    	
        sendToViewer(new Integer(22));
    }
   
    private void moveTextPositionAndLeading() {
        float ty = Float.parseFloat(popOperand());
        float tx = Float.parseFloat(popOperand());
        // TD also sets leading to -ty. That value already carries the y flip, so it is used as the
        // translation too: "0 -14 TD" gives leading 14 and a move of (0, 14).
        leading = -ty;
        AffineTransform m = AffineTransform.getTranslateInstance(tx, leading);                    
        sendToViewer(new Integer(16));
        sendToViewer(m);
        sendToViewer(new Integer(15));                        
        moveBeforeText = false;
        sendToViewer(new Integer(22));
    }

    private void setTextMatrix() {
        // PDF pushes operands left to right, so they pop in reverse, f first. b, c and f are
        // negated to turn the y-up text matrix into the viewer's y-down space, so "1 0 0 1 72 700
        // Tm" becomes a translate of (72, -700).
        float f = Float.parseFloat(popOperand());
        float e = Float.parseFloat(popOperand());
        float d = Float.parseFloat(popOperand());
        float c = -Float.parseFloat(popOperand());
        float b = -Float.parseFloat(popOperand());
        float a = Float.parseFloat(popOperand());
        sendToViewer(new Integer(24));
        sendToViewer(new AffineTransform());                        
        sendToViewer(new Integer(7));
        sendToViewer(new Integer(29));
        moveBeforeText = false;                        
        sendToViewer(new AffineTransform(a, b, 
        						c, d,
										e, -f));   
        sendToViewer(new Integer(15));
        sendToViewer(new Integer(22));		
    }

    private void setTextRise() {
        leading = Float.parseFloat(popOperand());
    }

    private void setTextRenderMode() {
        renderMode = Integer.parseInt(popOperand());
    }

    private void setFont() throws IOException, PdfException{
    	float fontsize = Float.parseFloat(popOperand());
    	
    	// A negative size means a mirrored font. The flag records this and only the absolute size
    	// is kept, so -12 gives fontFlipped true and size 12.
    	if(fontsize < 0) {	fontFlipped = true;	fontsize *= -1; }
    	else fontFlipped = false;
    	fontSize = fontsize;		
		fontResourceName = popOperand();
    	currentFont= null;
    	currentFont = loadFont(fontResourceName,fontsize);
    	// A font that cannot be found or built falls back to an AWT Arial font reported as
    	// Helvetica. The int cast drops fractions, so 10.5 becomes 10. Flags 32 is the PDF
    	// nonsymbolic bit.
    	if (currentFont == null) {
    		fontProcessorFont = null;
    		awtFont = new Font("Arial", 0, (int)fontsize);
		    currentFont = new PdfViewerFontType1(this.awtFont);
		    currentFont.baseFontName = "Helvetica";
		    currentFont.flags = 32;
		    fontName = "Helvetica";
		    currentFont.subtype = 1;
			currentFont.widths = getStandardFontWidths(false, false);
		    sendToViewer(awtFont);
		    return;
    	}
    	else if (currentFont.isProcessorFont()) {
		    awtFont = null;
		    fontProcessorFont = currentFont.getProcessorFont();
		    fontName = fontProcessorFont.getName();
		    return;
		}
        else if(currentFont.fontType == 3)
		{
			fontProcessorFont = null;
		    awtFont = null;
		    return;   
		}
		else {
			fontProcessorFont = null;
			fontName = currentFont.awtFont.getFontName();
			// An existing positive missing-glyph code is kept here, while loadFontWithSize always
			// overwrites it.
			if (currentFont.missingGlyphCode <= 0) {
				currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
			}
			// This face is always treated as italic, whatever the AWT style flags say.
			if (fontName.equals("Monotype Corsiva")) {
				fontStyle = Font.ITALIC;
			}
			else if (this.currentFont.awtFont.isItalic() && this.currentFont.awtFont.isBold()) {
				fontStyle = Font.BOLD + Font.ITALIC;
			} else if (this.currentFont.awtFont.isItalic()) {
				fontStyle = Font.ITALIC;
			} else {
				fontStyle = this.currentFont.awtFont.isBold() ? Font.BOLD : Font.PLAIN;
			}
			// currentFont.awtFont keeps the unscaled derived font. Only the copy sent to the
			// viewer carries the horizontal scale, e.g. after "50 Tz" the x-scale is 0.5.
			awtFont = this.currentFont.awtFont.deriveFont(fontStyle,fontsize);
		    currentFont.awtFont = awtFont;
			if(this.horizontalScale != 1.0){awtFont = this.awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale, 1.0));}
			sendToViewer(awtFont);
			return;
		}
    }

    /**
     * Same steps as setFont, but the name and size are passed in instead of popped.
     */
    private void loadFontWithSize(String fontname,float fontsize)throws IOException, PdfException {
   	float fontsize1 = fontsize;
    	
    	if(fontsize1 < 0) {	fontFlipped = true; fontsize1 *= -1;}    	
    	else fontFlipped = false;
    	fontSize = fontsize1;		
		currentFont= null;

    	currentFont = loadFont(fontname,fontsize1);
    	if (currentFont == null) {
    		fontProcessorFont = null;
    		awtFont = new Font("Arial", 0, (int)fontsize1);
		    currentFont = new PdfViewerFontType1(this.awtFont);
		    currentFont.baseFontName = "Helvetica";
		    currentFont.flags = 32;
		    fontName = "Helvetica";
		    currentFont.subtype = 1;
			currentFont.widths = getStandardFontWidths(false, false);
		    sendToViewer(awtFont);
		    return;
    	}
    	else if (currentFont.isProcessorFont()) {
		    awtFont = null;
		    fontProcessorFont = currentFont.getProcessorFont();
		    fontName = fontProcessorFont.getName();
		    return;
		}
        else if(currentFont.fontType == 3)
		{
			fontProcessorFont = null;
		    awtFont = null;
		    return;   
		}
		else {
			fontProcessorFont = null;
			fontName = currentFont.awtFont.getFontName();
			currentFont.missingGlyphCode = currentFont.awtFont.getMissingGlyphCode();
			if (fontName.equals("Monotype Corsiva")) {
				fontStyle = Font.ITALIC;
			}
			else if (this.currentFont.awtFont.isItalic() && this.currentFont.awtFont.isBold()) {
				fontStyle = Font.BOLD + Font.ITALIC;
			} else if (this.currentFont.awtFont.isItalic()) {
				fontStyle = Font.ITALIC;
			} else {
				fontStyle = this.currentFont.awtFont.isBold() ? Font.BOLD : Font.PLAIN;
			}
			awtFont = this.currentFont.awtFont.deriveFont(fontStyle,fontsize1);
		    currentFont.awtFont = awtFont;
			if(this.horizontalScale != 1.0){awtFont = this.awtFont.deriveFont(AffineTransform.getScaleInstance(horizontalScale,1.0));}
			sendToViewer(awtFont);
			return;
		}
    
    
    }

    private void showTextOperator(String code)throws PdfException, IOException {
    	String token = null;
    	token = popOperand();
        // The ' operator first moves to the next line by the leading, then shows the string the
        // way Tj does.
        if (code.equals("'")) {
            AffineTransform m = 
              AffineTransform.getTranslateInstance(0, leading);
            
            sendToViewer(new Integer(16));
			sendToViewer(m);
		    sendToViewer(new Integer(15));
		    sendToViewer(new Integer(22));
        }
        sendToViewer(new Integer(24));          
        sendToViewer(new Integer(11));
        String text = parseTextOperand(token);
        // Type 3 glyphs are drawn by their own procedures and return before codes 10 and 25 are
        // sent. isText is true only for TJ, or when char or word spacing is nonzero.
        if (currentFont.fontType == 3) {
            boolean isText = false;
            if (!code.equals("TJ") && charSpacing2 == 0.0f && wordSpacing == 0.0f) {
                if (code.equals("Tj") || code.equals("'")) {
                    isText = false;
                }
            } else {
                isText = true;
            }
            writeType3Glyphs(text, isText);
            return;
        }

        showText(text, code);
        sendToViewer(new Integer(10));
        sendToViewer(new Integer(25));
    }

    private void processInlineImage() throws IOException, PdfException {
        // Inside a Type 3 glyph procedure, images are cached per char code and per position within
        // the glyph. charProcImageIndex counts them, so the first image uses index 0.
        if (this.charProcDepth > 0) {
            this.charProcImageIndex++;
            if (!(this.currentFont instanceof PdfViewerFontType3)) {
            	return;
            }
            PdfViewerFontType3 type3Font = (PdfViewerFontType3)this.currentFont;
            Object inlineType3Font = null;
            if ((inlineType3Font = type3Font.getType3CharInlineImage(this.type3CharCode, this.charProcImageIndex - 1)) != null) {
            	PdfViewerImage image = (PdfViewerImage)inlineType3Font;
            	if (image != null) {
            		// An image mask paints in the current fill colour, so that colour is sent
            		// ahead of the image.
            		if (image.attributes.isImageMask) {
            			Color color = new Color(brush.fillColor.getRed(), 
                                     brush.fillColor.getGreen(), 
                                     brush.fillColor.getBlue(), 
                                     brush.fillColor.getAlpha());
            			sendToViewer(new Object[] { 
								new Integer(43), 
								color });
            		}
            		sendToViewer(image);
            	}
            	// The cached image is reused, but the inline image bytes are still in the stream
            	// and must be skipped to keep the tokenizer aligned.
            	tokenizer.skipInlineImageBytes();
            }
            else {
            	PdfObject oInlineImage = tokenizer.getInlineImageObject();
            	if ((oInlineImage != null) && ((oInlineImage instanceof PdfStream))) 
            	{
            		PdfStream stream = (PdfStream)oInlineImage;
            		PdfViewerImageAttributues pdfImageAttributes = new PdfViewerImageAttributues(stream, this, true);
					int[] filters = pdfImageAttributes.filters;
					PdfViewerImage image;
					// The decoder is chosen by the last filter in the chain, so the filters array
					// must not be empty.
					if (filters[(filters.length - 1)] == 6) {
						image = new PdfViewerImageTypeDCT(pdfImageAttributes);
					} else if (filters[(filters.length - 1)] == 7) {
						image = new PdfViewerImageTypeCCITT(pdfImageAttributes);
					} else {
						image = new PdfViewerImageType1(pdfImageAttributes);
					}
					type3Font.addType3CharInlineImage(this.type3CharCode, image);
					if (image.attributes.isImageMask) {
						Color color = new Color(brush.fillColor.getRed(), 
                                                brush.fillColor.getGreen(), 
                                                brush.fillColor.getBlue(), 
                                                brush.fillColor.getAlpha());
						sendToViewer(new Object[] { 
								new Integer(43), 
								color });
					}
					sendToViewer(image);
            	}

            }
        } 
        else {
        	PdfObject oInlineImage = tokenizer.getInlineImageObject();
            if ((oInlineImage != null) && ((oInlineImage instanceof PdfStream))) 
            {
            	processImage((PdfStream)oInlineImage, true);
            }
        }
    }

    private void invokeXObject() throws IOException, PdfException {
    	String name = popOperand();
    	// Names arrive with a leading slash, which is stripped for the lookup.
    	PdfDict resources = findResourceOwner(new PdfName("XObject"), new PdfName(name.substring(1)));
    	Map resourceMap = resources.entries;
    	Object oXObject = null;
    	Object referenceObject = null;
    	if ((referenceObject = resourceMap.get(new PdfName("XObject"))) != null) 
    	{
			if ((referenceObject instanceof PdfDict)) 
			{
				PdfDict Resourcesdict = (PdfDict)referenceObject;
				oXObject = Resourcesdict.entries.get(new PdfName(name.substring(1)));
			} 
			else if ((referenceObject instanceof PdfIndirectReference)) 
			{
				PdfDict Resourcesdict = (PdfDict)this.page.document.reader.resolve((PdfIndirectReference)referenceObject);
				oXObject = Resourcesdict.getValue(new PdfName(name.substring(1)));
			}
			if ((oXObject instanceof PdfIndirectReference)) {
				try {
					PdfStream xobjectstream = (PdfStream)this.page.document.reader.resolve((PdfIndirectReference)oXObject);
					PdfDict xobjectdict = xobjectstream.dictionary;
					PdfName subType = (PdfName)xobjectdict.entries.get(new PdfName("Subtype"));
					// Subtype names keep their leading slash and are compared case-insensitively.
					if (subType.getName().equalsIgnoreCase("/Form")) {
						PdfObject res = null;
						// The flag passed to the tokenizer records whether this form pushed a
						// resource dict onto the stack.
						boolean resourcesPushed = false;
						if ((res = resolveObject(xobjectdict.getValue(new PdfName("Resources")))) != null) {
							if ((res instanceof PdfDict)) {
								resourcesPushed = true;
								this.resourceStack.push(res);
							}
						}
						applyFilters(xobjectstream);
						PdfObject bBox;
						ByteBuffer buf = xobjectstream.buffer;
						PdfObject matrix = resolveObject(xobjectdict.getValue(new PdfName("Matrix")));
						bBox = resolveObject(xobjectdict.getValue(new PdfName("BBox")));
						// A missing or null Matrix uses the overload without matrix and bbox.
						if (!(matrix == null || (matrix instanceof PdfNull))) {
							tokenizer.processFormContent(buf, matrix, bBox, resourcesPushed);
						}
						else
						{
							tokenizer.processFormContent(buf, resourcesPushed);
						}
					} else if (subType.getName().equalsIgnoreCase("/Image")) {
						processImage(xobjectstream, false);
					}
				} catch(Exception arg) {
					new PdfException(PdfMessages.getString("Image_processing_exception"));
				}
			}
    	}
	}

    private void setCharSpacing() {
		charSpacing2 = Float.parseFloat(popOperand());
    }

    private void setHorizontalScaling(){
    	horizontalScale = Float.parseFloat(popOperand());
        // Tz takes a percentage, so 100 becomes 1.0 and 50 becomes 0.5.
        horizontalScale/=100;
      
    	sendToViewer(new Object[] { 
				new Integer(27), 
				AffineTransform.getScaleInstance(
						horizontalScale, 
						1.0d) });
    }

    private void moveToNextLine() {
    	AffineTransform m = 
    		  AffineTransform.getTranslateInstance(0, leading);
        sendToViewer(new Integer(16));
		sendToViewer(m);
		sendToViewer(new Integer(15));
        sendToViewer(new Integer(22));
    }

    private void moveToNextLineAlt() {
    	AffineTransform m = 
    	AffineTransform.getTranslateInstance(0, leading);
        sendToViewer(new Integer(16));
		sendToViewer(m);
		sendToViewer(new Integer(15));
        sendToViewer(new Integer(22));
    }
   
    private void setWordSpacing() {
        wordSpacing = Float.parseFloat(popOperand());
    }
    
    private void setTextLeading() {
        charSpacing = Float.parseFloat(popOperand());
    }

    private void clearOperandStack() {
    	operandStack.clear();
    }

    /**
     * Both pops ignore an empty stack, so an unbalanced pop does not throw.
     */
    private void popResources() {
        if (!this.resourceStack.isEmpty()) {
            this.resourceStack.pop();
        }
    }
    
    private void popResourcesIfPresent() {
    	if(resourceStack.size()>0){resourceStack.pop();}
    }

    private void pushNamedObject() throws IOException, PdfException{
        String namedObject = popOperand();
        PdfObject dict = (PdfObject)this.resourceTable.get(namedObject);
        // Chains of indirect references are followed, and an unknown name pushes nothing.
        while ((dict instanceof PdfIndirectReference)) {
        	dict = resolveObject(dict);
        }
        if (dict != null) {
            this.resourceStack.push(dict);
        }
    }

    private void setDashPattern(String dashPattern, String dashPhase) {
    	int zeroCount=0;
    	float[] _dashes = parseFloatArray(dashPattern);
    	for (int idx=0; idx<_dashes.length; idx++) {
    		if (_dashes[idx] == 0) {
    			zeroCount++;
    		}
    	}
    	// An all-zero dash array is treated as a solid line, the same as an empty one.
    	if (_dashes.length > 0) {
    		if (zeroCount != _dashes.length) {
    			pen.dashArray = _dashes;
    		} else {
    			pen.dashArray = null;
    			colorSpaceName = null;
    		}
    	}else {
    		pen.dashArray = null;
    		colorSpaceValue = null;
    		colorSpaceName = null;
    	}
    	// A missing phase resets it to 0.
    	if (dashPhase != null) {
    		pen.dashPhase = Double.parseDouble( dashPhase);
    	} else {
    		pen.dashPhase = 0.0d;
    	}
    }

    private void flattenPath(double flatness) {
        PathIterator pit;
        pit = currentPath.getPathIterator(null, flatness);
        currentPath.append(pit, true);
    }
    
    private void pushOperand(String operand) {
        operandStack.push(operand);
    }

    private String popOperand() {
        return (String) operandStack.pop();
    }
    
    private PdfViewerFont loadFont(String resNameAndTriggerLoading,float fontSize) throws IOException,PdfException {
        String resName = null;
        PdfViewerFont font = null;
        PdfDict parentDict = null;
        PdfObject fontObj = null;
        Object referenceObj = null;
        resName = resNameAndTriggerLoading;
        PdfObject font1 = null;
       
        // The page Font dict is looked up once and then reused.
        if (this.fontDict == null) {
            if ((font1 = new PdfDict(this.resourceMap).getValue(new PdfName("Font"))) != null)
            {
                this.fontDict = ((PdfDict)resolveObject(font1));
            }
        }
        // While any form or pattern resources are on the stack, lookup goes through
        // findResourceOwner instead of the cached page dict. A null return makes setFont fall back
        // to Helvetica.
        if (this.fontDict == null || !this.resourceStack.isEmpty()) 
        {
            if ((parentDict = findResourceOwner(new PdfName("Font"), new PdfName(resName.substring(1)))) == null) 
            {
                return null;
            }
            if ((font1 = parentDict.getValue(new PdfName("Font"))) == null) 
            {
                return null;
            }
            parentDict = (PdfDict)resolveObject(font1);
            if (parentDict == null) {
                return null;
            }
        }
        else
        {parentDict = this.fontDict;}
  
        referenceObj = parentDict.getValue(new PdfName(resName.substring(1)));
        if (referenceObj == null) {
          return null;
        }
        fontObj = (PdfObject)referenceObj;
        // Fonts are cached per font object, and a cached processor font is resized when the
        // requested size differs.
        font = document.fontCache.getFont(fontObj);
        if (font == null) {
          PdfViewerFontCreator fontCreator = new PdfViewerFontCreator(this.fontResourceName, fontSize, (PdfObject)referenceObj, this.page);
          font = fontCreator.createFont();
          cacheFont((PdfObject)referenceObj, font);
        }
        else
        {
        	
        	if(font.isProcessorFont())
        	{
        		PdfViewerFontProcessorFont fprocessFont = font.getProcessorFont();
        		try
        		{

        			if(fprocessFont!= null)
        			{
        				if(fprocessFont.getFontSize()!= fontSize)
        				{
        					fprocessFont.setFontSize(fontSize);
        				}
        			}
        		}
        		catch(PdfViewerFontProcessorException e)
        		{
        			// If resizing fails, the font is rebuilt and replaces the cache entry.
        			font = null;
        		}
        	}
        	if(font!= null)
        	{
        		return font;
        	}
        	PdfViewerFontCreator fontCreator = new PdfViewerFontCreator(
        			this.fontResourceName, 
        			fontSize, 
        			(PdfObject)referenceObj, 
        			this.page);
        	font = fontCreator.createFont();
        	cacheFont((PdfObject)referenceObj, font);
        }

        return font;
    }
    private void cacheFont(PdfObject fontObject,PdfViewerFont fontToCache) {
        document.fontCache.addFont(fontObject, fontToCache);
        
    }
    private PdfViewerFont getCachedFont(PdfObject fontObject){
        return document.fontCache.getFont(fontObject);
    }
    
}

package com.brinemex.pdfone;
import com.brinemex.pdfone.filters.PdfFilter;
import com.brinemex.pdfone.fontprocessor.FT_Encoding;
import com.brinemex.pdfone.graphics.PdfBrush;
import com.brinemex.pdfone.graphics.PdfPen;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

class PdfTokenProcessor implements Runnable {
    private PdfDocument document;
    
    protected PdfPage page;
    private PdfViewerObjectBuffer objectBuffer;
    private PdfTokenizer tokenizer;
    private HashMap resourceMap;
    private Stack resourceStack;
    private Hashtable resourceTable;
    
    private static String fieldIndexPrefix = "FIELD_INDEX_";
    
    private int depth;
    
    private PdfDict fontDict;
    private Font awtFont;
    
    private PdfViewerFontProcessorFont fontProcessorFont;
    
    private PdfPen pen;
    protected PdfBrush brush;
    
    private boolean moveBeforeText;
    
    private String colorSpaceName;
    private String colorSpaceValue;
    
    private int renderMode;
    
    private float charSpacing;
    private float wordSpacing;
    private float charSpacing2;
    private float horizontalScale = 1.0f;
    
    private String[] fontFamilyNames;
    
    private PdfViewerFont currentFont;
    
    private String fontName;
    private float fontSize;
    private int fontStyle;
    private float[] adjustments;
    
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    
    private static int STATE_4 = 4;
    
    
    private static int MODE_FIVE = 5;
    
    private static int MODE_SIX = 6;
    
    private static int STATE_8 = 8;
    
    private static int MODE_NINE = 9;
    
    private float dashPhase = 0.0f;
    
    private boolean fontFlipped;
    
    private static int FIELD_PUSH_BUTTON = 0x00010000;

    boolean active = true;


    private void showText(String text, String operator) throws PdfException
    {
        if (text.equals(""))
            return;
        float charWidth = 0;
        float totalAdjustments = 0;
        float adjustmentX = 0;
        String token = text;
        int firstChar = currentFont.firstChar;
        // Spacing values are captured once and applied to every glyph of this string.
        float oldWordSpacing = wordSpacing;
        float oldCharSpacing2 = charSpacing2;
        // A translation still pending from an earlier string is applied once before the first
        // glyph, except for the "'" operator. dashPhase is then reset so that it sums only this
        // string's advances.
        if (moveBeforeText && !operator.equals("'"))
        {
            if (currentFont.encodingType == 5)
                applyTransform(AffineTransform.getTranslateInstance(0.0,
                        dashPhase));
            else
                applyTransform(AffineTransform.getTranslateInstance(dashPhase,
                        0.0));
            
            moveBeforeText = false;
        }
        
        dashPhase = 0;
        for (int i = 0; i < token.length(); i++)
        {
            float charAdjustment = 0;
            String currentCharInString = String.valueOf(token.charAt(i));
            String charInString1 = String.valueOf(token.charAt(i));
            if (token.charAt(i) == '\uffff') // adjustment marker found
            {
                // An adjustment at adjustments[i + 1] is read only while the adjustments array is
                // longer than the text. Otherwise charAdjustment stays 0.
                if (token.length() < adjustments.length)
                    charAdjustment = adjustments[i + 1];
                if (fontFlipped)
                    adjustmentX = (0 - charAdjustment) / 1000 * -fontSize;
                else
                    adjustmentX = (0 - charAdjustment) / 1000 * fontSize;
                
                if (horizontalScale != 0)
                    adjustmentX *= horizontalScale;
                
                if (currentFont.encodingType == 5)
                    applyTransform(AffineTransform.getTranslateInstance(0.0,
                            adjustmentX));
                else
                    applyTransform(AffineTransform.getTranslateInstance(
                            adjustmentX, 0.0));
                dashPhase += adjustmentX;
                continue;
            }
            else
            {
                if (token.length() < adjustments.length)
                    charAdjustment = adjustments[i + 1];
            }
            
            int codePoint = charInString1.charAt(0);
            if (currentFont.fontType == 4)
            {
                char c = token.charAt(i);
                if ((currentFont.widths != null)
                        && (c >= 0 && c < currentFont.widths.length))
                {
                    // Entries equal to this sentinel value mean "no width given" and fall back to
                    // defaultWidth. Codes beyond the table also use defaultWidth.
                    charWidth = currentFont.widths[(int) c];
                    if (charWidth == -2.1474836E9F)
                        charWidth = currentFont.defaultWidth; //default width
                }
                else
                    charWidth = currentFont.defaultWidth; //Default Width
            }
            else if ((currentFont.fontType == 1)
                    && !currentFont.isSymbolic()
                    && !currentFont.baseFont.equalsIgnoreCase("ZapfDingbats")
                    && !currentFont.baseFont.equalsIgnoreCase("Symbol")
                    && ((currentFont.firstChar == 32) && (currentFont.widths.length == 315)))
            {
                int wd = ((PdfViewerFontType1) currentFont).getStandardWidth(token.charAt(i));
                if (wd != -1)
                    charWidth = wd;
                else
                {

                    if (codePoint < 0)
                    {
                        codePoint = 129 - (Math.abs(codePoint))
                                + 127;
                    }
                    
                    int index = 0;
                    if (codePoint >= firstChar)
                        index = codePoint - firstChar;
                    else
                        index = firstChar - codePoint;
                    
                    if ((currentFont.widths != null)
                            && (index < currentFont.widths.length))
                        charWidth = currentFont.widths[index];
                    
                    else
                        charWidth = currentFont.missingWidth;
                }
            }
            else
            {
                if (codePoint < 0)
                {
                    codePoint = 129 - (Math.abs(codePoint))
                            + 127;
                }
                
                int index = 0;
                if (codePoint >= firstChar)
                    index = codePoint - firstChar;
                else
                    index = firstChar - codePoint;
                
                if ((currentFont.widths != null)
                        && (index < currentFont.widths.length))
                    charWidth = currentFont.widths[index];
                else
                    charWidth = currentFont.missingWidth;
            }
            // Advance per glyph, in text space. For example, width 500, no adjustment, fontSize 12
            // and charSpacing2 0.5 give 500 / 1000 * 12 + 0.5 = 6.5. A horizontalScale of 0.8 then
            // gives 5.2.
            if (fontFlipped)
                adjustmentX = ((charWidth - charAdjustment) / 1000) * -fontSize
                        + oldCharSpacing2;
            else
                adjustmentX = ((charWidth - charAdjustment) / 1000) * fontSize
                        + oldCharSpacing2;
            
            // Word spacing is added only for a single space character.
            if (currentCharInString.equals(" "))
                adjustmentX += oldWordSpacing;
            
            // A horizontalScale of 0 leaves the advance unscaled rather than collapsing it to
            // zero.
            if (horizontalScale != 0)
                adjustmentX *= horizontalScale;
            
            // render mode 3 draws nothing
            if (renderMode != 3)
            {
                // With neither an AWT font nor a processor font nothing is drawn, but the advance
                // below is still applied.
                if (awtFont != null) {
					drawText(currentCharInString, brush, charWidth);
				} else if (fontProcessorFont != null) // font-processor font
				{
					drawTextAsPath(currentCharInString, brush);
				}
            }
            
            // With encodingType 5 the pen advances along y, otherwise along x. The same rule
            // applies to the marker and pending shifts above.
            if (currentFont.encodingType == 5)
                applyTransform(AffineTransform.getTranslateInstance(0.0,
                        adjustmentX));
            else
                applyTransform(AffineTransform.getTranslateInstance(adjustmentX,
                        0.0));
            dashPhase += adjustmentX;
        }
        
    }


    private void drawText(String text, PdfBrush brush, float charWidth) throws PdfException {
		float adjustmentY = 0;
		// The codes sent when fontFlipped is set are closed by the code sent at the end under the
		// same condition, so fontFlipped must not change in between.
		if (fontFlipped) {
			sendToViewer(new Integer(24));
			sendToViewer(new Integer(14));
		}
		float drawY = adjustmentY + charSpacing;
		// The viewer text gets clones, not the shared brush and pen.
		PdfBrush textBrush = (PdfBrush) brush.clone();
		if (colorSpaceName != null) {
			setDashPattern(colorSpaceName, colorSpaceValue);
		}
		PdfPen textPen = (PdfPen) pen.clone();
		Object ri = new String();
		ri = currentFont.decodeText(text);
		StringBuffer s1 = new StringBuffer();
		String str = new String((String) ri);
		// Characters above 0xFF become 0x0097, and each character is then folded into the 0xF000
		// to 0xF0FF range. For example, 'A' (0x41) becomes 0xF041.
		if (awtFont.getFamily().startsWith("Wingdings"))
        {
            for (int k = 0; k < str.length(); k++){
                char d = str.charAt(k);
                if ((int) d > 0x00FF)
                    d = 0x0097;
                s1.append((char) (((int) d) | 0xF000));
            }
			String sz1 = s1.toString();
			str = new String(sz1);
		}
		String fontName = currentFont.fontName;
		int byteCount = currentFont.byteCount;
		int tfont = currentFont.fontType;
		// The text sits at y = -charSpacing, because adjustmentY is always 0.
		PdfViewerText viewerText = new PdfViewerText(str, fontName, tfont, byteCount, fontSize, textBrush, textPen, new Point2D.Float(0.0F, -drawY), renderMode);
		sendToViewer(viewerText);
		if (fontFlipped) {
			sendToViewer(new Integer(25));
		}
    }


    private void drawTextAsPath(String text, PdfBrush brush) throws PdfException {
		float adjustmentY = 0;
		if (fontFlipped) {
			sendToViewer(new Integer(24));
			sendToViewer(new Integer(14));
		}
		float drawY = adjustmentY + charSpacing;
		PdfBrush textBrush = (PdfBrush) brush.clone();
		if (colorSpaceName != null) {
			setDashPattern(colorSpaceName, colorSpaceValue);
		}
		PdfPen textPen = (PdfPen) pen.clone();
		Shape pathShape = null;
		// Outlines are built at size 50 or larger. fontSize 12 builds at 50, and fontSize 72
		// builds at 72.
		double font_size = 50;
		if (fontSize > 50)
			font_size = fontSize;
		double ascent;
		double descent;
		double unitsPerEm = currentFont.processorFont.getUnits_per_em();
		ascent = currentFont.processorFont.getAscent();
		descent = currentFont.processorFont.getDescent();
		boolean fontNotInstalledInJVM = false;
		if (text.length() == 1) //single char
		{
			try {
				fontProcessorFont.setFontSize(font_size);
				if (currentFont.fontType == 4)
				{
					// A zero character draws no outline. The path only moves to the glyph's width.
					// For example, width 500 with unitsPerEm 1000 at size 50 gives 25.
					if (text.charAt(0) == 0)
					{
						float width = currentFont.defaultWidth;
						char c = text.charAt(0);
						if ((currentFont.widths != null)
								&& (c < currentFont.widths.length))
						{
							width = currentFont.widths[(int) c];
							if (width == -2.1474836E9F)
								width = currentFont.defaultWidth; //default width
						}
						GeneralPath gp = new GeneralPath();
						gp.moveTo((float) (width / unitsPerEm * font_size), 0);
						gp.closePath();
						pathShape = gp;
					}
					else {
                        if (currentFont instanceof PdfViewerFontType0) {
                            String Type0_str = ((PdfViewerFontType0) currentFont).getCIDToGIDMappedText(text);
                            pathShape = fontProcessorFont.getShapeForGlyphIndex(font_size, Type0_str.charAt(0), false);
                        } else
							pathShape = fontProcessorFont.getShapeForGlyphIndex(font_size, text.charAt(0), false);
					}
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && !currentFont.embedded)) {
					String[] font_name_char_array = currentFont.getGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && currentFont.embedded)
						&& (currentFont.hasDifferences)) {
					String[] font_name_char_array = currentFont.getDifferenceGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				} else if (currentFont.fontType == 2 && currentFont.embedded) {
					pathShape = fontProcessorFont.getShapeForChar(font_size,
							text.charAt(0), false);

					// When no outline is found for a non-space character, the font is reloaded
					// with FT_ENCODING_NONE and the lookup retried. If the retry succeeds, the
					// font keeps that encoding for later glyphs. If it fails, the original
					// encoding is reloaded.
					if ((pathShape == null)

							&& (text.charAt(0) != ' ')
							&& (fontProcessorFont
							.getEncoding() != FT_Encoding.FT_ENCODING_NONE)) {
						Shape shape1;
						int old_encoding = fontProcessorFont.getEncoding();
						//set the font encoding to FT_ENCODING_NONE
						reloadFont(FT_Encoding.FT_ENCODING_NONE);
						pathShape = fontProcessorFont.getShapeForChar(
								font_size, text.charAt(0),
								false);
						if (pathShape != null) {
							// a glyph equal to '.notdef' counts as missing
							shape1 = fontProcessorFont.getShapeForGlyphName(
									font_size, ".notdef",
									false);
							// A glyph whose bounds equal those of .notdef counts as missing, so
							// the retry does not draw the placeholder box.
							if (shape1 != null && shape1.getBounds().equals(
									pathShape.getBounds())) {
								pathShape = null;
								//reload back with the encoding which was set originally from the font
								reloadFont(old_encoding);
							}
						} else //reload back with the encoding which was set originally from the font
							reloadFont(old_encoding);
					}
				} else if (currentFont.fontType == 1
						&& currentFont.embedded) {
					if (currentFont.encodingType == 1
							|| currentFont.encodingType == 2) {
						String[] font_name_char_array = currentFont.getGlyphNames(text);
						pathShape = fontProcessorFont
								.getShapeForStringArray(font_size,
										font_name_char_array,
										false, true);
					} else {
						pathShape = fontProcessorFont.getShapeForChar(
								font_size, text.charAt(0),
								false);
					}
				} else
					pathShape = fontProcessorFont.getShapeForChar(font_size,
							text.charAt(0), false);

			} catch (UnsatisfiedLinkError e) {
				fontNotInstalledInJVM = true;
			} catch (PdfViewerFontProcessorException e) {
				fontNotInstalledInJVM = true;
			}
		} else //string as operand
		{
			try {
				fontProcessorFont.setFontSize(font_size);
				if (currentFont.fontType == 4)
				{
					// The width of glyph 0 is used as the spacing for the whole string. For
					// example, 600 / 1000 * 50 = 30.
					float glyphWidth = currentFont.defaultWidth;
					//check the first glyph for its width
					int ttter = 0;
					if ((currentFont.widths != null)
							&& (ttter < currentFont.widths.length))
						glyphWidth = currentFont.widths[0];

					float spacing = (float) (glyphWidth / unitsPerEm * font_size);
					if (currentFont instanceof PdfViewerFontType0) {
						String Type0_str = ((PdfViewerFontType0) currentFont).getCIDToGIDMappedText(text);
						pathShape = fontProcessorFont.getShapeForIdentityH_Text(font_size, Type0_str, false, false, spacing);
					} else
						pathShape = fontProcessorFont.getShapeForIdentityH_Text(font_size, text, false, false, spacing);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && !currentFont.embedded)) {
					String[] font_name_char_array = currentFont.getGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				}
				else if (((currentFont.encodingType == 1
						|| currentFont.encodingType == 2
						|| currentFont.hasDifferences) && currentFont.embedded)
						&& (currentFont.hasDifferences)) {
					String[] font_name_char_array = currentFont.getDifferenceGlyphNames(text);
					pathShape = fontProcessorFont
							.getShapeForStringArray(font_size,
									font_name_char_array,
									false, true);
				} else if (currentFont.fontType == 1
						&& currentFont.embedded) {
					if (currentFont.encodingType == 1
							|| currentFont.encodingType == 2) {
						String[] font_name_char_array = currentFont.getGlyphNames(text);
						pathShape = fontProcessorFont
								.getShapeForStringArray(font_size,
										font_name_char_array,
										false, true);
					} else //shape for string as operand
						pathShape = fontProcessorFont.getShapeForText(
								font_size, text,
								false, false);
				} else
					pathShape = fontProcessorFont.getShapeForText(font_size,
							text, false,
							false);
			} catch (UnsatisfiedLinkError e) {
				fontNotInstalledInJVM = true;
			} catch (PdfViewerFontProcessorException e) {
				fontNotInstalledInJVM = true;
			}
		}

		// Path text is sent between codes 2 and 3. It is shifted by the ascent first, for example
		// 900 / 1000 * 12 = 10.8 upward. With encodingType 5 it is shifted half that along x
		// instead.
		if (pathShape != null) {
			double y = (ascent / unitsPerEm) * fontSize;
			sendToViewer(new Integer(2));
			Object ri = new String();
			AffineTransform tx = null;
			if (currentFont.encodingType == 5)
				tx = AffineTransform.getTranslateInstance(-(y / 2), adjustmentY);
			else
				tx = AffineTransform.getTranslateInstance(adjustmentY, -y);
			applyTransform(tx);
			// pathShape must be a GeneralPath here, or the cast throws.
			if (horizontalScale != 1) {
				pathShape = ((GeneralPath) pathShape)
						.createTransformedShape(AffineTransform
								.getScaleInstance(horizontalScale, 1));
			}
			String fontName = currentFont.fontName;
			int byteCount = currentFont.byteCount;
			int tfont = currentFont.fontType;
			PdfViewerText viewerText = new PdfViewerText(text, pathShape,
					fontName, tfont, byteCount, fontSize, ascent,
					descent, unitsPerEm, textBrush, textPen,
					new Point2D.Float(0.0F, -drawY), renderMode);
			sendToViewer(viewerText);
			sendToViewer(new Integer(3));
		}
		// The fallback face is matched from the PDF font name, with a fixed face used when no
		// installed family matches. The size is truncated to an int, so 10.5 becomes 10.
		if (fontNotInstalledInJVM) {
			String faceName = findInstalledFontName(fontName);
			if (faceName == null || faceName.trim().equals("")) faceName = "Arial Unicode MS";
			Font awtFont = new Font(faceName, fontStyle, (int) fontSize);
			sendToViewer(awtFont);
			String ri = new String();
			ri = text;
			StringBuffer s1 = new StringBuffer();
			String str = new String((String) ri);
			// A few characters are remapped first, and then the same 0xF000 folding as in drawText
			// is applied.
			if (awtFont.getFamily().startsWith("Wingdings")) {
                for (int k = 0; k < str.length(); k++) {
                    char d = str.charAt(k);
                    switch (d) {
                        case '4':
                            d = 'P';
                            break;
                        case '8':
                            d = 'O';
                            break;
                        case 'H':
                            d = '\u00ea';
                            break;
                        case 'l':
                            d = '\u0097';
                            break;
                        case 'n':
                            d = '\u00a2';
                            break;
                        case 'u':
                            d = '\u00ae';
                            break;
                        case 'v':
                            d = '\u00e4';
                            break;
                        case '\u2022':
                            d = '\u0097';
                            break;
                        default:
                            break;
                    }
                    if (d > 0x00FF)
                        d = 0x0097;
                    s1.append((char) (((int) d) | 0xF000));
                }
				String sz1 = s1.toString();
				str = new String(sz1);
			}
			String fontName = currentFont.fontName;
			int byteCount = currentFont.byteCount;
			int tfont = currentFont.fontType;
			PdfViewerText viewerText = new PdfViewerText(str, fontName, tfont, byteCount, fontSize, textBrush, textPen,
					new Point2D.Float(0, -drawY), renderMode);
			sendToViewer(viewerText);
		}
		if (fontFlipped) {
			sendToViewer(new Integer(25));
		}
    }


    /**
     * The old processor font is disposed before loading, and the previous size is kept. If loading
     * fails, fontProcessorFont stays null, so later text in this font is not drawn as a path.
     */
    private void reloadFont(int encoding) throws PdfException
    {
        double fontSize = currentFont.getProcessorFont().getFontSize();
        fontProcessorFont = null;
        currentFont.getProcessorFont().dispose();
        //Reload a new font with the 'encoding' different from that provided by the font
        PdfViewerFontProcessorFont font = null;
        try
        {
            font = loadFont(currentFont.resourceName, fontSize, encoding);
        }
        catch (IOException exception)
        {
            handleError(exception);
        }
        if (font != null)
        {
            currentFont.processorFont = font;
            fontProcessorFont = currentFont.processorFont;
        }
    }

    private PdfViewerFontProcessorFont loadFont(String fontRef, double size,
                                  int encoding) throws IOException, PdfException
    {
        PdfDict _fonts = null;
        // The page-level font dictionary is looked up once and cached.
        if (fontDict == null)
        {
            PdfDict resources;
            resources = new PdfDict(resourceMap);
            PdfObject tempobject;
            if ((tempobject = resources.getValue(new PdfName("Font"))) != null)
            {
                tempobject = resolveObject(tempobject);

                if (tempobject != null)
                    fontDict = (PdfDict) tempobject;
            }
        }
        // The cached page fonts are used only when no form resources are on the stack. Inside a
        // form, the owning resource dictionary is searched instead.
        if ((fontDict != null) && resourceStack.isEmpty())
        {
            _fonts = fontDict;
        }
        else
        {
            // fontRef keeps its leading slash, which substring(1) drops, so "/F1" is looked up as
            // "F1".
            PdfDict t_Resource = findResourceOwner(new PdfName("Font"), new PdfName(fontRef
                    .substring(1)));
            if (t_Resource == null)
                return null;
            PdfObject tempobject = t_Resource.getValue(new PdfName("Font"));
            if (tempobject == null)
                return null;

            _fonts = (PdfDict) resolveObject(tempobject);

        }

        if (_fonts == null)
            return null;

        PdfObject temp = _fonts.getValue(new PdfName(fontRef.substring(1)));
        if (temp == null)
            return null;
        PdfObject tFontDict = resolveObject(temp);
        if (tFontDict == null)
            return null;
        if (!(tFontDict instanceof PdfDict))
            return null;
        _fonts = (PdfDict) tFontDict;
        PdfDict fontDescDict = null;
        PdfArray desFontArray = (PdfArray) resolveObject(_fonts
                .getValue(new PdfName("DescendantFonts")));
        // Composite fonts take the descriptor of their first descendant font.
        if ((desFontArray != null) && (desFontArray.getList().size() > 0))
        {
            fontDescDict = (PdfDict) resolveObject(((PdfDict) resolveObject((PdfObject) desFontArray
                    .getList().get(0))).getValue(new PdfName("FontDescriptor")));
        }
        else
        {
            fontDescDict = (PdfDict) resolveObject(_fonts
                    .getValue(new PdfName("FontDescriptor")));
        }

        PdfViewerFontProcessorFont tempFont = null;
        // Returns null unless the viewer is initialized and embedded bytes exist. Processor errors
        // also give null.
        if (PdfViewer.initialized)
        {
            byte[] bytes;
            boolean[] boolArray = new boolean[2];
            bytes = getFontFileBytes(fontDescDict, boolArray);
            if (bytes != null)
            {
                try
                {
                    PdfViewerFontProcessorStrategy strategy = createFontStrategy();
                    tempFont = new PdfViewerFontProcessorFont(strategy);
                    tempFont.createFont(currentFont.baseFont, bytes, size, depth, depth, encoding);
                }
                catch (PdfViewerFontProcessorException e)
                {
                    return null;
                }
            }
        }

        return tempFont;
    }
    
    /*
     * Returns the embedded font file bytes, or null. returnBol[0] tells whether
     * the descriptor has a font file entry, returnBol[1] whether the font name
     * carries a subset prefix.
     */
    private byte[] getFontFileBytes(PdfDict descriptor, boolean[] returnBol)
            throws IOException, PdfException
    {
        
        byte[] returnArray = null;
        if (descriptor == null)
        {
            returnBol[0] = false;
            returnBol[1] = false;
            return null;
        }
        ByteBuffer buffer = null;
        // Only the first present entry is tried, in the order FontFile, FontFile2, FontFile3. A
        // later entry is never used, even when the earlier stream cannot be read.
        PdfObject ref = (PdfObject) descriptor.entries.get(new PdfName("FontFile"));
        PdfObject ref2 = (PdfObject) descriptor.entries.get(new PdfName("FontFile2"));
        PdfObject ref3 = (PdfObject) descriptor.entries.get(new PdfName("FontFile3"));
        try
        {
            PdfObject tempobject;
            if (ref != null && !(ref instanceof PdfNull))
            {
                tempobject = resolveObject(ref);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
            else if (ref2 != null && !(ref2 instanceof PdfNull))
            {
                tempobject = resolveObject(ref2);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
            else if (ref3 != null && !(ref3 instanceof PdfNull))
            {
                
                tempobject = resolveObject(ref3);
                if (tempobject instanceof PdfStream)
                {
                    PdfStream s = (PdfStream) tempobject;
                    PdfFilter.decompress(s);
                    buffer = s.buffer;
                }
            }
        }
        catch (PdfException e)
        { // if decompression fails no bytes are returned
            buffer = null;
        }
        
        // An entry holding an explicit null still counts as embedded here.
        if (ref == null && ref2 == null && ref3 == null)// if Font not embedded
        {
            returnBol[0] = false;
            returnBol[1] = false;
        }
        else// embedded
        {
            returnBol[0] = true;
            
            PdfName fontname = (PdfName) (resolveObject(descriptor
                    .getValue(new PdfName("FontName"))));
            if (fontname != null)
            {
                String _fontname = fontname.getString();
                String prefix = "";
                int index = _fontname.indexOf('+');
                if (index != -1)
                    prefix = _fontname.substring(0, index);
                // A subset prefix is exactly six characters before '+' that toUpperCase leaves
                // unchanged. "ABCDEF+Helvetica" gives true, and "AB+Helvetica" gives false.
                // Without a FontName, returnBol[1] is left as passed in.
                if ((index == 6) && (prefix.equals(prefix.toUpperCase())))
                    returnBol[1] = true;
                else
                    returnBol[1] = false;
            }
        }
        
        if (buffer != null)
        {
            returnArray = new byte[buffer.capacity()];
            buffer.position(0);
            buffer.get(returnArray, 0, buffer.limit());
        }
        
        return returnArray;
    }
    
    /**
     * Always returns a PdfViewerFreeTypeFont strategy.
     */
    private static PdfViewerFontProcessorStrategy createFontStrategy()
    {
        PdfViewerFontProcessorStrategy strategy;
        
        strategy = new PdfViewerFreeTypeFont();
        
        return strategy;
    }
    
    private String findInstalledFontName(String fontName)
    {
        String name = "";
        // Style suffixes after the first ',' are cut, or else those after the first '-'. A leading
        // subset tag before '+' is cut too. For example, "ABCDEF+Arial,Bold" gives "Arial", and
        // "Times-Roman" gives "Times".
        int index = fontName.indexOf(",");
        if (index > 0)
            fontName = fontName.substring(0, index);
        else
        {
            index = fontName.indexOf("-");
            if (index > 0)
                fontName = fontName.substring(0, index);
        }
        index = fontName.indexOf("+");
        if (index > 0)
            fontName = fontName.substring(index + 1);
        
        // Spaces are ignored on both sides, and the comparison is case-sensitive. Returns "" when
        // no installed family matches.
        String temp = fontName.replaceAll(" ", "");
        int len;
        // The installed family list is fetched once and reused.
        if (fontFamilyNames == null)
            fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames();
        len = fontFamilyNames.length;
        for (int i = 0; i < len; i++)
        {
            String f = fontFamilyNames[i];
            String cf = f.replaceAll(" ", "");
            if (temp.compareTo(cf) == 0)
            {
                name = f;
                break;
            }
        }
        return name;
    }
    
    private void drawXObject(String xObjectKeyStr) throws IOException,
            PdfException
    {
        Map xObjectsDictMap;
        
        PdfDict t_PdfDict = findResourceOwner(new PdfName("XObject"), new PdfName(xObjectKeyStr
                .substring(1)));
        
        xObjectsDictMap = t_PdfDict.entries;
        
        PdfStream xObjectStream = null;
        Object refNumObj = null;
        Object xObjectKey = null;
        // The XObject entry may be a direct dictionary or an indirect reference to one. Only
        // entries that are indirect references are drawn.
        if ((refNumObj = xObjectsDictMap.get(new PdfName("XObject"))) != null)
        {
            if (refNumObj instanceof PdfDict)
            {
                xObjectsDictMap = ((PdfDict) refNumObj).entries;
                xObjectKey = xObjectsDictMap.get(new PdfName(xObjectKeyStr.substring(1)));
            }
            else if (refNumObj instanceof PdfIndirectReference)
            {
                PdfObject tempValue;
                PdfDict xObjectDict = null;
                tempValue = page.document.reader
                        .resolve(((PdfIndirectReference) refNumObj));
                xObjectDict = ((PdfDict) tempValue);
                
                tempValue = xObjectDict.getValue(new PdfName(xObjectKeyStr.substring(1)));
                xObjectKey = tempValue;
            }
            if (xObjectKey instanceof PdfIndirectReference)
            {
                Map dict;
                PdfName subType;
                try
                {
                    PdfObject tempObject;
                    tempObject = page.document.reader
                            .resolve(((PdfIndirectReference) xObjectKey));
                    
                    xObjectStream = (PdfStream) tempObject;
                    
                    dict = xObjectStream.dictionary.entries;
                    
                    subType = ((PdfName) dict.get(new PdfName("Subtype")));
                    // The Subtype name is compared with its leading slash.
                    if (subType.getName().equalsIgnoreCase("/Form"))
                    {
                        // Process Form.
                        
                        PdfDict formResources = xObjectStream.dictionary;
                        PdfObject rObject = resolveObject(formResources
                                .getValue(new PdfName("Resources")));
                        // The flag tells the tokenizer whether form resources were pushed for this
                        // stream. Resources are pushed only when they resolve to a dictionary.
                        boolean formResourcePushed = false;
                        if ((rObject != null) && (rObject instanceof PdfDict))
                        {
                            formResourcePushed = true;
                            resourceStack.push(rObject);
                        }
                        
                        // Filters are applied before the buffer is read, so the tokenizer gets
                        // decoded content.
                        applyFilters(xObjectStream);
                        
                        ByteBuffer buffer = xObjectStream.buffer;
                        PdfObject matrixObj_t = resolveObject(formResources
                                .getValue(new PdfName("Matrix")));
                        PdfObject BBoxObj_t = resolveObject(formResources
                                .getValue(new PdfName("BBox")));
                        // A Matrix that is absent or null selects the overload without Matrix and
                        // BBox.
                        if (matrixObj_t != null && !(matrixObj_t instanceof PdfNull))
                            // if matrix exists
                            tokenizer.processStream(buffer, matrixObj_t, BBoxObj_t,
                                    formResourcePushed);
                        else
                            tokenizer.processStream(buffer, formResourcePushed);
                        
                    }
                    else if (subType.getName().equalsIgnoreCase("/Image"))
                    { // imageObj found.
                        processImage(xObjectStream, false);
                    }
                }
                catch (Exception e)
                {
                    new PdfException(PdfMessages.getString("Image_processing_exception"));
                }
                
            }
            
        }
        
    }
}

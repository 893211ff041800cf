/*
 * Wraps a native font processor, reached through generated bindings, that turns characters, glyph
 * indices, glyph names and strings into java.awt Shapes. createFont must run first: it loads the
 * font from an in-memory buffer at a given size and resolution, then copies font-wide metrics into
 * fields that the getters expose. Every shape method is synchronized and rejects calls after
 * dispose. Each one pushes its size to the native handle, decomposes outlines into contour
 * records, replays them as GeneralPath commands and frees the native outline wrappers. The text
 * methods place glyphs left to right, shifting each by the accumulated advance plus optional
 * kerning. dispose releases the native attributes and handle once, and later shape calls throw.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.fontprocessor.FP_CharOutline;
import com.brinemex.pdfone.fontprocessor.FP_Contour;
import com.brinemex.pdfone.fontprocessor.FP_Error;
import com.brinemex.pdfone.fontprocessor.FP_FontAttributes;
import com.brinemex.pdfone.fontprocessor.FP_Handle;
import com.brinemex.pdfone.fontprocessor.FreeType;
import com.brinemex.pdfone.fontprocessor.SWIGTYPE_p_p_FP_CharOutline_;
import com.brinemex.pdfone.fontprocessor.SWIGTYPE_p_p_FP_FontAttributes_;
import com.brinemex.pdfone.fontprocessor.SWIGTYPE_p_p_FP_Handle_;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * Processes fonts used in PDF through the FreeType font processor
 *
 */
class PdfViewerFreeTypeFont implements PdfViewerFontProcessorStrategy {
	
	//VARIABLES DECLARATION
	private String name;
	/**
	 * Holds the most recently requested size. Each shape method overwrites it before the native
	 * resize, so getFontSize reports the size of the latest call.
	 */
	private double fontSize;
	/**
	 * Status of the most recent native call. Every native call overwrites it, including FP_Done in
	 * dispose.
	 */
	private int errorCode;
	/**
	 * Resolutions given at creation. They are passed again on every native size change.
	 */
	private long xRes;
	private long yRes;
	/**
	 * Handed to the native loader only; afterwards it is just reported by getEncoding.
	 */
	private int encoding;
	
	//FP_HANDLE RELATED
	private SWIGTYPE_p_p_FP_Handle_ fpHandlePtr;
	/**
	 * fpHandlePtr is the holder the native loader fills; this field is the handle read out of it,
	 * set only when loading succeeds.
	 */
	private FP_Handle fpHandle;
	
	//FP_FONTATTRIBUTES RELATED
	private boolean fontAttributesLoaded;
	/**
	 * Holder filled by the native attribute query. The struct read from it is kept so dispose can
	 * delete it.
	 */
	private SWIGTYPE_p_p_FP_FontAttributes_ fpFontAttributesPtr;
	private FP_FontAttributes fontAttributes;
	/**
	 * Metric fields copied once from the native attributes. They keep their defaults (null, zero
	 * or false) when loading the attributes fails.
	 */
	private String postscriptName;
	private String familyName;
	private String styleName;
	private int unitsPerEm;
	private short ascent;
	private short descent;
	private short leading;
	private short underscorePosition;
	private short underscoreSize;
	private int bboxXMin;
	private int bboxYMin;
	private int bboxXMax;
	private int bboxYMax;
	private float capHeight;
	private float xHeight;
	private float stemV;
	private boolean verticalDirection;
	
	
	//FLAGS
	private volatile boolean disposed;

	/**
	 * Leaves every field at its default; createFont must run before any shape method is used.
	 */
	public PdfViewerFreeTypeFont() {}

	/**
	 * Stores the parameters, loads the font and throws with the native code if loading fails. A
	 * failure while reading attributes does not throw; it is recorded only in fontAttributesLoaded
	 * and errorCode.
	 */
	@Override
	public void createFont(String fontName, byte[] fontBuffer,
			double fontSize, long xResolution, long yResolution, int encoding)
			throws PdfViewerFontProcessorException {
		this.name = fontName;
		this.fontSize = fontSize;
		this.xRes = xResolution;
		this.yRes = yResolution;
		this.encoding = encoding;
		// loadFont reports only through errorCode, so the check below depends on it.
		loadFont(fontBuffer);
		if (errorCode != FP_Error.FP_ERROR_NONE) 
			throw new PdfViewerFreeTypeException(errorCode);
		else fontAttributesLoaded = loadFontAttributes();
		// Reached only after a successful load, so a failed createFont throws before this point.
		this.disposed = false;
	}

	/**
	 * Allocates the handle holder and initialises the font from memory. The length comes from the
	 * array, so a null buffer throws NullPointerException here.
	 */
	private void loadFont(byte[] fontBuffer) {
		fpHandlePtr = FreeType.new_FP_Handlepp();			
		errorCode = FreeType.FP_InitSizeMem(fontBuffer, fontBuffer.length, this.fontSize, this.xRes, this.yRes, this.encoding, fpHandlePtr);
		// On failure fpHandle stays null and the holder stays allocated.
		if (errorCode == FP_Error.FP_ERROR_NONE)
			fpHandle = FreeType.FP_Handlepp_value(fpHandlePtr);
	}
	
	/**
	 * Needs the handle from a successful loadFont. Returns true only when the native query
	 * succeeds and yields a non-null struct.
	 */
	private boolean loadFontAttributes() {
		fpFontAttributesPtr = FreeType.new_FP_FontAttributespp();
		errorCode = FreeType.FP_GetFontAttributes(fpHandle, fpFontAttributesPtr);
		if (errorCode == FP_Error.FP_ERROR_NONE) {
			fontAttributes = FreeType.FP_FontAttributespp_value(fpFontAttributesPtr);
			if (fontAttributes != null) {
				postscriptName = fontAttributes.getPostscript_name();
				familyName = fontAttributes.getFamily_name();
				styleName = fontAttributes.getStyle_name();
				unitsPerEm = fontAttributes.getUnits_per_em();
				ascent = fontAttributes.getAscent();
				descent = fontAttributes.getDescent();
				leading = fontAttributes.getLeading();
				underscorePosition = fontAttributes.getUnderscore_position();
				underscoreSize = fontAttributes.getUnderscore_size();
				bboxXMin = fontAttributes.getBbox_x_min();
				bboxYMin = fontAttributes.getBbox_y_min();
				bboxXMax = fontAttributes.getBbox_x_max();
				bboxYMax = fontAttributes.getBbox_y_max();
				capHeight = fontAttributes.getCap_height();
				xHeight = fontAttributes.getX_height();
				stemV = fontAttributes.getStem_v();
				// True only when the native flag is exactly 1; any other value means horizontal.
				verticalDirection = fontAttributes.getVertical_direction() == 1 ? true : false;
				return true;
			}
		}			
		return false;
	}
	
	/**
	 * Throws once disposed. The field is updated before the native call, so it changes even when
	 * the native side rejects the size.
	 */
	@Override
	public synchronized void setFontSize(double newFontSize) throws PdfViewerFontProcessorException {
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = newFontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		}
	
	/**
	 * 
	 * @return Shape of a glyph
	 */
	@Override
	public synchronized Shape getShapeForChar(double fontSize, char c, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		// Returns null when the glyph has no contours, or when decomposition fails for one of the
		// control characters accepted by isWhitespace. For example, a failing tab returns null.
		// Any other failure throws with the native code.
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		FP_CharOutline charOutline;
		FP_Contour outlineContour;		
		GeneralPath gpShape = null;
		int contoursCount = 0;			
		// Gets a fresh outline holder on each call. Every exit path below frees it, including the
		// throwing one.
		SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();			
		errorCode = FreeType.FP_DecomposeOutlineChar(fpHandle, c, outlinePtr);
		if (errorCode == FP_Error.FP_ERROR_NONE) {				
			charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
			contoursCount = charOutline.getContours_count();
			if(contoursCount > 0) {
				outlineContour = charOutline.getContours();
				gpShape = new GeneralPath();
				int even_oddFill = charOutline.getEven_odd_fill();
				int reverseFill = charOutline.getReverse_fill();
				// Without either flag the path keeps GeneralPath's default non-zero winding rule.
				if (even_oddFill == 1) gpShape.setWindingRule(GeneralPath.WIND_EVEN_ODD);
				else if (reverseFill == 1) gpShape.setWindingRule(GeneralPath.WIND_NON_ZERO);
				// Contours form a sequence. getContours yields the first, and getNextContour
				// advances once per pass, for exactly contoursCount passes.
				for (int i = 0; i < contoursCount; i ++) {
					// contour types: 1 move, 2 line, 3 quadratic curve, 4 cubic curve
					switch (outlineContour.getContour_type()) {
					case 1:
						gpShape.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 2:
						gpShape.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 3:
						gpShape.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
						break;
					case 4:
						gpShape.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
						break;
					}
					// Advancing after the switch means unknown contour types are skipped without
					// losing position in the sequence.
					outlineContour = charOutline.getNextContour();
				}
				// Closed once, after all contours have been replayed.
				gpShape.closePath();
			}
			// Frees the native outline before its holder is released below.
			charOutline.delete();
		} else if (!isWhitespace(c)) { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
		FreeType.delete_FP_CharOutlinepp(outlinePtr);
		return gpShape;		
	}
	
	/**
	 * Builds one path for the whole string. Unlike getShapeForChar, any decomposition failure
	 * throws, even for control characters. For example, advances 10 and 12 without kerning place
	 * the glyphs at x 0 and x 10, and totalAdvX ends at 22.
	 */
	@Override
	public synchronized Shape getShapeForText(double fontSize, String str,
			boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException {
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		GeneralPath glyphGP = null;
		GeneralPath wordGP = new GeneralPath();
		// Starting at the origin means an empty string still returns a path holding only this move
		// and the final close.
		wordGP.moveTo(0, 0);
		float totalAdvX = 0f;
		float kerning = 0f; 
		for (int i = 0; i < str.length(); i ++) {		
			FP_CharOutline charOutline;
			FP_Contour outlineContour;			
			int contoursCount = 0;			
			SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();
			errorCode = FreeType.FP_DecomposeOutlineChar(fpHandle, str.charAt(i), outlinePtr);			
			if (errorCode == FP_Error.FP_ERROR_NONE) {				
				charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
				contoursCount = charOutline.getContours_count();
				if(contoursCount > 0) {
					outlineContour = charOutline.getContours();
					glyphGP = new GeneralPath();
					int even_oddFill = charOutline.getEven_odd_fill();
					int reverseFill = charOutline.getReverse_fill();
					if (even_oddFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_EVEN_ODD);
					else if (reverseFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_NON_ZERO);
					for (int j = 0; j < contoursCount; j ++) {
						switch (outlineContour.getContour_type()) {
						case 1:
							glyphGP.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
							break;
						case 2:
							glyphGP.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
							break;
						case 3:
							glyphGP.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
							break;
						case 4:
							glyphGP.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
							break;
						}
						outlineContour = charOutline.getNextContour();
					}
					glyphGP.closePath();
					// Appending with connect false keeps each glyph a separate subpath, shifted
					// right by the advance so far.
					wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
				} else {
					glyphGP = new GeneralPath();
					// A glyph without contours, such as a space, still adds one closed point at
					// its advance. This keeps its position in the path.
					glyphGP.moveTo(charOutline.getAdv_x(), 0f);
					glyphGP.closePath();
					//Apply transform here for current position
					wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
				}
				// Kerning is looked up only between a character and the next one, never after the
				// last character.
				if (considerKerning && i < str.length() - 1) kerning = FreeType.FP_GetKerningForChar(fpHandle, str.charAt(i), str.charAt(i + 1));
				// The advance comes from the native outline at the size just set.
				totalAdvX += (charOutline.getAdv_x() + kerning);						
				charOutline.delete();
			} else { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
			FreeType.delete_FP_CharOutlinepp(outlinePtr);
		}//end for loop
		wordGP.closePath();
		return wordGP;
	}

	/**
	 * Each entry is either a glyph name written with a leading slash or a character, of which only
	 * the first is used. A lone "/" has length 1, so it is treated as the character '/'. An empty
	 * entry makes charAt(0) throw StringIndexOutOfBoundsException.
	 */
	@SuppressWarnings("unused")
	@Override
	public synchronized Shape getShapeForStringArray(double fontSize, String[] stringArr,
			boolean considerKerning, boolean antiAliasFont)
			throws PdfViewerFontProcessorException {
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		GeneralPath glyphGP = null;
		GeneralPath wordGP = new GeneralPath();
		wordGP.moveTo(0, 0);
		float totalAdvX = 0f;
		float kerning = 0f; 
		for (int i = 0; i < stringArr.length; i ++) {		
			FP_CharOutline charOutline;
			FP_Contour outlineContour;			
			int contoursCount = 0;			
			SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();
			// entries starting with "/" are glyph names, others are characters
			if (stringArr[i].length() > 1 && stringArr[i].startsWith("/")) errorCode = FreeType.FP_DecomposeOutlineGlyphName(fpHandle, stringArr[i].substring(1), outlinePtr);
			else {
				// Only the first character counts, so an entry "ab" decomposes just 'a'.
				errorCode = FreeType.FP_DecomposeOutlineChar(fpHandle, stringArr[i].charAt(0), outlinePtr);
				// A skipped control character adds no advance, so the next glyph starts where the
				// skipped one would have.
				if (errorCode != FP_Error.FP_ERROR_NONE && isWhitespace(stringArr[i].charAt(0))) { FreeType.delete_FP_CharOutlinepp(outlinePtr); continue; }
			}
			if (errorCode == FP_Error.FP_ERROR_NONE) {				
				charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
				contoursCount = charOutline.getContours_count();
				if(contoursCount > 0) {
					outlineContour = charOutline.getContours();
					glyphGP = new GeneralPath();
					int even_oddFill = charOutline.getEven_odd_fill();
					int reverseFill = charOutline.getReverse_fill();
					if (even_oddFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_EVEN_ODD);
					else if (reverseFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_NON_ZERO);
					for (int j = 0; j < contoursCount; j ++) {
						switch (outlineContour.getContour_type()) {
						case 1:
							glyphGP.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
							break;
						case 2:
							glyphGP.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
							break;
						case 3:
							glyphGP.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
							break;
						case 4:
							glyphGP.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
							break;
						}
						outlineContour = charOutline.getNextContour();
					}
					glyphGP.closePath();
					wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
				} else {
					glyphGP = new GeneralPath();
					glyphGP.moveTo(charOutline.getAdv_x(), 0f);
					glyphGP.closePath();
					//Apply transform here for current position
					wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
				}
				// Passes both array entries unchanged to the glyph-name kerning lookup.
				if (considerKerning && i < stringArr.length - 1) kerning = FreeType.FP_GetKerningForGlyphName(fpHandle, stringArr[i], stringArr[i+1]);				
				totalAdvX += (charOutline.getAdv_x() + kerning);						
				charOutline.delete();
			} else if (errorCode != FP_Error.FP_ERROR_NONE) { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
			FreeType.delete_FP_CharOutlinepp(outlinePtr);
		}//end for loop
		wordGP.closePath();
		return wordGP;
	}

	/**
	 * Returns -1 when decomposition fails for a control character accepted by isWhitespace.
	 * Otherwise it returns the contour count, which is 0 for a glyph with an empty outline, and it
	 * throws on any other failure.
	 */
	public synchronized int getContoursCountForChar(double fontSize, char c, boolean isOpentypeFont, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		FP_CharOutline charOutline;
		int contoursCount = 0;
		SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();			
		errorCode = FreeType.FP_DecomposeOutlineChar(fpHandle, c, outlinePtr);
		// Frees the holder before the early return, since the common release below is skipped.
		if (errorCode != FP_Error.FP_ERROR_NONE && isWhitespace(c)) { FreeType.delete_FP_CharOutlinepp(outlinePtr); return -1; }
		if (errorCode == FP_Error.FP_ERROR_NONE) {				
			charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
			contoursCount = charOutline.getContours_count();			
			charOutline.delete();
		} else { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
		FreeType.delete_FP_CharOutlinepp(outlinePtr);
		return contoursCount;		
	}

	@Override
	public synchronized Shape getShapeForIdentityH_Text(double fontSize, String str, boolean considerKerning, boolean antiAliasFont, float widthWithoutKerning) throws PdfViewerFontProcessorException {
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		GeneralPath glyphGP = null;
		GeneralPath wordGP = new GeneralPath();
		wordGP.moveTo(0, 0);
		float totalAdvX = 0f;
		float kerning = 0f; 
		for (int i = 0; i < str.length(); i ++) {
			// Index 0 is never decomposed. It adds a closed point at the supplied width and
			// advances by that width, with no kerning.
			if (str.charAt(i) == 0) {
				glyphGP = new GeneralPath();
				glyphGP.moveTo(widthWithoutKerning, 0f);
				glyphGP.closePath();
				//Apply transform here for current position
				wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);	
				totalAdvX += widthWithoutKerning;
			} else {
				FP_CharOutline charOutline;
				FP_Contour outlineContour;			
				int contoursCount = 0;			
				SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();
				// The char value is widened and passed as a glyph index.
				errorCode = FreeType.FP_DecomposeOutlineGlyph(fpHandle, str.charAt(i), outlinePtr);			
				if (errorCode == FP_Error.FP_ERROR_NONE) {				
					charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
					contoursCount = charOutline.getContours_count();
					if(contoursCount > 0 && (str.charAt(i) != 0)) {
						outlineContour = charOutline.getContours();
						glyphGP = new GeneralPath();
						int even_oddFill = charOutline.getEven_odd_fill();
						int reverseFill = charOutline.getReverse_fill();
						if (even_oddFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_EVEN_ODD);
						else if (reverseFill == 1) glyphGP.setWindingRule(GeneralPath.WIND_NON_ZERO);
						for (int j = 0; j < contoursCount; j ++) {
							switch (outlineContour.getContour_type()) {
							case 1:
								glyphGP.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
								break;
							case 2:
								glyphGP.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
								break;
							case 3:
								glyphGP.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
								break;
							case 4:
								glyphGP.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
								break;
							}
							outlineContour = charOutline.getNextContour();
						}
						glyphGP.closePath();
						wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
					} else {
						glyphGP = new GeneralPath();
						glyphGP.moveTo(charOutline.getAdv_x(), 0f);
						glyphGP.closePath();
						wordGP.append(glyphGP.createTransformedShape(AffineTransform.getTranslateInstance(totalAdvX, 0f)), false);
					}
					// Kerning is requested with the two index values, through the character-based
					// lookup.
					if (considerKerning && i < str.length() - 1) kerning = FreeType.FP_GetKerningForChar(fpHandle, str.charAt(i), str.charAt(i + 1));
					totalAdvX += (charOutline.getAdv_x() + kerning);						
					charOutline.delete();
				} else { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
				FreeType.delete_FP_CharOutlinepp(outlinePtr);							
			}			
		}
		wordGP.closePath();
		return wordGP;
	}

	@Override
	public synchronized Shape getShapeForGlyphIndex(double fontSize, long glyphIndex, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		// Unlike the character and glyph-name variants, success here never returns null: an empty
		// glyph yields a point at its advance.
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		FP_CharOutline charOutline;
		FP_Contour outlineContour;		
		GeneralPath gpShape = null;
		int contoursCount = 0;			
		SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();			
		// When the fallback below runs, the same holder is refilled, and its result decides
		// success or failure.
		errorCode = FreeType.FP_DecomposeOutlineGlyph(fpHandle, glyphIndex, outlinePtr);
		// on error 15 fall back to glyph 0
		if (errorCode == 15)
			errorCode = FreeType.FP_DecomposeOutlineGlyph(fpHandle, 0L, outlinePtr);
		if (errorCode == FP_Error.FP_ERROR_NONE) {				
			charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
			contoursCount = charOutline.getContours_count();
			if(contoursCount > 0) {
				outlineContour = charOutline.getContours();
				gpShape = new GeneralPath();
				int even_oddFill = charOutline.getEven_odd_fill();
				int reverseFill = charOutline.getReverse_fill();
				if (even_oddFill == 1) gpShape.setWindingRule(GeneralPath.WIND_EVEN_ODD);
				else if (reverseFill == 1) gpShape.setWindingRule(GeneralPath.WIND_NON_ZERO);
				for (int i = 0; i < contoursCount; i ++) {
					switch (outlineContour.getContour_type()) {
					case 1:
						gpShape.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 2:
						gpShape.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 3:
						gpShape.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
						break;
					case 4:
						gpShape.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
						break;
					}
					outlineContour = charOutline.getNextContour();
				}
				gpShape.closePath();
			} else {
				// The single closed point at the advance lets callers read the glyph width from an
				// empty outline.
				gpShape = new GeneralPath();				
				gpShape.moveTo(charOutline.getAdv_x(), 0f);
				gpShape.closePath();
			}
			charOutline.delete();
		} else { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
		FreeType.delete_FP_CharOutlinepp(outlinePtr);
		return gpShape;
	}

	@Override
	public synchronized Shape getShapeForGlyphName(double fontSize, String glyphName, boolean antiAliasFont) throws PdfViewerFontProcessorException {
		// Returns null when the named glyph has no contours. It has no control-character
		// allowance, so any failure throws.
		if (disposed) throw new PdfViewerFreeTypeException(FP_Error.FP_ERROR_INVALID_HANDLE);
		this.fontSize = fontSize;
		errorCode = FreeType.FP_SetFontSize(fpHandlePtr, this.fontSize, this.xRes, this.yRes);
		if (errorCode != FP_Error.FP_ERROR_NONE)
			throw new PdfViewerFreeTypeException(errorCode);
		FP_CharOutline charOutline;
		FP_Contour outlineContour;		
		GeneralPath gpShape = null;
		int contoursCount = 0;			
		SWIGTYPE_p_p_FP_CharOutline_ outlinePtr = FreeType.new_FP_CharOutlinepp();			
		errorCode = FreeType.FP_DecomposeOutlineGlyphName(fpHandle, glyphName, outlinePtr);
		if (errorCode == FP_Error.FP_ERROR_NONE) {				
			charOutline = FreeType.FP_CharOutlinepp_value(outlinePtr);			
			contoursCount = charOutline.getContours_count();
			if(contoursCount > 0) {
				outlineContour = charOutline.getContours();
				gpShape = new GeneralPath();
				int even_oddFill = charOutline.getEven_odd_fill();
				int reverseFill = charOutline.getReverse_fill();
				if (even_oddFill == 1) gpShape.setWindingRule(GeneralPath.WIND_EVEN_ODD);
				else if (reverseFill == 1) gpShape.setWindingRule(GeneralPath.WIND_NON_ZERO);
				for (int i = 0; i < contoursCount; i ++) {
					switch (outlineContour.getContour_type()) {
					case 1:
						gpShape.moveTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 2:
						gpShape.lineTo(outlineContour.getP1_x(), outlineContour.getP1_y());
						break;
					case 3:
						gpShape.quadTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y());
						break;
					case 4:
						gpShape.curveTo(outlineContour.getP1_x(), outlineContour.getP1_y(), outlineContour.getP2_x(), outlineContour.getP2_y(), outlineContour.getP3_x(), outlineContour.getP3_y());
						break;
					}
					outlineContour = charOutline.getNextContour();
				}
				gpShape.closePath();
			} 
			charOutline.delete();
		} else { FreeType.delete_FP_CharOutlinepp(outlinePtr); throw new PdfViewerFreeTypeException(errorCode); }
		FreeType.delete_FP_CharOutlinepp(outlinePtr);
		return gpShape;
	}

	/**
	 * Runs only once, because later calls see disposed and do nothing. It releases the attributes
	 * before the handle, then nulls the references, so the handle and attribute getters return
	 * null afterwards. errorCode ends up holding the result of FP_Done.
	 */
	@Override
	public synchronized void dispose() {		
		if (!disposed) {
			// The holder is null when createFont was never called or failed while loading the
			// font.
			if (fpFontAttributesPtr != null) {
				if (fontAttributes != null) fontAttributes.delete();
				FreeType.delete_FP_FontAttributespp(fpFontAttributesPtr);
				fontAttributes = null;
				fpFontAttributesPtr = null;
			}
			errorCode = FreeType.FP_Done(fpHandle);
			FreeType.delete_FP_Handlepp(fpHandlePtr);
			fpHandle = null;
			fpHandlePtr = null;
			// Set last, so shape methods keep throwing from here on.
			this.disposed = true;
		}
	}
	
	/**
	 * Returns true only for the five control characters listed; an ordinary space (32) returns
	 * false. Callers use it to tolerate failed decompositions of these characters.
	 */
	private static boolean isWhitespace(char c) {
		boolean isWhitespace = false;
		switch (c) {
		case 8: //Backspace
		case 9: //Tabulation
		case 10: //New line
		case 12: //Form feed
		case 13: //Carriage return			
			isWhitespace = true;
			break;
		default: 
			isWhitespace = false;
			break;
		}
		return isWhitespace;
	}
	
	/**
	 * Reports the status of whichever native call ran last, from any method, including dispose.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	public String getName() {
		return this.name;
	}

	public double getFontSize() {
		return fontSize;
	}

	/**
	 * These metric getters return values copied when the font was created. They stay zero or null
	 * if the attributes failed to load.
	 */
	public short getAscent() {
		return ascent;
	}

	public int getBbox_x_max() {
		return bboxXMax;
	}

	public int getBbox_x_min() {
		return bboxXMin;
	}

	public int getBbox_y_max() {
		return bboxYMax;
	}

	public int getBbox_y_min() {
		return bboxYMin;
	}

	public float getCap_height() {
		return capHeight;
	}

	public short getDescent() {
		return descent;
	}

	public int getEncoding() {
		return encoding;
	}

	public String getFamily_name() {
		return familyName;
	}

	/**
	 * Returns the native-backed struct, which becomes null after dispose.
	 */
	public FP_FontAttributes getFontAttributes() {
		return this.fontAttributes;
	}
	
	public SWIGTYPE_p_p_FP_FontAttributes_ getFpFontAttributes_ptr() {
		return fpFontAttributesPtr;
	}

	/**
	 * Null when loading failed or after dispose.
	 */
	public FP_Handle getFpHandle() {
		return fpHandle;
	}

	public SWIGTYPE_p_p_FP_Handle_ getFpHandle_ptr() {
		return fpHandlePtr;
	}

	/**
	 * False when the native attribute query failed or returned no struct.
	 */
	public boolean isFontAttributesLoaded() {
		return fontAttributesLoaded;
	}

	public short getLeading() {
		return leading;
	}

	public String getPostscript_name() {
		return postscriptName;
	}

	public float getStem_v() {
		return stemV;
	}

	public String getStyle_name() {
		return styleName;
	}

	public short getUnderscore_position() {
		return underscorePosition;
	}

	public short getUnderscore_size() {
		return underscoreSize;
	}

	public int getUnits_per_em() {
		return unitsPerEm;
	}

	public boolean isVertical_direction() {
		return verticalDirection;
	}

	public float getX_height() {
		return xHeight;
	}

	/**
	 * Both resolutions are fixed at creation and reused on every size change.
	 */
	public long getXRes() {
		return this.xRes;
	}

	public long getYRes() {
		return this.yRes;
	}

}//end class

/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Functions of the native font library. The library is loaded by PdfViewer, never here; every
 * pointer is passed to the native side as a long.
 */
public class FreeType {

	/** True when the native side can start FreeType. */
	public final static native boolean isLoadedDllFreeType();

	public static SWIGTYPE_p_p_FP_Handle_ new_FP_Handlepp() {
		return new SWIGTYPE_p_p_FP_Handle_(new_FP_Handlepp0());
	}

	public static FP_Handle FP_Handlepp_value(SWIGTYPE_p_p_FP_Handle_ handlePtr) {
		long cPtr = FP_Handlepp_value0(SWIGTYPE_p_p_FP_Handle_.getCPtr(handlePtr));
		return (cPtr == 0) ? null : new FP_Handle(cPtr);
	}

	public static void delete_FP_Handlepp(SWIGTYPE_p_p_FP_Handle_ handlePtr) {
		delete_FP_Handlepp0(SWIGTYPE_p_p_FP_Handle_.getCPtr(handlePtr));
	}

	public static SWIGTYPE_p_p_FP_FontAttributes_ new_FP_FontAttributespp() {
		return new SWIGTYPE_p_p_FP_FontAttributes_(new_FP_FontAttributespp0());
	}

	public static FP_FontAttributes FP_FontAttributespp_value(SWIGTYPE_p_p_FP_FontAttributes_ attributesPtr) {
		long cPtr = FP_FontAttributespp_value0(SWIGTYPE_p_p_FP_FontAttributes_.getCPtr(attributesPtr));
		return (cPtr == 0) ? null : new FP_FontAttributes(cPtr);
	}

	public static void delete_FP_FontAttributespp(SWIGTYPE_p_p_FP_FontAttributes_ attributesPtr) {
		delete_FP_FontAttributespp0(SWIGTYPE_p_p_FP_FontAttributes_.getCPtr(attributesPtr));
	}

	public static SWIGTYPE_p_p_FP_CharOutline_ new_FP_CharOutlinepp() {
		return new SWIGTYPE_p_p_FP_CharOutline_(new_FP_CharOutlinepp0());
	}

	public static FP_CharOutline FP_CharOutlinepp_value(SWIGTYPE_p_p_FP_CharOutline_ outlinePtr) {
		long cPtr = FP_CharOutlinepp_value0(SWIGTYPE_p_p_FP_CharOutline_.getCPtr(outlinePtr));
		return (cPtr == 0) ? null : new FP_CharOutline(cPtr);
	}

	public static void delete_FP_CharOutlinepp(SWIGTYPE_p_p_FP_CharOutline_ outlinePtr) {
		delete_FP_CharOutlinepp0(SWIGTYPE_p_p_FP_CharOutline_.getCPtr(outlinePtr));
	}

	/**
	 * Opens a font from its bytes, sets the size in points at xRes by yRes dots per inch and
	 * selects the charmap of the FT_Encoding value; the new handle is stored in handlePtr.
	 */
	public static int FP_InitSizeMem(byte[] fontData, long length, double size, long xRes, long yRes, int encoding, SWIGTYPE_p_p_FP_Handle_ handlePtr) {
		return FP_InitSizeMem0(fontData, length, size, xRes, yRes, encoding, SWIGTYPE_p_p_FP_Handle_.getCPtr(handlePtr));
	}

	/** Sets a new size for the handle held by handlePtr. */
	public static int FP_SetFontSize(SWIGTYPE_p_p_FP_Handle_ handlePtr, double size, long xRes, long yRes) {
		return FP_SetFontSize0(SWIGTYPE_p_p_FP_Handle_.getCPtr(handlePtr), size, xRes, yRes);
	}

	public static int FP_GetFontAttributes(FP_Handle handle, SWIGTYPE_p_p_FP_FontAttributes_ attributesPtr) {
		return FP_GetFontAttributes0(FP_Handle.getCPtr(handle), SWIGTYPE_p_p_FP_FontAttributes_.getCPtr(attributesPtr));
	}

	/** Outline of a character code, looked up in the selected charmap. */
	public static int FP_DecomposeOutlineChar(FP_Handle handle, long charCode, SWIGTYPE_p_p_FP_CharOutline_ outlinePtr) {
		return FP_DecomposeOutlineChar0(FP_Handle.getCPtr(handle), charCode, SWIGTYPE_p_p_FP_CharOutline_.getCPtr(outlinePtr));
	}

	/** Outline of a glyph index; an index past the font's glyphs gives error 15. */
	public static int FP_DecomposeOutlineGlyph(FP_Handle handle, long glyphIndex, SWIGTYPE_p_p_FP_CharOutline_ outlinePtr) {
		return FP_DecomposeOutlineGlyph0(FP_Handle.getCPtr(handle), glyphIndex, SWIGTYPE_p_p_FP_CharOutline_.getCPtr(outlinePtr));
	}

	/** Outline of a glyph name, without the leading slash. */
	public static int FP_DecomposeOutlineGlyphName(FP_Handle handle, String glyphName, SWIGTYPE_p_p_FP_CharOutline_ outlinePtr) {
		return FP_DecomposeOutlineGlyphName0(FP_Handle.getCPtr(handle), glyphName, SWIGTYPE_p_p_FP_CharOutline_.getCPtr(outlinePtr));
	}

	/** Kerning of a pair of character codes, in the units of the outlines. */
	public static float FP_GetKerningForChar(FP_Handle handle, long left, long right) {
		return FP_GetKerningForChar0(FP_Handle.getCPtr(handle), left, right);
	}

	/** Kerning of a pair of entries: "/name" is a glyph name, anything else a character. */
	public static float FP_GetKerningForGlyphName(FP_Handle handle, String left, String right) {
		return FP_GetKerningForGlyphName0(FP_Handle.getCPtr(handle), left, right);
	}

	/** Closes the font and frees the handle. */
	public static int FP_Done(FP_Handle handle) {
		return FP_Done0(FP_Handle.getCPtr(handle));
	}

	private final static native long new_FP_Handlepp0();
	private final static native long FP_Handlepp_value0(long handlePtr);
	private final static native void delete_FP_Handlepp0(long handlePtr);
	private final static native long new_FP_FontAttributespp0();
	private final static native long FP_FontAttributespp_value0(long attributesPtr);
	private final static native void delete_FP_FontAttributespp0(long attributesPtr);
	private final static native long new_FP_CharOutlinepp0();
	private final static native long FP_CharOutlinepp_value0(long outlinePtr);
	private final static native void delete_FP_CharOutlinepp0(long outlinePtr);
	private final static native int FP_InitSizeMem0(byte[] fontData, long length, double size, long xRes, long yRes, int encoding, long handlePtr);
	private final static native int FP_SetFontSize0(long handlePtr, double size, long xRes, long yRes);
	private final static native int FP_GetFontAttributes0(long handle, long attributesPtr);
	private final static native int FP_DecomposeOutlineChar0(long handle, long charCode, long outlinePtr);
	private final static native int FP_DecomposeOutlineGlyph0(long handle, long glyphIndex, long outlinePtr);
	private final static native int FP_DecomposeOutlineGlyphName0(long handle, String glyphName, long outlinePtr);
	private final static native float FP_GetKerningForChar0(long handle, long left, long right);
	private final static native float FP_GetKerningForGlyphName0(long handle, String left, String right);
	private final static native int FP_Done0(long handle);

	// struct members, read by the proxy classes
	final static native void FP_FontAttributes_delete(long attributes);
	final static native String FP_FontAttributes_string_get(long attributes, int member);
	final static native int FP_FontAttributes_int_get(long attributes, int member);
	final static native float FP_FontAttributes_float_get(long attributes, int member);
	final static native void FP_CharOutline_delete(long outline);
	final static native int FP_CharOutline_int_get(long outline, int member);
	final static native float FP_CharOutline_adv_x_get(long outline);
	final static native long FP_CharOutline_contours_get(long outline);
	final static native long FP_CharOutline_next_contour(long outline);
	final static native int FP_Contour_contour_type_get(long contour);
	final static native float FP_Contour_point_get(long contour, int member);
}

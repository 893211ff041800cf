/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * The outline of one glyph as a list of FP_Contour records, read with getContours() for the
 * first and getNextContour() for each following one (null past the last). delete() frees it.
 */
public class FP_CharOutline {
	private long swigCPtr;

	FP_CharOutline(long cPtr) {
		swigCPtr = cPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			FreeType.FP_CharOutline_delete(swigCPtr);
			swigCPtr = 0;
		}
	}

	/** Number of records. */
	public int getContours_count() {
		return FreeType.FP_CharOutline_int_get(swigCPtr, 0);
	}

	/** 1 when the outline is to be filled with the even-odd rule. */
	public int getEven_odd_fill() {
		return FreeType.FP_CharOutline_int_get(swigCPtr, 1);
	}

	/** 1 when the contours run the reverse way (PostScript fonts). */
	public int getReverse_fill() {
		return FreeType.FP_CharOutline_int_get(swigCPtr, 2);
	}

	/** Advance width in pixels. */
	public float getAdv_x() {
		return FreeType.FP_CharOutline_adv_x_get(swigCPtr);
	}

	/** The first record; the next getNextContour() call returns the second. */
	public FP_Contour getContours() {
		long cPtr = FreeType.FP_CharOutline_contours_get(swigCPtr);
		return (cPtr == 0) ? null : new FP_Contour(cPtr);
	}

	public FP_Contour getNextContour() {
		long cPtr = FreeType.FP_CharOutline_next_contour(swigCPtr);
		return (cPtr == 0) ? null : new FP_Contour(cPtr);
	}
}

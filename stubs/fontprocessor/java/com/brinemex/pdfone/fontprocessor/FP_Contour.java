/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * One path command of a glyph outline: type 1 move to P1, 2 line to P1, 3 quadratic curve
 * through P1 to P2, 4 cubic curve through P1 and P2 to P3. Points are in pixels at the size and
 * resolution of the font, x to the right and y downward from the ascender line.
 */
public class FP_Contour {
	private long swigCPtr;

	FP_Contour(long cPtr) {
		swigCPtr = cPtr;
	}

	public int getContour_type() {
		return FreeType.FP_Contour_contour_type_get(swigCPtr);
	}

	public float getP1_x() {
		return FreeType.FP_Contour_point_get(swigCPtr, 0);
	}

	public float getP1_y() {
		return FreeType.FP_Contour_point_get(swigCPtr, 1);
	}

	public float getP2_x() {
		return FreeType.FP_Contour_point_get(swigCPtr, 2);
	}

	public float getP2_y() {
		return FreeType.FP_Contour_point_get(swigCPtr, 3);
	}

	public float getP3_x() {
		return FreeType.FP_Contour_point_get(swigCPtr, 4);
	}

	public float getP3_y() {
		return FreeType.FP_Contour_point_get(swigCPtr, 5);
	}
}

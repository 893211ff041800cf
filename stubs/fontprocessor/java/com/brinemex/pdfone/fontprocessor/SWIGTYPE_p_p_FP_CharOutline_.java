/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Opaque native holder of one FP_CharOutline pointer (FP_CharOutline**), made by FreeType.new_FP_CharOutlinepp()
 * and freed by FreeType.delete_FP_CharOutlinepp().
 */
public class SWIGTYPE_p_p_FP_CharOutline_ {
	private long swigCPtr;

	SWIGTYPE_p_p_FP_CharOutline_(long cPtr) {
		swigCPtr = cPtr;
	}

	static long getCPtr(SWIGTYPE_p_p_FP_CharOutline_ obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}

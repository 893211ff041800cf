/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Opaque native holder of one FP_FontAttributes pointer (FP_FontAttributes**), made by FreeType.new_FP_FontAttributespp()
 * and freed by FreeType.delete_FP_FontAttributespp().
 */
public class SWIGTYPE_p_p_FP_FontAttributes_ {
	private long swigCPtr;

	SWIGTYPE_p_p_FP_FontAttributes_(long cPtr) {
		swigCPtr = cPtr;
	}

	static long getCPtr(SWIGTYPE_p_p_FP_FontAttributes_ obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}

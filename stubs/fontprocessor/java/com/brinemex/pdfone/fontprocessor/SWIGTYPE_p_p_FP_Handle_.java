/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Opaque native holder of one FP_Handle pointer (FP_Handle**), made by FreeType.new_FP_Handlepp()
 * and freed by FreeType.delete_FP_Handlepp().
 */
public class SWIGTYPE_p_p_FP_Handle_ {
	private long swigCPtr;

	SWIGTYPE_p_p_FP_Handle_(long cPtr) {
		swigCPtr = cPtr;
	}

	static long getCPtr(SWIGTYPE_p_p_FP_Handle_ obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}

/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * An open font in the native library: its FreeType face, the font bytes and the current size.
 */
public class FP_Handle {
	private long swigCPtr;

	FP_Handle(long cPtr) {
		swigCPtr = cPtr;
	}

	static long getCPtr(FP_Handle obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}

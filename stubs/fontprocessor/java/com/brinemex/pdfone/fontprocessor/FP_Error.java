/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Result codes of the native functions. The native side also returns 15 for a glyph index
 * past the glyphs of the font, and other non-zero codes for the remaining failures.
 */
public final class FP_Error {
	public final static int FP_ERROR_NONE = 0;
	public final static int FP_ERROR_INVALID_HANDLE = 1;
}

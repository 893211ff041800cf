/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Names and metrics of an open font. Metrics are in font units, as FreeType gives them (descent
 * below the baseline is negative). delete() frees it.
 */
public class FP_FontAttributes {
	private long swigCPtr;

	FP_FontAttributes(long cPtr) {
		swigCPtr = cPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			FreeType.FP_FontAttributes_delete(swigCPtr);
			swigCPtr = 0;
		}
	}

	public String getPostscript_name() {
		return FreeType.FP_FontAttributes_string_get(swigCPtr, 0);
	}

	public String getFamily_name() {
		return FreeType.FP_FontAttributes_string_get(swigCPtr, 1);
	}

	public String getStyle_name() {
		return FreeType.FP_FontAttributes_string_get(swigCPtr, 2);
	}

	public int getUnits_per_em() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 0);
	}

	public short getAscent() {
		return (short) FreeType.FP_FontAttributes_int_get(swigCPtr, 1);
	}

	public short getDescent() {
		return (short) FreeType.FP_FontAttributes_int_get(swigCPtr, 2);
	}

	/** Distance between two baselines. */
	public short getLeading() {
		return (short) FreeType.FP_FontAttributes_int_get(swigCPtr, 3);
	}

	public short getUnderscore_position() {
		return (short) FreeType.FP_FontAttributes_int_get(swigCPtr, 4);
	}

	public short getUnderscore_size() {
		return (short) FreeType.FP_FontAttributes_int_get(swigCPtr, 5);
	}

	public int getBbox_x_min() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 6);
	}

	public int getBbox_y_min() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 7);
	}

	public int getBbox_x_max() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 8);
	}

	public int getBbox_y_max() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 9);
	}

	/** 1 when the font has vertical metrics. */
	public int getVertical_direction() {
		return FreeType.FP_FontAttributes_int_get(swigCPtr, 10);
	}

	/** From the OS/2 table; 0 when the font has none. */
	public float getCap_height() {
		return FreeType.FP_FontAttributes_float_get(swigCPtr, 0);
	}

	/** From the OS/2 table; 0 when the font has none. */
	public float getX_height() {
		return FreeType.FP_FontAttributes_float_get(swigCPtr, 1);
	}

	/** StdVW of a PostScript font; 0 for others. */
	public float getStem_v() {
		return FreeType.FP_FontAttributes_float_get(swigCPtr, 2);
	}
}

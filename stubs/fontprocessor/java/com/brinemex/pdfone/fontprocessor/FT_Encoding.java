/*
 * Stand-in for the native font library and its Java wrapper, which cannot be had. Written for
 * this project: only the members the viewer calls, with the work done by
 * stubs/fontprocessor/native/fontprocessor.c through FreeType.
 */
package com.brinemex.pdfone.fontprocessor;

/**
 * Charmap encodings, with FreeType's own values (four-letter tags), which the native side passes
 * to FT_Select_Charmap.
 */
public final class FT_Encoding {
	public final static int FT_ENCODING_NONE = 0;
	public final static int FT_ENCODING_MS_SYMBOL = 0x73796D62; // 'symb'
	public final static int FT_ENCODING_UNICODE = 0x756E6963; // 'unic'
	public final static int FT_ENCODING_ADOBE_CUSTOM = 0x41444243; // 'ADBC'
	public final static int FT_ENCODING_APPLE_ROMAN = 0x61726D6E; // 'armn'
}

package com.brinemex.pdfone;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A parsed colour space. The token processor converts colours itself from these fields
 * (colorSpaceType, subType, the ICC profile, the Indexed lookup, the colorant names and the
 * alternate function); the image classes use toRgb.
 */
class PdfViewerColorspace {

	/**
	 * 1 DeviceGray, 2 DeviceRGB, 3 DeviceCMYK, 4/5/6 Indexed over a gray/RGB/CMYK base, 16 CalGray,
	 * 17 CalRGB, 23 DeviceN, 24 ICCBased, 25 Separation, 26 Lab, 27 Pattern; 0 unknown
	 */
	int colorSpaceType;

	/**
	 * ICCBased: 7, 8, 9 for 1, 3, 4 components. Separation and DeviceN: the alternate space, 7/8/9
	 * Device Gray/RGB/CMYK, 20/21/22 ICCBased of 1/3/4 components, 12 CalGray, 11 CalRGB, 19 Lab.
	 * Pattern: 28/29/30 for an underlying space of 1/3/4 components.
	 */
	int subType;

	/** Components of one colour value; for Indexed the components of the base space */
	int numComponents;

	/** The ICC profile of an ICCBased space, decoded */
	PdfStream iccStream;

	/** Indexed: the lookup table, numComponents bytes an entry, and the highest index */
	PdfStream lookup;
	int maxIndex;

	/** Indexed: 4, 5 or 6 for a base of 1, 3 or 4 components */
	int baseType;

	/** Separation and DeviceN: the colorant names (Strings) */
	ArrayList colorantNames;

	/** True when every colorant is a process colorant of the alternate space's model */
	boolean hasColorantNames;

	/** True for a DeviceN space whose colorants are all Cyan, Magenta, Yellow or Black */
	boolean deviceN;

	/** The tint transform: a PdfFunctionSampled, a PdfFunctionExponential or null */
	Object alternateFunction;

	PdfViewerColorspace(int colorSpaceType) {
		this.colorSpaceType = colorSpaceType;
		numComponents = componentsOf(colorSpaceType);
	}

	/**
	 * A colour space given by name: the device families and Pattern.
	 */
	PdfViewerColorspace(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		this(tp.resolveColorSpace(((PdfName) csObject).getString()).colorSpaceType);
	}

	/** For the subclasses, which set the fields themselves */
	PdfViewerColorspace() {
	}

	private static int componentsOf(int type) {
		switch (type) {
		case 1:
		case 16:
			return 1;
		case 2:
		case 17:
		case 26:
			return 3;
		case 3:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Converts one colour value of this space to RGB, each component in 0..1.
	 */
	float[] toRgb(float[] c) {
		switch (numComponents) {
		case 1:
			return new float[] { clamp(c[0]), clamp(c[0]), clamp(c[0]) };
		case 3:
			return new float[] { clamp(c[0]), clamp(c[1]), clamp(c[2]) };
		case 4:
			byte[] rgb = PdfViewerImage.cmykToRgbBytes(clamp(c[0]), clamp(c[1]), clamp(c[2]), clamp(c[3]));
			return new float[] { (rgb[0] & 0xff) / 255f, (rgb[1] & 0xff) / 255f, (rgb[2] & 0xff) / 255f };
		default:
			return new float[] { 0, 0, 0 };
		}
	}

	static float clamp(float f) {
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}

	/**
	 * Resolves a colour space operand of an array (base or alternate space) through the processor.
	 */
	static PdfViewerColorspace resolveSpace(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		PdfObject o = tp.page.document.reader.resolve((PdfObject) csObject);
		if (o instanceof PdfName) {
			return tp.resolveColorSpace(((PdfName) o).getString());
		}
		return tp.getColorspace(o);
	}

	/**
	 * The subType code of a Separation or DeviceN alternate space.
	 */
	static int alternateCode(PdfViewerColorspace alt) {
		if (alt == null) {
			return 0;
		}
		switch (alt.colorSpaceType) {
		case 1:
			return 7;
		case 2:
			return 8;
		case 3:
			return 9;
		case 16:
			return 12;
		case 17:
			return 11;
		case 26:
			return 19;
		case 24:
			return alt.numComponents == 1 ? 20 : (alt.numComponents == 4 ? 22 : 21);
		default:
			return 0;
		}
	}
}

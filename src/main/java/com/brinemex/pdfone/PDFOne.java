package com.brinemex.pdfone;

/**
 * Licence state of the library. This build carries no licence, so it always
 * runs as a trial and every rendered page carries the trial watermark.
 */
public final class PDFOne {

	/**
	 * @return false: no licence is installed in this build.
	 */
	public static boolean isLicensed() {
		return false;
	}

	/**
	 * @return true: this build runs as a trial.
	 */
	public static boolean isTrial() {
		return true;
	}
}

package com.brinemex.pdfone;

import java.io.IOException;

/**
 * [/Separation name alternate tintTransform]: one colorant, read like a DeviceN space of one name.
 */
class PdfViewerColorspaceSeperation extends PdfViewerColorspaceDeviceN {

	PdfViewerColorspaceSeperation(Object csObject, PdfTokenProcessor tp) throws IOException, PdfException {
		super(csObject, tp);
		colorSpaceType = 25;
		deviceN = false;
	}
}

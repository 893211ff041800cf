package com.brinemex.pdfone;

import java.awt.image.BufferedImage;

/**
 * An image whose samples are in the stream once the general filters have run: Indexed images go
 * through the palette decoders of PdfViewerImage, all others through buildFromSamples.
 */
class PdfViewerImageType1 extends PdfViewerImage {

	PdfViewerImageType1(PdfViewerImageAttributues attributes) {
		super(attributes);
	}

	public BufferedImage constructImage() {
		super.constructImage();
		if (stream == null) {
			return null;
		}
		try {
			if (!attributes.imageMask && attributes.colorSpace.lookup != null) {
				return buildImage();
			}
			return buildFromSamples(stream.buffer);
		} catch (Exception e) {
			attributes.tokenProcessor.handleError(e);
		}
		return null;
	}
}

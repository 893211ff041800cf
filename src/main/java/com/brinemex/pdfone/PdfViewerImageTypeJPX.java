/*
 * Decodes a JPXDecode stream with a JPEG 2000 reader registered with javax.imageio and passes the
 * image to applyMasks; failures go to the token processor's handler and give null, and the reader
 * is disposed in finally.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A JPEG 2000 (JPXDecode) image, read with the JPEG 2000 plugin of javax.imageio
 * (jai-imageio-jpeg2000); the file carries its own colour space.
 */
class PdfViewerImageTypeJPX extends PdfViewerImage {

	PdfViewerImageTypeJPX(PdfViewerImageAttributues attributes) {
		super(attributes);
	}

	public BufferedImage constructImage() {
		super.constructImage();
		if (stream == null) {
			return null;
		}
		ImageReader reader = null;
		try {
			byte[] jpx = PdfFilter.bytes(stream.buffer);
			// If no JPEG 2000 reader is registered, next() throws NoSuchElementException, which
			// the catch reports.
			reader = ImageIO.getImageReadersByFormatName("jpeg2000").next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(jpx)));
			return applyMasks(reader.read(0), true);
		} catch (Exception e) {
			attributes.tokenProcessor.handleError(e);
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
		return null;
	}
}

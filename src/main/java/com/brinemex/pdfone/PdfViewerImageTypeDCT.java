/*
 * Decodes a DCTDecode stream with the javax.imageio JPEG reader, first reading its metadata for
 * the component count and the Adobe transform. Images with other than four components are read
 * whole; four-component ones are read as raw samples, turned from YCCK into CMYK when the
 * transform is 2, and handed to convertRaster. Failures go to the token processor's handler and
 * give null.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * A JPEG (DCTDecode) image, read with javax.imageio. Four-component (CMYK and YCCK) JPEGs are
 * read as a raster and converted here.
 */
class PdfViewerImageTypeDCT extends PdfViewerImage {

	PdfViewerImageTypeDCT(PdfViewerImageAttributues attributes) {
		super(attributes);
	}

	public BufferedImage constructImage() {
		super.constructImage();
		if (stream == null) {
			return null;
		}
		ImageReader reader = null;
		try {
			byte[] jpeg = PdfFilter.bytes(stream.buffer);
			ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg));
			reader = ImageIO.getImageReadersByFormatName("jpeg").next();
			reader.setInput(in);

			// The frame header gives the component count, the Adobe marker the colour transform
			int components = 3;
			// Stays -1 when there is no Adobe marker, so only an explicit transform of 2 triggers
			// the YCCK step.
			int transform = -1;
			IIOMetadata metadata = reader.getImageMetadata(0);
			Node node = metadata.getAsTree("javax_imageio_jpeg_image_1.0").getFirstChild();
			for (; node != null; node = node.getNextSibling()) {
				if (node.getNodeName().equals("markerSequence")) {
					for (Node marker = node.getFirstChild(); marker != null; marker = marker.getNextSibling()) {
						if (marker.getNodeName().equals("sof")) {
							components = Integer.parseInt(marker.getAttributes().getNamedItem("numFrameComponents").getNodeValue());
						} else if (marker.getNodeName().equals("app14Adobe")) {
							transform = Integer.parseInt(marker.getAttributes().getNamedItem("transform").getNodeValue());
						}
					}
				}
			}
			// Only the first /Decode pair is checked, so [1 0] or [1 0 1 0 ...] inverts every
			// channel.
			boolean invert = attributes.decode != null && attributes.decode.length > 1 && attributes.decode[0] > attributes.decode[1];
			if (components != 4) {
				BufferedImage image = reader.read(0);
				// RescaleOp(-1, 255) maps each sample v to 255 - v, so 40 becomes 215.
				return applyMasks(invert ? new RescaleOp(-1, 255, null).filter(image, null) : image, true);
			}

			// readRaster does no colour conversion, so all four stored channels reach the loop;
			// the copy gives a writable raster.
			Raster raster = reader.readRaster(0, null);
			WritableRaster cmyk = raster.createCompatibleWritableRaster();
			cmyk.setRect(raster);
			int[] p = new int[4];
			for (int y = 0; y < cmyk.getHeight(); y++) {
				for (int x = 0; x < cmyk.getWidth(); x++) {
					cmyk.getPixel(x, y, p);
					if (transform == 2) {
						// YCCK: Y, Cb, Cr give the complements of C, M, Y
						double yy = p[0];
						double cb = p[1] - 128;
						double cr = p[2] - 128;
						// With Y = 255 and Cb = Cr = 128, all three come out as 0; K in p[3] is
						// kept as stored.
						p[0] = 255 - clip(yy + 1.402 * cr);
						p[1] = 255 - clip(yy - 0.344136 * cb - 0.714136 * cr);
						p[2] = 255 - clip(yy + 1.772 * cb);
					}
					if (invert) {
						for (int i = 0; i < 4; i++) {
							p[i] = 255 - p[i];
						}
					}
					cmyk.setPixel(x, y, p);
				}
			}
			return applyMasks(convertRaster(cmyk), false);
		} catch (Exception e) {
			attributes.tokenProcessor.handleError(e);
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
		return null;
	}

	/**
	 * Rounds and clamps to 0..255, so -3.2 gives 0 and 254.6 gives 255.
	 */
	private static int clip(double v) {
		return v < 0 ? 0 : (v > 255 ? 255 : (int) Math.round(v));
	}
}

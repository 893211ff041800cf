package com.brinemex.pdfone;

import java.awt.Image;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

/**
 * Options a document gives the renderer: rendering hints for the Java2D graphics, image
 * smoothing, and the handler that picks fonts that are not found
 */
public class PdfRenderingOptions {

	private PdfRenderFontHandler renderFontHandler;
	private Map renderingHints = new HashMap();
	private boolean imageSmoothing;
	private int imageSmoothingAlgorithm = Image.SCALE_SMOOTH;

	/** The handler asked for fonts that are not found, or null */
	public PdfRenderFontHandler getRenderFontHandler() {
		return renderFontHandler;
	}

	public void setRenderFontHandler(PdfRenderFontHandler renderFontHandler) {
		this.renderFontHandler = renderFontHandler;
	}

	/** The hints set on the graphics before a page is drawn; empty when none are set */
	public Map getRenderingHints() {
		return renderingHints;
	}

	/** Sets the hints to draw with (RenderingHints.Key to value); null sets none */
	public void setRenderingHints(Map renderingHints) {
		this.renderingHints = renderingHints == null ? new HashMap() : renderingHints;
	}

	/** The value set for one hint, or null */
	public Object getRenderingHint(RenderingHints.Key key) {
		return renderingHints.get(key);
	}

	/** True when images are scaled with getImageSmoothingAlgorithm() before they are drawn */
	public boolean isImageSmoothing() {
		return imageSmoothing;
	}

	public void setImageSmoothing(boolean imageSmoothing) {
		this.imageSmoothing = imageSmoothing;
	}

	/** The Image.SCALE_* value images are scaled with when smoothing is on (default SCALE_SMOOTH) */
	public int getImageSmoothingAlgorithm() {
		return imageSmoothingAlgorithm;
	}

	public void setImageSmoothingAlgorithm(int imageSmoothingAlgorithm) {
		this.imageSmoothingAlgorithm = imageSmoothingAlgorithm;
	}
}

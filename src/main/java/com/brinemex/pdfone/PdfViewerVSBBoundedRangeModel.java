package com.brinemex.pdfone;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The model of a viewer's vertical scroll bar. In the single page and side by side layouts,
 * scrolling past a page (or spread) moves on to the next or previous one, and dragging the thumb
 * goes to the page under it. While the thumb is dragged, a tip beside the scroll bar shows the
 * page number and a preview of the page, as the viewer's settings ask.
 * <p>
 * The viewer moves the scroll bar itself between <code>setCanDoValueChange(false)</code> and
 * <code>setCanDoValueChange(true)</code>; the model leaves those moves alone.
 */
class PdfViewerVSBBoundedRangeModel extends DefaultBoundedRangeModel {

	private static final long serialVersionUID = 1L;

	private final PdfViewer viewer;
	private final JScrollBar scrollBar;
	private boolean canDoValueChange = true;
	/** True while the model itself moves the view, so that the moves do not repeat. */
	private boolean changingValue;

	/** The tip shown beside the scroll bar while the thumb is dragged. */
	final ScrollTip scrollTip = new ScrollTip();

	PdfViewerVSBBoundedRangeModel(PdfViewer viewer, JScrollBar scrollBar, int value, int extent, int min, int max) {
		super(value, extent, min, max);
		this.viewer = viewer;
		this.scrollBar = scrollBar;
		scrollTip.showPreview = viewer.isShowPagePreviewOnScrolling();
	}

	void setCanDoValueChange(boolean canDoValueChange) {
		this.canDoValueChange = canDoValueChange;
	}

	public void setValue(int n) {
		super.setValue(n);
		if (!canDoValueChange || changingValue || viewer.document == null || viewer.pageRenderers.isEmpty()
				|| viewer.currentPage < 1) {
			return;
		}
		int layout = viewer.getPageLayout();
		if (layout != PdfViewer.LAYOUT_SINGLE_PAGE && layout != PdfViewer.LAYOUT_SIDE_BY_SIDE) {
			return;
		}
		changingValue = true;
		try {
			if (getValueIsAdjusting()) {
				int page = viewer.getPageAtOffset(getValue());
				if (layout == PdfViewer.LAYOUT_SINGLE_PAGE) {
					viewer.scrollToPage(getValue(), page);
				} else {
					viewer.scrollToPage2(getValue(), page);
				}
			} else if (layout == PdfViewer.LAYOUT_SINGLE_PAGE) {
				viewer.scrollToPageTop(getValue());
			} else {
				viewer.scrollToAdjacentPage(getValue());
			}
			viewer.updateCurrentPage();
		} finally {
			changingValue = false;
		}
	}

	public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean adjusting) {
		super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
		if (!adjusting || viewer.document == null || viewer.pageRenderers.isEmpty()) {
			scrollTip.hideTip();
			return;
		}
		boolean showLabel = viewer.isShowPageNumberLabelOnScrolling();
		if (!showLabel && !scrollTip.showPreview) {
			scrollTip.hideTip();
			return;
		}
		int page = viewer.getPageAtOffset(getValue());
		Image preview = null;
		if (scrollTip.showPreview && page >= 1 && page <= viewer.pageRenderers.size()) {
			preview = ((PdfViewerPageRenderer) viewer.pageRenderers.get(page - 1)).preview;
		}
		scrollTip.showTip(this, page, viewer.getPageCount(), showLabel, preview);
	}

	/**
	 * The page number and preview shown beside the scroll bar.
	 */
	static class ScrollTip extends JLabel {

		private static final long serialVersionUID = 1L;

		boolean showPreview;
		private Popup popup;

		ScrollTip() {
			setOpaque(true);
			setBackground(new Color(255, 255, 225));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
					BorderFactory.createEmptyBorder(2, 4, 2, 4)));
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
		}

		void showTip(PdfViewerVSBBoundedRangeModel model, int page, int pageCount, boolean showLabel, Image preview) {
			setText(showLabel ? page + " / " + pageCount : null);
			setIcon(preview != null ? new ImageIcon(preview) : null);
			if (popup != null) {
				popup.hide();
				popup = null;
			}
			JScrollBar bar = model.scrollBar;
			if (SwingUtilities.getWindowAncestor(bar) != null && bar.isShowing()
					&& (getText() != null || getIcon() != null)) {
				// Left of the scroll bar, level with the thumb.
				Point p = bar.getLocationOnScreen();
				Dimension d = getPreferredSize();
				int range = model.getMaximum() - model.getMinimum();
				int y = range > 0 ? (int) ((long) bar.getHeight() * (model.getValue() - model.getMinimum()) / range) : 0;
				popup = PopupFactory.getSharedInstance().getPopup(bar, this, p.x - d.width - 2, p.y + y);
				popup.show();
			}
		}

		void hideTip() {
			if (popup != null) {
				popup.hide();
				popup = null;
			}
		}
	}
}

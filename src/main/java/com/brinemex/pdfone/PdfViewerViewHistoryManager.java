package com.brinemex.pdfone;

import java.util.ArrayList;

/**
 * The views a viewer visited, oldest first, with a cursor on the view shown now. Going back and
 * forward moves the cursor; adding a view drops the views after the cursor, as a browser does, and
 * the oldest views beyond the limit.
 */
class PdfViewerViewHistoryManager {

	private final ArrayList items = new ArrayList();
	private int current = -1;
	private int limit = 10;

	/** Adds a view after the current one; a view equal to the current one is not added again. */
	void addView(PdfViewerViewHistoryItem item) {
		if (current >= 0) {
			PdfViewerViewHistoryItem shown = (PdfViewerViewHistoryItem) items.get(current);
			if (shown.getPageNum() == item.getPageNum() && shown.zoom == item.zoom
					&& (shown.getLocation() == null ? item.getLocation() == null : shown.getLocation().equals(item.getLocation()))) {
				return;
			}
		}
		while (items.size() > current + 1) {
			items.remove(items.size() - 1);
		}
		items.add(item);
		current = items.size() - 1;
		trim();
	}

	boolean hasPreviousView() {
		return current > 0;
	}

	boolean hasNextView() {
		return current < items.size() - 1;
	}

	/** Moves back one view and returns it. */
	Object getPreviousView() {
		return items.get(--current);
	}

	/** Moves forward one view and returns it. */
	Object getNextView() {
		return items.get(++current);
	}

	void clear() {
		items.clear();
		current = -1;
	}

	void setHistoryItemsLimit(int limit) {
		this.limit = limit;
		trim();
	}

	int getHistoryItemsLimit() {
		return limit;
	}

	private void trim() {
		while (items.size() > limit && !items.isEmpty()) {
			items.remove(0);
			current--;
		}
		// The view shown may have been among the dropped ones; the oldest kept one takes its place,
		// or none when no view is kept.
		if (current < 0) {
			current = items.isEmpty() ? -1 : 0;
		}
	}
}

package com.brinemex.pdfone;

import java.util.LinkedList;

/**
 * First-in first-out hand-off of drawing objects between the thread that runs
 * the token processor and the thread that paints the page. It has no bound, so
 * the processor never waits; the painter waits in {@link #take()} until an
 * object arrives.
 */
class PdfViewerObjectBuffer {

	/** Objects added and not yet taken, oldest first. */
	public final LinkedList objects = new LinkedList();

	public PdfViewerObjectBuffer() {
	}

	/**
	 * Appends an object and wakes the painter if it is waiting.
	 */
	public synchronized void add(Object o) {
		objects.addLast(o);
		notifyAll();
	}

	/**
	 * Removes and returns the oldest object, waiting until one is there. If
	 * the waiting thread is interrupted, an end-of-stream object is returned
	 * so that the painter stops, and the interrupt status is kept.
	 */
	public synchronized Object take() {
		while (objects.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new PdfViewerEndOfStreamObject();
			}
		}
		return objects.removeFirst();
	}

	/**
	 * Marks the end of the objects of one content stream.
	 */
	static class PdfViewerEndOfStreamObject {
		public PdfViewerEndOfStreamObject() {
		}
	}
}

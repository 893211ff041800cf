package com.brinemex.pdfone;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The worker threads that render a viewer's pages. Page renderers queue themselves with
 * {@link #addRequest(PdfViewerPageRenderer)}; each idle worker takes the oldest request and runs
 * {@link PdfViewerPageRenderer#render()}.
 */
class PdfViewerThreadPool {

	private final LinkedList requests = new LinkedList();
	/** The renderer each worker is running, or null. */
	private final PdfViewerPageRenderer[] running;
	private boolean canProcessRequests = true;
	private boolean stopped;

	PdfViewerThreadPool(int size) {
		running = new PdfViewerPageRenderer[size];
		for (int i = 0; i < size; i++) {
			final int worker = i;
			Thread t = new Thread(new Runnable() {
				public void run() {
					work(worker);
				}
			}, "PdfViewer renderer " + (i + 1));
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Queues a renderer. Returns false when requests are refused (see
	 * {@link #setCanProcessRequests(boolean)}) or the workers have been stopped.
	 */
	synchronized boolean addRequest(PdfViewerPageRenderer renderer) {
		if (!canProcessRequests || stopped) {
			return false;
		}
		requests.addLast(renderer);
		notifyAll();
		return true;
	}

	synchronized void setCanProcessRequests(boolean canProcessRequests) {
		this.canProcessRequests = canProcessRequests;
	}

	/**
	 * Drops the queued requests and asks the renderers being run to stop. The workers stay and
	 * take the next requests.
	 */
	synchronized void stopRequestRunningWorkers() {
		for (Iterator i = requests.iterator(); i.hasNext();) {
			((PdfViewerPageRenderer) i.next()).requestDropped();
		}
		requests.clear();
		for (int i = 0; i < running.length; i++) {
			if (running[i] != null) {
				running[i].stopRendering();
			}
		}
	}

	/**
	 * Stops as {@link #stopRequestRunningWorkers()} does, then ends the worker threads; the pool
	 * takes no more requests.
	 */
	synchronized void stopRequestAllWorkers() {
		stopRequestRunningWorkers();
		stopped = true;
		notifyAll();
	}

	private void work(int worker) {
		for (;;) {
			PdfViewerPageRenderer renderer;
			synchronized (this) {
				while (requests.isEmpty() && !stopped) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (stopped) {
					return;
				}
				renderer = (PdfViewerPageRenderer) requests.removeFirst();
				running[worker] = renderer;
			}
			try {
				renderer.render();
			} finally {
				synchronized (this) {
					running[worker] = null;
				}
			}
		}
	}
}

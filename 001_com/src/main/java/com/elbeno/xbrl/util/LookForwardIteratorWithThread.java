/*
 * Filters and converts another iterator's elements like LookForwardIterator, but the search for
 * the next match runs on one shared daemon worker thread started when the class loads. An instance
 * requests a prefetch by pushing itself on the static stack. The worker pops it, calls advance
 * under its statusMonitor, marks it READY and notifies. hasNext and next wait for READY; next
 * takes the value and queues the following prefetch.
 */
package com.elbeno.xbrl.util;

import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

public class LookForwardIteratorWithThread<E,F> implements Iterator<E> {
	private enum Status {
		SIGNALED, READY
	}
	private E next = null;
	private Iterator<F> iter = null;
	private LookForwardIterator.ICheck<E, F> check = null;
	private Status status = Status.SIGNALED;
	private Object statusMonitor = new Object();

	/**
	 * A Stack, so the worker serves the most recently queued iterator first; all instances share
	 * one worker, so a slow source delays the others.
	 */
	private static Stack<LookForwardIteratorWithThread<?,?>> queue = new Stack<LookForwardIteratorWithThread<?,?>>();
	private static Object queueMonitor = new Object();
	/**
	 * Counted down once when the worker first enters its loop; constructors wait on it before
	 * queuing their first prefetch.
	 */
	private static CountDownLatch count = new CountDownLatch(1);

	private static Runnable runQueue = new Runnable() {
		@Override
		public void run() {
			LookForwardIteratorWithThread<?,?> t = null;
			while (true) {
				synchronized (queueMonitor) {
					if (count.getCount() > 0) {
						count.countDown();
					}
					try {
						while (queue.size() == 0) {
							queueMonitor.wait();
						}
						t = queue.pop();
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
				// advance runs after queueMonitor is released, so other iterators can queue
				// meanwhile, and under statusMonitor, so next and READY become visible together to
				// the waiting consumer.
				synchronized (t.statusMonitor) {
					t.advance();
					t.status = Status.READY;
					t.statusMonitor.notify();
				}
			}
		}
	};

	static {
		Thread th = new Thread(runQueue, "LookForwardIteratorWithThread");
		th.setDaemon(true);
		th.start();
	}

	public LookForwardIteratorWithThread(Iterator<F> iterator, LookForwardIterator.ICheck<E, F> check) {
		iter = iterator;
		this.check = check;
		// Wait until the worker thread is running
		try {
			count.await();
		} catch (InterruptedException e) {
			// Do nothing
		}
		signalAdvance();
	}

	/**
	 * Waits till the status is READY
	 */
	private void waitReadyStatus(boolean toSignaled) {
		synchronized (statusMonitor) {
			while (status != Status.READY) {
				try {
					statusMonitor.wait();
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
			if (toSignaled) {
				status = Status.SIGNALED;
			}
		}
	}

	private void signalAdvance() {
		synchronized (queueMonitor) {
			queue.push(this);
			queueMonitor.notify();
		}
	}

	private void advance() {
		next = null;
		F obj;
		while (iter.hasNext() && next == null) {
			obj = iter.next();
			if (check.check(obj)) {
				next = check.conv(obj);
				break;
			}
		}
	}


	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		waitReadyStatus(false);
		// Null marks the end, so a conv result of null also ends iteration.
		return next != null;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public E next() {
		waitReadyStatus(true);
		// Copied before signalAdvance because the worker overwrites next.
		E result = next;
		signalAdvance();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// The worker may already have read past the element returned by next, so the underlying
		// iterator's remove would take another one.
		throw new UnsupportedOperationException("remove is not supported while the next element is prefetched");
	}
}

package com.elbeno.xbrl.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a one-time initialization on a background (daemon) thread. Users call start() early and
 * waitInitialization() before they read what the initialization fills. If start() was never
 * called, waitInitialization() starts it. After cancel(), the initialization never runs (or its
 * thread is interrupted) and waitInitialization() returns at once. Exceptions thrown by the
 * initialization are logged.
 */
public class InitializeInThread
{
	/**
	 * The work to run once
	 */
	public interface Initializable
	{
		void initialize() throws Exception;
	}

	private static final Logger log = LogManager.getLogger(InitializeInThread.class);

	private final Initializable initializable;
	private Thread thread = null;
	private boolean bFinished = false;
	private boolean bCancelled = false;

	public InitializeInThread(Initializable initializable)
	{
		this.initializable = initializable;
	}

	/**
	 * Starts the initialization thread. Only the first call does something.
	 */
	public synchronized void start()
	{
		if (thread != null || bCancelled)
			return;
		thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					initializable.initialize();
				} catch (Throwable e) {
					log.error("Error during the initialization of " + initializable.getClass().getName(), e);
				} finally {
					synchronized (InitializeInThread.this) {
						bFinished = true;
						InitializeInThread.this.notifyAll();
					}
				}
			}
		}, "Initialize " + initializable.getClass().getName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The initialization does not run; if it is running its thread is interrupted. Waiting returns
	 * at once from now on.
	 */
	public synchronized void cancel()
	{
		bCancelled = true;
		if (thread != null && !bFinished)
			thread.interrupt();
		notifyAll();
	}

	/**
	 * Waits until the initialization has finished (starting it if needed) or was cancelled.
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public synchronized void waitInitialization() throws InterruptedException
	{
		if (bCancelled)
			return;
		if (thread == null)
			start();
		if (Thread.currentThread() == thread)
			return;
		while (!bFinished && !bCancelled)
			wait();
	}
}

/*
 * Runs one validation step over each item of an iterator, either one after another or on a shared
 * fixed pool of daemon threads, as chosen by the container's ParallelProcessing property. On first
 * parallel use, start creates the pool, its thread group and a JVM shutdown hook, sizing the pool
 * with getThreadsToUse. The hook body, or shutdown, tears them down again. All of this static
 * state is guarded by the monitor of the shutdownHook thread object. In parallel mode the caller
 * blocks until every submitted task has finished or the first failure surfaces.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.rs.lic.LicenseVerificationException;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class XBRLParallelValidation {

	private static Logger log = Logger.getLogger(XBRLParallelValidation.class);
	/**
	 * Read under the lock in validateInParallel. start checks it again under the lock, so the
	 * pool is created only once.
	 */
	private static boolean bValidationThreadsInitialized = false;

	/**
	 * One validation step for one item; how an exception it throws is handled depends on the mode
	 * validateInParallel picks.
	 */
	public static interface ValidationCode<T> {
		public void validate(T t, XBRLValidationReport vr) throws Exception;
	}

	/**
	 * Created in start and set back to null by the teardown, so it is usable only while
	 * bValidationThreadsInitialized is true.
	 */
	private static ExecutorService executor;
	private static ThreadGroup tg = null;

	/**
	 * Stops the validation executor and its thread group. Also registered as JVM shutdown hook.
	 */
	private static Thread shutdownHook = new Thread(new Runnable() {

		@Override
		public void run() {
			// Takes the same lock as start and validateInParallel, so teardown cannot overlap the
			// submission of tasks.
			synchronized (shutdownHook) {
				boolean bNoTimeoutInJoin = true;
				if (executor != null) {
					executor.shutdown();
					try {
						// Waits up to five seconds for queued and running tasks; only an
						// interrupt, not running out of time, clears bNoTimeoutInJoin.
						executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						log.error("Timeout while shutdown of validation thread group", e);
						bNoTimeoutInJoin = false;
					}
					executor = null;
				}
				bValidationThreadsInitialized = false;
				try {
					// The group is not destroyed after an interrupt; ThreadGroup.destroy throws
					// while threads are still active, and the catch below logs that.
					if ((tg != null) && bNoTimeoutInJoin) {
						tg.destroy();
					}
				} catch (Exception e) {
					log.error("Ending validation thread group", e);
				}
				tg = null;
			}
		}
	}, "DaemonTasks-3");

	/**
	 * Takes the shutdownHook lock and checks the flag inside it, so repeated calls create the pool
	 * once.
	 */
	private static void start(DTSContainer c) {
		synchronized (shutdownHook) {
			if (!bValidationThreadsInitialized) {
				int threads = getThreadsToUse(c);
				// Every teardown sets tg to null, so each restart after a teardown builds a new
				// group here.
				if (tg == null) {
					tg = new ThreadGroup("RS-XBRL-Validation-Thread-Group");
					tg.setMaxPriority(Thread.MAX_PRIORITY);
				}
				executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {

					// Numbers the threads of this pool RS-XBRL-Validation-1, -2 and so on.
					private int thCount = 1;

					/**
					 * Constructs a new daemon thread in the validation thread group.
					 *
					 * @param r
					 *            a runnable to be executed by new thread instance
					 * @return constructed thread
					 */
					@Override
					public Thread newThread(Runnable r) {
						Thread th = new Thread(tg, r, "RS-XBRL-Validation-" + thCount);
						thCount++;
						// Daemon threads do not keep the JVM alive once all other threads have
						// ended.
						th.setDaemon(true);
						th.setPriority(Thread.MAX_PRIORITY);
						return th;
					}
				});
				shutdownHook.setDaemon(true);
				// Registered together with the pool so that JVM exit tears it down; shutdown()
				// unregisters it, which lets a later start register it again.
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				bValidationThreadsInitialized = true;
			}
		}
	}

	/**
	 * Runs the teardown in the calling thread and removes the hook, so the next parallel
	 * validation starts a fresh pool.
	 */
	public static void shutdown() {
		synchronized (shutdownHook) {
			shutdownHook.run();
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
	}

	/**
	 * Returns at once for an empty iterator. A missing ParallelProcessing property parses as false
	 * and selects the sequential path.
	 */
	public static <T> void validateInParallel(final Iterator<? extends T> it, final ValidationCode<? super T> code, final XBRLValidationReport report) {
		if (!it.hasNext())
			return;
		boolean bParallel = Boolean.parseBoolean(report.getContainer().getProperties().getProperty("http://www.reportingstandard.com/ParallelProcessing"));
		if (bParallel) {
			List<Future<Void>> futureTasks = new LinkedList<>();
			boolean bWarnedAboutInterruption = false;
			// Tasks are submitted under the lock so the pool cannot be torn down in the middle of
			// the loop; waiting for their results happens outside it.
			synchronized (shutdownHook) {
			if (!bValidationThreadsInitialized) {
				start(report.getContainer());
			}
			for (final T item : GeneralIterable.asIterator(it)) {
				try {
					futureTasks.add(executor.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							code.validate(item, report);
							return null;
						}
					}));
				} catch (XFRuntimeException e) {
					Throwable cause = e.getCause();
					if ((cause instanceof ConcurrentModificationException) || (cause instanceof InterruptedException)) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}

			try {
				// Waits in submission order. The first failing task ends the wait, while the tasks
				// still queued keep running in the pool.
				for (Future<Void> task : futureTasks) {
					task.get();
				}
			} catch (InterruptedException | ExecutionException ie) {
				// An XBRLRuntimeException cause is rethrown unchanged, and a concurrent
				// modification wrapped in an XFRuntimeException becomes the localised interruption
				// message. Anything else, including an interrupt of this thread, is wrapped in a
				// RuntimeException.
				if (ie instanceof ExecutionException) {
					Throwable cause = ie.getCause();
					if ((cause instanceof XFRuntimeException) && (((XFRuntimeException) cause).getCause() instanceof ConcurrentModificationException)) {
						bWarnedAboutInterruption = true;
					} else if (cause instanceof XBRLRuntimeException) {
						throw (XBRLRuntimeException) cause;
					}
				}
				if (bWarnedAboutInterruption) {
					throw new RuntimeException(Messages.getString("XBRLParallelValidation.validationInterrupted")); //$NON-NLS-1$
				} else
					throw new RuntimeException(ie);
			}
		} else {
			// The sequential path prints and skips each failure, so one bad item does not stop the
			// rest; in the parallel path a failure ends the call with an exception.
			for (T item : GeneralIterable.asIterator(it)) {
				try {
					code.validate(item, report);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Get the maximum number of threads to use for a given runtime environment.
	 * <p>
	 * Limited by the available processors, the number allowed by the license and the configured number of parallel processors.
	 */
	private static int getThreadsToUse(DTSContainer c) {
		int processorsAvailable = Runtime.getRuntime().availableProcessors();
		int maxProcessorsAllowedByLicense = Integer.MAX_VALUE;
			
		final int maxPossibleProcessors = processorsAvailable>1 ? processorsAvailable : 1; // Minimum is 1
		// At this point the license cap is still Integer.MAX_VALUE, so limit equals the processor
		// count; the cap is applied again after it has been read.
		int limit = Math.min(maxPossibleProcessors, maxProcessorsAllowedByLicense);
		try {
			String maxProcessorsInLicense = Platform.getVerifier().getFeature("MAXPROCESSORS");
			if (maxProcessorsInLicense != null) {
				try {
					maxProcessorsAllowedByLicense = Integer.parseInt(maxProcessorsInLicense);
				} catch (NumberFormatException nfe) {
					log.error("Cannot parse '" + maxProcessorsInLicense + "' to integer ", nfe);
				}
			}
		} catch (LicenseVerificationException e) {
			// No valid license?
			maxProcessorsAllowedByLicense = 1;
		}
		// Example: with 8 processors, license feature "4" and ParallelProcessors "6", limit
		// becomes 4 and processors 6, giving 4 threads. With no MAXPROCESSORS feature, the cap
		// stays at Integer.MAX_VALUE and the processor count decides.
		limit = Math.min(maxProcessorsAllowedByLicense, limit); 
		String parallelProcessors = c.getProperties().getProperty("http://www.reportingstandard.com/ParallelProcessors");
		// Without a ParallelProcessors property, or when it does not parse, the license value is
		// used, and the final min brings it down to the limit.
		int processors = maxProcessorsAllowedByLicense;
		if (parallelProcessors != null) {
			try {
				processors = Integer.parseInt(parallelProcessors);
			} catch (NumberFormatException nfe) {
				log.error("Cannot parse '" + parallelProcessors + "' to integer");
			}
		}
		return Math.min(processors, limit);
	}
}

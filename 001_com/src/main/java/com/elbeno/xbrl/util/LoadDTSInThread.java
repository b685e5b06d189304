/*
 * Loads XBRL documents into a DTS container as a Runnable and reports progress, errors and the
 * outcome to GUI callbacks. Each constructor records one input (a file name, one Source or a URI
 * array) and builds the container. The container is either fresh, with its processor sequence
 * adjusted by prepareExtraProperties, or compatible with an existing one. The constructor then
 * attaches the progress bar and announces the container through dtsCreated. run loads, validates
 * only a fully loaded container, moves the container aside on failure and finally sends
 * loadingFinished with a status that the getters complement.
 */
package com.elbeno.xbrl.util;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasReceiveXBRLLoadingEvents;
import com.elbeno.xbrl.gui.interfaces.HasReceiveXBRLLoadingEvents.LoadingStatus;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.net.URI;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;
import javax.xml.transform.Source;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoadDTSInThread implements Runnable {

    /** 
      * Name of the DTS name property
      */
    public static final String DTS_NAME_PROPERTY = "com.elbeno.xbrl.properties.dts_name_property";

	/**
	 * When true, run asks the report to throw its exceptions after validation instead of handing
	 * it to showErrors.
	 */
	private boolean bErrorsAsExceptions;
	private boolean bWarningsAsExceptions;
	/**
	 * Each constructor sets at most one of files and sources; run loads files when it is non-null,
	 * otherwise sources, and reports an error when both are null.
	 */
	private URI[] files = null;
	private Source[] sources = null;

	/** The log handler */
	private Appender logHandler;

	/** The minimal level for logging */
	private Level level;

	/**
	 * On the typed error paths run moves the container from dts to dtsWithErrors so it can still
	 * be inspected; the catch-all path clears dts without setting dtsWithErrors.
	 */
	private DTSContainer dts = null;
	private DTSContainer dtsWithErrors = null;
	/**
	 * Documents returned by dts.load; stays null until run has loaded them.
	 */
	private XBRLDocument[] doc = null;
	private DTSLoadingBarInterface bar = null;
	private XBRLValidationReport valReport = null;
	private HasErrorsHandler errorHandler;
	private HasReceiveXBRLLoadingEvents sendEventsTo = null;
	private Properties extraProperties = null;

	public LoadDTSInThread(String file, boolean addXBRL, boolean addDimensions, boolean errorsAsExceptions, boolean warningsAsExceptions,
	        Appender logHandler, Level level, DTSLoadingBarInterface bar, HasErrorsHandler errorHandler,
	        HasReceiveXBRLLoadingEvents sendEventsTo, Properties p, DTSContainer exiting) throws LicenseVerificationException {

		this.files = new URI[1];
		this.sendEventsTo = sendEventsTo;
		this.extraProperties = p;
		if (file.startsWith("xbrl:")) {
			file = URITools.resolveXBRLScheme(file);
		}
		// URI.create rejects strings such as "my report.xml" because of the space, so those are
		// treated as local paths and turned into absolute file: URIs through File.toURI.
		try {
			this.files[0] = URI.create(file);
		} catch (IllegalArgumentException e) {
			this.files[0] = new File(file).toURI();
		}
		this.bErrorsAsExceptions = errorsAsExceptions;
		this.bWarningsAsExceptions = warningsAsExceptions;
		this.logHandler = logHandler;
		this.level = level;
		this.bar = bar;
		this.errorHandler = errorHandler;
		// Without an existing container a fresh one gets the requested processors. Otherwise the
		// new container copies the existing configuration and properties, p's entries are put
		// afterwards so they override, and addXBRL and addDimensions are not applied.
		if (exiting == null) {
			// Set the property for adding the processor and everything is done
			dts = DTSContainer.newEmptyContainer(prepareExtraProperties(p, addXBRL, addDimensions));
		} else {
			Properties np = new Properties();
			np.putAll(exiting.getProperties());
			if (p != null) {
				np.putAll(p);
			}
			dts = DTSContainer.newCompatibleContainer(exiting.getConfiguration(), np);
		}
		// The bar is registered before dtsCreated, so listeners receive a container already wired
		// to it, before any loading starts.
		dts.registerBar(bar);
		if (sendEventsTo != null) {
			sendEventsTo.dtsCreated(dts);
		}
	}

	/**
	 * Same setup as the file-name constructor but for one Source; files stays null, so run loads
	 * from sources.
	 */
	public LoadDTSInThread(Source source, boolean addXBRL, boolean addDimensions, boolean errorsAsExceptions, boolean warningsAsExceptions,
	        Appender logHandler, Level level, DTSLoadingBarInterface bar, HasErrorsHandler errorHandler,
	        HasReceiveXBRLLoadingEvents sendEventsTo, Properties p, DTSContainer exiting) throws LicenseVerificationException {

		this.sources = new Source[1];
		this.sources[0] = source;
		this.sendEventsTo = sendEventsTo;
		this.extraProperties = p;
		this.bErrorsAsExceptions = errorsAsExceptions;
		this.bWarningsAsExceptions = warningsAsExceptions;
		this.logHandler = logHandler;
		this.level = level;
		this.bar = bar;
		this.errorHandler = errorHandler;
		if (exiting == null) {
			// Set the property for adding the processor and everything is done
			dts = DTSContainer.newEmptyContainer(prepareExtraProperties(p, addXBRL, addDimensions));
		} else {
			Properties np = new Properties();
			np.putAll(exiting.getProperties());
			if (p != null) {
				np.putAll(p);
			}
			dts = DTSContainer.newCompatibleContainer(exiting.getConfiguration(), np);
		}
		dts.registerBar(bar);
		if (sendEventsTo != null) {
			sendEventsTo.dtsCreated(dts);
		}
	}

	/**
	 * The array is kept as given; a null array leaves both inputs null, which run reports as error
	 * 801 with no documents to load.
	 */
	public LoadDTSInThread(URI[] files, boolean addXBRL, boolean addDimensions, boolean errorsAsExceptions,
	        boolean warningsAsExceptions, Appender handler, Level level, DTSLoadingBarInterface bar,
	        HasErrorsHandler errorHandler, HasReceiveXBRLLoadingEvents sendEventsTo, Properties p, DTSContainer exiting)
	                throws LicenseVerificationException {

		this.files = files;
		this.sendEventsTo = sendEventsTo;
		this.extraProperties = p;
		this.bErrorsAsExceptions = errorsAsExceptions;
		this.bWarningsAsExceptions = warningsAsExceptions;
		this.logHandler = handler;
		this.level = level;
		this.bar = bar;
		this.errorHandler = errorHandler;
		if (exiting == null) {
			// Set the property for adding the processor and everything is done
			dts = DTSContainer.newEmptyContainer(prepareExtraProperties(p, addXBRL, addDimensions));
		} else {
			Properties np = new Properties();
			np.putAll(exiting.getProperties());
			if (p != null) {
				np.putAll(p);
			}
			dts = DTSContainer.newCompatibleContainer(exiting.getConfiguration(), np);
		}
		dts.registerBar(bar);
		if (sendEventsTo != null) {
			sendEventsTo.dtsCreated(dts);
		}
	}

	/**
	 * Adds XBRL21Core and/or XBRLDimensions to the comma-separated processors-sequence property; a
	 * non-null p is changed in place and returned, null yields a new object. With both flags and
	 * no property the value becomes "XBRL21Core,XBRLDimensions"; with only addDimensions and no
	 * property it is just "XBRLDimensions".
	 */
	private Properties prepareExtraProperties(Properties p, boolean addXBRL, boolean addDimensions) {
		if (p == null) {
			p = new Properties();
		}

		// Get the processors
		String processors = p.getProperty("http://www.reportingstandard.com/properties/processors-sequence");

		if (addXBRL) {
			if (processors == null) {
				processors = "XBRL21Core";
			} else {
				// Is it set already?
				if (!processors.contains("XBRL21Core")) {
					processors = "XBRL21Core" + "," + processors;
				}
			}
			// Overwrite the old processors
			p.setProperty("http://www.reportingstandard.com/properties/processors-sequence", processors);
		}

		if (addDimensions) {
			if (processors == null) {
				processors = "XBRLDimensions";
			} else {
				// Is it set already?
				if (!processors.contains("XBRLDimensions")) {
					// Rebuilds the list from trimmed tokens, inserting XBRLDimensions right after
					// XBRL21Core: "Custom,XBRL21Core,Other" becomes
					// "Custom,XBRL21Core,XBRLDimensions,Other".
					StringTokenizer processorsTokens = new StringTokenizer(processors, ",");
					StringBuilder correctProcessors = new StringBuilder();
					boolean added = false;

					// We need to reposition that
					while (processorsTokens.hasMoreTokens()) {
						String tok = processorsTokens.nextToken().trim();
						if (tok.equals("XBRL21Core")) {
							if (correctProcessors.length() > 0) {
								correctProcessors.append(",");
							}
							correctProcessors.append("XBRL21Core");
							correctProcessors.append(",");
							correctProcessors.append("XBRLDimensions");
							added = true;
						} else {
							if (correctProcessors.length() > 0) {
								correctProcessors.append(",");
							}
							correctProcessors.append(tok);
						}
					}
					// Check if added ...
					if (!added) {
						if (correctProcessors.length() > 0) {
							correctProcessors.append(",");
						}
						correctProcessors.append("XBRL21Core");
						correctProcessors.append(",");
						correctProcessors.append("XBRLDimensions");
					}
					processors = correctProcessors.toString();
				}
			}
			// Overwrite the old processors
			p.setProperty("http://www.reportingstandard.com/properties/processors-sequence", processors);
		}
		return p;
	}

	@Override
    public void run() {
		// Every branch below assigns a result; the value is sent to loadingFinished only after the
		// finally cleanup.
		LoadingStatus status = LoadingStatus.LOADING_RESULT_UNDEFINED;

		// Attach the log handler
		Logger log = Logger.getLogger("com.elbeno.xbrl");
		if (logHandler != null) {
			log.addAppender(logHandler);
		}
		log.setLevel(level);

		// Show the progress bar
		boolean bWasVisible = true;
		if (bar != null) {
			bWasVisible = bar.isVisible();
			if (!bWasVisible) {
				bar.setVisible(true);
			}
			bar.setMessage(Messages.getString("LoadDTSInThread.StartingDTSLoading"), null); //$NON-NLS-1$
		}

		// Start loading
		try {
			// Created before the input check so every error path below can add to it and pass it
			// to errorHandler.
			valReport = new XBRLValidationReport(dts);
			if (files == null && sources == null) {
				// Something wrong
				if (bar != null) {
					bar.setVisible(false);
				}
				String msg = Messages.getString("LoadDTSInThread.NoDocumentsToLoad"); //$NON-NLS-1$
				log.log(Level.ERROR, msg);
				valReport.addException(new XBRLValidationException(801, msg));
				errorHandler.showErrors(valReport);
				dts.registerBar(null);
				dtsWithErrors = dts;
				dts = null;
				status = LoadingStatus.LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION;
			} else {
				if (files != null) {
					doc = dts.load(files);
				} else if (sources != null) {
					doc = dts.load(sources);
				}

				// Check the load result
				if (doc == null || dts.getStatus() == DTSContainer.Status.ERROR) {
					valReport.merge(dts.getValidationReport());
					errorHandler.showErrors(valReport);
					dts.registerBar(null);
					dtsWithErrors = dts;
					dts = null;
					// Show the progress bar
					if (bar != null) {
						bar.setMessage(Messages.getString("LoadDTSInThread.OperationInterrupted"), null); //$NON-NLS-1$
						bar.setStopable(null);
					}
				} else {
					// Finish this here. Signal the bar that it can no longer be stopped
					if (bar != null) {
						bar.setStopable(null);
					}

					// Validate
					if (dts.getStatus() == DTSContainer.Status.LOADED) {
						valReport.merge(dts.validate());
						if (bar != null) {
							bar.setMessage(Messages.getString("LoadDTSInThread.ValidationFinished"), null); //$NON-NLS-1$
						}

						// Whatever throwExceptions throws is handled by the catch blocks below,
						// which then move the container to dtsWithErrors.
						if (bErrorsAsExceptions) {
							valReport.throwExceptions();
						} else if (valReport.getExceptionsCount() > 0) {
							// The container stays loaded, and the errors still reach the user.
							errorHandler.showErrors(valReport);
						}
						if (bWarningsAsExceptions) {
							valReport.inconsistenciesAsExceptions();
						}
					}
				}
				// A failed load has left dts null and gives MAYBE_INTERRUPTED; a LOADED container
				// gives SUCCESS; any other status also gives MAYBE_INTERRUPTED.
				status = dts == null ? LoadingStatus.LOADING_RESULT_ERROR_MAYBE_INTERRUPTED
				        : (dts.getStatus() == DTSContainer.Status.LOADED ? LoadingStatus.LOADING_RESULT_SUCCESS
				                : LoadingStatus.LOADING_RESULT_ERROR_MAYBE_INTERRUPTED);
			}
		} catch (XBRLRuntimeException e) {
			// Each typed catch hides the bar, logs the documented message and adds an error to the
			// report: the exception's own code, code 510 for discovery, or the validation
			// exception itself. It then shows the report and records its own status.
			if (bar != null) {
				bar.setVisible(false);
			}
			String msg = XBRLValidationException.documentException(e);
			log.log(Level.ERROR, msg);
			valReport.addException(new XBRLValidationException(e.getCode(), e));
			errorHandler.showErrors(valReport);
			// dts can already be null here when the exception came after a failed load had moved
			// the container.
			if (dts != null) {
				dts.registerBar(null);
			}
			dtsWithErrors = dts;
			dts = null;
			status = LoadingStatus.LOADING_RESULT_ERROR_XBRLRUNTIMEEXCEPTION;
		} catch (DTSDiscoveryException e) {
			if (bar != null) {
				bar.setVisible(false);
			}
			String msg = XBRLValidationException.documentException(e);
			log.log(Level.ERROR, msg);
			valReport.addException(new XBRLValidationException(510, e));
			errorHandler.showErrors(valReport);
			dts.registerBar(null);
			dtsWithErrors = dts;
			dts = null;
			status = LoadingStatus.LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION;
		} catch (XBRLValidationException e) {
			if (bar != null) {
				bar.setVisible(false);
			}
			String msg = XBRLValidationException.documentException(e);
			log.log(Level.ERROR, msg);
			valReport.addException(e);
			errorHandler.showErrors(valReport);
			dts.registerBar(null);
			dtsWithErrors = dts;
			dts = null;
			status = LoadingStatus.LOADING_RESULT_ERROR_XBRLVALIDATIONEXCEPTION;
		} catch (final Exception e) {
			if (bar != null) {
				bar.setVisible(false);
			}
			// Unexpected exceptions are shown in a dialog queued on the Swing event thread through
			// invokeLater; this path neither fills the report nor sets dtsWithErrors.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
	            public void run() {
			        ExceptionDialog.showMessage(e);
		         }
			});
			if (dts != null) {
				dts.registerBar(null);
				dts = null;
			}
			status = LoadingStatus.LOADING_RESULT_ERROR_OTHEREXCEPTION;
		} finally {
			// Runs on every path: the appender is removed, a bar hidden before run is hidden
			// again, a surviving container releases the bar, and the bar loses its stop control.
			if (logHandler != null) {
				// remove the log handler
				log.removeAppender(logHandler);
			}
			if (!bWasVisible && bar != null) {
				bar.setVisible(false);
			}
			if (dts != null) {
				dts.registerBar(null);
			}

			if (bar != null) {
				bar.setStopable(null);
			}
		}
		// Sent after cleanup, so getDts, getDTSWithErrors and getValidationReport already hold
		// their final values when the listener reacts.
		if (sendEventsTo != null) {
			sendEventsTo.loadingFinished(this, status);
		}
	}

	/**
	 * Returns the first loaded document, or null when nothing was loaded or the array is empty.
	 */
	public XBRLDocument getDoc() {
		if (doc == null) {
			return null;
		}
		if (doc.length == 0) {
			return null;
		}
		return doc[0];
	}

	/**
	 * Unlike getDoc(), these need a loaded array: with doc null they throw NullPointerException,
	 * and an index outside 0 to getDocs()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public XBRLDocument getDoc(int index) {
		return doc[index];
	}

	public int getDocs() {
		return doc.length;
	}

	public XBRLDocument[] getDocsArray() {
		return doc;
	}

	public DTSContainer getDts() {
		return dts;
	}

	public DTSContainer getDTSWithErrors() {
		return dtsWithErrors;
	}

	public XBRLValidationReport getValidationReport() {
		return valReport;
	}

	/**
	 * Returns the properties given to the constructor, which prepareExtraProperties may have
	 * changed in place.
	 */
	public Properties getProperties() {
		return extraProperties;
	}
}

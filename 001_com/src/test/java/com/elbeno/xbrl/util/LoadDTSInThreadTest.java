/*
 * Checks loading a DTS on a background thread. Window records what the loader tells its listener,
 * its error handler and its progress bar, so the tests can assert the final status, the container
 * handed over, the reports shown and the sequence of progress messages. Window.load runs a
 * LoadDTSInThread job on a new thread and waits at most 30 seconds for it. The tests then read the
 * results from both the job and the Window. The properties argument sets the processors sequence,
 * which the loader completes with XBRLDimensions when it is missing.
 */
package com.elbeno.xbrl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasReceiveXBRLLoadingEvents;
import com.elbeno.xbrl.gui.interfaces.Stopable;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.rs.lic.TestLicence;

/**
 * A DTS loaded in a background thread, as the desktop windows do, reporting to its listener, its error
 * handler and its progress bar.
 */
public class LoadDTSInThreadTest {

	@BeforeClass
	public static void licensed() {
		TestLicence.grant("API", "XBRL21", "XDT");
	}

	/** Listener, error handler and progress bar of one load, recording what they are told. */
	static class Window implements HasReceiveXBRLLoadingEvents, HasErrorsHandler, DTSLoadingBarInterface {
		/**
		 * The container passed to dtsCreated, whether or not the load succeeds.
		 */
		DTSContainer created;
		LoadingStatus finished;
		/**
		 * Each report passed to showErrors, in order; a successful load leaves the list empty.
		 */
		List<XBRLValidationReport> shown = new ArrayList<>();
		/**
		 * Progress bar events in order: each message title, plus "visible=" entries when the bar
		 * is shown or hidden.
		 */
		List<String> bar = new ArrayList<>();
		boolean visible;

		/**
		 * Receives the final status of the load.
		 */
		public void loadingFinished(LoadDTSInThread t, LoadingStatus stat) {
			finished = stat;
		}

		public void dtsCreated(DTSContainer currentDTS) {
			created = currentDTS;
		}

		public void showErrors(XBRLValidationReport results) {
			shown.add(results);
		}

		public XBRLValidationReport getValidationReport() { return null; }
		public void setExtraErrorsReport(XBRLValidationReport report) { }
		public XBRLValidationReport validateDTS(XBRLInstance xbrlInstance) { return null; }
		public XBRLAssertionResult getUserSelectedAssertionResult() { return null; }
		public XBRLInconsistency getUserSelectedInconsistency() { return null; }
		public XBRLFact getUserSelectedSearchFact() { return null; }

		/**
		 * Only the title is recorded; the message text is dropped.
		 */
		public void setMessage(String title, String msg) {
			bar.add(title);
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean f) {
			visible = f;
			bar.add("visible=" + f);
		}

		public void setStopable(Stopable obj) { }
		public void setValue(float f) { }
		public float getValue() { return 0; }
		public void startProgressSection(float sectionSize) { }
		public void endProgressSection() { }
		public void pushMessage() { }
		public void popMessage() { }

		LoadDTSInThread load(String file, boolean warningsAsExceptions) throws Exception {
			// The same Window serves as listener, error handler and progress bar. The properties
			// argument is null here, while dimensionsGoRightAfterTheCoreOfAGivenSequence passes
			// its own properties in that position.
			LoadDTSInThread job = new LoadDTSInThread(file, true, true, false, warningsAsExceptions, null, Level.WARN, this,
					this, this, null, null);
			Thread t = new Thread(job);
			t.start();
			// Waits at most 30 seconds. The job is returned even if the thread is still running,
			// and the assertions then see whatever has been recorded so far.
			t.join(30000);
			return job;
		}
	}

	static String f0(String name) throws Exception {
		// Returns the file system path of a resource under /f0, because the job takes a path
		// string rather than a URI.
		return new File(LoadDTSInThreadTest.class.getResource("/f0/" + name).toURI()).getPath();
	}

	@Test
	public void loadsAndReportsSuccess() throws Exception {
		Window w = new Window();
		LoadDTSInThread job = w.load(f0("ok.xbrl"), false);
		assertEquals(HasReceiveXBRLLoadingEvents.LoadingStatus.LOADING_RESULT_SUCCESS, w.finished);
		assertSame(w.created, job.getDts());
		assertEquals(DTSContainer.Status.LOADED, job.getDts().getStatus());
		// With no properties given, the loader sets the sequence to the core and dimensions
		// processors.
		assertEquals("XBRL21Core,XBRLDimensions",
				job.getDts().getProperties().getProperty("http://www.reportingstandard.com/properties/processors-sequence"));
		assertTrue(job.getValidationReport().isEmpty());
		assertTrue(w.shown.isEmpty());
		// The bar is made visible before the first message, and the last two events are the final
		// message and the hiding of the bar.
		assertEquals("visible=true", w.bar.get(0));
		assertEquals("Starting to load the DTS...", w.bar.get(1));
		assertTrue(w.bar.toString(), w.bar.contains("Validating with XBRLDimensions"));
		assertEquals("Validation finished.", w.bar.get(w.bar.size() - 2));
		assertEquals("visible=false", w.bar.get(w.bar.size() - 1));
	}

	@Test
	public void missingFileGoesToTheErrorHandler() throws Exception {
		Window w = new Window();
		// A path in the same folder as ok.xbrl to a file that does not exist.
		String missing = new File(new File(f0("ok.xbrl")).getParentFile(), "missing.xbrl").getPath();
		LoadDTSInThread job = w.load(missing, false);
		assertEquals(HasReceiveXBRLLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_DTSDISCOVERYEXCEPTION, w.finished);
		// After a failed load getDts returns null, while the container handed to dtsCreated stays
		// available through getDTSWithErrors.
		assertNull(job.getDts());
		assertSame(w.created, job.getDTSWithErrors());
		assertEquals(1, w.shown.size());
		assertEquals(1, w.shown.get(0).getExceptionsCount());
		String msg = w.shown.get(0).getExceptions().next().getMessage();
		assertTrue(msg, msg.contains("An error occurred while reading missing.xbrl"));
		// The end of the message comes from the file-not-found text of the platform.
		assertTrue(msg, msg.endsWith("missing.xbrl (No such file or directory)."));
		// The bar is hidden even when the load fails.
		assertEquals("visible=false", w.bar.get(w.bar.size() - 1));
	}

	@Test
	public void inconsistencyRaisedAsErrorWhenAsked() throws Exception {
		Window w = new Window();
		// With warningsAsExceptions set, the calculation inconsistency in bad.xbrl fails the load
		// with a validation exception status.
		LoadDTSInThread job = w.load(f0("bad.xbrl"), true);
		assertEquals(HasReceiveXBRLLoadingEvents.LoadingStatus.LOADING_RESULT_ERROR_XBRLVALIDATIONEXCEPTION, w.finished);
		assertNull(job.getDts());
		assertSame(w.created, job.getDTSWithErrors());
		assertEquals(1, w.shown.size());
		String msg = null;
		// Keeps only the last message in the shown report, which must be the calculation
		// inconsistency.
		for (Iterator<XBRLValidationException> i = w.shown.get(0).getExceptions(); i.hasNext();) {
			msg = i.next().getMessage();
		}
		assertTrue(msg, msg.startsWith("Calculation inconsistency in standard link: the total Total in Duration 2023-01-01 - 2023-12-31"));
		// without the option the same file loads, with the inconsistency in the report
		w = new Window();
		job = w.load(f0("bad.xbrl"), false);
		assertEquals(HasReceiveXBRLLoadingEvents.LoadingStatus.LOADING_RESULT_SUCCESS, w.finished);
		assertEquals(1, job.getValidationReport().getInconsistenciesCount());
	}

	@Test
	public void dimensionsGoRightAfterTheCoreOfAGivenSequence() throws Exception {
		Window w = new Window();
		Properties p = new Properties();
		// The given sequence has the core but not the dimensions processor, and the loader inserts
		// XBRLDimensions right after XBRL21Core, giving "UTR,XBRL21Core,XBRLDimensions".
		p.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "UTR,XBRL21Core");
		LoadDTSInThread job = new LoadDTSInThread(f0("bad.xbrl"), true, true, false, false, null, Level.WARN, w, w, w, p, null);
		Thread t = new Thread(job);
		t.start();
		t.join(30000);
		assertEquals(HasReceiveXBRLLoadingEvents.LoadingStatus.LOADING_RESULT_SUCCESS, w.finished);
		assertEquals("UTR,XBRL21Core,XBRLDimensions",
				job.getDts().getProperties().getProperty("http://www.reportingstandard.com/properties/processors-sequence"));
		// Without warningsAsExceptions the load succeeds, and bad.xbrl's calculation inconsistency
		// is counted in the report.
		assertEquals(1, job.getValidationReport().getInconsistenciesCount());
	}
}

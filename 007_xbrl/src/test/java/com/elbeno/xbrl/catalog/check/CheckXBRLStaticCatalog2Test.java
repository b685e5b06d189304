/*
 * Runs the static catalog check through its main method and asserts on what it logs. Before each
 * test, an appender is attached to a logger named after the checked class. It stores every event
 * as its level, a space and the formatted message. After each test, that logger is removed and the
 * appender stopped. The entry helper cuts the stored lines into one block per catalog entry, so
 * each assertion targets a single package.
 */
package com.elbeno.xbrl.catalog.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The static catalog check, started as from its command line with a file: URL, on a catalog of two packages: the
 * properties of beta.zip lack the version the catalog declares.
 */
public class CheckXBRLStaticCatalog2Test {

	private final List<String> lines = new ArrayList<String>();
	private AbstractAppender appender;
	private final String loggerName = CheckXBRLStaticCatalog2.class.getName();

	@Before
	public void captureLog() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration cfg = ctx.getConfiguration();
		// With no filter or layout, each event is kept as text such as INFO Ids are equal, in the
		// order it arrives.
		appender = new AbstractAppender("catalog-check", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// additive false keeps these events from also going to parent loggers; the new config only
		// takes effect once updateLoggers runs.
		LoggerConfig lc = new LoggerConfig(loggerName, Level.INFO, false);
		lc.addAppender(appender, Level.INFO, null);
		cfg.addLogger(loggerName, lc);
		ctx.updateLoggers();
	}

	@After
	public void release() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// Dropping the per-test logger means the next test installs its own appender over a fresh,
		// empty lines list.
		ctx.getConfiguration().removeLogger(loggerName);
		ctx.updateLoggers();
		appender.stop();
	}

	/** the log lines of one entry, from its "Entry[n]" line to the next entry */
	private List<String> entry(int n) {
		List<String> r = new ArrayList<String>();
		boolean in = false;
		for (String l : lines) {
			// Each Entry line starts a new block, and in stays true only for the block of entry n.
			// The closing bracket keeps n=1 from also matching Entry[10]. Lines logged before the
			// first Entry line are never returned.
			if (l.startsWith("INFO Entry[")) {
				in = l.startsWith("INFO Entry[" + n + "]");
			}
			if (in) {
				r.add(l);
			}
		}
		return r;
	}

	@Test
	public void packageWithoutTheDeclaredVersionIsReported() throws Exception {
		String url = CheckXBRLStaticCatalog2Test.class.getResource("/catalog-check/catalog.xml").toString();
		// The check is started as from its command line, so the resource must resolve to a file:
		// URL and not to a location inside a jar.
		assertTrue(url, url.startsWith("file:"));
		CheckXBRLStaticCatalog2.main(new String[] { url });

		assertTrue(lines.toString(), lines.contains("INFO Catalog file is schema valid!"));
		List<String> alpha = entry(1);
		assertEquals(alpha.toString(), "INFO Entry[1] name: Alpha taxonomy", alpha.get(0));
		assertTrue(alpha.toString(), alpha.contains("INFO Ids are equal"));
		assertTrue(alpha.toString(), alpha.contains("INFO Names are equal"));
		assertTrue(alpha.toString(), alpha.contains("INFO uriStartString are equal"));
		assertTrue(alpha.toString(), alpha.contains("INFO version are equal"));
		for (String l : alpha) {
			assertTrue(alpha.toString(), !l.startsWith("ERROR"));
		}

		List<String> beta = entry(2);
		assertEquals(beta.toString(), "INFO Entry[2] name: Beta taxonomy", beta.get(0));
		List<String> errors = new ArrayList<String>();
		for (String l : beta) {
			if (l.startsWith("ERROR")) {
				errors.add(l);
			}
		}
		// Beta's block must contain exactly these three ERROR lines, in this order, and no others.
		assertEquals(beta.toString(), "[ERROR version mistmatch!, ERROR XBRLStaticCatalog2.xml version is \"3\", "
				+ "ERROR xbrlCacheInfo.properties version is \"null\"]", errors.toString());
	}

	@Test
	public void packageWithoutStartStringAndPackageWithoutIdAreChecked() throws Exception {
		// gamma.zip is a taxonomy package (xbrltc) listed with no start string; the catalog entry of delta.zip and its
		// properties both lack an id
		CheckXBRLStaticCatalog2.main(new String[] { CheckXBRLStaticCatalog2Test.class.getResource("/catalog-check/no-start-no-id.xml").toString() });

		List<String> gamma = entry(1);
		assertEquals(gamma.toString(), "INFO Entry[1] name: Gamma taxonomy", gamma.get(0));
		assertTrue(gamma.toString(), gamma.contains("INFO Names are equal"));
		List<String> delta = entry(2);
		assertEquals(delta.toString(), "INFO Entry[2] name: Delta taxonomy", delta.get(0));
		assertTrue(delta.toString(), delta.contains("INFO Ids are equal"));
		// Unlike the first test, no ERROR line may appear anywhere in the captured log, not only
		// within the two entry blocks.
		for (String l : lines) {
			assertTrue(lines.toString(), !l.startsWith("ERROR"));
		}
	}
}

/*
 * Tests the SEC feed storage service against the shared database. One test fills a local feed's
 * @BASE@ placeholder with a temporary folder holding F0 copies a and b, runs main with its log
 * captured, and checks that both filings and their friendly company names are stored while the
 * filing in the absent folder c is only logged. The other counts Hibernate session opens and
 * closes around one processAddFile call.
 */
package com.elbeno.xbrl.store.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.hibernate.Session;
import org.hibernate.stat.Statistics;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.pojo.user.RegisterUserObjects;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class RSS_Storage_SECTest {
	/** The service keeps its blacklist in the working directory. */
	private static final File BLACKLIST = new File(".us-sec-blackListedURLs");

	@BeforeClass
	public static void prepare() throws Exception {
		StoredF0.prepare();
		BLACKLIST.delete();
	}

	@After
	public void dropBlacklist() {
		// Deleting after every test, and once before the class, keeps entries from one test or run
		// out of the next.
		BLACKLIST.delete();
	}

	@Test
	public void storesTheFilingsOfALocalFeedAndSkipsAMissingOne() throws Exception {
		File dir = Files.createTempDirectory("rss").toFile();
		StoredF0.copyF0(new File(dir, "a"));
		StoredF0.copyF0(new File(dir, "b"));
		String feed;
		try (InputStream in = getClass().getResourceAsStream("/rss/feed.xml")) {
			feed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", dir.toURI().toString());
		}
		File feedFile = new File(dir, "feed.xml");
		Files.write(feedFile.toPath(), feed.getBytes(StandardCharsets.UTF_8));

		StringWriter log = new StringWriter();
		Logger logger = (Logger) RSS_Storage_SEC.log;
		Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "rss", false, true);
		appender.start();
		logger.addAppender(appender);
		int rc;
		try {
			rc = StoredF0.exitCode(() -> RSS_Storage_SEC.main(new String[] { "-l", "ERROR", "-f", "-s", feedFile.toURI().toString() }));
		} finally {
			logger.removeAppender(appender);
		}
		// Status 0, not Integer.MIN_VALUE, is expected: the tool ends through System.exit(0) even
		// though one filing failed.
		assertEquals(0, rc);
		String missing = new File(new File(dir, "c"), "ok.xbrl").toURI().toString();
		// Only ERROR messages are logged, so the log starts with the failure for folder c, whose
		// file is absent.
		assertTrue(log.toString(), log.toString().startsWith("DTSDiscoveryException An error occurred while reading ok.xbrl: "));
		assertTrue(log.toString(), log.toString().contains(missing + ": " + missing.substring("file:".length()) + " (No such file or directory)"));

		// RegisterUserObjects is passed to the session factory for the FriendlyCompanyName queries
		// below.
		Session s = StoredF0.openSession(new RegisterUserObjects());
		try {
			for (String f : new String[] { "a", "b" }) {
				String uri = new File(new File(dir, f), "ok.xbrl").toURI().toString();
				assertEquals(uri, 3L, s.createQuery("select count(*) from XBRLFactDouble f where f.instance.URI = :u").setParameter("u", uri).uniqueResult());
			}
			assertEquals(0L, s.createQuery("select count(*) from XBRLInstance where URI = :u").setParameter("u", missing).uniqueResult());
			assertEquals("ALPHA CORP", s.createQuery("select friendlyName from FriendlyCompanyName where identifier = '0000000101' and scheme = 'http://www.sec.gov/CIK'").uniqueResult());
			assertEquals("BETA INC", s.createQuery("select friendlyName from FriendlyCompanyName where identifier = '0000000202'").uniqueResult());
		} finally {
			s.close();
		}
	}

	@Test
	public void closesTheSessionItOpensForAFiling() throws Exception {
		RSS_Storage_SEC usg = new RSS_Storage_SEC();
		Statistics stats = usg.getDbUtil().getSessionFactory(null).getStatistics();
		// Statistics are switched on before the counts are read, so each later open and close is
		// counted.
		stats.setStatisticsEnabled(true);
		long opened = stats.getSessionOpenCount();
		long closed = stats.getSessionCloseCount();
		String missing = new File(Files.createTempDirectory("rss").toFile(), "ok.xbrl").toURI().toString();
		// A file that does not exist makes the call fail, yet the session opened for it must still
		// be closed, hence exactly one more of each.
		usg.processAddFile("", "", missing, null, true, false, null);
		assertEquals(opened + 1, stats.getSessionOpenCount());
		assertEquals(closed + 1, stats.getSessionCloseCount());
	}
}

/*
 * Tests the ExtractionEngine, which writes rows for a stored instance's facts into tables named by
 * an extraction model. model() creates the f0view model once and empties its tables on every call,
 * and assertOneRowPerFact checks the rows. Both are public static, so the extractor window's test
 * uses them too. The test here runs the engine directly on the stored ok.xbrl instance, ends its
 * unit of work and checks the rows over plain JDBC.
 */
package com.elbeno.xbrl.pojo.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class ExtractionEngineTest {
	private static File data;

	@BeforeClass
	public static void store() throws Exception {
		data = StoredF0.store();
	}

	/** The extraction model of the tests (group f0view: Total, PartA, PartB in tables ext_*), made once; tables emptied. */
	public static synchronized void model() throws Exception {
		Session s = StoredF0.openSession(new ExtraClassesETL());
		try {
			// The group is created only when no f0view group exists yet.
			if (((Number) s.createQuery("select count(*) from ExtractionGroup where groupName = 'f0view'").uniqueResult()).intValue() == 0) {
				Transaction tx = s.beginTransaction();
				ExtractionGroup group = new ExtractionGroup();
				group.setGroupName("f0view");
				group.setExtractions(new java.util.ArrayList<Extraction>());
				for (String c : new String[] { "Total", "PartA", "PartB" }) {
					Extraction e = new Extraction();
					// Each concept gets its own table, ext_ plus its lower-case name: PartA goes
					// to ext_parta, as listed in TABLES. Its column carries the concept's name.
					e.setTname("ext_" + c.toLowerCase());
					e.setColname(c);
					e.setDataType(8);
					e.setConceptID((XBRLConcept) s.createQuery("from XBRLConcept where conceptName = :n").setParameter("n", c).uniqueResult());
					group.getExtractions().add(e);
				}
				s.save(group);
				tx.commit();
				Properties props = new Properties();
				// An engine built with hibernate.hbm2ddl.auto=update brings the schema up to date,
				// which creates the new ext_ tables. Its unit of work is ended at once.
				props.setProperty("hibernate.hbm2ddl.auto", "update");
				new ExtractionEngine(null, props, false).endUnitOfWork();
			}
		} finally {
			s.close();
		}
		// Runs on every call, even when the model already existed, so each caller starts with
		// empty tables.
		try (Connection c = DriverManager.getConnection(StoredF0.URL, "xbrl", "xbrl"); Statement st = c.createStatement()) {
			for (String t : TABLES) {
				st.execute("delete from " + t);
			}
		}
	}

	public static final String[] TABLES = { "ext_total", "ext_parta", "ext_partb" };

	/** Checks that each extraction table holds one row, for the F0 fact of its concept. */
	public static void assertOneRowPerFact(long instanceId) throws Exception {
		// For each table, rs.next() must be true once and then false, so one row and no more. That
		// row must hold the expected company id, period and instance id.
		try (Connection c = DriverManager.getConnection(StoredF0.URL, "xbrl", "xbrl"); Statement st = c.createStatement()) {
			for (String t : TABLES) {
				try (ResultSet rs = st.executeQuery("select companyid, startdate, enddate, instance from " + t)) {
					assertEquals(t, true, rs.next());
					assertEquals("529900ABCDEFGHIJKL19", rs.getString(1));
					assertEquals("2023-01-01", rs.getDate(2).toString());
					assertEquals("2023-12-31", rs.getDate(3).toString());
					assertEquals(instanceId, rs.getLong(4));
					assertEquals(t, false, rs.next());
				}
			}
		}
	}

	@Test
	public void extractionFillsItsTablesWithOneRowPerFact() throws Exception {
		model();
		Properties props = new Properties();
		// Empty properties, so no schema update here; model() has already made the tables.
		ExtractionEngine engine = new ExtractionEngine(null, props, false);
		assertNull(engine.getLastException());
		Session session = engine.getSession();
		XBRLInstance instance = (XBRLInstance) session.createQuery("from XBRLInstance where URI = :u")
				.setParameter("u", new File(data, "ok.xbrl").toURI().toString()).uniqueResult();
		// The rows are checked only after endUnitOfWork, over a separate JDBC connection, so they
		// must be committed by then.
		engine.processInstance(instance, session);
		engine.endUnitOfWork();
		assertOneRowPerFact(instance.getId());
	}
}

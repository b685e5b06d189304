/*
 * Runs the update tools over the stored F0 data. One test runs PrepareCheckReindexQNames and
 * ReindexQNames, then polls until no QName still has the md5 value thisIsNotMD5; the other runs
 * UpdateFactProperties with its output captured and checks it neither exits nor prints an
 * exception.
 */
package com.elbeno.xbrl.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.store.cmd.StoredF0;

public class UpdatesTest {

	@BeforeClass
	public static void store() throws Exception {
		StoredF0.store();
	}

	@Test
	public void reindexRepointsNodesFromAWronglyHashedQNameToItsTwin() throws Throwable {
		PrepareCheckReindexQNames.main(new String[0]);
		ReindexQNames.main(new String[0]);
		// The wrong QNames are mended by worker threads that main leaves running.
		Session s = StoredF0.openSession();
		try {
			long deadline = System.currentTimeMillis() + 20000;
			// Polling stops after 20 seconds; the assertion below then reports any QName still
			// left.
			while (((Number) s.createQuery("select count(*) from QName where md5 = 'thisIsNotMD5'").uniqueResult()).intValue() > 0
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
				// clear drops the session's cached state so each loop reads fresh rows written by
				// the worker threads.
				s.clear();
			}
			assertEquals(0L, s.createQuery("select count(*) from QName where md5 = 'thisIsNotMD5'").uniqueResult());
			// Both aaa nodes survive the reindex.
			assertEquals(2L, s.createQuery("select count(*) from XMLNode n where n.value.name = 'aaa'").uniqueResult());
			// "bbb" has no correctly hashed twin: it stays.
			assertEquals(1L, s.createQuery("select count(*) from XMLNode n where n.value.name = 'bbb'").uniqueResult());
		} finally {
			s.close();
		}
	}

	@Test
	public void updateFactPropertiesRunsOverTheStoredFacts() throws Exception {
		int[] rc = new int[1];
		String text = StoredF0.output(() -> {
			try {
				UpdateFactProperties.main(new String[0]);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}, rc);
		// Integer.MIN_VALUE means main returned without System.exit.
		assertEquals(text, Integer.MIN_VALUE, rc[0]);
		assertTrue(text, !text.contains("Exception"));
		Session s = StoredF0.openSession();
		try {
			// The F0 facts have no segment or scenario: no dimensional property is made.
			assertEquals(3L, s.createQuery("select count(*) from XBRLFactItem").uniqueResult());
			assertEquals(0L, s.createQuery("select count(*) from XBRLFactProperty").uniqueResult());
		} finally {
			s.close();
		}
	}
}

/*
 * Checks that the database sample, run after the F0 instance is stored once, returns normally and
 * prints the stored instance with its three facts.
 */
package com.elbeno.xbrl.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.store.cmd.StoredF0;

/** The database sample of 002 lists the instances stored by the store tool. */
public class OpenXBRLDatabaseAndRunAQueryTest {

	@BeforeClass
	public static void stored() throws Exception {
		StoredF0.store();
	}

	@Test
	public void printsEachStoredInstanceWithItsFactCount() {
		int[] rc = new int[1];
		String out = StoredF0.output(() -> OpenXBRLDatabaseAndRunAQuery.main(new String[0]), rc);
		// Integer.MIN_VALUE from output means main returned without calling System.exit.
		assertEquals(out, Integer.MIN_VALUE, rc[0]);
		assertTrue(out, out.contains("ok.xbrl facts=3"));
	}
}

/*
 * Runs XBRLq query strings over the stored F0 data with one session shared by the whole class,
 * opened after storing and closed at the end; one test checks the results of a fact, company and
 * report query and the other the parser's message for an unknown collection.
 */
package com.elbeno.xbrl.xbrlq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLFactDouble;
import com.elbeno.xbrl.store.cmd.StoredF0;

public class XBRLqTest {
	private static Session session;

	@BeforeClass
	public static void store() throws Exception {
		StoredF0.store();
		session = StoredF0.openSession();
	}

	@AfterClass
	public static void close() {
		session.close();
	}

	@Test
	public void queryReturnsTheStoredFactsOfTheCompanyAboveAValue() throws Exception {
		XBRLqResult<?> result = new XBRLq().execute("facts company by name 529900abcdefghijkl19 and value > 50", session);
		List<Double> values = new ArrayList<Double>();
		for (Object f : result.getAllContents(session)) {
			values.add(((XBRLFactDouble) f).getDoubleValue());
		}
		// The result order is not relied on, so the values are sorted; the 40.0 fact is excluded
		// by value > 50.
		Collections.sort(values);
		assertEquals("[60.0, 100.0]", values.toString());
		assertEquals(1, new XBRLq().execute("companies", session).size());
		assertEquals(1, new XBRLq().execute("reports company by name 529900", session).size());
	}

	@Test
	public void queryWithAnUnknownCollectionIsASyntaxError() {
		try {
			new XBRLq().execute("assets by name total", session);
			// fail is reached only if execute accepts the query.
			fail();
		} catch (XBRLqParserException e) {
			assertEquals("A query must start with the collection to search, \"assets\" is not one of facts, companies, "
					+ "reports and instances. Example of a valid query is: facts concept by label total assets", e.getMessage());
		}
	}
}

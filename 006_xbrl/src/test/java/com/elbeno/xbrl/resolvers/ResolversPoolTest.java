/*
 * Loads the DEI instance from the test resources into a new empty DTS container, then asks the
 * company-name worker for an answer twice: once with a null filter and once with a filter that
 * refuses the first name.
 */
package com.elbeno.xbrl.resolvers;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.rs.lic.TestLicence;

/**
 * The registered workers on a 2008 DEI instance that reports both the registrant name and the trading symbol.
 */
public class ResolversPoolTest {

	@BeforeClass
	public static void licence() {
		TestLicence.grant("API", "XBRL21");
	}

	@Test
	public void theCompanyNameIsTheRegistrantNameAndTheTradingSymbolOnlyWhenThatNameIsRefused() throws Exception {
		XBRLDocument doc = DTSContainer.newEmptyContainer().load(ResolversPoolTest.class.getResource("/resolvers/dei.xbrl").toURI());
		assertEquals("ALPHA CORP", ResolversPool.doWork(ResolversPool.obtainCompanyNameFromInstanceRole, doc, null));
		// The filter rejects the registrant name, so the worker returns the trading symbol
		// instead.
		assertEquals("ALPH", ResolversPool.doWork(ResolversPool.obtainCompanyNameFromInstanceRole, doc, o -> !"ALPHA CORP".equals(o)));
	}
}

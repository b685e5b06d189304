/*
 * Checks that a store history keeps every added event but renders only the human-readable ones, as
 * text lines and as an HTML body with the subject in bold.
 */
package com.elbeno.xbrl.dts.history;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The history shows only what people should read.
 */
public class StoreHistoryImplTest {

	@Test
	public void onlyHumanEventsAreShown() {
		StoreHistoryImpl history = new StoreHistoryImpl();
		history.addEvent(new ApiHistoricalEventImpl(Integer.valueOf(42), "Mapper"));
		history.addEvent(new HumanReadableHistoricalEventImpl(
				new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 15).getTime(), "Sheet Data read", "Sheet", "Mapper"));
		assertEquals(2, history.getHistory().size());
		// The API event adds nothing to the text, and the time shows as hours and minutes.
		assertEquals("At 10:15 h Sheet Data read\n", history.getHistoryAsString());
		assertEquals("<body>At 10:15 h <b>Sheet</b> Data read</body>", history.getHistoryAsHTMLString());
	}
}

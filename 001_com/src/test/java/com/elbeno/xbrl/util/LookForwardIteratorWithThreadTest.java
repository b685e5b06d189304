/*
 * Checks that LookForwardIteratorWithThread refuses remove(): after one element is read and
 * hasNext has run, remove throws UnsupportedOperationException and the backing list still holds
 * all three elements in order.
 */
package com.elbeno.xbrl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LookForwardIteratorWithThreadTest {

	@Test
	public void removeAfterNextLeavesTheSourceAsItIs() throws Exception {
		List<String> source = new ArrayList<String>(Arrays.asList("a", "b", "c"));
		LookForwardIteratorWithThread<String, String> it = new LookForwardIteratorWithThread<String, String>(source.iterator(),
				new LookForwardIterator.ICheck<String, String>() {
					public boolean check(String test) {
						return true;
					}

					public String conv(String test) {
						return test;
					}
				});
		assertEquals("a", it.next());
		// hasNext runs between next and remove, so the refusal is checked after the iterator has
		// looked ahead.
		it.hasNext();
		try {
			it.remove();
			fail("removed " + source);
		} catch (UnsupportedOperationException e) {
			assertEquals(Arrays.asList("a", "b", "c"), source);
		}
	}
}

/*
 * Concept-name worker at priority 18 that returns "p1_A" for {"A", x, y, "p"}; it accepts the same
 * input as the higher-priority prefix workers, so it only wins when a supervisor rejects theirs.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class TaxonomyPrefixPlus1ConceptName implements Worker {

	public boolean canDoTheWork(Object data) {
		if (!(data instanceof String[])) {
			return false;
		}
		if (((String[]) data).length < 4) {
			return false;
		}
		return true;
	}

	public Object doTheWork(Object data) {
		String[] data2 = (String[]) data;
		return data2[3] + "1_" + data2[0];
	}

	public float getPriority() {
		return 18;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

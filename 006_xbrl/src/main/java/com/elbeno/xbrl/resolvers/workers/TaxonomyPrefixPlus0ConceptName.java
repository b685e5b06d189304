/*
 * Concept-name worker at priority 19 that returns "p0_A" for {"A", x, y, "p"}; it accepts the same
 * input as the priority-20 worker, so it only wins when a supervisor rejects that result.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class TaxonomyPrefixPlus0ConceptName implements Worker {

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
		return data2[3] + "0_" + data2[0];
	}

	public float getPriority() {
		return 19;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

/*
 * Concept-name worker at priority 17 that returns "p2_A" for {"A", x, y, "p"}, so it runs before
 * the priority-16 worker that produces "p3_A"; it wins only when a supervisor rejects the earlier
 * results.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class TaxonomyPrefixPlus3ConceptName implements Worker {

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
		return data2[3] + "2_" + data2[0];
	}

	public float getPriority() {
		return 17;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

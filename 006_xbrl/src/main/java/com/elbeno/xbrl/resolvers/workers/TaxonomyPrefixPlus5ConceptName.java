/*
 * Concept-name worker at priority 14, the lowest of the prefix workers, that returns "p5_A" for
 * {"A", x, y, "p"}; it wins only when a supervisor rejects every higher-priority prefix result.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class TaxonomyPrefixPlus5ConceptName implements Worker {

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
		return data2[3] + "5_" + data2[0];
	}

	public float getPriority() {
		return 14;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

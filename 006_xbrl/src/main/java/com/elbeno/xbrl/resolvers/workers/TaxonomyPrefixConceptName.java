/*
 * Concept-name worker at priority 20 that accepts any array of four or more strings and joins the
 * fourth and first with an underscore, e.g. {"A", x, y, "p"} gives "p_A".
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class TaxonomyPrefixConceptName implements Worker {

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
		return data2[3] + "_" + data2[0];
	}

	public float getPriority() {
		return 20;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

/*
 * Fallback concept-name worker at priority 0; it accepts any String array with at least three
 * entries and builds a placeholder text from them.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class LastResortConceptName implements Worker {

	public LastResortConceptName() {
	}

	public boolean canDoTheWork(Object data) {
		if (!(data instanceof String[])) {
			return false;
		}
		if (((String[]) data).length < 3) {
			return false;
		}
		return true;
	}

	public Object doTheWork(Object data) {
		String[] data2 = (String[]) data;
		// For {"A", "n", "t"} this yields "A with namespace n as defined in taxonomy t. Value
		// created automatically change it using the proper tools."
		return data2[0] + " with namespace " + data2[1] + " as defined in taxonomy " + data2[2] + ". Value created automatically change it using the proper tools.";
	}

	public float getPriority() {
		return 0;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainConceptNameRole };
	}

}

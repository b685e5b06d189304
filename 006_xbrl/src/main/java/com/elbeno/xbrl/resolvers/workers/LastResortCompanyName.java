/*
 * Fallback company-name worker at priority 0, so every higher-priority worker for the role is
 * tried first; it accepts any String array with at least two entries.
 */
package com.elbeno.xbrl.resolvers.workers;

import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Worker;

public class LastResortCompanyName implements Worker {

	public LastResortCompanyName() {
	}

	public boolean canDoTheWork(Object data) {
		if (!(data instanceof String[])) {
			return false;
		}
		if (((String[]) data).length < 2) {
			return false;
		}
		return true;
	}

	public Object doTheWork(Object data) {
		String[] data2 = (String[]) data;
		// For {"N", "S"} this yields "N as indicated in S. Value created automatically change it
		// using the proper tools."
		return data2[0] + " as indicated in " + data2[1] + ". Value created automatically change it using the proper tools.";
	}

	public float getPriority() {
		return 0;
	}

	public String[] getRoles() {
		return new String[] { ResolversPool.obtainCompanyNameFromInstanceRole };
	}

}

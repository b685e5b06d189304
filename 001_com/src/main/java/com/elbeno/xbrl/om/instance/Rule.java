package com.elbeno.xbrl.om.instance;

/**
 * A further check on a required EFM fact (see RequiredFact)
 */
abstract class Rule {

	/**
	 * @return true when the fact passes the rule
	 */
	abstract boolean evaluateRule(XBRLFactItem fact);
}

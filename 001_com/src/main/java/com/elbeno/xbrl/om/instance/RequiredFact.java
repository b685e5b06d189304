package com.elbeno.xbrl.om.instance;

import javax.xml.namespace.QName;

/**
 * Requirement that a named EFM fact exists in the instance, is not nil, and passes furtherRule
 * when one is set.
 */
class RequiredFact {

	/**
	 * Name of the fact that is required.
	 */
	QName factElementName;
	/**
	 * Further rule that has to be applied for this fact, if it exists.
	 */
	Rule furtherRule;

	/**
	 * rule to validate
	 */
	int efmRule;

	/**
	 * Instance to validate
	 */
	final XBRLInstance instance;

	/**
	 * @param instance Instance to validate
	 * @param elementName Name of the fact that is required.
	 * @param furtherRule Further rule that has to be applied for this fact, if it exists.
	 * @param rule rule to validate.
	 */
	RequiredFact (XBRLInstance instance, QName elementName, Rule furtherRule, int rule) {
		this.instance = instance;
		factElementName = elementName;
		this.furtherRule = furtherRule;
		efmRule = rule;
	}

	boolean evaluate () {
	    XBRLFactItem fact = instance.getEFMFact(factElementName);
	    // A missing or nil fact fails without consulting furtherRule.
	    if (fact == null || fact.isNil()) {

	        return false;
	    } else {
	        if (furtherRule != null) {
	            return furtherRule.evaluateRule(fact);
	        } else {
	            return true;
	        }
	    }
	}

}

/*
 * Reports a hypercube that is the target of both an all and a notAll relationship in definition
 * links with the same role, under code 61608. The message also suggests a separate hypercube as
 * the remedy.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

/**
 * Extends XBRLValidationException directly instead of EFMValidationException.
 */
public class EFMTableIsBothPositiveAndNegative extends XBRLValidationException {
	private static final long serialVersionUID = 8967889956054476932L;

	/**
	 * roleUri is joined in as given, so a null prints as the text null.
	 */
	public EFMTableIsBothPositiveAndNegative(XMLFragment xFragment, String roleUri) {
		super (61608, "Table definition on element "+xFragment.toString()+" at uri "+roleUri+" "
				+"is both, positive table declaration and negative table declaration. "
				+"Please create a different hypercube in the same extended link role and add all "
				+"dimensions. EFM rule 6.16.8 states that the target of an effective "
				+"relationship with an xlink:arcrole attribute equal to "
				+"\"http://xbrl.org/int/dim/arcrole/notAll\" must not be the target of an "
				+"effective arc with an xlink:arcrole attribute equal to "
				+"\"http://xbrl.org/int/dim/arcrole/all\" in link:definitionLink elements "
				+"having equal values of xlink:role.");
	}
}

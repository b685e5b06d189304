package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

/**
 * EFM 6.10.6<br/>
 * Represents error of type 6.10.6 <br/>
 * Label resources must have fewer than 511 chars of text<br/>
 * Label resources must not have consecutive white space textual characters<br/>
 * Label resources must not have angle brackets <<br/>
 * Documentation labels are exempt from this rule
 *
 */
public class EFMInvalidSequenceOfCharacters extends EFMValidationException {

	private static final long serialVersionUID = 6121162580937049989L;

	/**
	 * One class covers length, whitespace runs and "<"; pos and sequence locate the offence, e.g.
	 * the double space in "Net  Income".
	 */
	public EFMInvalidSequenceOfCharacters(XBRLResource label, int pos, String sequence) {
		super(61006, "Label resource " + label.toString()+" is not valid at character position "+pos+". offending characters are '"+sequence+"'. " +
				"EFM Rule 6.10.6 states that the ASCII text of link:label must be a string " +
				"of fewer than 511 characters with no consecutive XML whitespace characters and " +
				"no occurrences of \"<\" unless its xlink:role attribute is \"http://www.xbrl.org/2003/label/documentation\".");
	}
}

/*
 * Reports a notAll relationship whose xbrldt:closed attribute is not false, naming the
 * relationship, under code 61606.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class EFMNotAllMustHaveClosedTrue extends EFMValidationException {
	private static final long serialVersionUID = 2751982074628001762L;

	/**
	 * The relationship must not be null, because toString is called on it while the message is
	 * built.
	 */
	public EFMNotAllMustHaveClosedTrue(XBRLRelationship relationship) {
		super (61606, "Relationship "+relationship.toString()+" must have xbrldt:closed=\"false\". "
				+"EFM rule 6.16.6 states that an effective relationship with an xlink:arcrole attribute "
				+"equal to \"http://xbrl.org/int/dim/arcrole/notAll\" must have an xbrldt:closed attribute "
				+"equal to \"false\".");
	}

}

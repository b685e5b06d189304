package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;

/**
 * EFM 6.10.8<br/>
 * Represents error of EFM 6.10.8 <br/>
 * Label resources must not have leading or trailing white space textual characters<br/>
 *
 */
public class EFMInvalidWhiteSpaceCharacter extends EFMValidationException {

	private static final long serialVersionUID = -3564688372031851680L;

	public EFMInvalidWhiteSpaceCharacter(XBRLResource label, int pos) {
		// pos locates the offending whitespace, e.g. the leading space in " Revenue"; one class
		// serves both ends.
		super(61008, "Label resource " + label.toString()+" is not valid at character position "+pos+". " +
				"EFM Rule 6.10.8 states that the text of link:label must not have leading or trailing XML whitespace.");
	}
}

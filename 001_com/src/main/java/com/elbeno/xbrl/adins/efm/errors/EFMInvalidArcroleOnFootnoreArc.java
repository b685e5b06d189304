package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * EFM 6.5.30<br/>
 * Represents error of type EFM 6.5.30.<br/>
 * The xlink:arcrole attribute of a footnoteArc element must be defined in 
 * the XBRL Specification 2.1 or a standard taxonomy schema.
 */
public class EFMInvalidArcroleOnFootnoreArc extends EFMValidationException {

	private static final long serialVersionUID = -7669950482219411568L;

	public EFMInvalidArcroleOnFootnoreArc(XBRLRelationship relationship) {
		// Code 60530 is rule 6.5.30; the relationship is described by its toString(), so it must
		// be non-null.
		super(60530, "Invalid footnoteArc " + relationship.toString() + ". " +
				"EFM Rule 6.5.30 states that the xlink:arcrole attribute " +
				"of a link:footnoteArc element must be defined in the XBRL " +
				"Specification 2.1 or a standard taxonomy schema.");

	}

}

package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

/**
 * EFM 6.12.2<br/>
 * Represents error of type EFM 6.12.2<br/>
 * All effective presentation relationships in the same base 
 * set with the same source element must have distinct values 
 * of the order attribute.<br/>
 * 
 *
 */
public class EFMInvalidRelationshipOrderAttribute extends EFMValidationException {

	private static final long serialVersionUID = 6635976662522804668L;

	public EFMInvalidRelationshipOrderAttribute(XBRLRelationship relationship) {
		// Duplicates count only within one base set and one source element, so equal orders under
		// different sources are allowed.
		super(61202, "On linkbase file " +relationship.getContainerDocumentURI()+" Relationship"+relationship.toString() +" contains " +
				"a duplicate value of the order attribute for the same source element. " +
				"EFM Rule 6.12.2 states that all effective presentation relationships " +
				"in the same base set with the same source element must have distinct values " +
				"of the order attribute.");

	}
}

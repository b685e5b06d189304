package com.elbeno.xbrl.adins.efm.errors;

import javax.xml.namespace.QName;

/**
 * Reports a fact required by EFM rule 6.5.21 that is missing from the report.
 * documentType, when given, names the document type that requires the fact;
 * qname is the missing element.
 */
public class EFMRequiredElementIsMissing extends EFMValidationException {

	private static final long serialVersionUID = -4274502209219276698L;

	/**
	 * Code 60521 encodes rule 6.5.21. documentType is printed as given, so null appears as "null".
	 */
	public EFMRequiredElementIsMissing(String documentType, QName qname) {
		// The name is built from the prefix and local part, not the namespace URI. An unprefixed
		// QName prints as ":LocalName".
		super(60521, "Document type "+documentType+" requires fact "
				+qname.getPrefix()+":"+qname.getLocalPart()+" to be reported."
				+" EFM Rule 6.5.21 states that an instance must contain one "
				+"non-empty fact for each required Entity Information element, "
				+"each with a contextRef attribute referring to a Required Context. "
				+"The value of an EntityPublicFloat fact in an instance will be 0 for "
				+"an entity that has only public debt.");

	}

	/**
	 * Same code and rule as above, for a missing fact with no document type to name.
	 */
	public EFMRequiredElementIsMissing( QName qname) {
		super(60521,
				"Missing fact "+qname.getPrefix()+":"+qname.getLocalPart()+" in the report. " +
				"EFM Rule 6.5.21 states that an instance must contain one non-empty fact " +
				"for each required Entity Information element, each with a contextRef "+
				"attribute referring to a Required Context. The value of an "+
				"EntityPublicFloat fact in an instance will be 0 for an entity "+
				"that has only public debt.");

	}
}

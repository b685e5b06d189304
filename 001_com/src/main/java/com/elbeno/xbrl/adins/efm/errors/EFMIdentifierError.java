package com.elbeno.xbrl.adins.efm.errors;

/**
 * EFM 6.5.2<br/>
 * An xbrli:identifier element must have the CIK of the registrant as its content.<br/>
 * The CIK is an xsd:normalizedString of exactly ten digits from 0 to 9.
 */
public class EFMIdentifierError extends EFMValidationException {

	private static final long serialVersionUID = 3498823239483962273L;

	public EFMIdentifierError(String id) {
		// The id is concatenated as given, so a null id prints as "null" and does not throw; 60502
		// pads item 2 to 02.
		super(60502, "The identifier " + id + " does not satisfy requirements of EFM section 6.5.2 "
				+ "An xbrli:identifier element must have the CIK of the registrant as its content. "
				+ "The CIK is an xsd:normalizedString of exactly ten digits from 0 to 9.");
	}

}

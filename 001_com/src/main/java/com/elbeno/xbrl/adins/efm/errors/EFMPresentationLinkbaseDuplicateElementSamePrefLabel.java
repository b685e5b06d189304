/*
 * Reports an element that appears more than once under the same source in a presentation base set
 * with the same preferred label, under code 61205.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMPresentationLinkbaseDuplicateElementSamePrefLabel extends EFMValidationException {
	private static final long serialVersionUID = 8308253498446968397L;

	/**
	 * A null preferredLabel prints as an empty string rather than the text null, which leaves a
	 * blank before the period.
	 */
	public EFMPresentationLinkbaseDuplicateElementSamePrefLabel(XMLFragment o, String preferredLabel) {
		super(61205, "The element "+o.toString()+" is not valid as it is in more "
				+"than once in the presentation network of the same element with the "
				+"same preferred label " +(preferredLabel==null ? "" : preferredLabel)+". EFM rule"
				+" 6.12.5 states that if an element used in an instance is the "
				+"target in the instance DTS of more than one effective presentation "
				+"relationship in a base set with the same source element, then the "
				+"presentation relationships must have distinct values of the preferredLabel"
				+" attribute.");
	}
	
	

}

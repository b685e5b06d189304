/*
 * Reports a source element with more than one effective all relationship in one definition base
 * set, identified by its role URI, under code 61605.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMMoreThanOneAllRelationshipFound extends EFMValidationException {
	private static final long serialVersionUID = -4557453134227896858L;

	/**
	 * baseSet is printed as the role URI, so it should carry the URI rather than a link name.
	 */
	public EFMMoreThanOneAllRelationshipFound(XMLFragment o, String baseSet) {
		super(61605, "The element "+o.toString()+" contains more than one \"all\" relationship on definition"
				+" extended link with role uri "+baseSet+". EFM rule 6.16.5 states that the DTS of an instance"
				+" must contain in each base set, for each source element, at most one effective relationship with"
				+" an xlink:arcrole attribute equal to \"http://xbrl.org/int/dim/arcrole/all\".");
	}
}

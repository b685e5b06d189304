package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

/**
 * EFM 6.16.3<br/>
 * The target of an effective relationship with an xlink:arcrole 
 * attribute equal to "http://xbrl.org/int/dim/arcrole/dimension-domain" 
 * or "http://xbrl.org/int/dim/arcrole/dimension-default" must be 
 * a domain member.<br/>
 * A domain member is an item definition that can be the target 
 * of a domain-member relationship.
 *
 */
public class EFMItemMustBeDomainMember extends EFMValidationException {

	private static final long serialVersionUID = -4446230865342857075L;

	public EFMItemMustBeDomainMember(XBRLItem item) {
		// The item reported is the arc target, which has to be usable as the target of a
		// domain-member relationship.
		super(61603, "Item " + item.toString() + " must be a domain member. "
				+ "EFM Rule 6.16.3 states that the target of an effective relationship "
				+ "with an xlink:arcrole attribute equal to " +
				"\"http://xbrl.org/int/dim/arcrole/dimension-domain\" or " +
				"\"http://xbrl.org/int/dim/arcrole/dimension-default\" must be a domain member.");
	}
}

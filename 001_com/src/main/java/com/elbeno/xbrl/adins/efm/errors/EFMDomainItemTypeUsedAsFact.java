/*
 * Builds the error for an instance fact whose concept type is domainItemType, or restricts it, in
 * a standard taxonomy. EFM rule 6.5.25 bars such concepts from appearing as facts.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;

public class EFMDomainItemTypeUsedAsFact extends EFMValidationException
{
	private static final long	serialVersionUID	= 7942148509837907333L;

	public EFMDomainItemTypeUsedAsFact(XBRLFactItem item)
	{
		// The fact is named by getFriendlyName rather than toString.
		super(
				60525,
				"Fact "
						+ item.getFriendlyName()
						+ " is derived from domainItemType and used as a fact. EFM rule 6.5.25 "
						+ "states that elements with a type attribute equal to or a restriction "
						+ "of “domainItemType” in a standard taxonomy schema target namespace "
						+ "must not appear as facts in an instance.");
	}
}

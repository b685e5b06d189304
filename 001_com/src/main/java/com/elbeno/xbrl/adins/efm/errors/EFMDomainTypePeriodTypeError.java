/*
 * Builds the error for a concept whose type is, or derives from, domainItemType in a standard
 * namespace but whose period type is not duration. EFM rule 6.7.28 requires duration.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMDomainTypePeriodTypeError extends EFMValidationException
{
	private static final long	serialVersionUID	= -8782224872498649421L;

	public EFMDomainTypePeriodTypeError(XBRLTaxonomy tx, XBRLItem item)
	{
		super(60728, txString(tx)
				+ " contains an invalid concept definition for "
				+ item.toString() + ". "
				+ "EFM rule 6.7.28 states that if "
				+ "xsd:element type attribute equals or is derived from \"domainItemType\" "
				+ "in a standard taxonomy schema target namespace then "
				+ "the xbrli:periodType attribute must equal \"duration\".");
	}
}

/*
 * Builds the EFM rule 6.7.23 error, which ties the xbrldt:dimensionItem substitution group to
 * names ending in "Axis".
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMDimensionMustEndWithAxis extends EFMValidationException
{
	private static final long	serialVersionUID	= 7789331195166654700L;

	public EFMDimensionMustEndWithAxis(XBRLTaxonomy txDef, XBRLItem item)
	{
		// Because the rule is "if and only if", either direction breaks it: a dimension item named
		// FooMember, or an item named FooAxis outside xbrldt:dimensionItem.
		super(60723, txString(txDef)
				+ " contains an invalid dimension definiton for dimension "
				+ item.toString()
				+ " EFM rule 6.7.23 states that the "
				+ "xsd:element substitutionGroup attribute must equal \"xbrldt:dimensionItem\" "
				+ "if and only if the name attribute ends with \"Axis\".");
	}
}

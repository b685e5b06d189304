/*
 * Builds the error for an item definition whose substitutionGroup breaks EFM rule 6.7.25, which
 * requires xbrli:item when the concept is not a dimension or hypercube item.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMConceptMustBeItemSubstitutionGroup extends
		EFMValidationException
{
	private static final long	serialVersionUID	= -555346296051094836L;

	public EFMConceptMustBeItemSubstitutionGroup(XBRLTaxonomy txDef,
			XBRLItem item)
	{
		// The message starts with the taxonomy text from txString(txDef), followed by the
		// offending item.
		super(
				60725,
				txString(txDef)
						+ " contains invalid item definition for "
						+ item.toString()
						+ ". EFM rule 6.7.25 states that if the xsd:element substitutionGroup "
						+ "attribute is not equal to \"xbrldt:dimensionItem\" or "
						+ "equal to \"xbrldt:hypercubeItem\" then it must equal \"xbrli:item\".");
	}
}

/*
 * Builds the error for an abstract concept in a taxonomy whose period type is not duration, under
 * EFM rule 6.7.21.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

public class EFMAbstractItemMustBeDuration extends EFMValidationException
{
	private static final long	serialVersionUID	= -1860838135486868806L;

	public EFMAbstractItemMustBeDuration(XBRLTaxonomy tx, XBRLItem item)
	{
		// Code 60721 mirrors the rule number 6.7.21 quoted in the message, and the text from
		// txString(tx) leads the message.
		super(60721, txString(tx)
				+ " contains an invalid abstract concept definition. Abstract concept "
				+ item.toString()
				+ " must be set to duration period type. EFM rule 6.7.21 says that if the abstract attribute of xsd:element is \"true\", then the xbrli:periodType attribute must be \"duration\".");
	}
}

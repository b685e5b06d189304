/*
 * Builds the error for two concepts that both have facts and are linked by a calculation
 * relationship but lack the presentation link that EFM rule 6.14.5 requires. That link is either a
 * direct presentation relationship between them or two relationships that share one extended link
 * role.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class EFMFactsInCalculationAreNotInPresentation extends
		EFMValidationException
{
	private static final long	serialVersionUID	= -7441618814970168945L;

	public EFMFactsInCalculationAreNotInPresentation(XBRLItem xbrlItem0,
			XBRLItem xbrlItem1)
	{
		// The items appear in the message in the order they are passed, so passing the source
		// first puts the source first.
		super(61405, "The instance contains values "
				+ "for concept definition " + xbrlItem0.toString()
				+ " and " + "concept definition " + xbrlItem1.toString()
				+ "; both participates in a calculation relationship. "
				+ "EFM Rule 6.14.5 states that if an instance contains non-empty facts "
				+ "for the source and target of an effective calculation relationship, "
				+ "then at least one effective presentation relationship that the source "
				+ "and target appear in (because of 6.12.3) must be either "
				+ "(a) a relationship with each other or (b) two relationships with "
				+ "any other elements that share a single extended link role.");
	}
}

/*
 * Declares the axis marker and the two callbacks the concept-relationship walker uses to filter
 * relationships and to match concepts.
 */
package com.elbeno.xbrl.om.formula.functions.reusable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public abstract class RC_XFI_concept_relationshipsBase {
	public interface Axis {}

	protected interface CheckRelationship
	{
		public boolean includeRelationship(XBRLRelationship relation);
	}

	protected interface CheckConcept
	{
		public boolean isConcept(XMLFragment refConceptName);
	}

}

/*
 * Reports a circular calculation relationship for a concept with code 604, building its message
 * from the concept's friendly name, the URI of the relationship's document and the relationship's
 * from text. It adds concept and relationship details to the base report data.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.EnumMap;

public class XBRLInconsistencyCalculationCircular extends XBRLInconsistency {
	private XBRLItem concept;
	private XBRLRelationship rel;

	public XBRLInconsistencyCalculationCircular(XBRLItem concept, XBRLRelationship rel) {
		// Concept and relationship are dereferenced here while building the message, before the
		// fields are set, so both must be non-null.
		super(XBRLInconsistency.CALCULATION_CIRCULAR, String.format(Messages.getString("XBRLInconsistencyCalculationCircular"), //$NON-NLS-1$
						concept.getFriendlyName(16, null),
						rel.getParentDocument().getDocumentURI().toString(), rel.getFromTxt()));
		this.concept = concept;
		this.rel = rel;
	}

	/**
	 * @return the concept
	 */
	public XBRLItem getConcept() {
		return concept;
	}

	/**
	 * @return the relationship
	 */
	public XBRLRelationship getRelationship() {
		return rel;
	}

	@Override
	public EnumMap<ErrorValueKey, Object> getValidationReportData() {
		EnumMap<ErrorValueKey,Object> evm = super.getValidationReportData();
		XBRLValidationReportTools.addConceptInfo(concept, evm);
		XBRLValidationReportTools.addRelationshipInfo(rel, evm);
		return evm ;
	}
}

/*
 * Reports every arc that links two concepts but has no order attribute. validate visits each base
 * type, then each role listed under that type, and takes the base for that pair. validateBase
 * walks that base's relationships and keeps only those whose two ends are both element
 * definitions. validateRelationship tests the order attribute and adds one finding per arc lacking
 * it. All findings go into a single report created per call.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
<pre>
<b>FRTA-3.1.13.</b> All arcs whose source and target both refer to concepts MUST specify an order attribute.
 	<b>ANALYSIS</b>
This rule ensures that linkbases in taxonomies published conforming to FRTA have a common way of being presented in different tools.  
</pre> 
 */
public class FRTA_3_1_13 extends FRTA_rule {
	/**
	 * Holds the arc that lacks an order attribute. The plain message and the linkable message
	 * share one template and the same file path; the linkable one also passes the arc text through
	 * XMLTools.colorizeXML.
	 */
	public static class FRTA_3_1_13_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * The arc %1$s is missing an order attribute. Please review the arc on file %2$s.
		 */
		public static final String FRTACode_3_1_13 = "The arc %1$s is missing an order attribute. Please review the arc on file %2$s.";
		
		private XBRLRelationship relationship;

		public FRTA_3_1_13_Inconsistency(XBRLRelationship relationship, QualityCheck<QualityProcessor> c) {
			super(String.format(FRTACode_3_1_13, relationship.toString(), URITools.URItoFileString(relationship.getContainer().getRelativeURI(relationship.getContainerDocumentURI()).toString())), c);
			this.relationship = relationship;
		}

		public XBRLRelationship getRelationship() {
			return relationship;
		}
		
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {
			return String.format(FRTACode_3_1_13, XMLTools.colorizeXML(relationship.toString()), URITools.URItoFileString(relationship.getContainer().getRelativeURI(relationship.getContainerDocumentURI()).toString()));
		}
	}

	@Override
	public String getRuleCode() {
		return "3.1.13";
	}

	@Override
	public String getRuleName() {
		return "All arcs whose source and target both refer to concepts must specify an order attribute.";
	}

	@Override
	public String getRuleDescription() {
		return "This rule ensures that linkbases in taxonomies published conforming to FRTA have a common way of being presented in different tools.";
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor qp) {
		DTSContainer container = qp.getContainer();
		
		XBRLValidationReport out = new XBRLValidationReport(container);
		
		for (Iterator<QName> it = container.getBaseTypes() ; it.hasNext() ; ) {
			QName baseType = it.next();
			
			for (Iterator<XBRLRoleType> itRoles = container.getBaseRoles(baseType) ; itRoles.hasNext() ; ) {
				XBRLRoleType role = itRoles.next();
				
				// getBase is called for every role listed under each base type, so one network is
				// checked for each type and role pair.
				DTSBase base = container.getBase(baseType, role);
	
				validateBase(base, out);
			}
		}
		
		
		return out;
	}

	private void validateBase(DTSBase base, XBRLValidationReport out) {
		DTSContainer container = base.getContainer();
		
		Iterator<XBRLRelationship> it;
		
		// The try encloses the whole loop. If resolving relationships throws partway through, the
		// rest of this base is skipped, but findings already added stay in the report and the
		// remaining bases are still checked.
		try {
			for (it = container.getRelationships(base) ; it.hasNext() ; ) {
				XBRLRelationship rel = it.next();
				
				XMLFragment from = rel.getFrom();
				XMLFragment to = rel.getTo();
				
				// Only concept-to-concept arcs are checked. An arc between two element definitions
				// with no order is reported, while an arc whose source or target is a resource
				// rather than an XMLElementDefinition is skipped.
				if (!(from instanceof XMLElementDefinition) || !(to instanceof XMLElementDefinition))  continue;

				validateRelationship(rel, out);
			}
		} catch (XBRLValidationException e) { // Bases that cannot be resolved are skipped
		}
	}

	private void validateRelationship(XBRLRelationship rel, XBRLValidationReport out) {
		// Only the attribute's presence is tested: any order value passes, whatever its text.
		String order = rel.getAttributeValue(XBRLRelationship.orderQName);
		
		if (order == null)
			out.addInconsistency(new FRTA_3_1_13_Inconsistency(rel, this));
	}

	@Override
	public boolean isMust() {
		return true;
	}

	@Override
	public boolean isPersist() {
		return false;
	}

	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}

}

/*
 * Reports duration-period item concepts that have a concept-label relationship to a label whose
 * role is one of the beginning- or end-of-period roles listed by BOPSupport and EOPSupport.
 * validate stops early when the concept-label arcrole is unused or when none of those roles is
 * used. It then passes every concept to validateConcept, which adds one RS_6_3_1_Inconsistency for
 * each offending label relationship.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.dts.BOPSupport;
import com.elbeno.xbrl.dts.EOPSupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.errors.RSCHTQValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;

public class RS_6_3_1 extends RS_rule {

	public RS_6_3_1(){
		;
	}
	
	@Override
	public String getRuleCode() {
		return "6.3.1";
	}

	@Override
	public String getRuleName() {
		return Messages.getString("RS_6_3_1.2")+'.';
	}

	@Override
	public String getRuleDescription() {
		return Messages.getString("RS_6_3_1.3")+'.';
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer container = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(container);
		if(!container.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label")) return result;
		XBRLArcroleType ralatedArcrole = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		HashSet<XBRLRoleType> wrongLabelsRoles = new HashSet<XBRLRoleType>();
		// getRoleType returns several role types per URI; all of them are gathered, and the set
		// drops any that appear under both BOP and EOP URIs.
		for(String str : BOPSupport.bopRoleURIS){
			if(container.isRoleTypeUsed(str))
				wrongLabelsRoles.addAll(container.getRoleType(str));
		}
		for(String str : EOPSupport.eopRoleURIS){
			if(container.isRoleTypeUsed(str))
				wrongLabelsRoles.addAll(container.getRoleType(str));
		}
		// No BOP or EOP role is used, so no label can match and the concept walk is skipped.
		if(wrongLabelsRoles.isEmpty()) return result;
		for(XMLElementDefinition el : GeneralIterable.asIterator(container.getConcepts()))
			validateConcept(el, ralatedArcrole, wrongLabelsRoles, result);
		return result;
	}

	private void validateConcept(XMLElementDefinition el, XBRLArcroleType ralatedArcrole,
								 HashSet<XBRLRoleType> wrongLabelsRoles, XBRLValidationReport result) {
		// Only items with a duration period are checked; tuples and instant items are skipped.
		if(!(el instanceof XBRLItem)) return;
		if(((XBRLItem)el).getPeriodType() != XBRLItem.PeriodType.DURATION) return;
		Iterator<XBRLRelationship> relationships = el.getFromRelationships(ralatedArcrole);
		for(XBRLRelationship relation : GeneralIterable.asIterator(relationships)){
			XBRLRoleType role = ((XBRLResource)relation.getTo()).getRoleType();
			// Labels with no role type are ignored. Each matching relationship adds its own
			// inconsistency, so a concept with two such labels is reported twice.
			if(role!=null && wrongLabelsRoles.contains(role))
				result.addInconsistency(new RS_6_3_1_Inconsistency(el, role, this));
		}

	}

	/**
	 * Message arguments are the concept's QName from qnameToString3 and the role URI.
	 */
	static public class RS_6_3_1_Inconsistency extends RSCHTQValidationInconsistency {

		/* %1$s - concept, %2$s - role */
		final static public String RSCode_6_3_1 = Messages.getString("RS_6_3_1.0")+'.';

		private XMLElementDefinition concept;
		private XBRLRoleType role;

		public RS_6_3_1_Inconsistency(XMLElementDefinition concept, XBRLRoleType role,
									  QualityCheck<QualityProcessor> rule) {
			super(String.format(RSCode_6_3_1, XMLTools.qnameToString3(concept.getQName()), role.getRoleAndArcroleURI()), rule);
			this.concept = concept;
			this.role = role;
		}

		public XMLElementDefinition getConcept() {
			return concept;
		}

		public XBRLRoleType getRole(){
			return role;
		}

	}

}

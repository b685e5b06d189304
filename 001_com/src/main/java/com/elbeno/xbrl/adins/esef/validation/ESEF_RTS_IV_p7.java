/*
 * For each presentation linkbase role, finds the roots of its parent-child network and reports the
 * role when there is more than one, so that each presentation tree hangs from a single element. A
 * root is any source of a parent-child relationship that has no incoming parent-child relationship
 * in the same base. The error keeps the role so the report data can carry role details.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ESEF_RTS_IV_p7 extends ESEFIxRule{
	public static final String RULE_CODE="RTS Annex II Par 1; RTS Annex IV Par 7";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Check presentation structure placeholder";
	}

	@Override
	public String getRuleDescription() {
		return "Presentation structures requires a single element as placeholder in order to consistently define the order of all children elements using the order attribute value as defined in the XBRL 2.1 Specification";
	}
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		XBRLValidationReport result=new XBRLValidationReport(container);
		Iterator<XBRLRoleType> lbRoles=container.getBaseRoleTypes(PresentationLinkbase.lbType);
		// The static parent-child arcrole is looked up once and used both to pick the base set and
		// to test for incoming arcs.
		XBRLArcroleType parentChileArc=container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
		while(lbRoles.hasNext()){
			XBRLRoleType roleType=lbRoles.next();		
			DTSBase base=container.getBase(PresentationLinkbase.lbType, roleType);
			DTSBaseSet set=base.getBaseSet(parentChileArc);
			// A set, so a root that is the source of several arcs is counted once.
			Set<XMLFragment> parents=new HashSet<XMLFragment>();
			for(XBRLRelationship rel:set){
				XMLFragment from=rel.getFrom();
				// Only incoming relationships in the same base count, so an element that is a
				// child in another role is still a root here.
				if(!from.getToRelationships(parentChileArc, base).hasNext()){
					parents.add(from);
				}
			}
			// Zero roots, as with an empty set or a network where every source also has a parent,
			// gives no error; two or more roots give one error for the role, however many roots
			// there are.
			if(parents.size()>1)
				result.addInconsistency(new ESEF_RTS_IVp7_Error(roleType, this));
		}
		return result;
	}
	

	public static class ESEF_RTS_IVp7_Error extends ESEFValidationInconsistency{
		private static String[] messages={"Presentation structure defined at \"%1$s\" is missing a single parent element as tree placeolder"};
		XBRLRoleType role;
		public ESEF_RTS_IVp7_Error(XBRLRoleType roleType, ESEF_RTS_IV_p7 rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.missingPrimaryFinancialStatement, getMessage(roleType),rule);
			this.role=roleType;
		}
		private static String getMessage(XBRLRoleType roleType){
			String rt=roleType.getFriendlyName(256);
			String message=String.format(messages[0], rt);
			return message;
		}
		
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider kk, LabelsProvider labels) {
			return getMessage(role);
		}
		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			// Adds the role's details to the map produced by the parent class and returns that
			// same map.
			EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> xMap= super.getValidationReportData();
			XBRLValidationReportTools.addRoleInfo(role, xMap);
			return xMap;
		}
	}
	
	
}

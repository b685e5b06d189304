/*
 * Reports summation-item relationships whose source and target are the same item. validate returns
 * an empty report when the summation-item arcrole is unused. Otherwise, for every calculation base
 * role it checks each relationship of the summation-item base set, then each top prohibiting arc,
 * expanding every arc into all its source and target pairs. All checks end in
 * validatePairOfElements, which compares the two ends only when both are items.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;
import java.util.Set;

public class FRTA_3_3_6 extends FRTA_rule  {

	@Override
	public String getRuleCode() {
		return "3.3.6";
	}

	@Override
	public String getRuleName() {
		return "The source and target concepts of a summation-item relationship must be distinct.";
	}

	@Override
	public String getRuleDescription() {
		return "This rule forbids the particular case of a calculation relationship in a cycle of a single item. " +
				"There must not be any calculation relationships between the items.";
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

	@Override
	public XBRLValidationReport validate(QualityProcessor validator) {
		
		 DTSContainer dts = validator.getContainer();
		 XBRLValidationReport report = new XBRLValidationReport(dts);
 	
	 // With no summation-item arcs in the DTS there is nothing to compare.
	 if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item"))
		 return report;//nothing to do here.
	 
 	
	 //loop through the existing bases
	 XBRLArcroleType arcType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
	 Iterator<XBRLRoleType> roleIds = dts.getBaseRoles(CalculationLinkbase.lbType);
	 while(roleIds.hasNext())
	 {
		 XBRLRoleType roleId = roleIds.next();
		 DTSBase base = dts.getBase(CalculationLinkbase.lbType, roleId);
		 // The base set is filtered by arcrole, so only summation-item relationships of this role
		 // reach validateBase.
		 DTSBaseSet baseSet = base.getBaseSet(arcType);
		 validateBase(baseSet,report);
	 }
	 return report;
	}

	private void validateBase(DTSBaseSet baseSet,XBRLValidationReport report)
	{
		 for(XBRLRelationship item:baseSet)
		 {
			 //validate direct rels
			 validateRelationship(item,report);
		 }
		 
		 //note: be careful of prohibition, there might be the same item at both ends of the prohibited arc.
		 Set<XBRLArc> prohibiting = baseSet.getTopProhibitingArcs();
		 // A prohibiting arc may itself join an item to itself, so it is checked even though the
		 // relationship loop does not see it. The set may be null when nothing is prohibited.
		 if (prohibiting!=null)
		 {
			 for(XBRLArc item:prohibiting)
			 {
				 //validate prohibiting arcs
				 validateArc(item,report);
			 }			 
		 }
	}	
	
	private void validateRelationship(XBRLRelationship area,XBRLValidationReport report)
	{
		XMLFragment fromObject=area.getFrom();
		XMLFragment toObject = area.getTo();
		// The relationship is wrapped as an XBRLArc so that the inconsistency can read the arc's
		// file in the same way for both paths.
		XBRLArc arc = new XBRLArc(area,area.getArcroleTypeCode());
		
		validatePairOfElements(fromObject,toObject,arc, report);
	}
	
	
	
	private void validatePairOfElements(XMLFragment fromObject, XMLFragment toObject, XBRLArc arc, XBRLValidationReport report)
	{
		if (fromObject instanceof XBRLItem && toObject instanceof XBRLItem)
		{
			XBRLItem fromItem = (XBRLItem) fromObject;
			XBRLItem toItem = (XBRLItem) toObject;
			// Identity is decided by the items' equals, so two distinct declarations are never
			// reported here.
			if (fromItem.equals(toItem))
			{
				report.addInconsistency(new FRTA_3_3_6_Inconsistency(arc,this));
			}
		}
	}
	
	/**
	 * Tests the full cross product of the arc's sources and targets. A single arc can therefore
	 * report several times, once per matching pair. A resolution error ends the arc's check
	 * silently.
	 */
	private void validateArc(XBRLArc arc, XBRLValidationReport report)
	{
		try
		{
			Iterator<XMLFragment> fromIt = arc.getObjectsFrom();
			for(XMLFragment objFrom:GeneralIterable.asIterator(fromIt))
			{
				// fresh iterator for each source, the previous one is exhausted
				Iterator<XMLFragment> toIt = arc.getObjectsTo();
				for(XMLFragment objTo:GeneralIterable.asIterator(toIt))
				{
					validatePairOfElements(objFrom, objTo,arc, report);
				}
			}
		}catch(XBRLValidationException ex) {/*ignore*/}		
	}		

	public static class FRTA_3_3_6_Inconsistency extends FRTAValidationInconsistency {
		public static final String FRTACode_3_3_6 = "The source and target concepts of the following arc %1$s are the same items. Review the arc on file %2$s.";

		private XBRLArc arc;

		public FRTA_3_3_6_Inconsistency( XBRLArc arc, QualityCheck<QualityProcessor> check) {
			// The message names the arc and its document URI made relative to the container.
			super(String.format(FRTACode_3_3_6, arc.toString(),arc.getContainer().getRelativeURI(arc.getContainerDocumentURI()).toString()), check);
			this.arc = arc;
		}

		public XBRLArc getArc() {
			return arc;
		}
	}

}

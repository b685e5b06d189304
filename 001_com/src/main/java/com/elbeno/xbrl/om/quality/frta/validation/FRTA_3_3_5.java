/*
 * Reports summation-item relationships whose source and target items declare different period
 * types. validate returns an empty report when the summation-item arcrole is unused. Otherwise,
 * for every calculation base role it takes the summation-item base set and checks each
 * relationship, then each top prohibiting arc. Both paths converge on validatePairOfElements,
 * which compares period types only when both ends are items.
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

public class FRTA_3_3_5 extends FRTA_rule {

	@Override
	public String getRuleCode() {
		return "3.3.5";
	}

	@Override
	public String getRuleName() {
		return "The declarations of the source and target concepts of a summation-item relationship must have identical values of the periodType attribute.";
	}

	@Override
	public String getRuleDescription() {
		return "The Calculation linkbase rules allows to add-up values reported for the same context and the same unit and the same entity. " +
				"Period and Instant durations never match so the calculation relationshil will never be executed.";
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
    	
		 // With no summation-item arcs in the DTS there are no base sets to examine.
		 if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/summation-item"))
			 return report;//nothing to do here.
		 
    	
		 //loop through the existing bases
		 XBRLArcroleType arcType = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
		 Iterator<XBRLRoleType> roleIds = dts.getBaseRoles(CalculationLinkbase.lbType);
		 while(roleIds.hasNext())
		 {
			 XBRLRoleType roleId = roleIds.next();
			 DTSBase base = dts.getBase(CalculationLinkbase.lbType, roleId);
			 // Selecting the base set by arcrole means only summation-item relationships of this
			 // role are iterated.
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
		 
		 //note: be careful of prohibition, there might be some items having different period type at the ends of the prohibited arc.
		 Set<XBRLArc> prohibiting = baseSet.getTopProhibitingArcs();
		 // Prohibiting arcs are checked separately because their ends are not visited by the
		 // relationship loop above. The set may be null when nothing is prohibited.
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
		// The relationship is wrapped as an XBRLArc with its arcrole code so that both paths pass
		// the same type to the inconsistency, which reads the arc's file from it.
		XBRLArc arc = new XBRLArc(area,area.getArcroleTypeCode());
		
		validatePairOfElements(fromObject,toObject,arc, report);
	}
	
	
	
	private void validatePairOfElements(XMLFragment fromObject, XMLFragment toObject, XBRLArc arc, XBRLValidationReport report)
	{
		// An end that is not an item, such as a tuple, is not compared, and the pair passes.
		if (fromObject instanceof XBRLItem && toObject instanceof XBRLItem)
		{
			XBRLItem fromItem = (XBRLItem) fromObject;
			XBRLItem toItem = (XBRLItem) toObject;
			XBRLItem.PeriodType fromPeriodType = fromItem.getPeriodType();
			XBRLItem.PeriodType toPeriodType = toItem.getPeriodType();
			// For example, a duration source and an instant target give one inconsistency for this
			// arc.
			if (fromPeriodType.equals(toPeriodType)==false)
			{
				report.addInconsistency(new FRTA_3_3_5_Inconsistency(arc,this));
			}
		}
	}
	
	/**
	 * Checks every source and target pair of the arc: two sources and three targets give six
	 * checks, and each mismatch is reported separately. A resolution error drops the rest of this
	 * arc's pairs without reporting.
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
	
	public static class FRTA_3_3_5_Inconsistency extends FRTAValidationInconsistency {
		public static final String FRTACode_3_3_5 = "The source and target concepts of the following arc %1$s have different period types. Review the arc on file %2$s.";

		private XBRLArc arc;

		public FRTA_3_3_5_Inconsistency( XBRLArc arc, QualityCheck<QualityProcessor> check) {
			// The second message argument is the arc's document URI made relative by the
			// container, so the file can be located in the report.
			super(String.format(FRTACode_3_3_5, arc.toString(),arc.getContainer().getRelativeURI(arc.getContainerDocumentURI()).toString()), check);
			this.arc = arc;
		}

		public XBRLArc getArc() {
			return arc;
		}
	}
}

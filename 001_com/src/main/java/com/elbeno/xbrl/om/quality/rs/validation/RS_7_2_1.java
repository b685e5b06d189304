/*
 * Reports, for each presentation network, instant concepts shown without a beginning- or
 * end-of-period label when that network mixes instant and duration concepts. validate takes the
 * parent-child base set for each presentation base role and passes it to checkBaseSet.
 * checkBaseSet walks every tree from DTSExplorer.getRoots through recurseCheck. recurseCheck feeds
 * each node and its preferred label role to one DataCollector, which records whether instant and
 * duration items occur and keeps the candidate instant items. Candidates are reported only when
 * both period types were seen.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.dts.DTSExplorer;
import com.elbeno.xbrl.dts.RoleChecker;
import com.elbeno.xbrl.dts.XBRLTreeNode;
import com.elbeno.xbrl.dts.XBRLTreeRoot;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.errors.RSCHTQValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class RS_7_2_1 extends RS_rule {

	public RS_7_2_1(){
		;
	}
	
	@Override
	public String getRuleCode() {
		return "7.2.1";
	}

	@Override
	public String getRuleName() {
		return Messages.getString("RS_7_2_1.2")+'.';
	}

	@Override
	public String getRuleDescription() {
		return Messages.getString("RS_7_2_1.3")+'.';
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer container = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(container);
		if(!container.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/parent-child")) return result;
		XBRLArcroleType ralatedArcrole = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
		Iterator<XBRLRoleType> baseRoles = container.getBaseRoles(PresentationLinkbase.lbType);
		while(baseRoles.hasNext()){
			XBRLRoleType role = baseRoles.next();
			// Each base role is checked alone, so both the mixing test and the findings apply per
			// network.
			checkBaseSet(role, container.getBase(PresentationLinkbase.lbType, role).getBaseSet(ralatedArcrole), container, result);
		}
		return result;
	}

	private void checkBaseSet(XBRLRoleType role, DTSBaseSet baseSet, DTSContainer container, XBRLValidationReport result) {
		// A new collector for each base set, so flags and candidates from one role never carry
		// into another.
		DTSExplorer explorer = new DTSExplorer(container);
		DataCollector collector = new DataCollector();
		List<XBRLTreeRoot> roots = explorer.getRoots(baseSet);
		for(XBRLTreeRoot root :  roots){
			recurseCheck(collector, root, role);
		}
		// Both period types must appear in this network. Example: a network with only instant
		// items reports nothing, even when none of them uses a BOP or EOP label.
		if(collector.durationExists && collector.instantExists)
			for(XBRLItem concept : collector.potentialBad)
				result.addInconsistency(new RS_7_2_1_Inconsistency(role, concept, this));
	}

	/**
	 * Depth-first walk that collects each node with its own preferred label role; prevRole is
	 * passed down unchanged.
	 */
	private void recurseCheck(DataCollector collector, XBRLTreeNode treeNode, XBRLRoleType prevRole) {
		XBRLRoleType role = treeNode.getPreferredLabelRole();
		collector.colect(treeNode.getNode(), role);
		for(XBRLTreeNode node : treeNode.getChildren())
			recurseCheck(collector, node, prevRole);
	}

	/**
	 * Message arguments are the role URI and the concept's QName from qnameToString3.
	 */
	static public class RS_7_2_1_Inconsistency extends RSCHTQValidationInconsistency {

		/* %1$s - role, %2$s - concept */
		final static public String RSCode_7_2_1 = Messages.getString("RS_7_2_1.0")+'.';

		private XBRLItem concept;
		private XBRLRoleType role;

		public RS_7_2_1_Inconsistency(XBRLRoleType role, XBRLItem concept, QualityCheck<QualityProcessor> rule) {
			super(String.format(RSCode_7_2_1,role.getRoleAndArcroleURI(),XMLTools.qnameToString3(concept.getQName())), rule);
			this.concept = concept;
			this.role = role;
		}

		public XBRLItem getConcept() {
			return concept;
		}

		public XBRLRoleType getRole(){
			return role;
		}

	}
	
 /**
  * State for one network walk. The linked set keeps candidates in first-seen order without
  * duplicates, so an item shown twice is reported once.
  */
 private class DataCollector {

	 public DataCollector() {
	 }

	 private boolean instantExists = false;
	 private boolean durationExists = false;
	 private LinkedHashSet<XBRLItem> potentialBad = new LinkedHashSet<XBRLItem>();

	 public void colect(XMLFragment fragment, XBRLRoleType role) {
		 if(!(fragment instanceof XBRLItem))
			 return;
		 XBRLItem item = (XBRLItem)fragment;
		 // Abstract items count toward neither flag.
		 if(item.isAbstract()) 
			 return;
		 if(item.getPeriodType() == XBRLItem.PeriodType.INSTANT){
			 instantExists = true;
			 String str = role.getRoleAndArcroleURI();
			 // An instant item with a BOP or EOP label still sets instantExists but is not a
			 // candidate.
			 if(RoleChecker.isBOP(str) || RoleChecker.isEOP(str)){
				 return;
			 }
			 potentialBad.add(item);
		 }
		 // Uses |= so the flag stays true once any non-abstract duration item has been seen.
		 this.durationExists |= item.getPeriodType() == XBRLItem.PeriodType.DURATION;
	}

 }

}

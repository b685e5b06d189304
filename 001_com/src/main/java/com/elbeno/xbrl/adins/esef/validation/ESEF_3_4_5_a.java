/*
 * Finds label roles defined by extension taxonomies and reports them together with each use made
 * of them. validate first scans each role type of each extension taxonomy; for every usedOn entry
 * equal to the label resource QName, it records the role and reports it. It then walks all
 * concepts of the DTS. It reports concept-label arcs whose label resource carries a recorded role,
 * and parent-child arcs into the concept whose preferred label is a recorded role.
 * ESEF_3_4_5_a_Error selects one of three message texts by its index argument.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ESEF_3_4_5_a extends ESEFRule {
	
	public static final String RULE_CODE="G3.4.5 (1)";
	
	@Override
	public String getRuleCode() {
		return "3.4.5-a";
	}

	@Override
	public String getRuleName() {
		return "Use of custom label roles";
	}

	@Override
	public String getRuleDescription() {
		return "Custom roles are not recommended to be used for labels";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		DTSContainer dtsContainer = processor.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(dtsContainer);
		Set<XBRLRoleType> customLabelRoles = new HashSet<>();
		for (XBRLTaxonomy taxonomy:processor.getExtensionTaxonomies()) {
			for (Iterator<XBRLRoleType> rolesIterator=taxonomy.getRoleTypes();rolesIterator.hasNext();) {
				XBRLRoleType role = rolesIterator.next();
				for (Iterator<XBRLUsedOn> usedOns = role.getUsedOn();usedOns.hasNext();) {
					XBRLUsedOn usedOn = usedOns.next();
					// A role listing the label resource more than once is added to the set once
					// but reported once per matching entry.
					if (LabelLinkbase.lbResource.equals(usedOn.getQName())) {
						customLabelRoles.add(role);
						report.addInconsistency(new ESEF_3_4_5_a_Error(0,null,role,null,this));
					}
				}
			}
			
		}
		
		
		// The second pass depends on customLabelRoles being complete, so it must run after the
		// first loop.
		XBRLArcroleType conceptLabel = dtsContainer.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		XBRLArcroleType parentchild = dtsContainer.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
		// All concepts are scanned, not only extension ones, so a base taxonomy concept labelled
		// with a custom role is also reported.
		Iterator<?> elearator = dtsContainer.getConcepts();
		while (elearator.hasNext()) {
			XMLElementDefinition el = (XMLElementDefinition) elearator.next();
			for (Iterator<XBRLRelationship> labelRelationships = el.getFromRelationships(conceptLabel);labelRelationships.hasNext();) {
				XBRLRelationship r = labelRelationships.next();
				XMLFragment to = r.getTo();
				// Only resource targets carry a label role; any other target is passed over.
				if (to instanceof XBRLResource) {
					XBRLResource res = (XBRLResource) to;
					XBRLRoleType roleType = res.getRoleType();
					if (customLabelRoles.contains(roleType)) {
						report.addInconsistency(new ESEF_3_4_5_a_Error(1,el,roleType,null,this));
					}
				}
			}
			for (Iterator<XBRLRelationship> parentIterator = el.getToRelationships(parentchild);parentIterator.hasNext();) {
				XBRLRelationship r = parentIterator.next();
				XBRLRoleType preferredLabel = PresentationLinkbase.getPreferredLabel(r);
				// The role of the parent link is passed as where, so message 2 can name the tree
				// that uses the custom role.
				if (customLabelRoles.contains(preferredLabel)) {
					report.addInconsistency(new ESEF_3_4_5_a_Error(2,el,preferredLabel,r.getParentXBRL().getRoleType(),this));
				}
			}
		}
		return report;

	}

	public static class ESEF_3_4_5_a_Error extends ESEFValidationInconsistency {
		
		/**
		 * Index 0 reports the role definition, 1 a label resource using it, and 2 a preferred
		 * label using it; the constructor's index picks the entry.
		 */
		private static String[] messages = new String[] {"\"%1$s\" could potentially be used on labels. Remove link:label used on child element"
														,"\"%1$s\" has been used for concept %2$s. Custom label roles are not permitted"
														,"Custom label role \"%1$s\" is used on preferred label in %2$s. Custom label roles are not permitted"};
		private XMLElementDefinition concept;
		private XBRLRoleType role;
		private XBRLRoleType where;
		private int i;
		
		/**
		 * i must be 0, 1 or 2 because it indexes messages; el may be null for index 0, and where
		 * is only read for index 2.
		 */
		public ESEF_3_4_5_a_Error(int i,XMLElementDefinition el,XBRLRoleType role,XBRLRoleType where, ESEF_3_4_5_a rule) {
			super(ESEFErrorMessage.extensionTaxonomyElementLabelCustomRole,getMessage(i,el,role,where), rule);
			this.i = i;
			this.concept = el;
			this.role = role;
			this.where = where;
		}

		private static String getMessage(int i,XMLElementDefinition el,XBRLRoleType role,XBRLRoleType where) {
			String r;
			String c;
			// Index 0 passes a null second argument, which the first message never reads; the
			// final branch uses the role URI rather than its friendly name.
			if (i==0) {
				r = role.getFriendlyName(256);
				c = null;
			} else if (i==1) {
				r = role.getFriendlyName(256);
				c = XMLTools.qnameToString3(el.getQName());
			} else {
				r = role.getRoleAndArcroleURI();
				c = where.getFriendlyName(256);
			}
			return String.format(messages[i], r, c);			
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider provider, LabelsProvider labels) {
			return getMessage(i,concept,role,where);
		}
	
	}
}

/*
 * Flags presentation relationships in an extension role that give the same concept the same
 * preferred label more than once. For each concept in the DTS, validate groups the parent-child
 * relationships pointing to it by the role of their extended link, keeping only extension roles.
 * It then checks each group of two or more for repeated preferred labels. Each repeat becomes an
 * ESEF_3_4_4_Error, which holds the relationship and builds its message from the target concept
 * and the link's friendly name.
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
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ESEF_3_4_4 extends ESEFRule {
	
	public static final String RULE_CODE = "G3.4.4";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Use of preferred labels on presentation links in extension taxonomies";
	}

	@Override
	public String getRuleDescription() {
		return "Extension taxonomies should apply preferred labels on presentation links when applicable. This concerns in particular total and period start and end labels.";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer topology = processor.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(topology);
		
		// This is fetched once; incoming relationships with this arcrole are the places where a
		// concept appears as a child in a presentation tree.
		XBRLArcroleType parentchild = topology.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child");
		Iterator<?> elearator = topology.getConcepts();
		while (elearator.hasNext()) {
			XMLElementDefinition el = (XMLElementDefinition) elearator.next();
			// The map is rebuilt per concept, so labels are only ever compared among relationships
			// to the same concept under the same role.
			Map<XBRLRoleType,List<XBRLRelationship>> lists = new HashMap<>();
			for (Iterator<XBRLRelationship> parentIterator = el.getToRelationships(parentchild);parentIterator.hasNext();) {
				XBRLRelationship r = parentIterator.next();
				XBRLRoleType roleType = r.getParentXBRL().getRoleType();
				// Relationships under non-extension roles are dropped, so repeats inside base
				// taxonomy trees are never reported.
				if (processor.isExtensionRole(roleType)) {
					List<XBRLRelationship> list = lists.get(roleType); 
					if (list==null) {
						list = new LinkedList<>();
						lists.put(roleType,list);
					}
					list.add(r);
				}
			}
			for (Map.Entry<XBRLRoleType, List<XBRLRelationship>> entry:lists.entrySet()) {
				List<XBRLRelationship> rels = entry.getValue();
				// A concept appearing once in a role cannot repeat a label, so single-entry groups
				// are skipped.
				if (rels.size()>1) {
					// Every non-null preferred label seen so far is kept, so each later relationship
					// whose label was already used in this role is reported. Labels A, B, A report
					// the third; A, A, A report the second and third; B, A, A report the third.
					// A relationship with no preferred label is never reported.
					List<XBRLRoleType> seen = new LinkedList<>();
					for (XBRLRelationship rel:rels) {
						XBRLRoleType current = PresentationLinkbase.getPreferredLabel(rel);
						if (current!=null) {
							if (seen.contains(current)) {
								report.addInconsistency(new ESEF_3_4_4_Error(rel,this));
							} else {
								seen.add(current);
							}
						}
					}
				}
			}
		}
		
		return report;
	}

	/**
	 * Keeps the relationship so the linkable message and the report data can be rebuilt from it
	 * after construction.
	 */
	public static class ESEF_3_4_4_Error extends ESEFValidationInconsistency {
		private static String[] messages = new String[] {"Concept \"%1$s\" is used on presentation tree at %2$s with the same preferredlabel"};
		/**
		 * %3$s is the key from the keys provider and becomes the link target; %1$s and %2$s carry
		 * the same values as in the plain message.
		 */
		private static String[] lmessages = new String[] {"Concept \"<a href='%3$s'>%1$s</a>\" is used on presentation tree at %2$s with the same preferredlabel"};		
		private XBRLRelationship rel;
	
		
		public ESEF_3_4_4_Error(XBRLRelationship rel, ESEF_3_4_4 rule) {
			super(ESEFErrorMessage.missingPreferredLabelRole, getMessage(rel), rule);
			this.rel = rel;
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider provider, LabelsProvider labels) {
			// A target that is not a concept definition gets the fixed internal-error text instead
			// of a link.
			XMLFragment to = rel.getTo();
			if (to instanceof XMLElementDefinition) {
				XMLElementDefinition el = (XMLElementDefinition) to;
				String key = provider.addElementRef(new KeysForFactsProvider.ReferenciableElement(el));
				return String.format(lmessages[0],XMLTools.qnameToString3(el.getQName()),rel.getParentXBRL().getFriendlyName(256),key);				
			} else {
				return "Internal error!";
			}
		}
		
		/**
		 * This is static so the constructor can compute the message before calling super.
		 */
		private static String getMessage(XBRLRelationship rel) {
			XMLFragment to = rel.getTo();
			if (to instanceof XMLElementDefinition) {
				XMLElementDefinition el = (XMLElementDefinition) to;
				return String.format(messages[0],XMLTools.qnameToString3(el.getQName()),rel.getParentXBRL().getFriendlyName(256));				
			} else {
				return "Internal error!";
			}

		}

		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> map = super.getValidationReportData();
			// Adds the relationship's details to the map returned by the base class.
			XBRLValidationReportTools.addRelationshipInfo(rel,map);
			return map;
		}
		
		
	}

}

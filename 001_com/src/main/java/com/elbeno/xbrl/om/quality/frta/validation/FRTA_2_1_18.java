/*
 * Reports any concept that has more than one label with the same role and language in the same
 * base set. Only labels whose document lies in the DTS of the concept's own schema are counted.
 * validate calls validateElement for each concept. validateElement groups the qualifying label
 * texts under a RoleLangLabel key and adds one FRTA_2_1_18_Inconsistency for each key that holds
 * two or more texts. RoleLangLabel's equals and hashCode make the map group labels by value.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FRTA_2_1_18 extends FRTA_rule {

	public String getRuleCode() {
		return "2.1.18";
	}

	public String getRuleName() {
		return "A concept must not have more than one label in a base set for each combination of language and role in the DTS whose starting point is the schema defining that concept.";
	}

	public String getRuleDescription() {
		return "The taxonomy author is free to define additional labels to existing concepts defined in the taxonomy schemas that are imported.  However, it makes no sense for that author to create more than one label of any given combination of language and role.";
	}
	
	/**
	 * Returns null, not an empty report, when no concept-label arcs are used. Otherwise it returns
	 * one report that collects findings from every concept.
	 */
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {

		DTSContainer dts = processor.getContainer();
		if (!dts.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label"))
			return null;

		XBRLArcroleType labelArc = dts.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		XBRLValidationReport output = new XBRLValidationReport(dts);
		
		// labelRole stays null when the standard role is unused, and no explicit role is then
		// folded into the null key below.
		XBRLRoleType labelRole = null;
		if (dts.isRoleTypeUsed("http://www.xbrl.org/2003/role/label"))
		    labelRole = dts.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
		
		// Validate
		for (XMLElementDefinition element : GeneralIterable.asIterator(dts.getConcepts())) {
			validateElement(element, output, labelArc, labelRole, dts);
		}
		
		return output;
	}

	//For each concept in a taxonomy
	//  Within the scope of the DTS built on the concept's taxonomy
	//     Gather all labels
	//     For each combination of language and label role, make a list of all labels on the concept
	//     If more than one label for that combination then log all those labels are errors (multiple labels for a combination of language and label role) 
	private void validateElement(XMLElementDefinition element, XBRLValidationReport output, XBRLArcroleType labelArc, XBRLRoleType labelRole,
			DTSContainer dts) {

		// Returns before building a map when the concept has no label relationships.
		Iterator<XBRLRelationship> iterator = element.getFromRelationships(labelArc);
		if (!iterator.hasNext())
			return;
		
		// The key includes the base set, so labels with the same role and language in two
		// different base sets are never compared with each other.
		Map<RoleLangLabel, List<String>> locale2Label = new HashMap<RoleLangLabel, List<String>>();
		for (XBRLRelationship link : GeneralIterable.asIterator(iterator)) {
			XMLFragment frag = link.getTo();
			if (frag instanceof   XBRLResource) {
				XBRLResource label = (XBRLResource) frag;

				// Labels from documents outside the DTS that starts at the concept's schema do not
				// count toward a duplicate.
				if (!reachableFromConceptSchema(element, label))
					continue;

				XBRLRoleType roleType = label.getRoleType();
				
				// Normalize labels
				if (roleType != null && roleType.equals(labelRole))
					roleType = null;
				
				String lang = label.getLang();

				DTSBase dtsKey = label.getDTSBase();
				String text = frag.getStringValue();
				RoleLangLabel rll = new RoleLangLabel(roleType, lang, dtsKey);
				// Example: two "en" standard labels in one base set give a list of size 2 under
				// one key, which produces a single inconsistency reporting 2 labels.
				List<String> values = locale2Label.get(rll);
				if (values == null) {
					values = new LinkedList<String>();
					locale2Label.put(rll, values);
				}
				values.add(text);
			}
		}
		for (Map.Entry<RoleLangLabel, List<String>> entry : locale2Label.entrySet()) {
			List<String> values = entry.getValue();
			// Reports one inconsistency per role, language and base set combination, not one per
			// label.
			if (values.size() > 1) {
				// MULTIPLE labels for a combination of language and label role is a problem indeed
				FRTA_2_1_18_Inconsistency error = new FRTA_2_1_18_Inconsistency(element, entry.getKey(), values, this);
				output.addInconsistency(error);
			}
		}
	}
	
	/**
	 * True when the DTS key of the label's document is among the children that the container
	 * returns for the DTS key of the concept's schema.
	 */
	private boolean reachableFromConceptSchema(XMLElementDefinition sourceElement, XBRLResource conceptLabel) {
		XBRLTaxonomy sourceTaxonomy = sourceElement.getParentDocument();
		XBRLDocument targetTaxonomy = conceptLabel.getParentDocument();
		return sourceElement.getContainer().getChildren(sourceTaxonomy.getDTSKey()).contains(targetTaxonomy.getDTSKey());
	}
	

	public boolean isMust() {
		return true;
	}

	public boolean isPersist() {
		return false;
	}

	public Approach getApproach() {
		return Approach.Auto;
	}

	/**
	 * Map key for a label's role, language and base set. Any field may be null, and two null
	 * fields compare equal.
	 */
	static class RoleLangLabel {

		/**
		 * The label role of a label for all languages
		 */
		XBRLRoleType labelRole;
		
		/**
		 * The language of a label for all roles
		 */
		String lang;
		
		/**
		 * The base set of a label for all roles and languages
		 */
		DTSBase baseSet;

		/**
		 * @param labelRole
		 * @param lang
		 * @param baseSet
		 */
		public RoleLangLabel(XBRLRoleType labelRole, String lang, DTSBase baseSet) {
			super();
			this.labelRole = labelRole;
			this.lang = lang;
			this.baseSet = baseSet;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Mixes the three fields with the multiplier 31, and a null field contributes 0. This
			// matches equals, so equal keys hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((baseSet == null) ? 0 : baseSet.hashCode());
			result = prime * result + ((labelRole == null) ? 0 : labelRole.hashCode());
			result = prime * result + ((lang == null) ? 0 : lang.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Compares the base set, role and language in turn, treating two nulls as a match.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof  RoleLangLabel))
				return false;
			RoleLangLabel other = (RoleLangLabel) obj;
			if (baseSet == null) {
				if (other.baseSet != null)
					return false;
			} else if (!baseSet.equals(other.baseSet))
				return false;
			if (labelRole == null) {
				if (other.labelRole != null)
					return false;
			} else if (!labelRole.equals(other.labelRole))
				return false;
			if (lang == null) {
				if (other.lang != null)
					return false;
			} else if (!lang.equals(other.lang))
				return false;
			return true;
		}
	}	

/**
 * Builds the message for one concept and one key. The base, role and language phrases are added
 * only for key fields that are not null.
 */
public static class FRTA_2_1_18_Inconsistency extends FRTAValidationInconsistency {

		public final static String FRTACode_2_1_18 = "Concept %1$s MUST NOT have more than one label in a base set for each combination of language and label role in the DTS. Review %2$d duplicate labels found";

		/**
		 * All five arguments are always passed. When a phrase is left out, its argument is simply
		 * not referenced, and String.format ignores it.
		 */
		private final static String inBase = " in base '%3$s'";
		private final static String forRole = " role '%4$s'";
		private final static String forLang = " and language '%5$s'";
		
		private XMLElementDefinition element;

		public FRTA_2_1_18_Inconsistency(XMLElementDefinition element, RoleLangLabel key, List<String> values, QualityCheck<QualityProcessor> qc) {
			super(
					String.format(FRTACode_2_1_18 +
							 	(key.baseSet != null ? inBase : "") +
							 	(key.labelRole != null ? forRole : "") +
							 	(key.lang != null ? forLang : "") + '.',
							 	XMLTools.qnameToString3(element.getQName()),
							 	values.size(),
							 	key.baseSet == null ? "" : key.baseSet.getRole().getFriendlyName(128, LabelsProviderInstance.getLabelsProvider()),
							 	key.labelRole == null ? "" : key.labelRole.getFriendlyName(128, LabelsProviderInstance.getLabelsProvider()),
							 	key.lang == null ? "" : key.lang), qc);
			// Only the concept is kept; the key and label texts exist only in the formatted
			// message.
			this.element = element;
		}

		/**
		 * @return the element
		 */
		public XMLElementDefinition getElement() {
			return element;
		}
		
	}
}

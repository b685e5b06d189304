/*
 * Checks that each concept in the DTS has a label reached by the standard concept-label arcrole,
 * that one such label has the standard label role, and that one sits in a document reachable from
 * the concept's own schema. validate first tests that the arcrole is used at all, then passes each
 * concept to validateElement. validateElement adds at most two inconsistencies per concept to the
 * shared report. The nested inconsistency picks its message template by which of element and
 * reason are present.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.Set;

public class FRTA_2_1_10 extends FRTA_rule {

	public FRTA_2_1_10() {
		super();
	}

	public String getRuleCode() {
		return "2.1.10";
	}

	public String getRuleName() {
		return "A concept must have a label with the standard label role.";
	}

	public String getRuleDescription() {
		return "Understanding the precise meaning of concepts within a financial reporting taxonomy is"
				+ " critical. The meaning of a concept is provided by a combination of documentation"
				+ " provided in the form of text in the label linkbase (using the \"documentation\" role)"
				+ " and/or references to other documentation provided external to the actual taxonomy,"
				+ " such as a paper volume of accounting standards.\n"
				+ "This label must be in an extended-type link that is discoverable from the taxonomy"
				+ " schema in which the concept is defined.";
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheck#validate(com.elbeno.xbrl.om.quality.QualityProcessor)
	 */
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer document = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(document);
		// If the DTS never uses the arcrole, no concept can have such a label. One DTS-wide
		// inconsistency with no element is added instead of one per concept, and the run ends.
		if (!document.isArcroleTypeUsed("http://www.xbrl.org/2003/arcrole/concept-label")) {
			result.addInconsistency(new FRTA_2_1_10_Inconsistency(
					null, 
					this, 
					FRTA_2_1_10_Inconsistency.noArcroleTypeUsed));
			return result;
		}

		XBRLArcroleType cl_ArcroleType = document.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
		// No concept stops the loop, so the report gathers every failure.
		for (Iterator i = GeneralIterable.asIterator(document.getConcepts()).iterator(); i.hasNext();) {
			XMLElementDefinition element = (XMLElementDefinition) i.next();
			validateElement(element, result, cl_ArcroleType, document);
		}

		return result;
	}

	private void validateElement(XMLElementDefinition element, XBRLValidationReport result, XBRLArcroleType cl_ArcroleType, DTSContainer document) {
		boolean labelHasStandardRole = false, labelDiscoverable = false;
		Iterator relationships = element.getFromRelationships(cl_ArcroleType);
		// A concept with no label gets the plain template with no reason. The two finer checks are
		// skipped because both would fail.
		if (!relationships.hasNext()) {
			result.addInconsistency(new FRTA_2_1_10_Inconsistency(element, this, null));
			return;
		}

		// Keys of the documents reachable from the schema that defines the concept. A label counts
		// as discoverable when the document holding its arc has one of these keys.
		Set docsDiscoverable = document.getChildren((element.getParentDocument().getDTSKey()));
		for (Iterator relIterator = GeneralIterable.asIterator(relationships).iterator(); relIterator.hasNext();) {
			XBRLRelationship rel = (XBRLRelationship) relIterator.next();
			XBRLDocument relDoc   = rel.getParentDocument();
			// Each flag only goes from false to true, so one matching relationship is enough and
			// later ones are not tested for that condition.
			if (!labelDiscoverable) {
				labelDiscoverable = docsDiscoverable.contains(relDoc.getDTSKey());

			}

			if (!labelHasStandardRole) {
				XMLFragment  relTo    = rel.getTo();
				if (relTo instanceof XBRLResource) {
					XBRLRoleType roleType = ((XBRLResource) relTo).getRoleType();
					// A label resource with no role type counts as standard; otherwise its role
					// URI must equal the standard label role.
					labelHasStandardRole = roleType == null || "http://www.xbrl.org/2003/role/label".equals(roleType.getRoleAndArcroleURI());
				}
			}
			// Scanning stops once both hold. For example, with three labels where the first is
			// discoverable and the second has the standard role, the third is never read.
			if (labelDiscoverable && labelHasStandardRole) {
				break;
			}
		}

		// The two checks are independent, so one concept can get both inconsistencies.
		if (!labelHasStandardRole) {
			result.addInconsistency(new FRTA_2_1_10_Inconsistency(
					element, 
					this, 
					FRTA_2_1_10_Inconsistency.noLabelForStandardRoleExists));
		}
		if (!labelDiscoverable) {
			result.addInconsistency(new FRTA_2_1_10_Inconsistency(
					element, 
					this, 
					FRTA_2_1_10_Inconsistency.notInADiscoverableExtendedLink));
		}
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isMust()
	 */
	public boolean isMust() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#isPersist()
	 */
	public boolean isPersist() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.frta.validation.FRTA_rule#getApproach()
	 */
	public Approach getApproach() {
		return Approach.Auto;
	}


	public static class FRTA_2_1_10_Inconsistency extends FRTAValidationInconsistency {

		public static final String FRTACode_2_1_10_1 = "Concept %1$s MUST have a label with the standard label role.";

		public static final String FRTACode_2_1_10_2 = "Concept %1$s MUST have a label with the standard label role. %2$s";

		public static final String FRTACode_2_1_10_3 = "%2$s";

		private static final String noArcroleTypeUsed = "The loaded DTS contains no reference to the standard concept-label arc role";

		private static final String noLabelForStandardRoleExists = "None of the labels found is defined for the standard label role 'http://www.xbrl.org/2003/role/label'";

		private static final String notInADiscoverableExtendedLink = "The existing label is not in a linkbase discoverable from the schema where the concept is defined";

		private XMLElementDefinition element;

		private String deepReason;

		public FRTA_2_1_10_Inconsistency(
				XMLElementDefinition element, 
				QualityCheck<QualityProcessor> rule,
				String deepReason) {
			// When element is null the template is "%2$s", so the message is just the reason. An
			// element with no reason gets the plain MUST sentence, and an element with a reason
			// gets that sentence followed by it. For example, element e with reason R gives
			// "Concept <e's name from qnameToString3> MUST have a label with the standard label
			// role. R".
			super(String.format(
					element == null ? FRTACode_2_1_10_3 : deepReason == null ? FRTACode_2_1_10_1 : FRTACode_2_1_10_2,
					element == null ? "" : XMLTools.qnameToString3(element.getQName()),
					deepReason), rule);
			this.element = element;
			this.deepReason = deepReason;
		}


		/* (non-Javadoc)
		 * @see com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency#getLinkableMessageForRule(com.elbeno.xbrl.dts.KeysForFactsProvider, com.elbeno.xbrl.dts.LabelsProvider)
		 */
		protected String getLinkableMessageForRule(KeysForFactsProvider refProvider, LabelsProvider labelsProvider) {
			// With no ref provider the link target is empty, so the concept name still sits inside
			// an anchor, but with an empty href.
			String elementRef = refProvider == null ? "" : refProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(getElement()));
			// Same template choice as the constructor, except the concept name is wrapped in a
			// link to the element's reference.
			return String.format(
					element == null ? FRTACode_2_1_10_3 : deepReason == null ? FRTACode_2_1_10_1 : FRTACode_2_1_10_2, 
					element == null ? "" : "<a href=\""+elementRef+"\">"+XMLTools.qnameToString3(element.getQName())+"</a>",
					deepReason);
		}

		public XMLElementDefinition getElement() {
			return element;
		}

	}
}

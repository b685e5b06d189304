/*
 * Checks that extension concepts either appear in the processor's set of line items not
 * dimensionally qualified or are used by at least one instance fact whose context carries a
 * non-empty scenario or segment. validate seeds the candidate set from the extension concepts and
 * the skip set from three role codes. It then walks every fact of the instance under evaluation,
 * recording dimensionally qualified concepts in knownToBeWellDefined. A final pass reports one
 * ESEF_3_4_2_e_Error per candidate found in neither set. Without the XBRLDimensions processor an
 * empty report comes back; without an instance, no concept counts as well defined.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ESEF_3_4_2_e extends ESEFRule {

	public static final String RULE_CODE="G3.4.2 (5)";
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Verify line items that do not require any dimensional information";
	}

	@Override
	public String getRuleDescription() {
		return "Line items that do not require any dimensional information to tag data MUST be linked to \"Line items not dimensionally qualified\" hypercube in http://www.esma.europa.eu/xbrl/esef/role/esef_role-999999 declared in esef_cor.xsd";
	}

	@Override
	public XBRLValidationReport validate(final ESEFProcessor processor) {
		DTSContainer dtsContainer = processor.getContainer();
		final XDTProcessor xdtProcessor = (XDTProcessor) dtsContainer.getProcessor("XBRLDimensions");
		XBRLValidationReport report = new XBRLValidationReport(dtsContainer);
		// The primary-item lookup below needs the dimensional processor, so a DTS without it
		// yields an empty report.
		if (xdtProcessor == null)
			return report;
		// The candidates are copied into a new HashSet, so the per-fact pass can add to it without
		// touching the processor's own collection.
		final Set<XMLElementDefinition> toCheckConcepts = new HashSet<>(processor.getExtensionConcepts());
		// These are the role codes of the not-dimensionally-qualified placeholder and the two
		// block-default roles; a primary item whose bases all fall under these codes is treated as
		// bound to no other hypercube.
		final Set<Integer> skipRoleCodes = new HashSet<>();
		skipRoleCodes.add(dtsContainer.getRoleCode(processor.getEsmaLineItemsNotDimensionalyQualifiedRole()));
		skipRoleCodes.add(dtsContainer.getRoleCode(ESEFProcessor.esmaBlockDefaultUseOfLineItemsScenario));
		skipRoleCodes.add(dtsContainer.getRoleCode(ESEFProcessor.esmaBlockDefaultUseOfLineItemsSegment));
		// This set is filled only from facts, so a concept with no fact in a dimensional context
		// never lands here.
		final Set<XMLElementDefinition> knownToBeWellDefined = new HashSet<>();
		XBRLInstance instance = dtsContainer.getUnderEvaluationInstance();
		if (instance!=null) {
			// The callback runs once per fact, sharing toCheckConcepts, knownToBeWellDefined and
			// skipRoleCodes with the enclosing method.
			instance.getInstanceRootNode().forEachFactUnsafe(new XBRLInstanceRootNode.ForEachFact() {
				
				@Override
				public void withFact(XBRLFact fact) {
					XMLElementDefinition element = fact.getElementDefinition();
					// Only facts that are XBRLFactItem and belong to a candidate concept are
					// examined; all others are ignored.
					if (toCheckConcepts.contains(element) && fact instanceof XBRLFactItem ) {
						XBRLContext context = ((XBRLFactItem)fact).getContext();
						XBRLScenario scenario = context.getScenario();
						XBRLSegment segment   = context.getEntity().getSegment();
						// A null scenario or segment counts the same as an empty one, and either
						// being non-empty is enough: an empty scenario with a one-member segment
						// still marks the concept.
						if ((scenario!=null && !scenario.isEmpty()) || (segment!=null && !segment.isEmpty())) {
							knownToBeWellDefined.add(element);
						} else {
							// it is not yet well defined - check whether concept (primary item) is bounded to some line items hypercube
							XDTPrimaryItem pi = xdtProcessor.getPrimaryItem(element.getQName());
							if (pi!=null) {
								Iterator<DTSBase> bases = pi.getBases();
								boolean allSkipped = true;
								// The loop stops at the first base whose role code is outside the
								// skip set; a primary item with no bases leaves allSkipped true.
								while (allSkipped && bases.hasNext()) {
									DTSBase base = bases.next();
									XBRLRoleType renderingRole = base.getRole();
									int code = renderingRole.getCode();
									if (!skipRoleCodes.contains(code)) {
										allSkipped = false;
									}
								}
								if (allSkipped) {
									toCheckConcepts.add(element);
								}
							}
						}
					}
				}
			});	
		}
		// Example: take extension concepts A, B and C, where A is in the
		// not-dimensionally-qualified set and B has a fact with a segment member; only C is
		// reported, including when C has no fact at all.
		for (XMLElementDefinition element:toCheckConcepts) {
			if (!processor.getLineItemsNotDimensionallyQualified().contains(element)
					&& !knownToBeWellDefined.contains(element)) {
				report.addInconsistency(new ESEF_3_4_2_e_Error(element,this));
			}
		}
		return report;
	}
	
	/**
	 * Keeps the offending concept so the linkable message and the report data can both refer to
	 * it; the plain message is built once, in the constructor.
	 */
	public static class ESEF_3_4_2_e_Error extends ESEFValidationInconsistency {
		private static String message = "Concept definition %1$s MUST be linked to 'Line items not dimensionally qualified'";
		/**
		 * %2$s receives the key returned by the keys provider and becomes the link target.
		 */
		private static String lmessage = "Concept definition <a href='%2$s'>%1$s</a> MUST be linked to 'Line items not dimensionally qualified'";
		private XMLElementDefinition concept;
		
		public ESEF_3_4_2_e_Error(XMLElementDefinition concept, ESEF_3_4_2_e rule) {
			super(ESEFErrorMessage.extensionTaxonomyLineItemNotLinkedToAnyHypercube,String.format(message, XMLTools.qnameToString3(concept.getQName())),rule);
			this.concept = concept;
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keyProvider, LabelsProvider labelProvider) {
			// Registering the concept with the provider yields the key placed in the link.
			String key = keyProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(concept));
			return String.format(lmessage, XMLTools.qnameToString3(concept.getQName()),key);
		}

		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> validationReportData = super.getValidationReportData();
			// Adds the concept's details on top of the base class's entries in the same map.
			XBRLValidationReportTools.addConceptInfo(concept,validationReportData);
			return validationReportData;
		}
		
		
	}

}

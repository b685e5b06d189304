/*
 * Reports extension concepts that are not primary items of the dimensional processor, which the
 * message words as not linked to any hypercube. validate walks the processor's extension concepts
 * and skips those whose type name is one of the allowed domain item types. It also skips those for
 * which getPrimaryItem returns an item, and adds one ESEF_3_4_2_c_Error for each remaining
 * concept. Without a dimensional processor nothing is checked and the report is empty.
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
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;

/**
 * Concept definitions not linked to any hypercubes.
 */
public class ESEF_3_4_2_c extends ESEFRule {
	public static final String RULE_CODE = "G3.4.2 (3)";

	@Override
	public String getRuleCode() {
		return "G3.4.2 (3)";
	}
	@Override
	public String getRuleName() {
		return "Verify line items that do not require any dimensional information";
	}
	@Override
	public String getRuleDescription() {
		return "Line items that do not require any dimensional information to tag data MUST be linked to "
		+ "\"Line items not dimensionally qualified\" hypercube in http://www.esma.europa.eu/xbrl/esef/role/esef_role-999999 declared in esef_cor.xsd";
	}
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XBRLValidationReport rep = new XBRLValidationReport(con);

		XDTProcessor xdtProc = (XDTProcessor) con.getProcessor("XBRLDimensions");
		if (xdtProc == null)
			return rep;

		// Every concept that reaches the end of the loop body adds exactly one inconsistency; the
		// label lets each skip test continue with the next concept.
		FOR_CONCEPT: 
		for (XMLElementDefinition item : processor.getExtensionConcepts()) {
			// allowed domain item types are skipped
			if(ESEFProcessor.getAllowedDomainItemTypes().contains(item.getType().getName()))
				continue FOR_CONCEPT;
			
			// not primary item declaration
			if(xdtProc.getPrimaryItem(item.getQName())!= null)
				continue FOR_CONCEPT;
			
			// report dangling item definition
			rep.addInconsistency(new ESEF_3_4_2_c_Error(item, this));
			
		}

		return rep;
	}

	public static class ESEF_3_4_2_c_Error extends ESEFValidationInconsistency
	{
		private XMLElementDefinition concept;
		private static String message = "Concept definition %1$s is not linked to any hypercube"; 
		private static String lmessage = "Concept definition <a href='%2$s'>%1$s</a> is not linked to any hypercube";
		
		public ESEF_3_4_2_c_Error(XMLElementDefinition conc, ESEF_3_4_2_c r)
		{
			super(ESEFErrorMessage.extensionTaxonomyLineItemNotLinkedToAnyHypercube, 
					String.format(message, XMLTools.qnameToString3(conc.getQName())), r);
			this.concept = conc;
		}

		/**
		 * Registers the concept with keysFacts to get a reference, which fills the href (%2$s)
		 * while the concept's qualified name fills the link text (%1$s).
		 */
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysFacts, LabelsProvider labelsProvider) {
			KeysForFactsProvider.ReferenciableElement x = new KeysForFactsProvider.ReferenciableElement(this.concept);
			String r = keysFacts.addElementRef(x);
			return String.format(lmessage, XMLTools.qnameToString3(this.concept.getQName()),r);
		}
		/**
		 * Extends the base report data with this concept's details, writing into the same map that
		 * super returned.
		 */
		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> vrd = super.getValidationReportData();
			XBRLValidationReportTools.addConceptInfo(this.concept, vrd);
			return vrd;
		}
	}
}

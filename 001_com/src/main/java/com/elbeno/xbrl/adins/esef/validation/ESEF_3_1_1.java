/*
 * Checks the file structure of the issuer extension taxonomy that the instance under evaluation
 * points to. validate needs exactly one schemaRef and then reports any linkbase, role or arcrole
 * references made directly from the instance. It resolves the referenced schema and scans each
 * linkbase for embedding, for mixed extended link types and for which of the four link types
 * appear. It then checks that an ESMA namespace is imported and that the esef_all namespace is
 * not. The structure ends early, with no further findings, when there is no instance, no
 * schemaRef, an unresolvable href or a non-taxonomy target. The nested error class maps one of
 * three type codes to an error message key.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;

/**
 * Rule G3.1.1: required components of extension taxonomies and import of ESEF taxonomy
 * 
 */
public class ESEF_3_1_1 extends ESEFRule {

	public static final String RULE_CODE = "G3.1.1";

	public ESEF_3_1_1() {
		super();
	}

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Required components of extension taxonomies";
	}

	@Override
	public String getRuleDescription() {
		return "issuers shall ensure that XBRL extension taxonomies contain the following structures:\n" + "\n"
				+ "a) Presentation and calculation linkbase, which group the elements and express arithmetic relationships between the used elements;\n" +

				"\n" + "b) Label linkbase, which describes the meaning of each applied element;\n" +

				"\n" + "c) Definition linkbase, which ensures dimensional validity of the resulting XBRL instance document against the taxonomy.";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor proc) {
		DTSContainer dts = proc.getContainer();
		// Each call builds a new report, so findings from earlier runs are not carried over.
		XBRLValidationReport report = new XBRLValidationReport(dts);

		XBRLInstance inst = dts.getUnderEvaluationInstance();
		if (inst == null) {
			return report;
		}
		XBRLInstanceRootNode root = inst.getInstanceRootNode();
		XBRLSchemaRef schemaRef = null;
		// On a second schemaRef one error is added and the loop stops; checking continues with the
		// first reference.
		for (XBRLSchemaRef sref : GeneralIterable.asIterator(root.getSchemaRefs())) {
			if (schemaRef != null) {
				report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "IXBRL document contains more than one taxonomy schema reference", this));
				break;
			}
			schemaRef = sref;
		}

		// With no schemaRef there is no taxonomy to inspect, so the report is returned with no
		// findings.
		if (schemaRef == null) {
			return report;
		}
		
		// Only the presence of a first element is tested, so one reference or many give a single
		// error.
		if( root.getLinkbaseRefs().hasNext() ) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "IXBRL document contains linkbase references. They should be referenced from the extension taxonomy schema instead", this));			
		}

		if( root.getRoleRefs().hasNext() ) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "IXBRL document contains role references. They should be referenced from the extension taxonomy schema instead", this));			
		}
		
		if( root.getArcroleRefs().hasNext() ) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "IXBRL document contains arcrole references. If they were really needed, they should be referenced from the extension taxonomy schema instead", this));			
		}
		
		XMLDocumentURI doc;
		try {
			doc = schemaRef.getHRefDocument();
		} catch (XBRLValidationException e) {
			return report;
		}
		if (!(doc instanceof XBRLTaxonomy)) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "Document referenced in the schemaRef is not a taxonomy schema", this));
			return report;
		}
		XBRLTaxonomy tax = (XBRLTaxonomy) doc;

		boolean hasLabels = false;
		boolean hasPresentation = false;
		boolean hasCalculation = false;
		boolean hasDefinition = false;
		for (XBRLLinkbase lb : GeneralIterable.asIterator(tax.getLinkbases())) {
			// Reported once for each embedded linkbase, in addition to any mixed-type error for
			// the same linkbase.
			if (lb.isEmbedded()) {
				report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.LINKBASES_NOT_SEPARATE_FILES, "Each linkbase type SHOULD be provided in a separate linkbase file", this));
			}

			boolean lbHasLabels = false;
			boolean lbHasPresentation = false;
			boolean lbHasCalculation = false;
			boolean lbHasDefinition = false;
			// Flags are set for each linkbase separately, so mixed types are found per file, and
			// the totals are gathered after the loop.
			for (XBRLExtendedLink link : GeneralIterable.asIterator(lb.getLinkbaseRootNode().getExtendedLinks())) {
				lbHasLabels |= link instanceof LabelLinkbase;
				lbHasPresentation |= link instanceof PresentationLinkbase;
				lbHasCalculation |= link instanceof CalculationLinkbase;
				lbHasDefinition |= link instanceof DefinitionLinkbase;
			}
			int count = 0;
			if (lbHasLabels) {
				count++;
			}
			if (lbHasPresentation) {
				count++;
			}
			if (lbHasCalculation) {
				count++;
			}
			if (lbHasDefinition) {
				count++;
			}
			if (count > 1) {
				// The first type found goes last and the others are joined with commas: labels,
				// presentation and definition give "Presentation, Definition and Labels", while
				// presentation and calculation give "Calculation and Presentation".
				StringBuilder sb = new StringBuilder();
				String last = null;
				if (lbHasLabels) {
					last = "Labels";
				}
				if (lbHasPresentation) {
					if (last == null) {
						last = "Presentation";
					} else {
						sb.append("Presentation");
					}
				}
				if (lbHasCalculation) {
					if (last == null) {
						last = "Calculation";
					} else {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append("Calculation");
					}
				}
				if (lbHasDefinition) {
					if (last == null) {
						last = "Definition";
					} else {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append("Definition");
					}
				}
				sb.append(" and ");
				sb.append(last);
				report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.LINKBASES_NOT_SEPARATE_FILES, "Each linkbase file MUST have only one extended link type. One linkbase file contains " + sb.toString() + " extended links", this));
			}

			// OR-ing the flags lets a link type count as present when it appears in any linkbase
			// of the taxonomy.
			hasLabels |= lbHasLabels;
			hasPresentation |= lbHasPresentation;
			hasCalculation |= lbHasCalculation;
			hasDefinition |= lbHasDefinition;
		}

		// These four checks use the totals over all linkbases; a taxonomy with no linkbases gets
		// all four errors.
		if (!hasLabels) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "Issuer taxonomy extension is missing labels linkbase", this));
		}
		if (!hasPresentation) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "Issuer taxonomy extension is missing presentation linkbase", this));
		}
		if (!hasCalculation) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "Issuer taxonomy extension is missing calculation linkbase", this));
		}
		if (!hasDefinition) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.WRONG_FILES_STRUCTURE, "Issuer taxonomy extension is missing definition linkbase", this));
		}

		boolean hasEsmaImport = false;
		boolean hasEsefAllImport = false;
		for (XBRLImport imp : GeneralIterable.asIterator(tax.getImports())) {
			XBRLTaxonomy impTax = imp.getContent();
			// Uses the target namespace of the loaded imported schema, not the namespace attribute
			// written on the import element.
			hasEsmaImport |= ESEFProcessor.isESMANamespace(impTax.getTargetNamespace());
			hasEsefAllImport |= ESEFProcessor.isESEFAllNamespace(impTax.getTargetNamespace());
		}
		if(!hasEsmaImport) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.MISSING_ENTRYPOINT_IMPORT, "Issuer taxonomy extension is missing import of ESMA taxonomy", this));			
		}
		// Importing the esef_all namespace is reported as an error even when an ESMA import is
		// also present.
		if(hasEsefAllImport) {
			report.addInconsistency(new ESEF_3_1_1_Error(ESEF_3_1_1_Error.MISSING_ENTRYPOINT_IMPORT, "Issuer taxonomy extension  with import element pointing to the esef_all.xsd", this));						
		}

		return report;
	}

	public static class ESEF_3_1_1_Error extends ESEFValidationInconsistency {

		public ESEF_3_1_1_Error(int type, String message, ESEF_3_1_1 qc) {
			// WRONG_FILES_STRUCTURE maps to extensionTaxonomyWrongFilesStructure and
			// LINKBASES_NOT_SEPARATE_FILES to linkbasesNotSeparateFiles; any other code, here
			// MISSING_ENTRYPOINT_IMPORT, maps to requiredEntryPointNotImported.
			super(type==WRONG_FILES_STRUCTURE? ESEFErrorMessage.extensionTaxonomyWrongFilesStructure: type == LINKBASES_NOT_SEPARATE_FILES ? ESEFErrorMessage.linkbasesNotSeparateFiles : ESEFErrorMessage.requiredEntryPointNotImported, message, qc);
		}

		private static final int WRONG_FILES_STRUCTURE=0;
		private static final int LINKBASES_NOT_SEPARATE_FILES=1;
		private static final int MISSING_ENTRYPOINT_IMPORT=2;

	}

}

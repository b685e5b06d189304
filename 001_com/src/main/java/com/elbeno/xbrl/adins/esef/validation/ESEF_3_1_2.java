/*
 * Checks whether the issuer extension taxonomy imports an older ESEF core taxonomy, and runs only
 * when the processor validates against the 2021 rules. validate follows the single schemaRef of
 * the instance under evaluation to its taxonomy schema and gathers the namespace attributes of its
 * import elements. An import of either the 2019 or the 2017 esef_cor namespace adds one error for
 * each. A missing instance, zero or several schemaRefs, an unresolvable href or a non-taxonomy
 * target all end the check with an empty report.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.taxonomy.XBRLImport;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.HashSet;
import java.util.Set;

/**
 * Rule G3.1.2: import of the correct ESEF taxonomy version
 * 
 */
public class ESEF_3_1_2 extends ESEFRule {

	public static final String RULE_CODE = "G3.1.2";

	public ESEF_3_1_2() {
		super();
	}

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Filing extended taxonomy is referencing the correct ESEF taxonomy version and the correct entry point schema file";
	}

	@Override
	public String getRuleDescription() {
		return "As per the Guidance 3.1.1 of the ESEF Reporting Manual, the issuer's extension taxonomies\n" + "must import the entry point of the taxonomy files prepared by ESMA. The test is considered as\n" + "fully automatable.";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor proc) {
		DTSContainer dts = proc.getContainer();
		XBRLValidationReport report = new XBRLValidationReport(dts);

		// Outside 2021 validation the rule adds no findings at all.
		if( !getProcessor().isValidating2021() ) {
			return report;
		}

		XBRLInstance inst = dts.getUnderEvaluationInstance();
		if (inst == null) {
			return report;
		}
		XBRLInstanceRootNode root = inst.getInstanceRootNode();
		XBRLSchemaRef schemaRef = null;
		for (XBRLSchemaRef sref : GeneralIterable.asIterator(root.getSchemaRefs())) {
			// A second schemaRef ends the rule without an error, so nothing is checked when the
			// instance has more than one.
			if (schemaRef != null) {
				return report;
			}
			schemaRef = sref;
		}

		if (schemaRef == null) {
			return report;
		}

		XMLDocumentURI doc;
		try {
			doc = schemaRef.getHRefDocument();
		} catch (XBRLValidationException e) {
			return report;
		}
		if (!(doc instanceof XBRLTaxonomy)) {
			return report;
		}
		XBRLTaxonomy tax = (XBRLTaxonomy) doc;

		// Import namespaces are taken from the import elements themselves, and null ones are
		// skipped; the set removes duplicate imports, so each version is reported at most once.
		Set<String> usedNamespaces = new HashSet<String>();
		for (XBRLImport imp : GeneralIterable.asIterator(tax.getImports())) {
			String nsp = imp.getNamespace();
			if (nsp != null) {
				usedNamespaces.add(nsp);
			}
		}
		
		if( getProcessor().isValidating2021() ) {
			// Exact string matching: a namespace differing even by a trailing slash is not
			// reported.
			if( usedNamespaces.contains("http://www.esma.europa.eu/taxonomy/2019-03-27/esef_cor") ) {
				report.addInconsistency(new ESEF_3_1_2_Error("Issuer taxonomy extension is importing esef core 2019", this));				
			}
			if( usedNamespaces.contains("http://www.esma.europa.eu/taxonomy/2017-03-31/esef_cor") ) {
				report.addInconsistency(new ESEF_3_1_2_Error("Issuer taxonomy extension is importing esef core 2017", this));				
			}			
		}

		return report;
	}

	public static class ESEF_3_1_2_Error extends ESEFValidationInconsistency {

		public ESEF_3_1_2_Error(String message, ESEF_3_1_2 qc) {
			super(ESEFErrorMessage.incorrectEsefTaxonomyVersionUsed, message, qc);
		}

	}

}

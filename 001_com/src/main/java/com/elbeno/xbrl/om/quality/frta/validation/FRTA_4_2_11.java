/*
 * Reports each taxonomy schema in the DTS that has no target namespace, leaving out schemas whose
 * namespace maps to a static URI. validate iterates the container's taxonomies once and adds one
 * inconsistency per offending schema. The inconsistency is built by the nested type, which formats
 * the schema's relative URI into the rule message and keeps the taxonomy for later lookup.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Iterator;

public class FRTA_4_2_11 extends FRTA_rule {

	public FRTA_4_2_11() {
		super();
	}

	public String getRuleCode() {
		return "4.2.11";
	}

	public String getRuleName() {
		return "Every schema in a DTS must define a non-empty targetNamespace attribute value.";
	}

	@Override
	public String getRuleDescription() {
		return "The targetNamespace of a schema not only allows the definitions in the schema to be uniquely identified, but it also allows the entire schema to be referred to.  " +
			"Although a schema may be devoid of concept definitions (as for example if its only function is to group a set of linkbases and other schemas), it must still have a non-empty namespace.";
	}	

	@Override
	public XBRLValidationReport validate(QualityProcessor tProcessor) {
		DTSContainer dtsContainer = tProcessor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(dtsContainer);
		for(Iterator<XBRLTaxonomy> iTaxonomies = dtsContainer.getTaxonomies(); iTaxonomies.hasNext();) {
			XBRLTaxonomy taxonomy = iTaxonomies.next();
			String targetNamespace = taxonomy.getTargetNamespace();
			// Schemas with a statically known namespace are excluded before the null test runs.
			if(XBRL.getStaticURIforNamespace(targetNamespace) != null) continue;
			// A schema is reported only when getTargetNamespace returns null, and it is reported
			// once per schema.
			if(targetNamespace == null) {
				FRTA_4_2_11_Inconsistency e = new FRTA_4_2_11_Inconsistency(taxonomy, this);
				result.addInconsistency(e);
			}
		}
		return result;
	}

	@Override
	public boolean isMust() {
		return true;
	}

	public boolean isPersist() {
		return false;
	}

	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}	
	
	////////////////////////////////////////////////////////////////////////////////
	// The implementation of the Error class.
	////////////////////////////////////////////////////////////////////////////////
	public static class FRTA_4_2_11_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s is filled with the schema document's URI, made relative to the DTS container that
		 * owns it.
		 */
		public static final String FRTACode_4_2_11 = "The taxonomy schema %1$s must define a non-empty targetNamespace attribute value.";
		
		private XBRLTaxonomy taxonomy;
		/**
		 * Formats the message at construction and stores the schema, which getTaxonomy returns to
		 * report consumers.
		 */
		public FRTA_4_2_11_Inconsistency(XBRLTaxonomy taxonomy, QualityCheck<QualityProcessor> check) {
			super(String.format(FRTACode_4_2_11, taxonomy.getContainer().getRelativeURI(taxonomy.getDocumentURI()).toString()), check);
			this.taxonomy = taxonomy;
		}		


		public XBRLTaxonomy getTaxonomy() {
 			return taxonomy;
		}
	}
}

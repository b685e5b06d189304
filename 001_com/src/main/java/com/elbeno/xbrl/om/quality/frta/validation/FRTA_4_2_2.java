/*
 * Reports each taxonomy schema in the DTS whose document contains a schema element below its root.
 * validate iterates the container's taxonomies and skips those whose namespace maps to a static
 * URI. It then hands each root node to a recursive depth-first search over non-comment children.
 * At most one inconsistency is added per schema, since the search returns at the first nested
 * schema element it finds. The nested inconsistency type formats the schema's relative URI into
 * its message and keeps the taxonomy.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Iterator;

/**
 *<p>
 * The "schema" element must appear once only, as root element of the XML Schema document.<br/>
 * This is rule 4.2.2 of the FRTA Specification
 * </p>
 *
 */
public class FRTA_4_2_2 extends FRTA_rule {

	public FRTA_4_2_2() {
		super();
	}

	public String getRuleCode() {
		return "4.2.2";
	}

	public String getRuleName() {
		return "Taxonomy schemas must be defined in XML documents in which the XML Schema \"schema\" element appears once only as the root element.";
	}

	@Override
	public String getRuleDescription() {
		return "Taxonomy Schemas are XML Schemas, which are represented in XML as one or more schema elements. " +
			"XML Schema [SCHEMA-1], [SCHEMA-2] allows these elements to appear anywhere in an XML document, but many Schema-validating XML parsers will " +
			"only process schema elements that are the root element in the document in which they appear. To facilitate processing, this rule requires that every schema element is the root element in its containing XML document.";
	}	
	
	@Override
	public XBRLValidationReport validate(QualityProcessor tProcessor) {
		DTSContainer dtsContainer = tProcessor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(dtsContainer);
		Iterator<XBRLTaxonomy> iTaxonomies = dtsContainer.getTaxonomies();
		while(iTaxonomies.hasNext()) {
			XBRLTaxonomy taxo = iTaxonomies.next();
			if(XBRL.getStaticURIforNamespace(taxo.getTargetNamespace()) != null) continue;
			// a schema element nested below the root violates the rule
			if(recurseFindSchemaNode( taxo.getTaxonomyRootNode() )) {
				FRTA_4_2_2_Inconsistency inconsistency = new FRTA_4_2_2_Inconsistency(taxo, this);
				result.addInconsistency(inconsistency);
			}
		}
		return result;
	}

	
	/**
	 * Depth-first search below oNode: each child is compared with XBRLTaxonomy.schemaNodeName and
	 * then searched itself before the loop moves to its next sibling. The node passed in is never
	 * compared, so the root schema element does not match itself. A null node, or a node without
	 * children, gives false. Example: root schema > annotation > appinfo > schema returns true
	 * three levels down.
	 */
	private boolean recurseFindSchemaNode(XMLFragment oNode) {
		if(oNode == null) return false;
		// Comment nodes are skipped both when taking the first child and when stepping to each
		// sibling.
		XMLFragment oChildNode = oNode.getFirstChildNoComment();
		while(oChildNode != null) {
			if(XBRLTaxonomy.schemaNodeName.equals(oChildNode.getNodeName()))
				return true;
			if(recurseFindSchemaNode(oChildNode))
				return true;
			oChildNode = oChildNode.getNextSiblingNoComment();
		}
		return false;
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
	public static class FRTA_4_2_2_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s takes the schema's document URI, made relative to the container.
		 */
		public static final String FRTACode_4_2_2 = "The taxonomy schema %1$s must contain only declarations of reference parts OR declarations of concepts, roles and arc roles OR declarations that are not concepts and not reference parts.";
		
		private XBRLTaxonomy taxonomy;
		/**
		 * The message is fixed at construction, and getTaxonomy returns the schema the
		 * inconsistency was built for.
		 */
		public FRTA_4_2_2_Inconsistency(XBRLTaxonomy taxonomy, QualityCheck<QualityProcessor> check) {
			super(String.format(FRTACode_4_2_2, taxonomy.getContainer().getRelativeURI(taxonomy.getDocumentURI()).toString()), check);
			this.taxonomy = taxonomy;
		}		
		public XBRLTaxonomy getTaxonomy() {
			return taxonomy;
		}
	}
}

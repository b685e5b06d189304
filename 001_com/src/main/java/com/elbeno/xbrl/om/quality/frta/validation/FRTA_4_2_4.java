/*
 * Checks the root schema element of each DTS taxonomy for its elementFormDefault and
 * attributeFormDefault attributes, and checks the whole document for form attributes. Taxonomies
 * whose namespace is statically known are skipped. validate reads the root node's Saxon attribute
 * collection by local name in no namespace and adds a separate inconsistency for each problem, so
 * one schema can be reported several times. It then runs the XPath //@form from the root node.
 * Each inconsistency carries an extra text explaining the finding, and makeNodeList builds that
 * text for form attributes by listing the elements that carry them.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 *<p>
 * Taxonomy schemas must declare elementFormDefault to be "qualified," attributeFormDefault must have the value "unqualified", and the "form" attribute must not appear on element and attribute declarations.
 * This is rule 4.2.4 of the FRTA Specification
 * </p>
 *
 */
public class FRTA_4_2_4 extends FRTA_rule {

	public FRTA_4_2_4() {
		super();
	}

	public String getRuleCode() {
		return "4.2.4";
	}

	public String getRuleName() {
		return "Taxonomy schemas must declare elementFormDefault to be \"qualified,\" attributeFormDefault must have the value \"unqualified\", and the \"form\" attribute must not appear on element and attribute declarations.";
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
			XBRLTaxonomyRootNode taxonomyRootNode = taxo.getTaxonomyRootNode();
			@SuppressWarnings("deprecation")
			AttributeCollection attributes = taxonomyRootNode.getAttributeList();
			// The form-default attributes are unprefixed, so they are looked up with the empty
			// namespace URI.
			final String defaultNS = "";
			String attribName = "elementFormDefault";
			int attribIndex = attributes.getIndex(defaultNS, attribName);
			if(attribIndex == -1) {
				FRTA_4_2_4_Inconsistency inconsistency = new FRTA_4_2_4_Inconsistency(
					taxo, 
					this, 
					"missing elementFromDefault attribute");
				result.addInconsistency(inconsistency);
			}
			// property flag 8 marks an attribute defaulted by the schema rather than written in the document
			if(attribIndex != -1 && (attributes.getProperties(attribIndex)& 8) == 8) {
				FRTA_4_2_4_Inconsistency inconsistency1 = new FRTA_4_2_4_Inconsistency(
					taxo, 
					this, 
					"missing elementFromDefault attribute");
				result.addInconsistency(inconsistency1);
			}
			// The defaulted and null tests apply only to an attribute that is there, so a missing
			// one is reported once.
			String sAttribVal = attributes.getValue(attribIndex);
			if(attribIndex != -1 && sAttribVal == null) {
				FRTA_4_2_4_Inconsistency inconsistency2 = new FRTA_4_2_4_Inconsistency(
					taxo, 
					this, 
					"missing elementFromDefault attribute");
				result.addInconsistency(inconsistency2);
			}
			// Any present value other than the exact string qualified is reported, and the value
			// is quoted. Example: a value of unqualified produces the text elementFromDefault
			// attribute value is 'unqualified'.
			if( ( sAttribVal != null ) && !"qualified".equals(sAttribVal)) {
				FRTA_4_2_4_Inconsistency inconsistency3 = new FRTA_4_2_4_Inconsistency(
					taxo, 
					this, 
					"elementFromDefault attribute value is '" + sAttribVal + "'");
				result.addInconsistency(inconsistency3);
			}
			// The same name and index variables are reused for the second attribute, so the
			// earlier values are overwritten here.
			attribName = "attributeFormDefault";
			attribIndex = attributes.getIndex(defaultNS, attribName);
			if(attribIndex == -1) {
				FRTA_4_2_4_Inconsistency inconsistency4 = new FRTA_4_2_4_Inconsistency(
					taxo,
					this,
					"missing attributeFormDefault attribute");
				result.addInconsistency(inconsistency4);
			}
			// When property bit 8 is set, the value is not checked. Otherwise it must equal
			// unqualified exactly, and a null value also fails the comparison.
			if((attributes.getProperties(attribIndex) & 8) == 8) {
			} else {
				sAttribVal = attributes.getValue(attribIndex);
				if ( !"unqualified".equals(sAttribVal) ) {
					FRTA_4_2_4_Inconsistency inconsistency5 = new FRTA_4_2_4_Inconsistency(
						taxo, 
						this, 
						"attributeFormDefault attribute value is '" + sAttribVal + "'");
					result.addInconsistency(inconsistency5);
				}
			}
			// //@form is evaluated from the document root, so it selects form attributes on any
			// element of the schema document. All matches go into a single inconsistency.
			XdmValue nodes = taxonomyRootNode.getXPath().evaluateList("//@form");
			int nSize = nodes.size();
			if(nSize > 0 ) {
				FRTA_4_2_4_Inconsistency inconsistency6 = new FRTA_4_2_4_Inconsistency(
					taxo,
					this,
					"form attribute found on " + makeNodeList(nodes));
				result.addInconsistency(inconsistency6);
			}
		}
		return result;
	}

	/**
	 * Joins the owning elements of the form attributes into one readable text. Entries are
	 * separated by commas, and the text Messages returns for AND goes before the last one. Example
	 * with three nodes: A, B AND C; with a single node the text is just A.
	 */
	private String makeNodeList(XdmValue nodes) {
		StringBuilder result = new StringBuilder();
		int nSize = nodes.size();
		for(int nIndex=0; nIndex<nSize; nIndex++) {
			XdmNode itemNode = (XdmNode) nodes.itemAt(nIndex);
			if(nIndex > 0) {
				if(nIndex == (nSize -1)) {
					result.append(" ").append(Messages.getString("AND")).append(" ");
				} else {
					result.append(", ");
				}
			}
			// The attribute's parent is the element carrying form, so each entry shows that
			// element serialized, with its namespace declarations stripped to keep the message
			// short.
			String tmpNode = itemNode.getParent().toString();
			result.append(XMLTools.removeNamespaceDeclarations(tmpNode));
		}
		return result.toString();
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
	public static class FRTA_4_2_4_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s is the schema's relative URI, and %2$s is the additional text that validate passes
		 * in.
		 */
		public static final String FRTACode_4_2_4 = "The taxonomy schema %1$s must have elementFromDefault=\"qualified\" and attributeFromDefault=\"unqualified\" and the \"form\" attribtue MUST NOT appear on element and attribute declarations. %2$s.";
		
		private XBRLTaxonomy taxonomy;
		public FRTA_4_2_4_Inconsistency(XBRLTaxonomy taxonomy, QualityCheck<QualityProcessor> check, String additionalInfo) {
			super(String.format(FRTACode_4_2_4, taxonomy.getContainer().getRelativeURI(taxonomy.getDocumentURI()).toString(), additionalInfo), check);
			this.taxonomy = taxonomy;
		}		
		public XBRLTaxonomy getTaxonomy() {
			return taxonomy;
		}
	}
}

/*
 * Checks every taxonomy schema in the DTS for a mix of definition kinds and reports each offending
 * schema in a validation report. validate walks the container's taxonomies and skips those whose
 * target namespace maps to a static URI. For the rest it derives flags from three private helpers
 * and from the role and arc role type iterators. Two independent tests follow: concepts, roles or
 * arc roles together with non-concept elements, and reference parts together with concepts, roles
 * or arc roles. A schema that fails both tests is reported twice, each time through the nested
 * inconsistency type, which puts the schema's relative URI into its message.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 *<p>
 * DTS must be organised with separate schema files containing definitions of either:
 * <ul>
 * 	<li>reference parts
 * 	<li>concepts, arc roles and role types
 * 	<li>not concepts and not reference parts
 * </ul>
 * </p>
 * <p>
 * This is rule 4.2.1 of the FRTA Specification
 * </p>
 *
 */
public class FRTA_4_2_1 extends FRTA_rule {

	public FRTA_4_2_1() {
		super();
	}

	public String getRuleCode() {
		return "4.2.1";
	}

	public String getRuleName() {
		return "A schema document must contain only declarations of reference parts OR declarations of concepts, roles and arc roles OR declarations that are not concepts and not reference parts.";
	}

	@Override
	public String getRuleDescription() {
		return "A DTS must be organised with separate schema files so as to partition the entire set of element definitions into separate schema documents containing different types of definitions.";
	}	
	
	@Override
	public XBRLValidationReport validate(QualityProcessor tProcessor) {
		DTSContainer dtsContainer = tProcessor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(dtsContainer);
		Iterator<XBRLTaxonomy> iTaxonomies = dtsContainer.getTaxonomies();
		while(iTaxonomies.hasNext()) {
			XBRLTaxonomy taxo = iTaxonomies.next();
			// Schemas whose namespace XBRL resolves to a static URI are excluded, so only the
			// remaining schemas of the DTS are judged.
			if(XBRL.getStaticURIforNamespace(taxo.getTargetNamespace()) != null) continue;
			boolean hasReferencePartConcepts = checkReferencePartsConcepts(taxo);
			// basically if you have one, you can't have the other.
			boolean hasConcepts = checkHasConcepts( taxo );
			// Only whether each iterator has a first element matters; the iterators are not read
			// any further.
			boolean hasRoles = taxo.getRoleTypes().hasNext();
			boolean hasArcRoles = taxo.getArcroleTypes().hasNext();
			boolean hasConceptsNotXBRL = hasConceptsNotXBRL(taxo);
			// First test: item or tuple concepts, role types or arc role types appear in the same
			// schema as root-level elements that are neither items nor tuples.
			if(
				( hasConcepts || hasRoles || hasArcRoles ) && hasConceptsNotXBRL
			) {
				FRTA_4_2_1_Inconsistency inconsistency = new FRTA_4_2_1_Inconsistency(taxo, this);
				result.addInconsistency(inconsistency);
			}
			// Second test, evaluated even when the first one already fired: reference parts appear
			// alongside concepts, roles or arc roles.
			if( 
				hasReferencePartConcepts && ( hasConcepts || hasRoles || hasArcRoles ) 
			) {
				FRTA_4_2_1_Inconsistency inconsistency = new FRTA_4_2_1_Inconsistency(taxo, this);
				result.addInconsistency(inconsistency);
			}
		}
		return result;
	}

	
	/**
	 * Returns true as soon as the root node holds an element definition that is neither an
	 * XBRLItem nor an XBRLTuple. It returns false when there is no root node or when every element
	 * is an item or tuple.
	 */
	private boolean hasConceptsNotXBRL(XBRLTaxonomy taxo) {
		XBRLTaxonomyRootNode rootNode = taxo.getTaxonomyRootNode();
		if(rootNode == null) return false;
		Iterator<XMLElementDefinition> iElements = rootNode.getElementsIterator();
		while(iElements.hasNext()) {
			XMLElementDefinition element = iElements.next();
			if(	element instanceof XBRLItem || element instanceof XBRLTuple ) continue;
			return true;
		}
		return false;
	}


	/**
	 * Scans the schema's concepts and stops at the first item or tuple; concepts of any other kind
	 * do not count.
	 */
	private boolean checkHasConcepts(XBRLTaxonomy schema) {
		Iterator<XMLElementDefinition> concepts = schema.getConcepts();
		while(concepts.hasNext()) {
			XMLElementDefinition elDef = concepts.next();
			if( elDef instanceof XBRLItem || elDef instanceof XBRLTuple ) return true;
		}
		return false;
	}


	/**
	 * Looks up the definition of link:part in the whole container, then returns true at the first
	 * concept of this schema that is in its substitution group, and false if none is.
	 */
	private boolean checkReferencePartsConcepts(XBRLTaxonomy schema) {
		boolean result = false;

		DTSContainer container = schema.getContainer();
		QName xQPartName = new QName("http://www.xbrl.org/2003/linkbase", "part");
		// The lookup goes through the container rather than the schema, because the part
		// declaration belongs to the linkbase namespace and not to the schema being checked.
		XMLElementDefinition xPartEl = container.getConcept(xQPartName);
		Iterator<XMLElementDefinition> partConcepts = schema.getConcepts();
		while(partConcepts.hasNext()) {
			XMLElementDefinition element = partConcepts.next();
			if(element.isInSubstitutionGroup(xPartEl)) {
				result = true;
				break;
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
	public static class FRTA_4_2_1_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s receives the schema's document URI made relative to the container.
		 */
		public static final String FRTACode_4_2_1 = "The taxonomy schema %1$s must contain only declarations of reference parts OR declarations of concepts, roles and arc roles OR declarations that are not concepts and not reference parts.";
		
		private XBRLTaxonomy taxonomy;
		/**
		 * The message is formatted once at construction, and the taxonomy is kept so getTaxonomy
		 * can hand back the offending schema.
		 */
		public FRTA_4_2_1_Inconsistency(XBRLTaxonomy taxonomy, QualityCheck<QualityProcessor> check) {
			super(String.format(FRTACode_4_2_1, taxonomy.getContainer().getRelativeURI(taxonomy.getDocumentURI()).toString()), check);
			this.taxonomy = taxonomy;
		}		
		public XBRLTaxonomy getTaxonomy() {
			return taxonomy;
		}
	}
}

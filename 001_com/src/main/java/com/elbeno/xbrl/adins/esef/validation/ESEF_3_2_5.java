package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

/**
 * In general, it is not required and ESMA therefore discourages issuers to
 * define abstract concepts in their extension taxonomy. The abstract concepts
 * included in the applicable taxonomy should be sufficient to structure
 * the relationships in the presentation or definition linkbases. Nevertheless,
 * should another grouping item be needed to better reflect the structures of
 * elements used to tag information in the annual financial report, issuers
 * might define abstract headers in the extension taxonomy.
 */
public class ESEF_3_2_5 extends ESEFRule {
	public static final String RULE_CODE = "G3.2.5";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Definition of abstract concepts in extension taxonomies";
	}

	@Override
	public String getRuleDescription() {
		return "In general, it is not required and ESMA therefore discourages issuers to define abstract concepts in their extension taxonomy. "
				+ "The abstract concepts included in the applicable taxonomy should be sufficient to structure the relationships "
				+ "in the presentation or definition linkbases. Nevertheless, should another grouping item be needed to better reflect "
				+ "the structures of elements used to tag information in the annual financial report, issuers might define abstract headers in the extension taxonomy";
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer con = processor.getContainer();
		XDTProcessor xdtProc = (XDTProcessor) con.getProcessor("XBRLDimensions");

		XBRLValidationReport rep = new XBRLValidationReport(con);

		// Reports each extension concept that is an abstract item or tuple, is neither a dimension
		// nor a hypercube, and whose type name is not an allowed domain item type.
		for (XMLElementDefinition item : processor.getExtensionConcepts()) {
			// not dimension declaration
			boolean dimensionItem = xdtProc != null && xdtProc.getDimension(item.getQName()) != null;
			// Both lookups run for every extension concept, including those the type and abstract
			// filters then skip.
			boolean hypercubeItem = xdtProc != null && xdtProc.getHypercube(item.getQName()) != null;
			// Element definitions that are neither items nor tuples are never reported, abstract
			// or not.
			if (!(item instanceof XBRLItem) && !(item instanceof XBRLTuple)) {
				continue;
			}

			if (!item.isAbstract()) {
				continue;
			}

			// report abstract item
			if (!dimensionItem && !hypercubeItem) {
				// and it is not axis concept, domain member, hypercube and dimension
				if (!ESEFProcessor.getAllowedDomainItemTypes().contains(item.getType().getName())) {
					// One inconsistency per offending concept, so the report has as many entries
					// as the concept list holds offenders.
					rep.addInconsistency(new ESEF_3_2_5_Error(item, this));
				}
			}
		}

		return rep;
	}

	/**
	 * Keeps the concept so the linkable message can register it with the facts provider.
	 */
	public static class ESEF_3_2_5_Error extends ESEFValidationInconsistency {
		private XMLElementDefinition item;

		private static String message = "Extension taxonomy element \"%1$s\" is abstract and abstract concepts are not allowed";

		/**
		 * %1$s is the qualified name and %2$s the reference returned by addElementRef.
		 */
		private static String lmessage = "Extension taxonomy element \"<a href='%2$s'>%1$s</a>\" is abstract and abstract concepts are not allowed";
		
		public ESEF_3_2_5_Error(XMLElementDefinition item, ESEF_3_2_5 rule) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.abstractConceptDefinitionInExtensionTaxonomy,
					getMessage(item), rule);
			this.item = item;
		}
		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysFacts, LabelsProvider labelsProvider) {
			// Registers the concept each time the linkable message is built.
			String r = keysFacts.addElementRef(new KeysForFactsProvider.ReferenciableElement(this.item));
			return String.format(lmessage, XMLTools.qnameToString3(this.item.getQName()), r);
		}

		private static String getMessage(XMLElementDefinition item) {
			return String.format(message, XMLTools.qnameToString3(item.getQName()));
		}
	}


}

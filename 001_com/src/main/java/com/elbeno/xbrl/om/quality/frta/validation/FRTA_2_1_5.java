/*
 * Checks that each concept's id attribute equals its QName prefix, an underscore and its local
 * name. validate passes every concept in the container to validateElement, which builds the
 * expected id. When the actual id is missing or different, it adds an FRTA_215_Inconsistency that
 * carries the concept and the expected value.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

public class FRTA_2_1_5 extends FRTA_rule {

	public String getRuleCode() {
		return "2.1.5";
	}

	public String getRuleName() {
		return "Element declarations for concepts must contain an \"id\" attribute whose value begins with the recommended namespace prefix of the taxonomy, followed by an underscore, followed by the element name.";
	}

	public String getRuleDescription() {
		return "The id attribute is not required (XBRL section 5.1.1) but it simplifies fragment identifiers in the URIs of linkbases. The recommended namespace prefix is defined according to rule 4.3.2.";
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {

		DTSContainer dts = processor.getContainer();
		XBRLValidationReport output = new XBRLValidationReport(dts);
		
		//Validate
		for (XMLElementDefinition element : GeneralIterable.asIterator(dts.getConcepts())) {
			validateElement(element, output);
		}
		
		return output;
	}

	/**
	 * Example: a concept with prefix "abc" and local name "Assets" must have the id "abc_Assets".
	 * An id of "Assets" or "abc-Assets" is reported.
	 */
	private void validateElement(XMLElementDefinition element, XBRLValidationReport output) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(element.getQName().getPrefix());
		sb.append('_');
		sb.append(element.getQName().getLocalPart());
		String id = element.getId();
		// A concept with no id attribute at all is reported the same way as one whose id does not
		// match.
		if (id == null || !id.equals(sb.toString()))  {
			FRTA_215_Inconsistency error = new FRTA_215_Inconsistency(element, sb.toString(), this);
			output.addInconsistency(error);
		}
	}
	

	public boolean isMust() {
		return true;
	}

	public boolean isPersist() {
		return false;
	}

	public Approach getApproach() {
		return Approach.Auto;
	}
	
	/**
	 * Holds the concept and a message that states its QName and the id it is expected to have.
	 */
	public static class FRTA_215_Inconsistency extends FRTAValidationInconsistency {

		/**
		 * The first %s takes the concept's QName as formatted by qnameToString3, and the second
		 * takes the expected id.
		 */
		public final static String FRTACode_2_1_5 = "Concept %s MUST have an \"id\" attribute whose value is %s. " +
				"Element declarations for concepts MUST contain an \"id\" attribute whose value begins with the " +
				"recommended namespace prefix of the taxonomy, followed by an underscore, followed by the " +
				"element name";
		
		private XMLElementDefinition element;

		public FRTA_215_Inconsistency(XMLElementDefinition element, String expectedId, QualityCheck<QualityProcessor> qc) {
			super(String.format(FRTACode_2_1_5,
							 	XMLTools.qnameToString3(element.getQName()),
							 	expectedId), qc);
			// Only the concept is stored; the expected id exists only inside the message text.
			this.element = element;
		}

		/**
		 * @return the element
		 */
		public XMLElementDefinition getElement() {
			return element;
		}
	}
}

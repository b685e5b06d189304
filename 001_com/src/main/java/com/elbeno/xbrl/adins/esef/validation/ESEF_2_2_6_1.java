/*
 * Checks that inline XBRL nonNumeric facts whose concept is a text block carry an escape flag when
 * their value contains '&' or '<'. The document events run first: startDocumentOnESEFRule creates
 * the two lists, startElement pushes one context per element, and attribute fills the id and
 * escape flag of the innermost context. endElement pops that context and keeps it only if it was a
 * nonNumeric element with an id. validate later resolves each kept id to its fact, checks the
 * value, and then drops both lists.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.LinkedList;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ESEF_2_2_6_1 extends ESEFIxRule {

	public static final String RULE_CODE = "G2-2-6_1";
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}
	@Override
	public String getRuleName() {
		return "Block tag escape";
	}
	@Override
	public String getRuleDescription() {
		return "Each block tag MUST use escape=\"true\" in the tag attribute if the human readable content contains a \"<\" or \"&\" character.";
	}


	/**
	 * Per-element state; escapeValue starts FALSE, so a tag with no escape attribute counts as
	 * unescaped.
	 */
	private static class ValidationContext {
		String factId = null;
		Boolean escapeValue = Boolean.FALSE;
		boolean checkEscapeOnTag = false;
	}
	
	/**
	 * Stack of contexts for the open elements, innermost at the head through push, peek and pop;
	 * it exists only from startDocumentOnESEFRule until validate, so element events must come
	 * after that call.
	 */
	private LinkedList<ValidationContext> validationTree = null;
	/**
	 * Contexts of nonNumeric elements with an id, in the order their elements closed, waiting for
	 * validate.
	 */
	private LinkedList<ValidationContext> toValidateNodes = null;

	@Override
	public void startElement(NodeName nn, SchemaType sch, int pi, int hl) throws XPathException {
		ValidationContext vc = new ValidationContext();
		validationTree.push(vc);
		// Outside the 2022 to 2024 modes the context stays unflagged, so nothing is collected and
		// validate adds nothing.
		if ((getProcessor().isValidating2024() || getProcessor().isValidating2023() || getProcessor().isValidating2022())) {
			StructuredQName sq = nn.getStructuredQName();
			vc.checkEscapeOnTag = IX11NonNumeric.sqnIX.equals(sq);
		}
	}
	
	@Override
	public void attribute(NodeName nn, SimpleType st, CharSequence cs, int pi, int hl) throws XPathException {
		// Attribute events follow startElement for the same element, so peek gives that element's
		// context; ids on other elements are ignored because their flag is false.
		ValidationContext vc = validationTree.peek();
		if (vc.checkEscapeOnTag &&
			XMLFragment.idQName.equals(XMLTools.javaxQName(nn.getStructuredQName()))) {
			validationTree.peek().factId = cs.toString().trim();
		}
		if (vc.checkEscapeOnTag &&
			IX10Attributes.qnIXEscape.equals(XMLTools.javaxQName(nn.getStructuredQName()))) {
			// A case-insensitive "true" or the numeric form "1" counts as escaped; anything else
			// counts as unescaped.
			String escapeText = cs.toString().trim();
			validationTree.peek().escapeValue = Boolean.parseBoolean(escapeText) || "1".equals(escapeText);
		}
	}


	@Override
	public void endElement() throws XPathException {
		ValidationContext vc = validationTree.pop();
		// A nonNumeric element without an id cannot be matched to a fact, so it is dropped here.
		if (vc.checkEscapeOnTag && vc.factId != null) {
			if (vc.escapeValue == null) {
				vc.escapeValue = Boolean.FALSE;
			}
			toValidateNodes.add(vc);
		}
	}

	@Override
	public void startDocumentOnESEFRule(int location) throws XPathException {
		validationTree = new LinkedList<ValidationContext>();
		toValidateNodes = new LinkedList<ValidationContext>();
	}

	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		if (toValidateNodes != null) {
			for (ValidationContext vc : toValidateNodes) {
				try {
					// A lookup that throws XBRLValidationException skips only this fact, and the
					// loop goes on.
					XBRLFact fact = processor.getContainer().getUnderEvaluationInstance().getFactById(vc.factId);
					// Only text block types are checked; facts of other types pass whatever their
					// escape value.
					if (fact.getElementDefinition().getType().isTextBlockItemType()) {
						String value = fact.getStringValue();
						boolean containsAmp = value.contains("&");
						boolean containsLT  = value.contains("<");
						
						if (!vc.escapeValue) {
		
							// Message index: '&' alone gives 0 ("a & b"), '<' alone gives 1 ("x <
							// 2"), and both give 2 ("<b>&amp;"); a value with neither adds
							// nothing.
							if (containsAmp && !containsLT) {
								report.addInconsistency(new ESEF_2_2_6_1_Error(0, vc.factId, this));
							} else
							if (containsLT && !containsAmp) {
								report.addInconsistency(new ESEF_2_2_6_1_Error(1, vc.factId, this));
							} else
							if (containsLT) {
								report.addInconsistency(new ESEF_2_2_6_1_Error(2, vc.factId, this));
							}
						}
					}
				} catch (XBRLValidationException e) {
				}
			}

			// With the lists cleared, a second validate call returns the report without adding the
			// same inconsistencies again.
			validationTree = null;
			toValidateNodes = null;
		}
		return report;
	}


	public static class ESEF_2_2_6_1_Error extends ESEFIXBRLError {
		/**
		 * Indexed by the n given to the constructor, so n must be 0, 1 or 2; each format puts the
		 * fact id at %1$s.
		 */
		private static String[] values = new String[] {
				"Fact with id \"%1$s\" MUST be escaped because its value contains the '&' character",
				"Fact with id \"%1$s\" MUST be escaped because its value contains the '<' character",
				"Fact with id \"%1$s\" MUST be escaped because its value contains both, the '&' and the '<' characters"
		};
		
		private String factId;
		
		public ESEF_2_2_6_1_Error(int n, String factId, ESEF_2_2_6_1 r) {
			super(ESEFValidationInconsistency.ESEFErrorMessage.escapedHTMLUsedInBlockTagWithSpecialCharacters, getMessage(n,factId), r);
			this.factId = factId;
		}

		public String getFactId() {
			return factId;
		}
		
		private static String getMessage(int n, String factId) {
			return String.format(values[n],factId);
		}
		
		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			// Adds the fact id under PRINCIPAL_FACT to the data the base class supplies.
			EnumMap<XBRLValidationErrorReport.ErrorValueKey,Object> r = super.getValidationReportData();

			r.put(XBRLValidationErrorReport.ErrorValueKey.PRINCIPAL_FACT, factId);

			return r;
		}
		
	}
	

}

/*
 * Checks a streamed Inline XBRL document for tuples, fractions and misuse of the ix:hidden
 * section, then checks extension concepts for tuple definitions. The parse callbacks fill the
 * shared state: startDocumentOnESEFRule creates the two id sets, and startElement and endElement
 * keep the hidden-section depth and fact flag up to date. The attribute callback then records ids
 * of facts inside ix:hidden and ids referenced through the -esef-ix-hidden style in visible
 * content. validate runs after parsing, cross-checks the two sets and discards them, so every
 * document needs a fresh startDocumentOnESEFRule before its attributes arrive.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX10NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Tuple;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Fraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Hidden;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonFraction;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Tuple;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xhtml.elements.BaseElem;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This class implements rule G2.4.1, a rule on prohibited inline xbrl constructs (tuples and fractions from ESMA filing manual)
 * 
 */
public class ESEF_2_4_1 extends ESEFIxRule {

	/** The Constant RULE_CODE. */
	public static final String RULE_CODE = "G2.4.1";
	
	/**
	 * ESMA hidden CSS property. If this property is part of a style declaration, then the related fact in the hidden
	 * section is referenced from the visible document (e.g. a non-fraction with id "id1" and "[property]:id1")
	 */
	public final static String esefIXHidden = "-esef-ix-hidden";

	/**
	 * Besides numeric types, a hidden fact whose type derives from one of these four item types
	 * counts as transformable in isTransformableFact.
	 */
	private static Set<QName> transformableTypes = new HashSet<QName>();

	static {
		transformableTypes.add(XBRLXSDTypeDefinition.booleanItemType);
		transformableTypes.add(XBRLXSDTypeDefinition.dateItemType);
		transformableTypes.add(XBRLXSDTypeDefinition.gMonthDayItemType);
		transformableTypes.add(XBRLXSDTypeDefinition.gYearMonthItemType);
	}

	/** Nesting depth inside ix:hidden; 0 when outside of it. */
	private int inHiddenSection = 0;
	/**
	 * Holds 1 only while the most recently opened element is ix:nonFraction or ix:nonNumeric;
	 * every start and end element resets it, so only that element's own attributes are captured,
	 * not those of its children.
	 */
	private int inFact = 0;

	/**
	 * Both sets stay null until startDocumentOnESEFRule creates them, and validate sets them back
	 * to null after use.
	 */
	private Set<String> idsOfHiddenFacts = null;
	private Set<String> idsOfStyles = null;
	
	/*
	 * (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#validate(com.elbeno.xbrl.adins.esef.ESEFProcessor)
	 */
	public XBRLValidationReport validate(ESEFProcessor xbrlProcessor) {
		// These cross-checks run only when one of the 2019, 2020 or 2021 validation modes is
		// active, but the sets are released afterwards whatever the mode.
		if (getProcessor().isValidating2021() || xbrlProcessor.isValidating2020() || xbrlProcessor.isValidating2019()) {
			for (XMLElementDefinition elementDefinition : xbrlProcessor.getExtensionConcepts()) {
				if (elementDefinition instanceof XBRLTuple) {
					report.addInconsistency(new ESEF_2_4_1_Error(ESEF_2_4_1_Error.TUPLE_DEFINED_IN_EXTENSION, 
							String.format("Tuples cannot be defined in extension taxonomies. Please remove the tuple definition of %1$s",
								XMLTools.qnameToString3(elementDefinition.getQName())),
							this));
				}
			}
			
			// A hidden fact that no style references is reported only when it is transformable; an
			// id that resolves to no fact also counts as transformable, so it is reported too.
			if (idsOfHiddenFacts != null) {
				for (String id : idsOfHiddenFacts) {
					if (!idsOfStyles.contains(id) && isTransformableFact(id, xbrlProcessor)) {
						report.addInconsistency(new ESEF_2_4_1_Error(
								ESEF_2_4_1_Error.FACT_IN_HIDDEN_SECTION_NOT_IN_REPORT,
								String.format("The fact in hidden section with id '%1$s' is not referened in the visible document with style=\"%2$s:%1$s\"", id, esefIXHidden),
								this));
					}
				}
			}
			
			// Checks the reverse direction: every id named in a style must be the id of some fact
			// inside ix:hidden.
			if (idsOfStyles != null && idsOfHiddenFacts != null)
				for (String id : idsOfStyles) {
					if (!idsOfHiddenFacts.contains(id)) {
						report.addInconsistency(new ESEF_2_4_1_Error(
								ESEF_2_4_1_Error.ESEF_IX_HIDDEN_STYLE_NOT_LINKING_FACT_IN_HIDDEN_SECTION,
								String.format("The visible document part with style=\"%2$s:%1$s\" does not refers to a fact in hidden section with id '%1$s'", id, esefIXHidden),
								this));
					}
				}
		}

		// Dropping the sets here means attributes of a later document are recorded only after
		// startDocumentOnESEFRule creates new sets.
		if (idsOfHiddenFacts != null) {
			idsOfHiddenFacts.clear();
			idsOfHiddenFacts = null;
		}
		
		if (idsOfStyles != null) {
			idsOfStyles.clear();
			idsOfStyles = null;
		}
		
		return report;
	}
	
	/**
	 * Returns true for numeric types or types derived from any entry in transformableTypes, and
	 * false for other types; if the id lookup throws XBRLValidationException, it returns true.
	 */
	private boolean isTransformableFact(String idOfHiddenFact, ESEFProcessor xbrlProcessor) {
		XBRLInstance xbrlInstance = xbrlProcessor.getContainer().getUnderEvaluationInstance();

		try {
			XBRLXSDTypeDefinition elementType = xbrlInstance.getFactById(idOfHiddenFact).getElementDefinition().getType();

			if (elementType.isNumeric())
				return true;

			for (QName qname : transformableTypes) {
				if (elementType.isDerivedFrom(qname))
					return true;
			}

			return false;
		} catch (XBRLValidationException e) {
			XMLTools.noop(); // id does not refer to fact
		}
		
		// Reached only through the exception path above.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#getRuleCode()
	 */
	public String getRuleCode() {
		return RULE_CODE;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#getRuleName()
	 */
	public String getRuleName() {
		return "Inline XBRL constructs that should be avoided";
	}

	/*
	 *(non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFRule#getRuleDescription()
	 */
	public String getRuleDescription() {
		return "It is not expected that tuples nor fraction items are required to reflect the content of financial statements."
				+ " Furthermore, application of the 'xml:base' attribute makes the processing of the Inline XBRL instance document more complex."
				+ " Therefore these items should not be used unless strictly necessary."
				+ " Moreover, ESMA is of the opinion that for the ESEF reporting scenario the only relevant use case for inclusion of Inline XBRL constructs in the ix:hidden section (i.e. where content is not intended for display)";
	}

	/*
	 *(non-Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#attribute(net.sf.saxon.om.NodeName, net.sf.saxon.type.SimpleType,
	 * java.lang.CharSequence, int, int)
	 */
	@Override
	public void attribute(NodeName name, SimpleType type, CharSequence value, int pLineParseComplete, int pColumn)
			throws XPathException {
		if (inHiddenSection > 0) {
			// Each ix:format attribute at any depth inside ix:hidden is reported separately,
			// whether or not it belongs to a fact.
			if (XMLTools.structuredQName(IX10Attributes.qnIXFormat).equals(name.getStructuredQName())) {
				report.addInconsistency(new ESEF_2_4_1_Error(ESEF_2_4_1_Error.TRANSFORMABLE_ELEMENT_IN_HIDDEN_SECTION,
						"The ix:hidden section of Inline XBRL document MUST not include elements eligible for transformation",
						this));
			}
			
			// Captures the id attribute only while the current element is a fact element, so ids
			// of plain XHTML elements inside ix:hidden are ignored.
			if (inFact > 0) {
				if (XMLTools.structuredQName(XMLFragment.idQName).equals(name.getStructuredQName())) {
					idsOfHiddenFacts.add(value.toString());
				}
			}
		} else {
			// Style attributes are parsed only outside ix:hidden, and only the first occurrence of
			// the property in a style value is examined.
			if (XMLTools.structuredQName(BaseElem.qnXHTMLstyle).equals(name.getStructuredQName())) {
				String style = value.toString();
				int idx = style.indexOf(esefIXHidden);

				if (idx >= 0) {
					int offset = idx + esefIXHidden.length();
					int len = value.length();
					boolean cont = true;
					boolean foundColon = false;
					boolean first = true;

					// skip to just past the colon that follows the property name
					while (offset < len && cont && !foundColon) {
						char ch = value.charAt(offset);
						foundColon |= ':' == ch;
						offset++;

						if (first) {
							cont = !Character.isLetter(ch);
							first = false;
						} else
							cont = !Character.isLetterOrDigit(ch);
					}

					if (foundColon) {
						int last = 0;

						// Skips blanks between the colon and the id, so "-esef-ix-hidden:   f1"
						// still yields "f1".
						while (offset < len && Character.isWhitespace(value.charAt(offset)))
							offset++;

						last = offset;
						first = true;

						// the referenced id starts with a letter or underscore followed by letters, digits, '_', '-' or '.'
						while (last < len && cont) {
							char ch = value.charAt(last);

							if (first) {
								cont = Character.isLetter(ch) || ch == '_';
								first = false;
							} else
								cont = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.';

							if (cont) {
								last++;
							}
						}

						// When the first character after the blanks is not a letter or underscore,
						// last equals offset and an empty string is added to the set.
						CharSequence id = value.subSequence(offset, Math.min(last, len));
						idsOfStyles.add(id.toString());
					}
				}
			}
		}
	}

	/*
	 *(no Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#startDocumentOnESEFRule(int)
	 */
	@Override
	public void startDocumentOnESEFRule(int pLineParseComplete) throws XPathException {
		// Runs once per document, before any attribute callback adds ids.
		idsOfHiddenFacts = new HashSet<String>();
		idsOfStyles = new HashSet<String>();
	}

	/*
	 *(no Javadoc)
	 * @see com.elbeno.xbrl.adins.esef.validation.ESEFIxRule#startElement(net.sf.saxon.om.NodeName, net.sf.saxon.type.SchemaType, int, int)
	 */
	@Override
	public void startElement(NodeName elemName, SchemaType type, int pLineParseComplete, int pColumn) throws XPathException {
		inFact = 0;
		// The depth grows only once ix:hidden has set it to 1. For ix:hidden containing
		// ix:nonFraction, the depth goes 1, then 2, back to 1 when the fact ends, and 0 when
		// ix:hidden ends.
		if (inHiddenSection > 0) {
			inHiddenSection++;
		}

		// Every ix:tuple is reported, in either Inline XBRL version and wherever it appears.
		if (IX10Tuple.sqnIX.equals(elemName.getStructuredQName()) || IX11Tuple.sqnIX.equals(elemName.getStructuredQName())) {
			report.addInconsistency(new ESEF_2_4_1_Error(ESEF_2_4_1_Error.TUPLE_ELEMENT_USED,
					"ix:tuple is not allowed",
					this));
		}
		
		if (IX10Fraction.sqnIX.equals(elemName.getStructuredQName()) || IX11Fraction.sqnIX.equals(elemName.getStructuredQName())) {
			report.addInconsistency(new ESEF_2_4_1_Error(ESEF_2_4_1_Error.FRACTION_ELEMENT_USED,
					"ix:fraction is not allowed",
					this));
		}

		// Assigning 1 instead of incrementing means a nested ix:hidden restarts the depth count.
		if (IX10Hidden.sqnIX.equals(elemName.getStructuredQName()) || IX11Hidden.sqnIX.equals(elemName.getStructuredQName())) {
			inHiddenSection = 1;
		}
		
		if (IX10NonFraction.sqnIX.equals(elemName.getStructuredQName()) || IX11NonFraction.sqnIX.equals(elemName.getStructuredQName())) {
			inFact = 1;
		}
		
		if (IX10NonNumeric.sqnIX.equals(elemName.getStructuredQName()) || IX11NonNumeric.sqnIX.equals(elemName.getStructuredQName())) {
			inFact = 1;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XMLValidator#endElement()
	 */
	@Override
	public void endElement() throws XPathException {
		// Each end tag undoes one level of depth.
		if (inHiddenSection > 0) {
			inHiddenSection--;
		}
		// Closing any element clears the fact flag, including an element that closes inside a
		// fact.
		if (inFact > 0) {
			inFact = 0;
		}

	}

	/**
	 * 
	 * This class represents an inconsistency in the ESEF handbook related to the use of prohibited Inline XBRL
	 * constructs.
	 * 
	 */
	public static class ESEF_2_4_1_Error extends ESEFIXBRLError {
		/**
		 * The codes 0 to 6 select the message passed to the superclass.
		 */
		public static final int HTML_XML_BASE = 0;
		public static final int TUPLE_ELEMENT_USED = 1;
		public static final int FRACTION_ELEMENT_USED = 2;
		public static final int TRANSFORMABLE_ELEMENT_IN_HIDDEN_SECTION = 3;
		public static final int FACT_IN_HIDDEN_SECTION_NOT_IN_REPORT = 4;
		public static final int ESEF_IX_HIDDEN_STYLE_NOT_LINKING_FACT_IN_HIDDEN_SECTION = 5;
		public static final int TUPLE_DEFINED_IN_EXTENSION = 6;
		
		public ESEF_2_4_1_Error(int pCode, String pNote, ESEF_2_4_1 owner) {
			// The chain of comparisons maps codes 0 to 5 to their own messages; every other value,
			// including 6, falls through to tupleDefinedInExtensionTaxonomy.
			super(pCode == HTML_XML_BASE ? ESEFValidationInconsistency.ESEFErrorMessage.htmlOrXmlBaseUsed 
					: pCode == TUPLE_ELEMENT_USED ? ESEFValidationInconsistency.ESEFErrorMessage.tupleElementUsed
							: pCode == FRACTION_ELEMENT_USED ? ESEFValidationInconsistency.ESEFErrorMessage.fractionElementUsed
									: pCode == TRANSFORMABLE_ELEMENT_IN_HIDDEN_SECTION ? ESEFValidationInconsistency.ESEFErrorMessage.transformableElementIncludedInHiddenSection
											: pCode == FACT_IN_HIDDEN_SECTION_NOT_IN_REPORT ? ESEFValidationInconsistency.ESEFErrorMessage.factInHiddenSectionNotInReport
													: pCode == ESEF_IX_HIDDEN_STYLE_NOT_LINKING_FACT_IN_HIDDEN_SECTION ? ESEFValidationInconsistency.ESEFErrorMessage.esefIxHiddenStyleNotLinkingFactInHiddenSection
															: ESEFValidationInconsistency.ESEFErrorMessage.tupleDefinedInExtensionTaxonomy, pNote, owner);
		}
	}
}

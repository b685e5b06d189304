/*
 * Checks the xml:lang coverage of tagged text facts in a streamed Inline XBRL document and
 * resolves each fact's concept name while parsing. startDocumentOnESEFRule resets the state.
 * startElement and endElement keep a stack of ValidationContext objects in which lang presence is
 * inherited, and namespace events keep a prefix map that endElement restores. attribute fills in
 * lang, id and concept on the current context. validate runs after parsing: it reports text facts
 * of string-derived concepts that have no xml:lang, and facts whose language differs from the
 * root's that are not in any multi-language duplicate set, then clears the stack.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.duplicates.DuplicateType;
import com.elbeno.xbrl.om.instance.duplicates.DuplicatesSet;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11NonNumeric;
import com.elbeno.xbrl.om.quality.QualityCheckIx;
import com.elbeno.xbrl.om.xhtml.elements.ElemHtml;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Checks the 'xml:lang' indication on the root element and on tagged text facts.
 */
public class ESEF_2_5_2 extends ESEFIxRule {
	
	public static final String RULE_CODE = "G2.5.2";


	public ESEF_2_5_2() {
	}
	
	/**
	 * This is a flat map from prefix to namespace URI, filled from every namespace event. A nested
	 * binding of the same prefix overwrites an earlier one until its element ends. It only serves ix
	 * name resolution during parsing, so endDocument drops it.
	 */
	private HashMap<String, String> uriByPrefix = null;
	
	@Override
	public String getRuleCode() {
		return ESEF_2_5_2.RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Indication of the language used in textual mark ups";
	}

	@Override
	public String getRuleDescription() {
		return "The 'xml:lang' attribute in the root of the instance document indicates in which language the report has been prepared. Each tagged text fact should have an 'xml:lang' attribute whose value corresponds to the language of text in the content of a tag.";
	}

	/**
	 * One context per open element, pushed in startElement; text-fact contexts also stay in
	 * toValidateNodes after they are popped.
	 */
	private class ValidationContext {
		/**
		 * Set when this element or any ancestor carries xml:lang.
		 */
		boolean bLangFound = false;
		QName concept = null;
		String id = null;
		/**
		 * Set when a text fact's xml:lang differs from referenceLang; endElement then queues the
		 * context for the duplicate check.
		 */
		boolean bRememberToCheckForTextualDuplicates = false;
		/**
		 * The prefix bindings in force before this element rebound them; a null value means the
		 * prefix was unbound.
		 */
		HashMap<String, String> savedBindings = null;
	}

	
	@Override
	public void endDocument() throws XPathException  {
		if (uriByPrefix != null) {
			uriByPrefix.clear();
			uriByPrefix = null;
		}
	}
	
	@Override
	public void startDocumentOnESEFRule(int locationId) throws XPathException {
		// toCheckForTextualDuplicates is not reset here; validate clears it.
		referenceLang = null;
		validationTree = new LinkedList<ESEF_2_5_2.ValidationContext>();
		uriByPrefix = new HashMap<String, String>();
		this.toValidateNodes = new LinkedList<ESEF_2_5_2.ValidationContext>();
		isTextualFact = false;
		isRoot = false;
	}

	// Main state
	private String referenceLang = null;
	
	/**
	 * isTextualFact and isRoot describe the element just started and are cleared by any
	 * endElement; attribute relies on its events following their own startElement.
	 */
	boolean isTextualFact = false;
	boolean isRoot = false;
	/**
	 * Stack of open elements, with the current element on top.
	 */
	private LinkedList<ValidationContext> validationTree = null;
	/**
	 * Every text-fact context in document order, newest first because of push; it is never popped
	 * and is read by validate.
	 */
	private LinkedList<ValidationContext> toValidateNodes = null;
	/**
	 * Created on first use in endElement.
	 */
	private LinkedList<ValidationContext> toCheckForTextualDuplicates = null;

	@Override
	public void startElement(NodeName elemName, SchemaType type, int locationId, int properties) throws XPathException  {
		this.isTextualFact = IX11NonNumeric.sqnIX.equals(elemName.getStructuredQName());
		this.isRoot = ElemHtml.sqn.equals(elemName.getStructuredQName());
		ValidationContext ctx = new ValidationContext();
		Iterator<ValidationContext> it = validationTree.iterator();
		// Stops at the first ancestor that has lang; for example html xml:lang="en" marks every
		// descendant.
		while (! ctx.bLangFound && it.hasNext()) {
			ValidationContext ctx1 = it.next();
			// inherit stuff for the child nodes.
			if (ctx1.bLangFound)
				ctx.bLangFound = true;
		}
		validationTree.push(ctx);
		if (isTextualFact)
			toValidateNodes.push(ctx);
	}

	@Override
	public void attribute(NodeName attName, SimpleType type, CharSequence value, int locationId, int properties) throws XPathException  {
		// LANG
		if (XMLTools.structuredQName(XMLFragment.langQName).equals(attName.getStructuredQName())) {
			// The root's value always replaces the reference; otherwise only the first xml:lang
			// seen sets it, so with no root lang, a fact with "fr" becomes the reference and is
			// not flagged.
			if (isRoot)
				referenceLang = value.toString();
			else {
				if (referenceLang == null)
					referenceLang = value.toString();
			}
			ValidationContext ctx = this.validationTree.peek();		
			ctx.bLangFound = true;
			// For example, root "en" and a fact with "de" sets the flag.
			if (this.isTextualFact) {
				// store state for verification. reference lang can be null here
				if (referenceLang != null && ! referenceLang.equals(value.toString()))
					ctx.bRememberToCheckForTextualDuplicates = true;
			}
		}	
		// ID
		if (IX10Attributes.qnIXId.equals(attName.getStructuredQName().toJaxpQName())) {
			// The id is used later to look up the fact in duplicate sets.
			ValidationContext ctx = this.validationTree.peek();		
			ctx.id = value.toString();
		}	

		// NAME
		if (IX10Attributes.qnIXName.equals(attName.getStructuredQName().toJaxpQName())) {
			// The name of an ix:nonNumeric element is stored on its own context. For example,
			// "ifrs-full:Revenue" gives prefix "ifrs-full" and local name "Revenue". An unprefixed
			// name uses the default namespace. An unbound prefix leaves ns null, which QName
			// stores as no namespace.
			ValidationContext ctx = this.isTextualFact ? this.toValidateNodes.peek() : null;		
			// peek returns the context that this element's own startElement pushed.
			if (ctx != null) {
				String name = value.toString().trim();
				String prefix = "";
				String localName = name;
				int idx = name.indexOf(':');
				if (idx >= 0) {
					prefix = name.substring(0, idx);
					localName = name.substring(idx + 1);
				}
				String ns = resolvePrefix(prefix);			
				ctx.concept = new QName(ns, localName, prefix);
			}
		}	
		
	}
	

	@Override
	public void namespace(NamespaceBinding ns, int ln) throws XPathException {
		super.namespace(ns, ln);
		// An empty URI undeclares the prefix, so it is removed.
		String uri = ns.getURI();
		String prefix = ns.getPrefix();
		// Only the first rebinding of a prefix on an element is saved: with outer p→A and inner
		// p→B, the inner context saves A, and endElement restores it.
		ValidationContext ctx = validationTree.peek();
		if (ctx != null && (ctx.savedBindings == null || ! ctx.savedBindings.containsKey(prefix))) {
			if (ctx.savedBindings == null)
				ctx.savedBindings = new HashMap<String, String>();
			ctx.savedBindings.put(prefix, uriByPrefix.get(prefix));
		}
		if (uri.length() == 0)
			uriByPrefix.remove(prefix);
		else
			uriByPrefix.put(prefix, uri);
	}

	private String resolvePrefix(String pref) {
		return this.uriByPrefix.get(pref);
	}

	@Override
	public void endElement() throws XPathException {
		// Restores saved bindings, removing a prefix whose saved value is null.
		ValidationContext ctx = validationTree.pop();
		if (ctx.savedBindings != null) {
			for (Map.Entry<String, String> e : ctx.savedBindings.entrySet()) {
				if (e.getValue() == null)
					uriByPrefix.remove(e.getKey());
				else
					uriByPrefix.put(e.getKey(), e.getValue());
			}
			ctx.savedBindings = null;
		}
		if (ctx.bRememberToCheckForTextualDuplicates) {
			if (this.toCheckForTextualDuplicates == null)
				this.toCheckForTextualDuplicates = new LinkedList<ESEF_2_5_2.ValidationContext>();
			this.toCheckForTextualDuplicates.push(ctx);
		}
		// Flags are cleared so that text events after a child ends do not count as the parent's.
		this.isTextualFact = false;
		this.isRoot = false;
	}
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container = processor.getContainer();
		if (this.toValidateNodes != null) {
			for (ValidationContext ctx : this.toValidateNodes) {
				// Concepts are looked up by the QName resolved during parsing; a string-derived
				// type with no own or inherited lang is reported as type 0.
				if (container.getConcept(ctx.concept).getType().isDerivedFrom(new QName("http://www.w3.org/2001/XMLSchema", "string")))
					if (! ctx.bLangFound) {
						this.report.addInconsistency(
								new ESEF_2_5_2_Error(
										0,
										String.format("xml:lang is missing of simple text fact '%1$s'", 
												XMLTools.qnameToString3(ctx.concept)
												)
								, this));
					}
			}
		}
		if (this.toCheckForTextualDuplicates != null) {
			for (ValidationContext ctx : this.toCheckForTextualDuplicates) {
				// A fact passes if its id is found in any MULTILANGUAGE duplicate set; an
				// XBRLValidationException counts as a miss for that set, and the search goes on.
				Iterator<DuplicatesSet> it = processor.getDuplicatesAnalyzer().getDuplicateSetsOfType(DuplicateType.MULTILANGUAGE).iterator();
				boolean b = false;
				while (! b && it.hasNext()) {
					DuplicatesSet curr = it.next();
					XBRLInstance ins = container.getUnderEvaluationInstance();
					try {		
						b = curr.contains(ins.getFactById(ctx.id));
					} catch (XBRLValidationException e) {
					}
				}
				if (!b) {
					// not in any multi-language duplicate set
					this.report.addInconsistency(
							new ESEF_2_5_2_Error(
									1,
									"xml:lang value differs from the value on the root node (" + this.referenceLang + ")"
									, this));
				}
			}
		}


		// After this validationTree is null, so startDocumentOnESEFRule must run before events for
		// another document; toValidateNodes stays until then.
		if (validationTree != null) {
			validationTree.clear();
			validationTree = null;
		}
		referenceLang = null;
		if (toCheckForTextualDuplicates != null) {
			toCheckForTextualDuplicates.clear();
			toCheckForTextualDuplicates = null;
		}

		return this.report;
	}

	public static class ESEF_2_5_2_Error extends ESEFIXBRLError {
		public ESEF_2_5_2_Error(int errorType, String message, QualityCheckIx<ESEFProcessor> rule) {
			super(getInternalErrorCode(errorType), message, rule);
		}
		/**
		 * Type 0 means missing language; any other value means a language other than the report's.
		 */
		private static ESEFValidationInconsistency.ESEFErrorMessage getInternalErrorCode(int errorType) {
			if (errorType == 0) {
				return ESEFValidationInconsistency.ESEFErrorMessage.undefinedLanguageForFact;
			} else {
				return ESEFValidationInconsistency.ESEFErrorMessage.taggedTextFactOnlyInLanguagesOtherThanLanguageOfAReport;

			}
		}

	}
	
}

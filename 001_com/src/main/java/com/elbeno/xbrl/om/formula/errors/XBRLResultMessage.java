package com.elbeno.xbrl.om.formula.errors;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.HasFallbackValueResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredAspectValueResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredDimensionalAspectsResolver;
import com.elbeno.xbrl.om.formula.HasUncoveredNonDimensionalAspectsResolver;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.functions.errors.XFFEInvalidFunctionUse;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Representation of the message results to show or return upon variable set evaluation.
 * On the result message the user can parameterize format the value from variables and other
 * sources from the report (like report start or end date, units used in report...)
 */
public class XBRLResultMessage extends XBRLFormulaResource 
														implements HasUncoveredAspectValueResolver,
																							HasFallbackValueResolver,
																							HasUncoveredDimensionalAspectsResolver,
																							HasUncoveredNonDimensionalAspectsResolver {

	private static final long serialVersionUID = -3382755752952916986L;

	public static final QName nodeName = new QName("http://xbrl.org/2010/message", "message", "msg"); //$NON-NLS-1$

	public static final String message_role_URI = "http://www.xbrl.org/2010/role/message"; //$NON-NLS-1$

	public static final String verbose_message_role_URI = "http://www.xbrl.org/2008/role/verboseMessage"; //$NON-NLS-1$

	public static final String terse_message_role_URI = "http://www.xbrl.org/2008/role/terseMessage"; //$NON-NLS-1$

	/**
	 * Separator to use between parts of the sentence that are not simple strings, but expressions.
	 */
	public static final QName separator = new QName("separator"); //$NON-NLS-1$

	private String separatorInUse = null;

	private XBRLMessageContext messageContext;

	/**
	 * Processable parts of the sentence, against additional data sources.
	 */
	private List<MessagePart> parts = new LinkedList<>();

	/**
	 * 
	 * @param formulaProcessor
	 * @param element
	 * @throws XFValidationException if the message has no language
	 */
	public XBRLResultMessage(XBRLFormulaProcessor formulaProcessor, XBRLResource element) throws XFValidationException {
		super(formulaProcessor, element);

		// A message must declare a language, or it cannot be built.
		if (this.getLang() == null) {
			throw new XFxbrlmsgeMissingMessageLanguage(element);
		}
	}

	/**
	 * Splits the message content into parts, compiling the expressions found in it.
	 * @throws XFValidationException
	 */
	private void compileExpressions(XBRLMessageContext context) throws XFValidationException {
		try {
			compileNode(this.getDocument().axisIterator(Axis.CHILD), context);
		} catch (SaxonApiException e) {
			// A Saxon failure while walking the content is only printed, and the parts built so
			// far are still evaluated.
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param it
	 * @param context 
	 * @throws SaxonApiException
	 * @throws XFValidationException 
	 */
	private void compileNode(XdmSequenceIterator it, XBRLMessageContext context) throws XFValidationException, SaxonApiException {
		while (it.hasNext()) {
			XdmItem item = it.next();
			if (item.isAtomicValue()) {

				splitStringIntoParts(item.getStringValue(), context);

			} else {
				XdmNode node = (XdmNode) item;
				XdmNodeKind kind = node.getNodeKind();
				// Elements are rebuilt as markup text, e.g. <p class="x">Hi</p> gives "<p ",
				// "class=\"", "x", "\" ", ">", "Hi", "</p>".
				if (XdmNodeKind.ELEMENT.equals(kind)) {
					StringBuilder s = new StringBuilder();
					s.append("<"); //$NON-NLS-1$
					net.sf.saxon.s9api.QName qName = node.getNodeName();
					s.append((qName.getPrefix().isEmpty() ? "" : qName.getPrefix() + ":") + qName.getLocalName() + " ");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					parts.add(new MessagePart(s.toString(), PartType.NODE, context));
					// Attributes are handled before children so they land inside the start tag.
					compileNode(node.axisIterator(Axis.ATTRIBUTE), context);
					XdmSequenceIterator children = node.axisIterator(Axis.CHILD);
					if (children.hasNext()) {
						parts.add(new MessagePart(">", PartType.NODE, context)); //$NON-NLS-1$
						compileNode(children, context);
						parts.add(new MessagePart("</" +(qName.getPrefix().isEmpty() ? "" : qName.getPrefix() + ":") + qName.getLocalName() + ">", PartType.NODE, context));  //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						//no children: self-closing element
						parts.add(new MessagePart("/>", PartType.NODE, context)); //$NON-NLS-1$
					}
				} else if (XdmNodeKind.ATTRIBUTE.equals(kind)) {
					StringBuilder s = new StringBuilder();

					net.sf.saxon.s9api.QName qName = node.getNodeName();

					s.append((qName.getPrefix().isEmpty() ? "" : qName.getPrefix() + ":") + qName.getLocalName() + "=\""); //$NON-NLS-1$ //$NON-NLS-2$
					parts.add(new MessagePart(s.toString(), PartType.NODE, context));
					String stringValue = node.getStringValue();
					// Attribute values can hold expressions too.
					splitStringIntoParts(stringValue, context);					
					parts.add(new MessagePart("\" ", PartType.NODE, context)); //$NON-NLS-1$

				} else if (XdmNodeKind.TEXT.equals(kind)) {

					String stringValue = node.getStringValue();
					splitStringIntoParts(stringValue, context);
				}
			}
		}
	}

	/**
	 * 
	 * @param stringValue
	 * @param context 
	 * @throws SaxonApiException 
	 * @throws XFValidationException 
	 */
	private void splitStringIntoParts(String stringValue, XBRLMessageContext context) throws SaxonApiException, XFValidationException {
		//Collect all locations of all {{ and }} in sentence.
		Set<Integer> lefts = new HashSet<>();
		Set<Integer> rights = new HashSet<>();

		// Each search resumes two characters on, so "{{{{" records 0 and 2, and "{{{" records only
		// 0.
		for (int left = stringValue.indexOf("{{"); left >= 0; left = stringValue.indexOf("{{", left + 2)) { //$NON-NLS-1$ //$NON-NLS-2$
			lefts.add(left);
		}

		for (int right = stringValue.indexOf("}}"); right >= 0; right = stringValue.indexOf("}}", right + 2)) { //$NON-NLS-1$ //$NON-NLS-2$
			rights.add(right);
		}

		splitStringIntoParts(stringValue, 0, lefts, rights, context);
	}

	/**
	 * 
	 * @param stringValue
	 * @param index
	 * @param lefts
	 * @param rights
	 * @param context 
	 * @throws SaxonApiException 
	 * @throws XFValidationException 
	 */
	private void splitStringIntoParts(String stringValue, int index, Set<Integer> lefts, Set<Integer> rights, XBRLMessageContext context) throws SaxonApiException, XFValidationException {
		// Recursion stops once nothing is left after index; each expression found adds one stack
		// frame.
		if (!stringValue.substring(index).isEmpty()) {
			int left = indexOf(stringValue, index,  '{', lefts); 
			if (left < 0) {
				//No more left curly braces: a right one without its left is an error, otherwise the rest is plain text.
				int right = indexOf(stringValue, index, '}', rights); 
				if (right >= 0) {
					throw new XFxbrlmsgeMissingLeftCurlyBracketInMessage(stringValue.substring(index));
				} else {
					// Escaped double braces become single braces in static text.
					parts.add(new MessagePart(stringValue.substring(index).replace("{{", "{").replace("}}", "}"), PartType.STATIC, context)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				//Left index of a left curly brace. Find matching closing curly brace
				int right = indexOf(stringValue, left + 1, '}', rights); 
				if (right < 0) {
					throw new XFxbrlmsgeMissingRightCurlyBracketInMessage(stringValue.substring(left + 1));
				} else {
					if (left > 0) {
						//If there are anything from index to left, add it as static text
						parts.add(new MessagePart(stringValue.substring(index, left).replace("{{", "{").replace("}}", "}"), PartType.STATIC, context));						 //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					//From left to right is an expression
					parts.add(new MessagePart(stringValue.substring(left + 1, right).replace("{{", "{").replace("}}", "}"), PartType.DYNAMIC, context));						 //$NON-NLS-1$ //$NON-NLS-2$

					// Goes on with the text after the closing brace.
					splitStringIntoParts(stringValue, right + 1, lefts, rights, context);
				}
			}
		}
	}

	/**
	 * Finds the next occurrence of the character that is not part of an escaped double brace.
	 * @param stringValue
	 * @param index
	 * @param c
	 * @param indexes positions of the escaped double braces
	 * @return
	 */
	private int indexOf(String stringValue, int index, char c, Set<Integer> indexes) {
		int indexOf = stringValue.indexOf(c, index);

		if (indexOf == -1) {
			return -1;
		}

		// A hit that starts an escaped pair is skipped with both its characters, e.g. in "a{{b{x}"
		// a search for '{' from 0 finds 1, skips to 3 and returns 4.
		if (indexes.contains(indexOf)) {
			return indexOf(stringValue, indexOf + 2, c, indexes);
		} else {
			return indexOf;
		}
	}

	public String getSeparator() {
		// Read once and cached; a single space is used when the attribute is absent.
		if (separatorInUse == null) {
			separatorInUse = this.getAttributeValue(separator);
			if (separatorInUse == null) {
				separatorInUse = " "; //$NON-NLS-1$
			}			
		}

		return separatorInUse;
	}

	public String evaluateMessage(XBRLMessageContext messageContext) throws XFValidationException {
		// Must be set before isImplicitFilter, which delegates to this context.
		this.messageContext = messageContext;
		XBRLFormulaProcessor processor = messageContext.getProcessor();

		HasUncoveredAspectValueResolver previousAspectResolver = null;

		boolean implicitFilter = this.isImplicitFilter();
		
		if (implicitFilter) {
			// The previous resolver is kept so the finally block can restore it for any enclosing
			// evaluation.
			previousAspectResolver = processor.setUnderEvaluationUncoveredAspectValue(this);
		}

		try {			
			// Parts are compiled on each call and cleared after use, so every evaluation starts
			// from the current context.
			this.compileExpressions(messageContext);

			// Parameters and assertion message variables are merged, and duplicates collapse in
			// the set.
			HashSet<XBRLVariableResourceUse> variableDeclarations = new HashSet<>();
			variableDeclarations.addAll(processor.getParametersForBinding());
			variableDeclarations.addAll(messageContext.getAssertionMessageVariables());

			XdmItem assertionContextItem = messageContext.getAssertionContextItem();
			StringBuilder b = new StringBuilder();

			int count = parts.size();
			int index = 0;
			for (MessagePart p : parts) {
				try {
					b.append(p.evaluate(assertionContextItem, variableDeclarations));
				} catch (SaxonApiException e) {
					Throwable cause = e.getCause();

					// Invalid function use always aborts. XPath errors abort only when the strict
					// property reads "true", ignoring case, and otherwise show up inline. Any
					// other failure is written inline.
					if (cause instanceof XFFEInvalidFunctionUse) {
						throw new XFValidationException((XFFEInvalidFunctionUse) cause);
					} else if (cause instanceof XPathException) {
						if (Boolean.parseBoolean(this.getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/StrictSpecificationXPath"))) {
							throw new XFValidationException((XPathException) cause);
						} else {
							b.append("[XPath evaluation error: '" + cause.getMessage() + "' expression: '" + p.value + "']");
						}
					} else {
						b.append("[ERROR: " + e.getMessage() + "]"); 
					}
				}

				if (index > count) {
					//Separator is used between the parts that are not nodes.
					if (!PartType.NODE.equals(p.type)) {
						b.append(this.getSeparator());
					}
				}
			}

			parts.clear();

			return b.toString();

		} finally {
			if (implicitFilter) {
				processor.setUnderEvaluationUncoveredAspectValue(previousAspectResolver);
			}

			// The delegating resolver methods below work only while a message is being evaluated.
			this.messageContext = null;
			parts.clear();
		}
	}

	@Override
	public XBRLVariableResourceUse getVariableUse(QName qName) {
		// Valid only during evaluateMessage, because messageContext is null outside it.
		return this.messageContext.getVariableUse(qName);
	}

	@Override
	public XdmValue getUncoveredAspectValue(Aspect aspect, Aspect excludeAspect) throws XFValidationException {
		return this.messageContext.getUncoveredAspectValue(aspect, excludeAspect);
	}

	@Override
	public boolean isImplicitFilter() {
		return this.messageContext.isImplicitFilter();
	}

	@Override
	public Collection<QNameValue> getUncoveredDimensionalAspects() {
		return this.messageContext.getUncoveredDimensionalAspects();
	}

	@Override
	public Collection<StringValue> getUncoveredNonDimensionalAspects() {
		return this.messageContext.getUncoveredNonDimensionalAspects();
	}

	@Override
	public void clear() throws Throwable {
		// Drops compiled expressions so they can be released.
		if (!parts.isEmpty()) {

			for (MessagePart p : parts) {
				p.clear();
			}
			parts.clear();
		}

		super.clear();
	}

	/**
	 * One piece of the message: plain text, markup, a compiled expression, or a stored compile
	 * error.
	 */
	private class MessagePart {

		String value;
		PartType type;
		XPathExecutable expression = null;
		private HashSet<QName> requiredVariables = new HashSet<>();

		private XPathException error = null;

		/**
		 * Create the representation of a part of the message.
		 * Compile the partial expression if it is a {@link PartType#DYNAMIC}.
		 * 
		 * An XPath compilation error turns the part into an {@link PartType#ERROR}, signaled when the part is evaluated.
		 * Any other error turns the part into static text holding the error description.
		 * @param value
		 * @param type
		 * @param context 
		 * @throws XFValidationException 
		 */
		MessagePart(String value, PartType type, XBRLMessageContext context) throws XFValidationException {
			this.value = value;
			this.type = type;

			if (PartType.DYNAMIC.equals(type)) {
				try {
					// Compiled against processor and assertion variable names, so references to
					// other names fail at compile time.
					expression = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(value, requiredVariables, inScopeVariableNames(context), getXPathNamespaceContext(), XBRLResultMessage.this);
					getProcessor().addCompiledXPathExecutable(expression);
				} catch (XFValidationException e) {
					Throwable cause = e.getCause();

					if (cause instanceof XPathException) {
						this.type = PartType.ERROR;
						error = (XPathException) cause;
					} else {

						//Probably an internal error
						this.type = PartType.STATIC;
						this.value = e.getMessage();
					}

					// The part is already marked before this. An unresolved dependency aborts the
					// whole message as static error XPST0008.
					if (e instanceof XFxbrlveUnresolvedDependency) {
						//An unresolved dependency is reported as an XPath static error.
						throw new XFValidationException(new XPathException(e.getMessage(), "XPST0008"));
					} 
				} catch (XFRuntimeException e) {
					// A wrapped XPathException from compilation is stored like a checked one.
					// Other runtime failures become their message text.
					Throwable cause = e.getCause();
					if (cause instanceof XPathException) {
						this.type = PartType.ERROR;
						error = (XPathException) cause;
						this.value = cause.getMessage();
					} else {
						this.type = PartType.STATIC;
						this.value = e.getMessage();
					}
				}
			}
		}

		/**
		 * Get all the in scope variable names from formula and from the collection.
		 * @param context 
		 * @return
		 */
		private Collection<net.sf.saxon.s9api.QName> inScopeVariableNames(XBRLMessageContext context) {
			HashSet<QName> inScopeVariables = new HashSet<>();
			getProcessor().collectVariables(inScopeVariables);

			//Collect the variables in scope: those in the assertion that declares this term, or formula variables, or parameters.
			context.collectAssertionVariablenames(inScopeVariables);
			HashSet<net.sf.saxon.s9api.QName> inScopeQNames = new HashSet<>();
			for (QName qn : inScopeVariables) {
				inScopeQNames.add(XMLTools.saxonQName(qn));
			}
			return inScopeQNames;
		}

		/**
		 * Evaluate a message and return the evaluated result.
		 * @param item
		 * @param variables
		 * @return
		 * @throws SaxonApiException 
		 */
		public String evaluate(XdmItem item, Collection<XBRLVariableResourceUse> variables) throws SaxonApiException {

			// Rethrows the stored compile error so evaluateMessage decides between aborting and
			// inline text.
			if (PartType.ERROR.equals(type)) {
				throw new SaxonApiException(error);
			} else if (PartType.STATIC.equals(type) || PartType.NODE.equals(type)) {
				return value;
			} else {
				XPathSelector selector = expression.load();
				selector.setContextItem(item);
				selector.setURIResolver( getContainer().getDTSURIResolver());

				// Only variables the expression uses are bound. The first declaration with a
				// matching name wins.
				for (QName qName : requiredVariables) {
					for (XBRLVariableResourceUse v : variables ) {
						if(v.getVariableName().equals(qName)) {
							//Set the variable value as the last evaluated value
							selector.setVariable(v.getVariableS9APIQName(), v.getLastEvaluatedValue(v.getVariableResource().getXMLFragment(), variables));

							break;
						}
					}
				}

				//This message resolves fallback values and uncovered aspects while the expression is evaluated.
				HasFallbackValueResolver previousFallbackResolver = getProcessor().setUnderEvaluationHasFallbackValue(XBRLResultMessage.this);
				HasUncoveredDimensionalAspectsResolver previousDimensionalResolver = getProcessor().setUnderEvaluationUncoveredDimensionalAspects(XBRLResultMessage.this);
				HasUncoveredNonDimensionalAspectsResolver previousNonDimensionalResolver = getProcessor().setUnderEvaluationUncoveredNonDimensionalAspects(XBRLResultMessage.this);

				try {
					XdmItem newItem = selector.evaluateSingle(); 

					// An empty result is written as the literal "**null**".
					return newItem == null ? "**null**" : newItem.getStringValue();
				} catch (SaxonApiException e) {
					throw e;
				} catch (Exception e) {
					// Any other failure while evaluating yields the expression source text instead of
					// aborting.
					return value;
				} finally {
					// Restored even on failure so later evaluations see the previous resolvers.
					getProcessor().setUnderEvaluationHasFallbackValue(previousFallbackResolver);
					getProcessor().setUnderEvaluationUncoveredDimensionalAspects(previousDimensionalResolver);
					getProcessor().setUnderEvaluationUncoveredNonDimensionalAspects(previousNonDimensionalResolver);
				}
			}
		}

		public void clear() {
			if (expression != null) {
				expression = null;
			}
		}
	}

	/**
	 * Only non-NODE parts count as separable text.
	 */
	private enum PartType {
		/**
		 * A static string
		 */
		STATIC,

		/**
		 * A String with a dynamic expression
		 */
		DYNAMIC,

		/**
		 * Markup of XML nodes
		 */
		NODE,

		/**
		 * An expression that failed to compile
		 */
		ERROR
	}
}

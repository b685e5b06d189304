/*
 * Stores the settings of a relationship definition node (relationship sources, link role, formula
 * axis and generations), each either as a literal or as XPath text that is evaluated later against
 * a structural table. processChild fills these fields from child XML elements, keyed only by their
 * local name. The getters return fixed defaults when a setting is absent; otherwise the nested
 * wrapper classes return the literal or compile and run the expression with the table's parameters
 * bound. Each wrapper then converts the result to its target type, or throws a not-castable error
 * naming that type. Subclasses supply getSources, getGenerations and readDefinitionNodeSubTree on
 * top of this shared state.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.reusable.RC_XFI_concept_relationshipsBase;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.StaticCheck;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteExpressionNotCastableToRequiredType;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;

/**
 * The Class XBRLRelationshipNode.
 * 
 * Base class for relationship nodes; holds the shared relationship sources, linkrole, formula axis and generations.
 */
public abstract class XBRLRelationshipNode extends XBRLClosedDefinitionNode implements StaticCheck {
    private static final long serialVersionUID = -2949258529144662265L;
    /**
     * Entries keep document order and may mix literal QNames with expressions; the list stays null
     * until the first relationshipSource or relationshipSourceExpression child is read.
     */
    protected ArrayList<QNameOrExpression> sources = null;
    /**
     * When null, getLinkrole returns the standard link role instead of evaluating anything.
     */
    protected URIOrExpression linkRole = null;
    /**
     * When null, getFormulaAxis returns an empty string rather than null.
     */
    protected StringOrExpression formulaAxis = null;
    /**
     * Stays null when no generations child was read, or when reading the typed value of the
     * literal form failed; subclasses interpret it in getGenerations.
     */
    protected NumberOrExpression generations = null;

    /**
     * A value that is already numeric is returned unchanged; anything else is parsed from the
     * string value of its first item, so an untyped "2" becomes the number 2. A parse failure
     * becomes a not-castable error naming xs:number.
     */
    private NumericValue convert(XdmValue value) throws XTValidationException {
        Sequence vl = value.getUnderlyingValue();
        if (vl instanceof NumericValue) {
            return (NumericValue) vl;
        }
        try {
            return NumericValue.parseNumber(vl.head().getStringValue());
        } catch (XPathException e) {
            throw new XTxbrlteExpressionNotCastableToRequiredType(this.getProcessor().getSpecificationVersion(), value.toString(),
                "xs:number");
        }
    }

    /**
     * Get the sources as an array of QNames.
     *
     * @return the sources
     * @throws XTValidationException
     *             the validation exception
     */
    public abstract QName[] getSources(XBRLStructuralTable instance) throws XTValidationException;

    /**
     * Gets the linkrole.
     *
     * @return the linkrole
     * @throws XTValidationException 
     */
    public String getLinkrole(XBRLStructuralTable instance) throws XTValidationException {
        // A missing linkrole element yields the standard link role, and no expression is
        // evaluated.
        if (this.linkRole == null) {
            return "http://www.xbrl.org/2003/role/link";
        }
        // A literal is returned as stored; an expression is evaluated against the given table and
        // can yield null when compileFormulaExpression returns null.
        return this.linkRole.getValue(instance);
    }

    /**
     * @return the formula axis to be used to generate the relationship nodes
     */
    public String getFormulaAxis(XBRLStructuralTable instance) throws XTValidationException {
        // An absent formula axis is reported as an empty string, so callers get a non-null value
        // in this case.
        if (this.formulaAxis == null) {
            return "";
        }
        return this.formulaAxis.getValue(instance);
    }

    /**
     * @return the number of generations
     */
    public abstract int getGenerations(XBRLStructuralTable instance, RC_XFI_concept_relationshipsBase.Axis axis) throws XTValidationException;

    /**
     * Instantiates a new XBRLRelationshipNode.
     *
     * @param processedTable
     *            the table processor
     * @param resource
     *            the resource
     * @throws XTValidationException 
     */
    public XBRLRelationshipNode(XBRLTableProcessor processedTable, XBRLResource resource) throws XTValidationException {
        super(processedTable, resource);
    }

    /**
     * Source entries accumulate, but every other setting is overwritten, so a later element of the
     * same kind or its Expression counterpart replaces an earlier one. For example, formulaAxis
     * followed by formulaAxisExpression leaves only the expression. Local names not listed here
     * are left untouched by this method.
     */
    protected void processChild(XMLFragment children) throws XTValidationException {
        String tname = children.getNodeName().getLocalPart();

        if ("relationshipSource".equals(tname)) {
            if (this.sources == null) {
                this.sources = new ArrayList<QNameOrExpression>();
            }
            // The QName is resolved while the element is read and stored as a literal, so it is
            // never evaluated later.
            this.sources.add(new QNameOrExpression(children.getQNameValue()));
        } else if ("relationshipSourceExpression".equals(tname)) {
            if (this.sources == null) {
                this.sources = new ArrayList<QNameOrExpression>();
            }
            // The element's text is kept as XPath and is only turned into a QName per table by
            // QNameOrExpression.convertItem.
            this.sources.add(new QNameOrExpression(children.getStringValue()));

        } else if ("formulaAxis".equals(tname)) {
            // The false flag marks the text as a literal string, returned as is by getValue.
            this.formulaAxis = new StringOrExpression(children.getStringValue(), false);

        } else if ("formulaAxisExpression".equals(tname)) {
            this.formulaAxis = new StringOrExpression(children.getStringValue(), true);
        } else if ("generations".equals(tname)) {
            try {
                // The schema-typed value of the element is converted right away through convert;
                // if Saxon cannot supply that typed value, generations keeps whatever it held
                // before, null if nothing.
                this.generations = new NumberOrExpression(children.getDocument().getTypedValue());
            } catch (SaxonApiException e) {
                // ignore
            }
        } else if ("generationsExpression".equals(tname)) {
            // The text is stored as XPath and is only converted to a number when evaluated, by
            // NumberOrExpression.convertItem.
            this.generations = new NumberOrExpression(children.getStringValue());
        } else if ("linkrole".equals(tname)) {
            this.linkRole = new URIOrExpression(children.getStringValue(), false);
        } else if ("linkroleExpression".equals(tname)) {
            this.linkRole = new URIOrExpression(children.getStringValue(), true);
        }
    }

    @Override
    public void staticCheck() throws XTValidationException, XFValidationException {
        if (log.isTraceEnabled()) {
            log.trace("Static checking of the relationshipNode " + XBRLResource.getResourceIdentifier(this));
        }
        this.checkInvalidUseOfLabel();
    }

    /**
     * Read the definition node subtree.
     *
     * @param definitionNodeUse
     *            the definition node use
     * @param instance
     *            the structural table
     * @param aspectMapsForRelationship
     *            the aspect maps for the relationship
     * @param parentStructuralNodeID
     *            the id of the parent structural node
     * @param parentChildOrder
     *            the parent child order
     * @return the structural nodes
     * @throws XTValidationException 
     */
    public abstract XBRLStructuralNode[] readDefinitionNodeSubTree(XBRLDefinitionNodeUse definitionNodeUse, XBRLStructuralTable instance,
        Map<String, Map<Object, AspectAndDistanceToLeaf>> aspectMapsForRelationship, String parentStructuralNodeID,
        HasParentChildAttribute.ParentChildEnum parentChildOrder) throws XTValidationException;

    /**
     * Pairs a payload with a tag. An OBJECT payload is already the final value of type T, while an
     * EXPRESSION payload is XPath text. The payload is held as Object, so the constructor does not
     * enforce that it matches T.
     */
    static private abstract class ObjectOrExpression<T> {
        protected enum StringOrExpressionType {

            OBJECT,

            EXPRESSION;
        }

        private Object value;
        private StringOrExpressionType type;

        protected ObjectOrExpression(Object valueOrExpr, StringOrExpressionType type) {
            super();
            this.value = valueOrExpr;
            this.type = type;
        }

        /**
         * get the value, either directly or as the result of an expression evaluation. the expression is evaluated with the
         * table parameters bound.
         * 
         * @param instance
         * @return
         * @throws XTValidationException 
         */
        @SuppressWarnings("unchecked")
        public T getValue(XBRLStructuralTable instance) throws XTValidationException {
            // A literal is cast to T without any conversion; convertItem is applied only to
            // expression results.
            if (this.type == StringOrExpressionType.OBJECT) {
                return (T) this.value;
            } else {
                // Only the table definition's parameter names are offered to the compiler, which
                // records in usedvariables the ones the expression actually references.
                Collection<net.sf.saxon.s9api.QName> availableVariables = instance.getTableDefinition().getParameterNames();
                LinkedList<QName> usedvariables = new LinkedList<QName>();
                XPathExecutable compiled = XBRLTableProcessor.compileFormulaExpression((String) this.value, instance.getTableDefinition(),
                    availableVariables, usedvariables);
                // When compilation yields no executable, null is returned, so callers of getValue
                // must handle a null result for expressions.
                if (compiled != null) {
                    XPathSelector selector = compiled.load();
                    try {
                        // The binding calls receive a copy of the used names, so usedvariables
                        // itself is not handed to them; table parameters are bound before formula
                        // parameters.
                        LinkedList<QName> variablesLeft = new LinkedList<QName>(usedvariables);
                        instance.bindVariablesToParameters(selector, variablesLeft);
                        instance.bindVariablesToFormulaParameters(selector, variablesLeft);
                        XdmValue result = selector.evaluate();
                        // The raw result goes to the subclass converter, which either returns a
                        // typed value or throws; Saxon API failures are instead wrapped as a
                        // runtime exception carrying code 530.
                        return convertItem(result);
                    } catch (SaxonApiException e) {
                        throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
                    }

                } else {
                    return null;
                }
            }
        }

        /**
         * Implementations accept only a one-item result of a suitable kind and throw the
         * not-castable error for anything else.
         */
        abstract T convertItem(XdmValue item) throws XTValidationException;
    }

    /**
     * Accepts any single item and returns its string value, so a numeric result 3 yields "3"; the
     * literal form takes any Object and returns it unchanged.
     */
    protected class StringOrExpression extends ObjectOrExpression<String> {
        protected StringOrExpression(Object valueOrExpr, boolean isExpression) {
            super(valueOrExpr,
                isExpression ? ObjectOrExpression.StringOrExpressionType.EXPRESSION
                                : ObjectOrExpression.StringOrExpressionType.OBJECT);
        }

        @Override
        String convertItem(XdmValue result) throws XTValidationException {
            // Exactly one item is required; empty and multi-item results both fail.
            if (result.size() == 1) {
                Sequence vl = result.getUnderlyingValue();
                try {
                    return vl.head().getStringValue();
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:string");
                }
            } else {
                try {
                    // For an empty result the message shows the sequence itself; otherwise it
                    // shows the first item's string value.
                    String message = result.size() == 0 ? result.toString() : result.getUnderlyingValue().head().getStringValue();
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), message, "xs:string");
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:string");
                }
            }
        }
    }

    /**
     * Yields a non-empty string that passes xs:anyURI rules, whether the expression returns an
     * anyURI value or a string.
     */
    protected class URIOrExpression extends ObjectOrExpression<String> {
        protected URIOrExpression(String valueOrExpr, boolean isExpression) {
            super(valueOrExpr,
                isExpression ? ObjectOrExpression.StringOrExpressionType.EXPRESSION
                                : ObjectOrExpression.StringOrExpressionType.OBJECT);
        }

        @Override
        String convertItem(XdmValue result) throws XTValidationException {
            // Exactly one item is required; any other count falls to the error branch at the end.
            if (result.size() == 1) {
                Sequence vl = result.getUnderlyingValue();
                if (vl instanceof AnyURIValue) {
                    AnyURIValue uri = (AnyURIValue) vl;
                    // A zero-length anyURI is rejected even though it is lexically valid.
                    if (uri.getStringLength() == 0) {
                        try {
                            String message = result.getUnderlyingValue().head().getStringValue();
                            throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                                .getSpecificationVersion(), message, "xs:AnyURI");
                        } catch (XPathException e) {
                            throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                                .getSpecificationVersion(), result.toString(), "xs:AnyURI");
                        }
                    } else {
                        return uri.getStringValue();
                    }
                } else {
                    try {
                        // A non-anyURI item is checked through its string value, so a string item
                        // holding a role URI is accepted just like a typed anyURI.
                        String val = vl.head().getStringValue();
                        // validateContent returns null on success and a ValidationFailure
                        // describing the problem otherwise; the processor's conversion rules
                        // decide the lexical check.
                        ValidationFailure vf = BuiltInAtomicType.ANY_URI.validateContent(val, null, XBRLRelationshipNode.this.getProcessor()
                            .getContainer().getConfiguration().getUnderlyingConfiguration().getConversionRules());
                        if (vf == null) {
                            AnyURIValue uri = new AnyURIValue(val);
                            // The empty string passes the lexical check, so emptiness is tested
                            // again separately.
                            if (uri.getStringLength() == 0) {
                                try {
                                    String message = result.getUnderlyingValue().head().getStringValue();
                                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                                        .getSpecificationVersion(), message, "xs:AnyURI");
                                } catch (XPathException e) {
                                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                                        .getSpecificationVersion(), result.toString(), "xs:AnyURI");
                                }
                            } else {
                                return uri.getStringValue();
                            }
                        } else {
                            // A string that fails anyURI validation is reported with the whole
                            // result as the message.
                            throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                                .getSpecificationVersion(), result.toString(), "xs:AnyURI");
                        }
                    } catch (XPathException e) {
                        throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                            .getSpecificationVersion(), result.toString(), "xs:AnyURI");
                    }
                }
            } else {
                try {
                    // Zero or several items: the message is the empty sequence or the first item's
                    // text.
                    String message = result.size() == 0 ? result.toString() : result.getUnderlyingValue().head().getStringValue();
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), message, "xs:AnyURI");
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:AnyURI");
                }
            }
        }
    }

    /**
     * The QName constructor marks a literal that is already resolved; the String constructor
     * always marks XPath text, never a lexical QName.
     */
    protected class QNameOrExpression extends ObjectOrExpression<QName> {
        public QNameOrExpression(QName resolvedName) {
            super(resolvedName, ObjectOrExpression.StringOrExpressionType.OBJECT);
        }

        public QNameOrExpression(String unresolvedName) {
            super(unresolvedName,
                ObjectOrExpression.StringOrExpressionType.EXPRESSION);
        }

        @Override
        QName convertItem(XdmValue result) throws XTValidationException {
            // Only a single xs:QName item is accepted, so a string such as "a:b" is rejected even
            // if it looks like a prefixed name.
            if (result.size() == 1) {
                Sequence vl = result.getUnderlyingValue();
                if (vl instanceof QNameValue) {
                    QNameValue val = (QNameValue) vl;
                    QName qname = XMLTools.javaxQName(val);
                    // The converted name must also pass checkValidQNameIsConcept before it is
                    // returned.
                    XBRLRelationshipNode.this.getProcessor().checkValidQNameIsConcept(qname);
                    return qname;
                } else {
                    try {
                        // For a wrongly typed single item, the error message shows the item's own
                        // string value.
                        String message = result.getUnderlyingValue().head().getStringValue();
                        throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                            .getSpecificationVersion(), message, "xs:QName");
                    } catch (XPathException e) {
                        throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                            .getSpecificationVersion(), result.toString(), "xs:QName");
                    }
                }
            } else {
                try {
                    // Empty results show the sequence in the message; longer ones show their first
                    // item.
                    String message = result.size() == 0 ? result.toString() : result.getUnderlyingValue().head().getStringValue();
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), message, "xs:QName");
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:QName");
                }
            }
        }
    }

    /**
     * Expression results are converted only when evaluated, while the XdmValue constructor
     * converts at once through convert, so a bad literal fails while its element is being read.
     */
    protected class NumberOrExpression extends ObjectOrExpression<NumericValue> {
        /**
         * use an expression to be evaluated later
         * 
         * @param unresolvedName
         */
        public NumberOrExpression(String unresolvedName) {
            super(unresolvedName,
                ObjectOrExpression.StringOrExpressionType.EXPRESSION);
        }

        /**
         * get the direct value
         * 
         * @param value
         * @throws XTValidationException 
         */
        public NumberOrExpression(XdmValue value) throws XTValidationException {
            // The enclosing node's convert does the numeric conversion, which is why this is an
            // inner class rather than a static one.
            super(XBRLRelationshipNode.this.convert(value),
                ObjectOrExpression.StringOrExpressionType.OBJECT);
        }

        @Override
        NumericValue convertItem(XdmValue result) throws XTValidationException {
            // The single item is re-parsed from its string value, so both numeric items and
            // numeric-looking strings such as "2" are accepted.
            if (result.size() == 1) {
                Sequence vl = result.getUnderlyingValue();
                try {
                    NumericValue val = NumericValue.parseNumber(vl.head().getStringValue());
                    // A parsed value of NaN is rejected, so callers of getValue never receive NaN
                    // from an expression.
                    if (Double.isNaN(val.getDoubleValue())) {
                        throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                            .getSpecificationVersion(), result.toString(), "xs:number");
                    } else {
                        return val;
                    }
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:number");
                }
            } else {
                try {
                    // Zero or several items: the error message is the empty sequence or the first
                    // item's string value.
                    String message = result.size() == 0 ? result.toString() : result.getUnderlyingValue().head().getStringValue();
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), message, "xs:number");
                } catch (XPathException e) {
                    throw new XTxbrlteExpressionNotCastableToRequiredType(XBRLRelationshipNode.this.getProcessor()
                        .getSpecificationVersion(), result.toString(), "xs:number");
                }
            }
        }
    }
}

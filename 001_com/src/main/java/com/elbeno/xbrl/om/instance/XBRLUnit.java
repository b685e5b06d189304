/*
 * Models an XBRL instance unit element as an XML fragment. Its children are built from numerator
 * and denominator lists of measure QNames, and read back into such lists. Constructors either wrap
 * an existing node or pass the lists through simplify, which cancels measures found on both sides
 * and strips pure. The result is written either as measures directly under the unit or as a divide
 * element holding unitNumerator and unitDenominator. The getters walk that same child layout back
 * into fresh lists, which equality, hashing, display and validation all use; the ISO 4217 and
 * shares checks cache their outcome in two fields, while structural checks go through an uncached
 * validation delegate.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.NoCacheValidation;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLPlugInProcessor;
import com.elbeno.xbrl.om.XBRLValidation;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionISO4217UnitHasMoreUnits;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionISO4217UnitHasWrongNamespace;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionISO4217WrongLocalPart;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionInvalidUseOfPure;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSharesUnitHasMoreUnits;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSharesUnitHasWrongNamespace;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionSharesWrongLocalPart;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionUnitsNotSimplifiedForm;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.CollectionArray;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class XBRLUnit extends XMLFragment implements XBRLValidation {

    private static final long serialVersionUID = 8021575033516864815L;
    /**
     * Node names for the unit and its divide layout; getNumerator and getDenominator compare only
     * local parts against these, not namespaces.
     */
    public static final QName unitQNameNode = new QName("http://www.xbrl.org/2003/instance", "unit", "xbrli");
    public static final StructuredQName sqnUnitQNameNode = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance",
        "unit");
    public static final QName divideQNameNode = new QName("http://www.xbrl.org/2003/instance", "divide", "xbrli");
    public static final QName unitNumeratorQNameNode = new QName("http://www.xbrl.org/2003/instance", "unitNumerator", "xbrli");
    public static final QName unitDenominatorQNameNode = new QName("http://www.xbrl.org/2003/instance", "unitDenominator",
        "xbrli");
    /**
     * Cached ISO 4217 outcome: null means not yet checked, XBRLValidationException.OK means
     * passed, and any other value is the exception rethrown on every later call; clear resets it
     * to null.
     */
    private XBRLValidationException bIsISO4217 = null;
    /**
     * Cached shares outcome with the same three states as bIsISO4217.
     */
    private XBRLValidationException bIsShares = null;
    /**
     * Structural checks run through this NoCacheValidation delegate; validate, invalidate,
     * isOnValidation and getValidationReport all forward to it, and clear sets it to null.
     */
    private XBRLValidation validation = new NoCacheValidation() {

        @Override
        protected XBRLValidationReport performXBRLValidation(final XBRLPlugInProcessor processor) {
            // Only the core processor validates units; any other plug-in processor gets a null
            // report.
            if (!(processor instanceof XBRLCoreProcessor)) {
                return null;
            }
            return validateUnit((XBRLCoreProcessor) processor);
        }

    };
    /**
     * Measures used by simplify, isPure and the namespace checks; QName equality compares
     * namespace and local part only, so the prefix here does not matter.
     */
    public static final QName PURE = new QName("http://www.xbrl.org/2003/instance", "pure", "xbrli");
    public static final QName SHARES = new QName("http://www.xbrl.org/2003/instance", "shares", "xbrli");

    /**
     * Wraps an existing node and forces its element name to xbrli:unit whatever the source name
     * was.
     */
    public XBRLUnit(final DTSContainer container, final XMLFragment node) {
        super(container, node);
        setNodeName(unitQNameNode);
    }

    /**
     * Builds the unit tree from measure lists; a null denominator is allowed and gives a unit
     * whose measures sit directly under it.
     */
    public XBRLUnit(final DTSContainer container, final Collection<QName> listOfNumerator, final Collection<QName> listOfDenominator) {
        super(container, unitQNameNode);
        setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), unitQNameNode));
        collectionToNodes(listOfNumerator, listOfDenominator);
    }

    private void collectionToNodes(final Collection<QName> listOfNumerator, final Collection<QName> listOfDenominator) {
        // Drops any existing children so the measures below are the only content.
        setChildren(null);
        final List<QName> numerator = new LinkedList<QName>(listOfNumerator);
        final List<QName> denominator = listOfDenominator == null ? null : new LinkedList<QName>(listOfDenominator);
        /* order is important, first simplify and then generate values */
        XBRLUnit.simplify(numerator, denominator, this);
        final boolean hasDenominator = (denominator != null && denominator.size() > 0);

        if (hasDenominator) {
            /* has denominator */
            final XMLFragment divide = new XMLFragment(getContainer(), divideQNameNode);
            divide.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(getConfiguration(), divideQNameNode));
            addChild(divide);
            final XMLFragment numeratorContainer = new XMLFragment(getContainer(), unitNumeratorQNameNode);
            // Both measure containers share the measuresType annotation, looked up once here.
            final int measuresType = XBRLXSDTypeDefinition.getTypeAnnotationFromTypeName(getConfiguration(),
                new QName("http://www.xbrl.org/2003/instance", "measuresType"));
            numeratorContainer.setTypeAnnotation(measuresType);
            divide.addChild(numeratorContainer);
            // The numerator container is added before the denominator one; getDenominator reads
            // the sibling after divide's first child, so this order is what reading depends on.
            generateListOfMeasures(numeratorContainer, numerator.iterator());
            final XMLFragment denominatorContainer = new XMLFragment(getContainer(), unitDenominatorQNameNode);
            denominatorContainer.setTypeAnnotation(measuresType);
            divide.addChild(denominatorContainer);
            generateListOfMeasures(denominatorContainer, denominator.iterator());
        } else {
            /* only has numerator */
            generateListOfMeasures(this, numerator.iterator());
        }
    }

    private XBRLUnit(final DTSContainer container) {
        super(container);
    }

    private XBRLUnit(final DTSContainer container, final XBRLUnit node) {
        super(container, node);
    }

    /**
     * Creates a unit with no children; it must be populated before getNumerator or getDenominator
     * is called, since both start from the first child.
     */
    public static XBRLUnit make(final DTSContainer container) {
        return new XBRLUnit(container);
    }

    public XBRLUnit(final XMLFragment node) {
        super(node);
        replace(node);
    }

    protected XBRLUnit(final XBRLUnit node) {
        super(node);
    }

    /**
     * Besides wrapping the node, registers the new unit with the instance's root node; that
     * registration is what can raise XBRLInconsistentDTSException.
     */
    public XBRLUnit(final XBRLInstance doc, final XMLFragment node) throws XBRLInconsistentDTSException {
        this(node);
        doc.getInstanceRootNode().addUnit(this);
    }

    /**
     * Single currency unit in the ISO 4217 namespace; the QName gets an empty prefix, which
     * generateListOfMeasures replaces with m.
     */
    public XBRLUnit(final DTSContainer container, final String localPart) {
        this(container, new QName("http://www.xbrl.org/2003/iso4217", localPart));
    }

    public XBRLUnit(final DTSContainer container, final QName iso4217SingleUnitQName) {
        this(container, CollectionArray.asCollection(new QName[] { iso4217SingleUnitQName }), null);
    }

    /**
     * Builds a currency-per-share unit, the ISO 4217 measure over xbrli:shares; the Void argument
     * is never read and only makes this signature differ from the two-argument String constructor.
     */
    public XBRLUnit(final DTSContainer container, final String localPart, final Void undef) {
        this(container, CollectionArray.asCollection(new QName[] { new QName("http://www.xbrl.org/2003/iso4217", localPart) }),
            CollectionArray.asCollection(new QName[] { SHARES }));
    }

    @Override
    public void clear() throws Throwable {
        if (getParentDocument() != null) {
            setRawParent(null);
        }
        bIsISO4217 = null;
        bIsShares = null;
        this.validation = null;
        this.bChangeHashEnabled = false;
        super.clear();
    }

    @Override
    public XBRLInstance getParentDocument() {
        return (XBRLInstance) super.getParentDocument();
    }

    @Override
    public XBRLUnit clone() {
        return new XBRLUnit(this);
    }

    @Override
    public XBRLUnit clone(final DTSContainer container) {
        return new XBRLUnit(container, this);
    }

    /**
     * Requires exactly one numerator measure, in the ISO 4217 namespace and listed in
     * XBRL.iso4217_codes, with an empty denominator. A wrong namespace or unknown code is cached
     * and rethrown later, but any other shape throws without caching, so the lists are read again
     * on each call.
     */
    public void validateISO4217() throws XBRLValidationException {
        if (bIsISO4217 == null) {
            final Collection<QName> numerator = getNumerator();
            final Collection<QName> denominator = getDenominator();
            if (denominator.size() == 0 && numerator.size() == 1) {
                final QName value = numerator.iterator().next();
                if (!value.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217")) {
                    bIsISO4217 = new XBRLValidationExceptionISO4217UnitHasWrongNamespace(this);
                } else {
                    final String localPartValue = value.getLocalPart();
                    if (!XBRL.iso4217_codes.contains(localPartValue)) {
                        bIsISO4217 = new XBRLValidationExceptionISO4217WrongLocalPart(this);
                    } else {
                        bIsISO4217 = XBRLValidationException.OK;
                    }
                }
            } else {
                throw new XBRLValidationExceptionISO4217UnitHasMoreUnits(this);
            }
        }
        // Identity comparison against the shared OK instance; any other cached value is rethrown
        // as the same exception object each time.
        if (bIsISO4217 != XBRLValidationException.OK) {
            throw bIsISO4217;
        }
    }

    /**
     * Same caching scheme as validateISO4217, but the single measure must be xbrli:shares.
     */
    public void validateShares() throws XBRLValidationException {
        if (bIsShares == null) {
            final Collection<QName> numerator = getNumerator();
            final Collection<QName> denominator = getDenominator();
            if (denominator.size() == 0 && numerator.size() == 1) {
                final QName value = numerator.iterator().next();
                if (!value.getNamespaceURI().equals("http://www.xbrl.org/2003/instance")) {
                    bIsShares = new XBRLValidationExceptionSharesUnitHasWrongNamespace(this);
                } else {
                    final String localPartValue = value.getLocalPart();
                    if (!"shares".equals(localPartValue)) {
                        bIsShares = new XBRLValidationExceptionSharesWrongLocalPart(this);
                    } else {
                        bIsShares = XBRLValidationException.OK;
                    }
                }
            } else {
                throw new XBRLValidationExceptionSharesUnitHasMoreUnits(this);
            }
        }
        if (bIsShares != XBRLValidationException.OK) {
            throw bIsShares;
        }
    }

    /**
     * Runs simplify on freshly read lists, so the tree itself is left unchanged, and returns early
     * when simplification reports anything. Otherwise every xbrli measure other than shares or
     * pure is reported once per occurrence, so xbrli:foo listed twice in the numerator gives two
     * exceptions.
     */
    private XBRLValidationReport validateUnit(final XBRLCoreProcessor processor) {
        final XBRLValidationReport report = new XBRLValidationReport(getContainer());

        final Collection<QName> numerator = getNumerator();
        final Collection<QName> denominator = getDenominator();
        final XBRLValidationReport simplifyReport = simplify(numerator, denominator, this);
        report.merge(simplifyReport);
        if (report.getExceptionsCount() > 0) {
            return report;
        }

        for (QName qn : numerator) {
            if (qn.getNamespaceURI().equals("http://www.xbrl.org/2003/instance")) {
                if (!"shares".equals(qn.getLocalPart()) && !"pure".equals(qn.getLocalPart())) {
                    /* xbrl units in xbrl namespace must only be shares or pure */
                    report.addException(new XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure(getId(), qn));
                }
            }
        }
        if (denominator != null) {
            for (QName qn : denominator) {
                if (qn.getNamespaceURI().equals("http://www.xbrl.org/2003/instance")) {
                    if (!"shares".equals(qn.getLocalPart()) && !"pure".equals(qn.getLocalPart())) {
                        /* xbrl units in xbrl namespace must only be shares or pure */
                        report.addException(new XBRLValidationExceptionUnitDeclarationInNamespaceMustBeSharesOrPure(getId(), qn));
                    }
                }
            }
        }
        return report;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public synchronized int hashCode() {
        if (cachedHash != null) {
            return cachedHash;
        }
        final int prime = 31;
        int result = 1;
        final Collection<QName> numerator = getNumerator();
        final Collection<QName> denominator = getDenominator();
        XBRLUnit.simplify(numerator, denominator, this);
        // Denominator is folded in before numerator, so swapping sides changes the hash: a over b
        // gives 31*(31+h(b))+h(a).
        result = prime * result + ((denominator == null) ? 0 : measuresHash(denominator));
        result = prime * result + ((numerator == null) ? 0 : measuresHash(numerator));
        cachedHash = result;
        bChangeHashEnabled = true;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof XBRLUnit) {
            if (this.isDead()) {
                return false;
            }
            final XBRLUnit u = (XBRLUnit) obj;
            final Collection<QName> numerator = getNumerator();
            final Collection<QName> denominator = getDenominator();
            final Collection<QName> u_numerator = u.getNumerator();
            final Collection<QName> u_denominator = u.getDenominator();

            // Equal sizes on both sides are a cheap filter before the element-by-element match.
            if (numerator.size() == u_numerator.size() && denominator.size() == u_denominator.size()) {
                /* same sizes are not enough, the measures themselves must match */
                if (!compareVectorContent(numerator, u_numerator)) {
                    return false;
                }
                if (!compareVectorContent(denominator, u_denominator)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Order-independent sum of QName hashes, so [A, B] and [B, A] hash alike; overflow simply
     * wraps.
     */
    private static int measuresHash(final Collection<QName> measures) {
        int h = 0;
        for (final QName q : measures) {
            h += q.hashCode();
        }
        return h;
    }

    /**
     * Multiset equality: each element of v1 removes one match from a copy of v2, and the copy must
     * end empty. For [A, A, B] against [A, B, B], the first A leaves [B, B] and the second A finds
     * no match, so the result is false.
     */
    private boolean compareVectorContent(final Collection<QName> v1, final Collection<QName> v2) {
        final Collection<QName> working = new LinkedList<QName>(v2);
        for (final QName u : v1) {
            if (!working.contains(u)) {
                return false;
            }
            working.remove(u);
        }
        return working.size() == 0;
    }

    @Override
    public boolean s_equal2(final Object obj) {
        return this.equals(obj);
    }

    @Override
    public XBRLUnit generateNode() throws XBRLSerializationException {
        super.generateNode();
        return this;
    }

    /**
     * Adds one XBRLMeasure child per QName in iteration order; a QName with an empty prefix is
     * rebuilt with prefix m, keeping namespace and local part.
     */
    private void generateListOfMeasures(final XMLFragment container, final Iterator<QName> measureNameIterator) {
        while (measureNameIterator.hasNext()) {
            QName m = measureNameIterator.next();
            if ("".equals(m.getPrefix())) {
                m = new QName(m.getNamespaceURI(), m.getLocalPart(), "m");
            }
            container.addChild(new XBRLMeasure(getContainer(), m));
        }
    }

    /**
     * Reads the layout that collectionToNodes writes: a measure as first non-comment child means
     * all children are numerator measures, and divide means the numerator is divide's first child.
     * Any other first child yields an empty list, and each call returns a new list, so callers may
     * change it freely.
     */
    public Collection<QName> getNumerator() {
        final LinkedList<QName> answ = new LinkedList<QName>();
        final XMLFragment first = getFirstChildNoComment();
        final String localPart = first.getLocalPart();
        if (localPart.equals(XBRLMeasure.measure.getLocalPart())) {
            /* measures directly under the unit, no denominator */
            readListOfMeasures(this, answ);
        } else if (localPart.equals(divideQNameNode.getLocalPart())) {
            final XMLFragment container = first.getFirstChildNoComment(); /* get the numerator */
            readListOfMeasures(container, answ);
        }
        return answ;
    }

    private static void readListOfMeasures(final XMLFragment container, final LinkedList<QName> answ) {
        // Every non-comment child is read as a QName value, whatever its element name.
        for (XMLFragment iter = container.getFirstChildNoComment(); iter != null; iter = iter.getNextSiblingNoComment()) {
            answ.add(iter.getQNameValue());
        }
    }

    /**
     * Only a divide child yields measures, read from the sibling after divide's first child; the
     * result is empty rather than null otherwise.
     */
    public Collection<QName> getDenominator() {
        final LinkedList<QName> answ = new LinkedList<QName>();
        final XMLFragment first = getFirstChildNoComment();
        if (first.getLocalPart().equals(divideQNameNode.getLocalPart())) {
            /* has denominator */
            final XMLFragment divisionSet = first.getFirstChildNoComment();
            if (divisionSet != null) {
                readListOfMeasures(divisionSet.getNextSiblingNoComment(), answ);
            }
        }
        return answ;
    }

    /**
     * True only for exactly one ISO 4217 namespace measure and no denominator; unlike
     * validateISO4217 it does not check the local part against the code list.
     */
    public boolean isMoneraty() {
        final Collection<QName> numerator = getNumerator();
        final Collection<QName> denominator = getDenominator();

        if (denominator != null && denominator.size() != 0) {
            return false;
        }

        if (numerator == null) {
            return false;
        }

        /* Only 1 numerator */

        if (numerator.size() > 1) {
            return false;
        }
        if (numerator.size() > 0) {
            final QName x = numerator.iterator().next();
            return "http://www.xbrl.org/2003/iso4217".equals(x.getNamespaceURI());
        }
        return false;
    }

    @Override
    public String getFriendlyName() {
        return getFriendlyNameOnlyId();
    }

    /**
     * Formats the measure expression and the id, or the NoId message text when the unit has no id,
     * through the XBRLUnit.2 message pattern.
     */
    public String getFriendlyNameOnlyId() {
        String id = Messages.getString("NoId");
        if (getId() != null) {
            id = getId();
        }
        return String.format(Messages.getString("XBRLUnit.2"), toString2(), id);
    }

    @Override
    public String getFriendlyName(final int extendedOptions, final LabelsProvider labelsProvider) {
        // Bit 0x100 selects the bare measure expression: options 0x101 keep that bit and return
        // toString2, while 0x001 falls back to the id form.
        if ((extendedOptions & 0x100) == 256) {
            return toString2();
        }
        return getFriendlyName();
    }

    /**
     * Renders the simplified lists with measure strings joined without a separator. One numerator
     * measure is written as m / d, several as ( m1m2 ) / d, and a denominator with more than one
     * measure is also wrapped in parentheses; with no denominator only the numerator appears.
     */
    private String toString2() {
        final Collection<QName> numerator = getNumerator();
        final Collection<QName> denominator = getDenominator();
        XBRLUnit.simplify(numerator, denominator, this);
        final StringBuilder sb = new StringBuilder();
        if (numerator != null) {
            for (QName q : numerator) {
                sb.append(new XBRLMeasure(getContainer(), q).toString());
            }
        }
        if (denominator != null && !denominator.isEmpty()) {
            if (numerator != null) {
                if (numerator.size() == 1) {
                    sb.append(" / ");
                } else {
                    sb.insert(0, "( ");
                    sb.append(" ) / ");
                }
            } else {
                sb.append(" 1 / ");
            }
            if (denominator.size() > 1) {
                sb.append(" ( ");
            }
            for (QName q : denominator) {
                sb.append(new XBRLMeasure(getContainer(), q).toString());
            }
            if (denominator.size() > 1) {
                sb.append(" )");
            }
        }
        return sb.toString();
    }

    /**
     * @param numerator
     * @param denominator
     * @param unit
     * @return the simplification report, or null when there is no denominator
     */
    private static XBRLValidationReport simplify(final Collection<QName> numerator, final Collection<QName> denominator, final XBRLUnit unit) {
        // Mutates both collections in place; with a null or empty denominator it returns null at
        // once, leaving the numerator untouched, so pure is neither removed nor added there.
        if (denominator == null || denominator.size() == 0) {
            return null;
        }

        final XBRLValidationReport report = new XBRLValidationReport(unit.getContainer());

        final LinkedList<QName> toBeRemoved = new LinkedList<QName>();
        final LinkedList<QName> unmatchedDenominator = new LinkedList<QName>(denominator);
        // Each numerator measure other than pure cancels at most one unmatched denominator
        // occurrence. For example, [A, A, B] over [A, C] reports A once and ends as [A, B] over
        // [C].
        for (QName q : numerator) {
            if (!q.equals(XBRLUnit.PURE) && unmatchedDenominator.remove(q)) {
                report.addException(new XBRLValidationExceptionUnitsNotSimplifiedForm(unit.getId(), q));
                /* it's removed just to leave the unit simplified */
                toBeRemoved.add(q);
            }
        }
        if (toBeRemoved.size() > 0) {
            // One occurrence is dropped from each side per match, so [A, A] over [A] leaves [A].
            for (final QName q : toBeRemoved) {
                numerator.remove(q);
                denominator.remove(q);
            }
        }
        /* Remove pure */
        boolean reported_invalidUseOfPure = false;
        // Pure is removed from both sides, and the shared flag keeps the invalid use to a single
        // report however many times it appears.
        if (numerator.size() > 0) {
            /*
             * delete pure as many times as it appears, reporting the invalid
             * use only once.
             */
            while (numerator.remove(XBRLUnit.PURE)) {
                if (!reported_invalidUseOfPure) {
                    reported_invalidUseOfPure = true;
                    report.addException(new XBRLValidationExceptionInvalidUseOfPure(unit.getId()));
                }
            }
        }
        if (denominator.size() > 0) {
            while (denominator.remove(XBRLUnit.PURE)) {
                if (!reported_invalidUseOfPure) {
                    reported_invalidUseOfPure = true;
                    report.addException(new XBRLValidationExceptionInvalidUseOfPure(unit.getId()));
                }
            }
        }
        // An emptied numerator becomes [pure], so [A] over [A] ends as [pure] over [].
        if (numerator.size() == 0) {
            numerator.add(XBRLUnit.PURE);
        }
        return report;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbeno.xbrl.om.XBRLValidation#getValidationReport()
     */
    @Override
    public XBRLValidationReport getValidationReport() {
        return validation.getValidationReport();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.elbeno.xbrl.om.XBRLValidation#validate(com.elbeno.xbrl.om.XBRLPlugInProcessor
     * )
     */
    @Override
    public XBRLValidationReport validate(final XBRLPlugInProcessor processor) {
        return validation.validate(processor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbeno.xbrl.om.XBRLValidation#invalidate()
     */
    @Override
    public void invalidate() {
        validation.invalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.elbeno.xbrl.om.XBRLValidation#invalidate(com.elbeno.xbrl.om.XBRLValidation
     * .Direction)
     */
    @Override
    public boolean invalidate(final Direction direction) {
        return validation.invalidate(direction);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elbeno.xbrl.om.XBRLValidation#isOnValidation()
     */
    @Override
    public boolean isOnValidation() {
        return validation.isOnValidation();
    }

    /**
     * True only for exactly one measure equal to xbrli:pure and an empty denominator, read from
     * the tree without simplifying.
     */
    public boolean isPure() {
        final Collection<QName> numerator = getNumerator();
        final Collection<QName> denominator = getDenominator();
        return numerator.size() == 1 && denominator.size() == 0 && (numerator.iterator().next()).equals(XBRLUnit.PURE);
    }
}

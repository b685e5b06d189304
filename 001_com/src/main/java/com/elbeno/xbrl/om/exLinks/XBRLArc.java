/*
 * Models one XLink arc element of an XBRL extended link and turns it into relationships. The arc's
 * from and to labels are resolved lazily through the parent link's locator and resource caches,
 * and the results are cached in two list pairs: one for endpoints in this arc's own container, one
 * for endpoints in other containers. getRelationships pairs every source with every target. When
 * exactly one pair results, that relationship takes over this arc's node; otherwise the arc is
 * flagged as not ineffectual. The arc also supplies spec-style equality, use and priority
 * ordering, and a human-readable description.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcSourceErrorNoSourceFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcTargetErrorNoTargetFound;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference;
import com.elbeno.xbrl.om.gpl.GPLProcessor;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.AttributeFilter;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.JoinedIterator;
import com.elbeno.xbrl.util.XMLTools;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public class XBRLArc extends XLinkElement implements XBRLGlueInterface,
	Serializable
{
    private static final long serialVersionUID = 1099729985516416213L;

    /**
     * Codes returned by getUse; the comparator below relies on PROHIBITED being distinct from
     * OPTIONAL.
     */
    public static final int OPTIONAL = 0;
    public static final int PROHIBITED = 1;

    /**
     * Shared stateless comparator, since its constructor is private.
     */
    public static final PriorityOrderComparator ArcPriorityAndUseComparatorInstance = new PriorityOrderComparator();

    /**
     * Endpoints found in this arc's own container; null both before resolution and when none were
     * found.
     */
    private LinkedList<XMLFragment> objectsFrom = null;
    private LinkedList<XMLFragment> objectsTo = null;
    /**
     * Endpoints whose container differs from this arc's; kept apart from the same-container lists
     * but joined with them when iterated.
     */
    private LinkedList<XMLFragment> objectsFromEx = null;
    private LinkedList<XMLFragment> objectsToEx = null;
    /**
     * Arcrole type code; null or -1 makes getArcroleType look it up again by the arcrole URI.
     */
    private Integer arcroleType = null;
    /**
     * Starts true and is only cleared by getRelationships when the arc does not yield exactly one
     * relationship.
     */
    private boolean bIneffectual = true;

    /**
     * Adopts the given fragment's node through replace after the superclass copy.
     */
    private XBRLArc(XMLFragment other)
    {
	super(other);
	replace(other);
    }

    /**
     * Copy constructors take only the arcrole code and the flag, so a clone resolves its endpoints
     * again on first use.
     */
    private XBRLArc(XBRLArc other)
    {
	super(other);
	cloneProps(other);
    }

    private XBRLArc(DTSContainer cont, XBRLArc other)
    {
	super(cont, other);
	cloneProps(other);
    }

    public XBRLArc(XBRLExtendedLink parent, XMLFragment notReplaced,
	    Integer arcroleType)
    {
	this(notReplaced);
	this.arcroleType = arcroleType;

	// The check runs after the node has already been adopted, so the arc is built and then
	// discarded when the parent link has no base.
	if (parent.getDTSBase() == null)
	{
	    throw new NullPointerException(
		    "During the creation of an XBRLArc from a node, the base MUST NOT be null");
	}
    }

    public XBRLArc(DTSContainer container)
    {
	super(container);
    }

    public XBRLArc(XMLFragment result, Integer arcroleCode)
    {
	super(result);
	// The parent is taken from the fragment itself rather than supplied by the caller.
	setRawParent((XMLFragment) result.getParent());
	this.arcroleType = arcroleCode;
    }

    @Override
    public void clear()
	    throws Throwable
    {
	if (objectsFrom != null)
	{
	    objectsFrom.clear();
	    objectsFrom = null;
	}

	if (objectsTo != null)
	{
	    objectsTo.clear();
	    objectsTo = null;
	}

	if (objectsFromEx != null)
	{
	    objectsFromEx.clear();
	    objectsFromEx = null;
	}

	if (objectsToEx != null)
	{
	    objectsToEx.clear();
	    objectsToEx = null;
	}

	// bIneffectual is not reset here, so it keeps its last value after clear.
	arcroleType = null;

	super.clear();
    }

    @Override
    public XBRLArc clone()
    {
	return new XBRLArc(this);
    }

    @Override
    public XBRLArc clone(DTSContainer container)
    {
	return new XBRLArc(container, this);
    }

    private void cloneProps(XBRLArc other)
    {
	arcroleType = other.arcroleType;
	bIneffectual = other.bIneffectual;
    }

    @Override
    public XBRLExtendedLink getParentXBRL()
    {
	return (XBRLExtendedLink) super.getParentXBRL();
    }

    /**
     * Maps the use attribute to OPTIONAL or PROHIBITED.
     */
    @Override
    public int getUse()
    {
	String result = getAttributeValue(XBRLRelationship.useQName);
	// Absent use counts as optional.
	if (result == null)
	{
	    return 0;
	}
	// The match is exact and case-sensitive: "optional" gives 0, while "prohibited" or "Optional"
	// give 1.
	Boolean optional = Boolean.valueOf("optional".equals(result));
	return optional ? 0
		: 1;
    }

    /**
     * Missing or non-integer priority falls back to 0; for example "3" gives 3 and "high" gives 0.
     */
    @Override
    public int getPriority()
    {
	Integer result;
	String tmp = getAttributeValue(XBRLRelationship.priorityQName);
	if (tmp == null)
	{
	    result = 0;
	} else
	{
	    try
	    {
		result = new Integer(tmp);
	    } catch (NumberFormatException e)
	    {
		result = 0;
	    }
	}
	return result;
    }

    /**
     * Missing or unparsable order falls back to 1.0; for example "2.5" gives 2.5 and "x" gives
     * 1.0.
     */
    public Double getOrder()
    {
	Double result;
	String tmp = getAttributeValue(XBRLRelationship.orderQName);
	if (tmp == null)
	{
	    result = 1.0d;
	} else
	{
	    try
	    {
		result = new Double(tmp);
	    } catch (NumberFormatException e)
	    {
		result = 1.0d;
	    }
	}
	return result;
    }

    /**
     * Attributes without use, order and priority, and without xlink and
     * namespace declaration attributes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterator<XBRLAttribute> getAttributes()
    {
	return new AttributeFilter(super.getAttributes(),
		new QName[] { XBRLRelationship.useQName,
		    XBRLRelationship.orderQName, XBRLRelationship.priorityQName })
	{

	    // Beyond the listed QNames, every attribute in the xlink or xmlns namespace is dropped.
	    @Override
	    public boolean shouldBeSkiped(XBRLAttribute xbrlAttribute)
	    {
		QName qName = xbrlAttribute.getNodeName();
		return "http://www.w3.org/1999/xlink".equals(qName
			.getNamespaceURI())
			|| XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(qName
				.getNamespaceURI());
	    }
	};
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<XMLFragment> getObjectsFrom()
	    throws XBRLValidationException
    {
	// Resolution runs once; after success, later calls reuse the cached lists.
	if ((objectsFrom == null) && (objectsFromEx == null))
	{
	    List<XBRLLocator> locs = getLocators(getFromTxt());
	    List<XBRLResource> resources = getResources(getFromTxt());

	    Iterator<XBRLLocator> iterator = locs.iterator();
	    Set<XMLFragment> duplicateSet = new HashSet<XMLFragment>();

	    while (iterator.hasNext())
	    {
		XBRLLocator loc = iterator.next();

		// Each locator must point at a loaded fragment; the source lookup uses the from label.
		XMLFragment tmp = loc.getReference();
		if (tmp == null)
		{
		    // Clears any partial result so that a later call retries the whole resolution.
		    objectsFrom = null;
		    objectsFromEx = null;
		    throw new XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference(
			    this, loc);
		}

		// Locators pointing at the same fragment are collapsed; resources are not checked for
		// duplicates.
		if (duplicateSet.contains(tmp))
		{
		    continue;
		}

		duplicateSet.add(tmp);

		/**
		 * Objects of other containers are kept apart.
		 */
		if (tmp.getContainer() != getContainer())
		{
		    objectsFromEx = addFrom(objectsFromEx, tmp);
		} else
		{
		    objectsFrom = addFrom(objectsFrom, tmp);
		}
	    }

	    Iterator<XBRLResource> iter = resources.iterator();
	    while (iter.hasNext())
	    {
		XBRLResource tmpRes = iter.next();

		if (tmpRes.getContainer() != getContainer())
		{
		    objectsFromEx = addFrom(objectsFromEx, tmpRes);
		} else
		{
		    objectsFrom = addFrom(objectsFrom, tmpRes);
		}
	    }

	    /**
	     * An arc must have at least one resource or locator element to act
	     * as a source of the arc ("from")
	     */
	    if (objectsFrom == null && this.objectsFromEx == null)
	    {
		// Both lists are still null here, so the next call repeats the lookup and throws again.
		throw new XBRLValidationExceptionArcSourceErrorNoSourceFound(
			this);
	    }
	}

	// Null halves are passed as null to JoinedIterator, which is expected to skip them.
	return new JoinedIterator<>((objectsFrom == null)
		? null
		: objectsFrom.iterator(), (objectsFromEx == null)
		? null
		: objectsFromEx.iterator());
    }

    /**
     * Will return the cached resources for 'txt'
     *
     * @param txt
     */
    private List<XBRLResource> getResources(String txt)
    {
	return getParentXBRL().getCacheResources(txt);
    }

    /**
     * Will return the cached locators for 'txt'
     *
     * @param txt
     */
    private List<XBRLLocator> getLocators(String txt)
    {
	return getParentXBRL().getCacheLocators(txt);
    }

    /**
     * Forces resolution when the same-container list is unset, then adds both lists' sizes;
     * validation failures propagate.
     */
    public int getNumberOfObjectsFrom()
	    throws XBRLValidationException
    {
	if (objectsFrom == null)
	{
	    getObjectsFrom();
	}

	int sum = (objectsFrom == null) ? 0 : objectsFrom.size();
	if (objectsFromEx != null)
	{
	    sum += objectsFromEx.size();
	}

	return sum;
    }

    public int getNumberOfObjectsTo()
	    throws XBRLValidationException
    {
	if (objectsTo == null)
	{
	    getObjectsTo();
	}

	int sum = (objectsTo == null) ? 0 : objectsTo.size();
	if (objectsToEx != null)
	{
	    sum += objectsToEx.size();
	}

	return sum;
    }

    /**
     * Creates the list lazily and returns it, so callers must store the result back into the
     * field.
     */
    private LinkedList<XMLFragment> addFrom(LinkedList<XMLFragment> list, XMLFragment object)
    {
	if (list == null)
	{
	    list = new LinkedList<XMLFragment>();
	}

	list.add(object);

	return list;
    }

    /**
     * Removes the fragment from both the same-container and other-container source lists.
     */
    public void removeFrom(XMLFragment fragment)
    {
	removeFrom(objectsFrom, fragment);
	removeFrom(objectsFromEx, fragment);
    }

    private void removeFrom(LinkedList<XMLFragment> list, XMLFragment object)
    {
	if (list == null)
	{
	    return;
	}

	list.remove(object);

	if (list.isEmpty())
	{
	    list = null;
	}
    }

    /**
     * Mirror of getObjectsFrom that uses the to label and the target-specific exceptions.
     */
    @Override
    public Iterator<XMLFragment> getObjectsTo()
	    throws XBRLValidationException
    {
	if (objectsTo == null && objectsToEx == null)
	{

	    List<XBRLLocator> locs = getLocators(getToTxt());
	    List<XBRLResource> resources = getResources(getToTxt());

	    {
		Iterator<XBRLLocator> iterator = locs.iterator();
		Set<XMLFragment> duplicateSet = new HashSet<XMLFragment>();

		while (iterator.hasNext())
		{
		    XBRLLocator loc = iterator.next();

		    XMLFragment tmp = loc.getReference();
		    if (tmp == null)
		    {
			objectsTo = null;
			objectsToEx = null;
			throw new XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference(
				this, loc);
		    }

		    if (duplicateSet.contains(tmp))
		    {
			continue;
		    }

		    duplicateSet.add(tmp);

		    /**
		     * Objects of other containers are kept apart.
		     */
		    if (tmp.getContainer() != getContainer())
		    {
			objectsToEx = addTo(objectsToEx, tmp);
		    } else
		    {
			objectsTo = addTo(objectsTo, tmp);
		    }
		}
	    }

	    {
		Iterator<XBRLResource> iter = resources.iterator();
		while (iter.hasNext())
		{
		    XBRLResource tmpRes = iter.next();

		    if (tmpRes.getContainer() != getContainer())
		    {
			objectsToEx = addTo(objectsToEx, tmpRes);
		    } else
		    {
			objectsTo = addTo(objectsTo, tmpRes);
		    }
		}
	    }

	    /**
	     * An arc must have at least one resource or locator element to act
	     * as a target of the arc ("to")
	     */
	    if (objectsTo == null && objectsToEx == null)
	    {
		throw new XBRLValidationExceptionArcTargetErrorNoTargetFound(
			this);
	    }
	}

	return new JoinedIterator<>((objectsTo == null)
		? null
		: objectsTo.iterator(), (objectsToEx == null)
		? null
		: objectsToEx.iterator());
    }

    /**
     * Same lazy create-and-return contract as addFrom.
     */
    private LinkedList<XMLFragment> addTo(LinkedList<XMLFragment> list, XMLFragment object)
    {
	if (list == null)
	{
	    list = new LinkedList<XMLFragment>();
	}

	list.add(object);

	return list;
    }

    /**
     * Removes the fragment from both the same-container and other-container target lists.
     */
    public void removeTo(XMLFragment fragment)
    {
	removeTo(objectsTo, fragment);
	removeTo(objectsToEx, fragment);
    }

    private void removeTo(LinkedList<XMLFragment> list, XMLFragment object)
    {
	if (list == null)
	{
	    return;
	}

	list.remove(object);

	if (list.isEmpty())
	{
	    list = null;
	}
    }

    /**
     * Special purpose equal --- since XBRL requires a form of equal, this is
     * based on the definition found in the specification
     */
    @Override
    public boolean equals(Object obj)
    {
	// A validation error while resolving either arc's endpoints makes the arcs unequal rather than
	// propagating.
	if (obj instanceof XBRLArc)
	{
	    try
	    {
		return compareTwoArcs(this, (XBRLArc) obj);
	    } catch (XBRLValidationException e)
	    {
		return false;
	    }
	}

	return false;
    }

    @Override
    public boolean isSameNodeInfo(NodeInfo arg0)
    {
	// A relationship matches if it equals any relationship this arc yields; building them can have
	// the side effects described in getRelationships.
	if (arg0 instanceof XBRLRelationship)
	{
	    try
	    {
		for (XBRLRelationship rel : GeneralIterable
			.asIterator(getRelationships()))
		{
		    if (rel.s_equal2(arg0))
		    {
			return true;
		    }
		}
		return false;
	    } catch (XBRLValidationException e)
	    {
		return false;
	    }
	}

	return super.isSameNodeInfo(arg0);
    }

    /**
     * According to specification
     *
     * @param xbrlArc
     * @param xbrlArc2
     * @throws XBRLValidationException
     */
    public static boolean compareTwoArcs(XBRLArc xbrlArc, XBRLArc xbrlArc2)
	    throws XBRLValidationException
    {

	// Saxon XPathException from atomizing an attribute value is rethrown unchecked.
	try
	{
	    {
		// The attribute test only runs when neither arc is dead; otherwise only order and
		// endpoints are compared.
		if (!xbrlArc.isDead() && !xbrlArc2.isDead())
		{
		    {
			// (byte) 2 is the attribute axis
			AxisIterator axis = xbrlArc
				.iterateAxis((byte) 2);
			NodeInfo nodeInfo = null;

			/**
			 * 1. the same attributes, excluding xlink attributes
			 * and the use, priority and order attributes
			 */

			while ((nodeInfo = axis.next()) != null)
			{
			    // Skips xlink attributes and the unqualified use, priority and order attributes.
			    if ("http://www.w3.org/1999/xlink".equals(nodeInfo
				    .getURI())
				    || (XMLConstants.NULL_NS_URI.equals(nodeInfo
					    .getURI()) && ("use"
					    .equals(nodeInfo.getLocalPart())
					    || "priority"
						    .equals(nodeInfo
							    .getLocalPart()) || "order"
					    .equals(nodeInfo.getLocalPart()))))
			    {
				continue;
			    }

			    // Looks up the attribute with the same name on the other arc.
			    NodeInfo nodeInfo2 = xbrlArc2.iterateAxis(
				    (byte) 2, new NameTest(nodeInfo))
				    .next();
			    if (nodeInfo2 == null)
			    {
				return false;
			    }

			    /**
			     * last requirement is that the values of each such
			     * attribute match
			     */
			    if (nodeInfo.atomize().getSchemaComparable()
				    .compareTo(nodeInfo2.atomize()
					    .getSchemaComparable()) != 0)
			    {
				// Values are compared through their schema-comparable forms, so typed values, not
				// raw text, decide.
				return false;
			    }
			}
		    }

		    {
			// The reverse pass only checks presence, so an attribute that exists only on the
			// second arc also fails the comparison.
			AxisIterator axis = xbrlArc2
				.iterateAxis((byte) 2);
			NodeInfo nodeInfo = null;
			while ((nodeInfo = axis.next()) != null)
			{
			    if ("http://www.w3.org/1999/xlink".equals(nodeInfo
				    .getURI())
				    || (XMLConstants.NULL_NS_URI.equals(nodeInfo
					    .getURI()) && ("use"
					    .equals(nodeInfo.getLocalPart())
					    || "priority"
						    .equals(nodeInfo
							    .getLocalPart()) || "order"
					    .equals(nodeInfo.getLocalPart()))))
			    {
				continue;
			    }

			    NodeInfo nodeInfo2 = xbrlArc.iterateAxis(
				    (byte) 2, new NameTest(nodeInfo))
				    .next();
			    if (nodeInfo2 == null)
			    {
				return false;
			    }
			}
		    }
		}

		/**
		 * 2. the same order numerical value
		 */
		if (xbrlArc.getOrder().equals(xbrlArc2.getOrder()) == false)
		{
		    // Double.equals compares the parsed values, so "1" and "1.0" match, and a missing
		    // order equals an explicit 1.0.
		    return false;
		}

		/**
		 * 3. the same effective fromLocators and toLocators
		 */
		LinkedList<XMLFragment> fromLocs1 = toList(xbrlArc.getObjectsFrom());

		// Resolving endpoints can throw validation exceptions, which equals turns into false.
		LinkedList<XMLFragment> toLocs1 = toList(xbrlArc.getObjectsTo());

		/**
		 * The order doesn't matter
		 */
		LinkedList<XMLFragment> fromLocs2 = toList(xbrlArc2.getObjectsFrom());

		LinkedList<XMLFragment> toLocs2 = toList(xbrlArc2.getObjectsTo());

		// Both the source and the target sets must match.
		if ((compareTwoLocatorSets(fromLocs1, fromLocs2) == false)
			|| (compareTwoLocatorSets(toLocs1, toLocs2) == false))
		{
		    return false;
		}
		return true;
	    }
	} catch (XPathException e)
	{
	    throw new RuntimeException(
		    "Internal Error: while atomize operation on attribute value");
	}
    }

    /**
     * According to specification of equality
     */
    public static boolean compareTwoLocatorSets(List<XMLFragment> p_q,
	    List<XMLFragment> q_p)
    {
	// A size mismatch fails at once, before any element search.
	if (p_q.size() != q_p.size())
	{
	    return false;
	}

	// Each element of the first list is searched linearly in the second, so [a,b] and [b,a] match
	// regardless of order.
	for (XMLFragment fragment : p_q)
	{
	    boolean bFoundIt = false;
	    Iterator<XMLFragment> iterator = q_p.iterator();
	    while ((bFoundIt == false) && iterator.hasNext())
	    {
		bFoundIt = fragment.equals(iterator.next());
	    }

	    if (bFoundIt == false)
	    {
		return false;
	    }
	}
	return true;
    }

    /**
     * Drains the iterator into a fresh list so it can be sized and scanned more than once.
     */
    private static LinkedList<XMLFragment> toList(Iterator<XMLFragment> iterator)
    {
	LinkedList<XMLFragment> list = new LinkedList<XMLFragment>();
	while (iterator.hasNext())
	{
	    list.add(iterator.next());
	}
	return list;
    }

    /**
     * This will get the arcrole type associated with this object
     */
    private XBRLArcroleType getArcroleType()
    {
	// When there is no usable code, the arcrole URI is resolved and the first listed type's code
	// is stored for later calls.
	if (arcroleType == null || arcroleType == -1)
	{
	    List<XBRLArcroleType> arcroles = getContainer().getArcroleType(
		    getArcrole());
	    /**
	     * The first matching arcrole type is taken
	     */
	    if (arcroles.isEmpty() == false)
	    {
		arcroleType = arcroles.get(0).getCode();
	    }
	}
	// The code is resolved to the type object on each call.
	return getContainer().getArcroleType(arcroleType);
    }

    @Override
    protected int getElementType()
    {
	return 1;
    }

    @SuppressWarnings("unchecked")
    public Iterator<XBRLRelationship> getRelationships()
	    throws XBRLValidationException
    {
	// Builds the cross product of sources and targets; for example 2 sources and 3 targets give 6
	// relationships.
	LinkedList<XBRLRelationship> relationshipIterator = new LinkedList<XBRLRelationship>();

	Iterator<XMLFragment> iterator = getObjectsFrom();
	while (iterator.hasNext())
	{
	    XMLFragment tmpFrom = iterator.next();
	    // Called again for each source, but after the first call it only rewraps the cached lists.
	    Iterator<XMLFragment> iterator2 = getObjectsTo();
	    while (iterator2.hasNext())
	    {
		XMLFragment tmpTo = iterator2.next();
		try
		{
		    // Every relationship gets this arc, its extended link, container and arcrole type.
		    XBRLRelationship xbrlRelationship = new XBRLRelationship(
			    getParentXBRL(), getContainer(), getArcroleType(),
			    tmpFrom, tmpTo, this, null);

		    unsetDirty();

		    relationshipIterator.add(xbrlRelationship);
		} catch (XBRLValidationException e)
		{
		    /**
		     * Record the validation error and stop the processing here.
		     */
		    getContainer().addValidationException(e);

		    // The error has already been recorded in the container, and the rethrow aborts the
		    // remaining pairs.
		    throw e;
		}
	    }
	}

	/**
	 * A single relationship takes over this arc's node; otherwise the arc
	 * is marked as not ineffectual.
	 */
	if (relationshipIterator.size() == 1)
	{
	    // The single relationship replaces this arc's node.
	    XBRLRelationship rel = relationshipIterator.get(0);
	    rel.replace(this);

	    // Looks up the processor registered as "GPLabels"; it may be absent.
	    GPLProcessor gpl = (GPLProcessor) getContainer().getProcessor(
		    "GPLabels");
	    // Only a relationship carrying a preferred label attribute is handed to the processor.
	    if (gpl != null)
	    {
		if (rel.getAttribute(GPLProcessor.gplPreferredLabel) != null)
		{
		    gpl.replaceNode(this, rel);
		}
	    }
	} else
	{
	    // Any count other than one marks the arc as not ineffectual.
	    setIneffectual(false);
	}

	return relationshipIterator.iterator();
    }

    @Override
    public XBRLArc generateNode()
	    throws XBRLSerializationException
    {
	super.generateNode();
	return this;
    }

    @Override
    public String getFriendlyName()
    {
	// 0x403 sets the relationship-type bit and both low bits, which getFriendlyName(int) treats as
	// the default pointer request.
	return getFriendlyName(0x403 | SOURCE_DOCUMENT);
    }

    @Override
    public String getFriendlyName(int format)
    {
	StringBuilder ret = new StringBuilder();
	boolean bDidSomething = false;

	// 0x400: include the relationship type
	if ((format & 0x400) == 0x400)
	{
	    ret.append(getFriendlyNameRelationshipType(getNodeName()));
	    bDidSomething = true;
	}

	if ((format & SOURCE_DOCUMENT) == SOURCE_DOCUMENT)
	{
	    final String path = getDocumentRoot().getBaseURI();

	    if (ret.length() > 0)
	    {
		ret.append(' ');
	    }

	    ret.append(String.format(Messages.getString("OnFile"),
		    getContainer().getRelativeURI(path)));
	}

	/**
	 * For the default request the shorthand XPointer is taken if it's
	 * available and the xpath2 scheme if not
	 */
	final boolean bIsDefaultRequest = ((format & 3) == 3) || ((format & 3) == 0);
	// Low bits 3 or 0 prefer the shorthand pointer and fall back to xpath2, bit 1 alone asks only
	// for shorthand, and bit 2 alone only for xpath2, without fallback.
	String xpointerRepresentation = null;
	String messageID = null;

	if (bIsDefaultRequest)
	{
	    xpointerRepresentation = getXPointerShorthandScheme();
	    messageID = "AtXPointer";

	    if (xpointerRepresentation == null)
	    {
		xpointerRepresentation = getXPointerXPath2Scheme();
		messageID = "AtXPath";
	    }
	} else if ((format & 1) == 1)
	{
	    if (xpointerRepresentation == null)
	    {
		xpointerRepresentation = getXPointerShorthandScheme();
		messageID = "AtXPointer";
	    }
	} else if ((format & 2) == 2)
	{
	    if (xpointerRepresentation == null)
	    {
		xpointerRepresentation = getXPointerXPath2Scheme();
		messageID = "AtXPath";
	    }
	}

	// If no pointer form is available, nothing is appended for the location.
	if (xpointerRepresentation != null)
	{
	    if ((format & SOURCE_DOCUMENT) == SOURCE_DOCUMENT)
	    {
		final String path = getDocumentRoot().getBaseURI();

		/**
		 * Strip the document base from the pointer
		 */
		if (xpointerRepresentation.startsWith(path))
		{
		    // For example, with base P and pointer "P#e1", only "#e1" remains.
		    xpointerRepresentation = xpointerRepresentation
			    .substring(path.length());
		}
	    }

	    if (ret.length() > 0)
	    {
		ret.append(' ');
	    }

	    ret.append(String.format(Messages.getString(messageID),
		    xpointerRepresentation));
	}

	// Without the relationship-type bit, a pointer line is appended even if a location was already
	// written.
	if (bDidSomething == false)
	{
	    xpointerRepresentation = getXPointerShorthandScheme();
	    if (xpointerRepresentation == null)
	    {
		xpointerRepresentation = getXPointerXPath2Scheme();
	    }

	    ret.append(String.format(Messages.getString("XBRLArc.0"),
		    xpointerRepresentation));
	}

	return ret.toString();
    }

    /**
     * Describes the relationship type for the arc element name
     *
     * @param nodeName
     */
    private Object getFriendlyNameRelationshipType(QName nodeName)
    {
	// Chooses a relationship label by matching the arc element's QName against each standard
	// linkbase arc.
	if (PresentationLinkbase.standard_arc.equals(nodeName))
	{
	    return String.format(Messages.getString("XBRLRelationship.type"),
		    Messages.getString("Presentation"));
	} else if (CalculationLinkbase.standard_arc.equals(nodeName))
	{
	    return String.format(Messages.getString("XBRLRelationship.type"),
		    Messages.getString("Calculation"));
	} else if (LabelLinkbase.standard_arc.equals(nodeName))
	{
	    return String.format(Messages.getString("XBRLRelationship.type"),
		    Messages.getString("Label"));
	} else if (DefinitionLinkbase.standard_arc.equals(nodeName))
	{
	    String arcrole = getArcrole();
	    // Definition and generic arcs show the last path segment of the arcrole; for "a/b/c" that
	    // is "c", and an arcrole without '/' is shown whole.
	    int index = arcrole.lastIndexOf('/');

	    return String.format(Messages.getString("XBRLRelationship.type"),
		    String.format(Messages.getString("Definition"),
			    arcrole.substring(index + 1)));
	} else if (ReferenceLinkbase.standard_arc.equals(nodeName))
	{
	    return String.format(Messages.getString("XBRLRelationship.type"),
		    Messages.getString("Reference"));
	} else if (FootnoteLinkbase.standard_arc.equals(nodeName))
	{
	    return String.format(Messages.getString("XBRLRelationship.type"),
		    Messages.getString("Footnote"));
	} else if (GenericLinkbase.standard_arc.equals(nodeName))
	{
	    String arcrole = getArcrole();
	    int index = arcrole.lastIndexOf('/');

	    return String
		    .format(Messages.getString("XBRLRelationship.type"),
			    String.format(Messages.getString("Generic"),
				    arcrole.substring(index + 1)));
	}

	return String.format(Messages.getString("XBRLRelationship.type"),
		XMLTools.qnameToString3(nodeName));
    }

    /**
     * Package-private and set only from getRelationships within this file.
     */
    void setIneffectual(boolean bIneffectual)
    {
	this.bIneffectual = bIneffectual;
    }

    boolean isIneffectual()
    {
	return bIneffectual;
    }

    public void setArcroleTypeCode(Integer arcroleTypeCode)
    {
	this.arcroleType = arcroleTypeCode;
    }

    /**
     * Orders by descending priority, then prohibited before optional
     */
    static class PriorityOrderComparator implements
	    Comparator<XBRLGlueInterface>
    {
	/**
	 * Private so that only the shared instance exists.
	 */
	private PriorityOrderComparator()
	{
	}

	@Override
	public int compare(XBRLGlueInterface arg0, XBRLGlueInterface arg1)
	{
	    // Equal priorities fall through to the use comparison.
	    if (arg0.getPriority() == arg1.getPriority())
	    {
		return compareUse(arg0, arg1);
	    }

	    // Higher priority sorts first; for example, priority 2 against 1 returns -1.
	    if (arg0.getPriority() > arg1.getPriority())
	    {
		return -1;
	    }

	    return 1;
	}

	private int compareUse(XBRLGlueInterface arg0, XBRLGlueInterface arg1)
	{
	    int use_0 = arg0.getUse();
	    if (use_0 == arg1.getUse())
	    {
		return 0;
	    }

	    // A prohibited arc sorts before an optional arc of equal priority.
	    if (use_0 == XBRLArc.PROHIBITED)
	    {
		return -1;
	    }

	    return 1;
	}
    }
}

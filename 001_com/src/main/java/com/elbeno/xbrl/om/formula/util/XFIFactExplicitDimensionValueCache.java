/*
 * Finds the explicit dimension member of a fact and caches the answer per fact and dimension.
 * getFactExplicitDimensionValue checks the cache under a private lock and, on a miss, computes the
 * value with getExplicitDimensionValue and stores it. The computation asks the dimensions
 * processor for the dimension (an unknown one raises XFIEInvalidExplicitDimensionQName). It
 * inspects the fact's hypercubes to decide whether the dimension default applies and whether
 * members sit in the segment or the scenario. It then reads the member from the context, falling
 * back to the default or an empty sequence. clear drops the container and the cache.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.functions.errors.XFIEInvalidExplicitDimensionQName;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTHypercubeUse;
import com.elbeno.xbrl.om.xdt.XDTPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

public class XFIFactExplicitDimensionValueCache
{
    /**
     * Keys are equal when both the node and the dimension are equal by equals, with null matching
     * null; hashCode combines the same two fields, so equal keys hash alike.
     */
    public static class CacheKey
    {
	private NodeInfo item;

	private QNameValue dimension;

	public CacheKey(NodeInfo item, QNameValue dimension)
	{
	    super();
	    this.item = item;
	    this.dimension = dimension;
	}

	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
	    result = prime * result + ((item == null) ? 0 : item.hashCode());
	    return result;
	}

	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (!(obj instanceof CacheKey))
		return false;
	    CacheKey other = (CacheKey) obj;
	    if (dimension == null)
	    {
		if (other.dimension != null)
		    return false;
	    }
	    else
	    {
		if (!dimension.equals(other.dimension))
		{
		    return false;
		}
	    }

	    if (item == null)
	    {
		if (other.item != null)
		    return false;
	    }
	    else if (!item.equals(other.item))
		return false;
	    return true;
	}

    }

    private Object LCK_cachedResults = new Object();

    private LinkedHashMap<CacheKey, Item> cachedResults = new LinkedHashMap<CacheKey, Item>();

    private DTSContainer dts;

    public Item getFactExplicitDimensionValue(XBRLFactItem item, QNameValue dimension) throws XPathException
    {
	CacheKey cacheKey = new CacheKey(item, dimension);

	// Lookup and evaluation share one lock, so the map is only touched while the lock is held;
	// evaluateAndCacheResult relies on this and takes no lock of its own.
	synchronized (LCK_cachedResults)
	{
	    Item result;

	    result = cachedResults.get(cacheKey);

	    if (result == null)
	    {
		result = evaluateAndCacheResult(item, dimension);
	    }

	    return result;
	}
    }

    public XFIFactExplicitDimensionValueCache(DTSContainer dts)
    {
	super();
	this.dts = dts;
    }

    public void clear()
    {
	dts = null;
	synchronized (LCK_cachedResults)
	{
	    cachedResults.clear();
	}
    }

    private DTSContainer getContainer()
    {
	return dts;
    }

    private Item evaluateAndCacheResult(XBRLFactItem item, QNameValue dimension) throws XPathException
    {
	Item result = getExplicitDimensionValue(item, XMLTools.javaxQName(dimension));
	CacheKey cacheKey = new CacheKey(item, dimension);
	cachedResults.put(cacheKey, result);
	return result;
    }

    /**
     * Computes the value without caching. Every path returns a member QName value, the dimension
     * default or an empty sequence, or throws.
     */
    public Item getExplicitDimensionValue(XBRLFactItem item, QName dimension) throws XPathException
    {
	boolean atLeastOneHypercubeWithDimension = false;

	boolean defaultApplies = true;
	boolean allOpen = true;
	// Starts at -1 until a hypercube is seen, then holds that hypercube's context element, and
	// becomes -2 once two hypercubes disagree.
	int contextElement = -1;

	XDTProcessor xdtProcessor;
	try
	{
	    xdtProcessor = XDTProcessor.create(getContainer());
	}
	catch (LicenseVerificationException e)
	{
	    // Failures to create the processor are rethrown as XPathException with the original
	    // exception as cause.
	    throw new XPathException("During the evaluation of fact-explicit-dimension-value, the following exception has been received.", e);
	}
	catch (XBRLValidationException e)
	{
	    throw new XPathException("During the evaluation of fact-explicit-dimension-value, the following exception has been received.", e);
	}

	XDTDimension xdtDimension = xdtProcessor.getDimension(dimension);

	if (xdtDimension == null)
	{
	    throw new XFIEInvalidExplicitDimensionQName(dimension);
	}
	else
	{
	    XDTPrimaryItem xdtPrimaryItem = xdtProcessor.getPrimaryItem(item.getNodeName());

	    // With no primary item, the hypercube scan is skipped and contextElement stays -1, so the
	    // general context lookup below is used.
	    if (xdtPrimaryItem == null)
	    {
		defaultApplies = true;
	    }
	    else
	    {
		// First, iterate all relationship sets, look for one that either
		// 1) has explicit representation of requested dimension
		// 2) doesn't has explicit representation of requested
		// dimension and all hypercubes are open
		Iterator<DTSBase> itDTSBase = xdtPrimaryItem.getBases();

		// The scan stops at the first base whose hypercubes include the dimension or are all open;
		// a base with no hypercubes counts as all open. Example: a single base with one closed
		// hypercube that lacks the dimension leaves the flag false and leads to the early return
		// below.
		while (itDTSBase.hasNext() && !atLeastOneHypercubeWithDimension)
		{
		    DTSBase dtsBase = itDTSBase.next();
		    Iterator<XDTHypercubeUse> itHypercubeUse = xdtPrimaryItem.getHypercubes(dtsBase);

		    boolean allDimensionsOpen = true;

		    while (itHypercubeUse.hasNext() && !atLeastOneHypercubeWithDimension)
		    {
			XDTHypercubeUse hypercubeUse = itHypercubeUse.next();

			if (hypercubeUse.getDimension(dimension) != null)
			{
			    atLeastOneHypercubeWithDimension = true;
			}

			// allDimensionsOpen covers one base; allOpen covers every hypercube examined so far
			// and later decides whether the other container is also searched.
			allDimensionsOpen = allDimensionsOpen && !hypercubeUse.getClosed();
			allOpen = allOpen && !hypercubeUse.getClosed();

			int localContextElement = hypercubeUse.getContextElement();

			if (contextElement == -1)
			{
			    contextElement = localContextElement;
			}
			else
			{
			    if (contextElement != localContextElement)
			    {
				contextElement = -2;
			    }
			}
		    }

		    if (!atLeastOneHypercubeWithDimension && allDimensionsOpen)
		    {
			atLeastOneHypercubeWithDimension = true;
			defaultApplies = allDimensionsOpen;
		    }
		}

		if (!atLeastOneHypercubeWithDimension)
		{

		    // When the dimension appears in no qualifying hypercube, the default is returned only
		    // when the container property equals Defaults-ALWAYS-apply; otherwise the result is
		    // empty.
		    if ("Defaults-ALWAYS-apply".equals(getContainer().getProperties().getProperty("http://www.reportingstandard.com/DimensionsProcessor/DefaultsApplicancy")))
		    {
			if (xdtDimension.getDefault() != null)
			{
			    return XMLTools.qnameValue(xdtDimension.getDefault());
			}
			else
			{
			    return EmptySequence.getInstance().asItem();
			}
		    }
		    else
		    {
			return EmptySequence.getInstance().asItem();
		    }
		}
	    }

	    XBRLContext context = item.getContext();

	    // 3 is the segment, 4 is the scenario
	    if (!(contextElement == 4 || contextElement == 3))
	    {
		// A context element that is mixed or unknown falls back to FContext, which looks for the
		// dimension anywhere in the context.
		FContext fcontext = new FContext(item.getElementDefinition(), context);
		XMLFragment fragment = fcontext.getDimension(dimension);

		// explicit dimension
		if (fragment != null)
		{
		    return XMLTools.qnameValue(fragment.getQNameValue());
		}
		else
		{
		    if (defaultApplies && xdtDimension.getDefault() != null)
		    {
			return XMLTools.qnameValue(xdtDimension.getDefault());
		    }
		    else
		    {
			return EmptySequence.getInstance().asItem();
		    }
		}
	    }
	    else
	    {
		XBRLDimensionsContainer dimensionsContainer = null;

		if (contextElement == 3)
		{
		    dimensionsContainer = context.getEntity().getSegment();
		}

		if (contextElement == 4)
		{
		    dimensionsContainer = context.getScenario();
		}

		// Searches the container named by the hypercubes first.
		QNameValue explicitMember = getContainerDimensionValue(dimensionsContainer, dimension);

		if (explicitMember != null)
		{
		    return explicitMember;
		}
		else
		{
		    // When no hypercube is closed, the member may also be
		    // in the other container.
		    if (allOpen)
		    {

			if (contextElement == 3)
			{
			    dimensionsContainer = context.getScenario();
			}

			if (contextElement == 4)
			{
			    dimensionsContainer = context.getEntity().getSegment();
			}

			QNameValue explicitMember2 = getContainerDimensionValue(dimensionsContainer, dimension);

			if (explicitMember2 != null)
			{
			    return explicitMember2;
			}
		    }
		}
	    }

	    // Reached when neither container holds a member for the dimension.
	    if (defaultApplies && xdtDimension.getDefault() != null)
	    {
		return XMLTools.qnameValue(xdtDimension.getDefault());
	    }
	}
	return EmptySequence.getInstance().asItem();
    }

    /**
     * Returns the first explicitMemberContainerQName element whose dimension attribute equals the
     * dimension, or null for a null container or no match.
     */
    private QNameValue getContainerDimensionValue(XBRLDimensionsContainer dimensionsContainer, QName dimension)
    {
	if (dimensionsContainer != null)
	{
	    // explicit member is stored in xbrldt:explicitMember element within segment
	    for (XMLFragment explicitMemberElement : GeneralIterable.asIterator(dimensionsContainer.getElements()))
	    {
		QName nodeName = explicitMemberElement.getNodeName();

		if (XDTProcessor.explicitMemberContainerQName.equals(nodeName))
		{
		    // if element explicitMember is for this dimension
		    if (explicitMemberElement.getAttributeQNameValue(XDTProcessor.dimensionQName).equals(dimension))
		    {
			return XMLTools.qnameValue(explicitMemberElement.getQNameValue());
		    }
		}
	    }
	}

	// not found
	return null;
    }
}

package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationExceptionEncapsulateLicenseVerificationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBadSubsequentOCCValue;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLSegment;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Sort of cache to store elements that matter for local analisys of a context.
 * Container codes: 3 is the segment, 4 is the scenario.
 */
public class FContext {

	// TODO integrate FContext with aspects
	// TODO  Check on Explicit and Typed Dimensions
	
	private TreeMap <QName,XMLFragment>        dimensionalData = new TreeMap <QName,XMLFragment> (XMLTools.QNameComparatorINSTANCE) ;
	/**
	 * Holds container code 3 or 4 per dimension. Dimensions added with target -1 get no entry
	 * here.
	 */
	private Map<QName,Integer> dimContainer	= new HashMap<QName,Integer> ();
	/**
	 * Non-dimensional children are kept in insertion order, and duplicates are allowed.
	 */
	private Collection<XMLFragment> nonDimensionalDataSegment  = new LinkedList<XMLFragment> ();
	private Collection<XMLFragment> nonDimensionalDataScenario = new LinkedList<XMLFragment> ();;
	private XMLElementDefinition el;
	private DTSContainer dts;

	/**
	 * Cache an empty context.
	 * @param el the element holding this context
	 */
	public FContext (XMLElementDefinition el) {
		this.el = el;
		if (el != null) 
			dts = el.getContainer();
	}
	
	/**
	 * Cache the context XBRLContext
	 * @param el the element holding this context
	 * @param ctx the context to cache
	 */
	public FContext (XMLElementDefinition el, XBRLContext ctx) {
		this(el);
		// dts has to be set before setXBRLContext, because adding dimensions reaches
		// XDTProcessor.create(dts).
		if (dts == null && ctx != null)
			dts = ctx.getContainer();
		setXBRLContext (ctx);
	}
		
	/**
	 * Cache the context instance holding the Element definition.
	 * @param item the item to capture the context and declaration from
	 */
	public FContext (XBRLFactItem item) {
		this (item.getElementDefinition(), item.getContext());
	}

	/**
	 * Complete the cache with the {@link XBRLContext} content
	 * @param ctx
	 */
	public void setXBRLContext (XBRLContext ctx) {
		// A null context adds nothing and leaves cached data in place.
		if (ctx == null) {
			setXBRLSegment (null);
			setXBRLScenario(null);
		} else {
			setXBRLSegment (ctx.getEntity().getSegment());
			setXBRLScenario(ctx.getScenario());
		}
	}
	
	/**
	 * Complete the cache with the SEGMENT content
	 */
	public void setXBRLSegment (XBRLSegment segment) {
		addDataFrom (segment, 3);
	}

	/**
	 * Complete the cache with the SCENARIO content
	 */
	public void setXBRLScenario (XBRLScenario scenario) {
		addDataFrom (scenario, 4);
	}

	private void addDataFrom (XBRLDimensionsContainer dims, int container) {
		if (dims == null)
			return;
		
		// Elements are cast to XMLFragment, so any other type raises ClassCastException.
		Iterator it = dims.getElements();
		while (it.hasNext()) {
			XMLFragment item = (XMLFragment) it.next(); 

			try {
				add (item, container, false);
			} catch (XFxbrlfeBadSubsequentOCCValue e) {
				// Will not happen
			}
		}
	}
	
	/**
	 * Manually add a value in this context
	 * @param item
	 * @param MULTI_TARGET
	 * @param mustBeDimension
	 * @throws XFxbrlfeBadSubsequentOCCValue 
	 */
	public void add (XMLFragment item, int MULTI_TARGET, boolean mustBeDimension) throws XFxbrlfeBadSubsequentOCCValue {
		// An xbrldi item is keyed by its dimension attribute, and a later member of the same
		// dimension replaces the earlier one. When mustBeDimension is set, any xbrldi item throws.
		// Non-dimensional items with a code other than 3 or 4 are dropped silently.
		QName 
			name = item.getNodeName();
		
		if ("http://xbrl.org/2006/xbrldi".equals(name.getNamespaceURI())) {
			// Process dimensions
			
			if (mustBeDimension)
				throw new XFxbrlfeBadSubsequentOCCValue();
			
			QName dimName = item.getAttributeQNameValue(XDTProcessor.dimensionQName);
			
			dimensionalData.put(dimName, item);
			// The stored code is whatever XDTProcessor prefers for this element and dimension,
			// which can differ from MULTI_TARGET.
			if (MULTI_TARGET != -1)
				dimContainer.put(dimName, getPreferredContainer(dimName,MULTI_TARGET));
		} else {
			switch (MULTI_TARGET) {
			case 4:
				nonDimensionalDataScenario.add(item);
				break;
			case 3:
				nonDimensionalDataSegment.add(item);
				break;
			}
		}
	}

	/**
	 * Discard all data coming from SEGMENT
	 */
	public void unsetXBRLSegment (XBRLSegment segment) {
		removeDataFrom(segment, 3);
	}

	/**
	 * Discard all data coming from SCENARIO
	 */
	public void unsetXBRLScenario (XBRLScenario scenario) {
		removeDataFrom(scenario, 4);
	}

	private void removeDataFrom (XBRLDimensionsContainer dims, int container) {
		if (dims == null)
			return;
		
		Iterator it = dims.getElements();
		while (it.hasNext()) {
			XMLFragment item = (XMLFragment) it.next(); 

			try {
				remove (item, container, false);
			} catch (XFxbrlfeBadSubsequentOCCValue e) {
				// Will not happen
			}
		}
	}
	
	/**
	 * Manually remove an OCC
	 * @param item
	 * @param MULTI_TARGET
	 * @param mustBeDimension
	 * @throws XFxbrlfeBadSubsequentOCCValue 
	 */
	public void remove (XMLFragment item, int MULTI_TARGET, boolean mustBeDimension) throws XFxbrlfeBadSubsequentOCCValue {
		
		QName 
			name = item.getNodeName();
		
		if ("http://xbrl.org/2006/xbrldi".equals(name.getNamespaceURI())) {
			// Process dimensions
			if (mustBeDimension)
				throw new XFxbrlfeBadSubsequentOCCValue();
			
			// Removal is by dimension name, so whatever member is cached for that dimension goes,
			// not only this item. Other items are removed by equality.
			QName dimName = item.getAttributeQNameValue(XDTProcessor.dimensionQName);
			
			dimensionalData.remove(dimName);
			if (MULTI_TARGET != -1)
				dimContainer.remove(dimName);
		} else {
			switch (MULTI_TARGET) {
			case 4:
				nonDimensionalDataScenario.remove(item);
				break;
			case 3:
				nonDimensionalDataSegment.remove(item);
				break;
			}
		}
	}

	// TODO Handle correctly newly assigned context
	/**
	 * Builds a segment or scenario from the cached data
	 * @param MULTI_TARGET should be 4 (scenario) or 3 (segment)
	 * @return the built container or null for any other value
	 */
	public XBRLDimensionsContainer getXBRLContext (int MULTI_TARGET) {
		// Dimension values are cloned and come out in QName comparator order. Non-dimensional
		// fragments are added as they are.
		switch (MULTI_TARGET) {
		case 4:
			{
				XBRLScenario res = XBRLScenario.make(dts);
				for (Map.Entry <QName,XMLFragment> entry : dimensionalData.entrySet()) {
					if (getDimensionContainer(entry.getKey()) == 4) {
						res.addChild(entry.getValue().clone());	
					}
				}
				
				for (XMLFragment data : nonDimensionalDataScenario) {
					res.addChild(data); // cloned ?
				}
				return res;
			}
		case 3:
			{
				XBRLSegment res = XBRLSegment.make(dts);
				for (Map.Entry <QName,XMLFragment> entry : dimensionalData.entrySet()) {
					if (getDimensionContainer(entry.getKey()) == 3) {
						res.addChild(entry.getValue().clone());	
					}
				}
				
				for (XMLFragment data : nonDimensionalDataSegment) {
					res.addChild(data);
				}
				return res;
			}
		default:
			break;
		}
		
		return null;
	}
	
	/**
	 * Forget cached data
	 */
	public void clear () {
		// el and dts are kept, so the cache can be refilled.
		dimContainer.clear();
		dimensionalData.clear();
		nonDimensionalDataScenario.clear();
		nonDimensionalDataSegment.clear();
	}
	
	/**
	 * Remove a data from cache.
	 * @param dim the Dimension QName
	 */
	public void removeDim (QName dim) {
		if (dimensionalData.get(dim) == null)
			return;
		
		dimensionalData.remove(dim);
	}

	/**
	 * Access internal cached data
	 * @return
	 */
	public Collection<QName> getDimensions () {
		// This is a live view of the cache, so later adds and removes show through it.
		return dimensionalData.keySet();
	}
	
	/**
	 * Read cached Dimension value (OCC)
	 * @param dim the dimension QName
	 * @return the cached diension value or null if none
	 */
	public XMLFragment getDimension (QName dim) {
		XMLFragment seg = dimensionalData.get(dim);
		return seg;
	}

	/**
	 * Returns the Dimension expected container
	 * @param dim the dimension QName
	 * @return The Dimension expected container, or 0 if unknown
	 */
	public int getDimensionContainer(QName dim) {
		Integer container = dimContainer.get(dim);
		if (container == null) {
			// TODO handle tuples
			return 0;
		} else {
			return container;
		}
	}
	
	/**
	 * Generic access to dimensional data
	 * @param sqn the dimension qName
	 * @param seg its value
	 * @param container the container to store it in
	 */
	public void setDimension (QName sqn, XMLFragment seg, int container) {
		// A container of 0 asks XDTProcessor for a preferred one. When el is null that gives 0
		// back, and nothing is stored. A null seg also stores nothing. Values are cloned.
		if (container == 0)
			container = getPreferredContainer(sqn, container);
		if (container == 0) {
			int zzz = 5;
		} else if (seg != null) { 
			dimensionalData.put(sqn,seg.clone());
			dimContainer.put(sqn, getPreferredContainer(sqn, container));
		}
	}

	/**
	 * Access internal data, as instances of {@link XMLFragment}
	 * @param MULTI_TARGET the container to look for.
	 * @return a collection of {@link XMLFragment} taken from the container
	 */
	public Collection<XMLFragment> getNonDimensionalInformation (int MULTI_TARGET) {
		switch (MULTI_TARGET) {
		case 4:
			// These are the cache's own lists, so a caller that changes them changes the cache.
			return nonDimensionalDataScenario;
		case 3:
			return nonDimensionalDataSegment;
		}

		return null;
	}
	
	/**
	 * License and validation failures from XDTProcessor.create come out as unchecked
	 * XBRLRuntimeException.
	 */
	private XDTProcessor getXDTProcessor () {
		XDTProcessor set = null;

		try {
			set = XDTProcessor.create (dts);
		} catch (LicenseVerificationException e) {
			throw new XBRLRuntimeException("FContext", new XBRLValidationExceptionEncapsulateLicenseVerificationException(e, "(no file)"));
		} catch (XBRLValidationException e) {
			throw new XBRLRuntimeException("FContext", e);
		}
		
		return set;
	}
	
	private Integer getPreferredContainer(QName dim, int MULTI_TARGET) {
		// This is obtained before the el check, so creation failures are thrown even when el is
		// null.
		XDTProcessor xdt = getXDTProcessor();
		if (el == null)
			return MULTI_TARGET;
		return xdt.getPreferredContainer(el.getQName(),dim,MULTI_TARGET);
	}
	
	/**
	 * Utility to tell if a fragment should be treated like a XBRLDi Explicit Dimension Element.
	 * There is no correctness check other than making sure the node name is valid.
	 * @param segment
	 * @return
	 */
	public static boolean isExplicitDimensionContainer (XMLFragment segment) {
		// Only the node name is compared; content is not checked.
		if (segment == null) 
			return false;
		
		return XDTProcessor.explicitMemberContainerQName.equals(segment.getNodeName());
	}
	
	/**
	 * Utility to tell if a fragment should be treated like a XBRLDi Typed Dimension Element.
	 * There is no correctness check other than making sure the node name is valid.
	 * @param segment
	 * @return
	 */
	public static boolean isTypedDimensionContainer (XMLFragment segment) {
		if (segment == null)
			return false;
		
		return XDTProcessor.typedMemberContainerQName.equals(segment.getNodeName());
	}
	
}

/*
 * A fact that also carries values for virtual dimensions in its own map, next to the dimension
 * data it inherits. Equality adds a comparison of those values to the inherited checks, leaving
 * out the DpDimension singleton.
 */
package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.dts.DpDimension;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class XDTFactWithVirtualDimensions extends XDTFactForApplications {

	private Map<XDTVirtualDimension, Object> valuesByDimension = new HashMap<XDTVirtualDimension, Object> ();
	
	public XDTFactWithVirtualDimensions(XBRLFactItem fact, XDTProcessor processor, XDTInfosetConsumer xdtInfoset,
			boolean validateValues) {
		super(fact, processor, xdtInfoset, validateValues);
	}

	/**
	 * Linear scan over the keys; it returns the first key whose name matches, or null when none
	 * does.
	 */
	public XDTVirtualDimension getDimensionByName (QName name) {
		for (XDTVirtualDimension dim : valuesByDimension.keySet()) {
			if(dim.getName().equals(name))
				return dim;
		}
		return null;
	}

	public Object getDimensionValue(XDTVirtualDimension dim) {
		return valuesByDimension.get (dim);
	}
	/**
	 * Returns the value previously held for this key, or null if there was none.
	 */
	public Object put(XDTVirtualDimension key, Object value) {
		return valuesByDimension.put(key, value);
	}

	public boolean equals(Object obj) {
	    if (this == obj)
			return true;
		// The inherited checks on fact, primary item, context and infoset run first.
		if (!super.equals(obj))
		return false;
		if ( ! (obj instanceof XDTFactWithVirtualDimensions))
			return false;
		XDTFactWithVirtualDimensions other = (XDTFactWithVirtualDimensions) obj;
		HashMap<XDTVirtualDimension, Object> thisComparable = normalize(),
		                                    otherComparable = other.normalize();
		if (thisComparable == null) {
			if (otherComparable != null)
				return false;
		} else if (!thisComparable.equals(otherComparable))
			return false;
		return true;
	}
	
	/**
	 * Works on a copy so that removing the singleton does not change the live map.
	 */
	private HashMap<XDTVirtualDimension, Object> normalize() {
	        if (valuesByDimension == null) {
	                return new HashMap<XDTVirtualDimension, Object>();
	        } // Endof: if
		HashMap<XDTVirtualDimension, Object> src = new HashMap<XDTVirtualDimension, Object>(valuesByDimension);
		// The DpDimension singleton is left out of the compared data set.
		src.remove(DpDimension.SINGLETON);
		return src;
	}
}

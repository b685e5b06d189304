/*
 * Represents the mapper "units" element; the second constructor creates one and registers it with
 * its MapperInstance through addUnits.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class MapperUnits extends XMLFragment  {
	private static final long serialVersionUID = -9172459276351685731L;
	
	public static final QName mapperUnitsQName=new QName(MapNamespaceResolver.mapperNs4,"units");
	
	public MapperUnits(DTSContainer container) {
		super(container);
	}

	public MapperUnits(MapperInstance instance) {
		super(instance.getContainer(),mapperUnitsQName);
		instance.addUnits(this);
	}

	/**
	 * Every units node gets the same hash, so hash-based collections cannot tell them apart by
	 * hash alone. The method is synchronized because it checks and fills the inherited cachedHash
	 * field.
	 */
	@Override
	public synchronized int hashCode() {
		if (cachedHash!=null) return cachedHash;
		// Constant hash derived from the element path, the same for every units node
		cachedHash = new String("//xbrlMap/instance/units").hashCode();
		bChangeHashEnabled=true;
		return cachedHash;
	}

}

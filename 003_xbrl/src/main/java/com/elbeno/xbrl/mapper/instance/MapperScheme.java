/*
 * Defines the mapper "scheme" element; make builds one in the contexts' container, names it with
 * the mapper scheme QName and appends it to those contexts.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class MapperScheme extends XMLFragment {
	private static final long serialVersionUID = -4887418949896333699L;
	
	public static final QName mapperSchemeQName=new QName(MapNamespaceResolver.mapperNs4,"scheme");
	
	public MapperScheme(DTSContainer container) {
		super(container);
	}

	/**
	 * The new node is attached before it is returned, so callers receive a node that is already in
	 * the tree.
	 */
	public static MapperScheme make(MapperContexts contexts) {
		MapperScheme ret=new MapperScheme(contexts.getContainer());
		ret.setNodeName(mapperSchemeQName);
		contexts.addChild(ret);
		return ret;
	}


}

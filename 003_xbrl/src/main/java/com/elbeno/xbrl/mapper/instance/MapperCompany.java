/*
 * Company element that is built as a child of a MapperContexts node.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

/**
 * child of MapperContexts
 */
public class MapperCompany extends XMLFragment
{
	private static final long serialVersionUID = 1540603974351495723L;
	public static final QName mapperCompanyQName = new QName(MapNamespaceResolver.mapperNs4, "company");

	public MapperCompany(DTSContainer container)
	{
		// No node name is set here; make assigns the company QName.
		super(container);
	}

	/**
	 * Creates the fragment on the list's container, names it and attaches it to contextsList
	 * before returning, so the result is already in the tree.
	 */
	public static MapperCompany make(MapperContexts contextsList)
	{
		MapperCompany ret = new MapperCompany(contextsList.getContainer());
		ret.setNodeName(MapperCompany.mapperCompanyQName);
		contextsList.addChild(ret);
		return ret;
	}
}

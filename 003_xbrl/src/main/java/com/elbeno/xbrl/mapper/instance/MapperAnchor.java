/*
 * XML fragment for the mapper-namespace anchor element. It stores a concept QName in the element
 * attribute and an optional link role URI in exLinkRoleUri, and its getters read those attributes
 * back.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

public class MapperAnchor extends XMLFragment
{
	private static final long serialVersionUID = -5569562326616452501L;
	public static final QName mapperAnchorQName = new QName(MapNamespaceResolver.mapperNs4, "anchor");

	public MapperAnchor(DTSContainer dtsContainer)
	{
		super(dtsContainer, mapperAnchorQName);
	}

	/**
	 * The setters are private, so both values are fixed here; the one-argument constructor leaves
	 * both unset.
	 */
	public MapperAnchor(DTSContainer dtsContainer, QName element, String linkRoleURI)
	{
		super(dtsContainer, MapperAnchor.mapperAnchorQName);
		this.setLinkRoleURI(linkRoleURI);
		this.setElement(element);
	}

	public QName getElement()
	{
		return getAttributeQNameValue(new QName("element"));
	}

	public String getLinkRoleURI()
	{
		return getAttributeValue(new QName("exLinkRoleUri"));
	}

	private void setElement(QName element)
	{
		this.addAttribute("element", element);
	}

	private void setLinkRoleURI(String linkRoleURI)
	{
		// A null or empty URI removes the attribute rather than writing an empty value.
		if (linkRoleURI == null || linkRoleURI.isEmpty())
		{
			this.delAttribute("exLinkRoleUri");
		}
		else
		{
			this.addAttribute("exLinkRoleUri", linkRoleURI);
		}
	}
}

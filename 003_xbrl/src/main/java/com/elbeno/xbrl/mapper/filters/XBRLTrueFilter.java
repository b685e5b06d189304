/*
 * Filter that matches every fact unconditionally. It is compiled from the id attribute alone and
 * written back as a trueFilter element.
 */
package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;

public class XBRLTrueFilter implements XBRLFacetFilter
{
	private String id;

	public XBRLTrueFilter(String id)
	{
		this.id = id;
	}

	public boolean matches(XBRLFact fact, XBRLFilterContext fcontext)
	{
		// Both arguments are ignored, so this holds even for a null fact or context.
		return true;
	}

	public XMLFragment createFilterNode(DTSContainer container)
	{
		XMLFragment node = new XMLFragment(container, "trueFilter", (MapNamespaceResolver.loaderNs));
		if (id != null)
		{
			node.addAttribute("id", id);
		}
		return node;
	}

	public static XBRLFacetFilter compileFilter(XdmNode node, XPathCompiler xPathCompiler)
	{
		// A missing id attribute leaves the id null, and createFilterNode then writes no id.
		String id = node.getAttributeValue(new QName("id"));
		return new XBRLTrueFilter(id);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

}

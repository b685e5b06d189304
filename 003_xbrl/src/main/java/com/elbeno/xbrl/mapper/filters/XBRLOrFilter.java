/*
 * Combines child facet filters with a logical OR, keeping the children in the filter itself, which
 * is a Vector. matches returns true as soon as one child matches, so a filter with no children
 * matches nothing. compileFilter builds the children from the XML node's lo:factFilter children,
 * and createFilterNode writes them back as an orFilter element holding each child's own node in
 * list order.
 */
package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.Hashtable;
import java.util.Vector;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;

public class XBRLOrFilter extends Vector<XBRLFacetFilter> implements XBRLFacetFilter
{
	private static final long serialVersionUID = 1925818721467248537L;
	private String id;

	public XBRLOrFilter(String id)
	{
		this.id = id;
	}

	public boolean matches(XBRLFact fact, XBRLFilterContext fcontext)
	{
		for (XBRLFacetFilter f : this)
		{
			// Children are tried in insertion order and the loop stops at the first match, so
			// later children are not evaluated for that fact.
			if (f.matches(fact, fcontext)) { return true; }
		}
		return false;
	}

	public XMLFragment createFilterNode(DTSContainer container) throws LoaderException
	{
		XMLFragment node = new XMLFragment(container, "orFilter", (MapNamespaceResolver.loaderNs));
		// The id is optional; when it is null no id attribute is written.
		if (id != null)
		{
			node.addAttribute("id", id);
		}
		for (XBRLFacetFilter f : this)
		{
			node.addChild(f.createFilterNode(container));
		}
		return node;
	}

	public static XBRLFacetFilter compileFilter(XdmNode node, XPathCompiler xPathCompiler, Hashtable<String, XBRLFacetFilter> idTable) throws LoaderException
	{
		try
		{
			// get id
			String id = node.getAttributeValue(new QName("id"));

			// create filter
			XBRLOrFilter retfilter = new XBRLOrFilter(id);
			// get all filter children
			XPathSelector xPathSelector = xPathCompiler.compile("schema-element(lo:factFilter)").load();
			// The path has no axis, so it selects children of this node that match the
			// lo:factFilter schema element; the lo prefix must be declared in xPathCompiler or
			// compile fails.
			xPathSelector.setContextItem(node);
			XdmSequenceIterator iter = xPathSelector.evaluate().iterator();
			while (iter.hasNext())
			{
				// Each child is compiled by the general compiler and appended in document order,
				// with idTable passed on unchanged.
				retfilter.add(XBRLFilterCompiler.compileFilter((XdmNode) iter.next(), xPathCompiler, idTable));
			}
			return retfilter;
		}
		catch (SaxonApiException e)
		{
			// Saxon compile or evaluation errors reach callers only as LoaderException.
			throw new LoaderException(e);
		}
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

/*
 * Wraps another filter that is located by id and delegates every match to it. compileFilter reads
 * the filterRef attribute, finds the element carrying that id in the same document, compiles it
 * through XBRLFilterCompiler and wraps the result. createFilterNode writes only a refFilter
 * element whose filterRef holds the wrapped filter's id, not that filter's content.
 */
package com.elbeno.xbrl.mapper.filters;

import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLFact;

import java.util.Hashtable;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

public class XBRLRefFilter implements XBRLFacetFilter
{
	private String id;
	/**
	 * Must be non-null: matches and createFilterNode both dereference it.
	 */
	private XBRLFacetFilter ref;

	public XBRLRefFilter(String id, XBRLFacetFilter ref)
	{
		this.id = id;
		this.ref = ref;
	}

	public boolean matches(XBRLFact fact, XBRLFilterContext fcontext)
	{
		return ref.matches(fact, fcontext);
	}

	public XMLFragment createFilterNode(DTSContainer container) throws LoaderException
	{
		XMLFragment node = new XMLFragment(container, "refFilter", (MapNamespaceResolver.loaderNs));
		if (id != null)
		{
			node.addAttribute("id", getId());
		}
		// The reference is written using the wrapped filter's current id, so that filter's id must
		// be set.
		node.addAttribute("filterRef", ref.getId());
		return node;
	}

	public String getId()
	{
		return id;
	}

	public static XBRLFacetFilter compileFilter(XdmNode node, XPathCompiler xPathCompiler, Hashtable<String, XBRLFacetFilter> idTable) throws LoaderException
	{
		try
		{
			// get id
			String id = node.getAttributeValue(new QName("id"));
			// get wrapped filter id
			String filterId = node.getAttributeValue(new QName("filterRef"));
			// escape apostrophes for use inside the XPath string literal
			String quotedId = filterId == null ? null : filterId.replace("'", "''");
			// get wrapped mapper filter node (only the first match is used)
			XPathExecutable xPath = xPathCompiler.compile("id('" + quotedId + "')");
			XPathSelector xPathSelector = xPath.load();
			// The id() function searches the document that holds the context node, so the context
			// must be set before evaluation.
			xPathSelector.setContextItem(node);
			// evaluateSingle yields the first item of the result, or null when nothing matched.
			XdmItem iter = xPathSelector.evaluateSingle();

			// The instanceof test is also false for a null result.
			if (iter instanceof XdmNode)
			{
				// compile filter
				XBRLFacetFilter ref = XBRLFilterCompiler.compileFilter((XdmNode) iter, xPathCompiler, idTable);

				// return subfilter id wrapper
				return new XBRLRefFilter(id, ref);
			}
			// Null is returned when no node carries the referenced id, so callers must check for
			// it.
			return null;
		}
		catch (SaxonApiException e)
		{
			throw new LoaderException("SaxonApiException", e);
		}
	}

	public void setId(String id)
	{
		this.id = id;
	}

}

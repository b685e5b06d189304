/*
 * Base for table-linkbase resources that remember the table processor they belong to. It tells
 * which table specification version the resource's element namespace belongs to and borrows the
 * formula processor's XPath compiler. It also extends the inherited XPath so that expressions can
 * use a "__rs_table" prefix, resolved from the processor's version.
 */
package com.elbeno.xbrl.om.table;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.util.JoinedIterator;

import java.util.Iterator;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.sxpath.IndependentContext;

public abstract class XBRLTableResource extends XBRLResource implements HasTableProcessor {
	private static final long serialVersionUID = -6822577224446351302L;
	public final static String TABLE_RESOURCE_NAMESPACE_PREFIX = "table";
	/**
	 * Transient, so it is null after deserialization. It is also null when the object is built
	 * through the DTSContainer-only constructor, which is why getXPath checks for null before
	 * using it.
	 */
	private transient XBRLTableProcessor tProcessor;
	
	protected XBRLTableResource(XBRLTableProcessor tProcessor, XBRLExtendedLink owner, XMLFragment fragment) {
		super(owner, fragment);
		this.tProcessor = tProcessor;
	}
	
	protected XBRLTableResource(DTSContainer owner) {
		super(owner);
	}
	
	protected XBRLTableResource(XBRLTableResource clonedResource) {
		super(clonedResource);
		this.tProcessor = clonedResource.getProcessor();
	}
	
	protected XBRLTableResource(XBRLTableProcessor tProcessor, XBRLResource clonedResource) {
		super(clonedResource);
		this.tProcessor = tProcessor;
	}

	@Override
	public XBRLTableProcessor getProcessor() {
		return tProcessor;
	}

	/**
	 * Returns the XPath compiler of the container's formula processor.
	 */
	public XPathCompiler getFPXPathCompiler(NamespaceResolver nsResolver, XMLFragment fragment, boolean needsFPFunctions) {
		// Looks the formula processor up by its registered name "XBRLFormula" and casts it, so
		// that processor has to be registered on the container.
		return ((XBRLFormulaProcessor)getContainer().getProcessor("XBRLFormula")).getFPXPathCompiler(nsResolver,fragment,needsFPFunctions);
	}

	public boolean isSpecificationVersion(int version) {
		// Versions 1 and 2 each match one table namespace by exact string; any other number
		// returns false.
		if (version == 1)
			return "http://xbrl.org/PWD/2013-05-17/table".equals(getNodeName().getNamespaceURI());
		else if (version == 2)
			return "http://xbrl.org/2014/table".equals(getNodeName().getNamespaceURI());
		else 
			return false;
	}
	
	@Override
	public XPathOnXMLFragment getXPath() {
		XPathOnXMLFragment xpath = super.getXPath();
		
		final StaticContext context = xpath.getStaticContext();
		
		// Only an IndependentContext lets the resolver be replaced; any other static context
		// leaves the XPath unchanged.
		if (context instanceof IndependentContext) {
			final IndependentContext ic = (IndependentContext)context;
			// Adds the "__rs_table" prefix, bound to the namespace of the processor's table specification version
			final NamespaceResolver resolver = new NamespaceResolver() {
				// Captured when the anonymous class is built, before setNamespaceResolver runs. It
				// therefore holds the earlier resolver, and lookups chain to it instead of
				// recursing into this one.
				NamespaceResolver fallbackResolver = ic.getNamespaceResolver();
				@Override
				public String getURIForPrefix(String prefix, boolean useDefault) {
					String namespaceUri = fallbackResolver.getURIForPrefix(prefix, useDefault);
					// Existing bindings win: the prefix is filled in only when nothing else
					// resolved it, and a specification version other than 1 or 2 leaves it null.
					if (namespaceUri == null && tProcessor != null && "__rs_table".equals(prefix)) {
						int specVersion = tProcessor.getSpecificationVersion();
						if (specVersion == 2)
							namespaceUri = "http://xbrl.org/2014/table";
						else if (specVersion == 1)
							namespaceUri = "http://xbrl.org/PWD/2013-05-17/table";
					}
					return namespaceUri;
				}
	
				@Override
				public Iterator<String> iteratePrefixes() {
					// Lists the earlier resolver's prefixes, followed by "__rs_table" exactly
					// once.
					return new JoinedIterator<String>((fallbackResolver.iteratePrefixes()),
						new Iterator<String>() {
							boolean bUsed = false;
							@Override
							public boolean hasNext() {
								return !bUsed;
							}
							
							@Override
							public String next() {
								bUsed = true;
								return "__rs_table";
							}
	
							@Override
							public void remove() {
								throw new UnsupportedOperationException();
							}
						}
					);
				}
			};
			ic.setNamespaceResolver(resolver);
		}
		return xpath;
	}
	
	
}

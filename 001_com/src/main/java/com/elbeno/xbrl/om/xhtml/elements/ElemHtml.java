/*
 * Represents the root XHTML html element and, for a document, sets its root attributes and adds
 * head and body children. Lang comes from the langs provider, and iXBRL version and
 * xsi:schemaLocation are added only when the container has an iXBRL processor.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessorBase;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemHtml extends BaseElem
{
	private static final long serialVersionUID = -1096696860945370455L;
	public static final String LOCAL = "html";
	public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
	public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

	private ElemHead	elemHead;
	private ElemBody	elemBody;
	

	// --------------------------------------------------------------------
	// constructor
	// --------------------------------------------------------------------

	private ElemHtml(DTSContainer dtss)
	{
		super(dtss);
	}
	
	public ElemHtml(HTMLDocumentImpl document)
	{
		super(document, qn);

		// lang takes the first value yielded by the langs provider's getLangs().
		setAttributeLang(LangsProviderInstance.getLangsProviderInstance().getLangs().next());

		// The processor is looked up by the key "iXBRL"; when none is found, neither the version
		// nor the schemaLocation attribute is written.
		IXBRLProcessorBase ixBRLProcessorInstance = (IXBRLProcessorBase)document.getContainer().getProcessor("iXBRL");
		if (ixBRLProcessorInstance != null)
		{
			setAttribute(IXBRLProcessorBase.version, ixBRLProcessorInstance.getIXBRLVersionFixed());

			// schemaLocation holds namespace and location pairs separated by a space: the XHTML
			// namespace URI, one space, then the processor's schema URL.
			StringBuilder	sb = new StringBuilder();
			sb.append("http://www.w3.org/1999/xhtml");
			sb.append(' ');
			sb.append(ixBRLProcessorInstance.getIXBRLSchemaURL());
			setAttribute(new QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation", "xsi"), sb.toString());
		}

		// Head is appended before body, the order XHTML expects, and the getters return these same
		// instances.
		elemHead = new ElemHead(document);
		elemBody = new ElemBody(document);

		addElem(elemHead);
		addElem(elemBody);
	}

	// --------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------

	public ElemBody getElemBody()
	{
		return (elemBody);
	}

	public ElemHead getElemHead()
	{
		return (elemHead);
	}

	/**
	 * None of the constructor's setup runs for a clone, so getElemHead and getElemBody return null
	 * on it.
	 */
	@Override
	public ElemHtml clone(DTSContainer dtss)
	{
		return (new ElemHtml(dtss));
	}
}

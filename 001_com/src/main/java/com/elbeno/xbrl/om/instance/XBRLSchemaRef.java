package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLSimpleLink;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLXSDTypeDefinition;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * Represents a link:schemaRef link that is usually the first element in any
 * xbrl link document. The link:schemaRef element contains a type object and a
 * href string.
 *
 * <pre>
 * &lt;link:schemaRef xlink:title="Linked schema" xlink:type="simple" xlink:href=
 *       &quot;fr-gaap-pfs-full-2005-01-31.xsd&quot; /&gt;
 * </pre>
 */
public class XBRLSchemaRef extends XBRLSimpleLink {
	private static final long serialVersionUID = 5084817690447462505L;
	/**
	 * Standard qname for schemaRef.
	 */
	public static final QName standardSchemaRefQName = new QName(
			"http://www.xbrl.org/2003/linkbase", "schemaRef", "link");
	public static final StructuredQName sqnStandardSchemaRefQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "schemaRef");

	/**
	 * Constructor with a taxonomy.
	 *
	 * @param taxonomy
	 *            The schema for this document. If null, then the schema URL
	 *            is set to the empty string.
	 */
	public XBRLSchemaRef(DTSContainer container, XBRLTaxonomy taxonomy) {
		super(container);
		// The XLink simple type annotation is set before setSchema writes the href.
		this.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotationFromTypeName(this.getConfiguration(), new QName("http://www.xbrl.org/2003/XLink", "simpleType")));
		setSchema(taxonomy);
	}

	/**
	 * A null taxonomy yields an empty href and no reference; otherwise the href is the taxonomy's
	 * document URI and the reference points to the taxonomy.
	 */
	private void setSchema(XBRLTaxonomy taxonomy) {
		URI ref = null;
		if (taxonomy == null) {
			try {
				this.setHRef("");
			} catch (XBRLValidationException e) {
				// The checked validation error is rethrown unchecked so the constructor need not
				// declare it.
				throw new RuntimeException(e);
			}
			this.setReference(null);
		} else {
			URI docuri = null;
			docuri = taxonomy.getDocumentURI();
			if (null == docuri) {
				// A taxonomy without a document URI gets an empty href, but its reference is still
				// set.
				docuri = URI.create("");
			}
			URI base = this.getBase();
			// With a base the href is made relative to it; without one the document URI is written
			// as is.
			if (null != base) {
				ref = URITools.relativizeMore(base, docuri);
			} else {
				ref = docuri;
			}
			try {
				this.setHRef(ref.toString());
			} catch (XBRLValidationException e) {
				throw new RuntimeException(e);
			}
			this.setReference(taxonomy);
		}
	}

	@Override
	protected  QName getNode() {
		return XBRLSchemaRef.standardSchemaRefQName;
	}

	private XBRLSchemaRef(final DTSContainer container) {
		super(container);
	}

	/**
	 * Unlike the public constructor, this leaves href and reference unset.
	 */
	public static XBRLSchemaRef make(final DTSContainer container) {
		XBRLSchemaRef link = new XBRLSchemaRef(container);
		link.setNodeName(standardSchemaRefQName);
		link.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotationFromTypeName(link.getConfiguration(), new QName("http://www.xbrl.org/2003/XLink", "simpleType")));
		return link;
	}

	private XBRLSchemaRef(DTSContainer container, XBRLSchemaRef t) {
		super(container, t);
	}

	private XBRLSchemaRef(final XBRLSchemaRef template) {
		super(template);
	}

	@Override
	public XBRLSchemaRef clone() {
		return  new XBRLSchemaRef(this);
	}

	@Override
	public XBRLSchemaRef clone(DTSContainer container) {
		return new XBRLSchemaRef(container, this);
	}

	/**
	 * Generates the node through the superclass.
	 * 
	 * @throws XBRLSerializationException
	 */
	@Override
	public XBRLSchemaRef generateNode()	throws XBRLSerializationException {
		// The cast holds only while the superclass returns an XBRLSchemaRef; any other result
		// throws ClassCastException.
		return (XBRLSchemaRef) super.generateNode();
	}
}

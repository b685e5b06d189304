/*
 * A tiny-tree builder that moves names from the older mapper namespace to the newer one while the
 * tree is built. Element names and namespace declarations bound to mapperNs3 are rebound to
 * mapperNs4 with the same prefix and local name. An xsi:schemaLocation attribute has the old
 * namespace and the old schema URI replaced by the new ones. Other events and other attributes go
 * to TinyBuilder unchanged.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.mapper.Mapper;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class MapperKeyElementsMigratorInterceptor extends TinyBuilder {

	MapperKeyElementsMigratorInterceptor(PipelineConfiguration config) {
		super(config);
	}
	
	@Override
	public void startDocument(int properties) throws XPathException {
		super.startDocument(properties);
	}

	
	@Override
	public void startElement(NodeName elemName, SchemaType type, int locationId, int properties) throws XPathException {
		
		// elements in the old mapper namespace are moved to the new one
		if (MapNamespaceResolver.mapperNs3.equals(elemName.getURI())) {

			String elemPrefix=elemName.getPrefix();
			String elemLocalName=elemName.getLocalPart();
			String newUri=MapNamespaceResolver.mapperNs4;

			// Allocating the name in the builder's name pool gives the fingerprint that
			// FingerprintedQName needs. Only the URI changes; the prefix and local part are kept.
			int fp = namePool.allocate(elemPrefix, newUri, elemLocalName);
			
			elemName=new FingerprintedQName(elemPrefix, newUri, elemLocalName, fp);
		}
		

		
		super.startElement(elemName, type, locationId, properties);
	}

	@Override
	public void endElement() throws XPathException {
		super.endElement();
	}

	
	@Override
	public void endDocument() throws XPathException {
		super.endDocument();
	}

	@Override
	public void setUnparsedEntity(String name, String systemID, String publicId) {
		super.setUnparsedEntity(name, systemID, publicId);
	}
	
	
	@Override
	public void namespace(NamespaceBinding namespace, int properties) throws XPathException {
		
		// Rebinding the declaration keeps the prefix pointing at the same URI as the renamed
		// elements. Without it, the prefix would still be declared for the old namespace.
		if (MapNamespaceResolver.mapperNs3.equals(namespace.getURI())) {
			namespace=NamespaceBinding.makeNamespaceBinding(namespace.getPrefix(), MapNamespaceResolver.mapperNs4);
		}
		
		super.namespace(namespace, properties);
	}


	@Override
	public void attribute(NodeName attName, SimpleType type, CharSequence value, int locationId, int properties) throws XPathException {
		
		// Plain text replacement over the whole value changes every occurrence. For example, a
		// value of the form "mapperNs3 mappingSchemaURI3" becomes "mapperNs4 mappingSchemaURI4".
		if ("http://www.w3.org/2001/XMLSchema-instance".equals(attName.getURI()) && "schemaLocation".equals(attName.getLocalPart())) {
			value=value.toString().replace(MapNamespaceResolver.mapperNs3, MapNamespaceResolver.mapperNs4).replace(Mapper.mappingSchemaURI3, Mapper.mappingSchemaURI4);
		}
		
		super.attribute(attName, type, value, locationId, properties);
	}


	@Override
	public void startContent() {
		super.startContent();
	}

	@Override
	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		super.characters(chars, locationId, properties);
	}

	@Override
	public void processingInstruction(String name, CharSequence value, int locationId, int properties) throws XPathException {
		super.processingInstruction(name, value, locationId, properties);
	}

	@Override
	public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
		super.comment(chars, locationId, properties);
	}
	
}

/*
 * Sits in a Saxon build pipeline and forwards each event to the builder given to its constructor.
 * When the document starts, it wraps that builder's root in an XMLDocumentImpl and hands it to the
 * factory's mapper document. For elements whose names are in a fixed set, it registers an action
 * that runs once the element is closed. Contexts, schemes and companies are indexed in
 * mapperContexts, facts in their own mapper parent, and periods read their dates. In endElement
 * the closed node is captured in ni before the actions run, because the actions decide what to do
 * from ni alone.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.sax.ActionOnElementEnd;
import com.elbeno.xbrl.om.sax.XBRLSaxBuilder;

import java.util.HashSet;

import javax.xml.namespace.QName;

import net.sf.saxon.event.Builder;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;

public class MapperKeyElementsInterceptor extends XBRLSaxBuilder {

	/**
	 * Names of the elements that need work after they are built. The set is static, so every
	 * instance shares it, and the static block fills it once.
	 */
	private static HashSet<QName> knownNodes=new HashSet<QName>();
	
	static {
		knownNodes.add(MapperContext.contextNode);
		knownNodes.add(MapperScheme.mapperSchemeQName);
		knownNodes.add(MapperCompany.mapperCompanyQName);
		knownNodes.add(MapperFact.itemDocNode);
		knownNodes.add(MapperFact.tupleDocNode);
		knownNodes.add(MapperFact.groupDocNode);
		knownNodes.add(MapperPeriodBase.periodNode);
	}
	
	/**
	 * Node of the element being closed. It is set in endElement before the end actions run and is
	 * read only by those actions.
	 */
	private NodeInfo ni = null;
	private XMLFragmentMapFactory nodeFactory;
	

	/**
	 * These can be set by code in the same package. While mapperContexts is null, contexts,
	 * schemes and companies are built but not indexed.
	 */
	MapperContexts mapperContexts = null;
	MapperFacts mapperFacts = null;
	
	MapperKeyElementsInterceptor(Builder b, XMLFragmentMapFactory nodeFactory) {
		super(b);
		this.nodeFactory = nodeFactory;
	}

	
	@Override
	public void startDocument(int properties) throws XPathException {
		b.startDocument(properties);
		
		// The document is wrapped after the builder's startDocument, so the root exists. The cast
		// requires that root to be a linked-tree DocumentImpl.
		XMLDocumentImpl d=new XMLDocumentImpl((DocumentImpl) b.getCurrentRoot());
		d.setSystemId(b.getSystemId());
		d.setBaseURI(b.getBaseURI());
		
		nodeFactory.getMapperDoc().setXMLDocumentImpl(d);
		
	}

	@Override
	public void startElement(NodeName elemName, SchemaType type, int locationId, int properties) throws XPathException {

		super.startElement(elemName, type, locationId, properties);
		
		QName qname = elemName.getStructuredQName().toJaxpQName();
		
		b.startElement(elemName, type, locationId, properties);
		
		// Elements with other names get no end action and simply pass through.
		if (knownNodes.contains(qname)) {

			// once the element is complete, index it in its container or read its period
			addAction(new ActionOnElementEnd() {
				
				@Override
				public void onElementEnd() {
					
					if (ni instanceof MapperContext) {
						if (mapperContexts!=null) {
							mapperContexts.addChildToIndex((MapperContext) ni);
						}
					}
					
					if (ni instanceof MapperScheme) {
						if (mapperContexts!=null) {
							mapperContexts.addChildToIndex((MapperScheme) ni);
						}
					}
					
					if (ni instanceof MapperCompany) {
						if (mapperContexts!=null) {
							mapperContexts.addChildToIndex((MapperCompany) ni);
						}
					}
					
					// Facts are indexed in their own mapper parent, so this branch does not depend
					// on mapperContexts being set.
					if (ni instanceof MapperFact) {
						((MapperFact) ni).getMapperParent().addChildToIndex((MapperFact) ni);
					}
					if (ni instanceof MapperPeriodBase) {
						((MapperPeriodBase) ni).readPeriod();
					}
				}
			});
			
			
		}
		
	}

	@Override
	public void endElement() throws XPathException {
		
		ActionOnElementEnd ael=hooks.get(deepLevel);
		
		if (ael!=null) {
			// With a linked-tree builder, the element being closed is still the current parent
			// node, so it must be read before b.endElement. A tiny-tree builder exposes it only as
			// the last completed element, so that case is read after.
			if ((Object) b instanceof LinkedTreeBuilder) {
				ni=((LinkedTreeBuilder) (Object) b).getCurrentParentNode();
			}
		}
		
		b.endElement();
		
		if (ael!=null) {
			if (b instanceof TinyBuilder) {
				ni=((TinyBuilder) b).getLastCompletedElement();
			}
		}
		
		if (ael!=null) {
			executeOnEndActions();
		}
		
		super.endElement();
	}
	
}

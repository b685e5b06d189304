/*
 * Root node of a mapping document, named xbrlMap in the mapper namespace and built on the generic
 * XBRL document root. It reads no extended links, and generateRootNode simply delegates to the
 * inherited generateNode.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import javax.xml.namespace.QName;

public class MapperRootNode extends XBRLDocumentRootNode {
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 7990201723859347761L;	

	public MapperRootNode(DTSContainer dtsContainer) {
		super(dtsContainer, mapperRootNodeQName);		
	}	

	protected void readExtendedLinks() { }
	
	protected XBRLDocumentRootNode generateRootNode() throws XBRLSerializationException{
		return super.generateNode();
	}	
	public static final QName mapperRootNodeQName = new QName(
            MapNamespaceResolver.mapperNs4, "xbrlMap");
	
}

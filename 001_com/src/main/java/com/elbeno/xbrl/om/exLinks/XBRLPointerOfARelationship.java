/*
 * Abstract base for XLink elements that point at one end of a relationship, such as XBRLLocator;
 * each constructor only forwards to XLinkElement and adds no state of its own.
 */
package com.elbeno.xbrl.om.exLinks;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

/**
 * Base class of the XLink elements 
 * that point to an end of a relationship
 */
public abstract class XBRLPointerOfARelationship extends XLinkElement {
	
	private static final long serialVersionUID = 1901397947502928599L;
	
	protected XBRLPointerOfARelationship(DTSContainer container){
		super(container);
	}
	
	/**
	 * XBRLLocator builds a new loc element through this one, passing the container of the target
	 * fragment and the loc element name.
	 */
	protected XBRLPointerOfARelationship(DTSContainer container, QName qname){
		super(container, qname);
	}
	
	protected XBRLPointerOfARelationship(XMLFragment src){
		super(src);
	}
	
	/**
	 * Copy constructors: XBRLLocator's clone() reaches this one, and clone(DTSContainer) reaches
	 * the next one to copy into another container.
	 */
	protected XBRLPointerOfARelationship(XBRLPointerOfARelationship orig){
		super(orig);
	}
	
	protected XBRLPointerOfARelationship(DTSContainer cont,
											 XBRLPointerOfARelationship orig){
		super(cont, orig);
	}
	
	
}

/*
 * Builds empty link:definition elements for a DTS container, giving each one its node name and
 * schema type annotation.
 */
package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

/**
 * This class represent a definition extended link definition.   
 */
public class XBRLDefinition extends XMLFragment
{
	private static final long serialVersionUID = 8601425931898647225L;
	public static final QName definitionQName = new QName("http://www.xbrl.org/2003/linkbase", "definition", "link");
	/**
	 * Same element name in Saxon form; the constructor takes the prefix first, then the namespace,
	 * then the local name.
	 */
	public static final StructuredQName sqnDefinitionQName = new StructuredQName("link", "http://www.xbrl.org/2003/linkbase", "definition");
	 /**
	  * Private, so instances come only from make, which sets the name and type.
	  */
	 private XBRLDefinition(DTSContainer container)
	        {
	                super(container);
	        }
	 public static XBRLDefinition make(DTSContainer container) {
	         XBRLDefinition definition = new XBRLDefinition(container);
	         definition.setNodeName(definitionQName);
	         // Looks up the annotation by the same QName, using the configuration reached through
	         // the container set in the constructor.
	         definition.setTypeAnnotation(XBRLXSDTypeDefinition.getTypeAnnotation(definition.getConfiguration(), definitionQName));
	         return definition;
	 }
}

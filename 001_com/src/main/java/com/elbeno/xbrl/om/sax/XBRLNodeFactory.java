package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;

/**
 * Node factory for the linked tree. The DTS container creates each element, so elements are
 * XMLFragment instances of its choosing.
 */
public class XBRLNodeFactory implements NodeFactory {

	private DTSContainer dts;

	public XBRLNodeFactory(DTSContainer dts) {
		this.dts = dts;
	}

	/**
	 * Create an ElementImpl representing an element in the tree
	 * @param nodeInfo a representation of the elementNode used to build this Element
	 * @param nodeName the name of the element to be constructed
	 * @param schemaType the type annotation of the node
	 * @param isNilled true if the node has the nilled property
	 * @param attlist list of @link AttributeInfo representing attributes of this element
	 * @param namespaces list of namespaces in scope
	 * @param namespaceCount the number of declarations in the namespaces list
	 * @param pipe the pipleine configuration
	 * @param locationId location, representing line number and systemID of the element
	 * @param sequence - the sequence number of the element
	 * @return the constructed ElementImpl
	 */
	public ElementImpl makeElementNode(NodeInfo nodeInfo, NodeName nodeName, SchemaType schemaType, boolean isNilled, AttributeCollectionImpl attlist, NamespaceBinding[] namespaces, int namespaceCount, PipelineConfiguration pipe, int locationId, int sequence) {

		XMLFragment e = dts.makeXMLFragment(nodeInfo, nodeName, schemaType, isNilled, attlist, pipe, locationId);
		e.setNamespaceDeclarations(namespaces, namespaceCount);
		e.initialise(nodeName, schemaType, attlist, nodeInfo, sequence);
		if (isNilled) {
			// nilled flag in the type annotation
			e.setTypeAnnotation(e.getTypeAnnotation() | 0x20000000);
		}

		// The location is set only when the pipeline has a location provider. Otherwise the
		// element keeps its default location.
		LocationProvider provider = pipe.getLocationProvider();
		if (provider != null) {
			e.setLocation(provider.getSystemId(locationId), provider.getLineNumber(locationId), provider.getColumnNumber(locationId));
		}
		return e;
	}

	/**
	 * Create a TextImpl representing a text node in the tree
	 * @param textParent - a representation of the node for the parent of this textnode
	 * @param content - the content of the text node
	 * @return the constructed TextImpl
	 */

	private Boolean cacheUseCachedStringsPropertyValue = null;

	public TextImpl makeTextNode(NodeInfo textParent, CharSequence content) {
		// The property is read once per factory and then reused, so later changes to the
		// properties are not seen. A missing property parses as false.
		if (cacheUseCachedStringsPropertyValue == null)
			cacheUseCachedStringsPropertyValue = Boolean.parseBoolean(dts.getProperties().getProperty("http://www.reportingstandard.com/properties/use-cached-strings"));
		if (cacheUseCachedStringsPropertyValue)
			return dts.getStringCache().make(content.toString());
		return new TextImpl(content.toString());
	}

}

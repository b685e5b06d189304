package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * The xs:annotation element of a schema; it holds the xs:appinfo child that carries the taxonomy
 * descriptors.
 */
public class XMLAnnotation extends com.elbeno.xbrl.om.XMLFragment {
	
	private static final long serialVersionUID = 3310545366631105594L; 
	
	
	/**
	 * Qualified name of the xs:annotation element
	 */
	public static final QName annotationDocNode = new QName("http://www.w3.org/2001/XMLSchema", "annotation" ,"xs");

	/**
	 * Type annotation assigned to newly made xs:annotation elements
	 */
	private static final int typeAnnotation =  2038;

	/**
	 * Structured name of the xs:annotation element
	 */
	public static final StructuredQName sqnAnnotationDocNode = new StructuredQName("xs","http://www.w3.org/2001/XMLSchema","annotation");


	/**
	 * Constructor
	 */
	private XMLAnnotation (final DTSContainer pcontainer){
		super(pcontainer);
	}
	
	/**
	 * This constructor is specific to Saxon Framework the protected constructor
	 * required by the NodeInfo framework
	 * 
	 * @param xbmdom
	 */
	protected XMLAnnotation(final XMLAnnotation xbmdom) {
		super(xbmdom);
	}
	
	/**
	 * This constructor is specific to Saxon Framework the protected constructor
	 * required by the NodeInfo framework
	 * 
	 * @param xbmdom
	 */
	protected XMLAnnotation(final DTSContainer pcontainer, final XMLAnnotation xbmdom) {
		super(pcontainer, xbmdom);
	}
	
	/**
	 * Make a new xs:annotation element with its name
	 * and type annotation set
	 * 
	 * @param pcontainer
	 * @return an xs:annotation element
	 */
	public static XMLAnnotation make(final DTSContainer pcontainer){
		XMLAnnotation me = new XMLAnnotation(pcontainer);
		// Only make sets the element name and type annotation; the private constructor leaves both
		// unset.
		me.setNodeName(annotationDocNode);
		me.setTypeAnnotation(typeAnnotation);
		return me;
	}
	
	/**
	 * This method is used to generate the XBMDOM objects in order
	 * to serialize the object through the Serialize tool, any method
	 * that want to serialize this object through the tool MUST
	 * invoke this method, passing to the method a reference to the
	 * Saxon serializer.
	 * 
	 * @throws XBRLSerializationException in case of error an exception
	 * is thrown
	 */
	@Override
	public XMLAnnotation generateNode() throws XBRLSerializationException{
		super.generateNode();

		//We have to delegate to the AppInfo the creation and creation of its children 
		getOrCreateAppInfoNode().generateNode();

		return this;
	}
	
	/**
	 * Clone this object, create a clone structure for this object
	 */
	@Override
	public XMLAnnotation clone(){
		return new XMLAnnotation(this);
	}


	/**
	 * Clone this object into the given container
	 * 
	 * @param doc
	 * @return the cloned object
	 */
	@Override
	public XMLAnnotation clone(DTSContainer doc){
		return new XMLAnnotation(doc,this);
	}
	
	/**
	* Get the appInfo node, if the node is missing a new one
	* is created and added as child of this node
	*
	* @return the appInfo node
	*/
	public XMLAppInfo getOrCreateAppInfoNode(){
		XMLAppInfo ai = getAppInfoNode();
		if(ai==null){
			//ok Create a new appInfo node
			ai = XMLAppInfo.make(getContainer());
			// The new node is added as a child, so later lookups find it and repeated calls do not
			// create another.
			addChild(ai);
		}
		return ai;
	}
	
	/**
	 * Get the appInfo node internal child node, if the node is missing null is returned
	 * 
	 * @return the appInfo node
	 */
	public XMLAppInfo getAppInfoNode(){
		// The cast assumes the first node found for this class pattern is an XMLAppInfo; null is
		// returned when none matches.
		LinkedList<Class<? extends XMLFragment>> pattern = new LinkedList<Class<? extends XMLFragment>>();
		pattern.add(XMLFragment.class);
		pattern.add(XMLAppInfo.class);
		return (XMLAppInfo) findFirstNodeOfClass(pattern);
	}
	
	/**
	 * return the taxonomy that owns the annotation element
	 * or null if this element is not tied to any taxonomy
	 * 
	 * @return
	 */
	public XBRLTaxonomyRootNode getTaxonomy() {
		NodeImpl item = this.getParent();
		// Only a direct taxonomy root parent counts; an annotation placed anywhere else yields
		// null.
		if(item instanceof XBRLTaxonomyRootNode)return (XBRLTaxonomyRootNode) item;
		else return null;
	}
	
}

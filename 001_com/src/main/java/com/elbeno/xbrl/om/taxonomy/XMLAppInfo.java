package com.elbeno.xbrl.om.taxonomy;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRootNode;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;

import java.util.Iterator;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * The XBRLAppInfo are created in order to contain taxonomy descriptors:
 * <ul> 
 * <li>link:roleTypes</li>  
 * <li>link:arcroleTypes</li> 
 * <li>link:linkbaseRef</li>
 * <li>link:roleRef</li>
 * <li>link:arcroleRef</li>
 * <li>etc...</li>
 * </ul>
 * <br/>It is intended to be built from the inner taxonomy object.
 * <br/>
 * The class XBRLAppInfo like the {@link XMLAnnotation} class
 * is based on the {@link XMLFragment} generif classes.<br/>
 * 
 * <br/>Structure:<br/>
 * <code><br/>
 * &lt;xs:appinfo &gt;<br/>
 * 		&lt;link:roleType&gt;<br/>
 * 			&lt;link:usedOn /&gt;<br/>
 * 		&lt;/link:roleType&gt;<br/>
 * 		&lt;link:arcroleType &gt;<br/>
 * 			&lt;link:usedOn /&gt;<br/>
 * 		&lt;/link:arcroleType&gt;<br/>
 * 		&lt;link:linkbaseRef /&gt;<br/>
 * &lt;/xs:appinfo&gt;<br/>
 * </code><br/>
 */
public class XMLAppInfo extends XMLFragment {
	
	private static final long serialVersionUID = -566301293610243894L;
	
	/**
	 * Qualified name of the xs:appinfo element
	 */
	public static final QName appInfoDocNode = new QName("http://www.w3.org/2001/XMLSchema", "appinfo" ,"xs");

	/**
	 * Type annotation assigned to newly made xs:appinfo elements
	 */
	private static final int typeAnnotation =  1299;

	/**
	 * Structured name of the xs:appinfo element
	 */
	public static final StructuredQName sqnAppInfoDocNode = new StructuredQName("xs","http://www.w3.org/2001/XMLSchema","appinfo");

	
	/**
	 * Constructor, private: create AppInfo objects
	 * using the make static creator methods.
	 */
	private XMLAppInfo (final DTSContainer pcontainer){
		super(pcontainer);
	}
	
	/**
	 * This constructor is specific to Saxon Framework the protected constructor
	 * required by the NodeInfo framework.
	 * 
	 * @param xbmdom
	 */
	protected XMLAppInfo(final XMLAppInfo xbmdom) {
		super(xbmdom);
	}
	/**
	 * This constructor is specific to Saxon Framework the protected constructor
	 * required by the NodeInfo framework.
	 * 
	 * @param xbmdom
	 */
	protected XMLAppInfo(final DTSContainer pcontainer, final XMLAppInfo xbmdom) {
		super(pcontainer, xbmdom);
	}
	
	/**
	 * Make a new xs:appinfo element with its name
	 * and type annotation set
	 * 
	 * @param pcontainer
	 * @return a new AppInfo node not yet inserted
	 */
	public static XMLAppInfo make(final DTSContainer pcontainer){
		XMLAppInfo me = new XMLAppInfo(pcontainer);
		me.setNodeName(appInfoDocNode);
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
	public XMLAppInfo generateNode() throws XBRLSerializationException{

		// This requires the appinfo to sit in an annotation that is a direct child of a taxonomy
		// root; otherwise rootNode is null.
		XBRLTaxonomyRootNode rootNode = getTaxonomy();
		
		// Role types are processed first, then arcrole types, then linkbases.
		Iterator rolesTypeIt = rootNode.getRoleTypes();
		while(rolesTypeIt.hasNext()){
			XBRLRoleType roleType = (XBRLRoleType) rolesTypeIt.next();
			//Roletype matches the parent ?
			if(roleType.getParentXBRL()==this){
				if(!childExists(roleType)){
					//Append the role type node		
					addChildNode(this, roleType);
					
					//Generate the roleType
					roleType.generateNode();
				}
			}else{
				// A role type owned elsewhere is only referenced, through a roleRef built for this
				// container.
				XBRLRoleRef roleRef = roleType.getRoleRef(getContainer());
				if(!refExist(XBRLRoleRef.class, XBRLRoleRef.roleURI, roleType.getRoleAndArcroleURI())){
					addChildNode(this, roleRef);
					roleRef.generateNode();
				}
			}
			
		}
		Iterator arcroleTypeIt = rootNode.getArcroleTypes();
		while(arcroleTypeIt.hasNext()){			
			XBRLArcroleType arcroleType = (XBRLArcroleType) arcroleTypeIt.next(); 
			// Arcrole types follow the same rule: defined here if owned, otherwise referenced by
			// an arcroleRef.
			if(arcroleType.getParentXBRL()==this){
				if(!childExists(arcroleType)){
					//Append the arcrole type node			
					addChildNode(this, arcroleType);
					
					//Generate the arcroleType
					arcroleType.generateNode();
				}
			}else{
				XBRLArcroleRef arcroleRef = arcroleType.getArcroleRef(getContainer());
				if(!refExist(XBRLArcroleRef.class, XBRLArcroleRef.arcroleURI, arcroleType.getRoleAndArcroleURI())){
					addChildNode(this, arcroleRef);
					arcroleRef.generateNode();
				}
			}
		}	
		
		Iterator linkbaseIt = null;
		
		// A runtime failure while listing linkbases is rethrown as the checked serialization
		// exception this method declares.
		try {
			//Generate the linkbaseRef for the taxonomy
			linkbaseIt = rootNode.getLinkbases();
		} catch (XBRLRuntimeException e) {
			// this a serialization exception
			throw new XBRLSerializationException("getLinkbases raised an XBRLRuntimeException", e);
		}
		
		while(linkbaseIt.hasNext()){
			//Get or create a linkbase reference
			XBRLLinkbase linkbase = (XBRLLinkbase) linkbaseIt.next();
			// When the root node of the linkbase has this object as parent
			// the linkbase is generated in place, otherwise a linkbase ref
			// is added if not already present
			XBRLLinkbaseRootNode linkbaseNode = linkbase.getLinkbaseRootNode();
			// A linkbase whose root node belongs to this appinfo is generated in place; any other
			// is referenced by a linkbaseRef.
			if(linkbaseNode.getParentXBRL()!=this){
				
				// The ref is added only once, and only direct children are searched for an
				// existing one.
				if(!linkbaseRefExist(linkbase)){
					//append the linkbase ref			
					XBRLLinkbaseRef lref = linkbase.getLinkbaseRef();
					addChildNode(this, lref);				
					lref.generateNode();
				}
			}else linkbaseNode.generateNode();
		}
		return this;
	}
	
	
	/**
	 * Clone this object, create a clone structure for this object
	 */
	@Override
	public XMLAppInfo clone(){
		return new XMLAppInfo(this);
	}
	/**
	 * Clone this object into the given container
	 * 
	 * @param doc
	 * @return the cloned object
	 */
	@Override
	public XMLAppInfo clone(DTSContainer doc){
		return new XMLAppInfo(doc,this);
	}

	/**
	 * This class is not tied to a taxonomy,
	 * so we provide here a reference to the current taxonomy definition
	 * of this object through the parent annotation element
	 * 
	 * @return the XBRLTaxonomyRootNode object, or null if there is none
	 */
	public XBRLTaxonomyRootNode getTaxonomy() {
		NodeImpl item = this.getParent();
		// The taxonomy is reached through the parent annotation; any other parent yields null.
		if(item instanceof XMLAnnotation) return ((XMLAnnotation)item).getTaxonomy(); 
		return null;
	}
	
	/**
	 * Ensure that a Linkbase reference to the linkbase object already exists
	 * in the DOM tree.
	 * We search only in the direct children in this node
	 * 
	 * @param linkbase
	 * @return true if the linkbase ref already exists
	 */
	private boolean linkbaseRefExist(XBRLLinkbase linkbase){
		boolean ret = false;
		NodeImpl child = this.getFirstChild();
		
		// The scan stops at the first matching child.
		while(child!=null && !ret){
			// Linkbases are compared by identity, not equals, so a ref to an equal but distinct
			// linkbase object does not count.
			ret = child instanceof XBRLLinkbaseRef && ((XBRLLinkbaseRef)child).getLinkbase()==linkbase;
			if(!ret)child=child.getNextSibling();
		}		
		return ret;
	}
	
	/**
	 * Ensure that a roleRef or arcroleRef with the given URI already exists
	 * in the DOM tree. A new ref is a new node, so childExists never finds it.
	 * We search only in the direct children in this node
	 * 
	 * @return true if a ref of that class with that URI already exists
	 */
	private boolean refExist(Class<? extends XMLFragment> refClass, QName uriAttribute, String uri){
		boolean ret = false;
		NodeImpl child = this.getFirstChild();
		
		while(child!=null && !ret){
			ret = refClass.isInstance(child) && uri!=null && uri.equals(((XMLFragment)child).getAttributeValue(uriAttribute));
			if(!ret)child=child.getNextSibling();
		}		
		return ret;
	}

	
	
}
